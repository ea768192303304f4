/*
 * Queues install, update and uninstall requests and runs them strictly one at a time. Each request
 * goes either through a bound remote installer service or through the platform PackageInstaller
 * session API; the session API is used on Android P and later, or when the service package is not
 * installed. installPackage, updatePackage and uninstallPackage enqueue a request and call
 * startAction while holding this object's monitor. startAction moves the head of the queue into
 * runningInfo and dispatches it. Results come back through mIKddiInstallerCallback or
 * mPackageInstallerCallback into onInstalled, onUpdated or onDeleted, which report to the base
 * class and start the next queued request. init must run before any request, and release undoes
 * the binding.
 */
package com.lanretix.market.device;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.lanretix.android.packageinstaller.IKddiPackageInstaller;
import com.lanretix.android.packageinstaller.IKddiPackageInstallerCallback;
import com.lanretix.android.packageinstaller.PackageHelper;
import com.lanretix.market.App;
import com.lanretix.market.exception.ContinuableException;
import com.lanretix.market.service.ApkFile;
import com.lanretix.market.util.InstallUtil;
import com.lanretix.market.util.KFileUtil;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KPackageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reports readiness and results through the ApkInstaller hooks ready(), unready(), callOnInstall,
 * callOnUpdate, callOnUninstall and callOnError. The entry methods and the service callbacks touch
 * queue and runningInfo only while holding this instance's monitor.
 */
public class KddiInstaller extends ApkInstaller
{
	/**
	 * The installer service package; used to bind, to read its version code and to check whether
	 * it is installed or enabled.
	 */
	public final static String PACKAGE = "com.lanretix.android.packageinstaller";

	private final static boolean ENABLE_PACKAGE_MANAGER_INSTALL = true;
	/**
	 * Shared by the install and uninstall PendingIntents. With FLAG_CANCEL_CURRENT, each new
	 * request replaces any earlier pending broadcast with the same code.
	 */
	private static final int PACKAGE_INSTALLER_REQUEST_CODE = 20000;


	/**
	 * Must match a FileProvider authority declared for this app, or FileProvider.getUriForFile
	 * throws IllegalArgumentException, which startAction catches.
	 */
	private static final String FILE_PROVIDER_AUTHOTITY = "com.lanretix.market";

	public enum InstallAction
	{
		INSTALL,UPDATE,UNINSTALL
	}

	/**
	 * One queued request plus its retry state. The same instance is requeued on retry, so
	 * retryCount survives between attempts.
	 */
	private static class ApkInstallInfo
	{
		public final InstallAction action;
		public final String packageName;
		public final File file;
		public final boolean enableCopy;
		/**
		 * Set only on the PackageInstaller path, and deleted in onResult once the matching result
		 * arrives.
		 */
		public File cacheDirCopyFile;
		
		/**
		 * Recomputed by getInstallationFlag on every attempt, together with retryableErrorCodes.
		 */
		private boolean retryable;
		public int[] retryableErrorCodes;
		public int retryCount;
		
		public ApkInstallInfo(InstallAction action,String packageName,File file,boolean enableCopy)
		{
			this.action = action;
			this.packageName = packageName;
			this.file = file;
			this.enableCopy = enableCopy;
			this.retryable = false;
			this.retryableErrorCodes = null;
			this.retryCount = 0;
		}
		
		/**
		 * Allows a retry only on the first attempt, for a failing code found in
		 * retryableErrorCodes. Example: with the internal list {-9,-4}, code -9 at retryCount 0
		 * gives true; after retry() sets retryCount to 1, the same code gives false, so a request
		 * is retried at most once.
		 */
		public boolean retryableIfError(int code)
		{
			// 成功時はリトライしない
			if( code == 1 )
				return false;
			
			// リトライ不可
			if( !this.retryable )
				return false;
			
			// 一度もリトライしていない場合以外は、リトライしない
			if( retryCount != 0 )
				return false;
			
			int[] retrycodes = this.retryableErrorCodes;
			if( retrycodes == null || retrycodes.length == 0 )
				return false;
			
			for(int n : retrycodes)
				if( n == code )
					return true;
			
			return false;
		}
		
		/**
		 * Result codes that allow a retry after the first attempt chose location 0 (external list)
		 * or location 2 (internal list); compared against the code passed to onInstalled or
		 * onUpdated.
		 */
		static final int[] RETRYABLE_CODE_INSTALL_TO_EXTERNAL = new int[]{-4};
		static final int[] RETRYABLE_CODE_INSTALL_TO_INTERNAL = new int[]{-9,-4};
	}
	
