/*
 * Stand-in for the Spotlight library (not served by any registry): a first-run hint over the screen. show()
 * covers the activity with the mask colour, a frame around the target view, the heading and the sub-heading;
 * a touch (or back, where asked) dismisses it and calls the listener. A usage id is shown once per install
 * (kept in the preferences file "spotlight"). Animations and performClick are not reproduced.
 */
package com.wooplr.spotlight;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wooplr.spotlight.utils.SpotlightListener;

/**
 * Covers the activity's decor view with a full-size layer in the mask colour, centres the two
 * texts on it and outlines the target's on-screen rectangle. Unlike the library, which leaves the
 * target visible through a clear cut-out, this mask also covers the target.
 */
public class SpotlightView extends FrameLayout {
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private View target;
    private String usageId;
    private SpotlightListener listener;
    private boolean dismissOnTouch;
    private boolean dismissOnBackPress;

    private SpotlightView(Activity activity) {
        super(activity);
        setWillNotDraw(false);
        setFocusableInTouchMode(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (target == null) return;
        Rect r = new Rect();
        target.getGlobalVisibleRect(r);
        int[] me = new int[2];
        getLocationOnScreen(me);
        r.offset(-me[0], -me[1]);
        canvas.drawRect(r, linePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dismissOnTouch && event.getAction() == MotionEvent.ACTION_UP) dismiss();
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (dismissOnBackPress && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) dismiss();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private void dismiss() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent == null) return;
        parent.removeView(this);
        if (listener != null) listener.onUserClicked(usageId);
    }

    public static class Builder {
        private final Activity activity;
        private final SpotlightView view;
        private final TextView heading;
        private final TextView subHeading;

        public Builder(Activity activity) {
            this.activity = activity;
            view = new SpotlightView(activity);
            LinearLayout texts = new LinearLayout(activity);
            texts.setOrientation(LinearLayout.VERTICAL);
            int pad = (int) (24 * activity.getResources().getDisplayMetrics().density);
            texts.setPadding(pad, pad, pad, pad);
            heading = new TextView(activity);
            subHeading = new TextView(activity);
            texts.addView(heading);
            texts.addView(subHeading);
            view.addView(texts, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }

        public Builder introAnimationDuration(long ms) { return this; }
        public Builder enableRevealAnimation(boolean on) { return this; }
        public Builder performClick(boolean on) { return this; }
        public Builder fadeinTextDuration(long ms) { return this; }
        public Builder lineAnimDuration(long ms) { return this; }
        /**
         * The flag is ignored here, so a touch dismisses at once when dismissOnTouch is on. The
         * library holds off dismissal until the spotlight is fully shown.
         */
        public Builder enableDismissAfterShown(boolean on) { return this; }
        public Builder headingTvColor(int color) { heading.setTextColor(color); return this; }
        public Builder headingTvSize(int sp) { heading.setTextSize(sp); return this; }
        public Builder headingTvText(String text) { heading.setText(text); return this; }
        public Builder subHeadingTvColor(int color) { subHeading.setTextColor(color); return this; }
        public Builder subHeadingTvSize(int sp) { subHeading.setTextSize(sp); return this; }
        public Builder subHeadingTvText(String text) { subHeading.setText(text); return this; }
        public Builder maskColor(int color) { view.setBackgroundColor(color); return this; }
        public Builder target(View target) { view.target = target; return this; }
        public Builder lineAndArcColor(int color) { view.linePaint.setColor(color); return this; }
        public Builder dismissOnTouch(boolean on) { view.dismissOnTouch = on; return this; }
        public Builder dismissOnBackPress(boolean on) { view.dismissOnBackPress = on; return this; }
        public Builder usageId(String id) { view.usageId = id; return this; }
        public Builder setListener(SpotlightListener listener) { view.listener = listener; return this; }

        public SpotlightView show() {
            SharedPreferences shown = activity.getSharedPreferences("spotlight", 0);
            if (view.usageId != null && shown.getBoolean(view.usageId, false)) return view;
            if (view.usageId != null) shown.edit().putBoolean(view.usageId, true).apply();
            ((ViewGroup) activity.getWindow().getDecorView()).addView(view,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            view.requestFocus();
            return view;
        }
    }
}
