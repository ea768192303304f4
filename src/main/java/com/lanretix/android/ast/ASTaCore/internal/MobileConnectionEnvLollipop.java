/*
 * Runs a URLConnectionEnv over a cellular network obtained with
 * ConnectivityManager.requestNetwork. prepareEnv files a request for an internet-capable cellular
 * network. When the system reports one available, the callback stores it and signals onReady.
 * Clients from getHttpsClientOnEnv open every connection through that stored Network, and
 * releaseEnv unregisters the callback, which also withdraws the request.
 */
package com.lanretix.android.ast.ASTaCore.internal;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

class MobileConnectionEnvLollipop extends URLConnectionEnv {
    private ConnectivityManager manager;
    private ConnectivityManager.NetworkCallback networkCallback;
    private PrepareCallback callback;
    private Network network;

    MobileConnectionEnvLollipop(ConnectivityManager manager, String userAgent, int readTimeoutMs, int connectionTimeoutMs) {
        super(userAgent, readTimeoutMs, connectionTimeoutMs);
        this.manager = manager;
        // The callback is created once so that requestNetwork and unregisterNetworkCallback
        // receive the same instance.
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                aLog.d(network.toString());
                // onAvailable can fire more than once, and each call replaces the stored network.
                // URLConnectionEnv forwards only the first onReady to its caller.
                MobileConnectionEnvLollipop.this.network = network;
                MobileConnectionEnvLollipop.this.callback.onReady(MobileConnectionEnvLollipop.this);
            }
        };
    }

    @Override
    protected void prepareEnv(final PrepareCallback callback) {
        // Stored before the request is filed, since onAvailable may run as soon as requestNetwork
        // returns.
        this.callback = callback;
        NetworkRequest.Builder builder;
        NetworkRequest req;

        builder = new NetworkRequest.Builder();
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);

        req = builder.build();
        aLog.d("request network");
        manager.requestNetwork(req, networkCallback);
    }

    @Override
    protected aSTHttpsClient getHttpsClientOnEnv(String userAgent) {
        // network is null until onAvailable runs. getHttpsClient cannot reach this line before
        // then, because isPrepared is set only through onReady, after network is assigned.
        return new aSTHttpsClientWithNetwork(network, userAgent);
    }

    @Override
    protected void releaseEnv() {
        manager.unregisterNetworkCallback(networkCallback);
    }

    private static class aSTHttpsClientWithNetwork extends aSTHttpsClient {
        private final Network network;

        aSTHttpsClientWithNetwork(Network network, String userAgent) {
            super(userAgent);
            this.network = network;
        }

        @Override
        protected HttpURLConnection getConn(String urlStr) {
            return super.getConn(urlStr);
        }

        @Override
        URLConnection openConnection(URL url) throws IOException {
            URLConnection con;

            // Opening the connection through the Network binds it to the cellular link, and
            // isHttps follows the actual connection type.
            con = network.openConnection(url);
            isHttps = (con instanceof HttpsURLConnection);

            return con;
        }
    }
}
