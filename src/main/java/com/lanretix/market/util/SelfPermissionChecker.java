/*
 * Decides whether the app holds the runtime permissions it checks and, when it does not, leads the
 * user through an explanation dialog, the system request or a link to the app settings. Foreground
 * entry points store the activity and build the list of denied permissions. They then report
 * success through the callback, request directly, show the explanation dialog or show the
 * not-granted dialog. The activity must pass its permission result to onRequestPermissionResult or
 * onRequestPermissionOutsideResult to finish that flow. Background entry points only return a
 * boolean, and one of them can also post a notification. A process-wide cached permission list and
 * two shared-preference flags about earlier requests are shared by all instances and decide which
 * dialog appears.
 */
package com.lanretix.market.util;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.lanretix.market.common.R;
import com.lanretix.market.dialog.DialogCommonBase;
import com.lanretix.market.dialog.DialogPermissionGrantPrepare;
import com.lanretix.market.dialog.DialogPermissionNotGrant;
import com.lanretix.market.exception.RuntimePermissionException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * アプリが動かすのに必要な権限をチェックするためのクラス
 */
public class SelfPermissionChecker {
    /** アカウント取得 */
    public static final String GET_ACCOUNTS = "android.permission.GET_ACCOUNTS";
    /** 電話番号取得 */
    public static final String READ_PHONE_NUMBERS = "android.permission.READ_PHONE_NUMBERS";
    /** 通知 */
    public static final String POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";
    /** 電話状態取得 */
    public static final String READ_PHONE_STATE = "android.permission.READ_PHONE_STATE";
    /** 外部ストレージ書込み */
    public static final String WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    /** ダイアログまたはパーミッションリクエストからの権限リクエストコード */
    public static final int REQUEST_CODE = 0;
    /** ダイアログからの設定画面結果リクエストコード */
    public static final int REQUEST_INTENT_ID = 0x88E;
    /**
     * A fixed ID, so each permission notification replaces the earlier one instead of adding
     * another.
     */
    private static final int NOTIFICATION_ID = 7489442;

    /** SDK MashmallowのAPIバージョン */
    private static final int MASHMALLOW_SDK_VERSION = Build.VERSION_CODES.M;
    /** SDK NougatのAPIバージョン */
    private static final int NOUGAT_SDK_VERSION = Build.VERSION_CODES.N;
    /** SDK QのAPIバージョン */
    private static final int Q_SDK_VERSION = Build.VERSION_CODES.Q;
    /**
     * Android 13 level: from here POST_NOTIFICATIONS is checked, and isNeed treats it as optional.
     */
    private static final int T_SDK_VERSION = Build.VERSION_CODES.TIRAMISU;

    /**
     * Android 11 level: from here READ_PHONE_NUMBERS is checked, and a partial phone denial skips
     * the explanation dialog.
     */
    private static final int R_SDK_VERSION = Build.VERSION_CODES.R;
    /** 端末のAPIバージョン */
    private static final int SELF_SDK_VERSION = Build.VERSION.SDK_INT;

    /**
     * Filled on the first getDeniedPermissions or debug-log call and then kept for the process, so
     * the SDK and KPackageManager checks in getCheckPermissions run only once.
     */
    private static List<String> CHECK_PERMISSIONS = null;

    // 権限リクエスト状態の保存先
    private static final String PREF_FILE_NAME = "PREF_PERMISSION_CHECK";
    /**
     * Written as false once a request result is handled outside the direct-request path; an absent
     * key means no request has been made yet.
     */
    private static final String PREF_KEY_FIRST_REQUEST = "PREF_KEY_FIRST_REQUEST";
    /**
     * Same as the key above, but written only when the handled request included the notification
     * permission.
     */
    private static final String PREF_KEY_FIRST_REQUEST_NEED = "PREF_KEY_FIRST_REQUEST_NEED";
    //----------------------------------------------------------------------------------------------

    /**
     * コールバックインタフェース
     */
    public interface CheckCallback {
        /**
         * チェック結果を返す
         *
         * @param result true:チェック成功　false:チェック失敗
         */
        void onResult(boolean result);
    }

    /**
     * パーミッションリクエスト結果を保持するクラス
     */
    public static class RequestPermissionResult {
        /** リクエストコード */
        public int requestCode;
        /** パーミッション */
        public String[] permissions;
        /** リクエスト結果 */
        public int[] grantResults;

        /**
         * コンストラクタ
         *
         * @param requestCode_ リクエストコード
         * @param permissions_ パーミッション
         * @param grantResults_ リクエスト結果
         */
        public RequestPermissionResult(int requestCode_, String[] permissions_, int[] grantResults_) {
            // Keeps the caller's arrays as given, without copying.
            requestCode = requestCode_;
            permissions = permissions_;
            grantResults = grantResults_;
        }
    }

