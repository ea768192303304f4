/*
 * Runs one market logic step as a background task and reports its outcome to a LogicCallback
 * through a LogicManager. A subclass supplies doInBackgroundLogic and the pre, post and cancel
 * hooks, and initialize must be called before execution so that context, manager, type and
 * callback are set. doInBackground keeps any thrown Throwable in a field instead of rethrowing it.
 * When the server returns 588 and the stored device auth type is non-zero, it retries once after
 * reloading market auth. onPostExecute then either hands the result to the subclass or routes the
 * error to a cancel callback or an error dialog, whose handler later clears or restarts the queue.
 */
package com.lanretix.market.logic;

import android.content.Context;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.lanretix.market.common.auth.Authorizer;
import com.lanretix.market.device.MarketAuthManager;
import com.lanretix.market.device.ProtectedDataManager;
import com.lanretix.market.dialog.DialogALMLManager;
import com.lanretix.market.dialog.DialogCallback;
import com.lanretix.market.dialog.DialogManager;
import com.lanretix.market.dialog.DialogManagerBase;
import com.lanretix.market.dialog.DialogParameter;
import com.lanretix.market.dialog.DialogType;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.ContinuableException;
import com.lanretix.market.exception.ProcessCanceledException;
import com.lanretix.market.exception.RuntimePermissionException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.logic.telegram.TelegramAuthToken;
import com.lanretix.market.logic.telegram.TelegramBuyItem;
import com.lanretix.market.logic.telegram.TelegramCancelContBu;
import com.lanretix.market.logic.telegram.TelegramCancelContMonthlyBilling;
import com.lanretix.market.logic.telegram.TelegramContractBu;
import com.lanretix.market.logic.telegram.TelegramContractMonthlyBilling;
import com.lanretix.market.logic.telegram.TelegramGetAliasAuOneId;
import com.lanretix.market.logic.telegram.TelegramGetAuOneToken;
import com.lanretix.market.logic.telegram.TelegramGetMarketAuth;
import com.lanretix.market.logic.telegram.TelegramGetToken;
import com.lanretix.market.logic.telegram.TelegramPostAppDownload;
import com.lanretix.market.logic.telegram.TelegramPostLicenseAuth;
import com.lanretix.market.logic.telegram.TelegramService;
import com.lanretix.market.logic.telegram.TelegramUpdateMarketAuth;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.MarketAsyncTask;
import com.lanretix.market.util.SelfPermissionChecker;
import com.lanretix.market.xml.XRoot;

import java.util.Map;

/** * タスクの実行基底クラスです
 */
public abstract class LogicBase extends MarketAsyncTask<LogicParameter,Integer,LogicParameter> {
    /**
     * Tag passed to KLog for the entry, exit and info logging in this class.
     */
    private static final String TAG = "LogicBase";

    /** * Exceptionを受け取るためのキー
     */
    public static final String KEY_TELEGRAM_EXCEPTION = "KEY_TELEGRAM_EXCEPTION";

    /**
     * Key under which onPostExecute stores true in silent mode when the caught telegram error is
     * also a ContinuableException.
     */
    public static final String KEY_TELEGRAM_CONTINUABLE_EXCEPTION = "KEY_TELEGRAM_CONTINUABLE_EXCEPTION";

    /**
     * Key under which onPostExecute stores the caught exception itself in silent mode, before the
     * optional cancel callback.
     */
    public static final String KEY_TELEGRAM_RESIGN_PAYMENT_ATTENSION = "KEY_TELEGRAM_RESIGN_PAYMENT_ATTENSION";

    /**
     * Key under which onCancelled copies a stored ProcessCanceledException into lParam before
     * notifying the callback.
     */
    public static final String KEY_PROCESS_CANCELED_EXCEPTION = "KEY_PROCESS_CANCELED_EXCEPTION";

    /** * コンテキスト
     */
    protected Context context = null;
    /** * LogicManager
     */
    private LogicManager manager = null;
    /** * コールバック
     */
    protected LogicCallback callback = null;
    /** * ロジックのタイプ
     */
    protected LogicType type = null;
    /** * パラメータ
     */
    protected LogicParameter lParam = null;
    /** * Exception
     */
    private Throwable th = null;
    /** * ダイアログ用ハンドラ
     */
    private ErrorDialogHandler errHandler = new ErrorDialogHandler();

