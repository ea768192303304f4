/*
 * Decides whether an installed app may be updated or deleted by this client, based on which
 * package the system reports as its installer. The update checks compare that installer against an
 * allowed-installer list that saveUpdateAvailableList writes to a private file, one name per line,
 * and loadUpdateAvailableList reads back on each check; if the list was never saved, the list is
 * empty. The single and list variants share the same verdict rules, and the single variant can
 * also pop an OK dialog. Also builds the bind Intent for the installer service and checks whether
 * a package requests PERMISSION_USE_ALML.
 */
package com.lanretix.market.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.lanretix.market.common.R;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * アプリインストール元判定
 */
public class InstallUtil {
	/** アプリ */
	public static final String PACKAGE = "com.lanretix.android.packageinstaller";

	/**
	 * Service class inside PACKAGE; createBindIntent uses it as the explicit component on Lollipop
	 * and later.
	 */
	private static final String CLASS = PACKAGE + ".KddiPackageInstallerService";

	/**
	 * Intent action for the implicit bind that createBindIntent uses before Lollipop.
	 */
	private static final String ACTION = PACKAGE + ".IKddiPackageInstaller";

	/** 判定値：対象 */
	public static final int TARGET = 1;

	/** 判定値：対象外 */
	public static final int NOT_TARGET = 2;

	/** 判定値：エラー */
	public static final int ERROR = 3;

	/** インストールしたAPKに要求されるパーミッション */
	public static final String PERMISSION_USE_ALML =
			"com.lanretix.market.permission.USE_ALML";


	/**
	 * ファイル名：更新可能アプリリスト<br>
	 * （許容インストール元パッケージ名リスト）
	 */
	public static final String UPDATE_AVAILABLE_LIST_FILE =
			"update_available_list.csv";

	/**
	 * 指定したアプリのインストール元が許容パッケージ名リストに含まれているかを判定<br>
	 * <br>
	 * Note：本メソッドは例外がスローされること無し<br>
	 *
	 * @param packageName パッケージ名
	 * @param context VIEWアクティビティコンテキスト
	 * @param confirmExistence アプリ存在確認フラグ（true：存在確認を行う）
	 * @param showDialog ダイアロク表示要求
	 * @param listener OKボタン押下コールバック
	 * @return 判定値（TARGET：対象、NOT_TARGET：対象外、ERROR：エラー）
	 */
	public static int checkUpdateAvailable(String packageName, Context context,
			boolean confirmExistence, boolean showDialog,
			DialogInterface.OnClickListener listener) {
		// Opened here and closed in the finally block, so every return path below is bracketed by
		// the same begin/end pair.
		KLog.beginProcess("インストール元判定", null);
		KLog.d("GooglePlay対応 " + "InstallUtil#checkUpdateAvailable",
				"パッケージ名:(" + packageName  + ")."
				+ "存在チェック:(" + confirmExistence  + ")."
				+ "ダイアログ表示:(" + showDialog  + ")");
		try {
			PackageManager pManager = context.getPackageManager();

			// 当該アプリ存在有無の確認
			if (confirmExistence) {
				try {
					// Called only for its NameNotFoundException; the returned info is discarded.
					ApiDifferencesUtil.changeGetApplicationInfo(
							pManager, packageName, PackageManager.GET_META_DATA);
				} catch (PackageManager.NameNotFoundException e) {
					KLog.d("GooglePlay対応 " + "InstallUtil#checkUpdateAvailable",
							"判定値:(対象)."
									+ "アプリが存在しません");
					// A package that is not installed counts as updatable here, while
					// checkDeleteAvailable treats the same case as NOT_TARGET.
					return TARGET;
				}
			}

			// 機種がIS01の場合は無条件で対象
			if (Build.MODEL.equals("IS01")) {
				// A device whose Build.MODEL equals this exact string skips the installer lookup
				// and the list entirely.
				KLog.d("GooglePlay対応 " + "InstallUtil#checkUpdateAvailable",
						"判定値:(対象).機種がIS01です");
				return TARGET;
			}

			// 保存済みの許容インストール元パッケージ名リストをロード
			ArrayList<String> updateAvailableList = loadUpdateAvailableList(context);

			// インストールされているアプリのインストール元を取得
			String installerPackage = null;
			try {
				// Any exception, not only NameNotFoundException, is mapped to ERROR, so this
				// method itself never throws from the lookup.
				installerPackage =
						ApiDifferencesUtil.getInstallerPackageName(pManager, packageName);
			} catch (Exception e){
				// インストール元が取得できない場合はエラー
				if (showDialog) {
					showErrorDialog(context, listener);
				}
				KLog.d("GooglePlay対応 " + "InstallUtil#checkUpdateAvailable",
						"判定値:(エラー).インストール元が取得できません");
				return ERROR;
			}
			if (installerPackage == null) {
				// インストール元がnullの場合は対象
				KLog.d("GooglePlay対応 " + "InstallUtil#checkUpdateAvailable",
						"判定値:(対象).インストール元がnullです。");
				// A null installer is accepted without consulting the allowed list.
				return TARGET;
			}

			// インストール元が許容パッケージ名リストに含まれているかを判定
			boolean isInstalledFromGP = false;
			// Exact, case-sensitive equality against each saved line; an empty list (file never
			// saved or unreadable) makes every non-null installer NOT_TARGET.
			Iterator<String> iterator = updateAvailableList.iterator();
			while (iterator.hasNext()){
				if (iterator.next().equals(installerPackage)){
					isInstalledFromGP = true;
					break;
				}
			}
			if (isInstalledFromGP) {
				KLog.d("GooglePlay対応 " + "InstallUtil#checkUpdateAvailable",
						"判定値:(対象)."
								+ "インストール元が許容パッケージ名に含まれています");
				return TARGET;
			} else {
				// 非対象の場合のみダイアログ表示
				if (showDialog) {
					// Dialogs appear only for NOT_TARGET and ERROR; the TARGET paths never show
					// one.
					showNotTargetDialog(context, listener);
				}
				KLog.d("GooglePlay対応 " + "InstallUtil#checkUpdateAvailable",
						"判定値:(対象外)."
								+ "インストール元が許容パッケージ名に含まれていません");
				return NOT_TARGET;
			}
		} finally {
			KLog.endProcess("インストール元判定", null);
		}
	}

