package me.imid.swipebacklayout.lib.app;

import android.app.Activity;
import android.view.MotionEvent;

/**
 * Small replacement for the swipe-back library's activity (not served): a swipe that starts at the
 * left edge and moves right over a third of the screen closes the screen.
 */
public class SwipeBackActivity extends Activity {
    private float downX;
    private float downY;
    private boolean fromEdge;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        float edge = 20 * getResources().getDisplayMetrics().density;
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            fromEdge = downX <= edge;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP && fromEdge) {
            float dx = ev.getX() - downX;
            fromEdge = false;
            if (dx > getWindow().getDecorView().getWidth() / 3f && dx > Math.abs(ev.getY() - downY)) {
                finish();
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