    /** * 電文処理を行うサービスクラス
     */
    protected TelegramService telegramService = new TelegramService();

    /** * 初期化を行います
     * @param context Context
     * @param manager LogicManager
     * @param type LogicType
     * @param callback LogicCallback
     */
    public void initialize(Context context, LogicManager manager, LogicType type,
                           LogicCallback callback){
        // Must run before execute, because the hooks below read these fields and call manager
        // directly in onCancelled, onPostExecute, callTaskEnd and the error paths.
        this.context = context;
        this.manager = manager;
        this.type = type;
        this.callback = callback;
    }

    /** * タスク実行前に呼ばれます
     */
    protected final void onPreExecute(){
        // The superclass hook runs first, then the subclass's onPreExecuteLogic. The method is
        // final, so subclasses customise this stage only through that hook.
        super.onPreExecute();

        KLog.funcIn(TAG, "onPreExecute");

        onPreExecuteLogic();

        KLog.funcOut(TAG, "onPreExecute");
    }

    /** * タスク実行を行います
     */
    @Override
    protected LogicParameter doInBackground(LogicParameter... params) {
        
        KLog.funcIn(TAG, "doInBackground");
        
        try{
            // Only the first parameter is used and any others are ignored. A null varargs array
            // passes null to doInBackgroundLogic.
            if(params != null){
                this.lParam = params[0];
            }else{
                this.lParam = null;
            }
            // On success lParam is replaced by the subclass result. If the call throws, the
            // assignment never happens and lParam keeps the input parameter for the retry and
            // error paths.
            this.lParam = doInBackgroundLogic(this.lParam);
        } catch(TelegramException e) {
            // サーバ側のエラーコードが588だった場合、マーケット審査情報を再取得する
            if( 588 == e.serverResultCode ){
                // 端末保持上の認証タイプを取得して分岐
                int type = ProtectedDataManager.getInstance().getDeviceAuthType(this.context);
                // A stored device auth type of 0 skips the reload. The exception is kept and its
                // code is rewritten from 588 to 533, which onPostExecute handles as a quiet
                // cancel.
                if(type == 0){
                    LogicBase.this.th = e;
                    e.serverResultCode = 533;
                }else{
                    // Otherwise market auth is fetched again. Except for the two market-auth logic
                    // types, whose result is the reload itself, the subclass logic then runs a
                    // second time with the same input parameter, and a further failure is not
                    // retried.
                    try{
                        // マーケット審査情報を再取得する。
                        LogicParameter param = reloadMarketAuth();
                        // マーケット審査情報再取得のロジックだった場合のみ、処理結果を上書き
                        if( (LogicBase.this.type == LogicType.GET_MARKET_AUTH) ||
                            (LogicBase.this.type == LogicType.GET_MARKET_AUTH_ON_DISP) ){
                            this.lParam = param;
                        }else{
                            // 本来実行したい処理を再実行する
                            this.lParam = doInBackgroundLogic(this.lParam);
                        }
                    }catch(Throwable ex){
                        // エラーコード588を533に置き換える
                        if(ex instanceof TelegramException){
                            // A 588 from the reload or the retry becomes 533, so onPostExecute
                            // treats it as a cancel case. Other codes and exception types are
                            // stored unchanged.
                            if( 588 == ((TelegramException)ex).serverResultCode ){
                                ((TelegramException)ex).serverResultCode = 533;
                            }
                        }

                        // 例外を処理する。
                        LogicBase.this.th = ex;
                    }
                }
            }else{
                // Any server code other than 588 is kept as is for onPostExecute.
                LogicBase.this.th = e;
            }
        } catch(com.lanretix.market.exception.RuntimePermissionException e){
            // Permission failures are stored like any other Throwable, and errorProcess later
            // branches on RuntimePermissionException.
            LogicBase.this.th = e;

        } catch(Throwable e){
            // Catching Throwable also covers Errors such as OutOfMemoryError, which errorProcess
            // shows through the same ERROR dialog as telegram failures.
            LogicBase.this.th = e;
        }

        KLog.funcOut(TAG, "doInBackground");

        // lParam is returned even when an error was stored, so onPostExecute may receive the input
        // parameter, or null, together with th.
        return this.lParam;
    }