	/**
	 * 当該パッケージをクライアントアプリが削除可能か否かを判定を行う<br>
	 * <br>
	 * 判断対象は以下の通り：<br>
	 *   ・アプリが存在するか否か<br>
	 *   ・インストール元が自アプリまたはパッケージインストーラと一致するかどうか<br>
	 * <br>
	 * 注意：本メソッドは例外がスローされること無し<br>
	 *
	 * @param packageName パッケージ名
	 * @param context 呼び出し元コンテキスト
	 * @param confirmExistence アプリ存在確認フラグ（true：存在確認を行う）
	 * @return 判定値（TARGET：一致orインストール元null、NOT_TARGET：不一致or存在しない、ERROR：エラー）
	 */
	public static int checkDeleteAvailable(String packageName, Context context,
			boolean confirmExistence) {
		KLog.beginProcess("アンインストール元判定", null);
		KLog.d("InstallUtil#checkDeleteAvailable",
				"パッケージ名:(" + packageName  + ")."
				+ "存在チェック:(" + confirmExistence);

		// The first entry depends on the caller's Context, so the allowed set is this app's own
		// package plus the installer package named by PACKAGE.
		String[] allowInstaller = {
				context.getPackageName(),
				"com.lanretix.android.packageinstaller"
		};

		try {
			PackageManager pManager = context.getPackageManager();

			// 当該アプリ存在有無の確認
			if (confirmExistence) {
				try {
					ApiDifferencesUtil.changeGetApplicationInfo(
							pManager, packageName, PackageManager.GET_META_DATA);
				} catch (PackageManager.NameNotFoundException e) {
					KLog.d("InstallUtil#checkDeleteAvailable",
							"判定値:(対象)."
									+ "アプリが存在しません");
					// Unlike checkUpdateAvailable, a missing app cannot be deleted, so NOT_TARGET.
					return NOT_TARGET;
				}
			}

			// インストール元が一致しているかの確認
			String installerPackage = null;
			try {
				installerPackage =
						ApiDifferencesUtil.getInstallerPackageName(pManager, packageName);
			} catch (Exception e){
				// インストール元が取得できない場合はエラー
				KLog.d("InstallUtil#checkDeleteAvailable",
						"判定値:(エラー).インストール元が取得できません");
				return ERROR;
			}
			if (installerPackage == null) {
				// インストール元がnullの場合は対象
				KLog.d("InstallUtil#checkDeleteAvailable",
						"判定値:(対象).インストール元がnullです。");
				return TARGET;
			}

			// Exact string match against the two allowed installers; the saved update list is not
			// used for deletion.
			if (Arrays.asList(allowInstaller).contains(installerPackage)) {
				KLog.d("InstallUtil#checkDeleteAvailable",
						"判定値:(対象)."
								+ "有効なインストール元アプリと一致しました");
				return TARGET;
			} else {
				KLog.d("InstallUtil#checkDeleteAvailable",
						"判定値:(対象)."
								+ "インストール元がにクライアントアプリと一致しませんでした");
				return NOT_TARGET;
			}
		} finally {
			KLog.endProcess("アンインストール元判定", null);
		}
	}

