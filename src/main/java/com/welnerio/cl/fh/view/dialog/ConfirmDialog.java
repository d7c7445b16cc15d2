/*
 * Alert dialog with a message and OK and cancel buttons. OK forwards to the listener stored by
 * setBtnOkLinstener, while cancel does nothing else. AlertDialog's default handling closes the
 * dialog for both buttons.
 */
package com.welnerio.cl.fh.view.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.welnerio.cl.fh.R;

/**
 * 确认对话框：确定执行设置的监听，取消只关闭
 */
public class ConfirmDialog extends AlertDialog {

    private DialogInterface.OnClickListener okListener;

    public ConfirmDialog(Context context, String msg) {
        super(context);
        setMessage(msg);
        // 点击时才取监听，show 之后设置的也有效
        setButton(BUTTON_POSITIVE, context.getString(R.string.ok), (dialog, which) -> {
            if (okListener != null) {
                okListener.onClick(dialog, which);
            }
        });
        // A null listener still adds the button; it only closes the dialog.
        setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), (DialogInterface.OnClickListener) null);
    }

    public void setBtnOkLinstener(DialogInterface.OnClickListener listener) {
        okListener = listener;
    }
}
