/*
 * Holds the consent or privacy-policy record of one app, identified by appId, together with
 * display details such as name, provider, icon URL and icon. Consents are kept in a map keyed by
 * their CONSENT_TYPE, so the list passed in is reduced to at most one Consent per type. They are
 * read back either as a list or by type through the two typed getters. The constructor used fixes
 * the record's TYPE: the list constructor gives TYPE_CONSENT, the PrivacyPolicyData constructor
 * gives TYPE_PRIVACY_POLICY, and the no-argument constructor leaves it null; no setter changes it
 * afterwards.
 */
package com.lanretix.market.data;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ConsentApps {
    /**
     * Holds one entry per consent type; a later Consent with the same mType replaces the earlier
     * one.
     */
    private Map<Consent.CONSENT_TYPE, Consent> mConsentMap;
    private String appId = null;
    private String iconUrl = null;
    private String appliName = null;
    private String provider = null;
    private Drawable icon = null;
    private PrivacyPolicyData privacyPolicyData = null;
    private TYPE mType;

    public ConsentApps() {
        mConsentMap = new HashMap<Consent.CONSENT_TYPE, Consent>();
        mType = null;
    }

    public ConsentApps(PrivacyPolicyData privacyPolicyData, String appId) {
        mConsentMap = new HashMap<Consent.CONSENT_TYPE, Consent>();
        setPrivacyPolicyData(privacyPolicyData);
        setAppId(appId);
        mType = TYPE.TYPE_PRIVACY_POLICY;
    }

    public ConsentApps(List<Consent> consentList, String appId) {
        mConsentMap = new HashMap<Consent.CONSENT_TYPE, Consent>();
        setConsentList(consentList);
        setAppId(appId);
        mType = TYPE.TYPE_CONSENT;
    }

    /** 同意情報を取得する
     * @return 同意情報
     */
    public List<Consent> getConsentList(){

        // Builds a fresh list on each call, so callers can change it without touching the map; the
        // order follows HashMap iteration, not the order given to setConsentList.
        List<Consent> consentArray = new ArrayList<Consent>();
        Iterator<Consent.CONSENT_TYPE> it = mConsentMap.keySet().iterator();
        while (it.hasNext()) {
            Consent.CONSENT_TYPE key = it.next();
            Consent item = mConsentMap.get(key);
            consentArray.add(item);
        }
        return consentArray;
    }

    public void setConsentList(List<Consent> consentList) {
        // A null list leaves the map unchanged, and entries already in the map are kept rather
        // than cleared before the new ones are added.
        if ( consentList == null ) {
            return;
        }
        for (Consent consent : consentList) {
            mConsentMap.put(consent.mType, consent);
        }
    }

    /** 情報送信同意情報を取得する
     * @return 情報送信同意情報
     */
    public Consent getInformationConsent() {

        // Returns null when no consent of this type has been set.
        return mConsentMap.get(Consent.CONSENT_TYPE.TYPE_INFORMATION);
    }

    /** 課金同意情報を取得する
     * @return 課金同意情報
     */
    public Consent getCallConsent() {

        return mConsentMap.get(Consent.CONSENT_TYPE.TYPE_CALL);
    }

    /** アプリID
     * @return String アプリID
     */
    public String getAppId() {
        return appId;
    }

    /** アプリID設定
     * @param appId : アプリID
     */
    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** アイコンURL
     * @return String アイコンURL
     */
    public String getIconUrl() {
        return iconUrl;
    }

    /** アイコンURL設定
     * @param iconUrl : アイコンURL
     */
    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    /** cpやdev
     * @return String cpやdev
     */
    public String getProvider() {
        return provider;
    }

    /** cpなどの提供者名
     * @param provider :cpやdev
     */
    public void setProvider(String provider) {
        this.provider = provider;
    }

    /** アプリ名
     * @return String アプリ名
     */
    public String getAppliName() {
        return appliName;
    }

    /** アプリ名設定
     * @param appliName : アプリ名
     */
    public void setAppliName(String appliName) {
        this.appliName = appliName;
    }

    /** アイコンデータ取得
     * @return Drawable アイコンデータ
     */
    public Drawable getIcon() {
        return icon;
    }

    /** アイコンデータ設定
     * @param icon : アイコンデータ
     */
    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    /** プライバシーポリシーデータ取得
     * @return PrivacyPolicyData : プライバシーポリシーデータ
     */
    public PrivacyPolicyData getPrivacyPolicyData() {
        return privacyPolicyData;
    }

    public void setPrivacyPolicyData(PrivacyPolicyData privacyPolicyData) {
        this.privacyPolicyData = privacyPolicyData;
    }

    public TYPE getType() {
        return mType;
    }

    public enum TYPE {
        TYPE_CONSENT,
        TYPE_PRIVACY_POLICY,
    }
}
