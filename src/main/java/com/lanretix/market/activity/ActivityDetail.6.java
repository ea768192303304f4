package com.lanretix.market.activity;

import android.graphics.Color;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanretix.market.R;
import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.service.ApkInstallManager;
import com.lanretix.market.service.DownloadHelper;
import com.lanretix.market.ui.DetailDummyLayout;
import com.lanretix.market.ui.ScrollTextView;
import com.lanretix.market.util.ApiDifferencesUtil;
import com.lanretix.market.util.DownloadUtil;
import com.lanretix.market.util.KPackageManager;
import com.lanretix.market.util.KStringUtil;
import com.lanretix.market.xml.XApplication;
import com.lanretix.market.xml.XCheck;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ActivityDetail extends ActivityBase implements
																 View.OnClickListener,
																 LogicCallback {

	private String  provideTarget = null;

	private LinearLayout layoutWarning = null;
	private ScrollTextView applicationName = null;
	private TextView       applicationVersion = null;
	private TextView       dataSize = null;
	private TextView       supportVersion = null;
	private TextView       supportVersionUpper = null;
	private TextView releaseDate = null;
	private ApplicationInfo appInfo = null;
	private TextView contents = null;
	private TextView campaign = null;
	private TextView coolingOff = null;
	private String   coolingOffUrl = null;
	private TextView agreement = null;
	private String   agreementUrl = null;
	private ScrollTextView    creator = null;
	private Button  creatorSite = null;
	private String  creatorSiteUrl = null;
	private Button  creatorAsk = null;
	private String  creatorAskUrl = null;
	private String  creatorAskFlg = null;
	private String  downloadUrl = null;
	private Button	tryBtn = null;
	private Button	optionBtn = null;

	private List<ApplicationInfo> packAppInfoList = null;
	private CheckBox autoUpdateCheckBox = null;
	private LinearLayout layoutScreenshot = null;
	private String  kddiCertified = null;
	private String  publicFlg = null;
	private String  delFlg = null;
	private XApplication application = null;

	private KPackageManager pm = null;

	/**
	 * Shares scroll geometry between two ScrollTextViews by taking the maximum of each metric.
	 * Only the base view's overflow decides whether it scrolls, and the duration rate is fixed at
	 * 10.
	 */
	private class DelayScrollStarter extends ScrollTextView.OnLayoutStarter {

		private ScrollTextView base = null;
		private ScrollTextView second = null;

		public DelayScrollStarter(ScrollTextView base, ScrollTextView second) {
			this.base = base;
			this.second = second;
		}

		@Override
		public int getJumpPosition() {
			return Math.max(base.getDefaultJumpPosition(), second.getDefaultJumpPosition());
		}

		@Override
		public int getLeftLimit() {
			return Math.max(base.getDefaultLeftLimit(), second.getDefaultLeftLimit());
		}

		@Override
		public int getStartPosition() {
			return Math.max(base.getWidth(), second.getWidth());
		}

		@Override
		public boolean isScroll() {
			return base.isOverWidth();
		}

		@Override
		public int getDurationRate() {
			return 10;
		}

	};

	private enum GET_IMAGE_TYPE {
		TYPE_ICON,						// アイコン
		TYPE_SCREENSHOT,				// スクリーンショット
		TYPE_RECOMMEND,					// お薦め
		TYPE_PACKLIST,					// パックアプリ
	}

	private void updateDetailScreen(XApplication xApplication, XCheck xCheck, String parentCategoryId, final boolean isImgeRequest) {
		{
			String imageUrl = xApplication.icon_url;
			// The icon is queued only when images are requested and the URL is non-empty. The
			// result returns to this activity as LogicCallback, tagged by KEY_IMAGE_TYPE.
			if (!isImgeRequest || imageUrl == null || "".equals(imageUrl)) {
			}else{
				LogicParameter param = new LogicParameter();
				param.put("url", imageUrl);
				param.put("KEY_IMAGE_TYPE", GET_IMAGE_TYPE.TYPE_ICON);
				param.isSilentMode = true;
				logicManager.setQueue(
						LogicType.GET_IMAGE, ActivityDetail.this, param);
			}
		}
		// Each name view is paired with the other, so both marquees share the larger jump
		// position, left limit and start width. Each scrolls only if its own text overflows.
		DelayScrollStarter applicationNameScroller = new DelayScrollStarter(
				applicationName, creator);
		DelayScrollStarter creatorScroller = new DelayScrollStarter(
				creator, applicationName);
		kddiCertified = xApplication.kddiCertified;
		// With no certified value from the server, one is derived from the provide form. Form "1"
		// gives "false"; anything else, including null, gives "true".
		if (TextUtils.isEmpty(kddiCertified)) {
			if (String.valueOf(1).equals(
					this.appInfo.getProvideForm())) {
				kddiCertified = "false";
			} else {
				kddiCertified = "true";
			}
		}

		this.applicationName.setText(xApplication.application_name);
		this.applicationName.setMaxWidth(350);
		this.applicationName.startScrollOnLayout(applicationNameScroller);

		this.creator.setText(xApplication.creator);
		this.creator.setMaxWidth(350);
		this.creator.startScrollOnLayout(creatorScroller);

		// Hidden when provideTarget is "1" and sampleOption is "true" in any case. Otherwise it is
		// shown when sampleOption is true, and left unchanged when it is false or null.
		if ("1".equals(provideTarget)
			&& "true".equalsIgnoreCase(xApplication.sampleOption)) {
			// "お試し" ボタンを非表示にする
			tryBtn.setVisibility(View.GONE);
		} else {
			// "お試しとしてインストール" ボタンを表示する
			if (Boolean.valueOf(xApplication.sampleOption)) {
				tryBtn.setVisibility(View.VISIBLE);
			}
		}

		// The tool button is only ever made visible here, never hidden.
		if (Boolean.valueOf(xApplication.toolOption)) {
			// "ツール利用" ボタンを表示する
			optionBtn.setVisibility(View.VISIBLE);
		}

		// "パックアプリと同梱"の一覧を非表示
		if(xApplication.price_type.equals("5") || xApplication.price_type.equals("6")) {
			LinearLayout packLayout = (LinearLayout)findViewById(R.id.detail_pack_layout);
			// The pack list stays hidden when it is null, empty, or holds exactly one entry whose
			// name equals this application's name. A one-entry list naming the app itself gives
			// false.
			boolean setVisible = ((packAppInfoList == null) || packAppInfoList.isEmpty() || ((packAppInfoList.size() == 1) && packAppInfoList.get(0).getApplicationName().equals(application.application_name))) ? false : true;
			boolean flag = true;
			// 非パブリック
			if(xApplication.public_flag != null && (xApplication.public_flag == null || xApplication.public_flag.equals("99")) ) {
				flag = false;    //非表示
			}
			if(flag && setVisible) {
				packLayout.setVisibility(View.VISIBLE);
				// PCエリア非公開以外の場合のみ、『パッケージ内容一覧取得エラー』を表示する
				if ((null == packAppInfoList)) {
					TextView other = (TextView) findViewById(R.id.detail_pack_other);
					other.setText(R.string.appdetail_pack_get_error);
				}
			} else if (!setVisible) {
				packLayout.setVisibility(View.GONE);
			}
		}

		// "インストール済み" 情報を表示する
		{
			final String amt = appInfo.getPacMonthlyAccountFlg();
			if (!TextUtils.isEmpty(amt)) {
				// The flag must be numeric, because parseInt throws otherwise. Only 1 and 3 show
				// the monthly block.
				int flg = Integer.parseInt(amt);
				if (1 == flg || 3 == flg) {
					LinearLayout amtLayout = (LinearLayout)findViewById(
							R.id.detail_app_installed_monthly_layout);
					TextView txt = (TextView)amtLayout.findViewById(
							R.id.detail_app_installed_monthly_price);

					// The price must be a numeric string, while the amount is parsed with 0 as its
					// default.
					int price = Integer.parseInt(appInfo.getPrice());
					int amount = KStringUtil.parseInt(appInfo.getAmount(), 0);
					txt.setText(String.format(getString(R.string.appdetail_installed_monthly_price), price, amount));
					amtLayout.setVisibility(View.VISIBLE);
				}
			}
		}

		DownloadHelper helper = new DownloadHelper(getApplicationContext());

		// 自動更新チェック設定を表示する
		if (pm.existsPackageWithStub(appInfo.getPackageName(), true)
				&& "1".equals(xApplication.download_flg)) {
			LinearLayout autoUpdate = (LinearLayout)findViewById(
					R.id.detail_app_installed_autoupdate_layout);

			boolean isSilent =
					ApkInstallManager.getInstance().getSilentApkData(appInfo.getPackageName())
					!= null ? true : false;
			// With no KDDI installer, or with silent-install data registered, the checkbox is
			// unchecked as well as hidden, so no earlier checked state survives.
			if (helper.hasKddiInstaller() && (!isSilent)) {
				autoUpdate.setVisibility(View.VISIBLE);
				// チェックボックスの初期状態を設定する
				setCheckBox(1);
			} else {
				autoUpdateCheckBox.setChecked(false);
				autoUpdate.setVisibility(View.GONE);
			}
		}

		// 非パブリックか判断
		publicFlg = xApplication.public_flag;
		delFlg = xApplication.del;
		FrameLayout not_public_layout = (FrameLayout)findViewById(R.id.detail_not_public_layout);

		this.contents.setText(xApplication.contents);

		{
			DetailDummyLayout dummy = (DetailDummyLayout) findViewById(R.id.detail_explain_dummy);

			dummy.setPermissionPixelHeigt(contents.getLayoutParams().height);

			TextView dummyText = (TextView) dummy.findViewById(R.id.detail_explain_dummy_text);
			dummyText.setText(xApplication.contents);
			dummy.setPermissionMoreButton(
					(ImageView) findViewById(R.id.detail_explain_more_button));
		}



		campaignBlock: {
			if ("true".equals(xApplication.campaign_flg)) {
				// Campaign dates are ten digits in yyyyMMddHH order. An unparsable start or end
				// skips the whole block through the labelled break and leaves the campaign view
				// untouched.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHH");
				Date start;
				Date end;
				try {
					start = sdf.parse(xApplication.campaign_start_date);
					end = sdf.parse(xApplication.campaign_end_date);
				} catch (ParseException e) {
					break campaignBlock;
				}
				Date now = new Date();

				// The banner shows only while now lies strictly between start and end.
				if (start.before(now) && end.after(now)) {
					String dateStr = xApplication.campaign_end_date;
					String campaignDate = xApplication.campaign_period;

					// The fields are cut at fixed offsets 0-4, 4-6 and 6-8 of the end date, and
					// everything from offset 8 on is the hour.
					String yyyy = dateStr.substring(0, 4);
					if (TextUtils.isEmpty(yyyy)) {
						yyyy = "2000";
					}
					String mm = dateStr.substring(4, 6);
					if (TextUtils.isEmpty(mm)) {
						mm = "01";
					}
					String dd = dateStr.substring(6, 8);
					if (TextUtils.isEmpty(dd)) {
						dd = "01";
					}
					String hh = dateStr.substring(8);
					if (TextUtils.isEmpty(hh)) {
						hh = "10";
					}

					String message = getString(
							R.string.appdetail_campaign_message,
							yyyy, mm, dd, hh, campaignDate);

					this.campaign.setText(message);
					this.campaign.setVisibility(View.VISIBLE);
				}
			}
		}

		/*******************************************************************
		 * 現バージョン、サイズ、最低動作環境、リリース日を設定
		 ********************************************************************/
		// 現バージョン

		if("".equals(xApplication.application_version)){
			TextView fix_version = (TextView)findViewById(R.id.detail_version_fixed);
			fix_version.setVisibility(View.GONE);
			applicationVersion.setVisibility(View.GONE);
		} else {
			applicationVersion.setText(xApplication.application_version);
		}

		// サイズ

		if (TextUtils.isEmpty(xApplication.data_size)) {
			dataSize.setVisibility(View.GONE);
			TextView fix_datasize = (TextView)findViewById(R.id.detail_size_fixed);
			fix_datasize.setVisibility(View.GONE);
		}else{
			dataSize.setText(DownloadUtil.calculateDataSize(this, xApplication.data_size));
		}
		// 最低動作環境
		View osV = null;
		View osLoV = null;

		String osVersion = xApplication.support_version;
		String osLowVersion = xApplication.support_version_upper;
		// When both bounds match, only the lower row shows and the "more" text is hidden.
		// Otherwise each row appears only if its own value is non-empty.
		boolean isSupportAll = checkSameSupportVersion(osVersion, osLowVersion);
		osV = findViewById(R.id.detail_support_os_group);
		osLoV = findViewById(R.id.detail_support_os_group_upper);
		//すべてのバージョンの場合
		if (isSupportAll) {
			supportVersion.setText(xApplication.support_version);
			osV.setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.detail_more_text)).setVisibility(View.GONE);
		} else {
			if (!TextUtils.isEmpty(osVersion)) {
				supportVersion.setText(xApplication.support_version);
				osV.setVisibility(View.VISIBLE);
			} else {
				osV.setVisibility(View.GONE);
			}

			if (!TextUtils.isEmpty(osLowVersion)) {
				supportVersionUpper.setText(xApplication.support_version_upper);
				osLoV.setVisibility(View.VISIBLE);
			} else {
				osLoV.setVisibility(View.GONE);
			}
		}
		// リリース日
		releaseDate.setText(xApplication.release_date);
		/*******************************************************************
		 * 現バージョン、サイズ、最低動作環境、リリース日を設定
		 ********************************************************************/

		// スクリーンショット
		if (isImgeRequest) {
			// i advances only for non-empty URLs, so KEY_INDEX_SCREENSHOT matches the order
			// placeholders are added to layoutScreenshot, not the position in the source list.
			int i = 0;
			for (String url : xApplication.screenshots.screenshots) {
				if(null != url && !url.equals("")){
					FrameLayout screenshotLayout = new FrameLayout(getApplicationContext());
					View image = new ImageView(getApplicationContext());
					// A partly transparent grey fills each 200x300 placeholder until the image
					// arrives.
					image.setBackgroundColor(Color.argb(85, 85, 85, 85));
					int width = 200;
					int height = 300;
					FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
					layoutParams.leftMargin = 13;
					layoutParams.rightMargin = 13;
					layoutParams.gravity = Gravity.CENTER;
					screenshotLayout.addView(image, layoutParams);

					LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					layout.leftMargin = 13;
					layout.rightMargin = 13;
					layoutScreenshot.addView(screenshotLayout, layout);
					ProgressBar progress = new ProgressBar(getApplicationContext());
					FrameLayout.LayoutParams layoutProg = new FrameLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					layoutProg.leftMargin = 13;
					layoutProg.rightMargin = 13;
					layoutProg.gravity = Gravity.CENTER;
					screenshotLayout.addView(progress, layoutProg);


					LogicParameter param = new LogicParameter();
					param.put("url", url);
					param.put("KEY_IMAGE_TYPE", GET_IMAGE_TYPE.TYPE_SCREENSHOT);
					param.put("KEY_INDEX_SCREENSHOT", i++);
					param.isSilentMode = true;
					logicManager.setQueue(
							LogicType.GET_IMAGE, ActivityDetail.this, param);
				}
			}
		}

		// 警告
		layoutWarning = (LinearLayout)findViewById(R.id.detail_warning);
		// Clearing first keeps repeated calls from duplicating warnings. Null and empty entries
		// are skipped.
		layoutWarning.removeAllViews();
		for (String warning : xCheck.warnings.warnings) {
			if(null != warning && !warning.equals("")){
				TextView warningView = new TextView(getApplicationContext());
				warningView.setText(warning);
				warningView.setTextColor(getResources().getColor(R.color.col_warning, null));
				layoutWarning.addView(warningView);
			}
		}

		// A public_flag or del of "9" appends the not-public line after the server warnings.
		if("9".equals(publicFlg) || "9".equals(delFlg)){
			TextView warningView = new TextView(getApplicationContext());
			warningView.setText(getResources().getString(R.string.appdetail_not_public));
			warningView.setTextColor(getResources().getColor(R.color.col_warning, null));
			layoutWarning.addView(warningView);
		}

		// クリエータサイトボタンの表示・非表示を設定
		this.creatorSiteUrl = xApplication.creator_url;
		if (creatorSiteUrl != null && creatorSiteUrl.length() != 0) {
			this.creatorSite.setVisibility(View.VISIBLE);
		} else {
			this.creatorSite.setVisibility(View.GONE);
		}

		// ask_flgによりクリエータに聞くボタンの有効・無効を設定
		this.creatorAskUrl = xApplication.creator_mail;
		this.creatorAskFlg = xApplication.ask_flg;
		// Any ask_flg other than "1", "2" or "3" disables the button, and nothing here re-enables
		// it. ask_flg must be non-null.
		if(!this.creatorAskFlg.equals("1") && !this.creatorAskFlg.equals("2") && !this.creatorAskFlg.equals("3")){
			creatorAsk.setEnabled(false);
        }

		this.downloadUrl = xApplication.download_url;

		// クーリングオフ
		this.coolingOffUrl = xApplication.cooling_off;
		// Only an exactly empty URL hides the cooling-off link.
		if ("".equals(this.coolingOffUrl)) {
			this.coolingOff.setVisibility(View.GONE);
		} else {
			this.coolingOff.setVisibility(View.VISIBLE);
			Spanned message =
					ApiDifferencesUtil.htmlFromHtml(
							"<a href=\"" + coolingOffUrl + "\">" +
							getResources().getString(R.string.appdetail_about_coolingoff) + "</a>");

			this.coolingOff.setText(message);
		}

		// 利用規約
		if ("1".equals(xApplication.delivery_type)) {
			this.agreementUrl = xApplication.agreement_url;
			Spanned message =
				ApiDifferencesUtil.htmlFromHtml(
						"<a href=\"" + agreementUrl + "\">" +
						getResources().getString(R.string.appdetail_agreement) + "</a>");

			this.agreement.setText(message);
			this.agreement.setVisibility(View.VISIBLE);
		}else{
			this.agreement.setVisibility(View.GONE);
		}

		// Progress and buttons are refreshed last, after every field including downloadUrl is set.
		updateProgressArea();
		not_public_layout.setVisibility(View.GONE);
        updateButtons();
	}

}
