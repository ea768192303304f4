/*
 * Requests book contents, converts each XBookContents in the response into a BookContents, and
 * adds the list to the caller's own parameter under KEY_BOOK_CONTENTS before returning it. When
 * DEBUG_RESPONSE is set on a debuggable build, the response is first overwritten with one
 * hand-filled dummy entry.
 */
package com.lanretix.market.logic;

import com.lanretix.market.data.BookContents;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.telegram.TelegramGetBookContents;
import com.lanretix.market.util.KStaticInfo;
import com.lanretix.market.xml.XBookContents;
import com.lanretix.market.xml.XBookContentsInfo;
import com.lanretix.market.xml.XRoot;

import java.util.ArrayList;

/**
 * @file	LogicGetBookContents.java
 */
public class LogicGetBookContents extends LogicBase {

	// ////////////////////////////////////////////////////////////////
	// Constant Values
	// ////////////////////////////////////////////////////////////////
	/** デバッグ用レスポンスフラグ */
	private static final boolean DEBUG_RESPONSE = false;
	/**
	 * コンテンツリスト
	 */
	public static final String KEY_BOOK_CONTENTS = "KEY_BOOK_CONTENTS";

	// ================================================================
	//
	// ================================================================

	// -------------------------------------
	// implements LogicBase
	// -------------------------------------

	@Override
	protected LogicParameter doInBackgroundLogic(LogicParameter param)
			throws AppException {

		TelegramGetBookContents telegram = new TelegramGetBookContents(
				context, param);

		XRoot root = telegramService.getXMLOverConnection(context, telegram);

		// Both conditions must hold, so while DEBUG_RESPONSE is false this branch never runs.
		if (KStaticInfo.isDebuggable() && DEBUG_RESPONSE) {
			this.createDebugResponse(root);
		}

		// A null root or a missing info section leaves the key unset, so callers must handle the
		// key being absent rather than an empty list.
		XBookContentsInfo book_contents_info = (root != null) ? root.book_contents_info : null;

		if (book_contents_info != null) {
			ArrayList<BookContents> bookContentsList =
					new ArrayList<BookContents>();
			// Each entry becomes one BookContents, kept in response order, and an empty response
			// list yields an empty list under the key.
			for (XBookContents xBookContents : book_contents_info.book_contents) {
				BookContents bookContents = new BookContents(xBookContents);
				bookContentsList.add(bookContents);
			}
			param.put(KEY_BOOK_CONTENTS, bookContentsList);
		}

		// The input parameter itself is returned, so the request values stay alongside the result.
		return param;
	}

	@Override
	protected void onPostExecuteLogic(LogicParameter result)
			throws AppException {
		callTaskEnd(result);
	}

	@Override
	protected void onPreExecuteLogic() {
	}

	// ////////////////////////////////////////////////////////////////
	//
	// ////////////////////////////////////////////////////////////////
	/**
	 * デバッグ用ダミーレスポンス生成
	 */
	private void createDebugResponse(XRoot response) {
		// With no response there is nothing to overwrite.
		if (response == null) {
			return;
		}

		// ----------------------------------------------------------------
		response.book_contents_info = new XBookContentsInfo();

		// Replaces any real book_contents_info with a new one that holds exactly this one fixed
		// entry.
		XBookContents bookContents;
		bookContents = new XBookContents();
		bookContents.contents_name = "コンテンツ名";
		bookContents.author = "著者";
		bookContents.category_name = "カテゴリー名";
		bookContents.collection_name = "コレクションネーム";
		bookContents.destination_url = "遷移先URL";
		bookContents.genre = "ジャンル";
		bookContents.genre_name = "ジャンル名";
		bookContents.product_id = "000002";
		bookContents.publisher = "出版社";
		bookContents.series = "シリーズ";
		bookContents.summary = "あらすじ";
		bookContents.sale_start_date = "20181001";
		bookContents.sale_end_date = "20181030";
		bookContents.search_flg = "4";
		bookContents.unlimited_flg = "1";
		bookContents.thumbnail_url = "thmbnailurl";

		response.book_contents_info.book_contents.add(bookContents);
	}

	@Override
	protected void onCancelledLogic() {
	}

}
