/*
 * Maps an auone_info element onto fifteen public string fields. selector reads the parser's
 * current tag name, compares it against the tag constants in turn, and stores the text that
 * XMLParser.getData returns in the matching field. A field stays null until its tag is seen, and a
 * repeated tag overwrites the earlier value. Tags that match no constant are ignored. getSelfName
 * reports the element name that the object stands for.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import org.xmlpull.v1.XmlPullParser;

public class XAuoneInfo extends XBase {
	/**
	 * Element name for the whole object; only getSelfName returns it, and selector never tests for
	 * it.
	 */
	private static final String TAG_SELF = "auone_info";
	private static final String TAG_NICK_NAME = "nick_name";
	private static final String TAG_SEX = "sex";
	private static final String TAG_BIRTHDAY = "birthday";
	private static final String TAG_MP_FAMILY_NAME = "mp_family_name";
	private static final String TAG_MP_FIRST_NAME = "mp_first_name";
	private static final String TAG_MP_FAMILY_NAME_KANA = "mp_family_name_kana";
	private static final String TAG_MP_FIRST_NAME_KANA = "mp_first_name_kana";
	private static final String TAG_MP_ZIP = "mp_zip";
	private static final String TAG_MP_ADDR = "mp_addr";
	private static final String TAG_MP_TEL = "mp_tel";
	private static final String TAG_CONADR_EMAIL_ADDR = "conadr_email_addr";
	private static final String TAG_CONADR_EMAIL_ADDR_RE = "conadr_email_addr_re";
	private static final String TAG_SEC_QUESTION = "sec_question";
	private static final String TAG_SEC_QUESTION_LIST = "sec_question_list";
	private static final String TAG_QUESTION_REGIST_KBN = "question_regist_kbn";

	/**
	 * Every value, including birthday, mp_zip and mp_tel, is kept as the raw string from getData,
	 * because no parsing or format check happens in this class.
	 */
	public String nick_name;
	public String sex;
	public String birthday;
	public String mp_family_name;
	public String mp_first_name;
	public String mp_family_name_kana;
	public String mp_first_name_kana;
	public String mp_zip;
	public String mp_addr;
	public String mp_tel;
	public String conadr_email_addr;
	public String conadr_email_addr_re;
	public String sec_question;
	public String sec_question_list;
	public String question_regist_kbn;

	/**
	 * Each branch calls xpp.getName() again, and the first constant that matches decides the
	 * field, so at most one field changes per call. AppException can only come from
	 * XMLParser.getData, since nothing else here throws it.
	 */
	public void selector(XmlPullParser xpp) throws AppException {

		if (TAG_NICK_NAME.equals(xpp.getName())) {
			nick_name = XMLParser.getData(xpp);
		}
		else if (TAG_SEX.equals(xpp.getName())) {
			sex = XMLParser.getData(xpp);
		}
		else if (TAG_BIRTHDAY.equals(xpp.getName())) {
			birthday = XMLParser.getData(xpp);
		}
		else if (TAG_MP_FAMILY_NAME.equals(xpp.getName())) {
			mp_family_name = XMLParser.getData(xpp);
		}
		else if (TAG_MP_FIRST_NAME.equals(xpp.getName())) {
			mp_first_name = XMLParser.getData(xpp);
		}
		else if (TAG_MP_FAMILY_NAME_KANA.equals(xpp.getName())) {
			mp_family_name_kana = XMLParser.getData(xpp);
		}
		else if (TAG_MP_FIRST_NAME_KANA.equals(xpp.getName())) {
			mp_first_name_kana = XMLParser.getData(xpp);
		}
		else if (TAG_MP_ZIP.equals(xpp.getName())) {
			mp_zip = XMLParser.getData(xpp);
		}
		else if (TAG_MP_ADDR.equals(xpp.getName())) {
			mp_addr = XMLParser.getData(xpp);
		}
		else if (TAG_MP_TEL.equals(xpp.getName())) {
			mp_tel = XMLParser.getData(xpp);
		}
		else if (TAG_CONADR_EMAIL_ADDR.equals(xpp.getName())) {
			conadr_email_addr = XMLParser.getData(xpp);
		}
		else if (TAG_CONADR_EMAIL_ADDR_RE.equals(xpp.getName())) {
			conadr_email_addr_re = XMLParser.getData(xpp);
		}
		else if (TAG_SEC_QUESTION.equals(xpp.getName())) {
			sec_question = XMLParser.getData(xpp);
		}
		else if (TAG_SEC_QUESTION_LIST.equals(xpp.getName())) {
			sec_question_list = XMLParser.getData(xpp);
		}
		else if (TAG_QUESTION_REGIST_KBN.equals(xpp.getName())) {
			question_regist_kbn = XMLParser.getData(xpp);
		}
	}

	public String getSelfName() {
		return TAG_SELF;
	}
}
