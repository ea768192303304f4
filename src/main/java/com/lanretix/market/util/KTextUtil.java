/*
 * Text helpers for views. One turns a title and link into a tappable HTML anchor inside a
 * TextView; the other shortens long alias IDs for display by trimming the parts before and after
 * '@', each against its own limit.
 */
package com.lanretix.market.util;

import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

/**
 * TextView系ユーティリティクラス
 *
 */
public class KTextUtil {

	private static final String OMISSION_SUFFIX = "..";
	/**
	 * Strings shorter than this are shown whole; strings of this length or longer are shortened.
	 */
	private static final int ALIAS_AU_ID_BOUNDALY_LENGTH = 33;
	private static final int ALIAS_AU_ID_BOUNDALY_LOCAL_LENGTH = 17;
	private static final int ALIAS_AU_ID_BOUNDALY_DMAIN_LENGTH = 16;

    /**
	 * 引数の情報からリンクTextViewを作成する.
	 * <p>
	 * makeLinkView(view, title, link, "", "")と等価です
	 * @param view TextView
	 * @param title テキスト
	 * @param link リンク先
	 */
    public static void makeLinkView(TextView view, String title, String link) {
    	makeLinkView(view, title, link, "", "");
    }

    /**
     * 引数の情報からリンクTextViewを作成する.
     *
     * @param view TextView
     * @param title テキスト
     * @param link リンク先
     * @param prefix リンクの前に付ける文字列
     * @param suffix リンクの後に付ける文字列
     */
    public static void makeLinkView(TextView view, String title, String link, String prefix, String suffix) {
        StringBuilder wrapper = new StringBuilder();
        wrapper.append("<a href=");
        wrapper.append(link);
        wrapper.append(">");
        wrapper.append(title);
        wrapper.append("</a>");
        if (!TextUtils.isEmpty(prefix)) {wrapper.insert(0, prefix);}
        if (!TextUtils.isEmpty(suffix)) {wrapper.append(suffix);}
        // Example: title "Help", link "/h" and prefix "See " give "See <a href=/h>Help</a>" before
        // parsing; the href is unquoted, and the title and link are inserted as given.
        view.setText(Html.fromHtml(wrapper.toString()));
        // Without LinkMovementMethod the anchor is styled as a link, but tapping it does not open
        // it.
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }
	/**
	 * エイリアスauIDを画面表示用に省略した文字列として返す
	 * @param aliasAuId エイリアスauID
	 * @return 表示用文字列
	 */
	public static String getDispAliasAuId(String aliasAuId){

		String showLocalPart = "";
		String showDomainPart = "";

		if(TextUtils.isEmpty(aliasAuId)) {
			return aliasAuId;
		}

		// 全体で33文字以上の時は省略
		if( ALIAS_AU_ID_BOUNDALY_LENGTH > aliasAuId.length()) {
			return aliasAuId;
		}

		// @でlocalPartとDomainPartに分割
		int index = aliasAuId.indexOf("@");
		if(-1 == index) {
			// With no '@', the first 30 characters plus ".." give a 32-character string.
			showLocalPart = aliasAuId.substring(0, ALIAS_AU_ID_BOUNDALY_LENGTH-3) + OMISSION_SUFFIX;
			return showLocalPart;
		}
		String localPart = aliasAuId.substring(0,index);
		String domainPart = aliasAuId.substring(index+1);

		// localPartの文字数が上限未満の時は省略しない
		if(ALIAS_AU_ID_BOUNDALY_LOCAL_LENGTH > localPart.length()) {
			showLocalPart = localPart;
		} else {
			showLocalPart = localPart.substring(0, ALIAS_AU_ID_BOUNDALY_LOCAL_LENGTH-3) +OMISSION_SUFFIX;
		}

		// domainPartの文字数が上限未満の時は省略しない
		if(ALIAS_AU_ID_BOUNDALY_DMAIN_LENGTH > domainPart.length()) {
			showDomainPart = domainPart;
		} else {
			showDomainPart = domainPart.substring(0, ALIAS_AU_ID_BOUNDALY_DMAIN_LENGTH-3) +OMISSION_SUFFIX;
		}

		return showLocalPart + "@" + showDomainPart;
	}


}
