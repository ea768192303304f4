/*
 * Reads and stores account identifiers whose source depends on which of three device
 * authentication types the device has. On old-type devices, values come from a security data
 * content provider. Ids saved by the app itself go through KSLUtil under fixed keys.
 * loadProtectedData copies the saved id and, on old-type devices, the provider password into
 * DataManager. getAuOneId and getAuOnePassword read from there, so loadProtectedData must run
 * first for them to be current. The single eagerly created instance also keeps a sticky
 * alias-changed flag.
 */
package com.lanretix.market.device;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.lanretix.market.R;
import com.lanretix.market.activity.ActivityCore;
import com.lanretix.market.auth.AuOneTokenAccessWrapper;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KPackageManager;
import com.lanretix.market.util.KSLUtil;

import java.io.File;
import java.io.IOException;

public class ProtectedDataManager {
	
	private ProtectedDataManager(){}
	
	public static ProtectedDataManager getInstance() {
		return instance;
	}
	
	private static ProtectedDataManager instance = new ProtectedDataManager();
	
	private static final String SECURITY_DATA_PROVIDER_BASE_URI = "content://com.lanretix.android.providers.securitydata.SecurityDataProvider/";
	
	private static final String SECURITY_DATA_AUONE_ID = "auoneid";
	private static final String SECURITY_DATA_AUONE_PW = "auoneid_passwd";
	private static final String SECURITY_DATA_ALIAS_ID = "alias_id";
	private static final String SECURITY_DATA_COLUMN_FOR_VALUE = "value";
	private WifiStateReceiver  receiver = null;
	/**
	 * Sticky: set by isAliasIdChanged and cleared only by clearAliasIdChanged.
	 */
	private boolean mAliasIdChanged = false; // 前回起動からエイリアスIDが変わっているかどうか

	/**
	 * auID取得
	 * @return auID
	 */
	public String getAuOneId() {
		return DataManager.getInstance().getAuOneId();
	}
	/**
	 * Returns a value only on old-type devices, read from the provider's auoneid entry; other
	 * types, an empty value or a provider error give null.
	 */
	public String getAliasAuOneId(Context context) { 
		String ret = null;
		int devType = getDeviceAuthType(context);
		switch (devType)
		{
		case DEV_TYPE_NEW_AST:
			break;
		case DEV_TYPE_OLD_AST:
			try {
				String value = getDataFromSafetyBox(context, Uri.parse(SECURITY_DATA_PROVIDER_BASE_URI + SECURITY_DATA_AUONE_ID));
				if ((value != null) && (value.length() > 0)) {
					ret = value;
				}
	        } catch (CriticalException e) {
	            // ここではエラーハンドリングをしない
	        }
			break;
		case DEV_TYPE_NO_AST:
			break;
		default:
			break;			
		}
			
		return ret;		
		
	}
	
	/**
	 * auPassword取得
	 * @return auPassword
	 */
	public String getAuOnePassword() {
		return DataManager.getInstance().getAuOnePassword();
	}
	
	/**
	 * 端末のMacAddressを返す。
	 * 
	 * @return MACアドレス
	 */
	public String getMacAddString() {
		return DataManager.getInstance().getMacAddress();
	}
	
	/**
	 * 解除手続きが存在するかを判定する。<br>
	 * 存在する場合はtrue、しなければfalseを返す。
	 * @param context コンテキスト
	 * @return 存在するかどうか
	 * @throws CriticalException
	 */
	public boolean hasProtectedData(ActivityCore context) throws CriticalException{
		// Reloads stored data first, so the new and no-type branches test the freshly loaded saved
		// id.
		loadProtectedData(context);
		int devType = getDeviceAuthType(context);
		switch (devType)
		{
		case DEV_TYPE_NO_AST:
		case DEV_TYPE_NEW_AST:
			return !TextUtils.isEmpty(getAuOneId());
		case DEV_TYPE_OLD_AST:
			Uri uri = Uri.parse(SECURITY_DATA_PROVIDER_BASE_URI + SECURITY_DATA_AUONE_ID);
			// On old-type devices the provider value decides, even when the app has its own saved
			// id.
			String value = getDataFromSafetyBox(context, uri);
			if( (value != null) && (value.length() > 0) ){
				//解除手続きが存在する
				return true;
			}else{
				//解除手続きが存在しない
				return false;
			}
		default:
			return false;
		}
	}
	
	public final static int DEV_TYPE_NO_AST = 0; // AST機構無し
	public final static int DEV_TYPE_OLD_AST = 1; // 旧ASTあり
	public final static int DEV_TYPE_NEW_AST = 2; // 新ASTあり
	
