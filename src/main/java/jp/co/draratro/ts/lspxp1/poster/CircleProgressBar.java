/*
 * Draws a circular progress indicator as a white disc filling the square view, with a wedge in the
 * progress colour on top that sweeps clockwise from the top in proportion to a percentage. The
 * constructor reads the attributes and builds both paints. onMeasure squares the view and sizes
 * both rectangles, so drawing depends on measurement having run. setProgress stores the new value
 * and redraws.
 */
package jp.co.draratro.ts.lspxp1.poster;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.base.ThemeAttrIds;

public class CircleProgressBar extends View {

    private Paint trackPaint;
    private Paint progressPaint;

    private RectF outerRect;
    private RectF innerRect;

    private float borderWidth = 0;
    private float progress = 0;
    private int progressColor = Color.WHITE;

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    private void init(Context context, AttributeSet attrs) {
        // Index 0 is read as progress, 1 as border width and 2 as colour; when an attribute is
        // absent, the field's starting value is kept.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, ThemeAttrIds.toolbarAttrIds, 0, 0);
        try {
            borderWidth = typedArray.getDimension(1, borderWidth);
            progress = typedArray.getFloat(0, progress);
            progressColor = typedArray.getInt(2, progressColor);
        } finally {
            // Recycling in finally returns the TypedArray even if a read throws.
            typedArray.recycle();
        }

        outerRect = new RectF();

        trackPaint = new Paint();
        trackPaint.setColor(Color.WHITE);
        trackPaint.setStyle(Paint.Style.FILL);
        trackPaint.setStrokeWidth(borderWidth);
        trackPaint.setAntiAlias(true);

        innerRect = new RectF();

        progressPaint = new Paint();
        progressPaint.setColor(progressColor);
        progressPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        progressPaint.setAntiAlias(true);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // A start of -90 degrees is the top of the circle, and a 360-degree sweep with a fill
        // style paints the whole disc.
        canvas.drawArc(outerRect, -90, 360, false, trackPaint);
        // Progress is treated as a percentage: 25 gives 90 degrees, a quarter wedge.
        float angle = 360 * progress / 100;
        // With useCenter true, the arc is closed through the centre into a filled pie slice.
        canvas.drawArc(innerRect, -90, angle, true, progressPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        // Both sides take the smaller measured size: 200 by 300 becomes 200 by 200.
        int min = Math.min(width, height);
        setMeasuredDimension(min, min);

        outerRect.set(0, 0, min, min);
        // The wedge is inset by half the border width on each side, so a border of 8 in a 200 view
        // spans 4 to 196 and leaves a white rim.
        innerRect.set(0 + borderWidth / 2, 0 + borderWidth / 2, min - borderWidth / 2, min - borderWidth / 2);

    }
}
