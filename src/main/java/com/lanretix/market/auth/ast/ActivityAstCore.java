/*
 * Runs a short-lived activity whose mode comes from the KEY_TYPE extra. It starts the library
 * screen through AuOneTokenAccessWrapper, shows an error dialog for the KEY_ERROR number, or, in
 * debuggable builds only, opens the debug setting menu. It finishes itself from those callbacks,
 * or at once for any other type. Callers build the launch intent with createIntent, which first
 * finishes the instance held in the static mThisActivity. After the activity has been paused once,
 * each resume checks 200 ms later and finishes it if no dialog is current, so coming back from
 * another screen closes it.
 */
package com.lanretix.market.auth.ast;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lanretix.android.ast.auIdLogin;
import com.lanretix.market.activity.ActivityResponseToServiceBase;
import com.lanretix.market.auth.AuOneTokenAccessWrapper;
import com.lanretix.market.data.DataAccessor;
import com.lanretix.market.dialog.DialogCallback;
import com.lanretix.market.dialog.DialogParameter;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KStaticInfo;

public class ActivityAstCore extends ActivityResponseToServiceBase {
    /**
     * Extra naming the mode. Its value is one of the KEY_TYPE_* constants below, and a missing or
     * empty value finishes the activity at once.
     */
    public static final String KEY_TYPE = "KEY_TYPE";
    public static final String KEY_TYPE_SHOW_AST              = "KEY_TYPE_SHOW_AST";
    public static final String KEY_TYPE_SHOW_ERROR_DLG        = "KEY_TYPE_SHOW_ERROR_DLG";
    /**
     * Extra with the error number string, read only in the KEY_TYPE_SHOW_ERROR_DLG mode.
     */
    public static final String KEY_ERROR = "KEY_ERROR";
    public static final String KEY_TYPE_DEBUG_AST_SHOW_SETTING = "KEY_TYPE_DEBUG_AST_SHOW_SETTING";

    private static final String TAG = "ActivityAstCore";
    /**
     * Most recently created instance, kept so reset() can finish it before a new launch; onDestroy
     * clears it only while it still points at that instance.
     */
    private static ActivityAstCore mThisActivity;
    /**
     * Set on the first pause and never cleared, so every later resume runs the delayed finish
     * check.
     */
    private boolean mSuspendFlg = false;

    @Override
    protected boolean isMoveTaskToBack() {
        return false;
    }

    @Override
    protected void onCreateSafety(Bundle savedInstanceState) throws AppException {
        super.onCreateSafety(savedInstanceState);
        KLog.d(TAG, "onCreateSafety");

        mThisActivity = this;
        
        Intent intent = getIntent();
        String strType = intent.getStringExtra(KEY_TYPE);

        if(TextUtils.isEmpty(strType)){
            finish();
            return;
        }else{
            switch(strType){
            case KEY_TYPE_SHOW_AST:
                // Both dialog callbacks ignore the event and parameter they receive and simply
                // finish, whatever the outcome.
                AuOneTokenAccessWrapper.startupAst(this, new DialogCallback() {
                    @Override
                    public void dialogEvent(DIALOG_URGE dialogUrge, DialogParameter dialogParam) {
                        finish();
                    }
                });
                
                break;

            case KEY_TYPE_SHOW_ERROR_DLG:
                final String strErrorNo = intent.getStringExtra(KEY_ERROR);
                AuOneTokenAccessWrapper.showErrorDialog(this, strErrorNo, new DialogCallback() {
                    @Override
                    public void dialogEvent(DIALOG_URGE dialogUrge, DialogParameter dialogParam) {
                        finish();
                    }
                });
            break;

            case KEY_TYPE_DEBUG_AST_SHOW_SETTING:
                // Outside a debuggable build this case has no break and falls through to default,
                // which finishes the activity.
                if(KStaticInfo.isDebuggable()){
                    AstManager astmgr = AstManager.getInstance();
                    astmgr.init(this, DataAccessor.getCpKey(this));
                    // Only the error callback finishes here; otherwise the pause-then-resume check
                    // in onResumeSafety is what closes the activity.
                    astmgr.debugShowSettingMenu(this, new auIdLogin.IASTCallback(){
                        @Override
                        public void onError(auIdLogin.ASTResult result) {
                        finish();
                    }});
                    break;
                }
                // デバッグ版以外は終了する
            default:
                finish();
            }
        }
    }

    @Override
    protected void onResumeSafety() throws AppException {
        super.onResumeSafety();
        if(mSuspendFlg){
            Handler handler = new Handler(Looper.myLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (dialogManager.getCurrentDialog() == null) {
                        finish();
                    }
                }
            }, 200);
        }
    }

    @Override
    protected void onPauseSafety() throws AppException {
        super.onPauseSafety();
        mSuspendFlg = true;
    }

    static public Intent createIntent(Context activity, String checkCaller, String strErrorNo){
        reset();
        Intent ret = new Intent(activity, ActivityAstCore.class );
        // Starting an activity from a non-Activity Context, such as the application context
        // AstManager passes, requires FLAG_ACTIVITY_NEW_TASK.
        ret.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // checkCaller becomes the mode. strErrorNo is stored even when the mode ignores it, for
        // example the empty string sent with KEY_TYPE_SHOW_AST.
        ret.putExtra(KEY_TYPE, checkCaller);
        ret.putExtra(KEY_ERROR, strErrorNo);
        return ret;
    }
    
    private static void reset(){
        if((mThisActivity != null) && (!mThisActivity.isFinishing())){
            mThisActivity.finish();
        }
        mThisActivity = null;
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A newer instance may already have replaced the static reference after reset(); clearing
        // it only when it still points here keeps that newer one reachable.
        if (mThisActivity == this) {
            mThisActivity = null;
        }
    }
}
