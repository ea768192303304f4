/*
 * Service form of the same request handling as AuInitialSettingManagerBase. onCreate prepares the
 * logic and auth managers once per service instance. Each start command records the request Intent
 * and the caller's package and class from its extras, then calls the subclass's start. Subclasses
 * can queue an update check through requestCheckVersion, which maps the outcome to an
 * AuInitialSettingResult, and reply by broadcast to the recorded caller. sendResult stops the
 * service after replying, while sendResultOnly leaves it running.
 */
package com.lanretix.market.auinitialsetting;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.lanretix.market.auth.ast.AstManager;
import com.lanretix.market.data.DataAccessor;
import com.lanretix.market.device.MarketAuthManager;
import com.lanretix.market.device.uniqueinfo.DeviceUniqueInfoUtil;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.RuntimePermissionException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicManager;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KSLUtil;
import com.lanretix.market.util.SelfPermissionChecker;

import java.io.IOException;

/**
 * 初期設定アプリ連携要求基底クラス
 */
abstract public class AuInitialSettingService extends Service {

    private final static String TAG = AuInitialSettingDownloadService.class.getSimpleName();
	
	private final static String KEY_PACKAGE = "KEY_PACKAGE";
	private final static String KEY_CLASS_NAME = "KEY_CLASS_NAME";

	/**
	 * 2 is the value of Service.START_NOT_STICKY, so a killed service is not recreated with a null
	 * Intent.
	 */
	private final static int RET_START_COMMAND = 2;
	
	public interface CheckVersionCallback {
		public void onPostCheckVersion(AuInitialSettingResult result, LogicParameter parameter);
	}

    protected Intent mIntent = null;
    protected String mPackageName = null;
    protected String mClassName = null;
    protected LogicManager mLogicManager = null;
    protected MarketAuthManager mMarketAuthManager = null;

	@Override
	public void onCreate() {
		super.onCreate();
		mLogicManager = new LogicManager();
		mLogicManager.initialize(this);
		mMarketAuthManager = new MarketAuthManager();
		mMarketAuthManager.initialize(this);

		// The returned value is discarded, and a RuntimePermissionException is only logged, so
		// creation still completes.
		try {
			DeviceUniqueInfoUtil.getDeviceUniqueInfo(getApplicationContext());
		} catch (RuntimePermissionException e) {
			KLog.d(TAG, "RuntimePermissionException");
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Each command overwrites these fields, so a second command arriving before the first
		// replies changes where the first command's replies go.
		mIntent = intent;
        mPackageName = intent.getStringExtra(KEY_PACKAGE);
        mClassName = intent.getStringExtra(KEY_CLASS_NAME);
        
        // start runs after the fields are set, so subclasses can read mIntent and the caller names
        // from it.
        start();

		return RET_START_COMMAND;
	}
	
	abstract public void start();

	protected boolean checkKslFile() throws IOException {
		KSLUtil kslUtil = new KSLUtil(getApplicationContext());
		return kslUtil.checkKslFileRegenerate();
	}

    protected boolean checkCpKeyAndCpSecret(Context context) {
        return DataAccessor.checkCpKeyAndCpSecret(context);
    }

	/**
	 * Queues a silent update task and starts the queue. callback then receives SUCCESS after core
	 * initialization, or the result getTelegramErrorCode maps from the cancelled task's parameter.
	 */
	protected void requestCheckVersion(final CheckVersionCallback callback) {
		final LogicParameter param = new LogicParameter();
		param.isSilentMode = true;
		mLogicManager.setQueue(LogicType.UPDATE, new LogicCallback() {
			@Override
			public void taskEndCallback(LogicType type, LogicParameter parameter) throws AppException {
                AstManager.initACore(getApplicationContext());
                callback.onPostCheckVersion(AuInitialSettingResult.SUCCESS, parameter);
            }

			@Override
			public void taskCancelCallback(LogicType type, LogicParameter parameter) {
                AuInitialSettingResult result = getTelegramErrorCode(parameter);
                callback.onPostCheckVersion(result, parameter);

            }
		}, param);
		
		mLogicManager.startQueue();
	}

	/**
	 * Missing keys read as false; a non-Boolean value throws ClassCastException at the cast.
	 */
	protected boolean getBoolean(LogicParameter parameter, String key){
		Boolean bool = (Boolean) parameter.get(key);
		if( bool != null){
				return bool.booleanValue();
		}
		return false;
	}

	/**
	 * Checks run in order. A null parameter or a set continuable flag gives ERROR_NETWORK, and a
	 * positive code of 530 gives ERROR_VERSION. Another positive code with a stored
	 * TelegramException gives ERROR_SERVER. Anything else, such as code 0 or code 404 without an
	 * exception, gives ERROR_NETWORK.
	 */
	protected AuInitialSettingResult getTelegramErrorCode(LogicParameter parameter){
		
		if(parameter == null){
			return AuInitialSettingResult.ERROR_NETWORK;
		}
		
		// 通信が行えない（Callbackが呼べない状態）
		Boolean isContinuableException = (Boolean) parameter.get("KEY_TELEGRAM_CONTINUABLE_EXCEPTION");
		if(isContinuableException != null && isContinuableException){
			return AuInitialSettingResult.ERROR_NETWORK;
		}
		
		int code = parameter.getResultCode();
		
		if(0 < code){
			
			// バージョンチェック処理
			if(code == 530){
				return AuInitialSettingResult.ERROR_VERSION;
			}
			
			// サーバエラー（ステータスコードは受信している状態）
			TelegramException exception = (TelegramException) parameter.get("KEY_TELEGRAM_EXCEPTION");
			if(exception != null){
				return AuInitialSettingResult.ERROR_SERVER;
			}
		}
		
		return AuInitialSettingResult.ERROR_NETWORK;
	}

    protected boolean checkPermissionGranted() {
        SelfPermissionChecker checker = new SelfPermissionChecker();
        return checker.backgroundCheck(getApplicationContext(), true, false, false);
    }

	protected void sendResult(String action,Bundle bundle)
	{
		// パラメータ設定
		Intent intent = new Intent();
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setAction(action);
        intent.setClassName(mPackageName, mClassName);

		if(bundle != null){
			intent.putExtras(bundle);
		}
        KLog.d(TAG, "sendBroadcast Intent送信");
		this.sendBroadcast(intent);
		
		// stopSelf without an ID stops the service even if later start commands are still being
		// handled.
		stopSelf();
	}

    /**
     * Broadcasts like sendResult but keeps the service running.
     */
    protected void sendResultOnly(String action,Bundle bundle)
    {
        // パラメータ設定
        Intent intent = new Intent();
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setAction(action);
        intent.setClassName(mPackageName, mClassName);

        if(bundle != null){
            intent.putExtras(bundle);
        }
        KLog.d(TAG, "sendBroadcast Intent送信");
        this.sendBroadcast(intent);
    }

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
