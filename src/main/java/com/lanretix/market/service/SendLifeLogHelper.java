/*
 * Posts the app-usage log file through a POST_APP_USING_LOG logic step and logs the start and end
 * of the process. sendLog builds the request with the file's path in the app's internal files
 * directory and the domain flag given to the constructor. The outcome arrives through this
 * object's callbacks, and both of them release the wake lock held by LogReceiver.
 */
package com.lanretix.market.service;

import android.content.Context;

import com.lanretix.market.R;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.log.LogReceiver;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicManager;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.util.KFileUtil;
import com.lanretix.market.util.KLog;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * アプリ利用ログ送信処理のヘルパークラス
 */
public class SendLifeLogHelper implements LogicCallback {
    private LogicManager mLogicManager = new LogicManager();
    private Context mContext = null;
    
    // 接続先切り替え可否
    // true:	切り替え可
    // false:	切り替え不可
    private boolean mIsBgDomain = false;
    
    /**
     * コンストラクタ
     *  
     * @param context コンテキスト
     * @param isBgDomain 接続先切り替え可否
     */
    public SendLifeLogHelper(Context context, boolean isBgDomain)
    {
        mContext = context;
        mIsBgDomain = isBgDomain;
    }

    /**
     * アプリログ送信処理の実行
     */
    public void sendLog() {
        KLog.beginProcess(SendLifeLogHelper.class.getSimpleName(), "SendLifeLogHelper#sendLog() 処理開始");
        KFileUtil.dumpAppLog("SendLifeLogHelper#sendLog() 処理開始");
        
        KLog.d("APP_LOG", 
        		"######## アプリ利用ログ 送信処理(ログ送信開始) ########");
        KFileUtil.dumpAppLog(
        		"######## アプリ利用ログ 送信処理(ログ送信開始) ########");

        // Initialized on each call, with the context passed to the constructor.
        mLogicManager.initialize(mContext);
        
        String filename = mContext.getString(R.string.filename_lifelog);
        File file = new File(mContext.getFilesDir(), filename);
        String path = file.getAbsolutePath();

        LogicParameter param = new LogicParameter();
        param.isSilentMode = true;
        param.put("KEY_FILE_PATH", path);
        // Copied into the parameter so the logic step receives the connection-target flag.
        param.isBgDomain = mIsBgDomain;

        mLogicManager.isSuspenedNow = false;
        mLogicManager.interruptStart(LogicType.POST_APP_USING_LOG, this, param);
        mLogicManager.startQueue();
    }

    @Override
    public void taskCancelCallback(LogicType type, LogicParameter lp) {
    	KLog.d("APP_LOG", 
    			"######## アプリ利用ログ 送信中止(ログ送信エラー:" + lp
				.getResultCode()+ ") ########");
        // Present only when the failure carries a telegram exception; its stack trace goes to the
        // app log file.
        TelegramException e = (TelegramException)lp.get("KEY_TELEGRAM_EXCEPTION");
        if (e != null) 
        { 
        	StringWriter w = new StringWriter();
        	e.printStackTrace(new PrintWriter(w));
        	KFileUtil.dumpAppLog(w.toString());
        }
        KLog.endProcess(SendLifeLogHelper.class.getSimpleName(), "SendLifeLogHelper#sendLog() 処理終了(送信エラー)");
        KFileUtil.dumpAppLog("SendLifeLogHelper#sendLog() 処理終了(送信エラー)");
        KLog.d("APP_LOG", 
        		"######## アプリ利用ログ 送信中止(ログ送信エラー:" + lp
				.getResultCode()+ ") ########");
        // Released on any cancel, whatever the logic type.
        LogReceiver.releaseWakeLock();
    }

    @Override
    public void taskEndCallback(LogicType type, LogicParameter lp) throws AppException {
        // Only the end of POST_APP_USING_LOG releases the wake lock; other types are ignored.
        if (LogicType.POST_APP_USING_LOG == type) {
            KLog.endProcess(SendLifeLogHelper.class.getSimpleName(), "SendLifeLogHelper#sendLog() 処理終了");
            KFileUtil.dumpAppLog("SendLifeLogHelper#sendLog() 処理終了");
            LogReceiver.releaseWakeLock();
        }
    }
}
