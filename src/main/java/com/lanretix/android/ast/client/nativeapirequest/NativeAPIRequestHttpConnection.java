/*
 * Fetches a URL with an HTTP GET on a background thread and reports the body through an
 * AsyncCallback. execute queues a task on the instance's single-thread executor. The task calls
 * getUrl, then calls onPostExecute when Util.isStringValid accepts the result, and onCancelled
 * otherwise or after an exception. getUrl returns the body only for a 200 response, and null for
 * other codes or I/O errors. Callbacks run on the worker thread, not the caller's.
 */
package com.lanretix.android.ast.client.nativeapirequest;

import com.lanretix.android.ast.client.LogUtil;
import com.lanretix.android.ast.client.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 *
 * HttpConnection
 *
 */
public class NativeAPIRequestHttpConnection {

    /**
     * There is one worker thread per instance, so several execute calls on the same object run one
     * after another, in call order.
     */
    ExecutorService executorService;
    /**
     * This must be non-null. Both outcomes call it, and a null here would make the catch block's
     * onCancelled throw as well.
     */
    private AsyncCallback _asyncCallback = null;

    public interface AsyncCallback{
        void onPostExecute(String result);
        void onCancelled();
    }

    public NativeAPIRequestHttpConnection(AsyncCallback asyncCallback) {
        executorService = Executors.newSingleThreadExecutor();
        _asyncCallback = asyncCallback;
    }

    public void execute(String param){
        executorService.execute(new Runnable() {
            @Override public void run() {
                      try{
                          String result = getUrl(param);

                          // getUrl gives null for a non-200 code or an I/O error, and an empty
                          // string for an empty body. Util.isStringValid decides which of these
                          // count.
                          if(Util.isStringValid(result)) {
                              _asyncCallback.onPostExecute(result);
                          } else {
                              _asyncCallback.onCancelled();
                          }
                      } catch(Exception e){
                          LogUtil.printStackTrace(e);
                          // This catches runtime failures too, such as a connection that is not an
                          // HttpURLConnection. If onPostExecute itself throws, this path also
                          // calls onCancelled, so the callback can see both.
                          _asyncCallback.onCancelled();
                      }
            }
        });
    }

    private String getUrl(String url) {
        int responseCode;
        String getResponseStr = null;
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        StringBuilder stringBuilder;

        try {
            URL urlObj = new URL(url);

            connection = (HttpURLConnection) urlObj.openConnection();
            connection.setRequestMethod("GET");
            connection.setDoOutput(false);
            connection.setDoInput(true);

            connection.connect();
            responseCode = connection.getResponseCode();

            // Only exactly 200 counts; 204 or any other code returns null. The finally block still
            // disconnects on that early return.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                inputStream = connection.getInputStream();
                // No charset is given, so the platform default applies, which is UTF-8 on Android.
                inputStreamReader = new InputStreamReader(inputStream);
                bufferedReader = new BufferedReader(inputStreamReader);

                String line;
                stringBuilder = new StringBuilder();
                // readLine drops line terminators, so a body of "a\nb" comes back as "ab".
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                }

                getResponseStr = stringBuilder.toString();

                LogUtil.d("#debug#", "httpGet ResponseCode:" + responseCode);
            } else {
                return null;
            }
        } catch (SocketTimeoutException e) {
            // SocketTimeoutException is a subclass of IOException, so it must be caught first.
            // Either way getResponseStr stays null, and null is returned.
            LogUtil.d("#debug#", "httpGet Timeout:" + e.getMessage());
            LogUtil.printStackTrace(e);
        } catch (IOException e) {
            LogUtil.d("#debug#", "httpGet IOException:" + e.getMessage());
            LogUtil.printStackTrace(e);
        } finally {

            if(connection != null){
                connection.disconnect();
            }
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }

                if (inputStreamReader != null) {
                    inputStreamReader.close();
                }

                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                LogUtil.printStackTrace(e);
            }
        }
        return getResponseStr;
    }
}
