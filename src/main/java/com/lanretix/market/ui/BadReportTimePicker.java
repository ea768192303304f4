package com.lanretix.market.ui;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.TimePicker;

/**
 * 不具合報告の時刻ピッカー. 時の入力欄を取り出せる.
 */
public class BadReportTimePicker extends TimePicker {

    public BadReportTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 時の入力欄を返す.
     * @return 時の入力欄. スピナー表示でないときは null
     */
    public EditText getHourEditText() {
        View hour = findViewById(Resources.getSystem().getIdentifier("hour", "id", "android"));
        if (hour == null) {
            return null;
        }
        return hour.findViewById(Resources.getSystem().getIdentifier("numberpicker_input", "id", "android"));
    }
}
