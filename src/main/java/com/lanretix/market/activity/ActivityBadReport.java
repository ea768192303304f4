/*
 * Drives a three-step bad-report screen for one app: an input view with a reason radio list, date
 * and time pickers and a free-text detail, then a confirm view that previews those values, then a
 * complete view. Button clicks move between steps through changeViewStep, which also records the
 * current step that back handling and configuration changes rely on. The picker listeners keep
 * oldSetDate and the isChangePicker flag current. sendReport reads them, the selected reason and
 * the detail snapshot taken on confirm, and queues a SEND_BADREPORT logic task. That task's
 * callbacks show the complete view, show an account error dialog or close the screen.
 */
package com.lanretix.market.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lanretix.market.R;
import com.lanretix.market.dialog.DialogAtatchApp;
import com.lanretix.market.dialog.DialogCallback;
import com.lanretix.market.dialog.DialogParameter;
import com.lanretix.market.dialog.DialogType;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.ui.BadReportDatePicker;
import com.lanretix.market.ui.BadReportTimePicker;
import com.lanretix.market.util.ApiDifferencesUtil;
import com.lanretix.market.util.KCheckUtil;
import com.lanretix.market.util.KLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

public class ActivityBadReport extends ActivityBase implements View.OnClickListener, LogicCallback {

    /** 詳細画面へ戻る場合に設定される.
     * アプリ詳細画面へ戻る場合に、auOne IDエラーが検出されたことを返す.
     * true:auOne ID未設定
     * false:auOne ID設定済
     */
    public static final String ID_NOTIFY_AUONEID = "ID_NOTIFY_AUONEID";

    /** 不具合報告画面へ遷移する場合に設定される.(不具合報告画面遷移用)
     * アプリID.
     */
    static public final String ID_APPLICATION = "ID_APPLICATION";

    /**
     * Intent extra key for the provide-form value; like ID_APPLICATION it is required,
     * onCreateSafety throws CriticalException without it, and sendReport forwards it unchanged as
     * KEY_LOGIC_PROVIDE_FORM.
     */
    static public final String PROVIDE_FORM = "PROVIDE_FORM";

    /** 詳細画面へ戻る場合に設定される.
     * 不具合報告画面より戻った場合に、不具合報告成功を返す.
     */
    public static final String ID_NOTIFY_BADREPORT = "ID_NOTIFY_BADREPORT";

    public static final String ID_REFERER = "ID_REFERER";

    /** ログ出力用タグ. */
    private static final String TAG = "ActivityBadReport";

    /**
     * Required intent extras, checked for null in onCreateSafety, so after creation they hold
     * values that every send request copies unchanged.
     */
    private String applicationId = null;
    private String provide_form = null;
    /**
     * Moment the screen was created; it is never reassigned and serves both as the pickers'
     * starting value and as the latest issue date allowed, so a report sent later still cannot
     * carry a time after the screen was opened.
     */
    private Calendar dispDate = null;
    /**
     * Date and time the pickers currently hold, starting as a clone of dispDate so it keeps
     * dispDate's seconds and milliseconds; the date listener overwrites only year, month and day,
     * the time listener only hour and minute.
     */
    private Calendar oldSetDate = null;
    private RadioGroup reasonRadioGroup = null;
    private BadReportDatePicker datePicker = null;
    private BadReportTimePicker timePicker = null;
    /**
     * Becomes true once any picker field is moved away from dispDate's value and is never reset,
     * so it stays true even if the pickers are later moved back; an issue date is shown or sent
     * only while it is true.
     */
    private boolean isChangePicker = false;
    private EditText commitBody = null;
    private Button confirmButton;
    private Button sendButton;
    private Button sendCancelButton;
    private Button completeButton;

    /**
     * Detail text captured when the confirm button is pressed; sendReport sends this snapshot, not
     * the live EditText content.
     */
    String report = null;

    Handler handler = new Handler(Looper.myLooper());

    /**
     * 動作ステップ.
     */
    enum VIEW_STEP {
        /** 入力画面. */
        INPUT,
        /** 確認画面. */
        CONFIRM,
        /** 完了画面. */
        COMPLETE
    }

    /** 現在の動作ステップ. */
    private VIEW_STEP step = VIEW_STEP.INPUT;

