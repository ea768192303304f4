/*
 * Fetches the account's purchase history from the server and turns it into purchase-list rows for
 * apps and for packs. doInBackgroundLogic sends a TelegramAccountHistoryList request built from
 * the caller's parameter, copies each returned list, sorts the copy by download date with the
 * private comparators and maps every entry to a PurchaseAdapter row. Both comparators delegate to
 * compareDate, which parses the date strings through stringToDate. onPostExecuteLogic hands the
 * built parameter to callTaskEnd.
 */
package com.lanretix.market.logic;

import android.text.TextUtils;

import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.telegram.TelegramAccountHistoryList;
import com.lanretix.market.ui.PurchaseAdapter;
import com.lanretix.market.util.KStringUtil;
import com.lanretix.market.xml.XApplication;
import com.lanretix.market.xml.XPac;
import com.lanretix.market.xml.XRoot;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * マーケット 購入履歴取得ロジッククラス
 */
public class LogicAccountHistoryList extends LogicBase {

	/** アプリ情報取得キー */
	public static final String KEY_PURCHASES_APPS = "apps";
	/** パック情報取得キー */
	public static final String KEY_PURCHASES_PACS = "pacs";

	/**
	 * Orders packs by pac_download_date; the order field multiplies the date comparison, so DESC
	 * puts later dates first and ASC earlier ones.
	 */
	private static class PacComparator implements Comparator<XPac> {

		public static final int DESC = -1;
		public static final int ASC = 1;
		private int order = 1;

		public PacComparator(int order) {
			this.order = order;
		}

		@Override
		public int compare(XPac p1, XPac p2) {
			long res = compareDate(p1.pac_download_date, p2.pac_download_date, order);
			return (int) res;
		}
	}

	/**
	 * Works like PacComparator but reads download_date from each XApplication.
	 */
	private static class AppComparator implements Comparator<XApplication> {

		public static final int DESC = -1;
		public static final int ASC = 1;
		private int order = 1;

		public AppComparator(int order) {
			this.order = order;
		}

		@Override
		public int compare(XApplication p1, XApplication p2) {
			long res = compareDate(p1.download_date, p2.download_date, order);
			return (int) res;
		}
	}

	/**
	 * If d1 is later than d2, Date.compareTo gives a positive value, and multiplying by DESC (-1)
	 * makes it negative, so the later item sorts ahead. An empty, null or unparseable date on
	 * either side compares as equal to anything.
	 */
	private static int compareDate(String d1, String d2, int order) {
		if (TextUtils.isEmpty(d1) || TextUtils.isEmpty(d2)) {
			return 0;
		}
		Date date1 = null;
		Date date2 = null;
		try {
			date1 = stringToDate(d1);
			date2 = stringToDate(d2);
		} catch (AppException e) {
			return 0;
		}
		return date1.compareTo(date2) * order;
	}

	/**
	 * Parses a yyyyMMdd string with a new formatter on each call; a ParseException is wrapped in
	 * AppException so compareDate can treat the pair as a tie.
	 */
	private static Date stringToDate(String dateStr) throws AppException {
		SimpleDateFormat sdateformat = new SimpleDateFormat("yyyyMMdd");
		try {
			return sdateformat.parse(dateStr);
		} catch (ParseException e) {
			throw new AppException(e);
		}
	}

	@Override
	protected void onPreExecuteLogic() {
	}

	@Override
	protected LogicParameter doInBackgroundLogic(LogicParameter logicParam)
			throws AppException {

		TelegramAccountHistoryList tgwk = null;
		tgwk = new TelegramAccountHistoryList(context, logicParam);

		XRoot xroot = telegramService
				.getXMLOverConnection(context, tgwk);
		// A null root ends the logic with a null result rather than an empty parameter.
		if (xroot == null) {
			return null;
		}

		// Each key is put only when its list has entries, so when the server returns none, callers
		// find the key missing rather than mapped to an empty list.
		LogicParameter resultParam = new LogicParameter();
		List<PurchaseAdapter.SingleApp> oneAppList = new ArrayList<PurchaseAdapter.SingleApp>();
		if (xroot.applications != null
				&& xroot.applications.applications != null
				&& xroot.applications.applications.size() > 0) {
			List<XApplication> itemsFromXML = xroot.applications.applications;
			// Sorting a copy leaves the parsed XML list in the server's order.
			List<XApplication> items = new ArrayList<XApplication>();
			items.addAll(itemsFromXML);
			// ダウンロード日の新しい順に並べる
			Collections.sort(items, new AppComparator(AppComparator.DESC));
			for (XApplication xapp : items) {
				int priceType = KStringUtil.parseInt(xapp.price_type, 0);
				PurchaseAdapter.SingleApp singleApp = new PurchaseAdapter.SingleApp(xapp.application_id,
						xapp.application_name, xapp.creator, xapp.price, priceType, xapp.icon_url, xapp.feedback_total,
						xapp.feedback_average, xapp.shoulder, xapp.kddiCertified, xapp.provide_target, xapp.toolOption,
						xapp.public_flag, xapp.del, xapp.package_name, xapp.amount);
				// Only the exact string "1" marks the app as sda; null or any other value gives
				// false, and no row built here is marked as a stb preset.
				singleApp.setSda("1".equals( xapp.sda_flg ));
				singleApp.setStbPreset(false);
				oneAppList.add(singleApp);
			}
			resultParam.put(KEY_PURCHASES_APPS, oneAppList);
		}

		List<PurchaseAdapter.AppPack> appPackList = new ArrayList<PurchaseAdapter.AppPack>();
		if (xroot.pacs != null && xroot.pacs.pacs != null
				&& xroot.pacs.pacs.size() > 0) {
			List<XPac> itemsFromxml = xroot.pacs.pacs;
			List<XPac> items = new ArrayList<XPac>();
			items.addAll(itemsFromxml);
			// ダウンロード日の新しい順に並べる
			Collections.sort(items, new PacComparator(PacComparator.DESC));

			for (XPac xPac : items) {
				String payType = xPac.price_type;
				int priceType = KStringUtil.parseInt(payType, 0);
				PurchaseAdapter.AppPack appPack = new PurchaseAdapter.AppPack(
						xPac.pac_id, xPac.pac_name, xPac.cp_name, xPac.price,
						priceType, xPac.amount);
				appPackList.add(appPack);
			}
			resultParam.put(KEY_PURCHASES_PACS, appPackList);
		}

		return resultParam;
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
