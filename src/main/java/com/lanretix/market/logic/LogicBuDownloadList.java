/*
 * Requests an application list through TelegramBuDownloadList and returns it as ApplicationInfo
 * entries. doInBackgroundLogic skips entries whose package is installed with a different
 * signature, records the installed version code on each kept entry and caches the kept application
 * IDs. onPostExecuteLogic hands the result to callTaskEnd, and errors follow LogicBase's handling.
 */
package com.lanretix.market.logic;

import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.logic.telegram.TelegramBuDownloadList;
import com.lanretix.market.util.KFileUtil;
import com.lanretix.market.util.KPackageManager;
import com.lanretix.market.xml.XApplication;
import com.lanretix.market.xml.XRoot;

import java.util.ArrayList;
import java.util.List;

/** * ユーザー購入済みアプリ一覧を取得するタスクです。
 */
public class LogicBuDownloadList extends LogicBase {

	/**
	 * Key of the List of ApplicationInfo result. The list is empty rather than absent when the
	 * server returns no entries.
	 */
	public static final String	KEY_APPLICATION_LIST	= "KEY_APPLICATION_LIST";
	public static final String	KEY_APPLICATION_ID_LIST	= "KEY_APPLICATION_ID_LIST";
	
	@Override
	protected void onPreExecuteLogic() {}

	@Override
	protected LogicParameter doInBackgroundLogic( LogicParameter lParam ) throws com.lanretix.market.exception.AppException {
		
		TelegramBuDownloadList	tele	= new TelegramBuDownloadList( context, lParam );
		
		XRoot xroot = telegramService.getXMLOverConnection( context, tele );
		// Either a missing response or a missing applications element fails the task through
		// LogicBase's error handling.
		if( xroot == null )  throw new TelegramException();
		if (xroot.applications == null) throw new TelegramException();
		
		LogicParameter	param = new LogicParameter();
		
		List<ApplicationInfo>	applicationList	= new ArrayList<>();
		List<XApplication> 		list	= xroot.applications.applications;
		if( list != null  &&  list.size() > 0 ) {
			List<String>	_list_id	= new ArrayList<>();
			KPackageManager manager = new KPackageManager( context );
			for( XApplication x : list ){
				// インストール済みで署名が一致しないものだけを除外する（signatureが無い場合は除外しない）
				String pkgname 	= x.package_name;
				String signature = x.signature;
				// An entry is kept when its package is not installed, when it has no signature, or
				// when the installed package matches that signature. Only an installed package
				// with a different signature is skipped.
				if( !manager.existsPackageWithStub(pkgname, true) || signature == null || signature.length() == 0 || manager.existsPackage( pkgname, signature ) ) {
					ApplicationInfo	data	= ApplicationInfo.createFromXApplication( x );
					String 			package_name	= data.getPackageName();
					// The installed version code is stored on each kept entry.
					int				install_version	= manager.getVersionCodeWithStub( package_name );
					data.setLocalVersionCode( install_version );
					applicationList.add( data );
					_list_id.add( data.getApplicationId() );
				}
			}
			// The ID cache is rewritten only when the server list is non-empty. A null or empty
			// list leaves the previous cache in place.
			KFileUtil.saveCachedMyApplications( context, "myapp_smartpass_cache", _list_id );
		}
		param.put( KEY_APPLICATION_LIST, applicationList );
		
		return	param;
	}

	@Override
	protected void onPostExecuteLogic( LogicParameter param ) throws com.lanretix.market.exception.AppException {
		
		// callTaskEnd finishes the task, passes the list to taskEndCallback and restarts the
		// queue, unless the manager is suspended.
		callTaskEnd( param );
	}

	@Override
	protected void onCancelledLogic() {}
	
}
