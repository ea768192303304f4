package com.lanretix.android.ast.client.scheme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.lanretix.android.ast.client.LogUtil;
import com.lanretix.android.ast.client.Util;
import com.lanretix.android.ast.client.login.LoginManager;

import java.util.Map;

/**
 * Handles one-click login and token-update links. It picks the task method by host.
 */
public class EasyLoginSchemeActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (isParametersValid(intent) == false) {
            LogUtil.d("#debugScheme", "EasyLoginSchemeActivity.onCreate parameter error");
            exit();
            return;
        }

        // Created only after validation, unlike the other scheme activity, so rejected links do no
        // setup.
        LoginManager.newInstance(getApplicationContext(), getPackageName());

        Activity activity = null;
        // activity stays null when background comm is enabled. When it is set, this activity is
        // passed to the task and is not exited here.
        if (Util.isBackgroundCommEnabled(this) == false) {
            LogUtil.d("#debugScheme", "EasyLoginSchemeActivity.onCreate BackGround Comm Disabled");
            activity = this;
        }

        Uri uri = intent.getData();
        String host = uri.getHost();

        Map<String, String> parameterMap  = SchemeUtil.getParameter(uri.getQuery());
        // Any of these may be null when they are not mandatory for the host.
        String ot = parameterMap.get("ot");
        String sk = parameterMap.get("sk");
        String ts = parameterMap.get("ts");
        String ut = parameterMap.get("ut");
        String idt = parameterMap.get("idt");
        String scheme = uri.getScheme();

        LogUtil.d("#debugScheme", "EasyLoginSchemeActivity uri=" + uri.toString());

        Context context = getApplicationContext();

        EasyLoginSchemeTask task = new EasyLoginSchemeTask();
        // The host was checked in isHostValid, so it is non-null and one of these three.
        switch (host) {
            case "set":
                task.startAuIdOneClickLogin(activity, context, scheme, idt, ot, sk, ts);
                break;
            case "set.au":
                task.startAuOneClickLogin(activity, context, ot, sk, ts);
                break;
            case "set.update":
                task.startAuIdTokenUpdate(activity, context, scheme, idt, sk, ts, ut);
                break;
        }

        if (activity == null) {
            exit();
        }
    }
    private void exit() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            LogUtil.d("#debugScheme", "EasyLoginSchemeActivity.exit finishAndRemoveTask");
            finishAndRemoveTask();
        } else {
            LogUtil.d("#debugScheme", "EasyLoginSchemeActivity.exit moveTaskToBack");
            // Before API 21 the task is only sent to the back, and the activity is not finished.
            moveTaskToBack(true);
        }
    }
    private boolean isParametersValid(Intent intent) {

        // ACTION_VIEWしか許容しない
        if (Intent.ACTION_VIEW.equals(intent.getAction()) == false) {
            return false;
        }

        // データを取得
        Uri uri = intent.getData();
        if (uri == null) {
            return false;
        }

        // schemeが正しいか
        String scheme = uri.getScheme();
        if (SchemeUtil.isSchemeValid(scheme) == false) {
            return false;
        }

        // host（パス）が正しいか
        String host = uri.getHost();
        if (isHostValid(host) == false) {
            return false;
        }

        // 必須パラメータの有無を確認する
        Map<String, String> parameterMap  = SchemeUtil.getParameter(uri.getQuery());
        // Unlike the other scheme activity, the check runs even when the query is missing or
        // empty.
        if (SchemeUtil.isMandatoryParametersSet(scheme, host, parameterMap) == false) {
            return false;
        }

        return true;
    }
    private boolean isHostValid(String host) {

        // hostが正しいか
        if (host == null) {
            return false;
        }

        // hostが一致するか
        boolean result = false;
        switch (host) {
            // ワンクリックログイン用スキーマ
            case "set":
            case "set.au":
            // トークン更新スキーマ
            case "set.update":
                result = true;
                break;
            default:
                result = false;
                break;
        }

        return result;
    }
    @Override
    public void finishAndRemoveTask() {
        // This is public, so every caller, not only exit(), gets the change below.
        super.finishAndRemoveTask();
        //エフェクトの切り替え無し
        overridePendingTransition(0, 0);

    }
}
