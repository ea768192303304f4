/*
 * Runs the cancellation of a monthly subscription, chosen either by pack ID or by package name, as
 * a series of server replies. start shows a confirmation dialog. Each confirmed dialog or password
 * entry sends a cancel request through communicate, and every reply comes back through mCallback
 * to nextStep. nextStep reads the reply's mode and then shows a warning, a charging agreement, a
 * password entry screen or a wallet flow. The target fields set by start are reused by every
 * request, while mTransactionId and mMode carry state from one reply to the password submission.
 * The listener hears onFinish or onError.
 */
package com.lanretix.market.alml.service;

import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.lanretix.market.R;
import com.lanretix.market.activity.ActivityDetail;
import com.lanretix.market.activity.ActivityPackAppList;
import com.lanretix.market.device.MarketAuthManager;
import com.lanretix.market.dialog.DialogAgreement;
import com.lanretix.market.dialog.DialogCallback;
import com.lanretix.market.dialog.DialogManagerBase;
import com.lanretix.market.dialog.DialogParameter;
import com.lanretix.market.dialog.DialogType;
import com.lanretix.market.dialog.DialogWarningFlag;
import com.lanretix.market.dialog.DialogYesNoMessage;
import com.lanretix.market.dialog.DialogYesOnlyMessage;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicManager;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.logic.telegram.TelegramCancelContMonthlyBilling;
import com.lanretix.market.ui.AliasAuoneIDManager;
import com.lanretix.market.ui.PasswordAuthView;
import com.lanretix.market.ui.PasswordAuthViewManager;
import com.lanretix.market.ui.WalletManager;
import com.lanretix.market.util.AuthChecker;
import com.lanretix.market.util.KStringUtil;
import com.lanretix.market.xml.XPasswordInfo;

public class ResignMonthlyAccountProtocol {
	/**
	 * onError receives the parameter of a cancelled logic task or of a failed wallet run, and
	 * onFinish is sent once the cancellation completes.
	 */
	public interface EventListener {
		public void onError(LogicParameter param);
		public void onFinish();
		public void onModeChanged(int mode);
	}
	
	/**
	 * These values match the mode cases handled in nextStep: 1 shows the warning, 2 the charging
	 * agreement, 3 the password entry and 4 the password re-entry.
	 */
	public static int MODE_WARNING_AGREEMENT = 1;
	public static int MODE_CHARGING_AGREEMENT = 2;
	public static int MODE_ENTER_PASSWORD = 3;
	public static int MODE_REENTER_PASSWORD = 4;
	/**
	 * Compared with the reply's KEY_BILLING value; a match ends the flow as finished whatever the
	 * reply's mode is.
	 */
	public static int NO_CHARGED = 9;
	/**
	 * Billing type codes that isMonthlyAccountType accepts as monthly.
	 */
	private final static String MONTHLY_BILLING = "1";
	private final static String PACK_MONTHLY_BILLING = "3";
	
	private EventListener		mListener = null;
	private FragmentActivity	mActivity = null;
	private LogicManager		mLogicManager = null;
	private DialogManagerBase	mDialogManager = null;
	
	private String mPacId = null;
    private String mPackageName = null;
    private String mApplicationId = null;
	/**
	 * Chooses whether each request carries mPacId or mPackageName; start sets only the field that
	 * matches this flag.
	 */
	private boolean isPacIdResign = false;
	/**
	 * Overwritten by every reply in nextStep, shown in the charging dialog and sent back with the
	 * password.
	 */
	private String 	mTransactionId = null;
	/**
	 * Records whether the password screen was a first entry (3) or a re-entry (4); it is sent as
	 * the mode together with the password.
	 */
	private int 	mMode;
	
	private MarketAuthManager mMarketAuthManager = null;
	private WalletManager			mWalletManager	= null;
	private PasswordAuthViewManager mPwViewManager = null;
	private AliasAuoneIDManager 	mIdMgr = null;

