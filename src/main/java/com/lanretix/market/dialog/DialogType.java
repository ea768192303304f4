/*
 * Lists every kind of dialog the app can show and maps each kind to a new instance of the
 * DialogBase subclass that draws it. Callers pick a constant and call createIns to get the object.
 * Nothing is cached, so each call returns a separate dialog with its own state. Every constant
 * except NONE has a case, so NONE is the only kind that yields null.
 */
package com.lanretix.market.dialog;

/**
 * DialogType.java<br>
 * ダイアログタイプ
 */
public enum DialogType {
	/**
	 * Has no dialog class; createIns returns null for it.
	 */
	NONE,
	ERROR,
	UPDATE,
	COMPLETE,
	INPUTMISS,
	/**
	 * Created as DialogAtatchApp.
	 */
	OPEN_ATTATCH_APP,
	CONFIRM_BAD_REPORT,
	ERROR_FOR_DOWNLOAD,
	ERROR_FOR_MOVE,
	AGREEMENT_FOR_PAYMENT,
	WARNING_FLAG,
	NOT_UPDATE,
	CLOSE_CONFIRM,
	PERMISSION_LIST,
	YES_NO_MESSAGE,
	CANNOT_UPDATE,
	CANNOT_SELF_UPDATE,
	/**
	 * Created as DialogNoticeInfo; NOTICE below maps to a different class, DialogNoticeForUse.
	 */
	NOTICE_INFO,
	/**
	 * Created as DialogChangeAuOneId.
	 */
	AU_ONE_ID_SETTING,
	NO_PC_RELATION,
	NOTICE,
	/**
	 * Created as DialogErrorForAuthorize.
	 */
	AUTH_ERROR,
	INSUFFICIENT_STORAGE,
	NO_SPACE_STORAGE,
	/**
	 * Created as DialogUnavailableStorageForDl, which picks its wording from whether SD saving is
	 * possible.
	 */
	UNAVAILABLE_STORAGE,
	/**
	 * Created as DialogNoticeForVersionUp.
	 */
	NOTICE_FOR_UPDATE,
	MONTHLY_ACCOUNT,
	BUY_ITEM,
	BUY_ITEM_MULTIPAY,
	AU_ONE_ID_WARNING,
	YES_ONLY_MESSAGE,
	TELEGRAM_PROGRESS,
	SEND_PROGRESS,
	GET_EZ_NUMBER,
	TELEGRAM_COMMUNICATING,
	ERROR_FOR_CHANGE_AUONE_ID,
	AD,
	COMPLETE_MESSAGE,
	UNSUBSCRIPTION,
	LOG_CANCEL_NOTIFICATION,
	DIALOG_BU_REGISTRATION,
	/**
	 * Created as DialogDownloadRecommended.
	 */
	DOWNLOAD_RECOMMANDED_APP,
	DIALOG_BU_TERM_CONDITION,
	AGREEMENT_FOR_BU,
	DOWNLOAD_APPS,
	DIALOG_SERVICE_END,
	INSTALL_SETTING,
	UNMOUNTED_EX_STORAGE,
	DISABLED_KDDI_INSTALLER,
	NOT_EQUIPPED_KDDI_INSTALLER,
	DISABLED_AST,
	BU_NA_MODEL,
	BU_NA_VERSION,
	/**
	 * Created as DialogImportantInfo.
	 */
	IMPORTANTO_INFO,
	ID_LIMIT_OVER,
	ERROR_PASSWORD,
	APP_LOG_NOTIFICATION,
	PROMPTING_WIFI_DOWNLOAD,
	/**
	 * Created as DialogProgress; the plural kind below maps to DialogProgressPlural.
	 */
	DOWNLOAD_PROGRESS,
	DOWNLOAD_PROGRESS_PLURAL,
	/**
	 * Created as DialogConsentList.
	 */
	CONSENT,
	LAUNCH_APP,
	KSL_UNAVAILABLE,
	LICENSE_AUTH_ERROR,
	LIFELOG_SETTING,
	ERROR_FOR_TETHERING_ENABLE,
	ERROR_CHANGED_AU_ID,
	DISABLE_URL_ERROR,
	APP_DESCRIPTION,
	AUTO_UPDATE_SETTING,
	AUTO_UPDATE_CONFIRM,
	FAILED_EASY_SETTING,
	FAILED_EASY_SETTING_SHORTCUT,
	DATA_SAVER_ENABLE;

