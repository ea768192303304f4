/*
 * Collects SIM subscription details into a list of SimInfo records when the object is built, logs
 * them, and separately answers on-demand questions about the phone number and the SIM operator
 * name. The Context constructor fills mSimInfo once through loadSimInfo. The no-argument
 * constructor leaves mSimInfo null, and printSimInfo tolerates that. On API 22 and up the records
 * come from SubscriptionManager; below 22 a single record is built from TelephonyManager.
 * getPhoneNumber and isKddiOperator query TelephonyManager on every call and never read the list.
 */
package com.lanretix.android.ast.client.common;

import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lanretix.android.ast.client.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class MobileNetworkOperatorSimInfo {

    /**
     * Operator names that isKddiOperator accepts, matched exactly, including case.
     */
    private static final String KDDI_OPERATOR = "KDDI";
    private static final String KDDI_OPERATOR2 = "au";
    private static final String KDDI_OPERATOR3 = "UQ mobile";

    /**
     * Holds one entry per active subscription, or one TelephonyManager-based entry below API 22.
     * It stays null when the no-argument constructor is used.
     */
    private ArrayList<SimInfo> mSimInfo;

    public MobileNetworkOperatorSimInfo() {

    }

    public MobileNetworkOperatorSimInfo(Context context) {

        mSimInfo = new ArrayList<SimInfo>();
        loadSimInfo(context);
    }

    private TelephonyManager getTelephonyManager(Context context) {

        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * A SecurityException is logged and any entries added before it are kept, after which
     * printSimInfo still runs.
     */
    private void loadSimInfo(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {

                SubscriptionManager subscriptionManager;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                } else {
                    subscriptionManager = SubscriptionManager.from(context);
                }

                // A null manager or a null subscription list leaves mSimInfo empty and returns
                // early, so printSimInfo is skipped in these cases.
                if (subscriptionManager == null) {
                    return;
                }

                List<SubscriptionInfo> list = subscriptionManager.getActiveSubscriptionInfoList();
                if (list == null) {
                    return;
                }

                for (SubscriptionInfo item : list) {
                    SimInfo simInfo = new SimInfo();
                    simInfo.mCarrierName = charSequenceToString(item.getCarrierName());
                    simInfo.mCountryIso = item.getCountryIso();
                    simInfo.mDataRoaming = item.getDataRoaming();
                    simInfo.mDisplayName = charSequenceToString(item.getDisplayName());
                    simInfo.mIccId = item.getIccId();
                    simInfo.mIconTint = item.getIconTint();
                    // From API 29 the MCC and MNC arrive as strings. A null or non-numeric string
                    // becomes 0 through stringToInt, and a leading zero is lost, so "05" becomes
                    // 5.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        simInfo.mMcc = stringToInt(item.getMccString());
                        simInfo.mMnc = stringToInt(item.getMncString());
                    } else {
                        //noinspection deprecation
                        simInfo.mMcc = item.getMcc();
                        //noinspection deprecation
                        simInfo.mMnc = item.getMnc();
                    }
                    simInfo.mNumber = item.getNumber();
                    simInfo.mSimSlotIndex = item.getSimSlotIndex();
                    simInfo.mSubscriptionId = item.getSubscriptionId();

                    mSimInfo.add(simInfo);
                }
            } else {
                SimInfo simInfo = new SimInfo();
                simInfo.mNumber = getTelephonyManager(context).getLine1Number();
                simInfo.mCountryIso = getTelephonyManager(context).getSimCountryIso();
                // The operator string is MCC followed by MNC, so "31026" gives an MCC of 310 from
                // the first three characters and an MNC of 26 from the rest. An empty or null
                // string leaves both at their defaults.
                String networkOperator = getTelephonyManager(context).getNetworkOperator();
                if (!TextUtils.isEmpty(networkOperator)) {
                    simInfo.mMcc = stringToInt(networkOperator.substring(0, 3));
                    simInfo.mMnc = stringToInt(networkOperator.substring(3));
                }

                mSimInfo.add(simInfo);
            }
        } catch (SecurityException e) {
            LogUtil.printStackTrace(e);
        }

        printSimInfo();
    }

    /**
     * Any string that Integer.parseInt rejects, null included, yields 0 and is logged, so 0 also
     * means unknown.
     */
    private int stringToInt(String str) {
        int retValue;

        try {
            retValue = Integer.parseInt(str);
        } catch (NumberFormatException e) {
            retValue = 0;
            LogUtil.printStackTrace(e);
        }

        return retValue;
    }

    /**
     * Reads the line number fresh on every call. It returns null when the call throws
     * SecurityException.
     */
    public String getPhoneNumber(Context context) {

        String number = null;

        try {
            number = getTelephonyManager(context).getLine1Number();
        } catch (SecurityException e) {
            LogUtil.printStackTrace(e);
        }

        return number;
    }

    /**
     * True only when the SIM operator name equals one of the three constants exactly. A null name
     * gives false.
     */
    public boolean isKddiOperator(Context context) {

        // SIMオペレータ名取得
        String simOperatorName = getTelephonyManager(context).getSimOperatorName();
        return (simOperatorName != null && (simOperatorName.equals(KDDI_OPERATOR)
                || simOperatorName.equals(KDDI_OPERATOR2) || simOperatorName.equals(KDDI_OPERATOR3)));
    }

    private void printSimInfo() {
        if (mSimInfo == null) {
            return;
        }

        LogUtil.d("#debug#", "MobileNetworkOperatorSimInfo.printSimInfo()  mSimInfo size : " + mSimInfo.size());

        LogUtil.d("#debug#", " ------------------------------------------------");
        for (SimInfo simInfo : mSimInfo) {
            LogUtil.d("#debug#", "     #-- SubscriptionId = " + simInfo.mSubscriptionId);
            LogUtil.d("#debug#", "     #-- SimSlotIndex   = " + simInfo.mSimSlotIndex);
            LogUtil.d("#debug#", "     #-- CarrierName    = " + simInfo.mCarrierName);
            LogUtil.d("#debug#", "     #-- Number         = " + simInfo.mNumber);
            LogUtil.d("#debug#", "     #-- Mcc            = " + simInfo.mMcc);
            LogUtil.d("#debug#", "     #-- Mnc            = " + simInfo.mMnc);
            LogUtil.d("#debug#", "     #-- CountryIso     = " + simInfo.mCountryIso);
            LogUtil.d("#debug#", "     #-- DataRoaming    = " + simInfo.mDataRoaming);
            LogUtil.d("#debug#", "     #-- DisplayName    = " + simInfo.mDisplayName);
            LogUtil.d("#debug#", "     #-- IccId          = " + simInfo.mIccId);
            LogUtil.d("#debug#", "     #-- IconTint       = " + simInfo.mIconTint);
            LogUtil.d("#debug#", " ------------------------------------------------");
        }
    }

    /**
     * Maps null to "" so the carrier and display names stored in SimInfo are never null.
     */
    private String charSequenceToString(CharSequence cs) {
        if (cs == null) {
            return "";
        } else {
            return cs.toString();
        }
    }
}
