/*
 * Posts a request body over HTTPS in a background loader and returns the response text. Each
 * request carries Basic credentials, a language header, and an access token and user id when they
 * are stored for the activity's app key. The result is the full response, or "" on failure or for
 * an empty response. The exception is a failed read after some data has arrived, which returns
 * that partial text.
 */
package jp.gartador.tokaijikou.xml;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import jp.gartador.tokaijikou.RootActivityImpl;
import jp.gartador.tokaijikou.storage.StoragePaths;

public class XmlPostLoader extends androidx.loader.content.AsyncTaskLoader {

    private final String                 logTag = "PalletXMLLoader";
    private final String requestUrl;
    private Context context;
    RootActivityImpl activity;
    private String requestBody;
    private String username;
    private String password;

    public XmlPostLoader(Context context,String url,String requestBody,String username,String password) {
        super(context);
        requestUrl = url;
        this.requestBody = requestBody;
        this.username = username;
        this.password = password;
        this.context = context;

        // The context must be a RootActivityImpl; the cast happens here, so any other context
        // fails at construction.
        activity = (RootActivityImpl)this.context;
    }

    @Override
    public Object loadInBackground() {

        return postRequest();
    }

    /**
     * Reads the stored token and user id for the activity's app key and adds each as a header only
     * when it is non-null and non-empty.
     */
    public static void addAuthHeaders(Context context, HttpsURLConnection connection) {
        String accesToken;
        String appUsersId;
        RootActivityImpl activity = (RootActivityImpl) context;
        accesToken = StoragePaths.getInstance(context).getAccessToken(activity.appKey);
        appUsersId = StoragePaths.getInstance(context).getAppUsersId(activity.appKey);
        if(accesToken != null && !accesToken.equals("") ) {
            connection.setRequestProperty("x-omise-app-access-token", accesToken);
        }
        if(appUsersId != null && !appUsersId.equals("") ) {
            connection.setRequestProperty("x-omise-app-users-id", appUsersId);
        }
    }


    public String postRequest() {
        URL connectURL = null;
        HttpsURLConnection connection = null;
        String resStr = "";
        StringBuilder sb = null;
        String accesToken;
        String appUsersId;
        // The same 10-second limit is applied to both connecting and reading.
        int timeoutConnection = 10000;

        accesToken = StoragePaths.getInstance(context).getAccessToken(activity.appKey);
        appUsersId = StoragePaths.getInstance(context).getAppUsersId(activity.appKey);
        try {
            connectURL = new URL(requestUrl);

            connection = (HttpsURLConnection) connectURL.openConnection();

            //リクエストメソッドをPOSTに設定
            connection.setRequestMethod("POST");

            // Credentials are joined as "user:password" and Base64-encoded with NO_WRAP so the
            // header stays on one line.
            connection.setRequestProperty("Authorization",
                    "Basic " + Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP));

            // The language stored for the app key is sent in its own "language" header.
            connection.setRequestProperty("language", StoragePaths.getInstance(context).getLanguage(activity.appKey));

            addAuthHeaders(this.context, connection);

            //OutputStreamを使用することから、DoutputをtrueをSet
            connection.setDoOutput(true);

            connection.setConnectTimeout(timeoutConnection);

            //読み込みのタイムアウトを設定する。
            connection.setReadTimeout(timeoutConnection);

            connection.setUseCaches(true);

            byte[] outputInBytes;
            // An empty body skips opening the output stream, so nothing is written, but the method
            // is still set to POST.
            if (!requestBody.isEmpty() && !requestBody.equals("")) {
                // The body and, further down, the response are converted with the platform default
                // charset.
                outputInBytes = requestBody.getBytes();
                OutputStream os = connection.getOutputStream();
                os.write(outputInBytes);
                os.flush();
                os.close();
            }

            InputStream in = connection.getInputStream();
            // getContentLength returns -1 when the length is unknown, and ensureCapacity does
            // nothing for a non-positive value.
            int contentLength = connection.getContentLength();
            InputStreamReader isr = new InputStreamReader(in);
            sb = new StringBuilder();
            sb.ensureCapacity(contentLength);

            //最大バッファを設定
            int bufferSize = 1024;
            char[] buffer = new char[bufferSize];
            // Reads in 1024-char chunks until read returns -1.
            for (;;) {
                //ストリームからバッファサイズ分読み込む
                int readLength = isr.read(buffer);
                if(readLength < 0) {
                    break;
                }
                //StringBuilderに追加する
                sb.append(buffer,0,readLength);
            }
            //ストリームを閉じる
            in.close();

        } catch (SocketTimeoutException e) {
            // タイムアウト時は読み込み済みの内容も返さない
            sb = null;
        } catch (MalformedURLException e) {
        } catch (IOException e) {
            // 読み込み途中で失敗した場合はそれまでの内容を返す
        } catch (OutOfMemoryError e) {
            // An out-of-memory error ends the whole process.
            System.exit(-1);
        } finally {
            if(sb != null) {
                // Trimming runs on every path where the builder exists, including after a partial
                // read.
                sb.trimToSize();
            }
            if(connection != null) {
                connection.disconnect();
                connection = null;
            }
        }

        // Example: a timeout nulls sb and a malformed URL leaves it null, so both return ""; an
        // IOException partway through the read returns the text read so far.
        if (sb != null && sb.length() != 0) {
            return sb.toString();
        }else{
            return resStr;
        }
    }


    @Override
    public void onStartLoading() {
        forceLoad();
    }

    @Override
    public void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onReset() {
        super.onReset();
    }

    @Override
    public void deliverResult(Object data) {
        // The loader is untyped, so this overload casts and forwards to the String version.
        deliverResult((String) data);
    }

    public void deliverResult(String data) {
        try {

            // 結果の配信時に発生した例外は無視する
            super.deliverResult(data);

        } catch(Exception e) {
        }
    }
}