    /**
     * 不具合報告ID
     */
    enum REPORT_ID {
        /** ダウンロード（インストール）できない. */
        CAN_NOT_INSTALL("91", "ダウンロード（インストール）できない"),
        /** アプリを起動できない. */
        CAN_NOT_LAUNCH_APPLICATION("92", "アプリを起動できない"),
        /** アプリに不具合がある. */
        BUG_IN_THE_APPLICATION("93", "アプリに不具合がある"),
        /** アップデートできない. */
        CAN_NOT_UPDATE("94", "アップデートできない"),
        /** その他. */
        OTHER("99", "その他");

        /** 不具合報告ID. */
        private String id;
        /** 不具合報告テキスト. */
        private String dispText;

        /**
         * コンストラクタ.
         * @param id 不具合報告ID
         * @param dispText 不具合報告テキスト
         */
        private REPORT_ID(String id, String dispText) {
            // id is the code sent as KEY_LOGIC_REPORT_ID, while dispText is both the radio button
            // label and the key getReasonTextToId matches to recover the id, so each dispText must
            // be unique.
            this.id = id;
            this.dispText = dispText;
        }

        /**
         * 不具合報告IDを取得する.
         * @return 不具合報告ID
         */
        public String getId() {
            return id;
        }

        /**
         * 不具合報告テキストを取得する.
         * @return 不具合報告テキスト
         */
        public String getDispText() {
            return dispText;
        }
    }