	/**
	 * Returns the value column of the first row, or null when there are no rows or no such column.
	 * A null cursor becomes a CriticalException with a localized system error message, and the
	 * cursor is closed on every path.
	 */
	private String getDataFromSafetyBox(Context context, Uri uri) throws CriticalException {
		KLog.beginProcess("旧aSTからデータ取得", "Uri = " + uri);
		Cursor cursor = null;
		String value = null;
		try {
			cursor = context.getContentResolver().query(uri, null, null, null, null);
			if (cursor == null) {
				CriticalException e = new CriticalException(context.getString(R.string.insmn_error_system)); 
				throw e;
			}
			int columnIndex = cursor.getColumnIndex(SECURITY_DATA_COLUMN_FOR_VALUE);
			if (cursor.moveToFirst() && columnIndex >= 0) {
				value = cursor.getString(columnIndex);
			}
		} 
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		KLog.endProcess("旧aSTからデータ取得", "Value = " + value);
		return value;
	}
	
	/**
	 * 端末のタイプ（AST有り/無し・新旧）を返す
	 * @param context コンテキスト
	 * @return DEV_TYPE_yyy
	 * 
	 */
	public int getDeviceAuthType(Context context) {
		// Order matters: the token authenticator check wins, so a device that also has a safety
		// box reports the new type; the named model is never the old type and falls to none.
		if(AuOneTokenAccessWrapper.hasAuOneTokenAuthenticator(context)){
			//AUONETOKEN認証を用いるモデル
			return DEV_TYPE_NEW_AST;			
		}
		if(existsSafetyBox(context) && !("IS01".equals(Build.MODEL) ) ){
			//旧AST対応の端末か？
			return DEV_TYPE_OLD_AST;
		}
		return DEV_TYPE_NO_AST;
	}
	/**
	 * セーフティボックスを利用する端末か否かを返す。IS01は除く
	 * @param context コンテキスト
	 * @return boolean
	 */
	public boolean usesSafetyBox(Context context){
		
		return (existsSafetyBox(context) && !("IS01".equals(Build.MODEL) ) );
	}

	/**
	 * セキューリテイボックス機構が存在するか（新旧）
	 * @param context コンテキスト
	 * @return 存在するかしないか   boolean
	 */
	public boolean existsSafetyBox(Context context){

		// Either the enabled token core or the installed settings package counts, so this is also
		// true on new-type devices.
		if(AuOneTokenAccessWrapper.isAstCoreEnabled(context)){
			//新ASTが利用可能状態	
			return true;
		}
		if(new KPackageManager(context).existsPackage(DATA_ATATCH_APPLICATION_PKG)){
			//新AstがDisableでも旧ASTが存在する可能性もある
			return true;
		}
		return false;		
	}
		
	/**
	 * 保存済みのauIDと、旧AST端末ではセキュリティデータのパスワードを読み出し、DataManagerに保持します。
	 * @param context コンテキスト
	 * @throws CriticalException
	 */
	public void loadProtectedData(Context context) throws CriticalException {
		Uri uri = null;
		String value = null;
		
		String auoneId = null ;
		String auonePassword = null;
		//最初に探すのはアプリごとの保存領域
		String systemAuOneId = loadSystemId(context);	//ログイン
		// The id always comes from the app's own storage; an empty value is normalized to null.
		systemAuOneId = TextUtils.isEmpty(systemAuOneId)? null:systemAuOneId; 
		//次に安全領域
		switch (getDeviceAuthType(context))
		{
		case DEV_TYPE_NEW_AST:
			// 何もしない
			break;
		case DEV_TYPE_OLD_AST:
			// Only old-type devices supply a password; a provider failure throws before
			// DataManager is touched.
			uri = Uri.parse(SECURITY_DATA_PROVIDER_BASE_URI + SECURITY_DATA_AUONE_PW);
			value = getDataFromSafetyBox(context, uri);
			auonePassword = value;
			break;
		case DEV_TYPE_NO_AST:
			/* 完全非対応端末 */
			break;
		default:
			break;
		}

		//IDはアプリ保存領域のIDを用いる
		auoneId = systemAuOneId;
		String password = !TextUtils.isEmpty(auonePassword) ? auonePassword : null;

		// Both values are overwritten on every call, so on new and no-type devices the password
		// becomes null.
		DataManager.getInstance().setAuOneId(auoneId);
		DataManager.getInstance().setAuOnePassword(password);
	}

	/**
	 * 前回アクセス時からエイリアスIDが変わったか否かを返す
	 * @param context コンテキスト
	 * @return boolean エイリアスIDが変わったか否か
	 */
	public boolean isAliasIdChanged(Context context) {
		boolean resultFlg = false;
		// Only old-type devices reach the comparison. Example: saved alias "A" and provider alias
		// "A" give no change; provider alias "B" or an empty one counts as a change and latches
		// the flag.
		if ( usesSafetyBox(context) && (DEV_TYPE_NEW_AST != getDeviceAuthType(context))) {
			String auoneId = loadAliasId(context);
			String alias = getAliasAuOneId(context);
			if ((null == alias) || (0 == alias.length())) {
				resultFlg = false;				
			}
			else {
				resultFlg = alias.equals(auoneId);
			}
			resultFlg = !resultFlg;
			if (resultFlg) {
				mAliasIdChanged = true;
			}
			// Returns the latched flag, so once a change is seen this stays true until
			// clearAliasIdChanged, even if the ids match again.
			return mAliasIdChanged;
		}
		return false;
	}
	public void clearAliasIdChanged() {
		mAliasIdChanged = false;
	}
	
