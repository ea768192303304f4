/*
 * Web helpers for the market's screens. Two builders turn data into HTML strings and escape the
 * text they take in before wrapping it in markup: a notice list becomes bold entries separated by
 * rules, and a permission list becomes icon rows grouped by level. The remaining helpers check a
 * URL's scheme, compare a URL with a login-support URL resource, or hand a URL to any activity
 * that handles ACTION_VIEW. When that last step cannot happen, an error dialog is shown with a
 * redirect URL taken from DataManager.
 */
package com.lanretix.market.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.lanretix.market.R;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.data.NoticeInfo;
import com.lanretix.market.dialog.DialogCallback;
import com.lanretix.market.dialog.DialogManager;
import com.lanretix.market.dialog.DialogType;
import com.lanretix.market.dialog.DialogWebBase;
import com.lanretix.market.xml.XPermission;

import java.util.Iterator;
import java.util.List;

/**
 * Webブラウザ制御、HTML編集などWeb関連のユーティリティクラス.
 *
 */
public class KWebUtil {

    /**
     * Compared with equals against the parsed scheme, so matching is exact and case-sensitive.
     */
    public static final String[] SUPPORTED_SCHEMES = {"http", "https"};

	private static String encodeHtml( final String raw ) {
		// Escapes the text first and only then inserts the <br /> tags, so those tags survive as
		// markup.
		return changeEscapeSequence( TextUtils.htmlEncode(raw) );
	}

	private static String escapeText( final String raw ) {
		// Keeps null as null rather than passing it to htmlEncode.
		return raw == null ? null : TextUtils.htmlEncode(raw);
	}

	private static String changeEscapeSequence( final String raw ) {
		final String str = raw.replaceAll("\n", "<br />");
		// The regex \\\\ matches a single backslash and replaces it with the &yen; entity; for
		// example, a\b becomes a&yen;b.
		return str.replaceAll("\\\\", "&yen;");
	}

    /**
     * お知らせ情報表示のヘルプHTMLを作成する
     * @param infoList お知らせリスト
     * @return HTMLテキスト
     */
    public static CharSequence getNoticeInfoHtml(final List<NoticeInfo> infoList) {

        final StringBuilder html = new StringBuilder();
        html.append("<html>");
        html.append("<head>");
        html.append("</head>");
        html.append("<body text=\"black\">");

        for ( final Iterator<NoticeInfo> i = infoList.iterator(); i.hasNext(); ) {
            final NoticeInfo noticeInfo = i.next();
            final String noticeTitle = encodeHtml(noticeInfo.getNoticeTitle());
            final String noticeContents = encodeHtml(noticeInfo.getNoticeContents());
            html.append("<b>");
            html.append(noticeTitle);
            html.append("<br />");
            html.append(noticeContents);
            html.append("<br />");
            html.append("</b>");
            // Rules go only between entries, so a single notice gets none and an empty list gives
            // an empty body.
            if ( i.hasNext() ) {
            	html.append("<hr color=\"black\" size=\"2\" noshade />");
            }
        }
        html.append("</body>");
        html.append("</html>");

        // Returns the builder itself as the CharSequence rather than a String copy.
        return html;
    }

    /**
     * 遷移可能なURLのスキーマかどうかチェック
     * @param url 遷移先URL
     * @return true/false
     */
    public static boolean isSupportedScheme(String url) {

    	if (TextUtils.isEmpty(url)) {
    		return false;
    	}
    	try {
    		// A URL with no scheme, such as a relative path, has a null scheme and matches no
    		// entry.
    		Uri uri = Uri.parse(url);
    		final String scheme = uri.getScheme();
    		for (String supportedScheme : SUPPORTED_SCHEMES) {
    			if (supportedScheme.equals(scheme)) {
    				return true;
    			}
    		}

    	} catch (Exception e) {
    		// Any parse failure is printed and treated as an unsupported scheme.
    		e.printStackTrace();
    	}
    	return false;
    }

    /**
     * ログイン支援サービスを経由するURLかチェック.
     * @param url チェック対象URL
     * @param context Context
     * @return 経由する場合true 、しない場合false
     */
    public static boolean isLoginSupportUrl(String url, Context context) {
    	if (TextUtils.isEmpty(url)) {
    		return false;
    	}
		if (context == null) {
			return false;
		}
    	// An exact string match against the resource value; extra query text or a difference in
    	// case gives false.
    	if (url.equals(context.getString(R.string.authorize_issue_pw_url))) {
    		return true;
    	}
    	return false;
    }

