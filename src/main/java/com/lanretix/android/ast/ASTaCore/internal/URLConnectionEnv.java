/*
 * Base class for network environments that must be made ready asynchronously before use. prepare
 * wraps the caller's callback, so the subclass's onReady marks the environment prepared and
 * reaches the caller once. getHttpsClient throws until then and leaves client creation to the
 * subclass. release forwards to releaseEnv.
 */
package com.lanretix.android.ast.ASTaCore.internal;

abstract class URLConnectionEnv {
    private final String userAgent;
    private final int readTimeoutMs;
    private final int connectionTimeoutMs;
    /**
     * Set true on the first onReady and never reset, not even by release.
     */
    private boolean isPrepared;
    private PrepareCallback prepareCallback;

    URLConnectionEnv(String userAgent, int readTimeoutMs, int connectionTimeoutMs) {
        this.userAgent = userAgent;
        this.readTimeoutMs = readTimeoutMs;
        this.connectionTimeoutMs = connectionTimeoutMs;
    }

    protected abstract void prepareEnv(PrepareCallback callback);

    protected abstract aSTHttpsClient getHttpsClientOnEnv(String userAgent);

    protected abstract void releaseEnv();

    final void prepare(PrepareCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("PrepareCallback must not be null");
        }

        // A second prepare before onReady replaces the pending callback, so only the latest caller
        // is notified.
        this.prepareCallback = callback;
        prepareEnv(new PrepareCallback() {
            @Override
            public void onReady(URLConnectionEnv env) {
                // Set before forwarding so the caller may call getHttpsClient from inside onReady.
                isPrepared = true;

                if (prepareCallback != null) {
                    prepareCallback.onReady(env);
                }

                // Cleared so that later onReady signals from the subclass are not forwarded again.
                prepareCallback = null;
            }
        });
    }

    final aSTHttpsClient getHttpsClient() {
        if (!isPrepared) {
            throw new IllegalStateException("Not prepared");
        }

        return getHttpsClientOnEnv(userAgent);
    }

    final void release() {
        releaseEnv();
    }

    interface PrepareCallback {
        void onReady(URLConnectionEnv env);
    }
}