    /** * タスクをキャンセルします
     */
    public void cancel(){

        KLog.funcIn(TAG, "cancel");

        // Cancels through the superclass with the interrupt flag set to true.
        super.cancel(true);

        KLog.funcOut(TAG, "cancel");
    }

    /** * キャンセル時に呼ばれます
     */
    protected void onCancelled(){
        super.onCancelled();

        KLog.funcIn(TAG, "onCancelled");

        // The progress dialog is closed on the manager that getDialogManagerInstance would choose:
        // DialogALMLManager when it holds an activity, otherwise DialogManager.
        DialogALMLManager ALMLdialog = DialogALMLManager.getInstance();
        if (ALMLdialog.hasActivity() == true) {
            ALMLdialog.finished(DialogType.TELEGRAM_PROGRESS);
        } else {
            DialogManager.getInstance().finished(DialogType.TELEGRAM_PROGRESS);
        }

        onCancelledLogic();

        // Only a stored ProcessCanceledException is copied into lParam, which lets the callback
        // see it alongside the cancel.
        if(this.th != null && this.th instanceof ProcessCanceledException){
            lParam.put(KEY_PROCESS_CANCELED_EXCEPTION, this.th);
        }

        // The cancel callback is skipped while the manager is suspended, as are the other callback
        // calls in this class.
        if(this.callback != null && !this.manager.isSuspenedNow){
            this.callback.taskCancelCallback(this.type, this.lParam);
        }

        KLog.funcOut(TAG, "onCancelled");
    }

