/*
 * Shared base for managers that answer a request from another app. A subclass is built with a
 * Context, given the request Intent through init, and then runs its own start. The constructor
 * prepares a LogicManager and a MarketAuthManager. requestCheckVersion uses them to queue an
 * update check and maps its outcome to an AuInitialSettingResult. init reads the caller's package
 * and class names from the Intent extras, and every reply broadcast is addressed to them, so init
 * must run before sendResult or sendResultOnly.
 */
package com.lanretix.market.auinitialsetting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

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
import com.lanretix.market.util.KValidationUtil;
import com.lanretix.market.util.SelfPermissionChecker;

import java.io.IOException;

/**
 * 初期設定アプリ連携要求基底クラス
 */
abstract public class AuInitialSettingManagerBase {

    /**
     * Upper bound on a status ID's length, checked in validateStatusId; a 64-character ID passes
     * the length test and a 65-character one fails.
     */
    public static final int LENGTH_STATUS_ID = 64;
	
    private final static String TAG = AuInitialSettingManagerBase.class.getSimpleName();
	
	/**
	 * Extra names under which the calling app supplies the package and class that replies are
	 * broadcast to.
	 */
	private final static String KEY_PACKAGE = "KEY_PACKAGE";
	private final static String KEY_CLASS_NAME = "KEY_CLASS_NAME";
	
	public interface CheckVersionCallback {
		public void onPostCheckVersion(AuInitialSettingResult result, LogicParameter parameter);
	}
	
	public interface AuInitialSettingManagerCallBack {
		public void onFinish();
	}

    protected Context mContext = null;
    protected Intent mIntent = null;
    protected String mPackageName = null;
    protected String mClassName = null;
    protected LogicManager mLogicManager = null;
    protected MarketAuthManager mMarketAuthManager = null;
    /**
     * Optional hook run after sendResult; null means no hook, which is what the multi-interface
     * service passes.
     */
    private AuInitialSettingManagerCallBack mCallBack = null;

	public AuInitialSettingManagerBase(Context context){
        mContext = context;
        mLogicManager = new LogicManager();
        mLogicManager.initialize(context);
        mMarketAuthManager = new MarketAuthManager();
        mMarketAuthManager.initialize(context);

        // The returned value is discarded, and a RuntimePermissionException is only logged, so
        // construction still finishes.
        try {
            DeviceUniqueInfoUtil.getDeviceUniqueInfo(context);
        } catch (RuntimePermissionException e) {
            KLog.d(TAG, "RuntimePermissionException");
        }
	}



    /**
     * Stores the request and reads the reply target from its extras; a missing extra leaves the
     * matching field null.
     */
    public void init(Intent intent, AuInitialSettingManagerCallBack callBack){
		mIntent = intent;
        mPackageName = intent.getStringExtra(KEY_PACKAGE);
        mClassName = intent.getStringExtra(KEY_CLASS_NAME);
        mCallBack = callBack;
    }


    abstract public void start();


	protected boolean checkKslFile() throws IOException {
		KSLUtil kslUtil = new KSLUtil(mContext.getApplicationContext());
		return kslUtil.checkKslFileRegenerate();
	}

    protected boolean checkCpKeyAndCpSecret(Context context) {
        return DataAccessor.checkCpKeyAndCpSecret(context);
    }

	/**
	 * Queues an update logic task in silent mode and starts the queue; the result reaches callback
	 * later from the logic layer's end or cancel callback, not from this method.
	 */
	protected void requestCheckVersion(final CheckVersionCallback callback) {
		final LogicParameter param = new LogicParameter();
		param.isSilentMode = true;
		mLogicManager.setQueue(LogicType.UPDATE, new LogicCallback() {
			@Override
			public void taskEndCallback(LogicType type, LogicParameter parameter) throws AppException {
                // On success the core is initialized with the application context before the
                // caller is told SUCCESS.
                AstManager.initACore(mContext.getApplicationContext());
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
	 * Reads a Boolean flag; a missing key gives false, and a value of another type makes the cast
	 * throw ClassCastException.
	 */
	protected boolean getBoolean(LogicParameter parameter, String key){
		Boolean bool = (Boolean) parameter.get(key);
		if( bool != null){
				return bool.booleanValue();
		}
		return false;
	}

	/**
	 * Maps a cancelled task to a result in a fixed order. A null parameter or a set continuable
	 * flag gives ERROR_NETWORK, and a positive code of 530 gives ERROR_VERSION. Any other positive
	 * code gives ERROR_SERVER only when an exception is stored. For example, code 500 with a
	 * TelegramException is ERROR_SERVER, while code 500 without one, or code 0, is ERROR_NETWORK.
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
			TelegramException telegramExceptionException = (TelegramException) parameter.get("KEY_TELEGRAM_EXCEPTION");
			if(telegramExceptionException != null){
				return AuInitialSettingResult.ERROR_SERVER;
			}
		}
		
		return AuInitialSettingResult.ERROR_NETWORK;
	}

    protected boolean checkPermissionGranted() {
        SelfPermissionChecker checker = new SelfPermissionChecker();
        return checker.backgroundCheck(mContext.getApplicationContext(), true, false, false);
    }

    /**
     * Empty or null IDs are accepted. Otherwise the ID must be at most LENGTH_STATUS_ID characters
     * and pass the character check, so a 65-character ID is rejected before that check runs.
     */
    protected static boolean validateStatusId(String statusId) {
        if (TextUtils.isEmpty(statusId)) {
            return true;
        } else if (LENGTH_STATUS_ID < statusId.length()) {
            return false;
        } else {
            return KValidationUtil.checkHalfAlpNumCharaMark(statusId);
        }
    }

	/**
	 * Broadcasts action with the bundle's extras to the class stored by init, then runs the finish
	 * hook if one was given.
	 */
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
		mContext.sendBroadcast(intent);
        // 結果返却後のフック
        if (mCallBack != null) {
            mCallBack.onFinish();
        }

    }

    /**
     * Same broadcast as sendResult but without the finish hook.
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
        mContext.sendBroadcast(intent);
    }

    /**
     * True only for text Integer.parseInt accepts: "42" and "-7" pass, while "", "4a" and
     * "3000000000" (beyond int range) fail.
     */
    protected boolean isInt(String in) {
        if (TextUtils.isEmpty(in)) {
            return false;
        }
        try {
            Integer.parseInt(in);
            return true;
        } catch(Exception e) {
            return false;
        }
    }

}