    /**
     * 日付け変更時の処理.
     */
    DatePicker.OnDateChangedListener dateChangedListener = new DatePicker.OnDateChangedListener() {
        @Override
        public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // The chosen day at 00:00 is compared with dispDate; if that midnight is later, the
            // picker snaps back to oldSetDate. For example, with the screen opened at 10:30, the
            // next day's 00:00 is later and is reverted, while the same day's 00:00 is earlier and
            // is accepted.
            Calendar today = Calendar.getInstance();
            today.set(year, monthOfYear, dayOfMonth, 0, 0);

            if (dispDate.getTimeInMillis() < today.getTimeInMillis()) {
                // 未来日付のときは、前に設定した日付に戻す
                view.updateDate(oldSetDate.get(Calendar.YEAR), oldSetDate.get(Calendar.MONTH),
                        oldSetDate.get(Calendar.DAY_OF_MONTH));
            } else {
                // An accepted date differing from dispDate's year, month or day marks the pickers
                // as changed.
                if (checkChangeDate(year, monthOfYear, dayOfMonth)) {
                    isChangePicker = true;
                }
                // 月の数字を変更する
                datePicker.settingMonthNumberPicker();
                // Only the date fields are set here, so the hour and minute chosen earlier are
                // kept.
                oldSetDate.set(year, monthOfYear, dayOfMonth);
            }
        }
    };

    /**
     * 時間変更時の処理.
     */
    TimePicker.OnTimeChangedListener timeChangedListener = new TimePicker.OnTimeChangedListener() {
        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
            // Unlike the date, the time is not checked here, so a later time on today's date is
            // only rejected by checkSetDate on the confirm screen and when sending.
            oldSetDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
            oldSetDate.set(Calendar.MINUTE, minute);
            // The comparison is with dispDate's hour and minute, so moving only the time counts as
            // a change even when the date is untouched.
            if (checkChangeTime(hourOfDay, minute)) {
                isChangePicker = true;
            }
        }
    };

    /**
     * チェック時の処理.
     */
    private RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Changing the reason re-evaluates whether the confirm button may be enabled; the
            // detail watcher does the same on each edit.
            setEnableCommitButton();
        }
    };

    /**
     * TextWatcherの作成.
     */
    private TextWatcher mWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            setEnableCommitButton();
        }
    };

    @Override
    protected void onCreateSafety(Bundle savedInstanceState) throws AppException {
        KLog.funcIn(TAG, "onCreateSafety");

        Intent intent = getIntent();

        // A missing app id or provide form aborts creation with CriticalException before any view
        // is built.
        this.applicationId = intent.getStringExtra(ID_APPLICATION);
        if (applicationId == null) {
            CriticalException e = new CriticalException();
            throw e;
        }
        this.provide_form = intent.getStringExtra(PROVIDE_FORM);
        if (provide_form == null) {
            CriticalException e = new CriticalException();
            throw e;
        }

        setActivityTitle(getString(R.string.badreport_title));

        // dispDate is captured before the layout is inflated, and oldSetDate is a separate clone
        // so later picker edits change only oldSetDate.
        dispDate = Calendar.getInstance();
        oldSetDate = (Calendar) dispDate.clone();
        // The layout must be set before readyUI, which looks up every view by id.
        setContentView(R.layout.badreport);

        readyUI();
    }

    @Override
    protected void onRestartSafety() {
        KLog.funcIn(TAG, "onRestartSafety");
        KLog.funcOut(TAG, "onRestartSafety");

    }

    @Override
    protected void onStopSafety() {
        KLog.funcIn(TAG, "onStopSafety");
        KLog.funcOut(TAG, "onStopSafety");

    }

    @Override
    protected void onDestroySafety() {
        KLog.funcIn(TAG, "onDestroySafety");
        KLog.funcOut(TAG, "onDestroySafety");

    }

    @Override
    public void onClick(View v) {
        KLog.funcIn(TAG, "onClick");

        // Clicks arriving while the activity is finishing are ignored.
        if (isFinishing()) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        switch (v.getId()) {
        case R.id.badreport_button:
            // Pickers lose focus and the keyboard is hidden before the detail is snapshotted into
            // report and the confirm view is built from the current reason and picker state.
            datePicker.clearFocus();
            timePicker.clearFocus();
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            String detail = commitBody.getText().toString();
            KLog.i(TAG, "detail:" + detail);
            report = detail;
            changeViewStep(VIEW_STEP.CONFIRM);
            break;
        case R.id.badreport_send_button:
            // Sending does not change the step itself; the complete view appears only when
            // taskEndCallback reports SEND_BADREPORT.
            sendReport();
            break;
        case R.id.badreport_send_cancel:
            // Returning to input keeps every entered value, since the step views are only hidden
            // and shown.
            changeViewStep(VIEW_STEP.INPUT);
            break;
        case R.id.bad_report_complete_button:
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            // From the complete step goBack finishes the screen.
            goBack();
            break;
        default:
            break;
        }

        KLog.funcOut(TAG, "onClick");
    }

    /**
     * 不具合報告IDリストを取得する.
     * @return 不具合報告IDリスト
     */
    private ArrayList<String> getIdList() {
        ArrayList<String> list = new ArrayList<String>();
        for (REPORT_ID id : REPORT_ID.values()) {
            list.add(id.getId());
        }
        return list;
    }

    /**
     * Builds the request from the current screen state and queues it as a SEND_BADREPORT task. The
     * report id comes from the checked radio button's label, for example the label その他 maps to 99.
     * The issue date is put only when isChangePicker is true and checkSetDate accepts oldSetDate;
     * otherwise this method puts no issue date.
     */
    private void sendReport() {
        LogicParameter logic = new LogicParameter();
        logic.remove("KEY_LOGIC_APPLICATION_ID");
        logic.put("KEY_LOGIC_APPLICATION_ID", applicationId);
        logic.remove("KEY_LOGIC_REPORT_ID");
        logic.put("KEY_LOGIC_REPORT_ID", getSelectedId());

        if (isChangePicker) {
            if (checkSetDate()) {
                logic.remove("KEY_LOGIC_ISSUE_DATE");
                logic.put("KEY_LOGIC_ISSUE_DATE", getPickerSettingToRequest());
            }
        }

        // 不具合内容
        logic.remove("KEY_LOGIC_REPORT_DETAIL");
        // report is the snapshot from the confirm click, so text typed after confirming is not
        // sent unless the user confirms again.
        logic.put("KEY_LOGIC_REPORT_DETAIL", report);

        logic.remove("KEY_LOGIC_PROVIDE_FORM");
        logic.put("KEY_LOGIC_PROVIDE_FORM", provide_form);

        // The task runs through logicManager, and the outcome comes back to this activity in
        // taskEndCallback or taskCancelCallback.
        logicManager.setQueue(LogicType.SEND_BADREPORT, this, logic);
        logicManager.startQueue();
    }

    @Override
    public void taskEndCallback(LogicType type, LogicParameter param) {
        KLog.funcIn(TAG, "taskEndCallback", "type", type);
        // Any finished task clears the base class's isRetryMarketAuthError, and only
        // SEND_BADREPORT moves the screen to the complete step.
        isRetryMarketAuthError = false;
        if (LogicType.SEND_BADREPORT == type) {
            // 不具合が送信されたとき
            changeViewStep(VIEW_STEP.COMPLETE);
        }
        KLog.funcOut(TAG, "taskEndCallback");

    }

    @Override
    public void taskCancelCallback(LogicType type, LogicParameter param) {
        // A null param skips the result-code checks. Code 533 shows the ID/password dialog, 502
        // closes the screen, and any other cancellation leaves the current step showing.
        if (null != param) {
            if (533 == param.getResultCode()) {
                // auone id エラー
                showIdPwErrorDialog();
                return;
            } else if (502 == param.getResultCode()) {
                finish();
                return;
            }
        }

        if (LogicType.SEND_BADREPORT == type) {
        }
    }

    /**
     * ID/PW入力失敗
     */
    public void showIdPwErrorDialog() {
        // The dialog's mash-up action returns to the detail screen with ID_NOTIFY_AUONEID set to
        // true; cancel and every other action just finish.
        DialogAtatchApp.DialogParameterForAttatchApp param = new DialogAtatchApp.DialogParameterForAttatchApp(true);
        dialogManager.showDialog(DialogType.OPEN_ATTATCH_APP, new DialogCallback() {
            @Override
            public void dialogEvent(DIALOG_URGE urge, DialogParameter param) {
                switch (urge) {
                    case DIALOG_URGE_MASH_UP:
                    backToApplicationDetail(ID_NOTIFY_AUONEID);
                    return;

                case DIALOG_URGE_CANCEL:
                    finish();
                    break;

                default:
                    finish();
                    return;
                }
            }
        }, param);
    }

    /**
     * 選択肢を作成する.
     */
    private void createChoiceList() {
        KLog.funcIn(TAG, "createChoiceList");
        // One radio button per display text is added in REPORT_ID declaration order, each inflated
        // from the same item layout; the checked button's text is what later maps back to a report
        // id.
        Iterator<String> iterator = getDispTextList().iterator();

        RadioGroup group = (RadioGroup) findViewById(R.id.badreport_radio_group);
        reasonRadioGroup = group;

        while (iterator.hasNext()) {
            String txt = iterator.next();
            RadioButton rb = (RadioButton)this.getLayoutInflater().inflate(R.layout.bad_report_radio_button, null);
            rb.setText(txt);
            group.addView(rb, new RadioGroup.LayoutParams(
                    RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT, 48f));
        }

        // The listener is attached only after all buttons have been added.
        group.setOnCheckedChangeListener(checkedChangeListener);
        KLog.funcOut(TAG, "createChoiceList");

    }

    private void readyUI() {
        KLog.funcIn(TAG, "readyUI");

        setScreenMode(SCREEN_MODE_MAIN_CONTENTS);

        TextView reasonTitle = (TextView) findViewById(R.id.badreport_id_title);
        // The title strings are passed through htmlFromHtml so markup inside the resources is
        // rendered rather than shown as text.
        reasonTitle.setText(ApiDifferencesUtil.htmlFromHtml(getString(R.string.badreport_input_id)));
        TextView detailTitle = (TextView) findViewById(R.id.badreport_detail_title);
        detailTitle.setText(ApiDifferencesUtil.htmlFromHtml(getString(R.string.badreport_input_detail)));

        // 不具合項目
        createChoiceList();

        // 日付選択を作成する
        createDatePicker();

        commitBody = (EditText) findViewById(R.id.badreport_detail);
        // Until confirmButton is assigned below, setEnableCommitButton returns without acting, so
        // early watcher events have no effect.
        commitBody.addTextChangedListener(mWatcher);

        // The buttons of all three step views are looked up once here and share this activity's
        // onClick.
        confirmButton = (Button) findViewById(R.id.badreport_button);
        confirmButton.setOnClickListener(this);
        sendButton = (Button) findViewById(R.id.badreport_send_button);
        sendButton.setOnClickListener(this);
        sendCancelButton = (Button) findViewById(R.id.badreport_send_cancel);
        sendCancelButton.setOnClickListener(this);
        completeButton = (Button) findViewById(R.id.bad_report_complete_button);
        completeButton.setOnClickListener(this);

        KLog.funcOut(TAG, "readyUI");
    }

    /**
     * 確認画面UI設定.
     */
    private void setConfirmUI() {
        // 選択した内容の表示
        String idText = getReasonText();
        // Without a checked reason the method returns before filling any preview, leaving whatever
        // the confirm view showed before.
        if (TextUtils.isEmpty(idText)) {
            return;
        }
        TextView idTextView = (TextView) findViewById(R.id.badreport_confirm_id_preview);
        if (idTextView != null) {
            idTextView.setText(idText);
        }

        String detailText = null;
        if (commitBody == null) {
            return;
        }
        detailText = commitBody.getText().toString();
        TextView detail = (TextView) findViewById(R.id.badreport_confirm_detail_preview);
        if (detail != null) {
            detail.setText(detailText);
        }

        String issueDate;
        // The chosen time is shown only under the same condition sendReport uses to include an
        // issue date; otherwise the empty-date string appears. Example: hour 9 and minute 5 appear
        // as 09:05 at the end of the yyyy/MM/dd HH:mm text.
        if (isChangePicker && checkSetDate()) {
            Date date = getPickerSettingToDate();
            if (date != null) {
                issueDate = new SimpleDateFormat("yyyy/MM/dd HH:mm").format(date);
            } else {
                issueDate = getString(R.string.badreport_confirm_issue_date_empty);
            }
        } else {
            issueDate = getString(R.string.badreport_confirm_issue_date_empty);
        }
        TextView date = (TextView) findViewById(R.id.badreport_confirm_issue_date_preview);
        if (date != null) {
            date.setText(issueDate);
        }
    }

    /**
     * 日付選択を作成する.
     */
    private void createDatePicker() {
        datePicker = (BadReportDatePicker) findViewById(R.id.bad_report_datepicker);
        timePicker = (BadReportTimePicker) findViewById(R.id.bad_report_timepicker);
        // Month stays zero-based as Calendar.MONTH returns it, which is what DatePicker.init
        // expects.
        int year = dispDate.get(Calendar.YEAR);
        int monthOfYear = dispDate.get(Calendar.MONTH);
        int dayOfMonth = dispDate.get(Calendar.DATE);
        int hour = dispDate.get(Calendar.HOUR_OF_DAY);
        int minute = dispDate.get(Calendar.MINUTE);
        datePicker.init(year, monthOfYear, dayOfMonth, dateChangedListener);
        // 24-hour mode lets the hour take values 0 to 23 directly from HOUR_OF_DAY.
        timePicker.setIs24HourView(true);
        timePicker.setHour(hour);
        timePicker.setMinute(minute);
        timePicker.setOnTimeChangedListener(timeChangedListener);
    }

    private void backToApplicationDetail(String noticeId) {
        Intent intent = new Intent();
        // The notice key itself becomes a boolean extra set to true, and the intent is handed to
        // the base class finish(Intent).
        intent.putExtra(noticeId, true);
        this.finish(intent);
    }

    @Override
    protected void onResumeSafety() throws AppException {
        super.onResumeSafety();
        // Picker layout orientation is reapplied on every resume.
        updateOrientation();

        if (timePicker != null) {
            EditText hour = timePicker.getHourEditText();
            if (hour != null) {
                // The hour text field is rewritten from the picker's hour in plain decimal, so an
                // hour of 7 shows as 7.
                hour.setText(String.valueOf(timePicker.getHour()));
            }
        }
    }

    /**
     * 選択したIDを取得する.
     * @return 選択したID
     */
    private String getSelectedId() {
        // Returns null when there is no group, no checked button (-1) or no view for the checked
        // id; otherwise the checked label is mapped back to its code, so the id depends on labels
        // matching REPORT_ID texts exactly.
        if (reasonRadioGroup == null) {
            return null;
        }
        int radio_id_sel = reasonRadioGroup.getCheckedRadioButtonId();
        if (radio_id_sel == -1) {
            return null;
        }
        RadioButton btn = (RadioButton) findViewById(radio_id_sel);
        if (btn == null) {
            return null;
        }
        return getReasonTextToId(btn.getText().toString());
    }

    /**
     * 選択したテキストを取得する.
     * @return テキスト
     */
    private String getReasonText() {
        // Same lookup as getSelectedId but returns the label itself, which the confirm preview
        // shows.
        if (reasonRadioGroup == null) {
            return null;
        }
        int radio_id_sel = reasonRadioGroup.getCheckedRadioButtonId();
        if (radio_id_sel == -1) {
            return null;
        }
        RadioButton btn = (RadioButton) findViewById(radio_id_sel);
        if (btn == null) {
            return null;
        }
        return btn.getText().toString();
    }

    /**
     * テキストからIDを取得する.
     * @param check_text
     * @return ID
     */
    private String getReasonTextToId(String check_text) {

        // Linear search over REPORT_ID in which an unmatched text yields null; for example
        // BUG_IN_THE_APPLICATION's text yields 93.
        String id = null;

        for (REPORT_ID id_content : REPORT_ID.values()) {
            if (id_content.getDispText().equals(check_text)) {
                id = id_content.getId();
                break;
            }
        }
        return id;
    }

    /**
     * 表示するテキストのリストを取得する.
     * @return テキストのリスト
     */
    private ArrayList<String> getDispTextList() {
        ArrayList<String> list = new ArrayList<String>();
        for (REPORT_ID id : REPORT_ID.values()) {
            list.add(id.getDispText());
        }
        return list;
    }

    /**
     * ピッカーで設定した日付を時間付きのDate型に変換して返す.
     * @return 設定した日時のDate
     */
    private Date getPickerSettingToDate() {
        // Null when either picker is missing. The fields are set on a Calendar taken at call time,
        // so seconds and milliseconds come from the current time rather than from the pickers.
        if (datePicker == null || timePicker == null) {
            return null;
        }

        // ピッカーの設定値を取得する
        int year = datePicker.getYear();
        int month = datePicker.getMonth();
        int day = datePicker.getDayOfMonth();
        int hour = timePicker.getHour();
        int minute = timePicker.getMinute();

        // Date型で日付を返す
        Calendar cal = Calendar.getInstance();
        cal.set(year, month, day, hour, minute);
        return cal.getTime();
    }

    /**
     * ピッカーで設定した日付をparameterとして返す.
     * @return yyyyMMddHHmm形式の文字列
     */
    private String getPickerSettingToRequest() {
        if (datePicker == null || timePicker == null) {
            return null;
        }

        Date date = getPickerSettingToDate();

        // Produces twelve digits for year, month, day, hour and minute with the month one-based;
        // for example hour 9 and minute 5 end the string in 0905.
        return new SimpleDateFormat("yyyyMMddHHmm").format(date);
    }

    /**
     * 日付がかわっているかどうかチェック.
     */
    private boolean checkChangeDate(int year, int month, int day) {
        // Compares with dispDate, the time the screen opened, not with the previous picker value;
        // any difference in year, month or day returns true.
        if (dispDate == null) {
            return false;
        }
        if (year != dispDate.get(Calendar.YEAR)) {
            return true;
        }
        if (month != dispDate.get(Calendar.MONTH)) {
            return true;
        }
        if (day != dispDate.get(Calendar.DATE)) {
            return true;
        }
        return false;
    }

    /**
     * 時間がかわっているかどうかをチェック.
     */
    private boolean checkChangeTime(int hourOfDay, int minute) {
        // Same comparison as checkChangeDate for hour and minute, again against dispDate.
        if (dispDate == null) {
            return false;
        }
        if (hourOfDay != dispDate.get(Calendar.HOUR_OF_DAY)) {
            return true;
        }
        if (minute != dispDate.get(Calendar.MINUTE)) {
            return true;
        }
        return false;
    }

    /**
     * commitButtonの有効、無効をセットする.
     */
    private void setEnableCommitButton() {
        // Confirm is enabled only when a reason is checked and the detail has at least one
        // character; a detail of only spaces counts as filled, and each missing piece disables the
        // button.
        if (confirmButton == null) {
            return;
        }
        if (reasonRadioGroup == null) {
            confirmButton.setEnabled(false);
            return;
        }
        int radio_id_sel = reasonRadioGroup.getCheckedRadioButtonId();
        if (radio_id_sel == -1) {
            confirmButton.setEnabled(false);
            return;
        }
        if (commitBody == null) {
            confirmButton.setEnabled(false);
            return;
        }

        if (TextUtils.isEmpty(commitBody.getText().toString())) {
            confirmButton.setEnabled(false);
            return;
        }
        confirmButton.setEnabled(true);
    }

    /**
     * 設定日時が問題ないかチェック.
     */
    private boolean checkSetDate() {
        // Accepts oldSetDate up to and including dispDate. Because oldSetDate was cloned from
        // dispDate it shares its seconds and milliseconds, so keeping the opening hour and minute
        // compares equal and passes, while one minute later fails.
        if (dispDate == null) {
            return false;
        }
        if (oldSetDate == null) {
            return false;
        }
        // 選択された日時が現在時刻よりも後の場合NG
        return dispDate.getTimeInMillis() >= oldSetDate.getTimeInMillis();
    }

    /**
     * Viewの表示・非表示を切り替え.
     * @param step 表示するView
     */
    private void changeViewStep(VIEW_STEP step) {
        // The main container is hidden while the three step views are switched and shown again
        // afterwards; the new step is stored so goBack and configuration changes can restore it.
        findViewById(R.id.bad_report_main_view).setVisibility(View.GONE);
        switch(step) {
        case INPUT:
            findViewById(R.id.bad_report_input_view).setVisibility(View.VISIBLE);
            findViewById(R.id.bad_report_confirm_view).setVisibility(View.GONE);
            findViewById(R.id.bad_report_complete_view).setVisibility(View.GONE);
            break;
        case CONFIRM:
            findViewById(R.id.bad_report_input_view).setVisibility(View.GONE);
            findViewById(R.id.bad_report_confirm_view).setVisibility(View.VISIBLE);
            findViewById(R.id.bad_report_complete_view).setVisibility(View.GONE);

            // The confirm preview is rebuilt from the current inputs on each entry.
            setConfirmUI();
            break;
        case COMPLETE:
            findViewById(R.id.bad_report_input_view).setVisibility(View.GONE);
            findViewById(R.id.bad_report_confirm_view).setVisibility(View.GONE);
            findViewById(R.id.bad_report_complete_view).setVisibility(View.VISIBLE);
            break;
        default:
            break;
        }
        findViewById(R.id.bad_report_main_view).setVisibility(View.VISIBLE);
        this.step = step;

        // Every step change scrolls back to the top.
        setScrollView();
    }

    /**
     * スクロールを上に戻す.
     */
    private void setScrollView() {
        final ScrollView scrollView = (ScrollView) findViewById(R.id.bad_report_scroll_view);
        // The scroll is posted to the view's message queue instead of running immediately.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_UP);
            }
        });
    }

    @Override
    protected int getHeaderVisibility() {
        // Header and tab bar are shown exclusively of each other, chosen by is372().
        if (is372()) {
            return View.VISIBLE;
        } else {
            return View.GONE;
        }
    }

    @Override
    protected int getTabVisibility() {
        if (is372()) {
            return View.GONE;
        } else {
            return View.VISIBLE;
        }
    }

    @Override
    protected boolean goBack() {
        // INPUT and COMPLETE close the screen, CONFIRM steps back to input, and every branch
        // reports the event as handled.
        switch(step) {
        case INPUT:
            finish();
            return true;
        case CONFIRM:
            changeViewStep(VIEW_STEP.INPUT);
            return true;
        default:
            finish();
            return true;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is handled, through goBack; other keys return false without calling
        // the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return goBack();
        }
        return false;
    }

    @Override
    public void onConfigurationChangedAfterMain() {
        super.onConfigurationChangedAfterMain();
        // After a configuration change the picker orientation is reapplied and the current step is
        // shown again, which also rebuilds the confirm preview and scrolls to top.
        updateOrientation();
        changeViewStep(step);
    }

    protected void updateOrientation() {
        // Only smartphones switch the picker layout; a null configuration counts as portrait, and
        // orientations other than portrait or landscape leave the layout as it is.
        if (!KCheckUtil.isSmartPhone(this)) {
            return;
        }
        Configuration conf = getResources().getConfiguration();
        int orientation = (conf == null) ? Configuration.ORIENTATION_PORTRAIT : conf.orientation;
        LinearLayout pickerRoot = (LinearLayout) findViewById(R.id.bad_report_picker_root);
        if (pickerRoot != null) {
            switch (orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    pickerRoot.setOrientation(LinearLayout.VERTICAL);
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    pickerRoot.setOrientation(LinearLayout.HORIZONTAL);
                    break;
                default:
                    break;
            }
        }
    }
}