    /** * タスク実行後に呼ばれます
     */
    @Override
    protected void onPostExecute(LogicParameter result){
        KLog.funcIn(TAG, "onPostExecute");
        // Becomes true once this method has chosen the cancel-callback ending. While it stays
        // false, an error dialog is shown below.
        boolean isCallCancelCallback = false;
        
        if(this.th != null){
            //例外をキャッチしてきた場合
            if(this.th instanceof TelegramException){
                // result is the lParam that doInBackground returned, so storing the exception here
                // and setting the code on lParam normally touch the same object.
                if(result != null){
                    result.put(KEY_TELEGRAM_EXCEPTION, this.th);
                }
                int serverResultCode = ((TelegramException) this.th).serverResultCode;
                LogicParameter param = this.lParam;
                if(param != null) {
                    param.setResultCode(serverResultCode);
                }
                // These seven codes end the task through taskCancelCallback with no dialog, unless
                // checkUseGenericError567 picks the ID_LIMIT_OVER dialog. For example, 533 always
                // takes this branch, while a 567 from a telegram class not excluded in that method
                // goes to errorProcess567.
                if ( (	533 == serverResultCode	||
                        501 == serverResultCode ||
                        534 == serverResultCode ||
                        536 == serverResultCode ||
                        567 == serverResultCode ||
                        589 == serverResultCode ||
                        551 == serverResultCode ) && !checkUseGenericError567() ) {
                    KLog.i(TAG, "TelegramException by ServerReturnCode : " + serverResultCode);
                    // The task is marked finished before the callback runs, and unlike callTaskEnd
                    // the queue is not restarted here.
                    this.manager.finished(this);
                    if(this.callback != null && !this.manager.isSuspenedNow){
                        // A new LogicParameter is created when result is null, so the callback
                        // still receives the server code.
                        if(result == null){
                            result = new LogicParameter();
                        }
                        result.setResultCode(serverResultCode);
                        this.callback.taskCancelCallback(this.type, result);
                    }
                    isCallCancelCallback = true;
                } else if (result != null && result.isSilentMode) {
                    // サイレントモード時は自身のみ終了させる
                    KLog.i(TAG, "TelegramException in isSilentMode");
                    // In silent mode only this task is finished and other queued tasks are not
                    // cancelled here. A dialog follows only if the flags below clear
                    // isCallCancelCallback.
                    this.manager.finished(this);

                    // フラグに応じてキャンセルコールバックで通知するかを決める
                    isCallCancelCallback = true;
                    // Force-view mode shows the dialog for a ContinuableException. For other
                    // telegram errors it shows the dialog only when messageStr is empty. Example:
                    // an empty messageStr gives false, so errorProcess shows the ERROR dialog,
                    // while a non-empty one gives true and the task ends through the cancel
                    // callback.
                    if(result.isForceViewErrorMode) {
                        isCallCancelCallback = false;
                        if( !(this.th instanceof ContinuableException) ) {
                            if ( this.th instanceof TelegramException ) {
                                isCallCancelCallback = !TextUtils.isEmpty( ((TelegramException)this.th).messageStr );
                            } else {
                                isCallCancelCallback = true;
                            }
                        }
                    } else if(result.isForceViewOnlyContinuableErrorMode) {      // 継続可能エラーダイアログ表示可能なタスク
                        // In this mode only a ContinuableException gets the dialog, and every
                        // other error stays on the cancel path.
                        if( (this.th instanceof ContinuableException) ) {
                            //	継続可能エラーの為キャンセルケースとはしない
                            isCallCancelCallback = false;
                        }
                    }

                    // When suspended or without a callback nothing is written to result, yet
                    // isCallCancelCallback still decides whether a dialog follows.
                    if(this.callback != null && !this.manager.isSuspenedNow){
                        // 継続エラーか否か
                        if((this.th instanceof ContinuableException)){
                            result.put(KEY_TELEGRAM_CONTINUABLE_EXCEPTION, true);
                        }
                        result.setResultCode(serverResultCode);

                        result.put(KEY_TELEGRAM_RESIGN_PAYMENT_ATTENSION, this.th);

                        // キャンセルコールバックで通知するかフラグチェック
                        if (isCallCancelCallback)	this.callback.taskCancelCallback(this.type, result);
                    }
                }
            }
            // Reached for non-telegram errors, for listed codes routed to the 567 dialog, for
            // unlisted codes outside silent mode, and for silent-mode cases whose flags asked for
            // a dialog.
            if (!isCallCancelCallback) {	
                // Only a 567 from a telegram class that checkUseGenericError567 does not exclude
                // gets the ID_LIMIT_OVER dialog.
                if( checkUseGenericError567() ){
                    errorProcess567(this.th);
                }else{
                    errorProcess(this.th);
                }
            }
        } else{
            //正常だった場合
            try{
                // On success the subclass decides how to finish, for example through callTaskEnd.
                // An exception it throws is sent straight to errorProcess.
                onPostExecuteLogic(result);
            } catch(Throwable e){
                //後処理で発生した例外もエラー処理する
                errorProcess(e);
            }
        }

        KLog.funcOut(TAG, "onPostExecute");
    }

    /** * タスクの終了処理を呼び出します
     * @param result LogicParameter
     * @throws AppException 例外
     */
    protected void callTaskEnd(LogicParameter result) throws AppException{
        KLog.funcIn(TAG, "callTaskEnd");

        // While the manager is suspended nothing happens: the task is not marked finished, no
        // callback fires and the queue is not restarted.
        if(!this.manager.isSuspenedNow) {
            this.manager.finished(this);
            if(this.callback != null){
                this.callback.taskEndCallback(this.type, result);
            }
            // The queue restarts only after the callback, so the next queued logic runs once this
            // result has been delivered.
            this.manager.startQueue();
        }

        KLog.funcOut(TAG, "callTaskEnd");
    }

