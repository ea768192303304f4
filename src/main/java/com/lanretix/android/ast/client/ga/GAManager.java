/*
 * Sends Google Analytics hits for API start and end, screen views, web-page events, a settings
 * event and permission-dialog outcomes. Each public send method follows one pattern: return if the
 * static enabled flag is false, send to the built-in astTracker, then send the same hit to every
 * Tracker registered under the given scope. init must run before getInstance returns anything but
 * null, and it builds the single instance once from the application context. Extra trackers are
 * kept per scope string in the trackers map through addTracker and removeTracker.
 */
package com.lanretix.android.ast.client.ga;

import android.content.Context;
import android.os.Build;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.lanretix.android.ast.ASTaCore.aSTCore;
import com.lanretix.android.ast.client.LogUtil;
import com.lanretix.android.ast.client.Util;
import com.lanretix.android.ast.client.loginstatus.ParentStatus;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GAManager {

    public static final String AUTH_TYPE_EMAIL_AUTH = "EmailAuth"; // メール認証方式
    public static final String AUTH_TYPE_IPDB_AUTH = "IPDBAuth"; // IPDB認証方式
    public static final String AUTH_TYPE_MANUAL_AUTH = "ManualAuth"; // 手動認証方式
    public static final String AUTH_TYPE_SEND_SMS_AUTH = "SendSMSAuth"; // 送信SMS認証方式
    public static final String AUTH_TYPE_RECEIVE_SMS_AUTH = "ReceiveSMSAuth"; // 受信SMS認証方式
    private static final String astTrackerId = "UA-XXXXXXXX-X";

    /**
     * Custom dimension slot numbers. Each hit fills slots by these indexes, so they must match the
     * dimension indexes configured for the analytics property.
     */
    private static final int CUSTOM_DIMENSION_MODEL_NAME = 1; // 機種名
    private static final int CUSTOM_DIMENSION_END_FACTOR = 2; // API終了要因
    private static final int CUSTOM_DIMENSION_LIB_VERSION = 3;  // ライブラリバージョン
    private static final int CUSTOM_DIMENSION_ROLE_TYPE = 4; // 端末のロールタイプ
    private static final int CUSTOM_DIMENSION_OPERATION_MODE = 5;    // 動作モード
    private static final int CUSTOM_DIMENSION_LOGIN_TYPE = 6; // ログインするid種別
    private static final int CUSTOM_DIMENSION_PARENT_PACKAGE = 7;  // ロールタイプ時に使う親端末のパッケージ名

    /**
     * Values that callers pass as aPermission and aSelected to sendPermissionRequestStart and
     * sendPermissionRequestEnd.
     */
    public static final String PERMISSION_READ_PHONE_STATE = "READ_PHONE_STATE";    // 電話状態の読み取り権限
    public static final String PERMISSION_SEND_SMS = "SEND_SMS"; // SMSの送信権限
    public static final String PERMISSION_ALLOW = "Allow"; // 許可
    public static final String PERMISSION_DENY = "Deny"; // 拒否
    public static final String PERMISSION_DENY_DO_NOT_ASK_AGAIN = "Deny(Don't ask again)"; // 今後は確認しない設定付きで拒否
    public static final String PERMISSION_CANCEL = "Cancel"; // キャンセル

    /**
     * Static, but assigned in the private constructor, so it is set when init first creates the
     * instance.
     */
    private static GoogleAnalytics analytics;
    private static GAManager ownInstance;
    private Tracker astTracker;
    /**
     * Maps a scope to its extra trackers. A scope can hold several trackers, and a tracker added
     * twice receives each hit twice.
     */
    private HashMap<String, ArrayList<Tracker>> trackers = new HashMap<String, ArrayList<Tracker>>();
    /**
     * Static and true by default. It can be changed before or after init, and each send checks it
     * at call time.
     */
    private static boolean enabled = true;
    private ParentStatus mParentStatus;
    /**
     * Private, so init is the only way an instance is created.
     */
    private GAManager(Context context) {
        analytics = GoogleAnalytics.getInstance(context);
        astTracker = analytics.newTracker(astTrackerId);
        mParentStatus = ParentStatus.getInstance();
    }

    /**
     * Later calls are ignored, even with a different context. Passing getApplicationContext means
     * the instance does not hold the caller's Activity.
     */
    public static void init(Context context) {
        if (ownInstance == null) {
            ownInstance = new GAManager(context.getApplicationContext());
        }
    }

    public static GAManager getInstance() {
        return ownInstance;
    }

    public static void setGAEnabled(boolean enabled) {
        GAManager.enabled = enabled;
    }

    /**
     * Creates the list the first time a scope is used, then appends to it.
     */
    public void addTracker(String aScope, Tracker aTracker) {
        ArrayList<Tracker> trackerList = trackers.get(aScope);
        if (trackerList == null) {
            trackerList = new ArrayList<Tracker>();
            trackers.put(aScope, trackerList);
        }
        trackerList.add(aTracker);
    }

    /**
     * Drops every tracker for the scope. astTracker still receives hits.
     */
    public void removeTracker(String aScope) {
        trackers.remove(aScope);
    }

    /**
     * Looks up the role type and the parent package at send time. The operation-mode and
     * login-type dimensions are sent as empty strings.
     */
    public void sendApiStartEvent(String aScope, String aClassName, Context context) {

        if (!enabled) return;

        sendApiStartEvent(aScope, aClassName, getRoleType(context), "", "", ParentStatus.getInstance().getParent(context));
    }

    private void sendApiStartEvent(String aScope, String aClassName, String roleType,
                                   String operationPointName, String authRequestPointName, String parentPackage) {

        if (!enabled) return;

        doSendApiStartEvent(astTracker, aClassName, roleType, operationPointName, authRequestPointName, parentPackage);

        ArrayList<Tracker> trackerList = trackers.get(aScope);
        if (trackerList == null) return;

        for (Tracker tracker : trackerList) {
            doSendApiStartEvent(tracker, aClassName, roleType, operationPointName, authRequestPointName, parentPackage);
        }
    }

    private void doSendApiStartEvent(Tracker aTracker, String aClassName, String roleType,
                                     String operationPointName, String authRequestPointName, String parentPackage) {
        // Clears any screen name left by sendScreenInfo so this event is not tied to a screen.
        aTracker.setScreenName(null);
        aTracker.send(new HitBuilders.EventBuilder().setCategory("start")
                .setAction(aClassName)
                .setLabel(null)
                .setCustomDimension(CUSTOM_DIMENSION_MODEL_NAME, getModel())
                .setCustomDimension(CUSTOM_DIMENSION_LIB_VERSION, aSTCore.getLibraryInfo())
                .setCustomDimension(CUSTOM_DIMENSION_ROLE_TYPE, roleType)
                .setCustomDimension(CUSTOM_DIMENSION_OPERATION_MODE, operationPointName)
                .setCustomDimension(CUSTOM_DIMENSION_LOGIN_TYPE, authRequestPointName)
                .setCustomDimension(CUSTOM_DIMENSION_PARENT_PACKAGE, parentPackage)
                .build());
    }

    public void sendApiEndEvent(String aScope, String aClassName, String aErrCode) {

        if (!enabled) return;

        doSendApiEndEvent(astTracker, aClassName, aErrCode);

        ArrayList<Tracker> trackerList = trackers.get(aScope);
        if (trackerList == null) return;

        for (Tracker tracker : trackerList) {
            doSendApiEndEvent(tracker, aClassName, aErrCode);
        }
    }

    private void doSendApiEndEvent(Tracker aTracker, String aClassName, String aErrCode) {
        aTracker.setScreenName(null);
        // Tracker.set keeps "errCode" on the tracker, so the value also rides along on later hits
        // from that tracker.
        aTracker.set("errCode", aErrCode);
        aTracker.send(new HitBuilders.EventBuilder().setCategory("end")
                .setAction(aClassName)
                .setLabel(aErrCode)
                .setCustomDimension(CUSTOM_DIMENSION_END_FACTOR, aErrCode)
                .build());
    }

    /**
     * The screen name stays set on each tracker after this hit until another call changes it. The
     * start and end events clear it.
     */
    public void sendScreenInfo(String aScope, String aScreenName) {
        if (!enabled)
            return;
        doSendScreenInfo(astTracker, aScreenName);
        ArrayList<Tracker> trackerList = trackers.get(aScope);
        if (trackerList == null)
            return;
        for (Tracker tracker : trackerList)
            doSendScreenInfo(tracker, aScreenName);
    }

    private void doSendScreenInfo(Tracker aTracker, String aScreenName) {
        aTracker.setScreenName(aScreenName);
        aTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public void sendWebOperationEvent(String aScope, Map<String, String> aParamMap) {
        if (!enabled)
            return;
        doSendWebOperationEvent(astTracker, aParamMap);
        ArrayList<Tracker> trackerList = trackers.get(aScope);
        if (trackerList == null)
            return;
        for (Tracker tracker : trackerList)
            doSendWebOperationEvent(tracker, aParamMap);
    }

    /**
     * A missing key becomes "" through decodeURL, and values are URL-decoded, so "a%20b" or "a+b"
     * becomes "a b".
     */
    private void doSendWebOperationEvent(Tracker aTracker,
                                         Map<String, String> aParamMap) {
        String category = decodeURL(aParamMap.get("category"));
        String action = decodeURL(aParamMap.get("action"));
        String label = decodeURL(aParamMap.get("label"));
        aTracker.send(new HitBuilders.EventBuilder().setCategory(category)
                .setAction(action).setLabel(label).build());
    }

    public void sendAuIdSettingType(String aScope, String aAction, String aLabel) {

        if (!enabled) return;

        doSendAuIdSettingType(astTracker, aAction, aLabel);

        ArrayList<Tracker> trackerList = trackers.get(aScope);
        if (trackerList == null) return;

        for (Tracker tracker : trackerList) {
            doSendAuIdSettingType(tracker, aAction, aLabel);
        }
    }

    private void doSendAuIdSettingType(Tracker aTracker, String aAction, String aLabel) {
        aTracker.send(new HitBuilders.EventBuilder().setCategory("au ID設定方法").setAction(aAction).setLabel(aLabel).build());
    }

    public void sendPermissionRequestStart(String aScope, String aPermission) {

        if (!enabled) return;

        doSendPermissionRequestStart(astTracker, aPermission);

        ArrayList<Tracker> trackerList = trackers.get(aScope);
        if (trackerList == null) return;

        for (Tracker tracker : trackerList) {
            doSendPermissionRequestStart(tracker, aPermission);
        }
    }

    /**
     * The start event always uses the action "display" and carries the permission as its label.
     */
    private void doSendPermissionRequestStart(Tracker aTracker, String aPermission) {
        aTracker.send(new HitBuilders.EventBuilder().setCategory("Permission Request Start").setAction("display").setLabel(aPermission).build());
    }

    public void sendPermissionRequestEnd(String aScope, String aPermission, String aSelected) {

        if (!enabled) return;

        doSendPermissionRequestEnd(astTracker, aPermission, aSelected);

        ArrayList<Tracker> trackerList = trackers.get(aScope);
        if (trackerList == null) return;

        for (Tracker tracker : trackerList) {
            doSendPermissionRequestEnd(tracker, aPermission, aSelected);
        }
    }

    private void doSendPermissionRequestEnd(Tracker aTracker, String aPermission, String aSelected) {
        // The end event reports the user's choice as the action and the permission as the label.
        aTracker.send(new HitBuilders.EventBuilder().setCategory("Permission Request End").setAction(aSelected).setLabel(aPermission).build());
    }

    /**
     * Prefers Build.MODEL, falls back to Build.PRODUCT, and returns null when neither passes
     * Util.isStringValid.
     */
    private String getModel() {
        String model = null;
        if (Util.isStringValid(Build.MODEL)) {
            model = Build.MODEL;
        } else if (Util.isStringValid(Build.PRODUCT)) {
            model = Build.PRODUCT;
        }
        return model;
    }

    /**
     * Returns "" for null input, and also when decoding throws UnsupportedEncodingException.
     */
    private String decodeURL(String url) {
        String result = "";
        if (url == null)
            return result;
        try {
            result = URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LogUtil.printStackTrace(e);
        }
        return result;
    }

    /**
     * Maps each ParentStatus role to the label sent in the role-type dimension. A role not listed
     * in the switch yields "".
     */
    private String getRoleType(Context context) {

        String retVal = "";
        ParentStatus.RoleType roleType = mParentStatus.getRoleType(context);

        switch (roleType) {
            case INIT:
                retVal = "INIT";
                break;
            case ALML:
                retVal = "ALML Emu";
                break;
            case CHILD:
                retVal = "Core Child";
                break;
            case PARENT:
                retVal = "Core Parent";
                break;
            case PARENT_SELF:
                retVal = "Core Self-Parent";
                break;
            case PARENT_IN_ALML:
                retVal = "Core Parent in ALML";
                break;
            case CHILD_IN_ALML:
                retVal = "Core Child in ALML";
                break;
            default:
                break;
        }

        return retVal;
    }
}
