/*
 * Runs the download-then-install life cycle of application packages and reports each stage to the
 * rest of the app. One shared manager keeps a record (ApkData) per package in mApkList. It drives
 * an ApkDownloader and an ApkInstaller, either KddiInstaller or DefaultInstaller. A request flows
 * from start or one of the putQueue methods through initDownload and startDownload to the
 * downloader callbacks in mDownloaderEventListener, then through startInstall to the installer
 * callbacks in installEventListener. Along the way the record's state, message and notification
 * are updated, and events go to the one bound listener and to every added listener. Queued
 * downloads run one at a time through mDlQueue and mActiveDlData, resume information is kept
 * through DownloadAbortManager, and init must run before any download while clearAll releases
 * everything once the init count falls to zero.
 */
package com.lanretix.market.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lanretix.market.R;
import com.lanretix.market.activity.ActivityShortcutAppList;
import com.lanretix.market.activity.ActivityTopAndRecommends;
import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.data.DownloadAbortData;
import com.lanretix.market.data.DownloadAbortManager;
import com.lanretix.market.data.InstallLocationSetting;
import com.lanretix.market.device.ApkInstaller;
import com.lanretix.market.device.ApkInstallerObserver;
import com.lanretix.market.device.DefaultInstaller;
import com.lanretix.market.device.InstallerMessages;
import com.lanretix.market.device.KddiInstaller;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.ContinuableException;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.exception.InstallerDisabledException;
import com.lanretix.market.exception.InsufficientStorageException;
import com.lanretix.market.exception.UnmountExternalStrageException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicManager;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.logic.telegram.TelegramGetDownloadResult;
import com.lanretix.market.logic.telegram.TelegramPostAppDownload;
import com.lanretix.market.ui.CustomRadioButton;
import com.lanretix.market.util.KCheckUtil;
import com.lanretix.market.util.KFileUtil;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KPackageManager;
import com.lanretix.market.util.KStringUtil;
import com.lanretix.market.util.NotificationBuilderUtilWrapper;
import com.lanretix.market.xml.XMLParser;
import com.lanretix.market.xml.XRoot;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

public class ApkInstallManager {
	private static final String CP_ENABLE = "1";
	private static final String TAG = "ApkInstallManager";
	/**
	 * Name of the SharedPreferences file in which onUpdateResult stores the "myAppCount" value.
	 */
	public static final String PREFS_NAME = "myAppCountPrefs";
	
	/**
	 * Codes passed to EventListener.onError: the negative 1xx group marks downloader failures and
	 * the installer group marks installer failures; ERROR_CODE_INSTALLER_UNKNOWN is also reported
	 * when a resumed download fails its hash check.
	 */
	public static final int ERROR_CODE_DOWNLOADER_UNKNOWN = -199;
	public static final int ERROR_CODE_DOWNLOADER_INITIALIZE = -101;
	public static final int ERROR_CODE_DOWNLOADER_EXCEPTION = -102;
	public static final int ERROR_CODE_DOWNLOADER_SERVER_RESPONSE = -103;
	public static final int ERROR_CODE_INSTALLER_UNKNOWN = 299;
	public static final int ERROR_CODE_INSTALLER_INITIALIZE = -201;
	public static final int ERROR_CODE_INSTALLER_EXCEPTION = -202;
	public static final int ERROR_CODE_INSTALLER_RESULT = -203;
	public static final int ERROR_CODE_INSTALLER_DISABLED = -204;
	
	/**
	 * States of one package record; the notification icon, the cancel branch taken and whether the
	 * record's apk file may be swept all depend on this value.
	 */
	public enum InstallState {
		NONE,
		DOWNLOAD,
		DOWNLOAD_ERROR,
		INSTALL,
		INSTALL_ERROR,
		FINISHED,
		ERROR,
		UNINSTALL,
		ABORTED,
		CANCELLING;
		
		/**
		 * True only for DOWNLOAD and INSTALL; the manager's own working() returns true as soon as
		 * any record reports true here.
		 */
		public boolean working() {
			switch(this) {
				case DOWNLOAD:
				case INSTALL:
					return true;
				default:
					return false;
			}
		}
		
		/**
		 * Covers every state except DOWNLOAD and INSTALL, so it is exactly the negation of
		 * working(); deleteApkFiles keeps an .apk file only while its record is in one of those
		 * two states.
		 */
		public boolean isDeletable() {
			switch(this) {
				case DOWNLOAD_ERROR:
				case ABORTED:
				case INSTALL_ERROR:
				case ERROR:
				case CANCELLING:
				case FINISHED:
				case NONE:
				case UNINSTALL:
					return true;
				default:
					return false;
			}
		}
	}
	
	/**
	 * Receiver of progress and result events; the single bound listener and each added listener
	 * get the same events, apart from the bound listener being skipped for errors of silent
	 * downloads.
	 */
	public static interface EventListener {
		public void onConnected(String packageName, String appName);
		public void onDownloaded(String packageName, String appName,
								 File dlApk);
		public void onInstalled(String packageName, String appName);
		public void onPreInstall(String packageName, String appName);
		public void onProgress(String packageName, String appName,
							   int downloadSize, int totalSize);
		public void onUninstalled(String packageName, String appName);
		public void onFinish(String packageName, String appName, boolean notified);
		public void onError(String packageName, String appName, int errorCode, String errorMessage);
		public void onCanceled(String packageName, String appName);
		public boolean isDlOnly();
	}
	
	/**
	 * Created eagerly; death() clears it so that the next getInstance call builds a fresh manager
	 * with empty lists.
	 */
	private static ApkInstallManager instance = new ApkInstallManager();
	/**
	 * Counts successful init calls; delayClearAll decrements it and releases the downloader and
	 * installer only when it reaches zero.
	 */
	private static int refCount = 0;
	
	private Context context = null;
	/**
	 * Set by setContext and copied into context at the end of delayClearAll, so the manager keeps
	 * a usable context after the first one is released.
	 */
	private Context context2nd = null;
	/**
	 * Target of bind; it is kept apart from mListeners, so a listener that is both bound and added
	 * receives most events twice.
	 */
	private EventListener listener = null;
	/**
	 * Copy-on-write so that the post methods iterate over a snapshot while listeners are added or
	 * removed.
	 */
	private List<EventListener> mListeners = new CopyOnWriteArrayList<EventListener>();
	/**
	 * Null until initDownloader succeeds and again after onUnready or delayClearAll; startDownload
	 * re-creates it on demand.
	 */
	ApkDownloader	mDownloader			= null;
	private ApkInstaller	mInstaller			= null;
	private NotificationManager notificationManager = null;
	private KPackageManager packageManager = null;
	
	/**
	 * Set once in init; chooses the installer class and decides whether startInstall moves the
	 * record to INSTALL and shows an installing notification.
	 */
	private boolean hasKddiInstaller = false;
	
	/**
	 * Records keyed by package name; most lookups, removals and iterations in this class go
	 * through it.
	 */
	private final ApkDataList mApkList	= new ApkDataList();
	/**
	 * Uninstall records, kept separately from mApkList; startUninstall adds an entry and
	 * onUninstallResult removes it.
	 */
	private final HashMap<String, ApkData> uninstallingApk = new HashMap<String, ApkData>();
	private LogicManager logicManager = null;
	/**
	 * Download that is waiting for the downloader to become ready; onReady starts it and then
	 * clears the field.
	 */
	private ApkData mAutoDownloadApk = null;
	/**
	 * Provides the save directory and the installer check; it is created in init, so every path
	 * that reads the save path needs init first.
	 */
	private DownloadHelper mDlHelper = null;
	
	/**
	 * Returns the shared manager, creating a new one only after death() has cleared it.
	 */
	public static ApkInstallManager getInstance() {
		KLog.d(TAG, "getInstance()");
		if(instance==null) {
			synchronized(ApkInstallManager.class) {
				if(instance==null) {
					KLog.d(TAG, "getInstance is null. create new instance.");
					instance = new ApkInstallManager();
				}
			}
		}

		return instance;
	}
	
	/**
	 * refCount is static and is not reset here, so it carries over to the instance that
	 * getInstance builds next.
	 */
	public static void death() {
		KLog.d(TAG, "death()");
		instance = null;
	}
	
	public void setContext(Context context) {
		this.context2nd = context; 
	}
	
	/**
	 * Order matters: mDlHelper must exist before hasKddiInstaller is read, and hasKddiInstaller
	 * before initInstaller picks the installer class. refCount grows only when both init steps
	 * return without throwing. Calling init again keeps any existing downloader and installer,
	 * because both init methods do nothing when their field is already set.
	 */
	public void init(Context context, LogicManager logicManager)
			throws InstallerDisabledException, CriticalException{
		KLog.d(TAG, "init()");
		
		this.context			= context;
		this.logicManager = logicManager;
		this.mDlHelper = new DownloadHelper(context);
		packageManager = new KPackageManager(context);
		hasKddiInstaller = mDlHelper.hasKddiInstaller();
		
		initDownloader(this.context);

		initInstaller(this.context);

		synchronized(this) {
			refCount++;
		}
	}
	
	/**
	 * Does nothing when a downloader already exists; on any failure the field is reset to null and
	 * the cause is wrapped in a CriticalException.
	 */
	private void initDownloader(Context context) throws CriticalException{
		KLog.d(TAG, "initDownloader");
		if(mDownloader==null) {
			mDownloader = new ApkDownloader();
			try {
				mDownloader.setListener(mDownloaderEventListener);
				mDownloader.init(context);
				KLog.d(TAG, "init end.");
			} catch(Exception e) {
				mDownloader = null;
				
				KLog.e(TAG, "cannot use downloader. / Exception : " + e.getMessage());
				throw new CriticalException(e);
			}
		}
	}
	
	/**
	 * A disabled installer raises InstallerDisabledException before its init runs. A failing init
	 * resets the field and raises a CriticalException carrying the localized installer-disabled
	 * text.
	 */
	private void initInstaller(Context context) throws InstallerDisabledException,
													   CriticalException {
		KLog.d(TAG, "initInstaller");
		if(mInstaller==null) {
			if(hasKddiInstaller) {
				KLog.d(TAG, " hasKddiInstaller is true");
				mInstaller = new KddiInstaller();
			} else {
				KLog.d(TAG, " hasKddiInstaller is false");
				mInstaller = new DefaultInstaller();
			}
			
			if(!mInstaller.isEnabled(context)) {
				KLog.d(TAG, " installer is not enabled.");
				throw new InstallerDisabledException();
			}
			
			try {
				// The status listener is passed first so that the deferred install and uninstall
				// replay in RestartableStatusListener.onReady works; the result observer is set
				// afterwards.
				mInstaller.init(context, mInstallerStatusListener);
				mInstaller.setListener(installEventListener);
				KLog.d(TAG, "initInstaller end.");
			} catch(Exception e) {
				KLog.e(TAG, " installer is disabled. / Exception : " + e.getMessage());
				mInstaller		= null;
				throw new CriticalException(context.getString(R.string.insmn_error_installer_disabled));
			}
		}
	}
	
	
	
	/**
	 * Replaces any previously bound listener; only one can be bound at a time.
	 */
	public void bind(EventListener listener) {
		KLog.d(TAG, "■■■■■■■■bind:" + listener);
		this.listener = listener;
	}