	/**
	 * パッケージリストとして与えられたアプリのインストール元を繰り返し判定<br>
	 * <br>
	 * 対象外またはエラーのパッケージはリストから削除される。<br>
	 * 削除後のリストが空の場合、対象外があればNOT_TARGET、なければエラーがあればERRORを判定値とする。<br>
	 * それ以外はTARGETを判定値とする。<br>
	 *
	 * @param packages パッケージリスト（対象外・エラーのパッケージは削除される）
	 * @param context VIEWアクティビティコンテキスト
	 * @param listener OKボタン押下コールバック
	 * @return 配列（[0]:処理後のパッケージリスト, [1]:判定値 TARGET/NOT_TARGET/ERROR）
	 */
	public static Object[] checkRepeatUpdateAvailable(List<String> packages,
			Context context, DialogInterface.OnClickListener listener) {
		// Sizes are logged before filtering here and after filtering in the finally block, so the
		// two values differ by the number of packages removed.
		KLog.beginProcess("インストール元判定繰り返し", "リストサイズ："+packages.size());
		KLog.d("GooglePlay対応 " + "InstallUtil#checkUpdateAvailable",
				"リストサイズ:(" + packages.size()  + ")");
		try {
			PackageManager pManager = context.getPackageManager();

			// 機種がIS01の場合は無条件で対象
			if (Build.MODEL.equals("IS01")) {
				KLog.d("GooglePlay対応 " + "InstallUtil#checkUpdateAvailable",
						"判定値:(対象).機種がIS01です");
				// The caller's list is returned unfiltered with TARGET.
				return putValue(packages, TARGET);
			}

			ArrayList<String> updateAvailableList = loadUpdateAvailableList(context);

			boolean isNoTarget = false;
			boolean isError = false;
			// The iterator removes rejected entries from the caller's own list, so packages must
			// be a modifiable List; the caller sees the filtered list both in place and as element
			// [0].
			Iterator<String> iterator = packages.iterator();
			while (iterator.hasNext()){
				String packageName = iterator.next();

				String installerPackage = null;
				try {
					installerPackage =
							ApiDifferencesUtil.getInstallerPackageName(pManager, packageName);
				} catch (Exception e) {
					// インストール元が取得できない場合はエラーとしてリストから削除
					KLog.d("GooglePlay対応 " + "InstallUtil#checkUpdateAvailable",
							"パッケージ名:(" + packageName  + ")."
							+ "判定値:(エラー).インストール元が取得できません");
					iterator.remove();
					isError = true;
					continue;
				}
				if (installerPackage == null) {
					// インストール元がnullの場合はリストに残す
					KLog.d("GooglePlay対応 " + "InstallUtil#checkUpdateAvailable",
							"判定値:(対象).指定アプリがインストールされていません");
					// Packages with a null installer stay in the list and count as targets.
					continue;
				}

				// インストール元が許容パッケージ名リストに含まれていなければリストから削除
				boolean isIncludedInstalledPackage = false;
				Iterator<String> ite = updateAvailableList.iterator();
				while (ite.hasNext()){
					if (ite.next().equals(installerPackage)){
						isIncludedInstalledPackage = true;
						KLog.d("GooglePlay対応 " + "InstallUtil#checkUpdateAvailable",
								"パッケージ名:(" + packageName  + ")."
								+ "判定値:(対象).インストール元が許容パッケージ名に含まれています");
						break;
					}
				}

				if (!isIncludedInstalledPackage){
					KLog.d("GooglePlay対応 " + "InstallUtil#checkUpdateAvailable",
							"パッケージ名:(" + packageName  + ")."
							+ "判定値:(対象外).インストール元が許容パッケージ名に含まれていません");
					iterator.remove();
					isNoTarget = true;
				}
			}

			// TARGET whenever at least one package survives, including when the input list was
			// empty. Only when everything was removed does NOT_TARGET outrank ERROR: e.g. [a:
			// lookup throws, b: installer not in the list] leaves [] with NOT_TARGET, while [a:
			// lookup throws] alone gives ERROR.
			int result = TARGET;
			if (packages.size() == 0){
				KLog.d("GooglePlay対応 " + "InstallUtil#checkUpdateAvailable",
						"対象となるアプリがありません");
				if (isNoTarget){
					result = NOT_TARGET;
					KLog.d("GooglePlay対応 " + "InstallUtil#checkUpdateAvailable",
							"判定値:(対象外).対象外のアプリがあります");
				} else if (isError){
					result = ERROR;
					KLog.d("GooglePlay対応 " + "InstallUtil#checkUpdateAvailable",
							"判定値:(エラー).エラーのアプリがあります");
				}
			}

			return putValue(packages, result);
		} finally {
			KLog.endProcess("インストール元判定繰り返し", "リストサイズ："+packages.size());
		}
	}

