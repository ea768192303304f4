/*
 * Reads a backup_apl_dl_info element into three int settings and a list of package names. The
 * retry count, retry interval and stop term are parsed with Integer.valueOf as their tags arrive.
 * Each package_name tag appends one entry to the list.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xmlpull.v1.XmlPullParser;

public class XBackupAplDlInfo extends XBase {

	private static final String TAG_SELF = "backup_apl_dl_info";
	private static final String TAG_DL_RETRY_COUNT = "dl_retry_count";
	private static final String TAG_DL_RETRY_INTERVAL = "dl_retry_interval";
	private static final String TAG_STOP_PROCESS_TERM = "stop_process_term";
	private static final String TAG_PACKAGE_NAME = "package_name";

	/**
	 * The ints start at 0, so an absent tag reads as zero rather than null.
	 */
	public int dl_retry_count = 0;
	public int dl_retry_interval = 0;
	public int stop_process_term = 0;
	public List<String> packages = null;

	/**
	 * The list is created here so that selector can append without a null check.
	 */
	public XBackupAplDlInfo() {
		this.packages = new CopyOnWriteArrayList<String>();
	}

	public void selector(XmlPullParser xpp) throws AppException {

		if (TAG_DL_RETRY_COUNT.equals(xpp.getName())) {

			// Text "3" unboxes to 3. Null or non-numeric text makes Integer.valueOf throw
			// NumberFormatException, which is unchecked and leaves selector unwrapped, unlike
			// XAuth's interval.
			dl_retry_count = Integer.valueOf(XMLParser.getData(xpp));
		}
		else if (TAG_DL_RETRY_INTERVAL.equals(xpp.getName())) {

			dl_retry_interval = Integer.valueOf(XMLParser.getData(xpp));
		}
		else if (TAG_STOP_PROCESS_TERM.equals(xpp.getName())) {

			stop_process_term = Integer.valueOf(XMLParser.getData(xpp));
		}
		else if (TAG_PACKAGE_NAME.equals(xpp.getName())) {

			String package_name = XMLParser.getData(xpp);
			// Entries are appended in document order, and duplicates are kept.
			packages.add(package_name);
		}
	}

	public String getSelfName() {
		return TAG_SELF;
	}
}