    /**
     * パーミッションチェックの呼出し元
     * ダイアログの文言切り替え用
     */
    public enum Referer {
        /** 当アプリのフォアグランド呼出 */
        SELF_FOREGROUND,
        /** 当アプリのバックグラウンド呼出 */
        SELF_BACKGROUND,
        /** 外部リンク呼出 */
        OUTSIDE_FOREGROUND,
        /** 外部リンクAPI呼出 */
        OUTSIDE_BACKGROUND,
        /** ALML呼出 */
        ALML,
    }

    /**
     * The last activity passed to a foreground entry point; forceStop uses it to find an open
     * dialog.
     */
    private FragmentActivity mActivity = null;
    /**
     * May stay null, in which case sendResult drops every result.
     */
    private CheckCallback mCallback = null;
    /**
     * Set when permissions are requested directly without a dialog; while it is true, the result
     * handlers skip the first-request flags, and this class never sets it back to false.
     */
    private boolean isPassDialogFlg = false;

    /**
     * コンストラクタ
     */
    public SelfPermissionChecker() {
    }

    /**
     * コンストラクタ
     *
     * @param callback コールバック
     */
    public SelfPermissionChecker(@NonNull CheckCallback callback) {
        mCallback = callback;
    }

    /**
     * コールバックセッター
     *
     * @param callback コールバック
     */
    public void setCallback(@NonNull CheckCallback callback) {
        mCallback = callback;
    }

    /**
     * 権限フォアグランドチェック処理
     *
     * @param activity フラグメントアクティビティ
     * @param referer  呼出し元
     * @param isIcon   アイコンタップ時はtrue
     */
    public void foregroundCheck(@NonNull FragmentActivity activity, @NonNull Referer referer, boolean isIcon) {
        // Stored before any early return, so forceStop can still reach a dialog.
        mActivity = activity;

        // API23未満はチェック不要
        if (!isOverMashmallow(SELF_SDK_VERSION)) {
            // Below Marshmallow, permissions are granted at install, so success is reported at
            // once.
            sendResult(true);
            return;
        }

        logPermissionStatusIfDebuggable(activity);

        // チェック
        List<String> deniedList = getDeniedPermissions(activity.getApplicationContext());
        // アイコンタップ時はpush通知は未許可でもチェックしない
        if (isIcon) {
            // deniedList is a fresh list, so this removal leaves the cache untouched; it does
            // nothing below Android 13, where the notification permission is not checked.
            deniedList.remove(POST_NOTIFICATIONS);
        }

        if (deniedList.isEmpty()) {
            sendResult(true);
            return;
        }

        // On Android 11 and later, when only one of the two phone permissions is denied, the
        // system request is shown at once, and the flag stops that result from marking the first
        // request as done.
        if (isPassShowDialog(activity, deniedList)) {
            isPassDialogFlg = true;
            requestPermissions(activity, deniedList);
            return;
        }

        // Explain first when nothing was ever requested, when the notification permission is
        // denied and has never been requested, or when every denied permission still allows a
        // rationale.
        if (shouldShowRequestPermission(activity, deniedList)) {
            showPermissionGrantPrepareDialog(activity, referer, deniedList);
        } else {
            // Otherwise the check passes if only optional permissions are denied, and the user is
            // sent toward settings if not. Example: on Android 13, with only POST_NOTIFICATIONS
            // denied, no rationale and both flags stored, isNeed gives true and the result is
            // success.
            if (isNeed(activity.getApplicationContext(), deniedList)) {
                sendResult(true);
            } else {
                showPermissionNotGrantDialog(activity, referer);
            }
        }
    }

    /**
     * 権限バックグランドチェック処理
     *
     * @param context    アプリケーションコンテキスト
     * @param isOutSide  アプリ外からの呼出し時はtrue
     * @param isIcon     アイコンタップ時はtrue
     * @param isInstall  trueならpush通知はチェックしない
     * @return チェック結果　true:成功 false:失敗
     */
    public static boolean backgroundCheck(
            @NonNull Context context,
            boolean isOutSide,
            boolean isIcon,
            boolean isInstall) {

        // API23未満はチェック不要
        if (!isOverMashmallow(SELF_SDK_VERSION)) {
            return true;
        }

        logPermissionStatusIfDebuggable(context);

        // チェック
        List<String> deniedList = getDeniedPermissions(context);
        // Callers from outside the app accept a missing phone number or notification permission,
        // so only READ_PHONE_STATE, and GET_ACCOUNTS where it is checked, can fail here.
        if (isOutSide) {
            // 外部からのアクセスは電話番号・push通知は未許可でも通知しない
            deniedList.remove(READ_PHONE_NUMBERS);
            deniedList.remove(POST_NOTIFICATIONS);
        }
        // Icon launches and install flows ignore only the notification permission, so a denied
        // phone number still fails.
        if (isIcon || isInstall) {
            // push通知は未許可でも通知しない
            deniedList.remove(POST_NOTIFICATIONS);
        }

        if (deniedList.isEmpty()) {
            return true;
        }

        return false;
    }

