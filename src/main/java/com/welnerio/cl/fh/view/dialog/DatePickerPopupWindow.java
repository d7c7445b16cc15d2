/*
 * Bottom popup with a date picker, started from a yyyy-MM-dd string or today. On confirm it
 * dismisses and passes the chosen date to the listener as yyyy-MM-dd.
 */
package com.welnerio.cl.fh.view.dialog;

import android.content.Context;
import android.widget.DatePicker;

import com.welnerio.cl.fh.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * 底部弹出的日期选择，确定后以 yyyy-MM-dd 返回
 */
public class DatePickerPopupWindow extends BottomPopupWindow {

    public interface OnDateEndListener {
        void onDateEnd(String value);
    }

    private DatePickerPopupWindow(Context context, String date, OnDateEndListener listener) {
        super(context);
        DatePicker datePicker = shown(R.id.dp_popup);
        Calendar c = parse(date, "yyyy-MM-dd");
        // Calendar months count from 0, like DatePicker's, so the month passes through unchanged.
        datePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        shown(R.id.tv_popup_ok).setOnClickListener(v -> {
            dismiss();
            // The month gets its +1 back. For example, year 987, month index 0 and day 5 format as
            // 0987-01-05. Locale.US keeps the digits ASCII.
            listener.onDateEnd(String.format(Locale.US, "%04d-%02d-%02d",
                    datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth()));
        });
    }

    /**
     * date 为开始显示的日期，空时为今天
     */
    public static DatePickerPopupWindow build(Context context, String date, OnDateEndListener listener) {
        return new DatePickerPopupWindow(context, date, listener);
    }
}