	/**
	 * Service version at or above this value enables the location logic in getInstallationFlag.
	 * init also assigns it in PackageInstaller mode.
	 */
	private static final int MIN_VERSION_SUPPORT_EXTERNAL_INSTALLATION = 3;
	/**
	 * The retry sleep runs on the result-callback thread while the monitor is held, so enqueue
	 * calls block for this long.
	 */
	private static final int INSTALL_RETRY_SLEEP_MILLIS = 3 * 1000;
	
	/**
	 * FIFO of pending requests; retry() inserts at index 0 so a retried request runs before
	 * anything queued after it.
	 */
	private final List<ApkInstallInfo> queue = new ArrayList<ApkInstallInfo>();
	/**
	 * Non-null exactly while a request is in flight; startAction refuses to start another until a
	 * result handler or an error path clears it.
	 */
	private ApkInstallInfo runningInfo = null;

	private IKddiPackageInstaller mService = null;
	private ServiceConnection mServiceConnection = null;
	private Context mContext = null;
	// Packageのバージョンを保持する。<br>
	// インストールするときに、パッケージのパージョンによってインストールの方法が異なる。
	private int mVersionCode = 0;
	// PMインストールの初期化が終わったかどうかを判別するフラグ
	private boolean mIsPmInit = false;

	/**
	 * In PackageInstaller mode there is nothing to bind, so the installer becomes ready at once.
	 * Otherwise readiness waits for onServiceConnected, and a failed bindService throws to the
	 * caller.
	 */
	@Override
	protected void init(Context context) throws Exception
	{
		mContext = context.getApplicationContext();
		if( isUsePackageManager() )
		{
			mVersionCode = MIN_VERSION_SUPPORT_EXTERNAL_INSTALLATION;
			mIsPmInit = true;
			ready();
		}
		else
		{
			mServiceConnection = new ServiceConnection()
			{
				@Override
				public void onServiceDisconnected(ComponentName name)
				{
					// A lost connection fails the in-flight request with ContinuableException;
					// requests still queued stay queued until the next enqueue or result.
					synchronized (KddiInstaller.this)
					{
						if( runningInfo != null )
						{
							String packageName = (runningInfo != null)? runningInfo.packageName : null;
							runningInfo = null;
							callOnError(packageName, new ContinuableException());
						}
						mService = null;
					}
					unready();
				}
	
				@Override
				public void onServiceConnected(ComponentName name, IBinder service)
				{
					// Assigned outside the monitor; startAction reads mService to decide whether
					// the service path can run.
					mService = IKddiPackageInstaller.Stub.asInterface(service);
					
					ready();
				}
			};
			if( mService == null && !context.bindService(InstallUtil.createBindIntent(), mServiceConnection, Context.BIND_AUTO_CREATE) )
			{
				throw new Exception("Error - bindService()");
			}
			mVersionCode = new KPackageManager(context).getVersionCode(PACKAGE);
		}
	}

	/**
	 * In PackageInstaller mode no connection exists, so this only calls unready().
	 */
	@Override
	public void release(Context context)
	{
		if( mServiceConnection != null )
		{
			context.unbindService(mServiceConnection);
			mServiceConnection = null;
		}
		mService = null;
		unready();
	}

	@Override
	public void installPackage(String packageName,File file,boolean enableCopy)
	{
		// Holding the monitor makes the enqueue and the start one step relative to result
		// callbacks, which take the same lock.
		synchronized (this)
		{
			addInstallInfo(packageName, file, enableCopy);
			startAction();
		}
	}

	@Override
	public void updatePackage(String packageName,File file,boolean enableCopy)
	{
		synchronized (this)
		{
			addUpdateInfo(packageName, file, enableCopy);
			startAction();
		}
	}
	
	@Override
	public void uninstallPackage(String packageName)
	{
		synchronized (this)
		{
			addUninstallInfo(packageName);
			startAction();
		}
	}

