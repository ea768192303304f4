/*
 * Converts the consent entries of a parsed XApplication into Consent objects. Each entry's type,
 * destination, purpose, hash and options are copied, and the type string is resolved to a
 * CONSENT_TYPE. Each CONSENT_TYPE constant supplies its matching type string through getValue.
 */
package com.lanretix.market.data;

import com.lanretix.market.xml.XApplication;
import com.lanretix.market.xml.XConsent;
import com.lanretix.market.xml.XConsentOption;

import java.util.ArrayList;
import java.util.List;

/**
 * 同意情報クラス
 *
 */

public class Consent {
    
    /**
     * Each constant overrides getValue with the string it is matched against in consent_type.
     */
    public enum CONSENT_TYPE {
        /**
         * 情報
         */
        TYPE_INFORMATION {
            /**
             * TYPE取得
             * @return タイプ
             */
            @Override
            public String getValue() {
                return "1";
            }
        },

        /**
         * 通話
         */
        TYPE_CALL {
            /**
             * TYPE取得
             * @return タイプ
             */
            @Override
            public String getValue() {
                return "2";
            }
        },
        
        /**
         * 有償通話
         */
        TYPE_RATE_CALL {
            /**
             * TYPE取得
             * @return タイプ
             */
            @Override
            public String getValue() {
                // consentFromXApplication never assigns this constant; it matches only the other
                // two values.
                return "rate_call";
            }
        };
        
        /**
         * 抽象メソッド
         * @return タイプ
         */
        public abstract String getValue();
    }
    
    /** consent_type*/
    public String consent_type;
    
    /** destination*/
    public String destination;
    
    /** purpose*/
    public String purpose;
    
    /** consent_option_list*/
    public List<ConsentOption> consent_option_list = new ArrayList<ConsentOption>();
    
    /** consent_hash*/
    public String consent_hash;
    
    /** サーバーから取得すを成功したかどうかのフラグ*/
    public boolean isError = false;
    
    /** TYPE確認*/
    public CONSENT_TYPE mType = null;
    
    /**
     * 同意オプションクラス
     *
     */
    public class ConsentOption {
        /** consent_option_id*/
        public String consent_option_id;
        /** consent_contents*/
        public String consent_contents;
    }
    
    /**
     * Appends to the existing list, so calling it again adds the same options a second time
     * instead of replacing them.
     */
    public void addOption(List<XConsentOption> option_list) {
  
        for (XConsentOption option : option_list) {
            ConsentOption betaOP = new ConsentOption();
            betaOP.consent_option_id = option.consent_option_id;
            betaOP.consent_contents  = option.consent_contents;
            consent_option_list.add(betaOP);
        }
    }
    
    public static List<Consent> consentFromXApplication(XApplication xApp) {
        List<Consent> consent_list = new ArrayList<Consent>();
        // Reads xApp.consent_list.consents and each entry's consent_option_list without null
        // checks, so a null list along this path throws NullPointerException.
        for (XConsent consent_item : xApp.consent_list.consents) {
            Consent consent = new Consent();
            consent.consent_type = consent_item.consent_type;
            consent.destination = consent_item.destination;
            consent.purpose = consent_item.purpose;
            consent.consent_hash = consent_item.consent_hash;
            consent.addOption(consent_item.consent_option_list.consent_options);
            
            // Calling equals on the constant value tolerates a null consent_type; an unmatched
            // type, including "rate_call", leaves mType null.
            if (CONSENT_TYPE.TYPE_INFORMATION.getValue().equals(consent.consent_type)) {
                consent.mType = CONSENT_TYPE.TYPE_INFORMATION;
            } else if (CONSENT_TYPE.TYPE_CALL.getValue().equals(consent.consent_type)) {
                consent.mType = CONSENT_TYPE.TYPE_CALL;
            }
            consent_list.add(consent);
        }
        return consent_list;
    }
}
