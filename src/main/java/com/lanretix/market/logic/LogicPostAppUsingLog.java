/*
 * Sends the app usage log file to the server in batches, then rewrites the file with the lines
 * that must stay. doInBackgroundLogic takes the path from the parameter, and devideLogs splits the
 * file's lines into today's entries, which are held back, and older ones, which are sent, using
 * the timestamp in the second space-separated field. sortLogs orders the older entries by that
 * timestamp, and the loop posts them at most 1000 per request. dumpLog then replaces the file with
 * today's entries after a full send, or with everything still unsent after a failed request.
 */
package com.lanretix.market.logic;

import android.text.TextUtils;

import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.telegram.TelegramPostAppUsingLog;
import com.lanretix.market.util.KFileUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * アプリ利用ログ送信処理
 * 
 */
public class LogicPostAppUsingLog extends LogicBase{
	
	/** 処理実行時に引数で渡すパラメータKey：アプリログが書き出し済みファイルパス */
	public static final String KEY_FILE_PATH = "KEY_FILE_PATH";
	
	/** ログ出力時スペース */
	public static final String LOG_EXPER = " ";
	
	/** 送信ログ上限数 */
	private static final int MAX_COUNT = 1000;
	
	/** 送信不可ログ */
	private List<String> mNotSendLogs = new CopyOnWriteArrayList<String>();
	
	/** 送信可能ログ */
	private List<String> mSendLogs = new CopyOnWriteArrayList<String>();
	
	@Override
	protected void onCancelledLogic() {

	}

	@Override
	protected void onPreExecuteLogic() {

	}

	@Override
	protected LogicParameter doInBackgroundLogic(LogicParameter param)
			throws AppException {
		
		/** アプリ利用ログ格納ファイルパス  */
		String filePath =null;
		// 第一引数（＝対象ファイルパス）を保持
		// （ここにファイルパスが無い場合は何もしない）
		if (param != null && param.containsKey(KEY_FILE_PATH)) {
			// Reading the path here also bounds the rest of the method: a null param leaves
			// filePath null and returns early, so param is non-null wherever it is used below.
			filePath = (String) param.get(KEY_FILE_PATH);
			// Removing the key keeps the path out of param, which is later handed to every
			// TelegramPostAppUsingLog request.
			param.remove(KEY_FILE_PATH);
		} 
		/** リターンパラメータインスタンス */
		LogicParameter result = new LogicParameter();
		
		// ログを当日分とそれ以前に振り分ける
		if (filePath == null || devideLogs(filePath) == false) {
			// -1 covers both a missing path and a read failure; in both cases the file is left
			// untouched.
			result.setResultCode(-1);
			return result;
		}
		
		/* 送信可能ログが無い場合は何もしない */
		if (mSendLogs.isEmpty()) {
			// Only entries stamped today were found, so no request is made and the file is not
			// rewritten.
			result.setResultCode(-1);
			return result;
		}
		
		sortLogs();
		
		/* 送信可能のログより */
		List<String> list = new ArrayList<String>();
		
		/** 送信失敗フラグ */
		boolean isFailed = false;
		
		// Iterators of a CopyOnWriteArrayList walk a snapshot, so removing each entry from
		// mSendLogs inside the loop is allowed; at any point mSendLogs holds only the entries not
		// yet moved into a batch.
		Iterator<String> iterator = mSendLogs.iterator();
		while (iterator.hasNext()) {
			String string = iterator.next();
			if (TextUtils.isEmpty(string)) {
				continue;
			}
			list.add(string);
			mSendLogs.remove(string);
			
			// A batch goes out at 1000 entries or at the last entry; e.g. 2500 sendable lines
			// become requests of 1000, 1000 and 500.
			if (list.size() >= MAX_COUNT || !iterator.hasNext()) {
				try {
					// The same list object is stored on every pass and cleared only after its
					// request succeeds.
					param.put("KEY_LOG_INFO", list);
					TelegramPostAppUsingLog postAction = new TelegramPostAppUsingLog(context,param);
			    	// この処理は同期処理で
			        telegramService.getXMLOverConnection(context, postAction);
					
					list.clear();
				}catch (AppException e) {
					// 失敗の場合、送信可能ログを一括で送信不可として、そのまま維持
					isFailed = true;
					// After a failure the current batch is still in list and the untouched entries
					// are still in mSendLogs, so the write-back below loses nothing that was not
					// sent.
					break;
				}
			}
		}
		
		/* 未送信のログをファイルに書き戻す */
		if (isFailed) {
			// The failed batch is written first, then the remaining older entries, then today's
			// entries.
			dumpLog(filePath, list, mSendLogs, mNotSendLogs);
		} else {
			dumpLog(filePath, mNotSendLogs);
		}
		// 0 is returned even after a failed request; the failure shows only in what stays in the
		// file.
		result.setResultCode(0);
		return result;
	}