	/**
	 * An empty id clears DataManager's copy and, outside startup setup, the stored entry. A
	 * non-empty id is written without updating DataManager. IOExceptions are ignored.
	 */
	public void SaveId(Context context, String au_one_id) throws CriticalException {
		KSLUtil kslu = new KSLUtil(context);
		try {
			if (TextUtils.isEmpty(au_one_id)) {
				// 初期設定中は削除しない
				if (!DataManager.getInstance().isStartupSetting()) {
					kslu.delete("KEY_SYSTEM_AU_ONE_ID");
				}
				DataManager.getInstance().setAuOneId(null);
			}
			else {
				kslu.writeToKsfHashMapSimple("KEY_SYSTEM_AU_ONE_ID" , au_one_id);
			}
		}
		catch (IOException e) {
			// 保存失敗時は何もしない
		}
	}
	/**
	 * Same rules as SaveId, applied to the alias key and DataManager's alias field.
	 */
	public void saveAliasId(Context context, String aliasAuOneId) throws CriticalException {
		KSLUtil kslu = new KSLUtil(context);
		try {
			if (TextUtils.isEmpty(aliasAuOneId)) {
				// 初期設定中は削除しない
				if (!DataManager.getInstance().isStartupSetting()) {
					kslu.delete("KEY_ALIAS_AU_ONE_ID");
				}
				DataManager.getInstance().setAliasAuoneId(null);
			}
			else {
				kslu.writeToKsfHashMapSimple("KEY_ALIAS_AU_ONE_ID" , aliasAuOneId);
			}
		}
		catch (IOException e) {
			// 保存失敗時は何もしない
		}
	}
	
	public String loadAliasId(Context context) {
		KSLUtil kslu = new KSLUtil(context);
		String ableAuOneId = null;
		try {
			ableAuOneId = kslu.readToKsfHashMapSimple("KEY_ALIAS_AU_ONE_ID");
		}
		catch (IOException e) {
			// 読み込み失敗時はnullを返す
		}
		return ableAuOneId;
	}
	public String loadSystemId(Context context) {
		KSLUtil kslu = new KSLUtil(context);
		String ableAuOneId = null;
		try {
			ableAuOneId = kslu.readToKsfHashMapSimple("KEY_SYSTEM_AU_ONE_ID");
		}
		catch (IOException e) {
			// 読み込み失敗時はnullを返す
		}
		return ableAuOneId;
	}
	//auoneidファイルを削除する
	public void removeAuOneFile(Context context) {
		// Removes the auoneid file from the app's files directory when it exists;
		// removeAliasAuOneFile does the same for alias_id.
		File file = new File(context.getFilesDir() , "auoneid");
		if(file.exists()){
			file.delete();
		}
	}

	public void removeAliasAuOneFile(Context context) {
		File file = new File(context.getFilesDir() , "alias_id");
		if(file.exists()){
			file.delete();
		}
	}

	private static final String DATA_ATATCH_APPLICATION_PKG = "com.lanretix.android.auoneidsetting";
	private static final String DATA_ATATCH_APPLICATION_CLS = "com.lanretix.android.auoneidsetting.AuoneidSetting";
	/**
	 * 解除手続き実行処理
	*/
	public void showDataAtatchApplication(ActivityCore context) {
		//解除手続きアプリを起動する
		if(AuOneTokenAccessWrapper.isAstCoreEnabled(context)){
			//新ASTが利用可能な場合はASTを起動する
			AuOneTokenAccessWrapper.startupAst(context,null);
		}else{
			// Without the enabled token core, the settings application's main activity is launched
			// by explicit package and class.
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setClassName(DATA_ATATCH_APPLICATION_PKG, DATA_ATATCH_APPLICATION_CLS);
			context.callOuterActivity(intent);
		}
	}

	/**
	 * 端末種別に応じて現在のエイリアスauIDを取得する。
	 * @param context コンテキスト
	 * @return エイリアスauID
	 */
	public String getCurrentAliasAuOneId(Context context) {
		String current = null;
		// New-type devices give null. Old-type devices reload protected data and read the provider
		// alias, with a CriticalException giving null. No-type devices return the alias saved by
		// the app.
		switch (getDeviceAuthType(context)){
		case DEV_TYPE_NEW_AST:
			break; //何もしない
		case DEV_TYPE_OLD_AST:
			try {
				loadProtectedData(context);
				current = getAliasAuOneId(context);
			} catch (CriticalException e) {
				//何もしない
			}
			break;
		case DEV_TYPE_NO_AST:
			current = loadAliasId(context);
		}
		return current;
	}
	
}
