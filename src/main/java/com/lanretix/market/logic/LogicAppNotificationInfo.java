/*
 * Requests app notices from the server with TelegramGetNoticeInfo and copies each returned
 * notice's id, title and contents into a NoticeInfo list. That list is stored under
 * KEY_NOTICE_LIST in a new parameter, which onPostExecuteLogic passes to callTaskEnd.
 */
package com.lanretix.market.logic;

import com.lanretix.market.data.NoticeInfo;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.telegram.TelegramGetNoticeInfo;
import com.lanretix.market.xml.XNotice;
import com.lanretix.market.xml.XRoot;

import java.util.ArrayList;
import java.util.List;

/**
 * アプリ通知情報取得ロジッククラス
 */
public class LogicAppNotificationInfo extends LogicBase {

	/** アプリ通知リスト取得キー */
	public static final String KEY_NOTICE_LIST = "KEY_NOTICE_LIST";

	/**
	 * 処理を開始します。
	 *
	 * @param logicParam
	 *            パラメータ
	 */
	@Override
	protected LogicParameter doInBackgroundLogic(LogicParameter logicParam)
			throws AppException {
		// アプリ通知情報取得通信の作成
		TelegramGetNoticeInfo tgwk = new TelegramGetNoticeInfo(context, logicParam);

		// 通信を行います。
		XRoot xroot = telegramService.getXMLOverConnection(context, tgwk);

		// アプリ通知リスト
		List<NoticeInfo> resultList = new ArrayList<NoticeInfo>();
		List<XNotice> xnoticeList = xroot.notices.notices;
		// The result is a fresh parameter, so none of the request keys in logicParam are carried
		// through to callTaskEnd.
		LogicParameter ret = new LogicParameter();
		// xmlをもとに、リストを再構築
		for (XNotice xn : xnoticeList) {
			NoticeInfo nlwk = new NoticeInfo();
			nlwk.setNoticeId(xn.notice_id);
			nlwk.setNoticeTitle(xn.notice_title);
			nlwk.setNoticeContents(xn.notice_contents);
			// Notices keep the server's order; nothing is sorted or filtered.
			resultList.add(nlwk);
		}

		// 各種情報をパラメータに格納
		ret.put(KEY_NOTICE_LIST, resultList);

		return ret;
	}

	@Override
	protected void onPreExecuteLogic() {
	}

	@Override
	protected void onPostExecuteLogic(LogicParameter logicParam)
			throws AppException {
		callTaskEnd(logicParam);
	}

	@Override
	protected void onCancelledLogic() {
	}

}
