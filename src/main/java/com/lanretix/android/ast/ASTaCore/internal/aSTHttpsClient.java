/*
 * Sends form-encoded POST requests and either reports the outcome to a listener or hands back a
 * prepared connection. post starts a new thread that runs postImpl, then returns at once; the
 * listener is invoked on that thread exactly once per request. A 200 response yields OK with the
 * body, 400 or 401 yields SECURITY_EXCEPTION1, any other status yields UNKNOWN_ERROR, and any
 * exception yields INTERNAL_ERROR. openConnection records on the shared isHttps field whether the
 * most recent connection is HTTPS, and mThread holds the worker until postImpl clears it.
 */
package com.lanretix.android.ast.ASTaCore.internal;

import android.os.Build;

import com.lanretix.android.ast.ASTaCore.aSTCoreResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

class aSTHttpsClient
{
    interface OnCompletionListener {
        void onCompleted(aSTCoreResult result, String responseBody);
    }

    /**
     * Overwritten by every openConnection call, so it describes only the most recently opened
     * connection.
     */
    protected boolean isHttps;
    private final String userAgent;
    private int readTimeoutMs = 10000;
    private int connectionTimeoutMs = 10000;

    /**
     * Set by post and cleared in postImpl's finally block once the request ends.
     */
    private Thread mThread = null;

    aSTHttpsClient(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * Creates a {@link URLConnection} and records whether it is HTTPS.
     */
    URLConnection openConnection(final URL url) throws IOException {
        final URLConnection con = url.openConnection();
        // Only an HttpsURLConnection counts, so an http URL leaves this false.
        isHttps = con instanceof HttpsURLConnection;
        return con;
    }

    protected boolean isHttps() {
        return isHttps;
    }

    @SuppressWarnings("ConstantConditions")
    private void postImpl(final String url, final byte[] body, final String oAuthZHeader, final boolean isUseMuid, final OnCompletionListener listener){
        BufferedReader reader = null;
        HttpURLConnection con = null;

        try {
            final URI uri = new URI(url);
            final URL urlObj = uri.toURL();
            con = (HttpURLConnection) openConnection(urlObj);
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setReadTimeout(10000);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The length is the byte count of the already-encoded body.
            con.setRequestProperty("Content-Length", String.valueOf(body.length));
            if (oAuthZHeader != null)
                con.setRequestProperty("Authorization", oAuthZHeader);

            // Write request body
            final OutputStream stream = con.getOutputStream();
            stream.write(body);
            // The body must be written and the stream closed before getResponseCode, which sends
            // the request and waits for the status.
            stream.close();
            // Send request
            final int stateCode = con.getResponseCode();
            if (stateCode == HttpURLConnection.HTTP_OK) {
                // OK
                reader = new BufferedReader(new InputStreamReader(con.getInputStream(), getUTF8()));
                final StringBuilder builder = new StringBuilder();

                String line;
                // readLine drops line terminators, so a multi-line body reaches the listener
                // joined into one line.
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                listener.onCompleted(aSTCoreResult.OK, builder.toString());

            } else if (stateCode == HttpURLConnection.HTTP_UNAUTHORIZED || stateCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                listener.onCompleted(aSTCoreResult.SECURITY_EXCEPTION1, null);

            } else {
                listener.onCompleted(aSTCoreResult.UNKNOWN_ERROR, null);
            }

        } catch (final Exception e){
            // Covers a bad URI, a connect or read failure and the cast to HttpURLConnection, each
            // reported as INTERNAL_ERROR.
            e.printStackTrace();
            listener.onCompleted(aSTCoreResult.INTERNAL_ERROR, null);

        } finally {
            if(reader != null) {
                try {
                    reader.close();
                } catch (final IOException ignore){}
            }
            if(con != null) {
                // Runs on both success and failure so the reader and the connection are released
                // before the worker thread ends.
                con.disconnect();
            }
            mThread = null;
        }
    }

    @SuppressWarnings("ConstantConditions")
    protected HttpURLConnection getConn(final String url){
        aLog.d("getConn", url);
        try {
            final URI uri = new URI(url);
            final URL urlObj = uri.toURL();
            final HttpURLConnection con = (HttpURLConnection) openConnection(urlObj);
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setReadTimeout(readTimeoutMs);
            con.setConnectTimeout(connectionTimeoutMs);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            if (userAgent != null)
                con.setRequestProperty("User-Agent", userAgent);

            return con;
        } catch (final Exception e){
            e.printStackTrace();
            return null;
        }
    }

    synchronized void post(final String url, final byte[] body, final String oAuthZHeader, final boolean isUseMuid,final OnCompletionListener listener){
        // Argument checks happen on the caller's thread, before any worker thread is started.
        if(url == null || body == null || listener == null)
            throw new IllegalArgumentException();
        mThread = new Thread(new Runnable(){
            @Override
            public void run() {
                postImpl(url, body, oAuthZHeader, isUseMuid, listener);
            }
        });
        mThread.start();
    }


    private static String getUTF8() {
        // StandardCharsets arrived in API 19, so older devices look the charset up by name.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ? Charset.forName("UTF8").name() : StandardCharsets.UTF_8.name();
    }
}