    /**
     * 権限チェックを行う
     * ダイアログのみ表示する(OK以外は何もしない)
     *
     * @param activity フラグメントアクティビティ
     * @param referer  呼出し元
     */
    public void showCheckedDialog(@NonNull FragmentActivity activity, @NonNull Referer referer) {
        // Unlike foregroundCheck, there is no Marshmallow check and no removal of the notification
        // permission, so a denied notification permission alone can lead to the explanation dialog
        // or the isNeed fallback.
        mActivity = activity;

        logPermissionStatusIfDebuggable(activity);

        // チェック
        List<String> deniedList = getDeniedPermissions(activity.getApplicationContext());
        if (deniedList.isEmpty()) {
            sendResult(true);
            return;
        }

        if (isPassShowDialog(activity, deniedList)) {
            isPassDialogFlg = true;
            requestPermissions(activity, deniedList);
            return;
        }

        if (shouldShowRequestPermission(activity, deniedList)) {
            showPermissionGrantPrepareDialog(activity, referer, deniedList);
        } else {
            if (isNeed(activity.getApplicationContext(), deniedList)) {
                sendResult(true);
            } else {
                showPermissionNotGrantDialog(activity, referer);
            }
        }
    }

    /**
     * 外部からの権限チェックを行う
     * ダイアログのみ表示する(OK以外は何もしない)
     *
     * @param activity フラグメントアクティビティ
     */
    public void showCheckedDialogOutside(@NonNull FragmentActivity activity) {
        mActivity = activity;

        logPermissionStatusIfDebuggable(activity);

        // チェック
        List<String> deniedList = getDeniedPermissions(activity.getApplicationContext());
        if (deniedList.isEmpty()) {
            sendResult(true);
            return;
        }

        if (isPassShowDialog(activity, deniedList)) {
            isPassDialogFlg = true;
            requestPermissions(activity, deniedList);
            return;
        }

        // There is no isNeed fallback here, so any denied permission without a rationale ends in
        // the outside not-granted dialog.
        if (shouldShowRequestPermission(activity, deniedList)) {
            showPermissionGrantPrepareOutsideDialog(activity, deniedList);
        } else {
            showPermissionNotGrantOutsideDialog(activity);
        }
    }

    /**
     * バックグラウンド権限チェック処理
     * チェックNG時には通知を表示する
     *
     * @param context アプリケーションコンテキスト
     * @return チェック結果　true:成功 false:失敗
     */
    public boolean backgroundCheckWithNotification(@NonNull Context context) {
        // API23未満はチェック不要
        if (!isOverMashmallow(SELF_SDK_VERSION)) {
            return true;
        }

        logPermissionStatusIfDebuggable(context);

        // チェック
        List<String> deniedList = getDeniedPermissions(context);
        if (deniedList.isEmpty()) {
            return true;
        }

        // Posts the settings notification; the caller gets false, and no callback is made.
        notifyPermission(context);

        return false;
    }

    /**
     * requestPermissionResultの実装はこのメソッドを呼び出す
     *
     * @param permissions リクエストした権限の結果
     * @param grantResults チェック結果
     * @param activity フラグメントアクティビティ
     * @param referer 呼び出し元
     */
    public void onRequestPermissionResult(String[] permissions, int[] grantResults, FragmentActivity activity, Referer referer) {
        // A list view over the array, used for lookups by isNeed and the preference helpers.
        List<String> permissionList = Arrays.asList(permissions);

        // 初回のリクエスト結果の場合は初回フラグを更新
        if (!isPassDialogFlg) {
            // Only requests made through a dialog path mark the first-request flags, so a direct
            // phone-only request leaves the explanation dialog available for a later check.
            saveRequested(activity.getApplicationContext());
            saveRequestedNeed(activity.getApplicationContext(), permissionList);
        }

        boolean isAllGranted = true;
        // An empty result array skips the loop and falls through to the not-granted dialog.
        if (grantResults.length > 0) {
            // The isNeed test does not depend on the result code, so this means success when every
            // result is granted, or when only optional permissions stay denied. Example: on
            // Android 13, READ_PHONE_STATE granted and POST_NOTIFICATIONS denied gives isNeed true
            // and success, while READ_PHONE_STATE denied gives the dialog.
            for (int rc : grantResults) {
                if (rc != PERMISSION_GRANTED
                        && !isNeed(activity.getApplicationContext(), permissionList)) {
                    isAllGranted = false;
                    break;
                }
            }

            if (isAllGranted) {
                sendResult(true);
                return;
            }
        }

        showPermissionNotGrantDialog(activity, referer);
    }

