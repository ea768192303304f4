/*
 * Names the background operations of this package and turns a chosen name into a fresh worker
 * object. A caller picks a constant and calls createIns, which switches on it and builds a new
 * LogicBase subclass instance on every call, so no instance is shared between calls. Most
 * constants get their own class, a few share one, and four advertising constants have no case and
 * yield null. The constants hold no other state, so the switch is the only link between a name and
 * its behaviour.
 */
package com.lanretix.market.logic;

public enum LogicType {
	/**
	 * UPDATE_BASE and UPDATE build different classes, and LogicUpdate extends LogicUpdateBase, so
	 * UPDATE runs the base work plus that subclass's own hook overrides.
	 */
	UPDATE_BASE, // 検索基底更新
	UPDATE, // 検索・更新
	GET_AUONEID, // AuOne ID取得
	GET_ACCESS_LIST, // アクセス制御設定取得
	GET_BADREPORT, // Bad報告設定取得
	SEND_BADREPORT, // Bad報告送信
	/**
	 * All three search constants fall through to a single LogicAppSearch built with no arguments,
	 * so the returned instance does not itself record which of the three was chosen.
	 */
	APP_BU_SEARCH, // キーワード検索(Bu)
	APP_NON_BU_SEARCH, // キーワード検索（非Bu）
	APP_SEARCH, // キーワード検索（非Bu）
	GET_IMAGE, // 画像取得
	GET_APPLICATION_DETAIL, // アプリ詳細情報取得
	GET_RELATE_RECOMMENDED, // 関連・あなたへのオススメアプリ情報取得
	GET_GENERAL_APP_LIST, // ジャンル別アプリ情報取得
	READ_SAVE_DATA, // 保存データ読み込み
	SEND_DOWNLOAD_COUNT, // ダウンロード数送信
	POST_APP_DOWNLOAD, // アプリダウンロード
	/**
	 * createIns builds LogicMyDownloadList2 for this constant, so the worker class name differs
	 * from the constant name when tracing this operation.
	 */
	MY_DOWNLOAD_LIST, // マイダウンロードアプリ一覧取得
	GET_PERMISSION_LIST, // アプリ権限取得
	GET_PERMISSION_LIST_LUMP, // アプリ権限一括取得
	PARSE_XML, // XML(String)のパース
	GET_DL_RESULT, // ダウンロード結果取得
	UPDATE_MARKET_AUTH, // 市場認証情報更新
	POST_LICENSE_AUTH, // 端末固有ID送信
	GET_MARKET_AUTH, // 市場認証情報取得
	GET_MARKET_AUTH_ON_DISP, // 市場認証情報取得
	POST_MARKET_AUTH, // 市場認証情報送信
	POST_MARKET_AUTH_ON_DISP, // 市場認証情報送信
	POST_PERMISSION_NAME_LIST, // アプリ許可設定一括送信
	UPDATE_ON_SERVICE, // 常駐して検索・更新を実行する
	APP_NOTIFICATION_INFO, // アプリ重要情報お知らせ情報取得
	SELF_UPDATE, // 本体アップデートログ
	UPDATE_INFO, // アップデート状況通知
	GET_ALIAS_AUONE_ID, // エイリアスを含むAuOne ID取得
	GET_MONTHLY_BILLING, // 月額課金契約情報一覧取得
	CONTRACT_MONTHLY_BILLING, // 月額課金契約登録
	CANCEL_CONT_MONTHLY_BILLING, // 月額課金契約解除
	GET_PAC_APP_LIST, // 同意確認アプリ取得
	/**
	 * createIns maps this constant to LogicGetNewPacApp, whose name does not follow the constant
	 * name.
	 */
	CHECK_PAC_APP, // 同意アプリチェック
	GET_ITEM_ACCOUNT, // 課金アイテム個別情報取得
	BUY_ITEM, // 課金アイテム購入
	BUY_ITEM_MULTI_PAY, // 多重決済抑止判定
	UPDATE_ITEM_RECEIPT, // 課金アイテム個別情報更新
	MAKEOUT_ITEM_RECEIPT, // 購入記録作成
	SET_ITEM_VALIDITY,// 有効判定を行う
	GET_ACCOUNT_HISTORY_LIST, // 課金明細情報
	UPDATE_ONCE, // 本体アプリ更新時1回のみ実行する処理をまとめたLogic
	GET_SUB_ID, // サブID
	GET_AUONE_TOKEN, // AuOneIDトークン
	/**
	 * GET_AD, SEND_AD_HISTORY, GET_AD_DELIVERY_STATUS and UPDATE_AD_DELIVERY_STATUS have no case
	 * in createIns, so they reach the default branch and the caller receives null instead of a
	 * worker.
	 */
	GET_AD, // ディスプレイ広告
	SEND_AD_HISTORY, // ディスプレイ広告履歴送信
	GET_AD_DELIVERY_STATUS, // 静的動的広告配信状況情報取得
	UPDATE_AD_DELIVERY_STATUS, // 広告配信結果送信(静的動的、ディスプレイ広告共通)
	GET_BU_CONTRACT_STATUS, // biz-u契約状況情報取得
	CONTRACT_BU, // biz-u契約
	CANCEL_CONT_BU, // biz-u契約解約
	SET_APP_LOG_AGREEMENT, // アプリの利用ログ送信許否設定
	DELETE_BU_APP_LIST, // Bu端末削除アプリ一覧取得
	FINISH_BU_APP_DELETE, // Bu端末削除アプリに正常完了を通知
	START_BU_APP_DELETE, // Bu端末削除アプリに開始を通知
	POST_APP_USING_LOG, // アプリ利用ログ送信
	CHECK_BU_APP_LIST, // インストール済一覧(デバイスポリシーのアプリ削除URL通知時)取得
	CHECK_BU_APP_LIST_SINGLE, // インストール済一覧(デバイスポリシーのアプリ削除URL通知時)取得(単体。GCMペイロードに削除対象アプリ群が指定された場合用)
	DOWNLOAD_APPS, // ロジック価格アプリ検索画面で使用
	DOWNLOAD_APPS_INFO, // biz-u業務アプリ側からのアプリダウンロード
	SEND_APP_LOG, // 広告アプリログ送信
	POST_IMPORTANT_INF_DISP, // アプリ利用ログ送信(惹句表示)
	START_SEC_PW_CONFIRM, // セキュリティパスワード照合(認証開始)
	END_SEC_PW_CONFIRM, // セキュリティパスワード照合（認証終了）
	GET_LINK_APP_LIST, // 連動アプリ一覧取得
	SET_APP_HIDDEN, // アプリ隠し設定（連動アプリ向け）
	GET_CANCEL_ACCOUNT, // 解約アカウント一覧取得
	GET_SILENT_APP_LIST, // サイレント処理時に使用(解約済み以外の同意済のキャリア課金アプリ一覧取得)
	GET_MARKET_UPDATE_TIME, // 一覧取得(GoogleMarketで一覧アイコンから表示順変更などが行われた場合の時刻取得)
	BU_DOWNLOAD_LIST, // BU画面で使用
	POST_APP_CONSENT_DETAIL_URL, // 同意詳細ページ用情報等(商品詳細ページのURL等)取得
	SET_LIFELOG_AGREEMENT, // Lifelog送信許否設定
	GET_TOKEN, // トークン取得
	AUTH_TOKEN, // トークン認証
	DELETE_ACCOUNT_UNCOMP_LOCK, // アカウント削除
	GET_SDA_APP_LIST, // SDA用アプリ一覧取得
	GET_APP_RESTORE_LIST, // アプリ復元一覧取得
	APP_RESTORE_DOWNLOAD_LIST, // アプリ復元:一括アプリDL済みリスト取得
	GET_RESOLVE_URL, // 変異ページリダイレクト
	GET_SHORTCUT_APP_LIST, // ショートカットアプリ一覧取得
	SHORTCUT_APP_DOWNLOAD_LIST, // ショートカットDL済みリスト取得
	EASY_SETTING_DOWNLOAD_APPS, // マーケット、クイック起動アプリ一括DL・インストール
	PACKAGE_INFO_LIST, // 端末内のパッケージ情報取得
	BACKUP_APP_DOWNLOAD_PROCESS, // バックアップアプリ一括DL用ロジック
	BACKUP_APP_LIST, // バックアップアプリ一覧取得
	GET_FORCE_APP_LIST, // 強制インストールアプリ一覧取得
	GET_PRE_INSTALL_APP_LIST, // プリインストールアプリ最新情報一覧取得
	GET_CONTRACT_DIVIDE_APP_LIST, // 契約分割アプリ最新情報一覧取得
	GET_OPTIONAL_APP_LIST, // オプションアプリ最新情報一覧取得
	INITIAL_APP_CONTENTS, // 初期コンテンツ取得
	INITIAL_SETTING_VERSION_CHECK, // 初期設定インストール済みチェック
	AU_INITIAL_SETTING_DOWNLOAD, // 初期設定アプリダウンロード
	GET_PERSONALIZED_APP_LIST, // パーソナライズ分類別アプリ一覧取得
	GET_PERSONALIZED_LAYOUT, // パーソナライズレイアウト取得
	GET_PERSONALIZED_USAGE_INFO, // パーソナライズサービス利用状況取得
	GET_VIDEO_CONTENTS, // 動画コンテンツ取得
	GET_BOOK_CONTENTS, // 書籍コンテンツ取得
	/**
	 * The semicolon ends the constant list and is required because the enum body goes on to
	 * declare a method; Java allows the trailing comma before it.
	 */
	;