	/**
	 * Every request sent by communicate reports back here. A completed task goes to nextStep, so
	 * the exchange keeps looping until a reply needs no further screen. A cancelled task goes to
	 * the listener's onError.
	 */
	private LogicCallback mCallback = new LogicCallback() {
		@Override
		public void taskEndCallback(LogicType type, LogicParameter param) throws AppException {
			nextStep(param);
		}

		@Override
		public void taskCancelCallback(LogicType type, LogicParameter param) {
			if (mListener != null) {
				mListener.onError(param);
			}
		}
	};
	
	/**
	 * Both outcomes remove the alias ID, take the host activity out of wallet mode and null
	 * mWalletManager so that isWalletMode turns false. Only a successful run notifies onFinish and
	 * then shows the finish dialog.
	 */
	private WalletManager.WalletCallback walletCallback = new WalletManager.WalletCallback() {
		@Override
		public void onWalletFinish(LogicType type, LogicParameter param) {
	    	mIdMgr.removeAliasAuoneId();
			// The check compares exact classes, so a subclass of either activity is not switched
			// out of wallet mode.
			if (mActivity.getClass() == ActivityDetail.class) {
				((ActivityDetail)mActivity).setWalletMode(false);
			} else if (mActivity.getClass() == ActivityPackAppList.class) {
				((ActivityPackAppList)mActivity).setWalletMode(false);
			}
	        if(mListener != null) {
	            mListener.onFinish();
	        }
			mWalletManager = null;
			showFinishDialog();
		}
		
		@Override
		public void onWalletError(LogicType type, LogicParameter param) {
	    	mIdMgr.removeAliasAuoneId();
			if (mActivity.getClass() == ActivityDetail.class) {
				((ActivityDetail)mActivity).setWalletMode(false);
			} else if (mActivity.getClass() == ActivityPackAppList.class) {
				((ActivityPackAppList)mActivity).setWalletMode(false);
			}
	        if(mListener != null) {
	            mListener.onError(param);
	        }
			mWalletManager = null;	        
		}
	};

	/**
	 * Continue on the first confirmation sends the opening cancel request in silent mode with mode
	 * "5"; any other event ends the flow here without a request.
	 */
	private DialogCallback mMonthAccountDialogCallback = new DialogCallback() {
		@Override
		public void dialogEvent(DIALOG_URGE event, DialogParameter dp) {
			if (event == DIALOG_URGE.DIALOG_URGE_CONTINUE) {
				TelegramCancelContMonthlyBilling.LogicParameterForCancelContMonthlyBilling param = new TelegramCancelContMonthlyBilling.LogicParameterForCancelContMonthlyBilling();
				if (isPacIdResign) {
					param.setPacId(mPacId);
				} else {
					param.setPackageName(mPackageName);
				}
				param.isSilentMode = true;
				param.setMode("5");
				communicate(param);
			}
		}
	};
	
	/**
	 * Continue resends the request with the warning flag set to "1" and without a mode or a
	 * transaction ID.
	 */
	private DialogCallback mWarningCallback = new DialogCallback() {
		@Override
		public void dialogEvent(DIALOG_URGE event, DialogParameter dp) {
			if (event == DIALOG_URGE.DIALOG_URGE_CONTINUE) {
				TelegramCancelContMonthlyBilling.LogicParameterForCancelContMonthlyBilling param = new TelegramCancelContMonthlyBilling.LogicParameterForCancelContMonthlyBilling();
				if (isPacIdResign) {
					param.setPacId(mPacId);
				} else {
					param.setPackageName(mPackageName);
				}
				param.setWarningFlg("1");
				communicate(param);
			}
		}
	};
	
