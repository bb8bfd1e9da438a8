/*
 * An image view that clips what it draws to the shape of a mask drawable, by default
 * mainview_round_mask, which setMask can replace. Until onSizeChanged has given it bounds, it
 * draws like a plain image view.
 */
package jp.co.draratro.ts.lspxp1.util.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import jp.co.draratro.lspx001.R;

public class RoundImageView extends AppCompatImageView {

    private final Paint maskPaint;

    private final Paint layerPaint;

    private Drawable maskDrawable;

    private Rect bounds;

    private RectF boundsF;

    public RoundImageView(final Context context, @Nullable AttributeSet attrs) {

        super(context, attrs);

        this.maskPaint = new Paint();
        this.maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        this.layerPaint = new Paint();

        this.maskDrawable = ResourcesCompat.getDrawable(this.getResources(), R.drawable.mainview_round_mask, null);

        this.setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (this.bounds == null || this.boundsF == null) {
            super.onDraw(canvas);
        } else {

            // Two layers are stacked: the outer one receives the mask, and the inner one, saved
            // with an SRC_IN paint, receives the image. On restore the inner layer is composited
            // onto the mask, so image pixels survive only where the mask has coverage.
            // restoreToCount pops both layers.
            int count;
            int sdkVersion = Build.VERSION.SDK_INT;

            // The flag-taking saveLayer overload is used up to API 27 and the two-argument one
            // from API 28.
            if (sdkVersion <= Build.VERSION_CODES.O_MR1) {
                count = canvas.saveLayer(this.boundsF, this.layerPaint, Canvas.ALL_SAVE_FLAG);
            } else {
                count = canvas.saveLayer(this.boundsF, this.layerPaint);
            }

            this.maskDrawable.setBounds(this.bounds);
            this.maskDrawable.draw(canvas);

            if (sdkVersion <= Build.VERSION_CODES.O_MR1) {
                canvas.saveLayer(this.boundsF, this.maskPaint, 0);
            } else {
                canvas.saveLayer(this.boundsF, this.maskPaint);
            }
            super.onDraw(canvas);

            canvas.restoreToCount(count);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        // Both rects are rebuilt on each size change, so the mask spans the whole view.
        this.bounds = new Rect(0, 0, w, h);

        this.boundsF = new RectF(this.bounds);
    }

    protected void setMask(int resId) {

        this.maskDrawable = ResourcesCompat.getDrawable(this.getResources(), resId, null);
    }
}
