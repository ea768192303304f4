/*
 * Converts a parsed XApplication into a PrivacyPolicyData that holds user-information lists and a
 * consent record. privacyPolicyFromXApplication fills each part only when the matching XML section
 * is present, so either field may stay null. A null XApplication gives null instead of an empty
 * object.
 */
package com.lanretix.market.data;

import com.lanretix.market.xml.XApplication;
import com.lanretix.market.xml.XRateCall;
import com.lanretix.market.xml.XUserInformation;

import java.util.List;

/**
 * プライバシーポリシー項目のデータクラス
 *
 */
public class PrivacyPolicyData {

    /**
     * Each field stays null when the matching XML element is missing.
     */
    public static class UserInformation {
        public List<String> informations = null;
        public List<String> purposes = null;
        public List<String> destinations = null;
        public String detail_url = null;
        public String policy_version = null;

        public UserInformation() {

        }
    }

    public static class ConsentOption {
        public String consent_contents;
        public String consent_option_id;
    }

    public UserInformation userInformation = null;

    public Consent consent = null;

    public static PrivacyPolicyData privacyPolicyFromXApplication(XApplication xApp) {

        if(xApp == null) {

            return null;
        }

        PrivacyPolicyData privacyPolicyData = new PrivacyPolicyData();

        //ユーザ情報設定
        if(xApp.user_information != null) {

            UserInformation privacyPolicyUserInformation = new UserInformation();

            XUserInformation information = xApp.user_information;

            if (information.informations != null) {
                // The lists are assigned by reference, so this object shares the List instances
                // held by the XML model, and a change made through one shows in the other.
                privacyPolicyUserInformation.informations = information.informations.information;
            }

            if (information.purposes != null) {
                privacyPolicyUserInformation.purposes = information.purposes.purpose;
            }

            if (information.destinations != null) {
                privacyPolicyUserInformation.destinations = information.destinations.destination;
            }
            privacyPolicyUserInformation.detail_url = information.detail_url;

            privacyPolicyUserInformation.policy_version = information.policy_version;

            privacyPolicyData.userInformation = privacyPolicyUserInformation;
        }

        //同意設定
        if(xApp.rate_call != null) {

            Consent consent = new Consent();
            XRateCall call = xApp.rate_call;
            consent.purpose = call.purpose;
            consent.consent_hash = call.consent_hash;
            // Options are handed to the consent only when the option list element exists.
            if(call.consent_option_list != null) {
                consent.addOption(call.consent_option_list.consent_options);
            }
            // consent_type and mType are both set from TYPE_RATE_CALL, so the raw value and the
            // enum stay in step.
            consent.consent_type = Consent.CONSENT_TYPE.TYPE_RATE_CALL.getValue();
            consent.mType = Consent.CONSENT_TYPE.TYPE_RATE_CALL;
            privacyPolicyData.consent = consent;
        }

        return privacyPolicyData;
    }
}
