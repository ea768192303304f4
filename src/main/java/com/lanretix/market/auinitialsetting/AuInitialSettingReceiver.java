/*
 * Broadcast receiver for requests from the initial-setting app. It turns each recognised action
 * into an Intent for the service that handles it and starts that service. The parent receiver's
 * onReceive runs first. Its fields for the caller's package and class are used when the version-up
 * service is already running. Every extra of the incoming broadcast is copied onto the service
 * Intent, so the caller's reply target reaches the service. Actions with no case start nothing.
 */
package com.lanretix.market.auinitialsetting;

import android.content.Context;
import android.content.Intent;

import com.lanretix.market.ExternalCooperation.OutSideCooperationReceiver;
import com.lanretix.market.auth.ast.AstManager;
import com.lanretix.market.util.KLog;

public class AuInitialSettingReceiver extends OutSideCooperationReceiver {

    private final static String TAG = AuInitialSettingReceiver.class.getSimpleName();

    public final static String ACTION_DOWNLOAD = "com.lanretix.market.auinitialsetting.downloadcpapp";
	
	public final static String ACTION_STOP_DOWNLOAD = "com.lanretix.market.auinitialsetting.stopdownloadcpapp";
	
	private final static String ACTION_APPUNINSTALL = "com.lanretix.market.auinitialsetting.uninstallcpapp";
	
	private final static String ACTION_CPAPP_CONSENT = "com.lanretix.market.auinitialsetting.cpappconsent";

    /**
     * The personalized actions are public because AuInitialSettingMultiIFService switches on them.
     */
    public final static String ACTION_PERSONALIZED_USAGES_STATUS = "com.lanretix.market.auinitialsetting.personalizedusagestatus";

    public final static String ACTION_PERSONALIZED_BOOK_PASS_CONTENTS_LIST = "com.lanretix.market.auinitialsetting.personalizedbookpasscontentslist";

    public final static String ACTION_PERSONALIZED_VIDEO_PASS_CONTENTS_LIST = "com.lanretix.market.auinitialsetting.personalizedvideopasscontentslist";

    private final static String ACTION_DOWNLOADAPPLIST = "com.lanretix.market.auinitialsetting.downloadapplist";

    public final static String ACTION_PERSONALIZED_LAYOUT = "com.lanretix.market.auinitialsetting.personalizedlayout";

    public final static String ACTION_PERSONALIZED_APP_LIST = "com.lanretix.market.auinitialsetting.personalizedapplist";
	
	private final static String ACTION_INITIALSETTING_VERSIONUP = "com.lanretix.market.auinitialsetting.auinitialsettingversionup";
	
	@Override
	public synchronized void onReceive(Context context, Intent intent) {
		// 親クラス
		super.onReceive(context, intent);

        KLog.d(TAG, "onReceive intent受信");

		// A broadcast without an action stops here, before the core is initialized.
		String action = intent.getAction();
		if(action == null){
			return;
		}

        // The core is initialized for every broadcast that has an action, even one that maps to no
        // service.
        AstManager.initACore(context);

        // createIntent returns null both for unknown actions and when the version-up service is
        // already running.
        Intent createIntent = createIntent(context, action, intent);
		if(createIntent != null) {
            // Copies all extras, including KEY_PACKAGE and KEY_CLASS_NAME, which the started
            // services read to address their replies.
            createIntent.putExtras(intent);
			context.startService(createIntent);
		}
	}
	
	private Intent createIntent(Context context, String action, Intent initialIntent) {
		
		Intent intent = null;
		
		switch(action) {
		
		case ACTION_DOWNLOAD:
		case ACTION_STOP_DOWNLOAD:
			intent = AuInitialSettingDownloadService.createIntent(context, action);
			break;
		case ACTION_APPUNINSTALL:
			intent = new Intent(context, AppUninstallService.class);
			break;
		case ACTION_INITIALSETTING_VERSIONUP:
			// If the version-up service is already running, it is not started again. The running
			// service is told of the new request with the caller's package and class, and intent
			// stays null.
			if(isServiceRunning(context, InitialSettingAppVersionupService.class.getCanonicalName())) {
				InitialSettingAppVersionupService.sendMultiStartState(context, mReturnAppPackageName, mReturnAppClsName);
			} else {
				intent = new Intent(context, InitialSettingAppVersionupService.class);
			}
			break;
		case ACTION_CPAPP_CONSENT:
			intent = new Intent(context, CpAppConsentService.class);
			break;
		// The action is set on the service Intent because AuInitialSettingMultiIFService chooses
		// its manager from it; targets that are their own service class need no action.
		case ACTION_PERSONALIZED_USAGES_STATUS:
            intent = new Intent(context, AuInitialSettingMultiIFService.class);
            intent.setAction(ACTION_PERSONALIZED_USAGES_STATUS);
            break;
        case ACTION_PERSONALIZED_BOOK_PASS_CONTENTS_LIST:
            intent = new Intent(context, AuInitialSettingMultiIFService.class);
            intent.setAction(ACTION_PERSONALIZED_BOOK_PASS_CONTENTS_LIST);
            break;
        case ACTION_PERSONALIZED_VIDEO_PASS_CONTENTS_LIST:
            intent = new Intent(context, AuInitialSettingMultiIFService.class);
            intent.setAction(ACTION_PERSONALIZED_VIDEO_PASS_CONTENTS_LIST);
            break;
        case ACTION_DOWNLOADAPPLIST:
            intent = new Intent(context, DownloadAppListService.class);
            break;
        case ACTION_PERSONALIZED_LAYOUT:
            intent = new Intent(context, AuInitialSettingMultiIFService.class);
            intent.setAction(ACTION_PERSONALIZED_LAYOUT);
            break;
        case ACTION_PERSONALIZED_APP_LIST:
            intent = new Intent(context, AuInitialSettingMultiIFService.class);
            intent.setAction(ACTION_PERSONALIZED_APP_LIST);
            break;
		}
		
		return intent;
	}
}
