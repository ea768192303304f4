/*
 * Sends the au token request and puts the returned token and secret token into a new parameter. On
 * devices below Android ECLAIR it also writes both tokens and the current alias au ID to the KSF
 * map, under keys built from the caller's CP key and secret. A low-memory or full-storage failure
 * during those writes opens the authorize error screen. IO and null pointer failures are dropped,
 * and the tokens are returned in every case that does not throw.
 */
package com.lanretix.market.logic;

import android.content.Intent;
import android.os.Build;

import com.lanretix.market.activity.ActivityAuthorizeError;
import com.lanretix.market.device.ProtectedDataManager;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.InsufficientStorageException;
import com.lanretix.market.logic.telegram.TelegramBase;
import com.lanretix.market.logic.telegram.TelegramGetAuOneToken;
import com.lanretix.market.util.KSLUtil;
import com.lanretix.market.util.KStaticInfo;
import com.lanretix.market.xml.XRoot;

import java.io.IOException;

/**
 * @file	LogicGetAuOneToken.java
 * @brief	AuTokenを取得するロジッククラス
 */
public class LogicGetAuOneToken extends LogicBase {

	/**
	 * These are the result keys read by the caller; their values are copied straight from the
	 * response fields and may be null.
	 */
	public static final String PARAM_AUONE_TOKEN = "token";
	public static final String PARAM_AUONE_SECRET_TOKEN = "secret_token";

	//CPから受け取ったKSFのKEYとPARAM
	public static final String PARAM_CPKEY = "PARAM_CPKEY";
	/**
	 * Both CP values are read from the request parameter and become part of every KSF key, so a
	 * missing one turns into the text "null" inside the key.
	 */
	public static final String PARAM_CPSECRET = "PARAM_CPSECRET";
	// ////////////////////////////////////////////////
	// Logicフレームワーク
	// ////////////////////////////////////////////////
	@Override
	protected void onPreExecuteLogic() {
	}

	@Override
	protected LogicParameter doInBackgroundLogic(LogicParameter param)
			throws AppException {

		TelegramBase telegram = new TelegramGetAuOneToken(context,param);
		// The root is dereferenced below with no null check.
		XRoot root = telegramService.getXMLOverConnection(context,telegram);

		LogicParameter res = new LogicParameter();
		res.put(PARAM_AUONE_TOKEN, root.auonetoken);
		res.put(PARAM_AUONE_SECRET_TOKEN,root.auoneSecrettoken);
		
		String cpKey = (String) param.get(PARAM_CPKEY);
		// From ECLAIR (API 5) upward the method returns with only the two tokens and skips every
		// KSF write.
		String cpSecret = (String) param.get(PARAM_CPSECRET);
		//SDK 5以上ではKSFへの書き込みを行わない
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR)
			return res;
		
		KSLUtil util = new KSLUtil(context);
		
		try {
			// As an example, cpKey "a" and cpSecret "b" give the key "KEY_AUONE_TOKEN_a_b". All
			// three keys share the same suffix, so one CP's entries stay together.
			String aliasAuid = ProtectedDataManager.getInstance().getCurrentAliasAuOneId(context);
			util.writeToKsfHashMapSimple("KEY_AUONE_TOKEN_"+cpKey+"_"+cpSecret,(String)  res.get(PARAM_AUONE_TOKEN));
			util.writeToKsfHashMapSimple("KEY_AUONE_SECRET_TOKEN_"+cpKey+"_"+cpSecret,(String)  res.get(PARAM_AUONE_SECRET_TOKEN));
			util.writeToKsfHashMapSimple("KEY_ALIAS_AUONE_ID_"+cpKey+"_"+cpSecret,aliasAuid);
			
		} catch(OutOfMemoryError e){
			e.printStackTrace();
			// The error screen is started from the background step, and the method still goes on
			// to return the tokens.
			Intent intentError = ActivityAuthorizeError
					.createIntent(context, null,
							KStaticInfo.usesAst(),
							ActivityAuthorizeError.REQUEST_TYPE.REQUEST_NO_MEMORY_ERROR);
			context.startActivity(intentError);

		} catch (InsufficientStorageException e) {
			e.printStackTrace();
			Intent intentError = ActivityAuthorizeError
					.createIntent(context, null,
							KStaticInfo.usesAst(),
							ActivityAuthorizeError.REQUEST_TYPE.REQUEST_NO_SPACE_STORAGE);

			context.startActivity(intentError);

		} catch (IOException e) {
			//io : サイレント例外処理
		} catch (NullPointerException e) {
		}


		// This is also reached after any caught failure, so the caller gets the tokens even when
		// saving them did not complete.
		return res;
	}

	@Override
	protected void onCancelledLogic() {
	}

	@Override
	protected void onPostExecuteLogic(LogicParameter result)
			throws AppException {
		callTaskEnd(result);
	}
}
