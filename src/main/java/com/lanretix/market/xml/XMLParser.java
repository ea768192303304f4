package com.lanretix.market.xml;

import android.util.Xml;

import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.util.KLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XMLParser {

	private static final String TAG = "XMLParser";

	/**
	 * スタートドキュメントが来てる前提
	 * スタートドキュメント～エンドドキュメントまでを一つの構造体とする。
	 * @param xpp
	 * @return
	 * @throws AppException
	 */
	public static XRoot parseXML(XmlPullParser xpp) throws AppException {
		KLog.funcIn(TAG, "createXML");
		XRoot root = (XRoot) parseXML(xpp, new XRoot());
		KLog.funcOut(TAG, "createXML");
		return root;
	}

	/**
	 * 自分のスタートタグまで読み進め、
	 * スタートタグ～エンドタグまでを一つの構造体とする。
	 * @param xpp
	 * @param xbase
	 * @return
	 * @throws AppException
	 */
	public static XBase parseXML(XmlPullParser xpp, XBase xbase) throws AppException {
		// Scans to the first start tag named by getSelfName, then hands each direct child to
		// selector until that tag's own end tag, and leaves the parser on it. A missing tag
		// returns xbase unfilled, not an error.
		final String TAG_NAME = xbase.getSelfName();
		KLog.i(TAG, "XBase Name:" + TAG_NAME);
		try {
			while (null != xpp
					&& !(XmlPullParser.START_TAG == xpp.getEventType() && TAG_NAME.equals(xpp
							.getName()))) {
				if (XmlPullParser.END_DOCUMENT == xpp.getEventType()) {
					break;
				}
				xpp.next();
			}
			// Children sit at xlevel + 1; deeper start tags are stepped over without calling
			// selector.
			int xlevel = 0;
			if (null != xpp) {
				xlevel = xpp.getDepth();
			}
			// getData and parseXML leave the parser on the child's end tag, and the next() at the
			// bottom of this loop steps past it.
			while (null != xpp && xlevel <= xpp.getDepth()) {
				if (XmlPullParser.END_DOCUMENT == xpp.getEventType()
						|| (XmlPullParser.END_TAG == xpp.getEventType() && xlevel == xpp.getDepth())) {
					break;
				}
				// STARTタグが現れたときの処理
				if (XmlPullParser.START_TAG == xpp.getEventType()) {
					// 自分のタグ
					if (xlevel == xpp.getDepth()) {
						// 自分のスタートタグはスキップ
						xpp.next();
						continue;
					} else if (xlevel + 1 == xpp
							.getDepth()) {
						// 子タグ
						xbase.selector(xpp);
					}
				}
				// 次のタグへ移行(間のデータタグをスキップ)
				xpp.next();
			}
			return xbase;
		} catch (XmlPullParserException e) {
			// Malformed XML becomes TelegramException; an I/O failure becomes CriticalException.
			throw new TelegramException(e);
		} catch (IOException e) {
			throw new CriticalException(e);
		}
	}

	/**
	 * スタートタグが来てる前提
	 * 自分のENDタグまでのテキストを返す。
	 * @param xpp
	 * @return
	 * @throws AppException
	 */
	public static String getData(XmlPullParser xpp) throws AppException {
		// TEXT inside the element reports the same depth as its start tag.
		int xlevel = xpp != null ? xpp.getDepth() : 0;
		String TAG_NAME = null != xpp ? xpp.getName() : "";
		String result = "";

		try {
			while (null != xpp && xlevel == xpp.getDepth()) {
				switch (xpp.getEventType()) {
				case XmlPullParser.START_TAG:
					break;
				case XmlPullParser.TEXT:
					// Each TEXT event replaces result, so the last text wins, and an empty element
					// yields "".
					result = xpp.getText();
					break;
				case XmlPullParser.END_TAG:
					// 自分のENDダグかどうかのチェック
					if (TAG_NAME.equals(xpp.getName())) {
						return result;
					}
					break;
				default:
					break;
				}
				xpp.next();
			}
		} catch (XmlPullParserException e) {
			throw new TelegramException(e);
		} catch (IOException e) {
			throw new CriticalException(e);
		}
		return result;
	}

	/**
	 * XmlPullParserのget～でとれる値をデバックログ出力
	 * @param xpp
	 */
	public static void debugTagInfo(String TAG, XmlPullParser xpp) throws XmlPullParserException {
		KLog.i(TAG, "================================");
		KLog.i(TAG, "XML.getDepth                : " + xpp.getDepth());
		KLog.i(TAG, "XML.getEventType            : " + xpp.getEventType());
		KLog.i(TAG, "XML.getName                 : " + xpp.getName());
		KLog.i(TAG, "XML.getText                 : " + xpp.getText());
	}

	static public XRoot parseXml(String xml) throws AppException {
		XmlPullParser xpp = Xml.newPullParser();

		// Encoding and decoding both use the platform default charset, so the text round-trips.
		ByteArrayInputStream xml_is = new ByteArrayInputStream(xml.getBytes());
		try {
			xpp.setInput(new InputStreamReader(xml_is));
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			throw new TelegramException(e);
		}
		/* 解析 */
		return XMLParser.parseXML(xpp);
	}
}