    /** * エラーダイアログの分岐処理を行います
     * @param th Throwable
     */
    protected void errorProcess(Throwable th){

        KLog.funcIn(TAG, "errorProcess", "Throwable", th);

        // Every branch first finishes this task and cancels all other tasks in the manager, then
        // chooses a dialog by exception type.
        DialogManagerBase dialogManager = getDialogManagerInstance();
        this.manager.finished(this);
        this.manager.cancelAll();

        if(th instanceof TelegramException
                || th instanceof OutOfMemoryError){
            // A ContinuableException puts this same logic back in the queue with its type,
            // callback and parameter, so a RETRY in ErrorDialogHandler, which calls startQueue,
            // runs it again.
            if(th instanceof ContinuableException){
                this.manager.setQueue(this.type, this.callback, this.lParam);
            }
            DialogParameter param = new DialogParameter();
            param.put("KEY_EXCEPTION", th);

            KLog.i(TAG,"showDialog for Telegram or OutOfMemory TYPE:" + this.type + " LPARAM:" + this.lParam);
            // The user's choice in this dialog comes back to errHandler.dialogEvent.
            dialogManager.showDialog(DialogType.ERROR, this.errHandler, param);
        } else if(th instanceof RuntimePermissionException){
            // For a permission failure the grant dialog is shown, and onResult ignores its flag,
            // so every answer ends the task as cancelled with result code -1.
            SelfPermissionChecker permissionChecker = new SelfPermissionChecker(new SelfPermissionChecker.CheckCallback() {
                @Override
                public void onResult(boolean isHavePermission) {
                    permissionNotGrantError();
                }
            });

            if(this.context instanceof FragmentActivity){
                permissionChecker.showPermissionNotGrantDialogApi((FragmentActivity) this.context);

            } else {
                // Without a FragmentActivity the grant dialog cannot be shown, so the task ends as
                // cancelled at once.
                permissionNotGrantError();
            }
        } else{
            // Every other Throwable goes to the general error dialog, again answered by
            // errHandler.
            DialogManager.showGeneralError(th, this.errHandler);
        }
        KLog.funcOut(TAG, "errorProcess");
    }

    /**
     * Reports result code -1 through the cancel callback when allowed, then clears every task from
     * the manager even if the callback was skipped.
     */
    private void permissionNotGrantError(){
        if( (this.callback != null) && !this.manager.isSuspenedNow ){
            this.lParam.setResultCode(-1);
            this.callback.taskCancelCallback(this.type, this.lParam);

        }
        this.manager.removeAll();
    }

    /** * エラーダイアログの分岐処理を行います
     * @param th Throwable
     */
    protected void errorProcess567(Throwable th){

        KLog.funcIn(TAG, "errorProcess567", "Throwable", th);

        // Unlike errorProcess, this method does not check the exception type and never re-queues
        // the logic. It always shows the ID_LIMIT_OVER dialog.
        DialogManagerBase dialogManager = getDialogManagerInstance();
        this.manager.finished(this);
        this.manager.cancelAll();

        DialogParameter param = new DialogParameter();
        param.put("KEY_EXCEPTION", th);

        KLog.i(TAG,"showDialog for errorProcess567 TYPE:" + this.type + " LPARAM:" + this.lParam);
        dialogManager.showDialog(DialogType.ID_LIMIT_OVER, this.errHandler, param);
        KLog.funcOut(TAG, "errorProcess");
    }

    /** * エラーダイアログからの復帰処理を行うクラスです
     */
    private class ErrorDialogHandler implements DialogCallback{
        /**
         * Resolved once, when the enclosing task is constructed, because errHandler is a field
         * initializer. The dialogs themselves pick their manager each time through
         * getDialogManagerInstance.
         */
        private DialogManagerBase dialogManager;
        public ErrorDialogHandler(){
            this.dialogManager = getDialogManagerInstance();
        }

        @Override
        public void dialogEvent(DIALOG_URGE urge, DialogParameter param) {

            KLog.funcIn(TAG, "dialogEvent", "DIALOG_URGE", urge, "DialogParameter", param);

            // All dialogs on the manager captured at construction are cancelled before the user's
            // choice is acted on.
            this.dialogManager.cancelAll();
            switch(urge){
                // Every ending choice reports a cancel, using RESULT_CODE from the dialog
                // parameter when it is present, and then clears the whole task queue.
                case DIALOG_URGE_ERROR:
                case DIALOG_URGE_FINISH:
                case DIALOG_URGE_CANCEL:
                case DIALOG_URGE_POP:
                    if(callback != null && !manager.isSuspenedNow){
                        if(param != null && param.get("RESULT_CODE") != null){
                            // RESULT_CODE must hold an Integer for this cast to succeed.
                            lParam.setResultCode((Integer) param.get("RESULT_CODE"));
                        }
                        callback.taskCancelCallback(type, lParam);
                    }
                    manager.removeAll();
                    break;
                // Retry restarts the queue, which holds this logic again when errorProcess
                // re-queued it for a ContinuableException.
                case DIALOG_URGE_RETRY:
                    manager.startQueue();
                    break;
                default:
                    break;
            }
            KLog.funcOut(TAG, "dialogEvent");
        }
    };

