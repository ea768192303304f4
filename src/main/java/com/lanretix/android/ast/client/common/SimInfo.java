/*
 * Plain package-private holder for one SIM's carrier, country, roaming, slot and subscription
 * values, with no behaviour.
 */
package com.lanretix.android.ast.client.common;

/**
 * One SIM as MobileNetworkOperatorSimInfo reads it.
 */
class SimInfo {
    String mCarrierName;
    String mCountryIso;
    int mDataRoaming;
    String mDisplayName;
    String mIccId;
    int mIconTint;
    int mMcc;
    int mMnc;
    String mNumber;
    int mSimSlotIndex;
    int mSubscriptionId;
}
