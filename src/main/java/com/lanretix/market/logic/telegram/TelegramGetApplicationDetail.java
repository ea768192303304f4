/*
 * Fetches application details by GET in one of three modes chosen by flags in the logic parameter:
 * lookup by package name, normal lookup by application ID, or lookup from my-download. The
 * constructor copies the flags. getHttpConnectUri picks the endpoint and turns on device info in
 * my-download mode only, so it must run before needDeviceInfo is consulted for that to take
 * effect. getHttpRequestParam adds the ID or package name, referer fields, provide target and a
 * bu_flg status. chkResponse requires the application node and the check warnings. The nested
 * parameter class writes the keys this class reads.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;

import com.lanretix.market.R;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.xml.XRoot;

import java.util.Map;

public class TelegramGetApplicationDetail extends TelegramGetMethod {

	/**
	 * マイダウンロードのチェック
	 */
	public static final String KEY_FROM_MYDOWNLOAD = "mydownlaod" ;

	/**
	 * マイパッケージがチェックする
	 */
	public static final String KEY_BY_PACKAGE_NAME = "packagename" ;

	/**
	 * ライセンス認証がチェックする
	 */
	public static final String KEY_FROM_LICENSE_AUTH = "licenseauth" ;

	/**
	 * アプリケーションID
	 */
	public static final String KEY_APPLICATION_ID = "application_id";

	/**
	 * 提供先ID
	 */
	public static final String KEY_PROVIDE_TARGET = "provide_target";

	/**
	 * 参照元ID
	 */
	public static final String KEY_REFERER_ID = "referer_id";

	public static final String KEY_BEFORE_APPLICATION_ID = "before_application_id";

	/**
	 * パッケージ名
	 */
	public static final String KEY_PACKAGE_NAME = "package_name" ;

	public static final String KEY_PAC_MONTHLY_ACCOUNT_FLG = "pac_monthly_account_flg";

	/**
	 * マイダウンロードからかどうか
	 */
	private boolean fromMyDownload = false;

	/**
	 * マイパッケージからかどうか
	 * （パッケージ名にて情報取得のリクエスト）
	 */
	private boolean byPackageName = false;

	private boolean fromLicenseAuth = false;

	private boolean isNeedDeviceInfo = false;

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 */
	public TelegramGetApplicationDetail( Context context, LogicParameter param ) {
		super( context, param );

		//マイダウンロードからの照会かの情報の取得
		final Boolean dl = (Boolean)this.param.get( KEY_FROM_MYDOWNLOAD );
		if( dl != null ) {
			this.fromMyDownload = dl;
		}

		final Boolean pn = (Boolean)this.param.get( KEY_BY_PACKAGE_NAME );
		if( pn != null ) {
			this.byPackageName = pn;
		}

		final Boolean auth = (Boolean)this.param.get( KEY_FROM_LICENSE_AUTH );
		if (auth != null) {
			this.fromLicenseAuth = auth;
		}
	}

	@Override
	public String getHttpConnectUri( final Context context ) {
		final StringBuffer buf = new StringBuffer();
		buf.append( context.getString( R.string.net_baseurl ) );

		//パッケージ名照会の場合
		if (byPackageName) {
			buf.append( context.getString( R.string.net_getAppilcationDetailPackage ) );
		//マイダウンロード照会でない場合
		} else if( !this.fromMyDownload ) {
			buf.append( context.getString( R.string.net_getAppilcationDetail ) );
		}
		else {//マイダウンロード照会の場合
			buf.append( context.getString( R.string.net_getDownloadDetail ) );
			// needDeviceInfo returns this field, so device info goes out only after this method
			// has run in my-download mode. Nothing resets it to false on this instance.
			this.isNeedDeviceInfo = true; //マイダウンロードの場合だけ
		}
		return buf.toString();
	}

	@Override
	public void chkResponse( XRoot xmlRoot ) throws AppException {
		if (xmlRoot.application == null){
			throw new TelegramException();
		}

		// Only my-download responses must carry public_flag and del; other modes skip this check.
		if(fromMyDownload) {
			if(xmlRoot.application.public_flag == null || xmlRoot.application.del == null) {
				throw new TelegramException();
			}
		}

		if(xmlRoot.check == null ||
		     xmlRoot.check.warnings == null) {
		     throw new TelegramException();
		}
	}

	@Override
	protected boolean needDeviceInfo(){
		return isNeedDeviceInfo;
	}

	@Override
	public Map<String, String> getHttpRequestParam( final Context context ) throws CriticalException {
		
		final Map<String, String> params = super.getHttpRequestParam( context );
		
		//アプリの状態
		String app_status = null;

		//アプリケーションID
		final String application_id = (String)this.param.get( KEY_APPLICATION_ID );

		//参照元ID
		final String referer_id = (String)this.param.get( KEY_REFERER_ID );

		//参照前クリックアプリID
		final String before_application_id = (String)this.param.get( KEY_BEFORE_APPLICATION_ID );

		//パッケージ名
		final String package_name = (String)this.param.get( KEY_PACKAGE_NAME );

		//提供先ID
		final String provideTarget = (String)this.param.get( KEY_PROVIDE_TARGET );
		
		// Only one identifier is sent: package_name when byPackageName is set, otherwise
		// application_id. The value put is whatever the parameter holds, null included.
		if(this.byPackageName) {
			params.put( KEY_PACKAGE_NAME, package_name );
		} else {
			params.put( KEY_APPLICATION_ID, application_id );
		}
		
		// Outside my-download mode, the referer ID is sent under the key "referer" rather than
		// KEY_REFERER_ID, together with the before-click application ID.
		if( !this.fromMyDownload ) {
			params.put( "referer", referer_id);
			params.put( KEY_BEFORE_APPLICATION_ID, before_application_id);
		}
		
		if(provideTarget != null){
			params.put( KEY_PROVIDE_TARGET, provideTarget );
		}

		// bu_flg is "1" for license-auth lookups. Otherwise it is "1" only when DataManager's BU
		// flag equals "1"; any other value, null included, maps to "9". For example, a stored flag
		// of "0" sends bu_flg=9.
		if (fromLicenseAuth) {
			app_status = "1";
		} else {
			final DataManager dm = DataManager.getInstance();
			//アプリ利用状態を取得します
			final String bu_flag = dm.getBuFlag();
			if ("1".equals( bu_flag ) ) {
				app_status = bu_flag;
			} else {
				app_status = "9";
			}
		}
		params.put( "bu_flg", app_status);
		return params;
	}

	/**
	 * アプリ詳細取得のロジック処理パラメータクラス
	 */
	public static class LogicParameterForApplicationDetail extends LogicParameter {

		/**
		 * Each String setter in this class removes the key when given null instead of storing
		 * null, so the telegram later reads the value as absent.
		 */
		public void setApplicationId(final String value) {
			if (value == null) {
				this.remove(KEY_APPLICATION_ID);
			} else {
				this.put(KEY_APPLICATION_ID, value);
			}
		}

		public void setRefererId(final String value) {
			if (value == null) {
				this.remove(KEY_REFERER_ID);
			} else {
				this.put(KEY_REFERER_ID, value);
			}
		}

		public void setBeforeApplicationId( final String value ) {
			if (value == null) {
				this.remove(KEY_BEFORE_APPLICATION_ID);
			} else {
				this.put(KEY_BEFORE_APPLICATION_ID, value);
			}
		}

		/**
		 * Boolean flags are always stored, so passing false overrides an earlier true.
		 */
		public void setFlagFromMyDownlaod( final boolean value) {
			this.put(KEY_FROM_MYDOWNLOAD, value);
		}

		public void setPacMonthlyAccountFlg( final String value ) {
			if (value == null) {
				this.remove(KEY_PAC_MONTHLY_ACCOUNT_FLG);
			} else {
				this.put(KEY_PAC_MONTHLY_ACCOUNT_FLG, value);
			}
		}

		/**
		 * パッケージ名をセット
		 */
		public void setPackageName( final String value ) {
			if (value == null) {
				this.remove(KEY_PACKAGE_NAME);
			} else {
				this.put(KEY_PACKAGE_NAME, value);
			}
		}

		/**
		 * 提供先IDをセット
		 */
		public void setProvideTarget( final String value ) {
			if (value == null) {
				this.remove(KEY_PROVIDE_TARGET);
			} else {
				this.put(KEY_PROVIDE_TARGET, value);
			}
		}

		/**
		 * パッケージからの照会かの情報設定
		 * @param bPackage パッケージからの物か否か
		 */
		public void setFlagByPackageName(final boolean bPackage) {
			this.put(KEY_BY_PACKAGE_NAME, bPackage);
		}

		public void setFlagFromLicenseAuth(final boolean flag) {
			this.put(KEY_FROM_LICENSE_AUTH, flag);
		}
	}

}
