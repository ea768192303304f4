/*
 * Defines unchecked exception types that carry a numeric code, and two mappers that turn any
 * Throwable into an aSTCoreResult. convert serves direct API results, while convertForCallback
 * serves asynchronous callbacks and also maps java.net and SSL exceptions. Each mapper checks
 * types in a fixed order and returns on the first match. The two disagree in places: a
 * NotAuthorizedException becomes NOT_AUTHORIZED in convert but NO_LOGIN_INFO in
 * convertForCallback, and an unmatched throwable becomes code 15 with its message in convert but
 * INTERNAL_ERROR in convertForCallback.
 */
package com.lanretix.android.ast.ASTaCore.internal;

import com.lanretix.android.ast.ASTaCore.aSTCoreResult;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

public class aSTNative {

    public static class InternalException extends RuntimeException {
        public final int statusCode;

        InternalException() {
            // -1 marks an internal failure that came with no status code.
            this.statusCode = -1;
        }

        InternalException(final int statusCode) {
            this.statusCode = statusCode;
        }
    }

    public static class InvalidMdnException extends RuntimeException {
        public final int code;
        InvalidMdnException(final int code) {
            this.code = code;
        }
    }

    public static class NotAuthorizedException extends RuntimeException {
        public final int code;

        NotAuthorizedException(final int code) {
            this.code = code;
        }
    }

    public static class ServiceMismatchException extends RuntimeException {
        public final int code;
        ServiceMismatchException(final int code) {
            this.code = code;
        }
    }

    public static class RequestException extends RuntimeException {
        public final int statusCode;

        RequestException(final int statusCode) {
            this.statusCode = statusCode;
        }
    }

    public static class NotConnectException extends RuntimeException {
        public final int code;
        NotConnectException(final int code) {
            this.code = code;
        }
    }

    public static class PermissionException extends RuntimeException {
        public final int code;
        PermissionException(final int code) {
            this.code = code;
        }
    }

    public static class ChangeParentException extends RuntimeException {
        public final int code;
        ChangeParentException(final int code) {
            this.code = code;
        }
    }

    public static class SecurityException2 extends RuntimeException {
        public final int code;
        SecurityException2(final int code) {
            this.code = code;
        }
    }

    public static class SecurityException1 extends RuntimeException {
        public final int code;
        SecurityException1(final int code) {
            this.code = code;
        }
    }

    public static class AppNotFoundException extends RuntimeException {
        public final int code;
        AppNotFoundException(final int code) {
            this.code = code;
        }
    }

    /**
     * Apart from RequestException, the code fields carried by these exceptions do not reach the
     * result; only the exception type matters.
     */
    static aSTCoreResult convert(final Throwable e) {
        if (e instanceof IllegalArgumentException) {
            return aSTCoreResult.INVALID_ARGUMENT;
        } else if (e instanceof IllegalStateException) {
            return aSTCoreResult.ILLEGAL_FUNCTION_CALL;

        } else if (e instanceof AppNotFoundException) {
            return aSTCoreResult.APPLICATION_NOT_FOUND;

        } else if (e instanceof ChangeParentException) {
            return aSTCoreResult.CHANGE_PARENTS;

        } else if (e instanceof SecurityException1) {
            return aSTCoreResult.SECURITY_EXCEPTION1;

        } else if (e instanceof SecurityException2) {
            return aSTCoreResult.SECURITY_EXCEPTION2;

        } else if (e instanceof PermissionException) {
            return aSTCoreResult.NO_PERMISSION;

        } else if (e instanceof NotConnectException) {
            return aSTCoreResult.NOT_REACHABLE;

        } else if (e instanceof NotAuthorizedException) {
            return aSTCoreResult.NOT_AUTHORIZED;

        } else if (e instanceof RequestException) {
            final RequestException ree = (RequestException)e;
            // The HTTP status goes into the message under result code 23, so a status of 503
            // becomes "Error:503".
            return new aSTCoreResult(23, "Error:" + ree.statusCode);

        } else if (e instanceof InvalidMdnException) {
            return aSTCoreResult.INTERNAL_ERROR;

        } else if (e instanceof InternalException) {
            return aSTCoreResult.INTERNAL_ERROR;
        }

        // Catches everything unmatched, including IllegalStateException subclasses not handled
        // earlier and any checked exception, keeping the exception's own message under code 15.
        return new aSTCoreResult(15, e.getMessage());
    }

    static aSTCoreResult convertForCallback(final Throwable e){
        // Network failures (unknown host, socket errors, SSL errors) all collapse to
        // NOT_REACHABLE, except a socket timeout, which maps to NETWORK_TIMEOUT.
        if(e instanceof SecurityException2)
            return aSTCoreResult.SECURITY_EXCEPTION2;
        else if (e instanceof NotConnectException)
            return aSTCoreResult.NOT_REACHABLE;
        else if (e instanceof UnknownHostException)
            return aSTCoreResult.NOT_REACHABLE;
        else if (e instanceof SocketTimeoutException)
            return aSTCoreResult.NETWORK_TIMEOUT;
        else if (e instanceof SocketException)
            return aSTCoreResult.NOT_REACHABLE;
        else if (e instanceof PermissionException)
            return aSTCoreResult.NO_PERMISSION;
        else if (e instanceof InternalException)
            return aSTCoreResult.INTERNAL_ERROR;
        else if (e instanceof aSTWebAPI.ErrorResponseException) {
            final aSTWebAPI.ErrorResponseException ee = (aSTWebAPI.ErrorResponseException)e;
            // Result code 27 carries the server's own error code and message from the error
            // response.
            return new aSTCoreResult(27, ee.getErrorCode(), ee.getErrorMessage());
        }
        else if (e instanceof RequestException) {
            final RequestException ree = (RequestException)e;
            return new aSTCoreResult(23, "Error:" + ree.statusCode);
        }
        else if (e instanceof ServiceMismatchException)
            return aSTCoreResult.SERVICE_MISMATCH;
        else if (e instanceof NotAuthorizedException)
            return aSTCoreResult.NO_LOGIN_INFO;
        else if (e instanceof IllegalArgumentException)
            return aSTCoreResult.INVALID_ARGUMENT;
        else if (e instanceof SSLException)
            return aSTCoreResult.NOT_REACHABLE;

        aLog.d("Catch native internal error");
        // IllegalStateException is not matched in this mapper and ends here as INTERNAL_ERROR,
        // where convert would return ILLEGAL_FUNCTION_CALL.
        return aSTCoreResult.INTERNAL_ERROR;
    }
}
