/*
 * Stand-in for the StateProgressBar library (not served by any registry): a row of numbered steps with their
 * descriptions; the steps up to the current one are filled.
 */
package com.kofigyan.stateprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws numbered circles, filled up to the current step. Unlike the library, it reads no spb_
 * attributes and has no setMaxStateNumber, so the number of steps is the larger of the description
 * count and the current step.
 */
public class StateProgressBar extends View {
    public enum StateNumber { ONE, TWO, THREE, FOUR, FIVE }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String[] descriptions = new String[0];
    private int current = 1;

    public StateProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setStateDescriptionData(String[] data) {
        descriptions = data.clone();
        invalidate();
    }

    public void setCurrentStateNumber(StateNumber number) {
        current = number.ordinal() + 1;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int h = (int) (64 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int n = Math.max(descriptions.length, current);
        float d = getResources().getDisplayMetrics().density;
        float step = getWidth() / (float) n;
        paint.setTextSize(12 * d);
        for (int i = 0; i < n; i++) {
            float cx = step * (i + 0.5f);
            paint.setColor(i < current ? Color.rgb(21, 101, 192) : Color.LTGRAY);
            canvas.drawCircle(cx, 18 * d, 14 * d, paint);
            paint.setColor(Color.WHITE);
            canvas.drawText(String.valueOf(i + 1), cx, 22 * d, paint);
            paint.setColor(Color.DKGRAY);
            if (i < descriptions.length) canvas.drawText(descriptions[i], cx, 52 * d, paint);
        }
    }
}
