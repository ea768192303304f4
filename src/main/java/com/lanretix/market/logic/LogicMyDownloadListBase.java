/*
 * Fetches the user's download list from the server through a request object that each subclass
 * supplies, and returns it as a LogicParameter holding page, total and a sorted list of
 * ApplicationInfo. doInBackgroundLogic first drops installed APK data held by ApkInstallManager,
 * then sends the request, skips apps whose package is present on the device but fails the
 * signature check, and saves two caches: the ids of the listed apps and an id-to-signature map
 * merged with the cached one. AppInfoComparator sets the list order, and onPostExecuteLogic passes
 * the result to callTaskEnd.
 */
package com.lanretix.market.logic;

import android.content.Context;
import android.text.TextUtils;

import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.telegram.TelegramMyDownloadListBase;
import com.lanretix.market.service.ApkInstallManager;
import com.lanretix.market.util.KFileUtil;
import com.lanretix.market.util.KPackageManager;
import com.lanretix.market.xml.XApplication;
import com.lanretix.market.xml.XApplications;
import com.lanretix.market.xml.XList;
import com.lanretix.market.xml.XRoot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

abstract public class LogicMyDownloadListBase extends LogicBase
{
	// sda_flg
	public static final String SDA_FLG = "1";

	/**
	 * The last parsed response, replaced on every run; null when the request returned no root.
	 */
	protected XRoot root = null;
	
    /**
     * Keys of the returned parameter; page and total are present only when the response has a list
     * element with those values, and app_list only when it has an applications list.
     */
    public static final String KEY_PAGE = "page";
    public static final String KEY_TOTAL = "total";
    public static final String KEY_APP_LIST = "app_list";
    
	public LogicMyDownloadListBase()
	{
	}
	
	@Override
	protected void onPreExecuteLogic()
	{
	}
	
	@Override
	protected LogicParameter doInBackgroundLogic(LogicParameter param) throws AppException
	{
		//ダウンロード済みのAPK情報はメモリから削除する
		ApkInstallManager.getInstance().removeInstalledApkData();

        // Subclasses choose the request through getTelegram; the rest of the flow is shared.
        final TelegramMyDownloadListBase ins = getTelegram(context, param);
        
		root = telegramService.getXMLOverConnection(context, ins);
		
		LogicParameter ret = new LogicParameter();
        List<ApplicationInfo> appList = new ArrayList<ApplicationInfo>();
		
		if (root != null)
		{
		    final XList list = root.list;
		    
		    if (list != null) {
		        if (list.page != null)
		            ret.put(KEY_PAGE, list.page);
		        if (list.total != null)
		            ret.put(KEY_TOTAL, list.total);
		    }
		    
			final KPackageManager pm = new KPackageManager(context);
			final XApplications xapps = root.applications;
			
			if (xapps != null)
			{
				final List<XApplication> srvAppList = xapps.applications;
				
				if (srvAppList != null) {
				    final List<String> myAppList = new ArrayList<String>();
				    // Starts from the cached id-to-signature map, or an empty map if none was
				    // loaded, so entries from earlier runs are kept and saved again below.
				    final Map<String, String> myAppMapCache =
				        KFileUtil.loadCachedMyApplicationsMap(context, "myapp_map_cache");
				    final Map<String, String> myAppMap = (myAppMapCache != null) ?
				        myAppMapCache : new HashMap<String, String>();
				    
					for (XApplication xapp : srvAppList)
					{
					    final String packageName = xapp.package_name;
						// Only entries with a package name get the signature bookkeeping and
						// installed check; entries without one go straight into the list.
						if (packageName != null && packageName.length() > 0)
						{
						    final String signature = xapp.signature;
						    
						    // Records a signature only when the id has no non-empty one yet, so
						    // the first signature stored for an id is kept; this happens before
						    // the skip below, so skipped apps are still recorded.
						    if (TextUtils.isEmpty(myAppMap.get(xapp.application_id)))
	                            myAppMap.put(xapp.application_id, signature);
	                        
							// Skips an app when its package is present by KPackageManager's
							// stub-aware check, the server gives a non-empty signature, and
							// existsPackage with that signature is false; such apps appear in
							// neither the list nor the id cache.
							if (pm.existsPackageWithStub(packageName, true)) {
								if ((signature != null) && (signature.length() > 0)) {
									if (!pm.existsPackage(packageName, signature)) {
										continue;
									}
								}
							}
						}

						ApplicationInfo appInfo = ApplicationInfo.createFromXApplication(xapp);
						// The local version code decides the sort order; the comparator treats -1
						// as not installed.
						appInfo.setLocalVersionCode(pm.getVersionCodeWithStub(appInfo.getPackageName()));
						appInfo.setDownloadFlag(SDA_FLG);
						appInfo.setDeliveryType("1");
						appList.add(appInfo);
                        myAppList.add(appInfo.getApplicationId());
					}
					
					// The DESC order puts apps that rank higher in the comparator first; the id
					// cache below keeps server order, because the sort only rearranges appList.
					Collections.sort(appList, new AppInfoComparator(AppInfoComparator.DESC));
					KFileUtil.saveCachedMyApplications(context, "myapp_cache", myAppList);
					KFileUtil.saveCachedMyApplicationsMap(context, "myapp_map_cache", myAppMap);
					
					ret.put(KEY_APP_LIST, appList);
				}
			}
		}
		
		return ret;
	}