	/**
	 * ダイアログインスタンスを生成します。
	 * 
	 * @return 生成したダイアログ
	 */
	public DialogBase createIns() {
		
		// Starts as null and stays null for any constant that has no case.
		DialogBase ret = null;
		
		// Each case builds a new object, and the order in which the constants are declared has no
		// effect on the mapping.
		switch (this) {
		case CANNOT_SELF_UPDATE:
			ret = new DialogSelfUpdate();
			break;
		case AGREEMENT_FOR_PAYMENT:
			ret = new DialogAgreement();
			break;
		case BUY_ITEM:
			ret = new DialogBuyItemConfirm();
			break;
		case BUY_ITEM_MULTIPAY:
			ret = new DialogBuyItemConfirmMultiPay();
			break;
		case CLOSE_CONFIRM:
			ret = new DialogCloseConfirm();
			break;
		case COMPLETE:
			ret = new DialogComplete();
			break;
		case COMPLETE_MESSAGE:
			ret = new DialogCompletedMessage();
			break;
		case CONFIRM_BAD_REPORT:
			ret = new DialogBadReport();
			break;
		case DOWNLOAD_APPS:
			ret = new DialogDownloadApps();
			break;
		case DOWNLOAD_RECOMMANDED_APP:
			ret = new DialogDownloadRecommended();
			break;
		case DIALOG_BU_REGISTRATION:
			ret = new DialogBURegistration();
			break;
		case DIALOG_BU_TERM_CONDITION:
			ret = new DialogBuTermsCondition();
			break;
		case AGREEMENT_FOR_BU:
			ret = new DialogBuAgreement();
			break;
		case DIALOG_SERVICE_END:
			ret = new DialogServiceEnd();
			break;
		case AD:
			ret = new DialogAd();
			break;
		case ERROR:
			ret = new DialogError();
			break;
		case ERROR_FOR_DOWNLOAD:
			ret = new DialogErrorForDownload();
			break;
		case ERROR_FOR_MOVE:
			ret = new DialogErrorForMove();
			break;
		case GET_EZ_NUMBER:
			ret = new DialogGetEzNumber();
			break;
		case AU_ONE_ID_SETTING:
			ret = new DialogChangeAuOneId();
			break;
		case AU_ONE_ID_WARNING:
			ret = new DialogAuIdWarning();
			break;
		case CANNOT_UPDATE:
			ret = new DialogCannotUpdate();
			break;
		case ERROR_FOR_CHANGE_AUONE_ID:
			ret = new DialogErrorForChangeAuoneId();
			break;
		case INPUTMISS:
			ret = new DialogInputMiss();
			break;
		case INSTALL_SETTING:
			ret = new DialogInstallSetting();
			break;
		case AUTH_ERROR:
			ret = new DialogErrorForAuthorize();
			break;
		case INSUFFICIENT_STORAGE:
			ret = new DialogInsufficientStorage();
			break;
		case NO_PC_RELATION:
			ret = new DialogNoPcRelation();
			break;
		case NO_SPACE_STORAGE:
			ret = new DialogNoSpaceStorage();
			break;
		case PERMISSION_LIST:
			ret = new DialogPermissionList();
			break;
		case UNAVAILABLE_STORAGE:
			ret = new DialogUnavailableStorageForDl();
			break;
		case NOT_UPDATE:
			ret = new DialogNotUpdate();
			break;
		case NOTICE_FOR_UPDATE:
			ret = new DialogNoticeForVersionUp();
			break;
		case NOTICE_INFO:
			ret = new DialogNoticeInfo();
			break;
		case OPEN_ATTATCH_APP:
			ret = new DialogAtatchApp();
			break;
		case MONTHLY_ACCOUNT:
			ret = new DialogMonthlyAccountConfirm();
			break;
		case NOTICE:
			ret = new DialogNoticeForUse();
			break;
		case SEND_PROGRESS:
			ret = new DialogSendProgress();
			break;
		case TELEGRAM_PROGRESS:
			ret = new DialogTelegramProgress();
			break;
		case TELEGRAM_COMMUNICATING:
			ret = new DialogTelegramCommunicating();
			break;
		case UNSUBSCRIPTION:
			ret = new DialogUnsubscription();
			break;
		case LOG_CANCEL_NOTIFICATION:
			ret = new DialogLogCancelNotification();
			break;
		case UPDATE:
			ret = new DialogUpdate();
			break;
		case WARNING_FLAG:
			ret = new DialogWarningFlag();
			break;
		case YES_NO_MESSAGE:
			ret = new DialogYesNoMessage();
			break;
		case YES_ONLY_MESSAGE:
			ret = new DialogYesOnlyMessage();
			break;
		case UNMOUNTED_EX_STORAGE:
			ret = new DialogUnmountedExStorageWarning();
			break;
		case DISABLED_KDDI_INSTALLER:
			ret = new DialogDisabledKddiInstaller();
			break;
		case NOT_EQUIPPED_KDDI_INSTALLER:
			ret = new DialogNotEquippedKddiInstaller();
			break;
		case DISABLED_AST:
			ret = new DialogDisabledAst();
			break;
		case BU_NA_MODEL:
			ret = new DialogBuNaModelWarning();
			break;
		case BU_NA_VERSION:
			ret = new DialogBuNaVersionWarning();
			break;
		case IMPORTANTO_INFO:
			ret = new DialogImportantInfo();
			break;
		case ID_LIMIT_OVER:
			ret = new DialogIdLimitOver();
			break;
		case PROMPTING_WIFI_DOWNLOAD:
			ret = new DialogPromptingWifi();
			break;
		case ERROR_PASSWORD:
			ret = new DialogErrorForPassword();
			break;
		case APP_LOG_NOTIFICATION:
			ret = new DialogAppLogNotification();
			break;
		case DOWNLOAD_PROGRESS:
			ret = new DialogProgress();
			break;
		case DOWNLOAD_PROGRESS_PLURAL:
			ret = new DialogProgressPlural();
			break;
		case CONSENT:
			ret = new DialogConsentList();
			break;
		case LAUNCH_APP:
			ret = new DialogLaunchApp();
			break;
		case KSL_UNAVAILABLE:
			ret = new DialogKslUnavailable();
			break;
		case LICENSE_AUTH_ERROR:
			ret = new DialogLicenseAuthError();
			break;
		case LIFELOG_SETTING:
			ret = new DialogLifelogSetting();
			break;
		case ERROR_FOR_TETHERING_ENABLE:
			ret = new DialogErrorForTetheringEnable();
			break;
		case ERROR_CHANGED_AU_ID:
			ret = new DialogErrorChangedAuId();
			break;
		case DISABLE_URL_ERROR:
			ret = new DialogDisableUrlError();
			break;
		case APP_DESCRIPTION:
			ret = new DialogAppDescription();
			break;
		case AUTO_UPDATE_SETTING:
			ret = new DialogAutoUpdateSetting();
			break;
		case AUTO_UPDATE_CONFIRM:
			ret = new DialogAutoUpdateConfirm();
			break;
		case FAILED_EASY_SETTING:
			ret = new DialogFailedEasysetting();
			break;
		case FAILED_EASY_SETTING_SHORTCUT:
			ret = new DialogFailedShortcutAppEasysetting();
			break;
		case DATA_SAVER_ENABLE:
			ret = new DialogDataSaverEnable();
			break;
		// Reached only by NONE, since every other constant has a case. A constant added without a
		// case would also land here and return null.
		default:
			break;
		}
		
		// A null result means no dialog class exists for this kind.
		return ret;
	}	// createIns
}	// DialogType