    /** * 各ロジックの処理を行います
     * @param lParam LogicParameter
     * @return LogicParameter
     * @throws AppException 例外
     */
    protected abstract LogicParameter doInBackgroundLogic(LogicParameter lParam) throws AppException;

    /** * 各ロジックで独自の処理を行う場合ここで記述します
     */
    protected abstract void onPreExecuteLogic();

    /** * 各ロジックで独自のCancel時処理を行う場合ここで記述します
     */
    protected abstract void onCancelledLogic();

    /** * 各ロジックで独自のPostExecute時処理を行う場合ここで記述します
     * @param result LogicParameter
     * @throws AppException 例外
     */
    protected abstract void onPostExecuteLogic(LogicParameter result) throws AppException;

    /** * 値が"2"だった場合は"1"を、それ以外はそのままの値を返します。
     * @param saveBuStatus String
     * @return String
     */
    protected String getSaveBuStatus(String saveBuStatus){
        // Example: "2" becomes "1", while null, "0" or "1" come back unchanged. getIsPremium flags
        // the same "2" value.
        if("2".equals(saveBuStatus)){
            saveBuStatus = "1";
        }

        return saveBuStatus;
    }

    /** * 値が"2"だった場合にtrueを返します。
     * @param saveBuStatus String
     * @return boolean
     */
    protected Boolean getIsPremium(String saveBuStatus){
        // Returns a boxed Boolean that is never null. A null input gives false because equals is
        // called on the literal.
        if("2".equals(saveBuStatus)){
            return true;
        }else{
            return false;
        }
    }

    /** * ダイアログ表示に必要なインタンスを返します
     * @return DialogManagerBase
     */
    private DialogManagerBase getDialogManagerInstance(){
        DialogManagerBase dialogManager;

        DialogALMLManager ALMLdialog = DialogALMLManager.getInstance();
        // DialogALMLManager is used whenever it holds an activity, otherwise the DialogManager
        // singleton.
        if (ALMLdialog.hasActivity() == true) {
            dialogManager = ALMLdialog;
        } else {
            dialogManager = DialogManager.getInstance();
        }

        return dialogManager;
    }

    /** * マーケット審査情報の再取得を行います
     * @return LogicParameter
     * @throws AppException 例外
     */
    private LogicParameter reloadMarketAuth() throws AppException{
        // The two stored values read from Authorizer become the auoneid and password parameters of
        // the market-auth request.
        Authorizer authorizer = new Authorizer(this.context);
        Map<String,String> userAuth = authorizer.getAstAuth();
        String aliasauoneid = userAuth.get("KEY_AU_ID");
        String loginpass = userAuth.get("KEY_AU_PASSWORD");

        //	telegram用のパラメータを生成
        LogicParameter lParam = new LogicParameter();
        lParam.put("auoneid", aliasauoneid);
        lParam.put("password", loginpass);
        // 親のパラメータに検証サーバフラグがあればそれを使う
        if(this.lParam != null){
            // isBgDomain is copied from the running task's parameter into both the request and the
            // returned parameter, so the reload and any retried logic use the same setting.
            lParam.isBgDomain = this.lParam.isBgDomain;
        }

        // マーケット審査情報再取得の電文を実行
        TelegramGetMarketAuth marketAuth = new TelegramGetMarketAuth(context, lParam);
        XRoot xRoot = telegramService.getXMLOverConnection(context,marketAuth);

        // A missing response or auth element raises a plain TelegramException, which
        // doInBackground stores as the task error.
        if( (xRoot == null) || (xRoot.auth == null) ) throw new TelegramException();

        // The market value and the update interval are saved through MarketAuthManager before the
        // result parameter is built.
        String update_interval = xRoot.auth.market;
        
        long long_update_interval = xRoot.auth.update_interval;
        
        // 固有情報を保存
        MarketAuthManager marketAuthMgr = new MarketAuthManager();
        marketAuthMgr.initialize(context);
        marketAuthMgr.saveMarketAuth(update_interval, long_update_interval);

        //		再認証後のタスクに渡す為のパラメータを生成
        LogicParameter param = new LogicParameter();
        // The returned parameter carries the market, update interval, system ID and the alias ID
        // read from Authorizer. It becomes the task result only for the two market-auth logic
        // types.
        param.put("KEY_MARKET", xRoot.auth.market);
        param.put("KEY_UPDATE_INTERVAL", xRoot.auth.update_interval);
        param.put("KEY_SYSTEM_AUONE_ID", xRoot.auth.system_auone_id);
        param.put("KEY_ALIAS_AUONE_ID", aliasauoneid);

        // 子のパラメータに検証サーバフラグを渡す
        if(this.lParam != null){
            param.isBgDomain = this.lParam.isBgDomain;
        }

        return param;
    }