	/**
	 * The agreement dialog answers with the MASH_UP event. Transaction ID, mode and agreement are
	 * read back from its parameter; showChargingDialog supplied mode 2, agreement "1" and the
	 * current transaction ID.
	 */
	private DialogCallback mResignAgreeCallback = new DialogCallback() {
		@Override
		public void dialogEvent(DIALOG_URGE event, DialogParameter dp) {
			if (event == DIALOG_URGE.DIALOG_URGE_MASH_UP) {
				String tranzaction_id = (String) dp.get("tranzaction_id");
				String mode = (String) dp.get("mode");
				String agreed = (String) dp.get("agreement");

				TelegramCancelContMonthlyBilling.LogicParameterForCancelContMonthlyBilling param = new TelegramCancelContMonthlyBilling.LogicParameterForCancelContMonthlyBilling();
				if (isPacIdResign) {
					param.setPacId(mPacId);
				} else {
					param.setPackageName(mPackageName);
				}
				param.setTransactionId(tranzaction_id);
				param.setMode(mode);
				param.setWarningFlg("1");
				param.setAgreement(agreed);
				communicate(param);
			}
		}
	};
	
	/**
	 * Only the OK button of the password view acts. An auth check runs first. On success the
	 * request is built from the entered password, mTransactionId and mMode, and the view is
	 * removed before sending. An auth error finishes the host activity.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.pw_auth_ok) {
				AuthChecker authChecker = new AuthChecker();
				authChecker.checkWithDispDialogChangeAuId(
						mActivity, mMarketAuthManager, mDialogManager, new AuthChecker.AuthListener(){
							@Override
							public void onSuccess() {
								String password = mPwViewManager.getPassword();
								
								TelegramCancelContMonthlyBilling.LogicParameterForCancelContMonthlyBilling param = new TelegramCancelContMonthlyBilling.LogicParameterForCancelContMonthlyBilling();
								if (isPacIdResign) {
									param.setPacId(mPacId);
								} else {
									param.setPackageName(mPackageName);
								}
								// Taken from the password info that nextStep set for mode 3, or
								// from the info the view manager already held when the screen was
								// a mode 4 re-entry.
								param.setPasswordKbn(mPwViewManager.getPasswordInfo().mKbn.getValue());
								param.setTransactionId(mTransactionId);
								param.setMode(String.valueOf(mMode));
								param.setSecurityPass(password);
								mPwViewManager.removePasswordAuthView();
								communicate(param);
							}
							@Override
							public void onError(AuthChecker.ErrorType type, int cnt) {
								mActivity.finish();
							}
					}, false);
			}
		}
	};
	
	/**
	 * Nothing reacts to a cancel, so no request is sent and this class does not call the listener.
	 */
	private PasswordAuthViewManager.CancelListener mCancelListener = new PasswordAuthViewManager.CancelListener() {
		@Override
		public void onCancel() {
		}
	};
	
	
	/**
	 * The password view manager and the alias ID manager are created once per instance; the auth
	 * manager arrives later through start.
	 */
	public ResignMonthlyAccountProtocol(FragmentActivity activity, LogicManager logicManager, DialogManagerBase dialogManager) {
		mActivity		= activity;
		mLogicManager	= logicManager;
		mDialogManager	= dialogManager;
		mPwViewManager  = new PasswordAuthViewManager(activity);
		mIdMgr			= new AliasAuoneIDManager(logicManager);
	}
	
	public WalletManager getWalletManager() {
		return mWalletManager;
	}
	
