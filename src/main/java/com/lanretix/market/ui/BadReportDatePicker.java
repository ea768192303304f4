package com.lanretix.market.ui;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.DatePicker;
import android.widget.NumberPicker;

/**
 * 不具合報告の日付ピッカー. 月を名前ではなく数字で表示する.
 */
public class BadReportDatePicker extends DatePicker {

    public BadReportDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        settingMonthNumberPicker();
    }

    /**
     * 日付を設定する. 設定で月の表示が名前に戻るため、数字に直す.
     */
    @Override
    public void init(int year, int monthOfYear, int dayOfMonth, OnDateChangedListener onDateChangedListener) {
        super.init(year, monthOfYear, dayOfMonth, onDateChangedListener);
        settingMonthNumberPicker();
    }

    /**
     * 月の表示を数字(1～12)にする. 日付を変えるたびに元の表示に戻るため、変更のたびに呼ぶ.
     */
    public void settingMonthNumberPicker() {
        NumberPicker month = findViewById(Resources.getSystem().getIdentifier("month", "id", "android"));
        if (month == null) {
            return;
        }
        String[] numbers = new String[month.getMaxValue() - month.getMinValue() + 1];
        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = String.valueOf(month.getMinValue() + i + 1);
        }
        month.setDisplayedValues(numbers);
    }
}
