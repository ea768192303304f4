/*
 * Builds a confirmation dialog for joining or resigning a monthly account from values placed in
 * the DialogParameter. The PARAM_JOIN_OR_RESIGN flag picks one of three sets of title, message and
 * button label. The app name, price and amount are passed to the message as format arguments in
 * that order. Both buttons share one listener that reports CONTINUE or CANCEL.
 */
package com.lanretix.market.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lanretix.market.R;

public class DialogMonthlyAccountConfirm extends DialogBase {
    public static final String PARAM_APP_NAME = "appname";
    public static final String PARAM_PRICE = "price";
    public static final String PARAM_AMOUNT = "amount";
    public static final String PARAM_JOIN_OR_RESIGN = "join_or_resign";

    /** 加入か解約か */
    public static final int JOIN = 1;
    /**
     * These are flag values for PARAM_JOIN_OR_RESIGN. Any other value makes showingDialog return
     * early, leaving the builder with no title, message or buttons.
     */
    public static final int CP_RESIGN = 9;
    public static final int MARKET_RESIGN = 10;

    @Override
    public void showingDialog(Activity activity, DialogParameter param, AlertDialog.Builder builder) {
        String appname = (String)param.get(PARAM_APP_NAME);
        String price   = (String)param.get(PARAM_PRICE);
        String amount  = (String)param.get(PARAM_AMOUNT);
        // The flag is stored boxed and unboxed here, so it must be put as an Integer, as
        // setJoinOrResign does.
        int flag       = (Integer)param.get(PARAM_JOIN_OR_RESIGN);

        // Zero means no resource has been chosen yet. Each branch that goes on to build the dialog
        // replaces all three values.
        int titleResId = 0;
        int messageResId = 0;
        int btnTitleId = 0;
        if (flag == JOIN) {
            // 加入
            titleResId = R.string.dig_title_join_monthly_account_confirm;
            messageResId = R.string.dig_message_join_monthly_account_confirm;
            btnTitleId = R.string.dig_btn_join_monthly_account;
        }else if (flag == CP_RESIGN) {
            // CP解約
            titleResId = R.string.dig_title_resign_monthly_account_confirm_cp;
            messageResId = R.string.dig_message_resign_monthly_account_confirm_cp;
            btnTitleId = R.string.dig_btn_resign_monthly_account;
        } else if (flag == MARKET_RESIGN) {
            // Market解約
            titleResId = R.string.dig_title_resign_monthly_account_confirm_market;
            messageResId = R.string.dig_message_resign_monthly_account_confirm_market;
            // Both resign cases share this button label; only the title and message differ.
            btnTitleId = R.string.dig_btn_resign_monthly_account;
        } else { // ありえないけど保険
            // 考えられないパラメーターの時は表示させない
            return;
        }

        builder.setTitle(titleResId);
        // The three strings fill the resource's format placeholders in the order appname, price,
        // amount, so the placeholders must expect them in that order.
        String message = activity.getResources().getString(messageResId, appname, price, amount);
        builder.setMessage(message);

        // mClickListener is an instance field set at construction, so it already exists when
        // showingDialog runs.
        builder.setPositiveButton(btnTitleId, mClickListener);
        builder.setNegativeButton(R.string.dig_btn_cancel, mClickListener);
    }

    /**
     * コールバック
     */
    private DialogInterface.OnClickListener mClickListener = new DialogInterface.OnClickListener() {

        /**
         * クリックされたとき
         * @param   dlg     ダイアログオブジェクト<br>
         * @param   which   押下されたボタンのID（DialogInterface.BUTTON_POSITIVEなど）<br>
         */
        @Override
        public void onClick(DialogInterface dlg, int which) {
            // Only the two buttons added above are handled. Any other value sends no event.
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // ▼未加入時の「加入」/ 加入済み時の「利用停止」押下時
                    dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_CONTINUE, null);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    // ▼「キャンセル」押下時
                    dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_CANCEL, null);
                    break;

            }
        }
    };


    /**
     * パラメータクラス
     */
    public static class DialogParameterForMonthlyAccount extends DialogParameter {
        /**
         * These are typed setters for keys that showingDialog reads. PARAM_AMOUNT has no setter
         * here and is put directly by key.
         */
        public void setAppName(String appname) {
            put(PARAM_APP_NAME, appname);
        }

        public void setPrice(String price) {
            put(PARAM_PRICE, price);
        }

        /**
         * The int is boxed to Integer, which matches the cast in showingDialog.
         */
        public void setJoinOrResign(int join) {
            put(PARAM_JOIN_OR_RESIGN, join);
        }
    }
}