    /**
     * requestPermissionResultの実装はこのメソッドを呼び出す
     * 外部からの権限チェックを行う
     * ダイアログのみ表示する
     * 
     * @param permissions リクエストした権限の結果
     * @param grantResults チェック結果
     * @param activity フラグメントアクティビティ
     */
    public void onRequestPermissionOutsideResult(String[] permissions, int[] grantResults, FragmentActivity activity) {
        List<String> permissionList = Arrays.asList(permissions);

        // 初回のリクエスト結果の場合は初回フラグを更新
        if (!isPassDialogFlg) {
            saveRequested(activity.getApplicationContext());
            saveRequestedNeed(activity.getApplicationContext(), permissionList);
        }

        boolean isAllGranted = true;
        if (grantResults.length > 0) {
            for (int rc : grantResults) {
                // Strict variant: any denied result, optional or not, leads to the outside
                // not-granted dialog.
                if (rc != PERMISSION_GRANTED) {
                    isAllGranted = false;
                    break;
                }
            }

            if (isAllGranted) {
                sendResult(true);
                return;
            }
        }

        showPermissionNotGrantOutsideDialog(activity);
    }

    /**
     * チェック処理を中止する
     */
    public void forceStop() {
        // ダイアログが表示されてる場合閉じる
        if (mActivity != null) {
            // Looks up the fragment tagged "dialog"; it is dismissed only if it exists and is
            // showing.
            DialogCommonBase dialog =
                    (DialogCommonBase) mActivity.getSupportFragmentManager().findFragmentByTag("dialog");
            if (dialog != null && dialog.getDialog().isShowing()) {
                dialog.dismissAllowingStateLoss();
            }
        }

        // Sent even when no check is in progress.
        sendResult(false);
    }

    /**
     * 未許可の権限リストを返す
     *
     * @param context アプリケーションコンテキスト
     * @return 未許可の権限リスト
     */
    private static List<String> getDeniedPermissions(Context context) {
        // The first call fixes the list for the rest of the process.
        if (CHECK_PERMISSIONS == null) {
            CHECK_PERMISSIONS = getCheckPermissions(context);
        }

        // A new list on each call, so callers may remove entries without changing the cache.
        List<String> deniedList = new ArrayList<>();
        for (String permission : CHECK_PERMISSIONS) {
            if (!isGrantedPermission(context, permission)) {
                deniedList.add(permission);
            }
        }

        return deniedList;
    }

    /**
     * 未許可の権限が必須でないものだけか判定する
     *
     * @param context アプリケーションコンテキスト
     * @param permissionList 権限リスト
     * @return true 必須でない権限のみ
     */
    private static boolean isNeed(Context context, List<String> permissionList) {
        // Only on Android 13 and later is the notification permission optional, whether it is
        // granted or not.
        List<String> permissionNeedsList = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= T_SDK_VERSION) {
            // 通知は必須権限ではない
            permissionNeedsList = Collections.unmodifiableList(Arrays.asList(POST_NOTIFICATIONS));
        }
        // Returns true only if every entry is optional or currently granted and at least one
        // optional entry is present. Example: READ_PHONE_NUMBERS denied with READ_PHONE_STATE
        // granted gives true; READ_PHONE_STATE denied gives false; an empty or all-granted list
        // gives false.
        boolean isNeedResult = false;
        for (String permission : permissionList) {
            if (permissionNeedsList.contains(permission)) {
                // 必須権限ではない通知
                isNeedResult = true;
                continue;
            }
            if (isGrantedPermission(context, permission)) {
                continue;
            }
            // 電話番号は必須権限ではない
            else if (permission.equals(READ_PHONE_NUMBERS)) {
                isNeedResult = true;
            } else {
                // 必須の権限が含まれているならfalse
                return false;
            }
        }

