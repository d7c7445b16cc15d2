/*
 * Bottom popup combining date and 24-hour time pickers, started from a yyyy-MM-dd HH:mm string or
 * the current time. On confirm it dismisses and passes the chosen value to the listener in the
 * same pattern.
 */
package com.welnerio.cl.fh.view.dialog;

import android.content.Context;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.welnerio.cl.fh.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * 底部弹出的日期时间选择（24 小时），确定后以 yyyy-MM-dd HH:mm 返回
 */
@SuppressWarnings("deprecation")
public class DateTimePickerPopupWindow extends BottomPopupWindow {

    public interface OnDateTimeEndListener {
        void onDateTimeEnd(String value);
    }

    private DateTimePickerPopupWindow(Context context, String datetime, OnDateTimeEndListener listener) {
        super(context);
        DatePicker datePicker = shown(R.id.dp_popup);
        TimePicker timePicker = shown(R.id.tp_popup);
        // A string holding only a date fails this pattern, so the pickers start at the current
        // time.
        Calendar c = parse(datetime, "yyyy-MM-dd HH:mm");
        datePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        timePicker.setIs24HourView(true);
        // minSdk 19 没有 setHour/setMinute
        timePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(c.get(Calendar.MINUTE));
        shown(R.id.tv_popup_ok).setOnClickListener(v -> {
            dismiss();
            // Example: month index 11, hour 7 and minute 5 produce -12- for the month and 07:05
            // for the time. Locale.US keeps the digits ASCII.
            listener.onDateTimeEnd(String.format(Locale.US, "%04d-%02d-%02d %02d:%02d",
                    datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth(),
                    timePicker.getCurrentHour(), timePicker.getCurrentMinute()));
        });
    }

    /**
     * datetime 为开始显示的时间，空时为现在
     */
    public static DateTimePickerPopupWindow build(Context context, String datetime, OnDateTimeEndListener listener) {
        return new DateTimePickerPopupWindow(context, datetime, listener);
    }
}
