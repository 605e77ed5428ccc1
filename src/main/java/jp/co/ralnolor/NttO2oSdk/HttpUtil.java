/*
 * Sends HTTP requests through a new Apache DefaultHttpClient on each call and returns the response
 * body as a UTF-8 string only for status 200. It returns null for any other status, or when one of
 * the caught I/O exceptions is logged. The three request methods differ in how the request is
 * built: a raw UTF-8 string body, a URL-encoded form built from a map, or a caller-built request
 * sent with connect and read timeouts. Each call shuts down its own client's connection manager,
 * so no connection state is shared between calls. Smaller helpers clear the process network
 * binding, test for empty strings and compute a SHA-256 hex digest.
 */
package jp.co.ralnolor.NttO2oSdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

class HttpUtil {

    static final String ORG_ID_KEY = "ORGID";
    static final String UUID_KEY = "UUID";
    static final String OS_TYPE_KEY = "osType";
    static final String OS_VER_KEY = "osVer";
    static final String APP_VER_KEY = "appVer";
    static final String DEVICE_NAME_KEY = "dNm";
    static final String UPD_KEY = "upd";
    /**
     * Key names gathered into one array in the order UUID, ORGID, appVer, dNm, osType, osVer, upd,
     * which is not the order they are declared above.
     */
    static final String[] PARAM_KEYS = {
        UUID_KEY, ORG_ID_KEY, APP_VER_KEY, DEVICE_NAME_KEY,
        OS_TYPE_KEY, OS_VER_KEY, UPD_KEY
    };

    /**
     * Uses param as the raw UTF-8 body of the given post, replacing any entity already set on it.
     */
    static String executePost(HttpPost post, String param) {
        LogUtil.d("Util", "HttpExecute:" + param);
        String result = null;
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            post.setEntity(new StringEntity(param, "UTF-8"));

            // Executing through a ResponseHandler lets the client consume the response entity
            // before execute returns, so the connection is released before shutdown.
            result = client.execute(post, new ResponseHandler<String>() {
                        public String parseResponse(HttpResponse response)
                                throws IOException {
                            StatusLine status = response.getStatusLine();
                            int statusCode = status.getStatusCode();
                            // Any other status, including other 2xx codes such as 201 or 204,
                            // yields null, which callers cannot tell apart from a network failure.
                            if (statusCode == HttpStatus.SC_OK) {
                                return EntityUtils.toString(
                                        response.getEntity(), "UTF-8");
                            }
                            return null;
                        }

                        @Override
                        public String handleResponse(HttpResponse response)
                                throws IOException {
                            return parseResponse(response);
                        }
                    });
        } catch (ClientProtocolException | SSLException e) {
            LogUtil.printException("Util", e);
        } catch (IOException e) {
            LogUtil.printException("Util", e);
        } finally {
            // Runs whether execute returned or threw, so each call's client releases its
            // connections.
            client.getConnectionManager().shutdown();
        }

        LogUtil.d("Util", "result=" + result);