        return isNeedResult;
    }

    /**
     * 通知系のパーミッションを含むか判定する
     *
     * @param context アプリケーションコンテキスト
     * @param permissionList 権限リスト
     * @return true 対象権限を含む
     */
    private static boolean containNeed(Context context, List<String> permissionList) {
        if (permissionList == null || permissionList.isEmpty()) {
            return false;
        }

        // Below Android 13 this list is empty, so the method always returns false there.
        List<String> permissionNeedsList = getNeedCheckPermissions(context);
        if (permissionNeedsList == null || permissionNeedsList.isEmpty()) {
            return false;
        }

        for (String permission : permissionList) {
            // 通知が含まれているなら
            if (permissionNeedsList.contains(permission)) {
                return true;
            }
        }

        return false;
    }

    /**
     * ユーザが権限を許可しているか判定する
     *
     * @param permission 権限名
     * @return true:権限許可 false:権限未許可
     */
    private static boolean isGrantedPermission(Context context, @NonNull String permission) {
        return (ContextCompat.checkSelfPermission(context, permission) == PERMISSION_GRANTED);
    }

    /**
     * requestPermissionsを実行する前にユーザに説明（説明ダイアログなど）の表示が必要かどうかチェックする
     *
     * @param activity アクティビティ
     * @param deniedList 許可されていない権限
     * @return true:説明が必要、false:説明が不要
     */
    private boolean shouldShowRequestPermission(Activity activity, List<String> deniedList) {
        // まだパーミッションリクエストを呼び出してなければ、説明ダイアログを表示する
        if (isFirstRequested(activity.getApplicationContext())) {
            // The key defaults to true until saveRequested runs, so the first check always
            // explains before requesting.
            return true;
        }

        // まだ通知のパーミッションリクエストを呼び出してなければ、説明ダイアログを表示する
        if (isFirstRequestedNeed(activity.getApplicationContext(), deniedList)) {
            // Covers a notification permission that has not been requested yet while the other
            // permissions have been.
            return true;
        }

        for (String deny : deniedList) {
            // One denied permission without a rationale sends callers to the isNeed or not-granted
            // path.
            if (!shouldShowRequestPermission(activity, deny)) {
                // １つでも説明が不要なものがあれば、説明ダイアログは表示しない
                return false;
            }
        }

        // 全て説明が必要なものなので、先に説明ダイアログを表示
        return true;
    }

    /**
     * requestPermissionsを実行する前にユーザに説明（説明ダイアログなど）の表示が必要かどうかチェックする
     *
     * @param activity アクティビティ
     * @param permission 対象の権限
     * @return true:説明が必要、false:説明が不要
     */
    private static boolean shouldShowRequestPermission(Activity activity, @NonNull String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    /**
     * 権限許可の説明を促すダイアログを表示する
     *
     * @param activity フラグメントアクティビティ
     * @param referer 呼出し元
     * @param permissions リクエストする権限リスト
     */
    private void showPermissionGrantPrepareDialog(
            @NonNull final FragmentActivity activity,
            @NonNull final Referer referer,
            @NonNull final List<String> permissions) {
        // ダイアログの内容
        String title = "";
        String message = "";

        // For SELF_FOREGROUND and ALML, an optional-only list uses the notification texts when
        // POST_NOTIFICATIONS is in it and otherwise keeps empty strings; the background referers
        // always keep empty strings.
        switch (referer) {
            case SELF_FOREGROUND:
            case ALML:
                if (isNeed(activity.getApplicationContext(), permissions)) {
                    for (String permission : permissions) {
                        if (permission.equals(POST_NOTIFICATIONS)) {
                            title = activity.getString(R.string.permission_prepare_for_notification_title);
                            message = activity.getString(R.string.permission_prepare_for_notification_message);
                            break;
                        }
                    }
                } else {
                    title = activity.getString(R.string.permission_prepare_for_self_title);
                    message = activity.getString(R.string.permission_prepare_for_self_message);

                }
                break;
            case OUTSIDE_FOREGROUND:
                title = activity.getString(R.string.permission_prepare_for_outside_title);
                message = activity.getString(R.string.permission_prepare_for_outside_message);
                break;
            case SELF_BACKGROUND:
            case OUTSIDE_BACKGROUND:
            default:
                break;
        }

        DialogPermissionGrantPrepare dialog = DialogPermissionGrantPrepare.newInstance(
                activity,
                title,
                message,
                activity.getString(R.string.permission_prepare_positive_text));
        // Positive starts the system request, whose result reaches onRequestPermissionResult
        // through the activity; cancel goes straight to the not-granted dialog; dismiss and
        // negative send no callback result.
        dialog.setResultListener(new DialogCommonBase.OnResultListener() {
            @Override
            public void onPositive() {
                requestPermissions(activity, permissions);
            }

            @Override
            public void onCancel() {
                showPermissionNotGrantDialog(activity, referer);
            }

            @Override
            public void onDismiss() {
                /* 押下なし */
            }

            @Override
            public void onNegative() {
                /* 押下なし */
            }
        });
        dialog.show();
    }

    /**
     * 外部用パーミッション許可の説明を促すダイアログを表示する
     *
     * @param activity フラグメントアクティビティ
     * @param permissions リクエストする権限リスト
     */
    private void showPermissionGrantPrepareOutsideDialog(@NonNull final FragmentActivity activity, @NonNull final List<String> permissions) {
        // ダイアログの内容
        String title = activity.getString(R.string.permission_prepare_for_outside_title);
        String message = activity.getString(R.string.permission_prepare_for_outside_message);

        DialogPermissionGrantPrepare dialog = DialogPermissionGrantPrepare.newInstance(
                activity,
                title,
                message,
                activity.getString(R.string.permission_prepare_positive_text));
        // Wired like the in-app explanation dialog, except that cancel leads to the outside
        // not-granted dialog.
        dialog.setResultListener(new DialogCommonBase.OnResultListener() {
            @Override
            public void onPositive() {
                requestPermissions(activity, permissions);
            }

            @Override
            public void onCancel() {
                showPermissionNotGrantOutsideDialog(activity);
            }

            @Override
            public void onDismiss() {
                /* 押下なし */
            }

            @Override
            public void onNegative() {
                /* 押下なし */
            }
        });
        dialog.show();
    }

    /**
     * 権限リクエストを行う
     */
    private void requestPermissions(@NonNull Activity activity, @NonNull List <String> permissions) {
        int requestCode = REQUEST_CODE;

        // The activity's permission result carries REQUEST_CODE, which is 0.
        ActivityCompat.requestPermissions(activity, permissions.toArray(new String[0]), requestCode);
    }

    /**
     * 権限許可をユーザが設定していないことを通知するダイアログを表示する
     *
     * @param activity フラグメントアクティビティ
     * @param referer 呼出し元
     */
    private void showPermissionNotGrantDialog(@NonNull final FragmentActivity activity, @NonNull Referer referer) {
        // ダイアログの内容
        String title = "";
        String message = "";

        switch (referer) {
            case SELF_FOREGROUND:
            case ALML:
                title = activity.getString(R.string.permission_denied_for_self_title);
                message = activity.getString(R.string.permission_denied_for_self_message);
                break;
            case OUTSIDE_FOREGROUND:
                title = activity.getString(R.string.permission_denied_for_outside_title);
                message = activity.getString(R.string.permission_denied_for_outside_message);
                break;
            case SELF_BACKGROUND:
            case OUTSIDE_BACKGROUND:
            default:
                break;
        }

        DialogPermissionNotGrant dialog = DialogPermissionNotGrant.newInstance(
                activity,
                title,
                message,
                activity.getString(R.string.permission_denied_positive_text),
                activity.getString(R.string.permission_denied_negative_text));
        // Positive opens the app settings and reports false at once, without waiting for the user
        // to return; negative and cancel also report false; dismiss alone sends nothing.
        dialog.setResultListener(new DialogCommonBase.OnResultListener() {
            @Override
            public void onPositive() {
                // Started from the application context, not from the activity.
                moveSettingScreen(activity.getApplicationContext());
                sendResult(false);
            }

            @Override
            public void onDismiss() {
                /* 押下なし */
            }

            @Override
            public void onNegative() {
                sendResult(false);
            }

            @Override
            public void onCancel() {
                sendResult(false);
            }
        });
        dialog.show();
    }

    /**
     * 外部用権限許可ダイアログを表示する
     *
     * @param activity フラグメントアクティビティ
     */
    private void showPermissionNotGrantOutsideDialog(@NonNull final FragmentActivity activity) {
        // ダイアログの内容
        String title = activity.getString(R.string.permission_denied_for_outside_title);
        String message = activity.getString(R.string.permission_denied_for_outside_message);

        DialogPermissionNotGrant dialog = DialogPermissionNotGrant.newInstance(
                activity,
                title,
                message,
                activity.getString(R.string.permission_denied_positive_text),
                activity.getString(R.string.permission_denied_negative_text));
        dialog.setResultListener(new DialogCommonBase.OnResultListener() {
            @Override
            public void onPositive() {
                // Unlike the in-app dialog, positive reports nothing; the settings screen is
                // started for a result with REQUEST_INTENT_ID, so the activity must handle that
                // return.
                moveSettingScreenResult(activity);
            }

            @Override
            public void onDismiss() {
                /* 押下なし */
            }

            @Override
            public void onNegative() {
                sendResult(false);
            }

            @Override
            public void onCancel() {
                sendResult(false);
            }
        });
        dialog.show();
    }

    /**
     * 通知を表示する
     *
     * @param context アプリケーションコンテキスト
     */
    private void notifyPermission(@NonNull Context context) {
        Notification notification = createNotification(context);

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels any earlier notification with this ID before posting, so only one is shown.
        notificationManager.cancel(NOTIFICATION_ID);
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * 通知情報作成
     *
     * @param context アプリケーションコンテキスト
     * @return 通知情報
     */
    @NonNull
    private Notification createNotification(@NonNull Context context) {
        // Notification の項目設定
        String title = context.getString(R.string.permission_notification_for_cpupdate_title);
        String text = context.getString(R.string.permission_notification_for_cpupdate_message);
        int icon = R.drawable.permission_error_notify;
        // FLAG_IMMUTABLE exists from API 23, so older versions pass no flags.
        int flags = Build.VERSION.SDK_INT >= MASHMALLOW_SDK_VERSION ? PendingIntent.FLAG_IMMUTABLE : 0;

        //PendingIntent作成
        Intent intent = createSelfSettingIntent(context);
        // With request code 0 and the same settings intent, repeated calls match the same
        // PendingIntent.
        PendingIntent kpi = PendingIntent.getActivity(context, 0, intent, flags);

        Notification notification = new Notification();
        // Only auto-cancel is preset; the wrapper gets this as the base notification, along with
        // the texts, icon and tap intent.
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        return NotificationBuilderUtilWrapper.createNotificationInfo(
                context,
                title,
                text,
                kpi,
                notification,
                icon,
                null
        );
    }

    /**
     * 設定画面へ遷移する
     *
     * @param context アプリケーションコンテキスト
     */
    private void moveSettingScreen(Context context) {
        Intent intent = createSelfSettingIntent(context);
        context.startActivity(intent);
    }

    /**
     * 設定画面へ遷移する
     *
     * @param activity アクティビティ
     */
    private void moveSettingScreenResult(@NonNull Activity activity) {
        Intent intent = createSelfSettingIntent(activity.getApplicationContext());
        // setFlags replaces any flags already set on the intent by createSettingIntent.
        intent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        activity.startActivityForResult(intent, REQUEST_INTENT_ID);
    }

    private Intent createSelfSettingIntent(@NonNull Context context) {
        return KPackageManager.createSettingIntent(context.getPackageName());
    }

    /**
     * 権限リクエストしたことを保存
     *
     * @param context コンテキスト
     */
    private void saveRequested(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(PREF_KEY_FIRST_REQUEST, false);
        // commit writes at once, so the flag is stored before any later check reads it.
        edit.commit();
    }

    /**
     * 権限リクエストしたことを保存
     *
     * @param context コンテキスト
     * @param permissions 権限リクエストした権限
     */
    private void saveRequestedNeed(Context context, List<String> permissions) {
        // 通知をリクエストしていなければ記録不要
        if (!containNeed(context, permissions)) {
            return;
        }

        SharedPreferences pref = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(PREF_KEY_FIRST_REQUEST_NEED, false);
        edit.commit();
    }

    /**
     * 初回の権限リクエストか判定する
     *
     * @return true:初回リクエスト false:2回目以降リクエスト
     */
    private static boolean isFirstRequested(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        // Defaults to true while the key has never been written.
        return pref.getBoolean(PREF_KEY_FIRST_REQUEST, true);
    }

    /**
     * 初回の権限リクエストか判定する
     *
     * @param context コンテキスト
     * @param permissions 権限リクエストした権限
     * @return true:初回リクエスト false:2回目以降リクエスト
     */
    private static boolean isFirstRequestedNeed(Context context, List<String> permissions) {
        // 通知をリクエストしていないなら初回とはみなさない
        if (!containNeed(context, permissions)) {
            return false;
        }

        SharedPreferences pref = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        // Once saveRequestedNeed has written false, this gives false, and the rationale checks
        // decide instead.
        return pref.getBoolean(PREF_KEY_FIRST_REQUEST_NEED, true);
    }

    /**
     * コールバック通知
     *
     * @param result チェック結果
     */
    private void sendResult(boolean result) {
        if (mCallback != null) {
            // Without a callback, the result is dropped.
            mCallback.onResult(result);
        }
    }

    /**
     * APIコール前にパーミッションをチェックし未許可の場合例外を発生する
     *
     * @param context コンテキスト
     * @param permission パーミッション
     * @throws RuntimePermissionException PERMISSIONが許可されていない場合に発生
     */
    public static void apiCheck(Context context, String permission) throws RuntimePermissionException {
        // API23未満はチェック不要
        if (!isOverMashmallow(SELF_SDK_VERSION)) {
            return;
        }

        // 必要パーミッションが許可されていなかったら例外を発行
        if (!isGrantedPermission(context, permission)) {
            // The message is the permission name followed by " is not granted".
            throw new RuntimePermissionException(permission + " is not granted");
        }
    }

    /**
     * ダイアログ操作のみ受け付ける権限確認ダイアログ（API用）
     *
     * @param activity フラグメントアクティビティ
     */
    public void showPermissionNotGrantDialogApi(@NonNull FragmentActivity activity) {
        // Uses the in-app texts; positive opens settings and reports false.
        showPermissionNotGrantDialog(activity, Referer.SELF_FOREGROUND);
    }

    /**
     * ダイアログ操作のみ受け付ける権限確認ダイアログ（ALML用）
     *
     * @param activity フラグメントアクティビティ
     */
    public void showPermissionNotGrantDialogAlml(@NonNull final FragmentActivity activity) {
        logPermissionStatusIfDebuggable(activity);
        showPermissionNotGrantDialog(activity, Referer.ALML);
    }

    /**
     * パーミッションの状態をログ出力する
     *
     * @param context コンテキスト
     */
    private static void logPermissionStatusIfDebuggable(Context context) {
        // ログを出力するのはデバッガブル版のみ
        if (!KStaticInfoBase.isDebuggable()) {
            return;
        }

        // Debug logging also fills the shared cache, so the cache can be set before
        // getDeniedPermissions first runs.
        if (CHECK_PERMISSIONS == null) {
            CHECK_PERMISSIONS = getCheckPermissions(context);
        }

        for (String permission : CHECK_PERMISSIONS) {
            // A one-element list, so isFirstRequestedNeed tests only this permission.
            List<String> permissionList = new ArrayList<>();
            permissionList.add(permission);

            if (isGrantedPermission(context, permission)) {
                KLog.d("MKT_PERMISSION", permission + ":許可");
            }
            else if (context instanceof Activity) {
                Activity activity = (Activity) context;
                if (isFirstRequested(context)) {
                    KLog.d("MKT_PERMISSION", permission + ":初回（未要求）");
                } else if (isFirstRequestedNeed(context, permissionList)) {
                    KLog.d("MKT_PERMISSION", permission + ":初回（未要求）_任意");
                } else if (shouldShowRequestPermission(activity, permission)) {
                    KLog.d("MKT_PERMISSION", permission + ":非許可:非表示設定なし");
                } else {
                    KLog.d("MKT_PERMISSION", permission + ":非許可:非表示設定あり");
                }
            }
            else {
                KLog.d("MKT_PERMISSION", permission + ":非許可（バックグラウンドから）");
            }
        }
    }

    /**
     * チェック対象のパーミッションを返す
     *
     * @return チェック対象のパーミッション
     */
    private static List<String> getCheckPermissions(Context context) {
        // Computed on every call, though only the Nougat-to-Q branch uses it.
        boolean isOneIdOnly = !KPackageManager.existsNewAst(context) && KPackageManager.isAuOneIdSettingEnabled(context);

        // Example: Android 14 checks three permissions and Android 12 checks two; Android 10
        // checks READ_PHONE_STATE alone when isOneIdOnly holds, and otherwise checks
        // READ_PHONE_STATE and GET_ACCOUNTS, as every version below Nougat does.
        if (Build.VERSION.SDK_INT >= T_SDK_VERSION) {
            return Collections.unmodifiableList(Arrays.asList(READ_PHONE_STATE, READ_PHONE_NUMBERS, POST_NOTIFICATIONS));
        } else if (Build.VERSION.SDK_INT >= R_SDK_VERSION) {
            return Collections.unmodifiableList(Arrays.asList(READ_PHONE_STATE, READ_PHONE_NUMBERS));
        } else if (SELF_SDK_VERSION >= NOUGAT_SDK_VERSION && isOneIdOnly) {
            return Collections.unmodifiableList(Arrays.asList(READ_PHONE_STATE));
        }
        return Collections.unmodifiableList(Arrays.asList(READ_PHONE_STATE, GET_ACCOUNTS));
    }

    /**
     * 通知系のパーミッションを返す
     *
     * @return 通知系パーミッション
     */
    private static List<String> getNeedCheckPermissions(Context context) {
        if (Build.VERSION.SDK_INT >= T_SDK_VERSION) {
            return Collections.unmodifiableList(Arrays.asList(POST_NOTIFICATIONS));
        } else {
            // An empty mutable list; containNeed treats it as having no notification permission.
            return new ArrayList<>();
        }
    }

    /**
     * ダイアログ表示をスキップするか判定する
     *
     * @param context コンテキスト
     * @return ダイアログ表示をスキップするならtrue
     */
    private boolean isPassShowDialog(Context context, List<String> permissions) {
        // Below Android 11, READ_PHONE_NUMBERS is not checked, so a partial phone denial cannot
        // occur.
        if (SELF_SDK_VERSION < R_SDK_VERSION) {
            return false;
        }

        if (permissions == null) {
            return false;
        }

        if (permissions.isEmpty()) {
            return false;
        }

        /* 電話関連の権限の一部のみが未許可の場合、ダイアログ表示をスキップする */
        List<String> phoneList = Collections.unmodifiableList(Arrays.asList(READ_PHONE_STATE, READ_PHONE_NUMBERS));
        int isPhonePermission = 0;
        // Any non-phone entry cancels the skip. Example: [READ_PHONE_NUMBERS] counts 1, which is
        // not 2, so true; both phone permissions count 2, so false; [READ_PHONE_NUMBERS,
        // POST_NOTIFICATIONS] returns false at the second entry.
        for (String denied : permissions) {
            if (phoneList.contains(denied)) {
                isPhonePermission++;
            } else {
                return false;
            }
        }

        return isPhonePermission != phoneList.size();
    }

    /**
     * 指定バージョンがMarshmallow以上か判定する
     *
     * @param version 判定するVersionコード
     * @return true:以上 false:未満
     */
    private static boolean isOverMashmallow(int version) {
        return (version >= MASHMALLOW_SDK_VERSION);
    }
}