	/**
	 * Returns a new worker for this constant on each call, so two calls give two independent
	 * objects. Each new constant needs a matching case here, or it falls to the default branch and
	 * yields null; for example, GET_BOOK_CONTENTS resolves to LogicGetBookContents only because it
	 * has its own case in the switch.
	 */
	public LogicBase createIns() {
		// Case order need not match declaration order, as UPDATE_INFO and GET_RESOLVE_URL show,
		// because every case returns at once and only the grouped search cases fall through to a
		// shared return.
		switch (this) {
		case UPDATE_BASE:
			return new LogicUpdateBase();
		case UPDATE:
			return new LogicUpdate();
		case GET_AUONEID:
			return new LogicGetAuOneID();
		case GET_ACCESS_LIST:
			return new LogicGetAccessList();
		case GET_BADREPORT:
			return new LogicGetBadReport();
		case SEND_BADREPORT:
			return new LogicSendBadReport();
		case APP_BU_SEARCH:
		case APP_NON_BU_SEARCH:
		case APP_SEARCH:
			return new LogicAppSearch();
		case GET_IMAGE:
			return new LogicGetImage();
		case GET_APPLICATION_DETAIL:
			return new LogicGetApplicationDetail();
		case GET_RELATE_RECOMMENDED:
			return new LogicGetRelateRecommended();
		case GET_GENERAL_APP_LIST:
			return new LogicGetGeneralAppList();
		case READ_SAVE_DATA:
			return new LogicReadSaveData();
		case SEND_DOWNLOAD_COUNT:
			return new LogicSendDownloadCount();
		case POST_APP_DOWNLOAD:
			return new LogicPostAppDownload();
		case MY_DOWNLOAD_LIST:
			return new LogicMyDownloadList2();
		case UPDATE_INFO:
			return new LogicUpdateInfo();
		case GET_PERMISSION_LIST:
			return new LogicGetPermissionList();
		case GET_PERMISSION_LIST_LUMP:
			return new LogicGetPermissionListLump();
		case PARSE_XML:
			return new LogicParseXml();
		case GET_DL_RESULT:
			return new LogicGetDownloadResult();
		case UPDATE_MARKET_AUTH:
			return new LogicUpdateMarketAuth();
		case POST_LICENSE_AUTH:
			return new LogicPostLicenseAuth();
		case GET_MARKET_AUTH:
			return new LogicGetMarketAuth();
		case GET_MARKET_AUTH_ON_DISP:
			return new LogicGetMarketAuthOnDisp();
		case POST_MARKET_AUTH:
			return new LogicPostMarketAuth();
		case POST_MARKET_AUTH_ON_DISP:
			return new LogicPostMarketAuthOnDisp();
		case POST_PERMISSION_NAME_LIST:
			return new LogicPostPermissionNameList();
		// UPDATE_ON_SERVICE builds LogicUpdateService, a different class from the LogicUpdate that
		// UPDATE builds.
		case UPDATE_ON_SERVICE:
			return new LogicUpdateService();
		case APP_NOTIFICATION_INFO:
			return new LogicAppNotificationInfo();
		case SELF_UPDATE:
			return new LogicSelfUpdate();
		case GET_ALIAS_AUONE_ID:
			return new LogicGetAliasAuOneId();
		case GET_MONTHLY_BILLING:
			return new LogicGetMonthlyBilling();
		case CONTRACT_MONTHLY_BILLING:
			return new LogicContractMonthlyBilling();
		case CANCEL_CONT_MONTHLY_BILLING:
			return new LogicCancelContMonthlyBilling();
		case GET_PAC_APP_LIST:
			return new LogicGetPacAppList();
		case CHECK_PAC_APP:
			return new LogicGetNewPacApp();
		case GET_ITEM_ACCOUNT:
			return new LogicGetItemAccount();
		case BUY_ITEM:
			return new LogicBuyItem();
		case BUY_ITEM_MULTI_PAY:
			return new LogicBuyItemMultiPay();
		case UPDATE_ITEM_RECEIPT:
			return new LogicUpdateItemReceipt();
		case MAKEOUT_ITEM_RECEIPT:
			return new LogicMakeOutItemReceipt();
		case SET_ITEM_VALIDITY:
			return new LogicSetItemValidity();
		case GET_ACCOUNT_HISTORY_LIST:
			return new LogicAccountHistoryList();
		case UPDATE_ONCE:
			return new LogicUpdateOnce();
		case GET_SUB_ID:
			return new LogicGetSubId();
		case GET_AUONE_TOKEN:
			return new LogicGetAuOneToken();
		case GET_BU_CONTRACT_STATUS:
			return new LogicGetBuContractStatus();
		case CONTRACT_BU:
			return new LogicContractBu();
		case CANCEL_CONT_BU:
			return new LogicCancelContBu();
		case SET_APP_LOG_AGREEMENT:
			return new LogicSetAppLogAgreemnt();
		case DELETE_BU_APP_LIST:
			return new LogicDeleteBuAppList();
		case FINISH_BU_APP_DELETE:
			return new LogicFinishBuAppDelete();
		case START_BU_APP_DELETE:
			return new LogicStartBuAppDelete();
		case POST_APP_USING_LOG:
			return new LogicPostAppUsingLog();
		case CHECK_BU_APP_LIST:
			return new LogicCheckBuAppList();
		case CHECK_BU_APP_LIST_SINGLE:
			return new LogicCheckBuAppListSingle();
		case DOWNLOAD_APPS:
			return new LogicDownloadApps();
		case DOWNLOAD_APPS_INFO:
			return new LogicDownloadAppsInfo();
		case SEND_APP_LOG:
			return new LogicSendAppLog();
		case POST_IMPORTANT_INF_DISP:
			return new LogicPostImportantInfDisp();
		case START_SEC_PW_CONFIRM:
			return new LogicStartSecPwConfirm();
		case END_SEC_PW_CONFIRM:
			return new LogicEndSecPwConfirm();
		case GET_LINK_APP_LIST:
			return new LogicGetLinkAppList();
		case SET_APP_HIDDEN:
			return new LogicSetAppHidden();
		case GET_CANCEL_ACCOUNT:
			return new LogicGetCancelAccount();
		case GET_SILENT_APP_LIST:
			return new LogicGetSilentAppList();
		case GET_MARKET_UPDATE_TIME:
			return new LogicGetMarketUpdateTime();
		case BU_DOWNLOAD_LIST:
			return new LogicBuDownloadList();
		case POST_APP_CONSENT_DETAIL_URL:
			return new LogicPostAppConsentDetailUrl();
		case SET_LIFELOG_AGREEMENT:
			return new LogicSetLifeLogAgreemnt();
		case GET_TOKEN:
			return new LogicGetToken();
		case AUTH_TOKEN:
			return new LogicAuthToken();
		case DELETE_ACCOUNT_UNCOMP_LOCK:
			return new LogicDeleteAccountUnCompleteLock();
		case GET_SDA_APP_LIST:
			return new LogicGetSdaAppList();
		case GET_RESOLVE_URL:
			return new LogicGetResolveUrl();
		case GET_APP_RESTORE_LIST:
			return new LogicGetAppRestoreList();
		case APP_RESTORE_DOWNLOAD_LIST:
			return new LogicAppRestoreDownloadList();
		case GET_SHORTCUT_APP_LIST:
			return new LogicGetShortcutAppList();
		case SHORTCUT_APP_DOWNLOAD_LIST:
			return new LogicShortcutAppDownloadList();
		case EASY_SETTING_DOWNLOAD_APPS:
			return new LogicEasySettingDownloadApps();
		case PACKAGE_INFO_LIST:
			return new LogicPackageInfoList();
		case BACKUP_APP_DOWNLOAD_PROCESS:
			return new LogicBackupAppDownloadProcess();
		case BACKUP_APP_LIST:
			return new LogicBackupAppList();
		case GET_FORCE_APP_LIST:
			return new LogicGetForceAppList();
		case GET_PRE_INSTALL_APP_LIST:
			return new LogicGetPreInstallAppList();
		case GET_CONTRACT_DIVIDE_APP_LIST:
			return new LogicGetContractDivideAppList();
		case GET_OPTIONAL_APP_LIST:
			return new LogicGetOptionalAppList();
		case INITIAL_APP_CONTENTS:
			return new LogicInitialAppContents();
		case INITIAL_SETTING_VERSION_CHECK:
			return new LogicInitialSettingVersionCheck();
		case AU_INITIAL_SETTING_DOWNLOAD:
			return new LogicAuInitialSettingAppDownloadProcess();
		case GET_PERSONALIZED_APP_LIST:
			return new LogicGetPersonalizedAppList();
		case GET_PERSONALIZED_LAYOUT:
			return new LogicGetPersonalizedLayout();
		case GET_PERSONALIZED_USAGE_INFO:
			return new LogicGetPersonalizedUsageInfo();
		case GET_VIDEO_CONTENTS:
			return new LogicGetVideoContents();
		case GET_BOOK_CONTENTS:
			return new LogicGetBookContents();
		// Reached only by constants with no case of their own, which here are the four advertising
		// constants; null is returned, not thrown, so no exception is raised at this point.
		default:
			return null;
		}
	}

}