	public void unbind() {
		KLog.d(TAG, "unbind()");
		this.listener = null;
	}
	
	
	/**
	 * Ignores a listener that is already registered, so a listener added twice still gets each
	 * event once from the post methods.
	 */
	public synchronized void addListener(EventListener listener) {
		KLog.d(TAG, "■■■■■■■■addListener:" + listener);
		if(!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}
	
	public synchronized void removeListener(EventListener listener) {
		KLog.d(TAG, "■■■■■■■■removeListener:" + listener);
		mListeners.remove(listener);
	}
	
	/**
	 * Each post method is synchronized on the manager, so listener callbacks run while the
	 * manager's monitor is held, the same monitor used by the queue methods.
	 */
	private synchronized void postConnectedEvent(String packageName, String appName) {
		for(EventListener listener : mListeners) {
			listener.onConnected(packageName, appName);
		}
	}
	
	private synchronized void postDownloadedEvent(String packageName, String appName, File dlApk) {
		for(EventListener listener : mListeners) {
			listener.onDownloaded(packageName, appName, dlApk);
		}
	}
	
	private synchronized void postInstalledEvent(String packageName, String appName) {
		for(EventListener listener : mListeners) {
			listener.onInstalled(packageName, appName);
		}
	}
	
	private synchronized void postPreInstallEvent(String packageName, String appName) {
		for(EventListener listener : mListeners) {
			listener.onPreInstall(packageName, appName);
		}
	}

	private synchronized void postProgressEvent(String packageName, String appName, int downloadSize, int totalSize) {
		for(EventListener listener : mListeners) {
			listener.onProgress(packageName, appName, downloadSize, totalSize);
		}
	}

	private synchronized void postUninstalledEvent(String packageName, String appName) {
		for(EventListener listener : mListeners) {
			listener.onUninstalled(packageName, appName);
		}
	}

	private synchronized void postFinishEvent(String packageName, String appName, boolean notified) {
		for(EventListener listener : mListeners) {
			listener.onFinish(packageName, appName, notified);
		}

	}

	private synchronized void postErrorEvent(String packageName, String appName, int errorCode, String errorMessage) {
		for(EventListener listener : mListeners) {
			listener.onError(packageName, appName, errorCode, errorMessage);
		}
	}

	private synchronized void postCanceledEvent(String packageName, String appName) {
		for(EventListener listener : mListeners) {
			listener.onCanceled(packageName, appName);
		}
	}

	public ApkData getApkData(String packageName) {
		KLog.d(TAG, "getApkData / param : " + packageName);
		return mApkList.get(packageName);
	}
	
	/**
	 * Builds a temporary list of the non-silent records and looks the package up in it, so a
	 * silent download for the package is treated as absent.
	 */
	public ApkData getApkDataExcludeSilent(String packageName) {
		ApkDataList tempList = new ApkDataList();
		for(int i = 0; i < mApkList.count(); i++) {
			ApkData item = mApkList.get(i);
			if(!item.silent) {
				tempList.add(item);
			}
		}
		return tempList.get(packageName);
	}
	
	/**
	 * Mirror of getApkDataExcludeSilent that only finds records flagged silent.
	 */
	public ApkData getSilentApkData(String packageName) {
		ApkDataList tempList = new ApkDataList();
		for(int i = 0; i < mApkList.count(); i++) {
			ApkData item = mApkList.get(i);
			if(item.silent) {
				tempList.add(item);
			}
		}
		return tempList.get(packageName);
	}
	
	public ApkData getApkData(int position) {
		KLog.d(TAG, "getApkData / param : " + String.valueOf(position));
		return mApkList.get(position);
	}
	
	/**
	 * Returns a new list each call, so callers may change it without touching mApkList.
	 */
	public List<ApkData> getApkListExcludeSilent() {
		List<ApkData> list = new ArrayList<ApkData>();
		for(int i = 0; i < mApkList.count(); i++) {
			ApkData item = mApkList.get(i);
			if(!item.silent) {
				list.add(item);
			}
		}
		return list;
	}
	
	/**
	 * Removes the record and also deletes the <id>.apk file it downloaded; cancel and onCanceled
	 * call mApkList.remove directly instead when the file must stay for a resumed download.
	 */
	public void removeApkData(String packageName) {
		KLog.d(TAG, "removeApkData()");

		ApkData data = mApkList.remove(packageName);
		if(data!=null) {
			KLog.d(TAG, "cal deleteApkFile()");
			deleteApkFile(data.id);
		}
	}
	
	public int getApkCount() {
		KLog.d(TAG, "getApkCount() : " + String.valueOf(mApkList.count()));
		return mApkList.count();
	}
	
	public int getSilentApkCount() {
		int cnt = 0;
		for(int i = 0; i < mApkList.count(); i++) {
			ApkData item = mApkList.get(i);
			if(item.silent) {
				++cnt;
			}
		}
		return cnt;
	}
	
	/**
	 * True when at least one non-silent record is still in DOWNLOAD; silent downloads and records
	 * in other states are ignored.
	 */
	public boolean existDownloadApkExcludeSilent() {
		List<ApkData> list = new ArrayList<ApkData>();
		
		for(int i = 0; i < mApkList.count(); i++) {
			ApkData item = mApkList.get(i);
			if((item.silent == false) &&
			   (InstallState.DOWNLOAD == item.state)) {
				list.add(item);
			}
		}
		
		return !list.isEmpty();
	}
	
	/**
	 * Prepares a record before any download starts. It checks the download directory, points the
	 * downloader at the save path and adds the record. The install location is parsed from
	 * installType with 3 as the fallback value passed to KStringUtil.parseInt. onConnected is
	 * fired to the bound listener and to every added listener, and the delivery root type and dt
	 * are copied for the later download call.
	 */
	private ApkData initDownload(ApplicationInfo appInfo, String url,
								 String cp, String installType, String binaryHash)
			throws CriticalException, UnmountExternalStrageException {
		KLog.d(TAG, "Init download");
		if(appInfo==null) {
			KLog.e(TAG, "appInfo is null!!");
			throw new CriticalException();
		}
		
		
		
		// A missing or unusable download directory is reported as UnmountExternalStrageException,
		// which callers treat separately from critical failures.
		if(!mDlHelper.enableDownloadDirectory()) {
			KLog.d(TAG, "enableDownloadDirectory()");
			throw new UnmountExternalStrageException();
		}
		String savePath = mDlHelper.getSavePath();
		
		if(savePath==null) {
			KLog.e(TAG, "savePath is null");
			throw new CriticalException();
		}
		
		mDownloader.setSavePath(savePath);
		
		KLog.i(TAG, "###start() / appName : " + appInfo.getApplicationName() +
					" / packageName : " + appInfo.getPackageName());
		KLog.i(TAG, "###start() / url : " + url + " / savePath : " + savePath);
		
		mApkList.add(context, appInfo, url, cp, binaryHash);
		
		// The record is fetched back by package name right after the add, so every later step
		// works on the object that mApkList holds.
		ApkData data = mApkList.get(appInfo.getPackageName());
		data.installLocation = KStringUtil.parseInt(installType, 3);
		KLog.i(TAG, "###start() / installLocation : " +
			   String.valueOf(data.installLocation) + " / copyProtection : " + cp);

		if(listener!=null) {
			KLog.d(TAG, "start() / calling onConnected().");
			listener.onConnected(appInfo.getPackageName(), appInfo.getApplicationName());
		}
		postConnectedEvent(appInfo.getPackageName(), appInfo.getApplicationName());
		
		data.rootType = appInfo.getDeliveryRootType();
		data.dt = appInfo.getDt();
		return data;
	}
	
	/**
	 * If the package is still waiting in mDlQueue, and is not the active entry, it is taken out
	 * and its queue flags cleared. The new request then downloads directly instead of waiting its
	 * turn.
	 */
	public void start(ApplicationInfo appInfo, String url,
					  String copyProtection, String installType, String binaryHash)
			throws CriticalException, UnmountExternalStrageException {
		KLog.d(TAG, "start()");
		ApkData data = findQueuedData(appInfo.getPackageName());
		if(data!=null){
			mDlQueue.remove(data);
			data.isQueued = false;
			data.retryableCount = 0;
		}
		startDownload(initDownload(appInfo, url,
								   copyProtection, installType, binaryHash));
	}
	
	/**
	 * Queued downloads run one at a time; retryableCount 1 allows a single retry with a fresh URL
	 * when retryableError accepts the failure.
	 */
	public void putQueue(ApplicationInfo appInfo, String url,
						 String copyProtection, String installType,
						 String refererId, String binaryHash)
			throws CriticalException, UnmountExternalStrageException {
		KLog.d(TAG, "putQueue()");
		ApkData data = initDownload(appInfo, url,
									copyProtection, installType, binaryHash);
		data.isQueued = true;
		data.retryableCount = 1;
		data.refererId = refererId;
		startDownload(data);
	}
	
	/**
	 * Same as putQueue, but isBackground is forwarded to setBackground on the request that
	 * retryQueuedDownload sends for a fresh URL.
	 */
	public void putQueueForBackground(ApplicationInfo appInfo, String url,
						 String copyProtection, String installType,
						 String refererId, String binaryHash)
			throws CriticalException, UnmountExternalStrageException {
		KLog.d(TAG, "putQueueBackground()");
		ApkData data = initDownload(appInfo, url,
									copyProtection, installType, binaryHash);
		data.isQueued = true;
		data.retryableCount = 1;
		data.refererId = refererId;
		data.isBackground=true;
		startDownload(data);
	}
	
	/**
	 * Backup downloads never show notifications, because sendNotification returns early for
	 * isBackup. With dlOnly set, onDownloaded marks the record FINISHED and removes it without
	 * installing.
	 */
	public void putQueueForBackup(ApplicationInfo appInfo, String url,
			String copyProtection, String installType,
			String refererId, String binaryHash, boolean dlOnly)
	throws CriticalException, UnmountExternalStrageException {
		ApkData data = initDownload(appInfo, url,
				copyProtection, installType, binaryHash);
		data.isQueued = true;
		data.retryableCount = 1;
		data.refererId = refererId;
		data.isBackup=true;
		if (dlOnly) {
			data.dlOnlyStatus = ApkData.DL_ONLY_STATUS.DL_ONLY;
		}
		
		startDownload(data);
	}
	
	/**
	 * Retries a failed record with its stored parameters. DOWNLOAD_ERROR and ABORTED go back
	 * through putQueue or start, depending on whether the record was queued. INSTALL_ERROR
	 * reinstalls the already downloaded <id>.apk through startInstall. Any other state is left
	 * alone.
	 */
	public void restart(String packageName)
			throws CriticalException, UnmountExternalStrageException,
				   InstallerDisabledException{
		// restart from failed state.
		ApkData data = getApkData(packageName);
		if(data==null) {
			KLog.e(TAG, "restart() / data is null.");
			return;
		}
		KLog.d(TAG, "restart() / state : " + data.state.toString());
		switch(data.state) {
			case DOWNLOAD_ERROR:
			case ABORTED:
				if(data.appInfo!=null) {
					if(data.isQueued){
						// installLocation is turned back into a string because initDownload parses
						// it again from text.
						putQueue(data.appInfo, data.url, data.copyProtection,
								String.valueOf(data.installLocation), data.refererId, data.binaryHash);
					} else {
						KLog.d(TAG, "restart() from start()");
						start(data.appInfo, data.url, data.copyProtection,
								String.valueOf(data.installLocation), data.binaryHash);
					}
				}
				break;
					
			case INSTALL_ERROR:
				if(data.appInfo.getApplicationName()!=null) {
					KLog.d(TAG, "restart() from install()");
					startInstall(data.id,
							data.appInfo.getPackageName(),
							data.appInfo.getApplicationName());
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Installs only a finished download: the state must be DOWNLOAD and totalSize must be positive
	 * and equal to downloadSize. For example, 0 of 0 bytes never qualifies, and 2048 of 4096 waits
	 * for more progress.
	 */
	public void install(String packageName)
			throws UnmountExternalStrageException, InstallerDisabledException {
		KLog.d(TAG, "install() / packageName : " + packageName);
		
		ApkData data = getApkData(packageName);
		
		if(data==null) {
			KLog.e(TAG, "install() / data is null.");
			return;
		}
		
		KLog.d(TAG, "install() / InstallState : " + InstallState.DOWNLOAD.toString());
		if((data.state==InstallState.DOWNLOAD) &&
		   (0 < data.totalSize) && (data.totalSize==data.downloadSize)) {
			KLog.d(TAG, "install() / startInstall()");
			startInstall(data.id, packageName,
						 data.appInfo.getApplicationName());
		}
	}
	
	/**
	 * Same readiness test as install, without starting anything.
	 */
	public boolean isReadyToInstall(String packageName) {
		KLog.d(TAG, "isReadyToInstall() / packageName : " + packageName);
		
		ApkData data = getApkData(packageName);
		
		if(data==null) {
			KLog.e(TAG, "isReadyToInstall() / data is null");
			return false;
		}
		
		KLog.d(TAG, "isReadyToInstall() / InstallState : " + InstallState.DOWNLOAD.toString());
		if((data.state==InstallState.DOWNLOAD) &&
		   (0 < data.totalSize) && (data.totalSize==data.downloadSize)) {
			KLog.d(TAG, "isReadyToInstall() / status is ready.");
			return true;
		}
		
		return false;
	}
	
	/**
	 * Cancelling by package name alone also drops the record's information.
	 */
	public void cancel(String packageName) {
		KLog.d(TAG, "cancel() / packageName : " + packageName);
		cancel(packageName, true);
	}
	
	/**
	 * What happens depends on the current state. Failed records are removed and onCanceled is
	 * fired. ABORTED records are dropped silently. A running download is marked ABORTED (when
	 * removeApkInfo is false) or CANCELLING before the downloader is asked to stop. INSTALL cannot
	 * be cancelled.
	 */
	public void cancel(String packageName, boolean removeApkInfo) {
		KLog.d(TAG, "cancel() / packageName : " + packageName
			   + " / removeApkInfo : " + String.valueOf(removeApkInfo));
		ApkData data = getApkData(packageName);
		
		if(data==null) {
			return;
		}
		
		KLog.d(TAG, "cancel() / state : " + data.state.toString());
		switch(data.state) {
			case DOWNLOAD_ERROR:
 			case INSTALL_ERROR:
			case ERROR:
			{
				String appName = data.appInfo.getApplicationName();
				KLog.d(TAG, "cancel() / call removeApkData() appName : " + appName);
				// A failed download that has a binary hash can be resumed. Its record is taken out
				// with mApkList.remove, which keeps the partial file, and is stored with its
				// package name in ActivityTopAndRecommends.downloadAbortData.
				if (InstallState.DOWNLOAD_ERROR == data.state && !TextUtils.isEmpty(data.binaryHash)) {
					ActivityTopAndRecommends.downloadAbortData = mApkList.remove(packageName);
					if (ActivityTopAndRecommends.downloadAbortData != null) {
						ActivityTopAndRecommends.downloadAbortData.pkgName = packageName;
					}
				} else {
					removeApkData(packageName);
				}
				
				if(listener!=null) {
					KLog.d(TAG, "cancel() / calling onCanceled().");
					listener.onCanceled(packageName, appName);
				}
				postCanceledEvent(packageName, appName);
				break;
			}
			// An already aborted record is removed together with its file, and no cancel event is
			// fired.
			case ABORTED:
			{
				KLog.d(TAG, "cancel() / calling removeApkData().");
				removeApkData(packageName);	
				break;
			}
			case DOWNLOAD: {
				if(mDownloader!=null) {
					// removeApkInfo false keeps the record as ABORTED with a canceled message;
					// onCanceled later leaves ABORTED records in the list. CANCELLING lets
					// onCanceled drop the record.
					if(removeApkInfo==false) {
						data.message = context.getString(R.string.service_text_canceled);
						data.state = InstallState.ABORTED;
					} else {
						data.state = InstallState.CANCELLING;
					}
					// A package still waiting in the queue has not reached the downloader, so
					// cancellation is simulated: DelayRunner removes the waiting entry and calls
					// the downloader listener's onCanceled with removeNoti false. It is posted to
					// the current thread's looper when one exists, so it runs after cancel
					// returns; without a looper it runs at once.
					if(findQueuedData(packageName)!=null){
						class DelayRunner implements Runnable {
							private String packageName = null;

							public DelayRunner(String packageName) {
								this.packageName = packageName;
							}
							
							public void run() {
								ApkData data = findQueuedData(packageName);
								if(data != null){
									removeQueuedData(data);
									mDownloaderEventListener.onCanceled(packageName,
											data.appInfo.getApplicationName(),
											false);
								}
							}
						}
						if (Looper.myLooper() == null) {
							DelayRunner r = new DelayRunner(packageName);
							r.run();
						} else {
							Handler handler = new Handler(Looper.myLooper());
							handler.post(new DelayRunner(packageName));
						}
						
					} else {
						// Download already complete but not yet installed: there is nothing for
						// the downloader to stop, so the record is removed (unless it was just
						// marked ABORTED) and the cancel events are fired here.
						if(0 < data.downloadSize &&
									 data.downloadSize == data.totalSize) {
							String appName = data.appInfo.getApplicationName();
							KLog.d(TAG, "cancel() / download is already done. appName : " + appName);
							
							if(data.state != InstallState.ABORTED) {
								removeApkData(packageName);
							}
							
							if(listener!=null) {
								KLog.d(TAG, "cancel() / calling onCanceled().");
								listener.onCanceled(packageName, appName);
							}
							postCanceledEvent(packageName, appName);

						} else {
							KLog.d(TAG, "cancel() / calling mDownloader.candel()");
							// Otherwise the downloader stops the transfer; the result comes back
							// through mDownloaderEventListener.onCanceled.
							mDownloader.cancel(packageName);
						}
					}
				}
				break;
			}
			
			case INSTALL: {
				KLog.d(TAG, "cancel() / do nothing.");
				break;
			}
			
			default:
				break;
		}
	}
	
	/**
	 * Cancels every known package and then sweeps the save directory, where deleteApkFiles keeps
	 * only files whose records are still downloading or installing.
	 */
	private void cancelAll() {
		KLog.d(TAG, "cancelAll()");
		if(mDownloader!=null) {
			for(String packageName : mApkList.getPackageNameList()) {
				KLog.d(TAG, "cancelAll() / packageName : " + packageName);
				cancel(packageName);
			}
		}
		
		String savePath = mDlHelper.getSavePath();
		if(savePath!=null) {
			KLog.d(TAG, "cancelAll() / deleteApkFiles");
			deleteApkFiles(new File(savePath));
		}
	}
	
	/**
	 * Drops records in failure, aborted or cancelling states. It collects them first and removes
	 * them in a second pass, so mApkList is not changed while being iterated. mApkList.remove is
	 * used, so their .apk files stay on disk.
	 */
	public void cleanUp() {
		KLog.d(TAG, "cleanup()");
		List<ApkData> abnormalItemList = new ArrayList<ApkData>();
		
		for(String packageName : mApkList) {
			ApkData data = mApkList.get(packageName);
			if(data != null){
				switch(data.state) {
					case DOWNLOAD_ERROR:
					case ABORTED:
					case INSTALL_ERROR:
					case ERROR:
					case CANCELLING:
						abnormalItemList.add(data);
						break;
				}
			}
		}
		
		for(ApkData data : abnormalItemList) {
			mApkList.remove(data.appInfo.getPackageName());
		}
	}
	
	/**
	 * Cancels everything and then sweeps the save directory again for .apk files that are not tied
	 * to a downloading or installing record.
	 */
	public void reset() {
		KLog.d(TAG, "reset()");
		cancelAll();

		String savePath = mDlHelper.getSavePath();
		if(savePath!=null) {
			deleteApkFiles(new File(savePath));
		}
	}
	
	
	/* ------------------------------------------------------------
	 * for Downloader
	 * ------------------------------------------------------------ */
	private ApkDownloader.EventListener mDownloaderEventListener =
			new ApkDownloader.EventListener() {
		// Starts the download that startDownload had to put off while the downloader was being set
		// up. A CriticalException here is swallowed, and the pending record is cleared whether or
		// not it started.
		public void onReady() {
			KLog.d(TAG, " mDownloaderEventListener.onReady()");
			if(mAutoDownloadApk!=null) {
				try {
					KLog.d(TAG, " mDownloaderEventListener.onReady() / startDownload()");
					startDownload(mAutoDownloadApk);
				} catch(CriticalException e) {
					
				}
				mAutoDownloadApk = null;
			}
		}

		// The downloader has become unusable, so it is released and dropped; the next
		// startDownload creates and initializes a new one.
		public void onUnready() {
			KLog.d(TAG, " mDownloaderEventListener.onUnready()");
			if(mDownloader!=null && context!=null) {
				mDownloader.release(context);
			}
			mDownloader = null;
		}

		// Stores the id the downloader assigned; that id names the saved file <id>.apk and is used
		// as the notification id.
		public void onPreDownload(String packageName, String appName, int id) {
			KLog.d(TAG, " mDownloaderEventListener.onPreDownload()");
			ApkData data = getApkData(packageName);
			if(data != null) {
				data.id = id;
				KLog.d(TAG, " mDownloaderEventListener.onPreDownload() / id : " + String.valueOf(id) +
							" / appName : " + appName);
			}
		}

		public void onProgress(String packageName, String appName, 
							   int downloadSize, int totalSize) {
			KLog.d(TAG, " mDownloaderEventListener.onProgress()");
			ApkData data = mApkList.get(packageName);
			if(data != null) {
				
				// The plus sign binds tighter than the shift, so sizes are rounded up to whole KB:
				// 1500 bytes gives 2523 >> 10 = 2, 1024 gives 1, and 0 gives 0. Progress
				// notifications carry no ticker text.
				String msg = context.getString(R.string.svc_downloading) + (downloadSize + 1023 >> 10) + "/ "
						+ (totalSize + 1023 >> 10) + " KB";
				sendNotification(data, appName, msg , false);
				
				// The sizes are stored after the notification is sent, so the icon test in
				// sendNotification sees the sizes from the previous progress call.
				data.downloadSize = downloadSize;
				data.totalSize = totalSize;
			}
			
			if(listener!=null) {
				KLog.d(TAG, " mDownloaderEventListener.onProgress() / calling onProgress()");
				listener.onProgress(packageName, appName, downloadSize, totalSize);
			}

			postProgressEvent(packageName, appName, downloadSize, totalSize);
		}

		// Handles a completed transfer in order: verify the hash of a resumed download, notify,
		// hand a content copy to listeners, finish download-only records, then install
		// automatically when the installer supports silent mode.
		public void onDownloaded(String packageName, String appName, int id) {
			KLog.d(TAG, " mDownloaderEventListener.onDownloaded()");
			
			ApkData data = getApkData(packageName);
			if(data != null) {
				
				// checkDownloadedBinaryHash returns true when no resume data exists for the
				// application. On a mismatch the resume data and its file are deleted, the record
				// becomes INSTALL_ERROR, the queue moves on, and the method returns before any
				// onDownloaded event.
				if(!checkDownloadedBinaryHash(data.appInfo.getApplicationId(), data.id)) {
					deleteAbortData();
					
					String msg = context.getString(R.string.service_ticker_download_error, appName);
					sendNotification(data, appName, msg, true);

					// UIに反映
					data.message = context.getString(R.string.service_text_download_error);
					data.state = InstallState.INSTALL_ERROR;
					data.displayProgress = true;
					if(listener!=null) {
						KLog.d(TAG, "apkファイルのハッシュ値が一致していません。");
						listener.onError(packageName, appName, ERROR_CODE_INSTALLER_UNKNOWN, null);
					}
					postErrorEvent(packageName, appName, ERROR_CODE_INSTALLER_UNKNOWN, "");
					removeActiveDownload(data);
					downloadNext();
					
					return;
				} else {
					String msg = context.getString(R.string.service_ticker_donwloaded, appName);
					sendNotification(data, appName, msg , true);
					KLog.d(TAG, " mDownloaderEventListener.onDownloaded() sendNotification()./ appName : " + appName
							+ " / msg : " + msg);
					
					// UIに反映
					data.message = context.getString(R.string.service_text_donwloaded);
					data.displayProgress = true;

				}
			}
			File file = null;	
			// Listeners get a copy in the download-only directory when the record needs a content
			// URI; otherwise the file argument is null.
			if(data!=null && data.isNeedContentUri()){
				file = copyContentFile(data);
			}
			if(listener!=null) {
				KLog.d(TAG, "mDownloaderEventListener.onDownloaded() / listener isnot null");
				listener.onDownloaded(packageName, appName, file);
			}
			
			postDownloadedEvent(packageName, appName, file);

			if(null != data){
				// Download-only records end here: FINISHED, queue slot freed, record and
				// downloaded file removed, next queued download started, and no install.
				synchronized (data) {
					if(data.dlOnlyStatus == ApkData.DL_ONLY_STATUS.DL_ONLY){
						data.state = InstallState.FINISHED;
						
						removeActiveDownload(data);
						removeApkData(packageName);
						downloadNext();
						return;
					}
				}
			}
			
			// Without silent-mode support nothing is installed here; the record stays in DOWNLOAD
			// until install() is called.
			if(mInstaller.isSupportedSilentMode()) {
				KLog.d(TAG, "mDownloaderEventListener.onDownloaded() / silentMode is supported");
				try {
					KLog.d(TAG, "mDownloaderEventListener.onDownloaded() / startInstall.");
					startInstall(id, packageName, appName);
				} catch (UnmountExternalStrageException e) {
					KLog.e(TAG, "mDownloaderEventListener.onDownloaded() / UnmountExternalStrageException : "
							+ e.getMessage());
					
					if(listener!=null) {
						KLog.d(TAG, " mDownloaderEventListener.onDownloaded() / calling onError()");
						listener.onError(packageName, appName,
										 ERROR_CODE_INSTALLER_EXCEPTION,
										 UnmountExternalStrageException.class.getName());
					}
					postErrorEvent(packageName, appName, ERROR_CODE_INSTALLER_EXCEPTION,
							UnmountExternalStrageException.class.getName());
				} catch (InstallerDisabledException e) {
					KLog.e(TAG, "mDownloaderEventListener.onDownloaded() / InstallerDisabledException : "
							+ e.getMessage());
					
					// UIに反映
					data.message = context.getString(R.string.service_text_install_error);
					data.state = InstallState.INSTALL_ERROR;
					data.displayProgress = true;
					
					if(listener!=null) {
						KLog.d(TAG, " mDownloaderEventListener.onDownloaded() / calling onError()2");
						listener.onError(packageName, appName,
										 ERROR_CODE_INSTALLER_DISABLED, null);
					}
					postErrorEvent(packageName, appName, ERROR_CODE_INSTALLER_DISABLED, null);
					
					removeActiveDownload(data);
				}
			} 
		}

		// Frees the queue slot, records resume data unless removeNoti is set, starts the next
		// queued download and removes the notification. ABORTED records stay listed, a CANCELLING
		// record with a binary hash is dropped but its file is kept for resuming, and any other
		// record is removed with its file.
		public void onCanceled(String packageName, String appName,
							   boolean removeNoti) {
			KLog.d(TAG, "mDownloaderEventListener.onCanceled() / packageName : " + packageName
						+ " / appName : " + appName);
			ApkData data = mApkList.get(packageName);
			if(data != null){
				data.pkgName = packageName;
				removeActiveDownload(data);
 				createDownloadAbortData(data, removeNoti);
				downloadNext();

 				KLog.d(TAG, "mDownloaderEventListener.onCanceled() / callint removeNotification()");
				removeNotification(data);
				if(data.state != InstallState.ABORTED){
					if(data.state == InstallState.CANCELLING && !TextUtils.isEmpty(data.binaryHash)) {
						// 中断再開のためapkファイルは削除しない
						mApkList.remove(packageName);
					} else {
						KLog.d(TAG, "mDownloaderEventListener.onCanceled() / callint removeApkData()");
						removeApkData(packageName);
					}
				}
			}
			
			if(listener!=null) {
				KLog.d(TAG, " mDownloaderEventListener.onCancelled() / calling onCanceled()");
				listener.onCanceled(packageName, appName);
			}

			postCanceledEvent(packageName, appName);
		}

		// Resume data is written before the retry test, so a failed download can still be resumed
		// even when it is then retried with a new URL.
		public void onError(String packageName, String appName,
							int errorCode, String errorMessage,
							boolean removeNoti) {
			KLog.d(TAG, "mDownloaderEventListener.onError() / packageName : " + packageName
						+ " / appName : " + appName
				 		+ " / errorMessage : " + errorMessage);
			ApkData data = getApkData(packageName);
			if(data!=null){
				data.pkgName = packageName;
				createDownloadAbortData(data, removeNoti);

				// A retryable failure returns here: the record stays active and no error event is
				// sent until the retry itself fails.
				if(retryableError(data, errorCode, errorMessage)){
					retryQueuedDownload();
					return;
				}
				removeActiveDownload(data);
				downloadNext();
				
				data.message = context.getString(R.string.service_text_download_error);
				data.displayProgress = true;
				if(data.state==InstallState.DOWNLOAD){
					KLog.d(TAG, "mDownloaderEventListener.onError() / org error is DOWNLOAD");
					data.state=InstallState.DOWNLOAD_ERROR;
				}
				// No error notification is shown when the message names
				// InsufficientStorageException.
				if (!InsufficientStorageException.class.getName().equals(errorMessage)) {
					String msg = context.getString(R.string.service_ticker_download_error, appName);
					sendNotification(data, appName, msg, true);
					KLog.d(TAG, "mDownloaderEventListener.onError() / notification : " + msg);
				}
				
			}
			
			// The code mapping runs only inside this block. When the bound listener is null or the
			// download is silent, the added listeners receive ERROR_CODE_DOWNLOADER_UNKNOWN
			// whatever errorCode was.
			int errCode = ERROR_CODE_DOWNLOADER_UNKNOWN;
			if(listener!=null && (data==null || !data.silent)) {
				switch(errorCode) {
					case ApkDownloadService.ERROR_CODE_EXCEPTION:
						KLog.d(TAG, "mDownloaderEventListener.onError() / errorCode : "
							   + "ERROR_CODE_DOWNLOADER_EXCEPTION");
						errCode = ERROR_CODE_DOWNLOADER_EXCEPTION;
						
						// The first record that fails with an exception is kept in
						// ActivityTopAndRecommends.downloadAbortData; later ones do not replace
						// it.
						if (ActivityTopAndRecommends.downloadAbortData == null) {
							ActivityTopAndRecommends.downloadAbortData = data;
						}
						break;
						
					case ApkDownloadService.ERROR_CODE_SERVER_RESPONSE:
						KLog.d(TAG, "mDownloaderEventListener.onError() / errorCode : "
							   + "ERROR_CODE_DOWNLOADER_SERVER_RESPONSE");
						errCode = ERROR_CODE_DOWNLOADER_SERVER_RESPONSE;
						break;
						
					case ApkDownloadService.ERROR_CODE_UNKNOWN:
						KLog.d(TAG, "mDownloaderEventListener.onError() / errorCode : "
							   + "ERROR_CODE_DOWNLOADER_UNKNOWN");
						break;
				}
				
				KLog.d(TAG, " mDownloaderEventListener.onError() / calling onError()");
				listener.onError(packageName, appName, errCode, errorMessage);
			}
			
			postErrorEvent(packageName, appName, errCode, errorMessage);
		}
	};

		/**
		 * Queue of queued downloads. The running one stays at index 0 and is mirrored in
		 * mActiveDlData until removeActiveDownload takes it out.
		 */
		private List<ApkData>	mDlQueue		= new ArrayList<ApkData>();
		private ApkData			mActiveDlData	= null;
		/**
		 * A null record only triggers downloadNext. Records with an empty package name or one
		 * already queued are ignored, so a package is never queued twice.
		 */
		private void putDownloadQueue(ApkData data) {
			if(null == data){
				downloadNext();
				return;
			}
			
			String packageName = data.appInfo.getPackageName();
			if(TextUtils.isEmpty(packageName)) return;
			
			for(ApkData d : mDlQueue) {
				if(packageName.equals(d.appInfo.getPackageName())) {
					return;
				}
			}
			
			mDlQueue.add(data);
			downloadNext();
		}
		/**
		 * Starts the head of the queue only when nothing is active. The head is not removed here,
		 * so findQueuedData and removeActiveDownload still find it.
		 */
		private synchronized void downloadNext() {
			if(null != mActiveDlData	) return;
			int size = mDlQueue.size();
			if(0 == size) return;
			mActiveDlData = mDlQueue.get(0);
			mDownloader.download(mActiveDlData.appInfo.getPackageName(),
								 mActiveDlData.appInfo.getApplicationName(),
								 mActiveDlData.url,
								 !TextUtils.isEmpty(mActiveDlData.binaryHash),
								 mActiveDlData.appInfo.getApplicationId(),
								 mActiveDlData.rootType,
								 mActiveDlData.dt);
		}

		/**
		 * Error details saved by retryableError so that restartResumedErrorProcess can replay them
		 * if the retry cannot get a new URL.
		 */
		private int mTemporaryErorrCode = 0;
		private String mTemporaryErrorMessage = null;
		/**
		 * Retries only the active, queued record that still has retries left. The message is
		 * parsed as the server's XML reply, and the failure counts as retryable only when the
		 * result code is 521 and one message equals the fixed text compared below. Parse failures
		 * count as not retryable.
		 */
		private synchronized boolean retryableError(ApkData data, int errorCode, String msg) {
			if (null == mActiveDlData) return false;
			if (mActiveDlData != data) return false;
			if (!mActiveDlData.isQueued || mActiveDlData.retryableCount==0) return false;
			if (TextUtils.isEmpty(msg)) return false;
			
			boolean retryable = false;
			
			try {
				XRoot ret = XMLParser.parseXml(msg);
				if (null == ret.result) return false;
				if (null == ret.result.messages || ret.result.messages.messages.size()==0) return false;

				int code = ret.result.code;
				if (code == 521) {
					List<String> messageList = ret.result.messages.messages;
					
					for(String m : messageList) {
						if ("ダウンロードURLの有効期限が切れました。ダウンロードをはじめからやり直してください。".equals(m)) {
							retryable = true;
						}
					}
				}
			} catch (AppException e) {
				e.printStackTrace();
				return false;
			}

			if (!retryable) return false;

			mTemporaryErorrCode = errorCode;
			mTemporaryErrorMessage = msg;
			
			return true;
		}
		
		/**
		 * Returns a waiting entry for the package; the active download and unknown packages both
		 * give null, so callers only ever get records that can safely leave the queue.
		 */
		private synchronized ApkData findQueuedData(String packageName) {
			for(ApkData d : mDlQueue) {
				if(packageName.equals(d.appInfo.getPackageName())) {
					if(d == mActiveDlData) {
						return null;
					}
					return d;
				}
			}
			return null;
		}
		
		/**
		 * Asks the server again through POST_APP_DOWNLOAD for a new download URL for the active
		 * record. On success the record gets the new url, hash, root type and dt, goes back to
		 * DOWNLOAD and the active slot is cleared. Because the record is still at the head of
		 * mDlQueue, downloadNext downloads it again. The count drops by one per request, so a
		 * record queued with 1 is retried once.
		 */
		private synchronized void retryQueuedDownload()
		{
			// 短い時間のみ有効なURLをもらうために取得しなおし
			
			ApplicationInfo appInfo = mActiveDlData.appInfo;
			TelegramPostAppDownload.LogicPrameterForPostAppDownload param =
					new TelegramPostAppDownload.LogicPrameterForPostAppDownload();
			param.isSilentMode = true;
			param.setApplicationId(appInfo.getApplicationId());
			param.setProvideTarget(appInfo.getProvideTarget());
			param.setReferer(mActiveDlData.refererId);
			param.setBackground(mActiveDlData.isBackground);
			param.isBgDomain = appInfo.isBgDomain();
			logicManager.setQueue(LogicType.POST_APP_DOWNLOAD,
								  new LogicCallback() {
				@Override
				public void taskEndCallback(LogicType type, LogicParameter p)
						throws AppException {
					String url = (String)p.get("url");
					String hash = (String)p.get("binary_hash");
					String rootType = (String) p.get("delivery_root_type");
					String dt = (String)p.get("dt");

					// No URL in the reply is treated like a cancelled request: the saved error is
					// reported instead.
					if (TextUtils.isEmpty(url)) {
						restartResumedErrorProcess();
						return;
					}

					// Locks the manager, the same monitor the synchronized queue methods use,
					// while the active record is updated and released.
					synchronized(ApkInstallManager.this) {
						mActiveDlData.url = url;
						mActiveDlData.binaryHash = hash;
						mActiveDlData.state = InstallState.DOWNLOAD;
						mActiveDlData.rootType = rootType;
						mActiveDlData.dt = dt;
						mActiveDlData = null;
					}
					downloadNext();
				}

				@Override
				public void taskCancelCallback(LogicType type, LogicParameter p) {
					restartResumedErrorProcess();
				}}, param);
			logicManager.startQueue();
			
			mActiveDlData.retryableCount--;
		}

		/**
		 * Replays the saved error through the downloader listener. retryableCount is already 0
		 * after the single retry, so retryableError rejects it this time and the error is reported
		 * normally.
		 */
		private synchronized void restartResumedErrorProcess()
		{
			if (null == mActiveDlData) return;
			
			mDownloaderEventListener.onError(mActiveDlData.appInfo.getPackageName(),
										mActiveDlData.appInfo.getApplicationName(),
										mTemporaryErorrCode,
										mTemporaryErrorMessage,
										false); 
		}
		
		/**
		 * Frees the queue slot only when data is the active download; for any other record,
		 * including one started directly with start, nothing changes.
		 */
		private synchronized void removeActiveDownload(ApkData data)
		{
			if(null == mActiveDlData) return;
			if(mActiveDlData != data) return;
			mDlQueue.remove(mActiveDlData);
			mActiveDlData = null;
		}
		
		/**
		 * Refuses to remove the active download, whose slot must be freed through
		 * removeActiveDownload.
		 */
		private synchronized boolean removeQueuedData(ApkData data)
		{
			if(mActiveDlData == data) return false;
			return mDlQueue.remove(data);
		}
		
		
	/* ------------------------------------------------------------
	 * for Installer
	 * ------------------------------------------------------------ */
	private class RestartableStatusListener implements ApkInstaller.StatusListener {
		private int id								= 0;
		private String packageName					= null;
		private String appName						= null;
		private int uninstallId						= 0;
		private ApplicationInfo uninstallAppInfo	= null;
		
		public void setInterruptedInstallationInfo(int id, String packageName,
												   String appName) {
			this.id			= id;
			this.packageName= packageName;
			this.appName	= appName;
		}

		public void setInterruptedUninstallationInfo(int id,
													 ApplicationInfo appInfo) {
			uninstallId			= id;
			uninstallAppInfo	= appInfo;
		}
		
		public void onReady() {
			if((id!=0) && (packageName!=null) && (appName!=null)) {
				try {
					startInstall(id, packageName, appName);
				} catch (UnmountExternalStrageException e) {
					if(listener!=null) {
						listener.onError(packageName, appName,
										 ERROR_CODE_INSTALLER_EXCEPTION,
									     UnmountExternalStrageException.class.getName());
					}
					postErrorEvent(packageName, appName,
							ERROR_CODE_INSTALLER_EXCEPTION,
							UnmountExternalStrageException.class.getName());
				} catch (InstallerDisabledException e) {
					// Replay runs outside any caller, so a disabled installer is reported here by
					// marking the record INSTALL_ERROR and firing error events.
					ApkData data = getApkData(packageName);
					data.message = context.getString(R.string.service_text_install_error);
					data.state = InstallState.INSTALL_ERROR;
					data.displayProgress = true;
					
					if(listener!=null) {
						KLog.d(TAG, "setInterruptedUninstallationInfo.onReady() / calling onError ");
						listener.onError(packageName, appName,
										 ERROR_CODE_INSTALLER_DISABLED, null);
					}
					postErrorEvent(packageName, appName,
					 		ERROR_CODE_INSTALLER_DISABLED, null);
				}
			}
			
			id				= 0;
			packageName		= null;
			appName			= null;
			
			if((uninstallId!=0) && (uninstallAppInfo!=null)) {
				try {
					KLog.d(TAG, "setInterruptedUninstallationInfo.onReady() / calling startUninstall()");
					startUninstall(uninstallId, uninstallAppInfo);
				} catch (InstallerDisabledException e) {
					// A failed replayed uninstall is dropped from uninstallingApk so it is not
					// waited on.
					uninstallingApk.remove(uninstallAppInfo.getPackageName());
					
					if(listener!=null) {
						KLog.d(TAG, "setInterruptedUninstallationInfo.onReady() / calling onError()");
						listener.onError(uninstallAppInfo.getPackageName(),
										 uninstallAppInfo.getApplicationName(),
										 ERROR_CODE_INSTALLER_DISABLED, null);
					}
					postErrorEvent(uninstallAppInfo.getPackageName(),
							uninstallAppInfo.getApplicationName(),
					 		ERROR_CODE_INSTALLER_DISABLED, null);
				}
			}

			uninstallId			= 0;
			uninstallAppInfo	= null;
		}

		public void onUnready() {
		}
	}
	
	/**
	 * Finishes a successful first install in two server steps that share this callback. The
	 * CHECK_PAC_APP result completes the record, and GET_DL_RESULT, if queued, sends the final
	 * onFinish. End and cancel are handled the same way, so onFinish is sent even when a request
	 * is cancelled.
	 */
	private class FinishInstallTelegramCallback implements LogicCallback {
		int resultCode = 0;
		String packageName = null;
		String tmpApplicationName = null;
		FinishInstallTelegramCallback(int code, String packageName) {
			super();
			this.resultCode = code;
			this.packageName = packageName;
		}
		
		@Override
		public void taskCancelCallback(LogicType type, LogicParameter p) {
			finishInstall(type, p);
		}
		@Override
		public void taskEndCallback(LogicType type, LogicParameter p) throws AppException {
			finishInstall(type, p);
		}

		void finishInstall(LogicType type, LogicParameter p){
			if(type == LogicType.CHECK_PAC_APP){
				// After CHECK_PAC_APP: frees the queue slot, builds the result message, marks the
				// record FINISHED, notifies, deletes the apk and fires onInstalled. When both a
				// logic manager and a provide target exist it queues GET_DL_RESULT and puts off
				// onFinish; otherwise onFinish is sent now.
				if(packageName == null) return;
				ApkData data = mApkList.get(packageName);
				String msg = null;
				if(data!=null) {
					removeActiveDownload(data);
					downloadNext();
					KLog.d(TAG, "installEventListener.onInstallResult() / calling getInstallMessage()");
					msg = new InstallerMessages(context)
							  .getInstallMessage(resultCode,
									  	data.appInfo.getApplicationName(), data.easySettingFlag);
				}
				
				if(data==null) return;
				data.message = msg;
				data.displayProgress = true;
				data.state = InstallState.FINISHED;
				KLog.d(TAG, "installEventListener.onInstallResult() / notification : " + msg);
				sendNotification(data, data.appInfo.getApplicationName(), msg, true);
				
				String applicationName		= data.appInfo.getApplicationName();
                String provideTarget        = data.appInfo.getProvideTarget();
                String applicationId        = data.appInfo.getApplicationId();
                boolean bgDomain            = data.appInfo.isBgDomain();
				
				deleteApkFile(data.id);
				
				if(listener!=null) {
					KLog.d(TAG, "installEventListener.onInstallResult() / calling onInstalled()");
					listener.onInstalled(packageName, applicationName);
				}
				postInstalledEvent(packageName, applicationName);
				
				if (logicManager == null) {
					KLog.d(TAG, "installEventListener.onInstallResult / logicManager is null.");
				}
				if (provideTarget == null) {
					KLog.d(TAG, "installEventListener.onInstallResult / proviceTarget is null.");
				}
                if(logicManager!=null && provideTarget!=null) {
                    TelegramGetDownloadResult.LogicParameterForGetDownloadResult logicParam
                            = new TelegramGetDownloadResult.LogicParameterForGetDownloadResult();
                    logicParam.setApplicationId(applicationId);
                    logicParam.setProvideTarget(provideTarget);
                    logicParam.isBgDomain = bgDomain;
                    logicManager.setQueue(LogicType.GET_DL_RESULT, this, logicParam);
                    logicManager.startQueue();
					// Kept so that the GET_DL_RESULT step can report the application name after
					// the record may be gone.
					tmpApplicationName = applicationName;
                }else{
					if(listener!=null) {
						KLog.d(TAG, "installEventListener.onInstallResult() / calling onFinish()");
						listener.onFinish(packageName, applicationName, true);
					}
					postFinishEvent(packageName, applicationName, true);
					KLog.d(TAG, "installEventListener.onInstallResult() / end.");
				}
			}else if(type == LogicType.GET_DL_RESULT){
				if(listener!=null) {
					KLog.d(TAG, "installEventListener.onInstallResult() / calling onFinish()");
					listener.onFinish(packageName, tmpApplicationName, true);
				}
				postFinishEvent(packageName, tmpApplicationName, true);
				KLog.d(TAG, "installEventListener.onInstallResult() / end.");
			}
		}
		
	}

	/**
	 * startInstall and startUninstall cast this field to RestartableStatusListener, so it must
	 * keep that type.
	 */
	private ApkInstaller.StatusListener mInstallerStatusListener = new RestartableStatusListener();
	
	private ApkInstallerObserver installEventListener =
			new ApkInstallerObserver() {
		// Common cleanup first: resume data for the same application id is cleared, the queue slot
		// is freed and the localized result message built. The result code then decides between
		// the post-install server check, an install error that keeps the file, and a general
		// error.
		public void onInstallResult(int resultCode, String packageName) {
			KLog.d(TAG, "installEventListener.onInstallResult() / package : " + packageName
						+ " / resultCode : " + String.valueOf(resultCode));
			ApkData data = mApkList.get(packageName);
			String msg = null;
			if(data!=null) {
				data.pkgName = packageName;
				deleteAbortDataByAppId(data.appInfo.getApplicationId());
				removeActiveDownload(data);
				downloadNext();
				KLog.d(TAG, "installEventListener.onInstallResult() / calling getInstallMessage()");
				msg = new InstallerMessages(context)
						  .getInstallMessage(resultCode,
									data.appInfo.getApplicationName(), data.easySettingFlag);
			}
			
			switch(resultCode) {
				case ApkInstaller.INSTALL_SUCCEEDED: {
					KLog.d(TAG, "installEventListener.onInstallResult() / INSTALL_SUCCEEDED start CHECK_PAC_APP");
					if(data==null) break;
					LogicParameter  param = new LogicParameter();
					param.isSilentMode = true;
					param.isBgDomain = data.appInfo.isBgDomain();
					param.put("KEY_PAC_APP_INSTALLED", true);
					// Success is not final here; FinishInstallTelegramCallback completes the
					// record once CHECK_PAC_APP returns.
					logicManager.interruptStart(LogicType.CHECK_PAC_APP, new FinishInstallTelegramCallback(resultCode, packageName), param);
					logicManager.startQueue();
					break;
				}
				
				// Storage failures keep the downloaded file and use INSTALL_ERROR, so restart can
				// retry the install from it once space is freed.
				case ApkInstaller.INSTALL_FAILED_INSUFFICIENT_STORAGE: {
					data.message = msg;
					data.state = InstallState.INSTALL_ERROR;
					data.displayProgress = true;
					if (ActivityTopAndRecommends.downloadAbortData == null) {
						ActivityTopAndRecommends.downloadAbortData = data;
					}
					sendNotification(data, data.appInfo.getApplicationName(),
									 msg, true);
					
					if(listener!=null) {
						KLog.d(TAG, "installEventListener.onInstallResult() / calling onError()");
						listener.onError(packageName, data.appInfo.getApplicationName(),
										 ERROR_CODE_INSTALLER_RESULT,
										 "Install failed insufficient storage");
					}
					postErrorEvent(packageName, data.appInfo.getApplicationName(),
							ERROR_CODE_INSTALLER_RESULT,
							"Install failed insufficient storage");
					
					KLog.e(TAG, "installEventListener.onInstallResult() / " +
								"INSTALL_FAILED_INSUFFICIENT_STORAGE");
					break;
				}

				// Any other result moves the record to ERROR and deletes its file; restart does
				// nothing for ERROR.
				default: {
					data.message = msg;
					data.state = InstallState.ERROR;
					data.displayProgress = true;
					if (ActivityTopAndRecommends.downloadAbortData == null) {
						ActivityTopAndRecommends.downloadAbortData = data;
					}
					sendNotification(data, data.appInfo.getApplicationName(),
									 msg, true);
					
					if(listener!=null) {
						KLog.d(TAG, "installEventListener.onInstallResult() / calling onError() / default");
						listener.onError(packageName, data.appInfo.getApplicationName(),
										 ERROR_CODE_INSTALLER_RESULT, null);
					}
					postErrorEvent(packageName, data.appInfo.getApplicationName(),
							ERROR_CODE_INSTALLER_RESULT, null);
					
					deleteApkFile(data.id);
					
					KLog.e(TAG, "installEventListener.onInstallResult() / ERROR");
					break;
				}
			}
		}

		// Result of updating an installed package. Unlike a first install, success is completed
		// here at once: there is no CHECK_PAC_APP step, and GET_DL_RESULT is queued without a
		// callback.
		public void onUpdateResult(int resultCode, String packageName) {
			KLog.d(TAG, "installEventListener.onUpdateResult() / package : " + packageName +
						" / resultCode : " + String.valueOf(resultCode));
			
			ApkData data = mApkList.get(packageName);
			String msg = null;
			String appName = null;
			if(data!=null) {
				deleteAbortDataByAppId(data.appInfo.getApplicationId());
				removeActiveDownload(data);
				downloadNext();
				KLog.d(TAG, "installEventListener.onUpdateResult() / calling getInstallMessage()");
				msg = new InstallerMessages(context)
						  .getInstallMessage(resultCode,
									data.appInfo.getApplicationName(), data.easySettingFlag);
			}
			
			switch(resultCode) {
				case ApkInstaller.INSTALL_SUCCEEDED: {
					KLog.d(TAG, "installEventListener.onUpdateResult() / INSTALL_SUCCEEDED do nothing");
					
					// UIに反映
					data.message = msg;
					data.displayProgress = true;
					data.state = InstallState.FINISHED;
					// For a stub install the installer's own message stays; a real update gets the
					// updated ticker text instead.
					if(!data.isStubInstall) {
						msg = context.getString(R.string.service_ticker_updated, data.appInfo.getApplicationName());
					}
					sendNotification(data, data.appInfo.getApplicationName(), msg, true);
					
					KLog.d(TAG, "installEventListener.onUpdateResult() / notification : " + msg);
					
					appName = data.appInfo.getApplicationName();
                    String provideTarget = data.appInfo.getProvideTarget();
                    String applicationId = data.appInfo.getApplicationId();
                    boolean bgDomain = data.appInfo.isBgDomain();
					
					deleteApkFile(data.id);
					
					if(listener!=null) {
						KLog.d(TAG, "installEventListener.onUpdateResult() / calling onInstalled");
						listener.onInstalled(packageName, appName);
					}
					postInstalledEvent(packageName, appName);
					
                    if (logicManager == null) {
                        KLog.d(TAG, "installEventListener.onUpdateResult / logicManager is null.");
                    }
                    if (provideTarget == null) {
                        KLog.d(TAG, "installEventListener.onUpdateResult / proviceTarget is null.");
                    }
                    if(logicManager!=null && provideTarget!=null) {
                        KLog.d(TAG, "installEventListener.onUpdateResult() / calling GET_DL_RESULT");
                        TelegramGetDownloadResult.LogicParameterForGetDownloadResult logicParam
                                = new TelegramGetDownloadResult.LogicParameterForGetDownloadResult();
                        logicParam.setApplicationId(applicationId);
                        logicParam.setProvideTarget(provideTarget);
                        logicParam.isBgDomain = bgDomain;
                        logicManager.setQueue(LogicType.GET_DL_RESULT, null, logicParam);
                        logicManager.startQueue();
                    }
                    
                    // Silent records are dropped once updated; others stay as FINISHED until
                    // removeInstalledApkData.
                    if (data.silent) {
                    	mApkList.remove(packageName) ;
                    }
                    
					if(listener!=null) {
						listener.onFinish(packageName, appName, true);
					}
					postFinishEvent(packageName, appName, true);
					
					// When DataManager's package list really lost this package, the new list size
					// is stored as "myAppCount" and broadcast with action "update_app_count" to
					// CustomRadioButton.CountReceiver.
					if(DataManager.getInstance().removePackageNameList(packageName)) {
						SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = pref.edit();
						editor.putInt("myAppCount", 
								DataManager.getInstance().getPackageNameList().size());
						editor.commit();
						
						Intent intent = new Intent(context, CustomRadioButton.CountReceiver.class);
						intent.setAction("update_app_count");
						intent.putExtra("appCount",
								DataManager.getInstance().getPackageNameList().size());
						context.sendBroadcast(intent);
					}
					
					KLog.d(TAG, "installEventListener.onUpdateResult() / end.");
					
					break;
				}
				
				case ApkInstaller.INSTALL_FAILED_INSUFFICIENT_STORAGE: {
					
					data.message = msg;
					data.state = InstallState.INSTALL_ERROR;
					data.displayProgress = true;
					sendNotification(data, data.appInfo.getApplicationName(),
									 msg, true);
					
					if(listener!=null) {
						KLog.d(TAG, "installEventListener.onUpdateResult() / calling onError() / STORAGE");
						listener.onError(packageName, data.appInfo.getApplicationName(),
										 ERROR_CODE_INSTALLER_RESULT,
										 "Install failed insufficient storage");
					}
					postErrorEvent(packageName, data.appInfo.getApplicationName(),
							ERROR_CODE_INSTALLER_RESULT,
							"Install failed insufficient storage");
					
					KLog.e(TAG, "installEventListener.onUpdateResult() / " +
								"INSTALL_FAILED_INSUFFICIENT_STORAGE");
					break;
				}
				
				default: {
					
					data.message = msg;

					data.state = InstallState.ERROR;
					data.displayProgress = true;
					sendNotification(data, data.appInfo.getApplicationName(),
									 msg, true);

					if(listener!=null) {
						KLog.d(TAG, "installEventListener.onError()");
						listener.onError(packageName, data.appInfo.getApplicationName(),
										 ERROR_CODE_INSTALLER_RESULT, null);
					}
					postErrorEvent(packageName, data.appInfo.getApplicationName(),
							ERROR_CODE_INSTALLER_RESULT, null);
					KLog.d(TAG, "installEventListener.onUpdateResult() / ERROR");
					
					deleteApkFile(data.id);
					
					break;
				}
			}
		}

		// Results only count for packages started through startUninstall; other packages are
		// ignored. The record becomes FINISHED and is removed from uninstallingApk before any
		// event is sent.
		public void onUninstallResult(int resultCode, String packageName) {
			KLog.d(TAG, "installEventListener.onUninstallResult.");
			ApkData data = uninstallingApk.get(packageName);
			if(data!=null) {
				removeActiveDownload(data);
				downloadNext();
				String appName = data.appInfo.getApplicationName();
				data.state = InstallState.FINISHED;
				
				uninstallingApk.remove(packageName);
				if(listener!=null) {
					if(resultCode==ApkInstaller.DELETE_SUCCEEDED) {
						listener.onUninstalled(packageName, appName);
						KLog.d(TAG, "installEventListener.onUninstallResult. / DELETE_SUCCEEDED");
					}else{
						KLog.d(TAG, "installEventListener.onUninstallResult. / ERROR_CODE_INSTALLER_RESULT");
						listener.onError(packageName, appName, ERROR_CODE_INSTALLER_RESULT, null);
					}
				}
				
				if(resultCode==ApkInstaller.DELETE_SUCCEEDED) {
					postUninstalledEvent(packageName, appName);
				} else {
					postErrorEvent(packageName, appName, ERROR_CODE_INSTALLER_RESULT,
							null);
				}
			}
		}

		// A ContinuableException caused by DeadObjectException means the installer's remote
		// process died, so a new KddiInstaller is built and initialized whatever hasKddiInstaller
		// says. Afterwards the record, if any, moves to ERROR and its file is deleted.
		public void onError(String packageName, AppException exception) {
			KLog.d(TAG, "installEventListener.onError.");
			
			if(exception != null){
				if(exception instanceof ContinuableException){
					if(exception.getCause() instanceof DeadObjectException){
						KLog.d(TAG, "installEventListener.onError / Exception : " + exception.getMessage());
						try {
							mInstaller = new KddiInstaller();
							mInstaller.init(context, mInstallerStatusListener);
							mInstaller.setListener(installEventListener);
						}catch(Exception e){
							KLog.e(TAG, "installEventListener.onError installer.setListener()/ Exception : "
									+ e.getMessage());
							e.printStackTrace();
						}
					}
				}
			}
						
			ApkData data = mApkList.get(packageName);
			if(data!=null) {
				deleteAbortDataByAppId(data.appInfo.getApplicationId());
				removeActiveDownload(data);
				downloadNext();
				
				data.message = context.getString(R.string.service_text_install_error);
				data.state = InstallState.ERROR;
				data.displayProgress = true;
				sendNotification(data, data.appInfo.getApplicationName(),
								 data.appInfo.getApplicationName() + data.message,
								 true);
				
				KLog.d(TAG, "installEventListener.onError msg : " + data.message);
				
				if(listener!=null) {
					listener.onError(packageName, data.appInfo.getApplicationName(),
									 ERROR_CODE_INSTALLER_RESULT, null);
					
				}
				postErrorEvent(packageName, data.appInfo.getApplicationName(),
						ERROR_CODE_INSTALLER_RESULT, null);
				
				deleteApkFile(data.id);
			}
			KLog.d(TAG, "installEventListener.onError end.");
		}
	};



	/**
	 * Queued records go through putDownloadQueue and run one at a time; others go straight to the
	 * downloader alongside the queue. Without a downloader the record is parked in
	 * mAutoDownloadApk and a new downloader is set up, and onReady then starts it.
	 */
	private void startDownload(ApkData data) throws CriticalException {
		KLog.d(TAG, "startDownload()");

		// キューに入れるデータはダウンロードキュー経由で順に処理する。
		if(null != mDownloader) {
			KLog.d(TAG, "startDownload() / calling mDownloader.download()");
			data.state = InstallState.DOWNLOAD;
			if(data.isQueued){
				putDownloadQueue(data);
			}else{
				mDownloader.download(data.appInfo.getPackageName(),
									 data.appInfo.getApplicationName(),
									 data.url,
									 !TextUtils.isEmpty(data.binaryHash),
									 data.appInfo.getApplicationId(),
									 data.rootType,
									 data.dt);
			}
		} else {
			KLog.d(TAG, "startDownload() / no mDownloader");
			
			// for auto download.
			mAutoDownloadApk = data;
			
			if(context==null) {
				KLog.d(TAG, "startDownload() / no context");
				throw new CriticalException();
			}
			
			try {
				KLog.d(TAG, "startDownload() / calling initDownloader()");
				initDownloader(context);
			} catch(CriticalException e) {
				if(listener!=null) {
					KLog.d(TAG, "startDownload() / calling onError().");
					listener.onError(data.appInfo.getPackageName(),
									 data.appInfo.getApplicationName(),
									 ERROR_CODE_DOWNLOADER_INITIALIZE, null);
				}
				postErrorEvent(data.appInfo.getPackageName(),
						data.appInfo.getApplicationName(),
						ERROR_CODE_DOWNLOADER_INITIALIZE, null);
				throw e;
			}
		}
	}

	/**
	 * Installs the saved <id>.apk for the package. A missing record or save path is reported as
	 * ERROR_CODE_INSTALLER_INITIALIZE. An installer that is not ready is initialized and the
	 * request is parked in RestartableStatusListener, so onReady replays it and this call returns
	 * without installing. Copy protection is on only when the stored value is "1".
	 */
	private void startInstall(int id, String packageName, String appName)
			throws UnmountExternalStrageException,
				   InstallerDisabledException{
		KLog.d(TAG, "startInstall()");
		ApkData data = getApkData(packageName);

		if(data==null) {
			if(listener!=null) {
				KLog.d(TAG, " startInstall() / calling onError()");
				listener.onError(packageName, appName,
								 ERROR_CODE_INSTALLER_INITIALIZE, null);
			}
			postErrorEvent(packageName, appName,
					ERROR_CODE_INSTALLER_INITIALIZE, null);
			KLog.e(TAG, "startInstall() / apkData is null");
			return;
		}
		
		if(!mInstaller.isEnabled(context)){
			KLog.e(TAG, "startInstall() / mInstaller isnot Enabled");
			throw new InstallerDisabledException();
		}
		
		if(!mInstaller.isReady()) {
			try {
				KLog.d(TAG, " startInstall() / calling mInstaller.init()");
				((RestartableStatusListener)mInstallerStatusListener)
						.setInterruptedInstallationInfo(id, packageName, appName);
				mInstaller.init(context, mInstallerStatusListener);
			} catch (Exception e) {
				KLog.e(TAG, "startInstall() / cannot resume mInstaller / Exception : "
					   + e.getMessage());
				throw new InstallerDisabledException(e);
			}
			
			return;
		}
		
		if(!mDlHelper.enableDownloadDirectory()) {
			KLog.e(TAG, "startInstall() / downloaddirectory is disabled");
			throw new UnmountExternalStrageException();
		}

		String savePath = mDlHelper.getSavePath();
		if(savePath==null) {
			if(listener!=null) {
				KLog.d(TAG, " startInstall() / calling onError() / savePath");
				listener.onError(packageName, appName,
								 ERROR_CODE_INSTALLER_INITIALIZE, null);
			}
			postErrorEvent(packageName, appName,
					ERROR_CODE_INSTALLER_INITIALIZE, null);
			KLog.e(TAG, "startInstall() / savePath is null");
			return;
		}
		
		// The location setting and the record's installLocation are applied before the installer
		// runs.
		mInstaller.setInstallLocationSetting(InstallLocationSetting.load(context));
		ApkFile file	= new ApkFile(savePath, String.valueOf(id) + ".apk");
		file.setInstallLocation(data.installLocation);
		
		// The choice between update and first install is based on whether the package, or its
		// stub, is already on the device.
		boolean installed = packageManager.existsPackageWithStub(packageName, false);
		data.isStubInstall = packageManager.isStubAppInstalled(packageName);
		// Only with KddiInstaller does the record move to INSTALL and get an installing message
		// and onPreInstall events; DefaultInstaller is called without any state change.
		if(hasKddiInstaller) {
			KLog.d(TAG, "startInstall() / hasKddiInstller");

			data.state = InstallState.INSTALL;
			data.message = context.getString(R.string.svc_installing);
			data.displayProgress = true;
			
			if(listener!=null) {
				listener.onPreInstall(packageName, appName);
			}
			postPreInstallEvent(packageName, appName);
			KLog.d(TAG, "startInstall() / onPreInstall");
		
			String msg;
			// A fresh install or a stub replacement gets a ticker; an update of a real app shows
			// its notification without one.
			if(data.isStubInstall || !installed) {
				KLog.d(TAG, "startInstall() / notify installing");
				msg = context.getString(R.string.service_installing);
				sendNotification(data, appName, msg, true);
			} else {
				KLog.d(TAG, "startInstall() / notify updating");
				msg = context.getString(R.string.service_updating);
				sendNotification(data, appName, msg, false);
			}
		
			if (installed) {
				KLog.d(TAG, "startInstall() / installed");
				mInstaller.updatePackage(packageName, file, "1".equals(data.copyProtection));
			} else {
				KLog.d(TAG, "startInstall() / not installed");
				mInstaller.installPackage(packageName, file, "1".equals(data.copyProtection));
			}
			
		} else {
			KLog.d(TAG, "startInstall() / no KddiInstller");
			if(installed) {
				KLog.d(TAG, "startInstall() / installed");
				mInstaller.updatePackage(packageName, file, "1".equals(data.copyProtection));
			} else {
				KLog.d(TAG, "startInstall() / not installed");
				mInstaller.installPackage(packageName, file, "1".equals(data.copyProtection));
			}
		}
	}
	
	/**
	 * Same deferral as startInstall while the installer is not ready. The uninstall record is kept
	 * only in uninstallingApk, never in mApkList.
	 */
	public void startUninstall(int id, ApplicationInfo appInfo)
			throws InstallerDisabledException {
		KLog.d(TAG, "startUninstall");
		if(!mInstaller.isReady()) {
			try {
				((RestartableStatusListener)mInstallerStatusListener)
					.setInterruptedUninstallationInfo(id, appInfo);
				mInstaller.init(context, mInstallerStatusListener);
			} catch (Exception e) {
				throw new InstallerDisabledException(e);
			}
			KLog.d(TAG, "startInstall() / not ready");
			return;
		}
		
		ApkData data					= new ApkData();
		data.id							= id;
		data.appInfo					= appInfo;
		data.message					= context.getString(R.string.service_text_uninstalling);
		data.state						= InstallState.UNINSTALL;
		
		uninstallingApk.put(appInfo.getPackageName(), data);
		
		KLog.d(TAG, "startUninstall() / start");
		mInstaller.uninstallPackage(appInfo.getPackageName());
	}
	
	/**
	 * Releases resources 2000 ms later on the calling thread's looper, so the caller's thread must
	 * have one.
	 */
	public void clearAll() {
		new Handler(Looper.myLooper()).postDelayed(new Runnable(){
			@Override
			public void run() {
				KLog.d(TAG, "clearAll()");
				delayClearAll();
			}}, 2000);
	}

	/**
	 * Only the last holder releases. For example, after two init calls the first clearAll brings
	 * refCount to 1 and returns, and the second brings it to 0 and cancels, unbinds and releases
	 * everything.
	 */
	private void delayClearAll() {
		synchronized(this) {
			if(--refCount>0) return;
		}
		
		cancelAll();
		
		KLog.d(TAG, "delayClearAll() / unbind()");
		unbind();
		
		if(mDownloader !=null) {
			mDownloader.release(context);
			mDownloader	= null;
		}
		
		if(mInstaller!=null) {
			try {
				KLog.d(TAG, "delayClearAll() / mInstaller.release()");
				mInstaller.release(context);
				mInstaller	= null;
			} catch(Exception e) {}
		}
		context = context2nd;
	}
	
	
	/**
	 * Cancels the notification whose id is the record's id, fetching the NotificationManager on
	 * first use.
	 */
	private void removeNotification(ApkData data)
	{
		KLog.d(TAG, "removeNotification()");
		if(notificationManager == null){
			notificationManager = (NotificationManager)context.getSystemService(
					               Context.NOTIFICATION_SERVICE);
		}
		
	 notificationManager.cancel(data.id);
	}
	
	
	/**
	 * Shows or replaces the notification for a record, using its id, so each record has a single
	 * notification. Backup records and null arguments are skipped. The icon follows the state:
	 * error icon for failure states, download icon while running or installing, done icon when
	 * finished or fully downloaded. The notification cancels itself when tapped.
	 */
	private void sendNotification(ApkData data,
								  String appName, String message, boolean ticker) {
		KLog.d(TAG, "sendNotification()");
		if(data==null || appName==null || message==null) return;
		if(data.isBackup) return;
		
		KLog.d(TAG, "sendNotification() / title : " + appName + " / text : " + message
					+ " / ticker : " + String.valueOf(ticker));
				
		Notification notification = new Notification();
		int icon = R.drawable.market_icon_notify;
		
		switch(data.state) {
			case DOWNLOAD_ERROR:
			case INSTALL_ERROR:
			case ERROR:
			case ABORTED:
			case CANCELLING:
				icon = android.R.drawable.stat_notify_error;
				break;

			case DOWNLOAD:
				if((0<data.downloadSize) && (data.downloadSize==data.totalSize)) {
					icon = R.drawable.stat_notify_done;
				} else {
					icon = android.R.drawable.stat_sys_download;
				}
				break;
				
			case INSTALL:
				icon = android.R.drawable.stat_sys_download;
				break;
				
			case FINISHED:
				icon = R.drawable.stat_notify_done;
				break;
				
			default:
				break;
		}
		
		if (ticker) {
			notification.tickerText = message;
		}
		notification.when = System.currentTimeMillis();
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		
        PendingIntent contentIntent = null;
        if (data.easySettingFlag) {
        	KLog.d(TAG, "sendNotification() from EasySetting App");
        	contentIntent = pendingIntentFromEasySetting(data);
        } else {
        	contentIntent = pendingIntent(data);
        }
        
        Notification info = NotificationBuilderUtilWrapper.createNotificationInfo(context, 
                                                                         appName, 
                                                                         message, 
                                                                         contentIntent,
                                                                         notification,
                                                                         icon,
                                                                         null);
		if(notificationManager==null) {
			notificationManager =
					(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		}
				
		int id = (data != null) ? data.id : 100;
		notificationManager.notify(id, info);
	}
	
	/**
	 * A finished record opens the installed app's main activity, or the my-apps view when it has
	 * none; any other state opens the application detail view.
	 */
	private PendingIntent pendingIntent(ApkData data) {
		Intent intent = null;
		
		if(data!=null) {
			switch(data.state) {
			case FINISHED:
				intent = packageManager.getMainActivityIntent(
											data.appInfo.getPackageName());
				if(intent != null){
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                } else {
                    intent = getIntentForViewMyAppli();
                }
				break;
				
            default:
			    intent = getIntentForViewDetail(data);
                break;
			}
		}
		
		// FLAG_CANCEL_CURRENT replaces an earlier matching PendingIntent so its stale extras are
		// not reused; FLAG_IMMUTABLE prevents senders from changing the intent.
		return PendingIntent.getActivity(context,
										 0,
										 intent,
										 PendingIntent.FLAG_CANCEL_CURRENT |
										 PendingIntent.FLAG_IMMUTABLE);
	}
	
	/**
	 * Variant for records started from the easy-setting flow; unfinished records open the restore
	 * selection screen or the shortcut app list instead of the detail view.
	 */
	private PendingIntent pendingIntentFromEasySetting(ApkData data) {
		Intent intent = null;
		
		if(data!=null) {
			switch(data.state) {
			case FINISHED:
				intent = packageManager.getMainActivityIntent(
											data.appInfo.getPackageName());
				if(intent != null){
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                } else {
                    intent = getIntentForViewMyAppli();
                }
				break;
				
            default:
            	if (data.isAppRestore) {
            		// EasySetting > DownloadRestoreAppSelectionActivity
            		intent = getIntentForViewAppRestore();
            	} else {
            		// ActivityShortcutAppList
        			intent = getIntentForViewShortCutAppList();
            	}
			    
                break;
			}
		}
		
		return PendingIntent.getActivity(context,
										 0,
										 intent,
										 PendingIntent.FLAG_CANCEL_CURRENT |
										 PendingIntent.FLAG_IMMUTABLE);
	}
	
	
	/**
	 * Also sets DataManager's detail type as a side effect: "bu" when the bu flag is "1" (case
	 * ignored), "general" otherwise. The view URI carries the application id, the notification
	 * referer and the provide target.
	 */
	private Intent getIntentForViewDetail(ApkData data) {
		String applicationId = data.appInfo.getApplicationId();
        String referer = context.getString(R.string.referer_id_notification);
        String provideTarget = data.appInfo.getProvideTarget();
        if(DataManager.getInstance().getBuFlag().equalsIgnoreCase("1")) {
        	DataManager.getInstance().setDetailType("bu");
        } else {
        	DataManager.getInstance().setDetailType("general");
        }

        String uri = "auonemkt://details" + "?id=" + applicationId +
                "&referer=" + referer + "&provide_target=" + provideTarget;
        Uri aUri = Uri.parse(uri);
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, aUri);
        viewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return viewIntent;
	}
	
	private Intent getIntentForViewMyAppli() {
	    String uri = "auonemkt://myappli";
	    Uri aUri = Uri.parse(uri);
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, aUri);
        viewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return viewIntent;
	}
	
	/**
	 * Without a context an empty Intent is returned.
	 */
	private Intent getIntentForViewShortCutAppList() {
		if (context != null) {
			Intent intent = new Intent(context, ActivityShortcutAppList.class);
			intent.putExtra("KEY_CALL_STATE", 2);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			return intent;
		}
		
	    return new Intent();
	}
	
	private Intent getIntentForViewAppRestore() {
		Intent intent = new Intent();
		intent.setClassName("com.lanretix.market"
							, "com.lanretix.market.easysetting.DownloadRestoreAppSelectionActivity");
		
		intent.putExtra("KEY_IS_NOTIFICATION_CALL", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	/**
	 * Accepts names ending in ".apk" with at least one character before the extension.
	 */
	private class ApkFileFilter implements FilenameFilter {
		private final Pattern pattern = Pattern.compile(".+\\.apk$");
		
		public boolean accept(File dir, String filename) {
			KLog.d(TAG, "ApkFileFilter.accept()");
			return pattern.matcher(filename).matches();
		}
	}
	
	
	/**
	 * Deletes <id>.apk in the save directory; a missing file is ignored.
	 */
	public void deleteApkFile(int id) {
		KLog.d(TAG, "delayApkFile() / id : " + String.valueOf(id));
		String name		= String.valueOf(id) + ".apk";
		File file	= new File(mDlHelper.getSavePath(), name);
		
		if(file.exists()) {
			KLog.d(TAG, "delayApkFile() / calling delete()");
			file.delete();
		}
	}
	
	/**
	 * Only files whose base name parses as an int are considered. "12_34.apk" is skipped, while
	 * "1234.apk" is deleted unless a record with id 1234 is still downloading or installing.
	 */
	private void deleteApkFiles(File dir) {
		KLog.d(TAG, "mDownloaderEventListener.deleteApkFiles()");
		if(!dir.isDirectory()) {
			KLog.d(TAG, "delayApkFiles() / return.");
			return;
		}
		
		
		File[] files = dir.listFiles(new ApkFileFilter());
		for(File file : files) {
			int	dotIndex = file.getName().lastIndexOf('.');
			String	baseName = (dotIndex==-1)
								   ? file.getName()
								   : file.getName().substring(0, dotIndex);
			int id;
			try {
				id = Integer.parseInt(baseName);
			} catch (NumberFormatException e) {
				continue;
			}
			
			boolean isDelete = true;
			for(String packageName : mApkList) {
				ApkData data = mApkList.get(packageName);
				if((id==data.id) && (!data.state.isDeletable())) {
					isDelete = false;
					break;
				}
			}
			
			if(isDelete) {
				file.delete();
			}
		}
		KLog.d(TAG, "mDownloaderEventListener.deleteApkFiles() end.");
	}

	/**
	 * True while any record is downloading or installing.
	 */
	public boolean working() {
		KLog.d(TAG, "working()");
		for(String packageName : mApkList) {
			ApkData data = mApkList.get(packageName);
			if(data.state.working()) {
				KLog.d(TAG, "working() : true");
				return true;
			}
		}
		
		KLog.d(TAG, "working() : false");
		return false;
	}
	
	/**
	 * Collects finished records first and removes them in a second pass, which also deletes their
	 * files, so mApkList is not changed while being iterated.
	 */
	public void removeInstalledApkData() {
		KLog.d(TAG, "removeInstalledApkData()");
		List<String> packageNameList = new ArrayList<String>();
		
		for(String packageName : mApkList) {
			ApkData data = mApkList.get(packageName);
			if(data.state==InstallState.FINISHED) {
				packageNameList.add(packageName);
			}
		}
		
		for(String packageName : packageNameList) {
			removeApkData(packageName);
		}
	}

	/**
	 * Refreshes each record's local version code from the device, counting stub installs.
	 */
	public void updateLocalVersion() {
		for(String packageName : mApkList) {
			ApkData data = mApkList.get(packageName);
			
			if(data!=null && data.appInfo!=null) {
				data.appInfo.setLocalVersionCode(packageManager.getVersionCodeWithStub(data.appInfo.getPackageName()));
			}
		}
	}
	
	/**
	 * With no installer created yet the answer is true; otherwise the installer decides.
	 */
	public boolean isInstallerEnabled() {
		KLog.d(TAG, "isInstallerEnabled()");
		
		if(mInstaller!=null) {
			return mInstaller.isEnabled(context);
		}
		
		return true;
	}
	
	/**
	 * Keeps at most one resume entry. It does nothing when removeApkInfo is set or storage is
	 * short. An entry for the same application id is kept; one for another id is deleted first,
	 * along with its file.
	 */
	private void createDownloadAbortData(ApkData data, boolean removeApkInfo) {
		if (removeApkInfo) {
			return;
		}
		
		// まずはストレージ容量チェック
		if (KCheckUtil.checkEnoughSaveBinarySpace(context, 0.0) == false) {
			return;
		}
		
		boolean createInfo = true;
		DownloadAbortData abortData = getAbortData();
		
		if (!TextUtils.isEmpty(abortData.getApplicationId())) {
			// 既に中断情報を保持する場合
			if (abortData.getApplicationId().equals(data.appInfo.getApplicationId())) {
				createInfo = false;
			} else {
				deleteAbortData();
			}
		}
		
		if (createInfo) {
			createAbortData(data.appInfo.getApplicationId(),
					data.binaryHash,
					data.pkgName,
					data.totalSize);
		}
	}

	private DownloadAbortData getAbortData() {
		DownloadAbortManager manager = new DownloadAbortManager(context);
		return manager.getAbortData();
	}
	
	/**
	 * Deletes the file whose id is the hash code of the stored package name, then clears the
	 * stored resume data.
	 */
	public void deleteAbortData() {
		DownloadAbortManager manager = new DownloadAbortManager(context);
				
		String pkgName = manager.getAbortData().getPkgName();
		if (!TextUtils.isEmpty(pkgName)) {
			KLog.d("DL中断再開", "既に存在している中断apkファイルを削除します。パッケージ名:（" + pkgName + ")");
			getInstance().deleteApkFile(pkgName.hashCode());
		}
		
		manager.deleteAbortData();
	}

	/**
	 * Clears resume data only when it belongs to appId; an empty appId or another application's
	 * entry is left untouched.
	 */
	public void deleteAbortDataByAppId(String appId) {
		DownloadAbortManager manager = new DownloadAbortManager(context);
				
		DownloadAbortData data = manager.getAbortData();
		String pkgName = data.getPkgName();
		if (TextUtils.isEmpty(appId) || !appId.equals(data.getApplicationId())) {
			KLog.d("DL中断再開", "存在している中断情報、中断バイナリファイルはダウンロードしたファイルと異なるため削除しません。" +
							"ダウンロードアプリID=>(" + appId + "), 保存アプリID=>(" + data.getApplicationId() + ")");
			return;
		}
		
		if (!TextUtils.isEmpty(pkgName)) {
			KLog.d("DL中断再開", "既に存在している中断apkファイルを削除します。パッケージ名:（" + pkgName + ")");
			getInstance().deleteApkFile(pkgName.hashCode());
		}
		
		manager.deleteAbortDataIfSameId(appId);
	}

	/**
	 * Stores the resume entry with the current time in milliseconds.
	 */
	private boolean createAbortData(String applicationId, String binaryHash, String packageName, int totalSize) {
		DownloadAbortManager manager = new DownloadAbortManager(context);
		return manager.createAbortData(
					applicationId,
					binaryHash,
					System.currentTimeMillis(),
					packageName,
					totalSize);
	}
	
	/**
	 * Checks a resumed download against its saved hash. It returns true when no resume data exists
	 * for the application and false when the file is missing or cannot be read. Otherwise it
	 * builds an MD5 hex digest of <id>.apk and lets DownloadAbortManager compare it.
	 */
	private boolean checkDownloadedBinaryHash(String appId, int id) {
		KLog.beginProcess("ハッシュ値計算", "＜開始＞");
		// DL中断再開に関係ない場合（さらにダウンロードしたアプリ情報が存在しない場合
		DownloadAbortManager manager = new DownloadAbortManager(context);
		if (!manager.checkAvailableAbortData(appId)) {
			return true;
		}
		
		String fileName = id + ".apk";
		File targetFile = new File(mDlHelper.getSavePath(), fileName);
		if (!targetFile.exists()) {
			return false;
		}
		
		FileInputStream fis = null;
		StringBuffer buffer = new StringBuffer();
		try {
            fis = new FileInputStream(targetFile);
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] data = new byte[1024*16];
            int nread;
            // Reads in 16 KB blocks until read returns -1; a zero-length read is still passed to
            // update, which then adds nothing.
            while ((nread = fis.read(data, 0, data.length)) >= 0) {
                md.update(data, 0, nread);
            }
            byte[] digest = md.digest();
            for (int ii = 0; ii < digest.length; ii ++) {
            	// Each byte becomes two lowercase hex digits: 0x0a gives 10 < 16, so "0" + "a" =
            	// "0a", while 0xab gives "ab". A 16-byte MD5 digest becomes 32 characters.
            	if ((digest[ii]&0xff) < 16) {
            		buffer.append("0" + Integer.toHexString(digest[ii]&0xff));
            	} else {
            		buffer.append(Integer.toHexString(digest[ii]&0xff));
            	}
            }
            
        } catch (NoSuchAlgorithmException nsae) {
        	nsae.printStackTrace();
            return false;
        } catch (FileNotFoundException fnfe) {
        	fnfe.printStackTrace();
        	return false;
        } catch (IOException ioe) {
        	ioe.printStackTrace();
        	return false;
        } finally {
           try {
        	   if (fis!=null) {
        		   fis.close();
        	   }
           } catch(IOException ie) {
        	   ie.printStackTrace();
        	   return false;
           }
        }
        
        if (buffer.length() == 0) {
            return false;
        }
		
        KLog.endProcess("ハッシュ値計算", "＜終了＞");
        
        return manager.compareBinaryHash(appId, buffer.toString());
        
	}
	
	/**
	 * Copies <id>.apk into the download-only directory as <id>_<current millis>.apk, so repeated
	 * copies do not collide. It returns null when the copy fails.
	 */
	private File copyContentFile(ApkData apk) {
		String fileName = apk.id + ".apk";
		String targetName = apk.id + "_" + System.currentTimeMillis() + ".apk";
		File targetFile = new File(mDlHelper.getSavePath(), fileName);
		File targetDir = DownloadHelper.getDlOnlyApkDir(context);
		if(!targetDir.exists()) {
			targetDir.mkdir();
		}
		
		if (!KFileUtil.copy(targetFile, targetDir, targetName)) return null;
		
		return new File(targetDir, targetName);
	}
	
	/**
	 * True when the bound listener is download-only or any added listener is not; the bound
	 * listener must be set before this is called.
	 */
	private boolean isInvokeInstall() {
		if(listener.isDlOnly()) {
			return true;
		}
		
		for(EventListener l : mListeners) {
			if(!l.isDlOnly()) {
				return true;
			}
		}
		
		return false;
	}
}