    /**
     * Ranks two apps by three tests in turn, and only the first test on which they differ counts.
     * First, an app counts as no-data when its install flag is "1", its method flag is not "1" and
     * it is not installed. Second comes installed over not installed. Third, an app counts as
     * updatable when it is installed, its public and delete flags are both "1", and its server
     * version code is above its local one. With DESC, the app that passes a test sorts first; with
     * ASC, last.
     */
    public static class AppInfoComparator implements Comparator<ApplicationInfo>
    {
        public static final int ASC = 1;
        public static final int DESC = -1;
        
        /**
         * ASC unless the constructor is given an order; the order only flips the sign of each
         * result.
         */
        private int order = AppInfoComparator.ASC;
        
        public AppInfoComparator()
        {
        }
        
        public AppInfoComparator(int order)
        {
            this.order = order;
        }
        
        // <1> データなしインストールアプリか(最優先)
        // <2> ローカルにインストールされているか
        // <3> 公開/非公開中か
        // <4> アップデートするかどうか 
      @Override
        public int compare(ApplicationInfo appInfo1, ApplicationInfo appInfo2)
        {
        // <> データ無しインストールアプリか
            final boolean isNoDataInstallApp1 =
                "1".equals(appInfo1.getInstall_flg()) &&
                !"1".equals(appInfo1.getMethod_flg()) &&
                -1 == appInfo1.getLocalVersionCode();
            final boolean isNoDataInstallApp2 =
                "1".equals(appInfo2.getInstall_flg()) &&
                !"1".equals(appInfo2.getMethod_flg()) &&
                -1 == appInfo2.getLocalVersionCode();
            
            // 共にデータなしインストールアプリ
            if (isNoDataInstallApp1 && isNoDataInstallApp2) {
                return 0;
            }
        
            // 触って無いデータなしインストールアプリ優先で表示
            if (isNoDataInstallApp1) {
                // For example, with DESC, if app1 is no-data and app2 is not, this returns 1 * -1
                // = -1, so Collections.sort puts app1 before app2.
                return (1 * order);
            }
            
            if (isNoDataInstallApp2) {
                return (-1 * order);
            }
            
        // <1> ローカルにインストールされているか
            final boolean isInstall1 = -1 != appInfo1.getLocalVersionCode();
            // A local version code of -1 marks an app as not installed; any other value, 0
            // included, counts as installed.
            final boolean isInstall2 = -1 != appInfo2.getLocalVersionCode();
            
            if (isInstall1 != isInstall2) {
                // それぞれインストール済みか
                if (isInstall1) {
                    return (1 * order);
                } else {
                    return (-1 * order);
                }
            }
            
        // <2> 共に公開/非公開中か
            final boolean isNonPublic1 = ("1".equals(appInfo1.getPublicFlag()) && "1".equals(appInfo1.getDelFlag()));
            // Both flags must equal "1" for an app to qualify for the update rank below.
            final boolean isNonPublic2 = ("1".equals(appInfo2.getPublicFlag()) && "1".equals(appInfo2.getDelFlag()));

        // <3> 共にアップデートするかどうか
            int serverVersionCode1 = 0;
            // A missing or non-numeric server version code counts as 0, so an installed app with
            // local code 0 or more is never treated as updatable.
            try {
                serverVersionCode1 = Integer.parseInt(appInfo1.getApplicationVersionCode());
            } catch (NumberFormatException e) {}
            final boolean isUpdate1 = ((serverVersionCode1 > appInfo1.getLocalVersionCode()) && isInstall1
                                        && isNonPublic1);
            
            int serverVersionCode2 = 0;
            try {
                serverVersionCode2 = Integer.parseInt(appInfo2.getApplicationVersionCode());
            } catch (NumberFormatException e) {}
            final boolean isUpdate2 = ((serverVersionCode2 > appInfo2.getLocalVersionCode()) && isInstall2
                                        && isNonPublic2);
            
            // Apps that tie on all three tests compare equal, and since Collections.sort is stable
            // they keep their server order.
            if (isUpdate1 == isUpdate2) {
                return 0;
            }
            
          // アップデートできるアプリは優先する
            if (isUpdate1) {
                return (1 * order);
            }
            
            if (isUpdate2) {
                return (-1 * order);
            }
            
        // 上記未満は順不同
            return 0;
        }
    }
	
	@Override
	protected void onPostExecuteLogic(LogicParameter result) throws AppException
	{
		// The result map, which may be empty when the server returned nothing, goes to the task's
		// callback.
		callTaskEnd(result);
	}
	
	@Override
	protected void onCancelledLogic()
	{
	}
	
	/**
	 * Called once per run with the task's context and the incoming parameter.
	 */
	abstract TelegramMyDownloadListBase getTelegram(Context context, LogicParameter param);
}
