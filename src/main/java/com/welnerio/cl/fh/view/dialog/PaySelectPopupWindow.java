/*
 * Shows a bottom-anchored popup where the user picks one of two payment options, and reports the
 * choice through the OnClickListener callback. The constructor inflates the layout and wires one
 * shared click handler to both option rows, both checkboxes and the confirm button. That handler
 * keeps one checkbox checked at a time. Confirming dismisses the popup and reports "alipay" if
 * check_alipay is checked, otherwise "wxpay". A touch outside the content container opens a
 * ConfirmDialog, and confirming that dialog calls notpay and dismisses. The build factories create
 * the window at full width and can attach the listener before show is called.
 */
package com.welnerio.cl.fh.view.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welnerio.cl.fh.R;

public class PaySelectPopupWindow extends PopupWindow {

    private OnClickListener mOnClickListener;
    private Context mContext;


    private LinearLayout ll_alipay, ll_wxpay;
    private CheckBox check_alipay, check_wxpay;
    private TextView tv_ok;

    private LayoutInflater layoutInflater;
    private LinearLayout dpcontainer;

    /**
     * Each option works like a radio button: whether its row or its checkbox is clicked, its
     * checkbox ends checked and the other is cleared. A checkbox has already toggled itself before
     * this runs, so tapping an already checked box unchecks it, and setting it back to true stops
     * both boxes from ending unchecked.
     */
    private View.OnClickListener onclick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ll_alipy:
                    if (check_alipay.isChecked()) {
                        check_alipay.setChecked(true);
                        check_wxpay.setChecked(false);
                    } else {
                        check_alipay.setChecked(true);
                        check_wxpay.setChecked(false);
                    }
                    break;

                case R.id.ckb_alipay:
                    if (check_alipay.isChecked()) {
                        check_alipay.setChecked(true);
                        check_wxpay.setChecked(false);
                    } else {
                        check_alipay.setChecked(true);
                        check_wxpay.setChecked(false);
                    }
                    break;


                case R.id.ll_wxpay:
                    if (check_wxpay.isChecked()) {
                        check_wxpay.setChecked(true);
                        check_alipay.setChecked(false);
                    } else {
                        check_wxpay.setChecked(true);
                        check_alipay.setChecked(false);
                    }
                    break;

                case R.id.ckb_wxpay:
                    if (check_wxpay.isChecked()) {
                        check_wxpay.setChecked(true);
                        check_alipay.setChecked(false);
                    } else {
                        check_wxpay.setChecked(true);
                        check_alipay.setChecked(false);
                    }
                    break;


                // With the wxpay row hidden, check_alipay stays checked from construction and
                // cannot be cleared, so confirming reports "alipay".
                case R.id.tv_ok:
                    dismiss();
                    if (mOnClickListener != null) {
                        if (check_alipay.isChecked()) {
                            mOnClickListener.payselect("alipay");
                        } else {
                            mOnClickListener.payselect("wxpay");
                        }
                    }
                    break;
            }
        }
    };

    /**
     * payselect receives "alipay" or "wxpay" on confirm. notpay runs only after the user accepts
     * the cancel dialog.
     */
    public interface OnClickListener {
        void payselect(String payType);

        void notpay();//取消支付的时候执行的一些事情
    }

    public PaySelectPopupWindow(Context context, int width, int height, boolean showWxPay) {
        mContext = context;
        setFocusable(false);
        setTouchable(true);
        setOutsideTouchable(true);
        View dpview = LayoutInflater.from(mContext).inflate(R.layout.popup_payselect, null);
        setContentView(dpview);
        setWidth(width);
        // The root spans the full height, so touches above or below the content container land on
        // dpview and reach the touch listener.
        setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        setBackgroundDrawable(new BitmapDrawable());
        setAnimationStyle(R.style.animation_popup);
        layoutInflater = LayoutInflater.from(mContext);
        dpcontainer = dpview.findViewById(R.id.li_dp);
        tv_ok = dpcontainer.findViewById(R.id.tv_ok);
        ll_alipay = dpcontainer.findViewById(R.id.ll_alipy);
        ll_wxpay = dpcontainer.findViewById(R.id.ll_wxpay);
        check_alipay = dpcontainer.findViewById(R.id.ckb_alipay);
        check_wxpay = dpcontainer.findViewById(R.id.ckb_wxpay);
        if (showWxPay) {
            ll_wxpay.setVisibility(View.VISIBLE);
        } else {
            ll_wxpay.setVisibility(View.GONE);
        }
        ll_alipay.setOnClickListener(onclick);
        ll_wxpay.setOnClickListener(onclick);
        check_alipay.setOnClickListener(onclick);
        check_wxpay.setOnClickListener(onclick);
        tv_ok.setOnClickListener(onclick);
        // Preselects check_alipay, so confirming without any tap reports "alipay".
        check_alipay.setChecked(true);
        dpview.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                // y is relative to dpview. If the container spans 800 to 1200, a tap at y=300 is
                // above it and opens the cancel dialog.
                int top = dpcontainer.getTop();
                int bottom = dpcontainer.getBottom();
                int y = (int) event.getY();
                // A touch outside the popup or outside the content area asks to cancel the payment
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE || y > bottom || y < top) {
                    // Only the dialog's OK listener calls notpay and dismisses the popup.
                    final ConfirmDialog confirmDialog = new ConfirmDialog(mContext,"确定取消支付吗？");
                    confirmDialog.setBtnOkLinstener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mOnClickListener != null) {
                                mOnClickListener.notpay();
                            }
                            dismiss();
                            confirmDialog.dismiss();
                        }
                    });
                    confirmDialog.show();
                }
                // Returning false leaves the touch unconsumed, so normal event dispatch continues.
                return false;
            }
        });
        setOnDismissListener(dismissListener);
    }

    /**
     * Restores full window opacity on every dismissal, whether from confirm, cancellation or any
     * other dismiss.
     */
    private OnDismissListener dismissListener = new PopupWindow.OnDismissListener() {

        @Override
        public void onDismiss() {
            backgroundAlpha(1f);
        }
    };

    /**
     * Sets the host window's alpha. A context that is not an Activity has no window to adjust
     * here, so the call does nothing.
     */
    private void backgroundAlpha(float f) {
        if (mContext instanceof Activity) {
            Activity activity = (Activity) mContext;
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            lp.alpha = f;
            activity.getWindow().setAttributes(lp);
        }
    }

    /**
     * Leaves the listener null, so confirm and cancel only dismiss the popup until
     * setOnClickListener is called.
     */
    public static PaySelectPopupWindow build(Context activity) {
        return new PaySelectPopupWindow
                (activity, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, false);
    }

    public static PaySelectPopupWindow build(Context activity, boolean showWxPay) {
        return new PaySelectPopupWindow
                (activity, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, showWxPay);
    }

    /**
     * The only factory that attaches the callback before returning.
     */
    public static PaySelectPopupWindow build(Context activity, PaySelectPopupWindow.OnClickListener listener, boolean
            showWxPay) {
        PaySelectPopupWindow paySelectPopupWindow = new PaySelectPopupWindow
                (activity, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, showWxPay);
        paySelectPopupWindow.setOnClickListener(listener);

        return paySelectPopupWindow;
    }

    /**
     * Shows the popup at the bottom, centered horizontally, in the window that holds position,
     * with no offset.
     */
    @SuppressLint("WrongConstant")
    public void show(View position) {
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        showAtLocation(position, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        backgroundAlpha(1.0f);
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }
}