	/**
	 * ブラウザを起動.
	 * 
	 * @param activity Activity
	 * @param url 遷移先URL
	 * @param dCallback エラーダイアログのコールバック
	 * @return true:ブラウザ起動可能 false:ブラウザ起動不可
	 */
	public static boolean startActivityBrowser(Activity activity, String url,
			DialogCallback dCallback) {
		// A null URL never reaches the browser; the dialog gets a redirect URL from DataManager
		// instead, and the caller sees false.
		if (url == null) {
			String disableUrl = DataManager.getInstance().getReasonableImportantInfoRedirectUrl();
			DialogWebBase.DialogParameterForWeb parameter = new DialogWebBase.DialogParameterForWeb(disableUrl);
			DialogManager.getInstance().showDialog(DialogType.DISABLE_URL_ERROR, dCallback, parameter);
			return false;
		}

        final Intent intent;

		try {

			final Uri uri = Uri.parse(url);
			intent = new Intent(Intent.ACTION_VIEW, uri);
			// NEW_TASK starts the browser in its own task.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
			return true;

		} catch (final ActivityNotFoundException e) {
			final String onShowUrl = DataManager.getInstance().getImportantInfoRedirectUrl();
			DialogWebBase.DialogParameterForWeb parameter = new DialogWebBase.DialogParameterForWeb(onShowUrl);
			DialogManager.getInstance().showDialog(DialogType.DISABLE_URL_ERROR, dCallback, parameter);

		}

		return false;
	}
    
    /**
     * パーミッション表示用　HTML作成
     * @param itrPermission パーミッション一覧
     * @param context Context
     * @return HTMLテキスト
     */
    public String createPermissionHtml(final Iterator<XPermission> itrPermission, Context context) {
		// Unlike the other helpers, this is an instance method. The explanation string from
		// resources is inserted unescaped, while each title and body goes through escapeText.
		final StringBuilder html = new StringBuilder();
		html.append("<html>");
        html.append("<head><style>");
        html.append("body{padding: 10px;}");
        html.append("table{width: 100%; margin: 0px 10px 8px 10;}");
        html.append("</style></head>");
		html.append("<body>");
		html.append("<table><tr><td style='font-size:12px'>");
		html.append(context.getResources().getString(R.string.permission_explain));
		html.append("</td></tr></table>");
		
		// Starts empty, so the first permission records its level without drawing a separator.
		String beforeLevel = "";
		
		while ( itrPermission.hasNext() ) {
			final XPermission perm = itrPermission.next();

			final String level = perm.level;
			
			// levelの種別が変わった場合のみ区切り線を表示する
			if ( ! beforeLevel.equals(level) ) {
				if ( ! beforeLevel.equals("") ) {
					html.append("<hr />");
				}				
				beforeLevel = level;
			}
			
			html.append("<table><tr>");
			// Level "1" gets the warning icon and orange text for both title and body; every other
			// level gets the normal icon and the default color.
			if ( "1".equals(level) )
			{
				html.append("<td rowspan='2' style='width:34px;'><img src='file:///android_asset/permission_warn.png' width='32px' height='32'></td>");
			}
			else
			{
				html.append("<td rowspan='2' style='width:34px;'><img src='file:///android_asset/permission_normal.png' width='32px' height='32'></td>");
			}
			
			html.append("<td style='font-size:20px; padding-left:4px;'>");
			if ( "1".equals(level) )
			{
				html.append("<font color='#ff6900'>");
			}
			html.append(escapeText(perm.title));
			if ( "1".equals(level) )
			{
				html.append("</font>");
			}
			html.append("</td></tr>");
			
			int i = 0;
			Iterator<String> it = perm.bodies.bodies.iterator();
			html.append("<tr><td style='font-size:12px; padding-left:4px;'>");
			// 本文側のフォント色をかえる
			if ( "1".equals(level) )
			{
				html.append("<font color='#ff6900'>");
			}
			while(it.hasNext()) {
				
				// The counter only decides whether to put ", " in front, so the bodies a and b
				// become "a, b".
				html.append(i == 0 ? "" : ", ");
				html.append(escapeText(it.next()));		
				i++;
			}
			// 本文側のフォント色をかえる
			if ( "1".equals(level) )
			{
				html.append("</font>");
			}
			html.append("</td>");
			html.append("</tr></table>");
		}

		html.append("</body>");
		html.append("</html>");

        return html.toString();
    	
    }

}
