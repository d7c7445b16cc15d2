/*
 * Base class for the bottom popups. Each instance inflates the shared popup_picker layout at full
 * width, takes focus and is dismissed by a touch outside. Subclasses reveal only the controls they
 * need through shown. show places the window at the screen bottom. parse turns an optional date
 * string into a Calendar for the pickers, falling back to the current time.
 */
package com.welnerio.cl.fh.view.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.welnerio.cl.fh.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 从屏幕底部弹出的窗口（共用布局 popup_picker），点窗口外关闭
 */
abstract class BottomPopupWindow extends PopupWindow {

    BottomPopupWindow(Context context) {
        // The final true makes the window focusable.
        super(LayoutInflater.from(context).inflate(R.layout.popup_picker, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        setOutsideTouchable(true);
        // 有背景才能响应窗口外的点击
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setAnimationStyle(R.style.animation_popup);
    }

    /**
     * 在屏幕底部显示，anchor 只用来取窗口
     */
    public void show(View anchor) {
        showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
    }

    /**
     * 取布局里的控件并显示出来
     */
    @SuppressWarnings("unchecked")
    <T extends View> T shown(int id) {
        View view = getContentView().findViewById(id);
        // Each subclass makes visible only the controls it uses. An id missing from the layout
        // throws a NullPointerException here.
        view.setVisibility(View.VISIBLE);
        return (T) view;
    }

    /**
     * 按格式解析日期，空或解析不了时为现在
     */
    static Calendar parse(String value, String pattern) {
        Calendar calendar = Calendar.getInstance();
        if (value != null && value.length() > 0) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
            // Strict parsing rejects an out-of-range field, such as month 13, instead of rolling
            // it into the next year.
            format.setLenient(false);
            try {
                // trim allows surrounding spaces. Text after a complete match is still accepted,
                // because parse reads only a prefix.
                calendar.setTime(format.parse(value.trim()));
            } catch (ParseException e) {
                // Falls back to the current time, the same as for an empty value.
                calendar = Calendar.getInstance();
            }
        }
        return calendar;
    }
}