    /** * 567エラー時に続行できなくするAPIかかどうかを判定
     * @return true/false
     */
    private boolean checkUseGenericError567(){
        // Returns true only for a stored TelegramException with code 567 whose telegramClassName
        // is non-empty and matches none of the thirteen excluded telegram classes. Example: a 567
        // from TelegramGetToken gives false, so onPostExecute's code list handles it, while a 567
        // from an unlisted class gives true and the ID_LIMIT_OVER dialog.
        if(this.th == null){
            // タスク例外が存在しない
            return false;
        }
        if(!(this.th instanceof TelegramException)){
            // テレグラム例外ではない
            return false;
        }
        if(567 != ((TelegramException)this.th).serverResultCode){
            // サーバーリターンコードが567以外
            return false;
        }
        String telegramClassName = ((TelegramException)this.th).telegramClassName;
        if(TextUtils.isEmpty(telegramClassName)){
            // 電文クラス取得失敗
            return false;
        }
        // These checks compare simple class names, so they match only when telegramClassName holds
        // getSimpleName of the telegram class.
        if(telegramClassName.equals(TelegramGetMarketAuth.class.getSimpleName())){
            // GetMarketAuth
            return false;
        }
        if(telegramClassName.equals(TelegramGetToken.class.getSimpleName())){
            // GetToken
            return false;
        }
        if(telegramClassName.equals(TelegramAuthToken.class.getSimpleName())){
            // AuthToken
            return false;
        }
        if(telegramClassName.equals(TelegramPostAppDownload.class.getSimpleName())){
            // PostAppDownload
            return false;
        }
        if(telegramClassName.equals(TelegramPostLicenseAuth.class.getSimpleName())){
            // PostLicenseAuth
            return false;
        }
        if(telegramClassName.equals(TelegramUpdateMarketAuth.class.getSimpleName())){
            // UpdateMarketAuth
            return false;
        }
        if(telegramClassName.equals(TelegramContractMonthlyBilling.class.getSimpleName())){
            // ContractMonthlyBilling
            return false;
        }
        if(telegramClassName.equals(TelegramCancelContMonthlyBilling.class.getSimpleName())){
            // CancelContMonthlyBilling
            return false;
        }
        if(telegramClassName.equals(TelegramBuyItem.class.getSimpleName())){
            // BuyItem
            return false;
        }
        if(telegramClassName.equals(TelegramGetAliasAuOneId.class.getSimpleName())){
            // getAliasAuOneId
            return false;
        }
        if(telegramClassName.equals(TelegramGetAuOneToken.class.getSimpleName())){
            // getAuOneToken
            return false;
        }
        if(telegramClassName.equals(TelegramContractBu.class.getSimpleName())){
            // ContractBu
            return false;
        }
        if(telegramClassName.equals(TelegramCancelContBu.class.getSimpleName())){
            // CancelContBu
            return false;
        }

        return true;
    }
}
