/*
 * Routes traffic for a URLConnectionEnv over the high-priority mobile network, using legacy
 * ConnectivityManager methods reached by reflection. prepareEnv first has forceMobileNetwork bring
 * that network up, polling until it connects. It then resolves the host to a packed IPv4 int on a
 * worker thread and requests a route to it, and only a granted route calls onReady. Clients are
 * plain aSTHttpsClient instances that depend on that route. releaseEnv stops the feature and
 * clears the manager, so the instance cannot be prepared again.
 */
package com.lanretix.android.ast.ASTaCore.internal;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;

@SuppressWarnings({"JavaReflectionInvocation", "unused", "JavaReflectionMemberAccess"})
class MobileConnectionEnvKitkat extends URLConnectionEnv {
    private static final String FEATURE_ENABLE_HIPRI = "enableHIPRI";
    private ConnectivityManager manager;
    private String connectHostName;

    MobileConnectionEnvKitkat(ConnectivityManager manager, String userAgent, String connectHostName, int readTimeoutMs, int connectionTimeoutMs) {
        super(userAgent, readTimeoutMs, connectionTimeoutMs);
        this.manager = manager;
        this.connectHostName = connectHostName;
    }

    @Override
    protected void prepareEnv(final PrepareCallback callback) {
        // forceMobileNetwork runs on the calling thread and can block for about three seconds.
        // When it fails, or when routing fails or throws, the callback is never invoked.
        if (forceMobileNetwork()) {
            // Name lookup and the routing call run on a new thread, so onReady reaches the
            // callback on that thread rather than on the caller's.
            Thread th = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        aLog.d("NetworkEnv", "lookup " + connectHostName);
                        // An unresolvable or non-IPv4 host yields -1, which is passed to the route
                        // request unchanged.
                        int addr = lookupHost(connectHostName);

                        if (requestRouteToHost(ConnectivityManager.TYPE_MOBILE_HIPRI, addr)) {
                            aLog.d("NetworkEnv", "success route to host");
                            callback.onReady(MobileConnectionEnvKitkat.this);
                        } else {
                            aLog.e("NetworkEnv", "failed route to host");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            th.start();
        } else {
            aLog.e("NetworkEnv", "Can't using mobile network");
        }
    }

    private boolean forceMobileNetwork() {
        NetworkInfo hipriInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI);
        if (hipriInfo == null) {
            return false;
        }
        NetworkInfo.State state = hipriInfo.getState();

        if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING) {
            return true;
        }

        try {
            int result = startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, FEATURE_ENABLE_HIPRI);

            // The result is read three ways: negative is an error, zero means the feature is
            // already enabled, and any positive value starts the polling loop.
            if (result < 0) {
                aLog.e("Network", "startUsingNetworkFeature return error");
                return false;
            } if (result == 0) {
                aLog.d("NetworkEnv", "mobile network already enabled");
                return true;
            } else {
                aLog.d("NetworkEnv", "mobile network enabling");

                // Thirty checks 100 ms apart give up after about three seconds. A null NetworkInfo
                // inside the loop throws, lands in the catch and also returns false.
                for (int i = 0; i < 30; i++) {
                    if (manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI).getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }

                    Thread.sleep(100);
                }

                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private int startUsingNetworkFeature(int networkType, String feature) throws Exception {
        // The method is looked up by name at run time, so a missing one shows up as
        // NoSuchMethodException, which every caller here catches. The cast unboxes the returned
        // Integer.
        Method method = manager.getClass().getMethod("startUsingNetworkFeature", int.class, String.class);
        return (int) method.invoke(manager, networkType, feature);
    }

    private boolean requestRouteToHost(int networkType, int addr) throws Exception {
        Method method = manager.getClass().getMethod("requestRouteToHost", int.class, int.class);
        return (boolean) method.invoke(manager, networkType, addr);
    }

    private int stopUsingNetworkFeature(int networkType, String feature) throws Exception {
        Method method = manager.getClass().getMethod("stopUsingNetworkFeature", int.class, String.class);
        return (int) method.invoke(manager, networkType, feature);
    }

    @Override
    protected aSTHttpsClient getHttpsClientOnEnv(String userAgent) {
        return new aSTHttpsClient(userAgent);
    }

    @Override
    protected void releaseEnv() {
        try {
            // 0 equals ConnectivityManager.TYPE_MOBILE, the type the feature was started on.
            stopUsingNetworkFeature(0, FEATURE_ENABLE_HIPRI);
            aLog.d("NetworkEnv", "stopUsingNetworkFeature");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The manager is cleared even when stopping fails, so a later prepare on this instance
            // throws NullPointerException in forceMobileNetwork.
            manager = null;
        }
    }

    private static int lookupHost(String hostname) {
        InetAddress inetAddress;

        try {
            inetAddress = InetAddress.getByName(hostname);
        } catch (UnknownHostException e) {
            return -1;
        }
        byte[] addrBytes;
        int addr;

        addrBytes = inetAddress.getAddress();
        if (addrBytes.length != 4) {
            return -1;
        }
        addr = ((addrBytes[3] & 0xff) << 24)
                | ((addrBytes[2] & 0xff) << 16)
                | ((addrBytes[1] & 0xff) << 8)
                |  (addrBytes[0] & 0xff);

        return addr;
    }
}
