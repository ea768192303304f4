/*
 * Fetches a market authentication value, or posts one back to the server, by queueing logic tasks
 * on a LogicManager and relaying their outcome to one listener. requestGetMarketAuth queues a GET
 * task and passes the caller's parameter through unchanged. repostMarketAuth sends only a few
 * copied keys through postMarketAuth, which queues a POST task. In every case this object
 * registers itself as the task callback. The listener, manager and mode flags are shared fields,
 * and each request overwrites them, so only the most recent listener receives results.
 * taskEndCallback reports results only for GET types, while taskCancelCallback turns cancellations
 * into onError calls.
 */
package com.lanretix.market.device;

import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicManager;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.util.KLog;

/**
 * MarketAuth取得<br>
 * <p>
 * MarketAuthを取得します。
 */
public class MarketAuthGetter implements LogicCallback {
    // 部品識別用ログタグ
    private static final String TAG = "MarketAuthGetter";
    // AUマーケットMarketAuth取得リスナー
    private MarketAuthGetterListener mListener;
    // LogicManagerクラス
    private LogicManager logicManager = null;
    // サイレントモードを格納するフィールド
    private boolean mIsSilentMode = true;
    // プログレス表示を格納するフィールド
    private boolean mIsProgress = false;

    /**
     * listenerを再設定して、POST_MARKET_AUTH電文を再送します。
     *
     * @param listener   MarketAuthGetterListener AUマーケットMarketAuth取得リスナー
     * @param queueMgr   LogicManager QueueManagerクラス
     * @param param      LogicParameter ロジックにパラメータを渡す Map です。
     * @param silentMode boolean true:サイレントモード、false:画面遷移モード
     * @param isProgress boolean ProgressDialog表示切替
     */
    public void repostMarketAuth(MarketAuthGetterListener listener,
            LogicManager queueMgr, LogicParameter param,
            boolean silentMode,boolean isProgress) {
        // A null listener makes the call a no-op: no field changes and nothing is queued, because
        // results would have no receiver.
        if (listener == null)
            return;
         // QueueManagerクラスを格納する。
        logicManager = queueMgr;
        // 関数の引数のAUマーケットMarketAuth取得リスナーをクラスフィールドに設定し
        // 再利用できるようにします。
        this.mListener = listener;
        // サイレントモードを格納しておく
        this.mIsSilentMode = silentMode;
        // プログレスを格納しておく
        this.mIsProgress = isProgress;
        // POST_MARKET_AUTHの送信
        postMarketAuth(param, silentMode,mIsProgress);
    }

    /**
     * MarketAuth取得を行います。
     *
     * @param listener   MarketAuthGetterListener AUマーケットMarketAuth取得リスナー
     * @param queueMgr   LogicManager QueueManagerクラス
     * @param param      LogicParameter ロジックにパラメータを渡す Map です。
     * @param silentMode boolean true:サイレントモード、false:画面遷移モード
     * @param isProgress boolean ProgressDialog表示切替
     */
    public void requestGetMarketAuth(
            MarketAuthGetterListener listener, LogicManager queueMgr,
            LogicParameter param, boolean silentMode, boolean isProgress) {
        // Same guard as repostMarketAuth; the listener, manager and flags left by an earlier
        // request stay in place.
        if (listener == null)
            return;

        // 関数の引数のAUマーケットMarketAuth取得リスナーをクラスフィールドに設定し
        // 再利用できるようにします。
        this.mListener = listener;

        // 関数の引数のQueueManagerクラスをクラスフィールドに設定し
        // 再利用できるようにします。
        this.logicManager = queueMgr;

        // サイレントモードを格納しておく
        this.mIsSilentMode = silentMode;

        // ProgressDialog表示を格納しておく
        this.mIsProgress = isProgress;

        // isProgressによってLogicTypeを振り分ける
        if (isProgress) {
            // The progress flag selects the _ON_DISP variant of the logic type; the caller's
            // parameter goes to the queue as it is.
            this.logicManager.setQueue(
                    LogicType.GET_MARKET_AUTH_ON_DISP, this, param);
        } else {
            this.logicManager.setQueue(
                    LogicType.GET_MARKET_AUTH, this, param);
        }

        // キュー処理を開始します。
        // もしすでにキュー処理が動いていれば、何もせず戻ります。
        this.logicManager.startQueue();
    }