	/**
	 * 更新不可アプリ通知ダイアログを表示<br>
	 *
	 * @param context データ取得，ダイアログ表示に利用するcontext
	 */
	public static void showNotTargetDialog(final Context context,
			DialogInterface.OnClickListener listener) {
		// Title and message come from string resources; the listener fires only on the OK button.
		showDialog(context,
				context.getString(R.string.check_update_not_target_title),
				context.getString(R.string.check_update_not_target_message),
				listener);
	}

	/**
	 * （例外）エラー通知ダイアログを表示<br>
	 * <br>
	 * ＜例＞<br>
	 * 指定アプリのインストール元が不明な場合<br>
	 *
	 * @param context データ取得，ダイアログ表示に利用するcontext
	 */
	public static void showErrorDialog(Context context,
			DialogInterface.OnClickListener listener) {
		showDialog(context,
				context.getString(R.string.check_update_error_title),
				context.getString(R.string.check_update_error_message),
				listener);
	}

	/**
	 * 許容インストール元パッケージ名リストを<br>
	 * 「更新可能なアプリのパッケージ名リスト」として、アプリファイルディレクトリへ保存
	 *
	 * @param context ファイルオープンに必要なcontext
	 * @param updateList 保存対象のパッケージ名リスト
	 */
	public static void saveUpdateAvailableList(Context context, List<String> updateList) {
		// MODE_PRIVATE truncates the file, so each save replaces the whole list rather than
		// appending.
		PrintWriter pw = null;
		try {
			FileOutputStream fos = context.openFileOutput(
					UPDATE_AVAILABLE_LIST_FILE, Context.MODE_PRIVATE);
			pw = new PrintWriter(new OutputStreamWriter(fos, "UTF-8"));

			Iterator<String> iterator = updateList.iterator();
			while (iterator.hasNext()){
				// Entries are written verbatim, so a name containing a newline would be read back
				// as two entries by loadUpdateAvailableList.
				pw.append(iterator.next() + "\n");
			}
		} catch (FileNotFoundException e) {
			// Open or encoding failures are swallowed; any earlier saved file may already be
			// truncated by then.
			return;
		} catch (UnsupportedEncodingException e) {
			return;
		}finally {
			if (pw != null) {
				// Closing flushes the buffered writer; PrintWriter records write errors internally
				// instead of throwing, so write failures go unreported.
				pw.close();
			}
		}
	}

