/*
 * Receives an OpenID Connect redirect through a custom scheme. It copies the code, state and error
 * description query parameters into extras, starts LoginActivity in the same package with them,
 * and then closes itself. When the intent has no URI data, code and state stay null and the error
 * description is sent as InternalError.
 */
package com.lanretix.android.ast.client.scheme;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.lanretix.android.ast.client.LogUtil;
import com.lanretix.android.ast.client.login.LoginActivity;

/** au ID OpenID Connect対応 */
public class OidcSchemeActivity extends Activity {
    //カスタムスキームURI後半の固定項目とその他内部使用
    private static final String RES_CODE = "code";
    private static final String RES_STATE = "state";
    private static final String RES_ERROR_DESCRIPTION = "error_description";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d("#debug#", "OidcSchemeActivity");
        Intent intent = getIntent();
        Uri data = intent.getData();
        String code = null;
        String state = null;
        String errDescription = null;
        if (data != null ) {
            code = data.getQueryParameter(RES_CODE);
            state = data.getQueryParameter(RES_STATE);
            errDescription = data.getQueryParameter(RES_ERROR_DESCRIPTION);
        }
        LogUtil.d("#debug#", "OidcSchemeActivity errorDescription:" + errDescription);
        // A new intent is built so that only the listed extras reach LoginActivity, not the
        // incoming URI.
        intent = new Intent();
        if(data != null) {
            intent.putExtra("loginOidcResErrorDescription",errDescription);
        }else{
            intent.putExtra("loginOidcResErrorDescription","InternalError");
        }
        intent.putExtra("loginOidcAuthzAuResCode",code);
        intent.putExtra("loginOidcAuthzAuResState",state);
        intent.putExtra("loginClientPackageName", this.getPackageName());
        intent.setClassName(getPackageName(), LoginActivity.class.getName());
        // Marks LoginActivity's start as coming from this redirect.
        intent.putExtra("isSchemaFromOidc", true);
        startActivity(intent);
        exit();
    }

    private void exit() {
        // From API 21 onward the task is also removed from recents; older versions only finish.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAndRemoveTask();
        } else {
            finish();
        }
    }
}
