/*
 * Sends a JSON body as an HTTPS POST in the background through the support LoaderManager and hands
 * the response text to a listener. submitRequest wraps the JSON in a Bundle and starts a loader
 * with a fresh id. onCreateLoader builds a JsonPostLoader from that Bundle, and the loader posts
 * the body to the configured base URL plus a path, using Basic authentication. When the load
 * finishes, the loader is destroyed and its result, either the unescaped response or null on
 * failure, goes to the listener.
 */
package jp.gartador.tokaijikou.network.client;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import jp.gartador.tokaijikou.RootActivityImpl;
import jp.gartador.tokaijikou.model.AppConfig;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONObject;

public class FuturePayClient implements androidx.loader.app.LoaderManager.LoaderCallbacks<String> {

    private Context                            context;
    private String logTag = "FuturePayAccessor";
    private androidx.loader.app.LoaderManager              loaderManager;
    private int                                nextRequestCode = 50000;// loader id, incremented for each request
    private ResultListener                     listener;


    public FuturePayClient(Context context) {
        this.context = context;
    }


    @Override
    public androidx.loader.content.Loader<String> onCreateLoader(int requestCode, Bundle params) {

        try {
            if(params != null){
                // The "JSONObj" key must match the one written in startLoader; without params no
                // loader is created.
                return new JsonPostLoader(context, params.getString("JSONObj"));
            }else{
                return null;
            }
        } catch (Exception e) {
            return null;
        }

    }

    public void submitRequest(androidx.fragment.app.FragmentActivity activity, JSONObject body){
        // The id is incremented after each request so the next call starts a new loader instead of
        // reusing this one.
        startLoader(activity,body,this.nextRequestCode);
        this.nextRequestCode++;
    }

    public void startLoader(androidx.fragment.app.FragmentActivity activity,
                            JSONObject body,int requestCode) {
        Bundle params = new Bundle();
        params.putString("JSONObj", body.toString());
        this.loaderManager = activity.getSupportLoaderManager();
        // initLoader reuses an existing loader if one with this id is still registered, so calling
        // startLoader directly with a repeated id may not trigger a new POST.
        this.loaderManager.initLoader(requestCode, params,this);
    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader<String> loader) {
    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader<String> loader, String data) {
        // Destroying the loader by id before notifying frees the id and keeps it from redelivering
        // its result.
        loaderManager.destroyLoader(loader.getId());
        // With no listener set, the response is dropped.
        if (listener != null) {
            listener.onResult(data);
        }
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    /**
     * JSONをPOSTする非同期処理
     */
    private static class JsonPostLoader extends androidx.loader.content.AsyncTaskLoader {

        private Context context;
        private String                       url      = "";
        private String                       jsonBody = null;

        public JsonPostLoader(Context context, String jsonBody) {
            super(context);
            this.context = context;
            this.jsonBody = jsonBody;
        }

        @Override
        public void deliverResult(Object data) {
            // The loader is declared without a type argument, so this Object overload casts and
            // forwards to the String version.
            deliverResult((String) data);
        }

        public void deliverResult(String data) {
            try {
                // 結果の配信時に発生した例外は無視する
                super.deliverResult(data);

            } catch(Exception e) {
            }
        }

        @Override
        public void onStartLoading() {
            // Forcing a load on every start means each start sends a fresh POST rather than
            // returning a cached result.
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
        public Object loadInBackground() {

            // Runs on a background thread; the returned String is later delivered to
            // onLoadFinished.
            return postRequest();
        }

        /**
         * 非同期処理実行 ※Basic認証必要
         * @return unescapeしたレスポンス文字列（失敗時はnull）
         */
        public String postRequest() {

            InputStream in = null;
            ByteArrayOutputStream out = null;
            InputStreamReader isr = null;
            RootActivityImpl activity = (RootActivityImpl)context;

            String unescapeResStr = null;
            String resStr = null;

            String baseUrl = AppConfig.getInstance().getBaseUrl();
            String username = AppConfig.getInstance().getBasicAuthUser();
            String password = AppConfig.getInstance().getBasicAuthPassword();

            HttpsURLConnection connection = null;
            try {
                // The endpoint is the configured base URL with the configured path appended.
                url = baseUrl + AppConfig.getInstance().getFuturePayPath();
                URL connectURL = new URL(url);
                connection = (HttpsURLConnection) connectURL.openConnection();
                connection.setRequestMethod("POST");
                // Credentials are sent as "user:password" in Base64 with NO_WRAP, which keeps line
                // breaks out of the header value.
                connection.setRequestProperty("Authorization",
                        "Basic " + Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP));
                connection.setDoOutput(true);
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setUseCaches(true);

                DataOutputStream os = new DataOutputStream(connection.getOutputStream());
                // The body is encoded as UTF-8 before it is written.
                os.write(jsonBody.getBytes("UTF-8"));
                os.flush();
                os.close();

                in = connection.getInputStream();
                isr = new InputStreamReader(in, "UTF-8");
                out = new ByteArrayOutputStream();

                byte[] buf = new byte[1024];
                int size;
                // Copies raw bytes until read returns -1, then decodes them all at once so that
                // multi-byte characters are not split across buffers.
                while ((size = in.read(buf)) >= 0) {
                    out.write(buf, 0, size);
                }

                in.close();

                resStr = out.toString("UTF8");

                //unicode 形式の文字列をデコード
                unescapeResStr = StringEscapeUtils.unescapeJava(resStr);

            } catch (SocketTimeoutException e) {
                // Timeouts, malformed URLs and other I/O errors all produce a null result, so the
                // listener receives null.
                unescapeResStr = null;
            } catch (MalformedURLException e) {
                unescapeResStr = null;
            } catch (IOException e) {
                unescapeResStr = null;
            } catch (OutOfMemoryError e) {
                // An out-of-memory error ends the whole process instead of returning a result.
                System.exit(-1);
            } finally {
                if(connection != null) {
                    // Disconnecting in finally releases the connection on both the success and
                    // failure paths.
                    connection.disconnect();
                    connection = null;
                }
            }
            return unescapeResStr;
        }
    }

    public interface ResultListener {

        void onResult(String result);

    }



}