	@Override
	protected void onPostExecuteLogic(LogicParameter result) throws AppException {
		callTaskEnd(result);
	}
	
	
	/**
	 * 当日分のログとそれ以外のログを振り分ける
	 * @param filePath ログファイルパス
	 * @return 振り分け成功すれば、true
	 */
	private boolean devideLogs(String filePath) {
		// Matched as a prefix of the second field, so a yyyyMMddHHmmss stamp taken today falls
		// into the kept group.
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(filePath));
			String line;
			
			while ((line = reader.readLine()) != null) {
				String[] logs = line.split(LOG_EXPER);
				// Lines with no second field enter neither list, so they are not written back when
				// the file is rewritten.
				if (logs.length < 2) {
					// 送信できない不正な行は読み飛ばす
					continue;
				}
				if (!TextUtils.isEmpty(logs[1]) && logs[1].startsWith(today)) {
					mNotSendLogs.add(line);
				} else {
					mSendLogs.add(line);
				}
			}
		} catch (IOException e) {
			return false;
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				// A failure while closing also yields false, even after every line was read, and
				// the caller then leaves the file unchanged.
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * ログファイルをダンプする
	 * @param filePath ログファイルパス
	 * @param lists ログリスト
	 */
	private void dumpLog(String filePath, List<String>... lists) {
		// The file is deleted first and then rebuilt from the lists in argument order, one line
		// per log with a newline added.
		KFileUtil.deleteFile(filePath);
		
		for (List<String> logs : lists) {
			for (String log : logs) {
				KFileUtil.dumpAppLog(context, filePath, log + '\n');
			}
		}
	}
	
	/**
	 * ログを処理時刻の順に並べ替え
	 */
	private void sortLogs() {
		// The sort is done on a plain ArrayList copy, and mSendLogs is then cleared and refilled
		// in the sorted order.
		ArrayList<String> logs = new ArrayList<String>();
		Iterator<String> iterator = mSendLogs.iterator();
		
		while (iterator.hasNext()) {
			logs.add(iterator.next());
		}
		
		Collections.sort(logs, new LogComparator(LogComparator.ASC));
		
		mSendLogs.clear();
		
		iterator = logs.iterator();
		while (iterator.hasNext()) {
			mSendLogs.add(iterator.next());
		}
	}
	
	/**
	 * 処理時刻の順でログの比較を行います
	 *
	 */
	private static class LogComparator implements Comparator<String> {
		/**
		 * order multiplies the date comparison: ASC keeps its sign and DESC reverses it.
		 */
		public static final int ASC = 1;
		public static final int DESC = -1;
		
		private int order = ASC;
		
		public LogComparator(int order) {
			this.order = order;
		}
		
		@Override
		public int compare(String lhs, String rhs) {
			// Empty lines, a missing or empty second field and unparseable stamps all compare as
			// equal.
			if (TextUtils.isEmpty(lhs) || TextUtils.isEmpty(rhs)) {
				return 0;
			}
			
			
			String[] logs = lhs.split(LOG_EXPER);
			String lDate = logs.length > 1 ? logs[1] : null;
			
			logs = rhs.split(LOG_EXPER);
			String rDate = logs.length > 1 ? logs[1] : null;
			
			if (TextUtils.isEmpty(lDate) || TextUtils.isEmpty(rDate)) {
				return 0;
			}
			
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
			try {
				// Example: a left stamp one second later than the right gives compareTo 1, which
				// stays 1 with ASC and becomes -1 with DESC, putting the later entry first.
				return format.parse(lDate).compareTo(format.parse(rDate)) * order;
			} catch (ParseException e) {
				return 0;
			}
		}
		
	}
}