	/**
	 * アプリファイルディレクトリに保存されている「更新可能なアプリのパッケージ名リスト」を読み出して返す
	 *
	 * @param context ファイルオープンに必要なcontext
	 */
	private static ArrayList<String> loadUpdateAvailableList(Context context) {
		// Never returns null: a missing file gives an empty list and a read failure gives the
		// lines read so far.
		ArrayList<String> arrayList = new ArrayList<>();
		BufferedReader br = null;
		try {
			FileInputStream fis = context.openFileInput(
					UPDATE_AVAILABLE_LIST_FILE);
			br = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
			String line;
			while ((line =br.readLine()) != null) {
				// Lines are kept untrimmed, so surrounding spaces make an entry fail the exact
				// match in the checks.
				arrayList.add(line);
			}
		} catch (FileNotFoundException e) {
			// ファイルが無い場合は読み込めた分を返す
		} catch (Exception e){ // IOException,UnsupportedEncodingException
			// 読み込みに失敗した場合は読み込めた分を返す
		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (IOException e) {
				// クローズ失敗は無視
			}
		}

		return arrayList;
	}

	/**
	 * 更新可能判定のダイアログを表示
	 *
	 * @param context データ取得，ダイアログ表示に利用するcontext
	 * @param title ダイアログ表示のタイトル
	 * @param message ダイアログ表示のメッセージ
	 */
	private static void showDialog(Context context, String title, String message,
			DialogInterface.OnClickListener listener) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setMessage(message);
		alertDialogBuilder.setPositiveButton("OK", listener);
		// Back-button cancel is allowed while outside-touch cancel is blocked (set below);
		// cancelling closes without calling the OK listener.
		alertDialogBuilder.setCancelable(true);

		Dialog dialog = alertDialogBuilder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * bindService用のIntentインスタンスを生成
	 * <br>（Lollipop以降はコンポーネント指定、それ以前はアクション指定）
	 */
	public static Intent createBindIntent() {
		Intent intent = new Intent();

		// From Lollipop on, bindService rejects implicit Intents, hence the explicit component
		// there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			ComponentName componentName = new ComponentName(PACKAGE, CLASS);
			intent.setComponent(componentName);
		} else {
			intent.setAction(ACTION);
		}
		return intent;
	}

	/**
	 * Lollipop以降かどうかを返す
	 */
	public static boolean overVersionCodeLollipop() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return true;
		}
		return false;
	}

	/**
	 * 当該パッケージが PERMISSION_USE_ALML パーミッションを要求しているかを判定<br>
	 *
	 * @param context 呼び出し元コンテキスト
	 * @param packageName パッケージ名
	 * @return TRUE：パーミッションあり、FALSE：一致するパーミッションは含まれていない
	 */
	public static boolean havePermissions(Context context, String packageName) {
		PackageManager pManager = context.getPackageManager();
		try {
			PackageInfo pi =
					ApiDifferencesUtil.changeGetPackageInfo(
							pManager, packageName, PackageManager.GET_PERMISSIONS);
			// requestedPermissions is null when the package requests no permissions, so it is
			// checked before the loop.
			if (pi != null && pi.requestedPermissions != null) {
				for (String permission : pi.requestedPermissions) {
					if (PERMISSION_USE_ALML.equals(permission)) {
						return true;
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			// 無視
		}
		// Also the result when the package is not installed.
		return false;
	}

	/**
	 * 処理対象パッケージリストと判定値を格納した配列を生成し、返す<br>
	 *
	 * @param packages 処理対象パッケージリスト
	 * @param code 判定値
	 * @return [0]:処理対象パッケージリスト、[1]:判定値 の配列
	 */
	private static Object[] putValue(List<String> packages, Integer code) {
		// Code is boxed to Integer so it can sit beside the list in an Object array; callers must
		// cast [0] to List and [1] to Integer.
		return new Object[] {packages, code};
	}
}
