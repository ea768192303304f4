/*
 * Decides whether the consent screen must be shown for an app by comparing consent data with what
 * was stored earlier in a preferences file named after the current account. Each check also writes
 * the current data back, so repeating it with the same data reports no change unless agreement is
 * still missing. Consent-type apps compare their consent list. Other apps first compare the
 * privacy policy version and the agreement flag, then their single consent. PrefFile owns the key
 * layout, and ConsentComparer parses and compares the stored form.
 */
package com.lanretix.market.ui;

import android.content.Context;
import android.text.TextUtils;

import com.lanretix.market.data.Consent;
import com.lanretix.market.data.ConsentApps;
import com.lanretix.market.data.PrivacyPolicyData;
import com.lanretix.market.device.ProtectedDataManager;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KPreferenceUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 同意求めが画面表示の必要があるか判定します。
 *
 */
public class ConsentJudge {
	private static final String TAG = "ConsentJudge";
	private Context mContext = null;

	public ConsentJudge(Context context) {
		mContext = context;
	}

	/**
	 * 同意求め画面表示の必要があるか判定します。
	 *
	 * @param app
	 *            対象のアプリ情報
	 * @return true:表示必要
	 */
	public boolean hasChangeInConsents(ConsentApps app) {
		if (app == null) {
			return false;
		}
		// Any type other than TYPE_CONSENT takes the privacy policy path; a null app needs no
		// screen.
		if (ConsentApps.TYPE.TYPE_CONSENT.equals(app.getType())) {
			return checkChangeConsents(app.getConsentList(),app.getAppId());
		} else {
			return checkChangePrivacyPolicy(app.getPrivacyPolicyData(),
					app.getAppId());
		}
	}

	private boolean checkChangeConsents(List<Consent> consentList,
			String appid) {
		if (consentList != null) {
			for (Consent consent : consentList) {
				// An entry flagged as an error forces the screen and returns before anything is
				// saved.
				if (consent.isError) {
					return true;
				}
			}
		}

		final PrefFile file = new PrefFile(
				mContext, ProtectedDataManager.getInstance().getAuOneId());

		// 未同意の場合
		boolean changed = true;
		if (consentList != null && consentList.size() != 0) {
			// i stays 0 while each consent in turn matches its stored value. It becomes 1 at the
			// first new or changed consent, and the rest are then saved without comparing.
			// Example: for [A unchanged, B new], a refusal is recorded at B and the method returns
			// true.
			int i = 0;
			for (Consent consent : consentList) {
				// consent_type毎に一つずつ比較
				if (i != 0) {
					file.saveConsent(consent,appid);
				} else {
					// The old value is read before it is overwritten, so the comparison sees the
					// previous state while the store already holds the current one.
					final String saved = file.loadValue(consent,appid);
					file.saveConsent(consent,appid);
					if (TextUtils.isEmpty(saved)) {
						// 初回 未同意へ
						file.putRefusal(appid);
					} else if (new ConsentComparer(saved)
							.containsAll(new ConsentComparer(consent))) {
						// 過去保存値に変更なし
						continue;
					} else {
						// 前回から変更あり
						file.putRefusal(appid);
					}
					i = 1;
				}
			}

			// Even with no change found, the screen is skipped only when a stored "true" agreement
			// exists; an empty or null list returns false.
			if (i == 0 && file.loadAgreement(appid)) {
				// 変更なしかつ同意済み
				changed = false;
			}
			return changed;
		}
		return false;
	}

	private boolean checkChangePrivacyPolicy(PrivacyPolicyData apps,
			String appid) {
		if (apps == null) {
			return false;
		}
		final PrefFile file = new PrefFile(
				mContext, ProtectedDataManager.getInstance().getAuOneId());

		if (apps.userInformation != null) {
			final String version = apps.userInformation.policy_version;
			// On a first check the stored value is the default "-1", so any real version counts as
			// changed and a refusal is recorded.
			if (!version.equals(file.loadVersion(appid))){
				// プライバシーポリシーをすでに保存されたバージョンと異なる
				file.putRefusal(appid);
				file.putVersion(version,appid);
				if (apps.consent != null){
					file.saveConsent(apps.consent,appid);
				}
				return true;
			}
			
			if (!file.loadAgreement(appid)){
				// プライバシーポリシーのバージョンは同じだが、同意しない
				if (apps.consent != null){
					file.saveConsent(apps.consent,appid);
				}
				return true;
			}
		}

		// バージョンも同じ、第三者の同意ありやバージョンはあるだけの場合
		if (apps.consent != null) {
			// Reaching here means the policy version is unchanged and agreed, or there is no user
			// information; the single consent is then compared as a one-item list.
			final List<Consent> list = new ArrayList<>();
			list.add(apps.consent);
			return checkChangeConsents(list, appid);
		} else {
			return false;
		}
	}

