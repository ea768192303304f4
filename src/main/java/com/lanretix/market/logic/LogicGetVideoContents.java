/*
 * Fetches video content details over the network and turns each XML entry into a VideoContents
 * object stored in the parameter map. doInBackgroundLogic builds a telegram from the incoming
 * parameter and gets the parsed XRoot through telegramService. It puts a list under
 * KEY_VIDEO_CONTENTS only when the response carries a video_contents_info block.
 * onPostExecuteLogic then hands that same parameter to callTaskEnd. createDebugResponse fills an
 * XRoot with one fixed sample entry.
 */
package com.lanretix.market.logic;

import com.lanretix.market.data.VideoContents;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.telegram.TelegramGetVideoContents;
import com.lanretix.market.util.KStaticInfo;
import com.lanretix.market.xml.XCastStaffInfo;
import com.lanretix.market.xml.XGenreInfo;
import com.lanretix.market.xml.XRoot;
import com.lanretix.market.xml.XVideoContents;
import com.lanretix.market.xml.XVideoContentsInfo;

import java.util.ArrayList;

/***
 * 動画コンテンツ詳細取得ロジック
 *
 */
public class LogicGetVideoContents extends LogicBase {

	/**
	 * Key under which the ArrayList of VideoContents is put into the LogicParameter returned to
	 * the caller.
	 */
	public static final String KEY_VIDEO_CONTENTS = "KEY_VIDEO_CONTENTS";
	private static final boolean DEBUG_RESPONSE = false;

	@Override
	protected void onPreExecuteLogic() {
	}

	@Override
	protected LogicParameter doInBackgroundLogic( LogicParameter param ) throws AppException {

		TelegramGetVideoContents telegram = new TelegramGetVideoContents(context, param);

		XRoot xml = telegramService.getXMLOverConnection(context, telegram);

		KStaticInfo.isDebuggable();

		// When the response has no video_contents_info block, the key is not added at all, so the
		// caller finds it absent rather than mapped to an empty list. Entries keep the order they
		// have in the response.
		if (xml.video_contents_info != null) {
			ArrayList<VideoContents> contentsList = new ArrayList<VideoContents>();
			for (XVideoContents xVideoContents : xml.video_contents_info.video_contents) {
				contentsList.add(new VideoContents(xVideoContents));
			}
			param.put(KEY_VIDEO_CONTENTS, contentsList);
		}

		return param;
	}

	@Override
	protected void onPostExecuteLogic( LogicParameter logicParameter ) throws AppException {
		// Receives the same param object that doInBackgroundLogic filled and returned.
		callTaskEnd(logicParameter);
	}

	/**
	 * Replaces any existing video_contents_info on the given XRoot with a new block holding
	 * exactly one sample entry. A null xml is left as is.
	 */
	private void createDebugResponse(XRoot xml) {

		if (xml == null) return;

		xml.video_contents_info = new XVideoContentsInfo();
		XVideoContents video_contents = new XVideoContents();

		// タイトル
		video_contents.title = "タイトル";

		// ジャンル情報
		video_contents.genre_info = new XGenreInfo();
		video_contents.genre_info.genre1 = "ジャンル1";
		video_contents.genre_info.genre2 = "ジャンル2";
		video_contents.genre_info.genre3 = "ジャンル3";
		video_contents.genre_info.genre4 = "ジャンル4";
		video_contents.genre_info.genre5 = "ジャンル5";

		// 紹介文
		video_contents.synopsis = "紹介文";

		// カテゴリー
		video_contents.category = "カテゴリー";

		// キャスト・スタッフ情報
		video_contents.cast_staff_info = new XCastStaffInfo();
		video_contents.cast_staff_info.cast_staff1 = "スタッフ1";
		video_contents.cast_staff_info.cast_staff2 = "スタッフ2";
		video_contents.cast_staff_info.cast_staff3 = "スタッフ3";
		video_contents.cast_staff_info.cast_staff4 = "スタッフ4";
		video_contents.cast_staff_info.cast_staff5 = "スタッフ5";

		// 対象年齢
		video_contents.age_restriction = "対象年齢";

		// 配信日
		video_contents.start_date = "20181001";

		// 配信終了日
		video_contents.end_date = "20181030";

		// サーチフラグ
		video_contents.search_flg = "4";

		// サムネールURL
		video_contents.thumbnail_url = "thmbnailurl";

		// 動画パスID
		video_contents.videopass_id = "0001";

		xml.video_contents_info.video_contents.add(video_contents);

	};

	@Override
	protected void onCancelledLogic() {
	}

}
