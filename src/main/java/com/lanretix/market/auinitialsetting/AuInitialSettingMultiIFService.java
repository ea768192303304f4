/*
 * Started service that receives the personalized-data actions forwarded by
 * AuInitialSettingReceiver and runs the matching manager. Each start command builds a fresh
 * manager from the application context, hands it the Intent with a null finish callback, and calls
 * start. The manager then replies to the caller by broadcast. Because START_NOT_STICKY is
 * returned, the system does not recreate the service with a null Intent after killing it.
 */
package com.lanretix.market.auinitialsetting;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

public class AuInitialSettingMultiIFService extends Service {


    public AuInitialSettingMultiIFService(){
        super();
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

        execCommand(intent);

		return Service.START_NOT_STICKY;
	}

	private void execCommand(Intent intent){

        // A null or action-less Intent is ignored, and so is any action not listed below.
        if(intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            return;
        }

        // Each case matches an action the receiver sets on the forwarded Intent, so a new action
        // needs a case both here and in the receiver.
        switch (action) {
            case AuInitialSettingReceiver.ACTION_PERSONALIZED_USAGES_STATUS:
                PersonalizedUsageInfoManager personalizedUsageInfoManager = new PersonalizedUsageInfoManager(this.getApplicationContext());
                // The null callback means the manager's sendResult runs no finish hook.
                personalizedUsageInfoManager.init(intent, null);
                personalizedUsageInfoManager.start();
                break;

            case AuInitialSettingReceiver.ACTION_PERSONALIZED_BOOK_PASS_CONTENTS_LIST:
                PersonalizedBookPassContentsListManager bookPassContentsListManager = new PersonalizedBookPassContentsListManager(this.getApplicationContext());
                bookPassContentsListManager.init(intent, null);
                bookPassContentsListManager.start();
                break;

            case AuInitialSettingReceiver.ACTION_PERSONALIZED_VIDEO_PASS_CONTENTS_LIST:
                PersonalizedVideoPassContentsListManager videoPassContentsListManager = new PersonalizedVideoPassContentsListManager(this.getApplicationContext());
                videoPassContentsListManager.init(intent, null);
                videoPassContentsListManager.start();
                break;

            case AuInitialSettingReceiver.ACTION_PERSONALIZED_LAYOUT:
                PersonalizedLayoutManager personalizedLayoutManager = new PersonalizedLayoutManager(this.getApplicationContext());
                personalizedLayoutManager.init(intent, null);
                personalizedLayoutManager.start();
                break;

            case AuInitialSettingReceiver.ACTION_PERSONALIZED_APP_LIST:
                PersonalizedAppListManager personalizedAppListManager = new PersonalizedAppListManager(this.getApplicationContext());
                personalizedAppListManager.init(intent, null);
                personalizedAppListManager.start();
                break;
        }
	}

	
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is only started.
		return null;
	}

}
