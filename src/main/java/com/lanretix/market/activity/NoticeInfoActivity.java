/*
 * Market screen that queues one APP_NOTIFICATION_INFO logic task on creation and fills a two-line
 * list from its answer. In this class, taskEndCallback is the only way out of loading mode, and a
 * cancelled task closes the screen instead.
 */
package com.lanretix.market.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.lanretix.market.R;
import com.lanretix.market.data.NoticeInfo;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.LogicAppNotificationInfo;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.service.CheckMarketNoticeReceiver;
import com.lanretix.market.util.KPreferenceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * マーケットお知らせ画面<br>
 * Fetches the market notices (APP_NOTIFICATION_INFO) and lists each one's title and contents.
 * Once shown they count as read: the notice notification is removed and their IDs are stored.
 */
public class NoticeInfoActivity extends ActivityBase implements LogicCallback {

	/**
	 * Keys shared by each row map and the SimpleAdapter's from-array, so the two must stay equal.
	 */
	private static final String KEY_TITLE = "title";
	private static final String KEY_CONTENTS = "contents";

	@Override
	protected void onCreateSafety(Bundle savedInstanceState) throws AppException {
		setContentView(R.layout.notice_info);
		// Of the four action-bar items, only the second is shown.
		setActionBarItemVisibility(View.GONE, View.VISIBLE, View.GONE, View.GONE);
		setActionBarTitleText(getString(R.string.dig_title_notice));
		// The screen stays in loading mode until the task answers.
		setScreenMode(SCREEN_MODE_LOADING);

		// The queue is started by ActivityCore once this method returns.
		logicManager.setQueue(LogicType.APP_NOTIFICATION_INFO, this, new LogicParameter());
	}

	@Override
	@SuppressWarnings("unchecked")
	public void taskEndCallback(LogicType type, LogicParameter response) throws AppException {
		// The cast is unchecked: the list under KEY_NOTICE_LIST must hold NoticeInfo objects, or
		// the loop fails.
		List<NoticeInfo> list = (List<NoticeInfo>) response.get(LogicAppNotificationInfo.KEY_NOTICE_LIST);

		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (NoticeInfo notice : list) {
			Map<String, String> row = new HashMap<String, String>();
			row.put(KEY_TITLE, notice.getNoticeTitle());
			row.put(KEY_CONTENTS, notice.getNoticeContents());
			rows.add(row);
		}
		ListView listView = (ListView) findViewById(R.id.notice_list);
		// simple_list_item_2 shows text1 over text2, so each row gives the title on top and the
		// contents under it.
		listView.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
				new String[] { KEY_TITLE, KEY_CONTENTS }, new int[] { android.R.id.text1, android.R.id.text2 }));
		setScreenMode(SCREEN_MODE_MAIN_CONTENTS);

		// 既読にする
		CheckMarketNoticeReceiver.removeNotification(this);
		// The delete runs before the save, so what the save writes is what remains stored.
		KPreferenceUtil.deleteNoticeIdListByPreference(getApplicationContext());
		KPreferenceUtil.saveNoticeIdListByPreference(getApplicationContext(), list);
	}

	@Override
	public void taskCancelCallback(LogicType type, LogicParameter response) {
		// No list is shown on cancel; the screen simply closes.
		finish();
	}

	@Override
	protected void onRestartSafety() throws AppException {
	}

	@Override
	protected void onStopSafety() {
	}

	@Override
	protected void onDestroySafety() {
	}
}
