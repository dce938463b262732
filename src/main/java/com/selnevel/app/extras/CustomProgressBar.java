/*
 * Draws a semicircular gauge: a gray half-ring track with an orange arc over it whose sweep
 * follows the value passed to setProgress, which triggers a redraw.
 */
package com.selnevel.app.extras;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CustomProgressBar extends View{
    private Paint progressPaint;
    private Paint backgroundPaint;
    private RectF rectF;
    private float progress = 0f;

    public CustomProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        backgroundPaint = new Paint();
        backgroundPaint.setColor(0xFFE0E0E0); // Background color (light gray)
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(20f);
        backgroundPaint.setAntiAlias(true);

        progressPaint = new Paint();
        progressPaint.setColor(0xFFFF9800); // Progress color (orange)
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(20f);
        progressPaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();
        // The oval reaches 100 px below the view, so only its upper part shows. The 20 px inset
        // keeps the 20 px stroke, which is centred on the edge, 10 px clear of the left, top and
        // right sides.
        rectF = new RectF(20, 20, width-20, height + 100);

        // Draw background arc
        canvas.drawArc(rectF, 180, 180, false, backgroundPaint);

        // Draw progress arc
        canvas.drawArc(rectF, 180, progress * 1.8f, false, progressPaint); // 1.8 degrees per 1%
    }

    /**
     * Expects 0..100, since the arc sweeps 1.8 degrees per unit: 50 sweeps 90 degrees, from the
     * left end to the top of the ring. Call it on the UI thread, because it uses invalidate.
     */
    public void setProgress(float progress) {
        this.progress = progress;
        invalidate(); // Redraw the view
    }
}
