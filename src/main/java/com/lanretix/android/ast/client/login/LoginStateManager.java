/*
 * Classifies how a user's login status moved between a stored login info and a newly received one.
 * The manager keeps the earlier aSTLoginInfo and, through the public constructor, the request that
 * led to the login. getLoginStateChange reduces both states to logged in or not with
 * isAuIDSetting. When both are logged in, it uses isChangedLoginDate to tell a fresh login from an
 * unchanged one. The name and service-type checks compare the same pair separately and treat a
 * missing stored info as no change.
 */
package com.lanretix.android.ast.client.login;

import com.lanretix.android.ast.ASTaCore.aSTLoginInfo;

import java.util.Date;

public class LoginStateManager {

    /**
     * Only stored for callers to read back; the package-private constructor leaves it null.
     */
    private LoginRequest mLoginRequest;
    private aSTLoginInfo mLoginInfo;

    /**
     * Kinds of request that can trigger a login; the manager carries one but never acts on it.
     */
    public enum LoginRequest {
        SHOW_SETTING_MENU,
        GET_AUTH_TOKEN,
        REGISTER_ID,
        VERIFY_CUSTOMER_ID
    }

    /**
     * Results of getLoginStateChange. LOGIN_TO_LOGIN_CHANGED means the user is still logged in but
     * with a different login date.
     */
    public enum LoginStateChange {
        LOGOUT_TO_LOGOUT,
        LOGOUT_TO_LOGIN,
        LOGIN_TO_LOGOUT,
        LOGIN_TO_LOGIN_CHANGED,
        LOGIN_TO_LOGIN,
    }

    LoginStateManager(aSTLoginInfo loginInfo) {
        mLoginInfo = loginInfo;
    }

    public LoginStateManager (LoginRequest loginRequest, aSTLoginInfo loginInfo) {
        mLoginRequest = loginRequest;
        mLoginInfo = loginInfo;
    }

    public LoginRequest getLoginRequest() {
        return mLoginRequest;
    }

    // Login states 2 and 3 mean an au ID is set; states outside 0..5 are invalid
    private boolean isAuIDSetting(int state) {
        // Any unlisted state value throws IllegalStateException, which getLoginStateChange
        // replaces with its own exception.
        switch(state) {
            case aSTLoginInfo.ID_LOGIN:
            case aSTLoginInfo.FULL_LOGIN:
                return true;
            case aSTLoginInfo.NO_INIT:
            case aSTLoginInfo.USER_LOGIN:
            case 4:
            case aSTLoginInfo.NO_LOGIN:
                return false;
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * A null-aware comparison: null to null is unchanged, and null to a date (or the reverse) is
     * changed. Two dates count as changed unless compareTo finds the same instant. It reads
     * mLoginInfo without a null check, so stored info must exist; getLoginStateChange only calls
     * it in that case.
     */
    boolean isChangedLoginDate(Date newDate) {
        Date oldDate = mLoginInfo.getLoginDate();
        if (oldDate == null) {
            if (newDate != null) {
                return true;
            }
        } else {
            if (newDate == null) {
                return true;
            } else {
                if (mLoginInfo.getLoginDate().compareTo(newDate) != 0) {
                    return true;
                }
            }
        }

        return false;
    }

    boolean isChangedName(aSTLoginInfo newLoginInfo) {
        if (newLoginInfo == null) {
            throw new IllegalArgumentException();
        }

        // With no earlier info there is nothing to compare against, so the answer is false rather
        // than treating the name as new.
        if (mLoginInfo == null) {
            return false;
        }

        String oldName = mLoginInfo.getName();
        if (oldName == null) {
            if (newLoginInfo.getName() != null) {
                return true;
            }
        } else {
            if (newLoginInfo.getName() == null) {
                return true;
            } else {
                // Names are compared case-sensitively with equals.
                if (!mLoginInfo.getName().equals(newLoginInfo.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    boolean isChangedLoginServiceType(aSTLoginInfo newLoginInfo) {
        if (newLoginInfo == null) {
            throw new IllegalArgumentException();
        }

        if (mLoginInfo == null) {
            return false;
        }

        // Service types are compared with !=, after the same argument and null handling as
        // isChangedName.
        return mLoginInfo.getServiceType() != newLoginInfo.getServiceType();
    }

    public LoginStateChange getLoginStateChange(aSTLoginInfo newLoginInfo) {
        if (newLoginInfo == null) {
            throw new IllegalArgumentException();
        }

        try {
            // A null stored info counts as logged out. For example, old state ID_LOGIN with new
            // state NO_LOGIN gives LOGIN_TO_LOGOUT. Old and new both FULL_LOGIN with the same date
            // gives LOGIN_TO_LOGIN.
            if (mLoginInfo == null || !isAuIDSetting(mLoginInfo.getLoginState())) {
                if (!isAuIDSetting(newLoginInfo.getLoginState())) {
                    return LoginStateChange.LOGOUT_TO_LOGOUT;
                } else {
                    return LoginStateChange.LOGOUT_TO_LOGIN;
                }
            } else {
                if (!isAuIDSetting(newLoginInfo.getLoginState())) {
                    return LoginStateChange.LOGIN_TO_LOGOUT;
                } else {
                    if (isChangedLoginDate(newLoginInfo.getLoginDate())) {
                        return LoginStateChange.LOGIN_TO_LOGIN_CHANGED;
                    } else {
                        return LoginStateChange.LOGIN_TO_LOGIN;
                    }
                }
            }
        } catch (IllegalStateException e) {
            // Replaces the exception from isAuIDSetting with a new one that has no message or
            // cause.
            throw new IllegalStateException();
        }
    }
}