	/**
	 * パッケージのインストールを実行する。
	 */
	private void startAction()
	{
		// Another request is in flight; the queued one is started later by onInstalled, onUpdated
		// or onDeleted.
		if (runningInfo != null)
		{
			return;
		}

		ApkInstallInfo info = queue.get(0);
		if( info == null )
		{
			queue.remove(0);
			return;
		}

		// runningInfo is set before dispatch so every failure path below can report its package
		// name and then clear it.
		runningInfo = info;
		queue.remove(0);

		try
		{
			// Service mode with no connection fails immediately instead of waiting for a bind.
			if (mService == null && !isUsePackageManager())
			{
				String packageName = (runningInfo != null)? runningInfo.packageName : null;
				runningInfo = null;
				callOnError(packageName, new ContinuableException());
				return;
			}

			switch (info.action)
			{
				case INSTALL:
				case UPDATE:
					Uri uri;
					// Called first for every install or update because it also resets the
					// request's retry flags for this attempt.
					int flag = getInstallationFlag(info);
					if (isUsePackageManager()) {
						// Cacheファイルにコピーする
						File copyFile = copyToCacheApk(info.file);
						// The session is written from the cache copy, not the original file; a
						// failed copy ends the request with an error.
						if (copyFile != null) {
							// インストール後、Cacheファイルを削除するため覚えておく
							info.cacheDirCopyFile = copyFile;
							// URIからCacheファイルを設定する。
							uri = Uri.fromFile(copyFile);
						} else {
							runningInfo = null;
							callOnError(info.packageName, new ContinuableException());
							return;
						}
					} else {
						// au One Marketのコンテントプロバイダ内に格納されているファイルのuri
						if(!isSupportingExternalStorage())
						{
							// Built from the file name only; this uri is used only on the pre-N
							// service calls below.
							uri = Uri.parse("content://auonemarket/" + info.file.getName());
						}
						else
						{
							// ファイルのパーミッションを変更し、ファイルのURIを渡す
							Runtime.getRuntime().exec("chmod 604 " + info.file.getAbsolutePath());
							// The chmod makes the file readable by other users so the installer
							// process can open it through the file URI.
							Thread.sleep(200); // パーミッション変更の完了を待つ
							uri = Uri.fromFile(info.file);
						}
					}


					// Dispatch matrix: session API in PackageInstaller mode, PackageHelper with a
					// FileProvider URI on Android N and later, otherwise the service method with
					// the uri chosen above.
					if (info.action == InstallAction.INSTALL) {
						if (isUsePackageManager()) {
							// cacheDirCopyFile is non-null here because the copy step above
							// returned early on failure.
							installPackagePI(info.packageName, info.cacheDirCopyFile.getAbsolutePath(), info.action);
						} else if (Build.VERSION_CODES.N <= Build.VERSION.SDK_INT) {
							KLog.d("installPackage", "flag:" + flag);
							// OS7.0以上のとき、FileProvider経由でファイルを取得する
							PackageHelper.installPackage(mContext,
									FileProvider.getUriForFile(
											mContext, FILE_PROVIDER_AUTHOTITY, info.file), mIKddiInstallerCallback, flag, null);
						} else {
							mService.installPackage(uri, mIKddiInstallerCallback, flag, null);
						}
					} else if (info.action == InstallAction.UPDATE) {
						if (isUsePackageManager()) {
							installPackagePI(info.packageName, info.cacheDirCopyFile.getAbsolutePath(), info.action);
						} else {
							if (Build.VERSION_CODES.N <= Build.VERSION.SDK_INT) {
								KLog.d("installPackage", "flag:" + flag);
								// OS7.0以上のとき、FileProvider経由でファイルを取得する
								PackageHelper.updatePackage(mContext,
										FileProvider.getUriForFile(
												mContext, FILE_PROVIDER_AUTHOTITY, info.file), mIKddiInstallerCallback, flag, null);
							} else {
								mService.updatePackage(uri, mIKddiInstallerCallback, flag, null);
							}
						}
					}
					break;
				// Uninstall has no file and no location flag, so it skips the URI and flag steps.
				case UNINSTALL:
					if (isUsePackageManager()) {
						deletePackagePI(info.packageName);
					} else {
						mService.deletePackage(info.packageName, mIKddiInstallerCallback);
					}
					break;
			}
		}
		catch (RemoteException ex)
		{
			String packageName = (runningInfo != null)? runningInfo.packageName : null;
			runningInfo = null;
			callOnError(packageName, new ContinuableException(ex));
		}
		catch (IllegalArgumentException ex)
		{
			String packageName = (runningInfo != null)? runningInfo.packageName : null;
			runningInfo = null;
			callOnError(packageName, new ContinuableException(ex));
		}
		catch (IOException ex)
		{
			String packageName = (runningInfo != null)? runningInfo.packageName : null;
			runningInfo = null;
			callOnError(packageName, new ContinuableException(ex));
		}
		catch (InterruptedException ex)
		{
			String packageName = (runningInfo != null)? runningInfo.packageName : null;
			runningInfo = null;
			callOnError(packageName, new ContinuableException(ex));
		}
		catch( Exception ex)
		{
			String packageName = (runningInfo != null)? runningInfo.packageName : null;
			runningInfo = null;
			callOnError(packageName, new ContinuableException(ex));
		}

	}

	/**
	 * インストールする情報を追加する
	 * @param packageName パッケージ名
	 * @param apkFile Fileクラス
	 * @param enableCopy コピーフラグ
	 */
	private void addInstallInfo(String packageName, File apkFile, boolean enableCopy)
	{
		queue.add(new ApkInstallInfo(InstallAction.INSTALL, packageName, apkFile, enableCopy));
	}

