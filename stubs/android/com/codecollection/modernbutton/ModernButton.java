/*
 * Touch-down starts a ValueAnimator from 0 to 1 whose updates store progress and invalidate, so
 * onDraw covers that fraction of the width with a translucent rectangle. Release cancels it and
 * sets a flag, because onAnimationEnd still runs after a cancel.
 */
package com.codecollection.modernbutton;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

/**
 * Stand-in for the outside hold-to-confirm button library, which no registry serves. Held down, it
 * fills over about a second and then calls its listener once; let go early, it resets.
 */
public class ModernButton extends Button {

    public interface OnProgressCompleteListener {
        void onProgressComplete();
    }

    private static final long FILL_MILLIS = 1000;
    private final Paint fillPaint = new Paint();
    private OnProgressCompleteListener listener;
    private ValueAnimator animator;
    private float progress;

    public ModernButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        fillPaint.setColor(Color.argb(110, 0, 0, 0));
        if (getText().length() == 0) setText("Hold to send");
    }

    public void setOnProgressCompleteListener(OnProgressCompleteListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startFilling();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (animator != null) animator.cancel();
                setProgress(0);
                return true;
            default:
                return true;
        }
    }

    private void startFilling() {
        if (animator != null) animator.cancel();
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(FILL_MILLIS);
        animator.addUpdateListener(a -> setProgress((float) a.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled && listener != null) listener.onProgressComplete();
            }
        });
        animator.start();
    }

    private void setProgress(float value) {
        progress = value;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, 0, getWidth() * progress, getHeight(), fillPaint);
    }
}
