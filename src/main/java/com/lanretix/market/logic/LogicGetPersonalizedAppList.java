/*
 * Fetches personalized recommended applications and an optional customer record. Each returned
 * application is converted to ApplicationInfo with the locally installed version code attached.
 * The results are written into the input parameter under KEY_CUSTOMER and KEY_APP_LIST, and that
 * same object is returned to callTaskEnd. createDebugResponse builds a fixed customer and three
 * applications inside an XRoot.
 */
package com.lanretix.market.logic;

import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.data.Customer;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.telegram.TelegramGetPersonalizedAppList;
import com.lanretix.market.util.KPackageManager;
import com.lanretix.market.util.KStaticInfo;
import com.lanretix.market.xml.XApplication;
import com.lanretix.market.xml.XApplications;
import com.lanretix.market.xml.XCustomer;
import com.lanretix.market.xml.XRoot;

import java.util.ArrayList;
import java.util.List;

/**
 * ロジック：パーソナライズ推薦アプリ取得
 */
public class LogicGetPersonalizedAppList extends LogicBase {

    /**
     * 出力キー
     */
    /** アプリ一覧 */
    public static final String KEY_APP_LIST = "KEY_APP_LIST";
    
    /** ユーザ情報(お客様情報) */
    public static final String KEY_CUSTOMER = "KEY_CUSTOMER";

    // テスト用
    private static final boolean DEBUG_RESPONSE = false;
    
    @Override
    protected LogicParameter doInBackgroundLogic(LogicParameter inParam) throws AppException {
        TelegramGetPersonalizedAppList telegram = new TelegramGetPersonalizedAppList(context, inParam);
        // レスポンス取得
        XRoot xRoot = telegramService.getXMLOverConnection(context, telegram);

        KStaticInfo.isDebuggable();
        
        // One package manager is created per call and reused for every application in the loop.
        KPackageManager packageManager = new KPackageManager(context);

        // お客様情報を取得(あれば)
        XCustomer xCustomer = xRoot.customer;
        // KEY_CUSTOMER is set only when the response has a customer, so it may be absent from the
        // result.
        if (xCustomer != null) {
            inParam.put(KEY_CUSTOMER, new Customer(xCustomer));
        }

        // アプリ一覧を取得
        List<ApplicationInfo> appList = new ArrayList<ApplicationInfo>();
        List<XApplication> xApplications = xRoot.applications.applications;
        // Indexed loop over the response list; null entries are skipped, so the result can hold
        // fewer entries than the response.
        for (int i = 0; i < xApplications.size(); i++) {
            final XApplication xApplication = xApplications.get(i);
            if (xApplication != null) {
                ApplicationInfo app = ApplicationInfo.createFromXApplication(xApplication);

                // ローカルのバージョンコードをセット
                app.setLocalVersionCode(packageManager.getVersionCodeWithStub(app.getPackageName()));
                appList.add(app);
            }
        }
        // The list is put even when empty, so KEY_APP_LIST is present on every successful return.
        inParam.put(KEY_APP_LIST, appList);
        // Returning inParam means the input keys travel with the result to callTaskEnd.
        return inParam;
    }

    /**
     * バックグランドでのロジック実行後処理
     * @param outParam ロジック結果
     */
    @Override
    protected void onPostExecuteLogic(LogicParameter outParam) throws AppException {
        callTaskEnd(outParam);
    }

    // テスト用
    private void createDebugResponse(XRoot xRoot) {
        // customer
        XCustomer customer = new XCustomer();
        // Overwrites xRoot.customer with a fixed record built from these gender, age, name and
        // plan strings.
        customer.gender = "1";
        customer.age = "99";
        customer.name = "testman";
        customer.plan = "testplan";
        xRoot.customer = customer;

        // applications
        XApplications xApplications = new XApplications();
        {
            // application1
            XApplication app1 = new XApplication();
            // All three test applications share the same application id and differ in package
            // name, name and numbered fields.
            app1.application_id = "4843900000647";
            app1.package_name = "application1.com.kccs";
            app1.application_name = "アプリ1";
            app1.shoulder = "ショルダー1";
            app1.icon_url = "iconurl1";
            app1.application_version_code = "1";
            app1.application_version = "1.0";
            app1.data_size = "1";
            app1.rank = "1";
            app1.main_category = "main1";
            app1.sub_category = "sub1";
            app1.sub_sub_category = "subsub1";

            // application2
            XApplication app2 = new XApplication();
            app2.application_id = "4843900000647";
            app2.package_name = "application2.com.kccs";
            app2.application_name = "アプリ2";
            app2.shoulder = "ショルダー2";
            app2.icon_url = "iconurl2";
            app2.application_version_code = "2";
            app2.application_version = "2.0";
            app2.data_size = "2";
            app2.rank = "2";
            app2.main_category = "main2";
            app2.sub_category = "sub2";
            app2.sub_sub_category = "subsub2";

            // application3
            XApplication app3 = new XApplication();
            app3.application_id = "4843900000647";
            app3.package_name = "com.lanretix.market";
            app3.application_name = "アプリ3";
            app3.shoulder = "ショルダー3";
            app3.icon_url = "iconurl3";
            app3.application_version_code = "3";
            app3.application_version = "3.0";
            app3.data_size = "3";
            app3.rank = "3";
            app3.main_category = "main3";
            app3.sub_category = "sub3";
            app3.sub_sub_category = "subsub3";

            // 3つのアプリ情報をセット
            xApplications.applications.add(app1);
            xApplications.applications.add(app2);
            xApplications.applications.add(app3);

            // The new list of app1, app2 and app3 replaces xRoot.applications entirely, dropping
            // any applications the response carried.
            xRoot.applications = xApplications;
        }
    }
    
    @Override
    protected void onPreExecuteLogic() {
        // Do Nothing
    }

    @Override
    protected void onCancelledLogic() {
        // Do Nothing
    }
}