	/**
	 * アップデート情報を追加する
	 * @param packageName パッケージ名
	 * @param apkFile Fileクラス
	 * @param enableCopy コピーフラグ
	 */
	private void addUpdateInfo(String packageName, File apkFile, boolean enableCopy)
	{
		queue.add(new ApkInstallInfo(InstallAction.UPDATE,packageName,apkFile,enableCopy));
	}

	/**
	 * 削除情報を追加する
	 * @param packageName パッケージ名
	 */
	private void addUninstallInfo(String packageName)
	{
		queue.add(new ApkInstallInfo(InstallAction.UNINSTALL,packageName,null,false));
	}

	/**
	 * Setting retryCount to 1 makes getInstallationFlag pick the other install location on the
	 * next attempt.
	 */
	private void retry(ApkInstallInfo info)
	{
		info.retryCount++;
		queue.add(0,info);
	}
	/**
	 * PackageInstallerでインストールする時の共通処理<br>
	 * 1.キャッシュディレクトリにコピーしたAPKファイルの絶対パスを渡す。<br>
	 * 2.SessionParamsにて、インストールするロケーションを指定する。<br>
	 * 3.セッションを作成し、コールバックを登録する。<br>
	 * 4.APKを,ファイルからセッションにコピーする<br>
	 * 5.セッションをコミットする<br>
	 * @param packageName インストールするパッケージ名
	 * @param copyPathForApk インストール 対象となるAPKのファイルパス。
	 * @param action パッケージのアクション。インストールか、アップデートの指定を行う。
	 * @throws IOException APKファイルをセッションに保存時に、エラーが起きた。
	 */
	private void installPackagePI(String packageName, String copyPathForApk, InstallAction action) throws IOException {

		// A missing context throws IllegalArgumentException, which startAction turns into
		// callOnError.
		if (mContext != null) {
			PackageInstaller.SessionParams sessionParams = new PackageInstaller.SessionParams(
					PackageInstaller.SessionParams.MODE_FULL_INSTALL);
			// Gives 0 for UPDATE and 1 for INSTALL; this is the value passed to
			// setInstallLocation.
			int installLocationFlag = converCodeInstallInputPI(action);
			sessionParams.setInstallLocation(installLocationFlag);

			try {
				KLog.d("installPackage",copyPathForApk);
				KLog.d("packageName",packageName);
				KLog.d("flag", "" + installLocationFlag);
				KLog.d("action", "" + action);
				// PackageInstallerの生成
				PackageInstaller packageInstaller = mContext.getPackageManager().getPackageInstaller();
				// セッションIDを取得する。
				int sessionId = packageInstaller.createSession(sessionParams);
				// パッケージインストーラーにコ―ルバックを登録する。
				KPackageInstallerCallBack sessionCallBack = new KPackageInstallerCallBack(sessionId, packageName, packageInstaller);
				// The callback unregisters itself in onFinished; the IOException path below
				// unregisters it directly.
				packageInstaller.registerSessionCallback(sessionCallBack);
				// If writing or committing fails, the session is abandoned and the callback
				// removed before rethrowing, so no half-written session or listener is left
				// behind.
				try {
					writeSession(packageInstaller, sessionId, copyPathForApk, packageName);
					commitSession(packageInstaller, sessionId, packageName);
				} catch (IOException ioe) {
					packageInstaller.unregisterSessionCallback(sessionCallBack);
					packageInstaller.abandonSession(sessionId);
					throw ioe;
				}
			} catch (Exception e) {
				throw e;
			}
		} else {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * APKファイルをセッションにコピーするメソッド。
	 */
	private void writeSession (PackageInstaller packageInstaller, int sessionId, String copyPathForApk, String packageName) throws IOException {

		// The declared length lets the session size the entry; -1 is passed when the path is not a
		// regular file, meaning unknown size.
		File copyFile = new File(copyPathForApk);
		long lab;
		if (copyFile.isFile()) {
			lab = copyFile.length();
		} else {
			lab = -1;
		}

		PackageInstaller.Session session = null;
		OutputStream out = null;
		FileInputStream in = null;

		// Copies in 64 KiB chunks until read returns -1.
		byte [] buffer = new byte[65536];

		try {
			session = packageInstaller.openSession(sessionId);
			in = new FileInputStream(copyPathForApk);
			// The entry is named after the package and written from offset 0.
			out = session.openWrite(packageName, 0, lab);

			int c;
			while ((c = in.read(buffer))  != -1) {
				out.write(buffer, 0, c);
			}

			// Forces the written bytes to storage before the stream closes and commitSession
			// reopens the session.
			session.fsync(out);

		} finally {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
			if (session != null ) {
				session.close();
			}
		}
	}

	/**
	 * インストールセッションをコミットするメソッド。
	 */
	private void commitSession (PackageInstaller packageInstaller, int sesssionId, String packageName) throws IOException {

		PackageInstaller.Session session = null;
		try {
			session = packageInstaller.openSession(sesssionId);
			// FLAG_MUTABLE lets the platform add its result extras to the broadcast; onResult
			// reads those extras.
			Intent intent = new Intent(mContext, PackageInstallerReceiver.class);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(
					mContext, PACKAGE_INSTALLER_REQUEST_CODE, intent,
					PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
			// The listener is given the package name and registered before commit, so the result
			// broadcast can be routed to it.
			mPackageInstallerCallback.setPackageName(packageName);
			PackageInstallerReceiver.addCallback(mPackageInstallerCallback);
			session.commit(pendingIntent.getIntentSender());
		} finally {
			if (session != null) {
				session.close();
			}
		}
	}

	/**
	 * PackageInstallerでアプリ削除する場合の共通処理
	 * 結果はPackageInstallerReceiver経由でコールバックに通知される。
	 * @param packageName 削除するパッケージ名
	 */
	private void deletePackagePI (String packageName){
		if (mContext != null) {
			PackageManager packageManager = mContext.getPackageManager();
			try {
				// Records this app as the package's installer before asking the platform to
				// uninstall it.
				packageManager.setInstallerPackageName(packageName, mContext.getPackageName());

				Intent intent = new Intent(mContext, PackageInstallerReceiver.class);
				PendingIntent pendingIntent = PendingIntent.getBroadcast(
						mContext, PACKAGE_INSTALLER_REQUEST_CODE, intent,
						PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
				PackageInstaller packageInstaller = packageManager.getPackageInstaller();
				mPackageInstallerCallback.setPackageName(packageName);
				PackageInstallerReceiver.addCallback(mPackageInstallerCallback);
				packageInstaller.uninstall(packageName, pendingIntent.getIntentSender());
			} catch (Exception e) {
				throw e;
			}
		} else {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Clears runningInfo before deciding, so a retry or the next queued request can start. The
	 * report uses the queued package name, not the callback argument. A retried request is back at
	 * the queue head, so the size check below restarts it at once.
	 */
	private void onInstalled(String packageName,int resultCode)
	{
		ApkInstallInfo info = runningInfo;
		runningInfo = null;
		if( info != null )
		{
			if( info.retryableIfError(resultCode))
			{
				try
				{
					Thread.sleep(INSTALL_RETRY_SLEEP_MILLIS);
				}
				catch (InterruptedException e)
				{
				}
				
				retry(info);
			}
			else
			{
				callOnInstall(resultCode, info.packageName);
			}
		}
		
		if( queue.size() > 0 )
			startAction();
	}
	
	/**
	 * Same flow as onInstalled, but reports through callOnUpdate.
	 */
	private void onUpdated(String packageName,int resultCode)
	{
		ApkInstallInfo info = runningInfo;
		runningInfo = null;
		if( info != null )
		{
			if( info.retryableIfError(resultCode))
			{
				try
				{
					Thread.sleep(INSTALL_RETRY_SLEEP_MILLIS);
				}
				catch (InterruptedException e)
				{
				}
				
				retry(info);
			}
			else
			{
				callOnUpdate(resultCode, info.packageName);
			}
		}
		
		if( queue.size() > 0 )
			startAction();
	}
	
	/**
	 * Uninstall results are never retried.
	 */
	private void onDeleted(int resultCode)
	{
		ApkInstallInfo info = runningInfo;
		runningInfo = null;

		if( info != null )
		{
			callOnUninstall(resultCode, info.packageName);
		}

		if( queue.size() > 0 )
			startAction();
	}
	
	/**
	 * Receives service results, possibly on a binder thread, and takes the monitor before touching
	 * queue state.
	 */
	IKddiPackageInstallerCallback mIKddiInstallerCallback = new IKddiPackageInstallerCallback.Stub()
	{
		@Override
		public void onInstallResult(int resultCode,String packageName) throws RemoteException
		{
			synchronized (KddiInstaller.this)
			{
				onInstalled(packageName, resultCode);
			}
		}
		
		@Override
		public void onUpdateResult(int resultCode,String packageName) throws RemoteException
		{
			synchronized (KddiInstaller.this)
			{
				onUpdated(packageName, resultCode);
			}
		}
		
		@Override
		public void onDeleteResult(int resultCode) throws RemoteException
		{
			synchronized (KddiInstaller.this)
			{
				onDeleted(resultCode);
			}
		}
	};

	/**
	 * PackageInstallerでアプリインストールする場合のコールバックを受け取るリスナー
	 */
	PackageInstallerListener mPackageInstallerCallback = new PackageInstallerListener()
	{
		/**
		 * アプリインストールや、アップデート、削除をする対象になるパッケージ名
		 */
		private String mPackageName = null;

		// Set just before each commit or uninstall.
		@Override
		public void setPackageName(String packageName)
		{
			mPackageName = packageName;
		}

		@Override
		public String getPackageName()
		{
			return mPackageName;
		}

		/**
		 * PackageInstallerでインストール、更新、削除したあとに呼ばれるメソッド
		 *
		 * @param result インストールやアップデートの結果が入ったデータ
		 */
		@Override
		public void onResult(Bundle result)
		{
			// Results arriving with nothing in flight, or with no extras, are dropped.
			if (runningInfo == null || result == null) {
				return;
			}
			ApkInstallInfo info = runningInfo;
			// A missing package name defaults to "", so it never matches. A missing status
			// defaults to -1, which becomes -1 for installs and -2 for uninstalls after
			// conversion.
			String packageName = result.getString("android.content.pm.extra.PACKAGE_NAME", "");
			int pmStatus = result.getInt("android.content.pm.extra.LEGACY_STATUS", -1);

			// コールバックでのパッケージ名が同じとき
			if (packageName.equals(info.packageName)) {
				// The cache copy is deleted before dispatch whatever the outcome.
				File copy = info.cacheDirCopyFile;
				// キャッシュにコピーしたAPKが存在する場合
				if (copy != null && copy.exists()) {
					// キャッシュにコピーしたApkを削除する
					copy.delete();
				}

				// Platform status codes are converted to this class's result codes.
				// getInstallationFlag leaves retryable false on this path, so no retry happens
				// here.
				switch (info.action) {
					case INSTALL:
						onInstalled(info.packageName, KddiInstaller.convertCodeInstallResult(pmStatus));
						break;
					case UPDATE:
						onUpdated(info.packageName, KddiInstaller.convertCodeInstallResult(pmStatus));
						break;
					case UNINSTALL:
						onDeleted(KddiInstaller.convertCodeDeleteResult(pmStatus));
						break;
					default:
						break;
				}
			}
		}
	};

	/**
	 * Packageinstaller の コールバックリスナー
	 */
	public interface PackageInstallerListener {
		public void setPackageName(String packageName);
		public void onResult(Bundle result);
		public String getPackageName();
	}
	
	/**
	 * Logs session progress and removes itself from the PackageInstaller when the session
	 * finishes.
	 */
	class KPackageInstallerCallBack extends PackageInstaller.SessionCallback {

		public int mSessionId = 0;
		private String mPackageName = null;
		private PackageInstaller mPackageInstaller = null;

		KPackageInstallerCallBack(int sessionId, String packageName, PackageInstaller packageInstaller) {
			mSessionId = sessionId;
			mPackageName = packageName;
			mPackageInstaller = packageInstaller;
		}

		@Override
		public void onCreated(int sessionId) {
			KLog.d("KPackageInstallerCallBack", "onCreated" + " sessionId:" + sessionId);
		}

		@Override
		public void onBadgingChanged(int sessionId) {
			KLog.d("KPackageInstallerCallBack", "onBadgingChanged" + " sessionId:" + sessionId);
		}

		@Override
		public void onActiveChanged(int sessionId, boolean active) {
			KLog.d("KPackageInstallerCallBack", "onActiveChanged" + " sessionId:" + sessionId + " active:" + active);
		}

		@Override
		public void onProgressChanged(int sessionId, float progress) {
			KLog.d("KPackageInstallerCallBack", "onProgressChanged" + " sessionId:" + sessionId + " progress:" + progress);
		}

		@Override
		public void onFinished(int sessionId, boolean success) {
			KLog.d("KPackageInstallerCallBack", "onFinished" + " sessionId:" + sessionId + " success:" + success);
			// Unregistering on finish keeps session callbacks from piling up across installs.
			if (mPackageInstaller != null) {
				mPackageInstaller.unregisterSessionCallback(this);
			}

		}

	}
	/**
	 * 外部ストレージへのインストールがサポートされているかのどうかをPackageInstallerからバージョンコードを取得して判別する。
	 * @return true:外部ストレージにインストール可能 false:外部ストレージにインストール不可
	 */
	public boolean isSupportingExternalStorage()
	{
		// PackageInstaller.apkのバージョンを判別
		// apkのバージョンが3以上の場合のみ
		return (mVersionCode >= MIN_VERSION_SUPPORT_EXTERNAL_INSTALLATION);
	}
	
	/**
	 * Reads the installed service version on each call instead of the cached mVersionCode.
	 */
	public static boolean isSupportingExternalStorage(Context context)
	{
		int versionCode = new KPackageManager(context).getVersionCode(PACKAGE);
		return (versionCode >= MIN_VERSION_SUPPORT_EXTERNAL_INSTALLATION);
	}
	
	public static boolean exists(Context context) {

		// In PackageInstaller mode the installer always counts as present.
		if (isUsePackageManager()) {
			return true;
		}
		// PackageInstaller.apkが存在するかどうかの判別をする。
		KPackageManager pm = new KPackageManager(context);
		return pm.existsPackage(PACKAGE);
	}

	/**
	 * インストールフラグを設定するメソッド。
	 * @param info 設定するパッケージ情報
	 * @return フラグ
	 */
	private int getInstallationFlag( ApkInstallInfo info )
	{
		// Cleared first so a retryable flag set by an earlier attempt does not carry over.
		info.retryable = false;

		// パッケージマネージャーを使う場合は真っ先に返す
		if (isUsePackageManager()) {
			info.retryable = false;
			return 0;
		}

		// Without enableCopy the location logic is skipped: 0 on Lollipop and later, otherwise 1.
		if( !info.enableCopy )
		{
			if( InstallUtil.overVersionCodeLollipop() )
			{
				return 0;
			}
			else
			{
				return 1;
			}
		}

		// 外部ストレージへのインストールに対応していない場合
		if (!isSupportingExternalStorage()) {
			// Older service versions always get 0.
			return 0;
		}

		// インストールロケーションの設定値(s)を取得
		int settingloc = getInstallationSetting();

		// インストールロケーション(n)を取得
		int loc = (info.file instanceof ApkFile) ? ((ApkFile)info.file).getInstallLocation() : 3;

		// Value 3 in either the setting or the file's location (3 when the file is not an ApkFile)
		// ends at 0. Example: setting 1 and file 1 give 0 first, retryable on -4, then 2 on retry.
		// Setting 2 and file 2 give 2 with no retry. Exactly one of them 2 gives 2 first,
		// retryable on -9 or -4, then 0 on retry.
		if( settingloc != 3 && loc != 3 )
		{
			if( settingloc == 2 && loc == 2 )
				return 2;

			if( settingloc != 2 && loc != 2 )
			{
				// 初回はリトライ可能として0を返し、リトライ時は2を返す
				if( info.retryCount != 1 )
				{
					info.retryable = true;
					info.retryableErrorCodes = ApkInstallInfo.RETRYABLE_CODE_INSTALL_TO_EXTERNAL;
					return 0;
				}
				return 2;
			}

			// 初回はリトライ可能として2を返し、リトライ時は0を返す
			if( info.retryCount != 1 )
			{
				info.retryable = true;
				info.retryableErrorCodes = ApkInstallInfo.RETRYABLE_CODE_INSTALL_TO_INTERNAL;
				return 2;
			}
		}

		return 0;
	}

	@Override
	public boolean isSupportedSilentMode()
	{
		// Always true for this installer, in both modes.
		return true;
	}

	/**
	 * プラグインが有効かどうかを判別するメソッド。
	 * @param context
	 * @return true 有効 false 無効
	 */
	@Override
	public boolean isEnabled(Context context) {

		// In PackageInstaller mode the installer always counts as enabled.
		if (isUsePackageManager()) {
			return true;
		}
		return KPackageManager.isPackageEnabled(context, PACKAGE);
	}

	/**
	 * Decides by Android version alone; otherwise asks whether the service package is enabled.
	 */
	public static boolean isEnableTruth(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			return true;
		}
		return KPackageManager.isPackageEnabled(context, PACKAGE);
	}

	public static boolean existsTruth(Context context) {

		// Unlike exists(), ignores PackageInstaller mode on older Android and checks for the
		// package directly; isUsePackageManager relies on this.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			return true;
		}
		KPackageManager pm = new KPackageManager(context);
		return pm.existsPackage(PACKAGE);
	}

	@Override
	public boolean isReady()
	{
		// PMが使用される場合、初期化されたかどうかのフラグを返す
		if (isUsePackageManager()) {
			// In PackageInstaller mode, readiness depends only on init having run.
			return mIsPmInit ? true : false;
		}

		// PMが使用されない場合、サービスに接続されたかどうかを返す
		return (mService != null);
	}

	/**
	 * インストール/アップデートの時、SessionParamsに設定するインストールロケーションを返す。
	 * @param action 呼び出し元のアクション
	 * @return アップデートの場合は0、それ以外は1
	 */
	private static int converCodeInstallInputPI (InstallAction action){
		// Only INSTALL and UPDATE reach this; anything other than UPDATE yields 1.
		int flag = 1;
		if (InstallAction.UPDATE == action) {
			flag = 0;
		} else {
			flag = 1;
		}
		return flag;
	}


	/**
	 * PMを使用するかどうかのフラグを判別する。<br>
	 * Androidバージョンが「P」未満で、プラグイン(auPackageInstaller)が入っていないとき、<br>
	 * もしくはAndroidバージョンが「P」 以上のとき、trueを返す。
	 * @return true PMを使用する false プラグインを使用する
	 */
	public static boolean isUsePackageManager() {
		// Androidバージョン「P」からPackageManagerを使うデバイスのためtrueを返す。
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			// Android P and later always use PackageInstaller.
			return true;
		} else {
			// Checked on every call, so the mode can change if the service package is installed or
			// removed while the app runs.
			return !existsTruth(App.getInstance());
		}
	}

	/**
	 *  キャッシュディレクトリへコピーするメソッド。<br>
	 * 　PMでインストールする時に使用する。<br>
	 * @param file コピーする対象のファイル。
	 * @return キャッシュディレクトリにコピーしたApkのファイル。コピーに失敗したときは、nullが返る。
	 */
	private File copyToCacheApk(File file) {
		// The copy keeps the source file name inside the app cache directory; a false result from
		// KFileUtil.copy yields null.
		File cacheDir = mContext.getCacheDir();
		boolean isCopy = KFileUtil.copy(file, cacheDir, file.getName());
		if (isCopy == false) {
			return null;
		} else {
			return new File(cacheDir, file.getName());
		}
	}

	/**
	 * パッケージへFileProviderでファイルを渡すのためのuri渡しとアクセス権の設定のメソッド。<br>
	 * @param writePackageName URIのアクセスを許可する対象になるパッケージ名。uriの使用をするパッケージに対してuriのアクセス権を与える。
	 * @param file 生成するFileprovider用のアクセスを与えたいファイル
	 * @return ファイルにアクセスするuri。失敗したらnullを返す。
	 */
	public static Uri grantUri(String writePackageName, File file) {
		// Returns null for a null file, a missing App instance or an empty package name.
		if (file == null) {
			return null;
		}
		if (App.getInstance() == null) {
			return null;
		}
		if (TextUtils.isEmpty(writePackageName)) {
			return null;
		}

		Context context = App.getInstance();
		// Fileprovider経由でファイルを取得する。
		Uri uri = FileProvider.getUriForFile(context,
				FILE_PROVIDER_AUTHOTITY, file);
		// ファイルが存在するときのみアクセス権を与える
		if (file.exists() == true) {
			// The URI is returned even for a missing file, but read and write access is granted
			// only when the file exists.
			context.getApplicationContext().grantUriPermission(
					writePackageName, uri,
					Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		}
		return uri;
	}

	/**
	 * PackageInstallerから帰ってきたコードをAUONEMarket内のコードに変更する。
	 * @param code 帰ってきたコード
	 * @return 1:成功 -2:失敗
	 */
	private static int convertCodeDeleteResult(int code){
		// Only 1 counts as success; every other code, including the -1 default from onResult,
		// becomes -2.
		int reCode = -2;
		switch (code) {
			case 1:
				reCode = 1;
				break;
			default:
				reCode = -2;
				break;
		}
		return reCode;
	}

	/**
	 * PackageInstallerから帰ってきたコードをAUONEMarket内のコードに変更する。
	 * @param code 帰ってきたコード
	 * @return AUONEMarket内の結果コード
	 */
	private static int convertCodeInstallResult(int code){

		// Many platform codes collapse into a few result codes. Example: -108 and -2 both map to
		// -5, -4 stays -4, and any unlisted code such as -27 falls to -8.
		int reCode = 0;
		switch (code) {
			case 1:
				//インストール成功
				reCode = 1;
				break;
			case -13:
				reCode = -2;
				break;
			case -109:
			case -108:
			case -107:
			case -106:
			case -101:
			case -16:
			case -15:
			case -11:
			case -6:
			case -2:
				reCode = -5;
				break;
			case -4:
				reCode = -4;
				break;
			case -14:
			case -12:
			case -9:
				reCode = -3;
				break;
			case -105:
			case -104:
			case -103:
			case -8:
			case -7:
				reCode = -6;
				break;
			case -20:
			case -19:
			case -18:
				reCode = -9;
				break;
			case -100:
			case -3:
				reCode = -7;
				break;
			case -26:
				reCode = -10;
				break;
			case -5:
			case -1:
				reCode = -1;
				break;
			default:
				reCode = -8;
				break;
		}

		return reCode;
	}
}