    /**
     * MarketAuth取得結果をAUマーケットサーバーに通知します。
     *
     * @param param      LogicParameter ロジックにパラメータを渡す Map です。
     * @param silentMode boolean true:サイレントモード、false:画面遷移モード
     * @param isProgress boolean ProgressDialog表示切替
     */
    private void postMarketAuth(LogicParameter param, boolean silentMode,
            boolean isProgress) {

        // サイレントモードの設定
        LogicParameter _param = new LogicParameter();
        // A fresh parameter is built, so only the four keys below go with the post; any other
        // entry in the caller's parameter, such as a password, is not sent.
        _param.isSilentMode = silentMode;
        
        // A null param still posts, carrying only the silent-mode flag.
        if (param != null) {
            // 認証ID（統合IDトークン、auone ID）
            if (param.containsKey("auoneid")) {
                _param.put("auoneid",
                        param.get("auoneid"));
            }
            // マーケット認証用鍵情報１
            if (param.containsKey("KEY_MARKET")) {
                _param.put("KEY_MARKET",
                        param.get("KEY_MARKET"));
            }
            // マーケット認証用鍵情報検知間隔情報（秒）
            if (param.containsKey("KEY_UPDATE_INTERVAL")) {
                _param.put("KEY_UPDATE_INTERVAL",
                        param.get("KEY_UPDATE_INTERVAL"));
            }
            // AuOneID
            if (param.containsKey("KEY_SYSTEM_AUONE_ID")) {
                // The key is renamed here: the value read under KEY_SYSTEM_AUONE_ID is stored
                // under KEY_SYS_AUONE_ID.
                _param.put("KEY_SYS_AUONE_ID",
                        param.get("KEY_SYSTEM_AUONE_ID"));
            }
        }
        // isProgress が true の場合
        if (isProgress) {
            // Uses the manager that repostMarketAuth stored just before calling this private
            // method.
            logicManager.setQueue(
                    LogicType.POST_MARKET_AUTH_ON_DISP, this, _param);
        } else {
            logicManager.setQueue(
                    LogicType.POST_MARKET_AUTH, this, _param);
        }

        // キュー処理を開始します。
        // もしすでにキュー処理が動いていれば、何もせず戻ります。
        logicManager.startQueue();
    }

    /**
     * Called when a queued task finishes. Only the two GET types are handled, so a finished POST
     * reaches no listener method.
     */
    @Override
    public void taskEndCallback(LogicType type, LogicParameter param)
            throws AppException {
        KLog.funcIn(TAG, "taskEndCallback", "type", type);
        // 取得できたかを判定する
      if (LogicType.GET_MARKET_AUTH == type
              || LogicType.GET_MARKET_AUTH_ON_DISP == type) {
            // マーケット認証用鍵情報１
            String market = (String) param.get("KEY_MARKET");

            // Success needs a non-empty KEY_MARKET string; a missing or empty value goes to
            // onError with result code 533 and the same parameter.
            if (market != null && market.length() > 0) {
                mListener.onSuccess(param);
            } else {
                mListener.onError(type,
                        533, param);
            }
        }
        KLog.funcOut(TAG, "taskEndCallback");
    }


    /**
     * Called when a queued task is cancelled. The checks run in order: first the
     * continuable-disconnect flag, then codes 599 and 567, then the logic type.
     */
    @Override
    public void taskCancelCallback(LogicType type, LogicParameter param) {
        KLog.funcIn(TAG, "taskCancelCallback", "type", type);
        
        // 継続可能回線断か
        Boolean continuableTel = (Boolean) param
                .get("KEY_TELEGRAM_CONTINUABLE_EXCEPTION");

        // The flag is a Boolean object, so the null check comes first. When it is true, result
        // code 3 is reported and the parameter's own result code is never read.
        if (continuableTel != null && continuableTel) {
            mListener.onError(type,
                    3, param);
            return;
        }
        
        int result = param.getResultCode();

        // Codes 599 and 567 are reported for any logic type, before the GET and POST type checks.
        if (599 == result) {
            mListener.onError(type, result, param);
        }
        
        else if (567 == result) {
            mListener.onError(type, result, param);
        }

        else if (LogicType.GET_MARKET_AUTH == type
                || LogicType.GET_MARKET_AUTH_ON_DISP == type) {

            mListener.onError(type, result, param);

        } else if (LogicType.POST_MARKET_AUTH == type
                || LogicType.POST_MARKET_AUTH_ON_DISP == type) {
            mListener.onError(type, result, param);
        }

        KLog.funcOut(TAG, "taskCancelCallback");
    }

    /**
     * AUマーケットMarketAuth取得リスナーになります。
     */
    public interface MarketAuthGetterListener {
        /**
         * MarketAuthの取得に成功した時に呼び出されます。
         *
         * @param param
         */
        public void onSuccess(LogicParameter param);

        /**
         * MarketAuthの取得に失敗した時に呼び出されます。
         *
         * @param type Logicタイプ
         * @param result リザルトコード
         * @param param
         */
        public void onError(LogicType type, int result, LogicParameter param);
    }

}