        return result;
    }

    /**
     * Turns param into a URL-encoded form body, so {"a":"1 2"} is sent as a=1+2. With a null or
     * empty map no entity is set, and the post goes out with whatever entity it already carries. A
     * null key or value throws NullPointerException from toString before any request is sent.
     */
    static String executeFormPost(HttpPost post, Map<String, String> param) {
        String result = null;
        DefaultHttpClient client = new DefaultHttpClient();
        List<NameValuePair> formParams = null;
        if (param != null && param.size() > 0) {
            formParams = new ArrayList<>();
            for (Map.Entry<String, String> entry : param.entrySet()) {
                formParams.add(new BasicNameValuePair(entry.getKey().toString(),entry.getValue().toString()));
            }
        }
        if (formParams != null) {
            try {
                post.setEntity(new UrlEncodedFormEntity(formParams,"UTF-8"));
            } catch (UnsupportedEncodingException uee) {
            }
        }

        try {

            result = client.execute(post, new ResponseHandler<String>() {
                        public String parseResponse(HttpResponse response)
                                throws IOException {
                            StatusLine status = response.getStatusLine();
                            int statusCode = status.getStatusCode();
                            if (statusCode == HttpStatus.SC_OK) {
                                return EntityUtils.toString(
                                        response.getEntity(), "UTF-8");
                            }
                            return null;
                        }

                        @Override
                        public String handleResponse(HttpResponse response)
                                throws IOException {
                            return parseResponse(response);
                        }
                    });
        } catch (ClientProtocolException | SSLException e) {
            LogUtil.printException("Util", e);
        } catch (IOException e) {
            LogUtil.printException("Util", e);
        } finally {
            client.getConnectionManager().shutdown();
        }

        LogUtil.d("Util", "result=" + result);

        return result;
    }

    static String executeRequest(HttpUriRequest request) {
        // The default of 5000 ms is used both for connecting and for waiting on data.
        return executeRequestWithTimeout(request, 5000);
    }

    /**
     * timeout is in milliseconds and is set as both the connection timeout and the socket read
     * timeout. A read that waits longer than this raises SocketTimeoutException, which is caught
     * as IOException and leaves the result null.
     */
    static String executeRequestWithTimeout(HttpUriRequest request, int timeout) {
        String result = null;
        DefaultHttpClient client = new DefaultHttpClient();

        HttpParams httpParams = client.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
        HttpConnectionParams.setSoTimeout(httpParams, timeout);
        client.setParams(httpParams);
        try {
            result = client.execute(request, new ResponseHandler<String>() {
                        public String parseResponse(HttpResponse response)
                                throws IOException {
                            StatusLine status = response.getStatusLine();
                            int statusCode = status.getStatusCode();
                            if (statusCode == HttpStatus.SC_OK) {
                                return EntityUtils.toString(
                                        response.getEntity(), "UTF-8");
                            }
                            return null;
                        }

                        @Override
                        public String handleResponse(HttpResponse response)
                                throws IOException {
                            return parseResponse(response);
                        }
                    });
        } catch (ClientProtocolException | SSLException e) {
            LogUtil.printException("Util", e);
        } catch (IOException e) {
            LogUtil.printException("Util", e);
        }
        client.getConnectionManager().shutdown();

        return result;
    }

    /**
     * Clears any process-wide network binding so that sockets go back to the system default
     * network.
     */
    static boolean unbindProcessNetwork(Context ctx) {
        return setProcessNetwork(ctx, null);
    }

    /**
     * Returns false below API 21, where nothing changes; otherwise it returns the result of the
     * platform call.
     */
    static boolean setProcessNetwork(Context ctx, Network network) {
        boolean result = false;

        // The network argument is not used; the process binding is always cleared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager manager = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            // API 23 and above use bindProcessToNetwork; API 21 and 22 use the older static
            // setProcessDefaultNetwork.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                result = manager.bindProcessToNetwork(null);
            } else {
                result = ConnectivityManager.setProcessDefaultNetwork(null);
            }
        }

        return result;
    }

    static boolean isNullOrEmpty(String str) {
        // Treats null and "" as empty; a string of only spaces counts as not empty.
        return str == null || str.length() < 1;
    }

    static final String HEX_DIGITS = "0123456789abcdef";

    
    /**
     * Hashes the string's US-ASCII bytes with SHA-256 and returns 64 lowercase hex characters.
     * Characters outside ASCII are encoded as '?' before hashing, so different non-ASCII inputs
     * can give the same hash.
     */
    static String sha256Hex(String src) {
        StringBuffer ret = new StringBuffer();
        MessageDigest digest = null;
        try{
            digest = MessageDigest.getInstance("SHA-256");
        }catch(NoSuchAlgorithmException e){
            System.out.println("指定された暗号化アルゴリズムがありません");
        }
        digest.update(src.getBytes(Charset.forName("US-ASCII")));
        byte dat[] = digest.digest();

        for (byte d : dat) {
            // Each byte becomes two hex digits. The masks 0xf0 and 0xf strip sign extension, so
            // byte 0xA7 (-89) gives indexes 10 and 7, that is "a7".
            ret.append(HEX_DIGITS.charAt((d & 0xf0) >> 4)).append(HEX_DIGITS.charAt(d & 0xf));
        }
        return ret.toString();
    }
}