	/**
	 * True only between the creation of a WalletManager for mode 6 and one of the wallet
	 * callbacks.
	 */
	public boolean isWalletMode() {
		if (mWalletManager != null) {
			return true;
		} else {
			return false;
		}
	}
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (mPwViewManager == null) {
			return false;
		} else {
			return mPwViewManager.dispatchKeyEvent(event);
		}
    }
	
	public void setEventListener(EventListener listener) {
		mListener	= listener;
	}
	
	/**
	 * Every request uses the same logic type and mCallback, so all replies take the same path into
	 * nextStep.
	 */
	public void communicate(LogicParameter param) {
		mLogicManager.interruptStart(LogicType.CANCEL_CONT_MONTHLY_BILLING, mCallback, param);
	}

	/**
	 * Records the target and the auth manager and then shows the confirmation; nothing is sent
	 * until the user continues. For example, start("com.example.app", "Name", "300", false, auth,
	 * "A1", "1 month") stores the package name and application ID "A1", and the dialog gets "300"
	 * as price and "1 month" as amount.
	 */
	public void start(String packId_or_packageName, String appName, String price, boolean isPacIdResign, MarketAuthManager authManager, String applicationId, String amount) {
		if (isPacIdResign) {
			mPacId = packId_or_packageName;
			mApplicationId = null;
		} else {
			mPackageName = packId_or_packageName;
			mApplicationId = applicationId;
		}
		this.isPacIdResign = isPacIdResign;
		mMarketAuthManager = authManager;
		showResignDialog(appName, price, amount);
	}
	
	/**
	 * Mode and KEY_BILLING are parsed with -1 as the default, so a missing or non-numeric mode, or
	 * an unhandled one such as 5, matches no case and nothing further happens. For example, mode
	 * "3" with KEY_BILLING "9" takes the finish path before the switch is reached.
	 */
	public void nextStep(LogicParameter params) {
		int mode = KStringUtil.parseInt((String)params.get("mode"), -1);
		// Stored before the NO_CHARGED check, so every reply updates the transaction ID.
		mTransactionId = (String)params.get("transaction_id");
		int key = KStringUtil.parseInt((String)params.get("KEY_BILLING"), -1);
		if(key == NO_CHARGED) {
			if (mListener != null) {
				mListener.onFinish();
			}
			showFinishDialog();
			return;
		}
		
		switch (mode) {
			case 1: {
				showWarningDialog(params);
				break;
			}
			case 2: {
				showChargingDialog(params);
				break;
			}
			case 3: 
			case 4: {
				boolean isReRequest = false;
				PasswordAuthView.PasswordInfo passwordInfo = null;
				
				// Only mode 3 supplies new password info; mode 4 reuses what the view manager
				// already holds and shows the view as a re-request.
				if (mode == 3) {
					passwordInfo = new PasswordAuthView.PasswordInfo((XPasswordInfo)params.get("password_info"));
				}
				if (mode == 4) {
					isReRequest = true;
				}
				mTransactionId = (String)params.get("transaction_id");
				mMode = mode;
				mPwViewManager.setOnClickListener(mClickListener);
				mPwViewManager.setCancelListener(mCancelListener);
				mPwViewManager.setIdErrorListener(null);
				mPwViewManager.setMode(PasswordAuthView.Mode.UNSUBSCRIBE);
				if (passwordInfo != null) {
					mPwViewManager.setPasswordInfo(passwordInfo);
				}
				mPwViewManager.showPasswordAuthView(isReRequest, mIdMgr);
				break;
			}
			// The wallet flow gets its own silent parameter and both possible targets. Its results
			// arrive in walletCallback, not in mCallback, and while it runs the host activity is
			// in wallet mode.
			case 6: {
				String transactionId = (String)params.get("transaction_id");
				String pay_over_flg = (String)params.get("pay_over_flg");
				
				TelegramCancelContMonthlyBilling.LogicParameterForCancelContMonthlyBilling param = new TelegramCancelContMonthlyBilling.LogicParameterForCancelContMonthlyBilling();
				param.isSilentMode = true;
				mWalletManager = new WalletManager(mActivity, mLogicManager, mMarketAuthManager, 
						param, walletCallback, WalletManager.EXEC_TYPE.CANCEL_MONTHLY_BILLING,
						String.valueOf(mode),transactionId,mApplicationId,mPackageName,mPacId,"",pay_over_flg);
				
				if (mActivity.getClass() == ActivityDetail.class) {
					((ActivityDetail)mActivity).setWalletMode(true);
				} else if (mActivity.getClass() == ActivityPackAppList.class) {
					((ActivityPackAppList)mActivity).setWalletMode(true);
				}
				mWalletManager.setWalletView(null);
		        mWalletManager.setIdErrorPutNoParam();
				break;
			}
		}
	}
	
	/**
	 * appName, price and amount from start arrive here in that order and are stored under
	 * "appname", "price" and "amount".
	 */
	private void showResignDialog(String tarai_name, String amount_tarai, String period_tarai) {
		DialogParameter param = new DialogParameter();
		param.put("appname", tarai_name);
		param.put("price", amount_tarai);
		param.put("amount", period_tarai);
		param.put("join_or_resign", 9);
		mDialogManager.showDialog(DialogType.MONTHLY_ACCOUNT, mMonthAccountDialogCallback, param);
	}
	
	/**
	 * The reply's agreement_body becomes the warning text; its Continue goes to mWarningCallback.
	 */
	private void showWarningDialog(LogicParameter params) {
		String warningMessage = (String)params.get("agreement_body");
		
		DialogWarningFlag.DialogParameterForWarningFlag param = new DialogWarningFlag.DialogParameterForWarningFlag(); 
		param.setWarningMessage(warningMessage);
		mDialogManager.showDialog(DialogType.WARNING_FLAG, mWarningCallback, param);
	}
	
	/**
	 * Title, explanation and body come from the reply, and mode is fixed at 2 so that
	 * mResignAgreeCallback sends it back.
	 */
	private void showChargingDialog(LogicParameter params) {
		String title = (String)params.get("agreement_title");
		String explanation = (String)params.get("agreement_explanation");
		String message = (String)params.get("agreement_body");
		
		DialogAgreement.DialogParameterForAgreement param = new DialogAgreement.DialogParameterForAgreement();
		param.setTitle(title);
		param.setExplanation(explanation);
		param.setMessage(message);
		param.setAgreement("1");
		param.setMode(String.valueOf(MODE_CHARGING_AGREEMENT));
		param.setTransactionId(mTransactionId);
		mDialogManager.showDialog(DialogType.AGREEMENT_FOR_PAYMENT, mResignAgreeCallback, param);
	}
	
	/**
	 * No callback is given, so dismissing this dialog triggers nothing further.
	 */
	private void showFinishDialog() {
		DialogYesOnlyMessage.DialogParameterForYesOnlyMessage param = new DialogYesOnlyMessage.DialogParameterForYesOnlyMessage();
		param.setTitle(mActivity.getString(R.string.dig_title_detail_resign));
		param.setMessage(mActivity.getString(R.string.dig_message_detail_resign));
		mDialogManager.showDialog(DialogType.YES_ONLY_MESSAGE, null, param);
	}