	private static class PrefFile {
		private Context mContext;
		private String mFileName;
		private static final String VERSION_DEFAULT = "-1";
		private static final String VERSION = "version";
		private static final String AGREE = "agree";
		private static final String AGREE_FALSE = "false";
		private static final String AGREE_TRUE = "true";

		PrefFile(Context context, String auOneId) {
			mContext = context;
			// One preferences file per account; the keys inside carry the app id, so values for
			// different apps do not collide.
			mFileName = auOneId + "_consents";
		}

		void putRefusal(String appid){
			KPreferenceUtil.setString(mContext, mFileName,
					AGREE + appid,AGREE_FALSE);
		}
		
		boolean loadAgreement(String appid){
			// Only a stored "true" counts as agreement; a missing key reads as "false".
			return AGREE_TRUE.equals(KPreferenceUtil.getString(
					mContext, mFileName, AGREE + appid, AGREE_FALSE));
		}
		
		String loadVersion(String appid){
			return KPreferenceUtil.getString(
					mContext, mFileName, VERSION + appid, VERSION_DEFAULT);
		}
		
		void putVersion(String version, String appid){
			KPreferenceUtil.setString(mContext,
					mFileName, VERSION + appid,version);
		}
		
		String loadValue(Consent consent, String appid){
			final String key = "appId_" + appid + "_type_" + consent.consent_type;
			return KPreferenceUtil.getString(mContext,
						mFileName, key, null);
		}
		
		void saveConsent(Consent consent, String appid) {
			final String key = "appId_" + appid + "_type_" + consent.consent_type;
			// Stored as the hash followed by each option id, joined by underscores: hash h with
			// options 3 and 7 is saved as h_3_7.
			final String value = consentToString(consent);
			KPreferenceUtil.setString(mContext, mFileName, key, value);
		}

		private String consentToString(Consent consent) {
			final StringBuilder sb = new StringBuilder();
			sb.append(consent.consent_hash);
			for (Consent.ConsentOption o : consent.consent_option_list) {
				sb.append("_");
				sb.append(o.consent_option_id);
			}
			KLog.d(TAG, "save consentToString:" + sb.toString());
			return sb.toString();
		}
	}

	private static class ConsentComparer {
		final String hash;
		final Set<String> optionIdSet = new HashSet<String>();

		ConsentComparer(String comparer) {
			if (TextUtils.isEmpty(comparer)) {
				hash = "";
			} else {
				// Reverses consentToString: the first part is the hash and the rest form the
				// option set, so h_3_7 gives hash h and options {3, 7}.
				final String[] values = comparer.split("_");
				if (values == null || values.length == 0) {
					hash = "";
				} else {
					hash = values[0];
					for (int i = 1; i < values.length; i++) {
						optionIdSet.add(values[i]);
					}
				}
			}
		}

		ConsentComparer(Consent con) {
			if (con == null) {
				hash = "";
			} else {
				hash = con.consent_hash;
				for (Consent.ConsentOption o : con.consent_option_list) {
					optionIdSet.add(o.consent_option_id);
				}
			}
		}

		public boolean containsAll(ConsentComparer comparer) {
			// The receiver holds the stored value and the argument holds the current one; the hash
			// comparison ignores case.
			if (TextUtils.isEmpty(hash)) {
				// 前回ハッシュが存在しない
				return false;
			} else if (!hash.equalsIgnoreCase(comparer.hash)) {
				// 前回からハッシュが変化
				return false;
			}
			// 同意指定している中身は前回から増減なし
			if (!optionIdSet.containsAll(comparer.optionIdSet)) {
				// Only options added since the stored value count as a change: stored {3, 7}
				// against current {3} still passes.
				return false;
			}

			return true;
		}
	}
}
