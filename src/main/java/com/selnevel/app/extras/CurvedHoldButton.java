/*
 * Draws a filled curved shape along the bottom edge and, while a finger is held on it, fills the
 * view from the bottom up like rising liquid. A touch down starts a worker thread that raises
 * progress by 2 every 50 ms, reports each step to the listener and asks for a redraw. Lifting or
 * cancelling clears the pressed flag and progress, which both stops the loop and hides the fill.
 * The volatile fields are shared between the UI thread and that worker.
 */
package com.selnevel.app.extras;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CurvedHoldButton extends View{
    private Paint paint;
    private Paint progressPaint;
    private Path path;
    private volatile float progress = 0f;
    private volatile boolean isPressed = false;
    /** Counts presses; a worker thread stops once a newer press has started its own. */
    private volatile int presses = 0;
    private OnProgressListener onProgressListener;

    public CurvedHoldButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint = new Paint();
        paint.setColor(0xFF6200EE);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        progressPaint = new Paint();
        progressPaint.setColor(0xFFFF5722);
        progressPaint.setStyle(Paint.Style.FILL);
        progressPaint.setAntiAlias(true);

        path = new Path();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();

        // Reset path
        path.reset();

        // Curved bottom logic
        path.moveTo(0, height);
        // The curve's middle lies halfway to the control point: (height + 2·(height − 100) +
        // height) / 4 = height − 50, so the bump rises 50 px above the bottom edge.
        path.quadTo(width / 2, height - 100, width, height);
        path.lineTo(width, height);
        path.lineTo(0, height);
        path.close();
        canvas.drawPath(path, paint);

        // Draw progress (liquid effect)
        if (isPressed) {
            // Progress 0..100 maps to fill height; with height 200 and progress 50 the rectangle's
            // top is at 100, so it covers the bottom half.
            canvas.drawRect(0, height - (progress / 100) * height, width, height, progressPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            // Returning true on down is what makes the view receive the later up or cancel event.
            case MotionEvent.ACTION_DOWN:
                isPressed = true;
                startProgress();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isPressed = false;
                progress = 0;
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void startProgress() {
        int press = ++presses;
        new Thread(() -> {
            // Going up in steps of 2 from 0, progress reaches exactly 100 after 50 steps, about
            // 2.5 seconds of holding, and the loop ends there even if the finger stays down.
            while (isPressed && progress < 100 && press == presses) {
                progress += 2;
                // The listener runs on this worker thread, not the main thread, so a listener must
                // post any view changes itself.
                if (onProgressListener != null) {
                    onProgressListener.onProgressChanged(progress);
                }
                // postInvalidate is used instead of invalidate because this is not the UI thread.
                postInvalidate();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public void setOnProgressListener(OnProgressListener listener) {
        this.onProgressListener = listener;
    }

    public interface OnProgressListener {
        void onProgressChanged(float progress);
    }
}