//---------------Payment attention ----------------------	
	public void showPaymentAttentionDialog(LogicParameter params) {
		TelegramException te = (TelegramException)params.get("KEY_TELEGRAM_RESIGN_PAYMENT_ATTENSION");  
    	String message = te.messageStr;
    	DialogYesNoMessage.DialogParameterForYesNoMessage param = new DialogYesNoMessage.DialogParameterForYesNoMessage();
        param.setTitle(mActivity.getString(R.string.dig_title_warning));
        param.setMessage(message);
        param.setYesButton(mActivity.getString(R.string.dig_btn_yes));
        param.setNoButton(mActivity.getString(R.string.dig_btn_no));
		mDialogManager.showDialog(DialogType.YES_NO_MESSAGE, new DialogCallback() {
			@Override
			public void dialogEvent(DIALOG_URGE status, DialogParameter param) {
                if(status == DIALOG_URGE.DIALOG_URGE_CONTINUE) {
                	TelegramCancelContMonthlyBilling.LogicParameterForCancelContMonthlyBilling billing = new TelegramCancelContMonthlyBilling.LogicParameterForCancelContMonthlyBilling();
                	if (isPacIdResign) {
						billing.setPacId(mPacId);
                	} else {
                		billing.setPackageName(mPackageName);
                	}
                	communicate(billing);
                }
			}
		}, param);
	}
	
	/**
	 * True only for "1" or "3"; a null billing type gives false because equals is called on the
	 * constants.
	 */
	public static final boolean isMonthlyAccountType(String billingType) {
		if (MONTHLY_BILLING.equals(billingType) || PACK_MONTHLY_BILLING.equals(billingType)) {
			return true;
		} else {
			return false;
		}
	}
}
