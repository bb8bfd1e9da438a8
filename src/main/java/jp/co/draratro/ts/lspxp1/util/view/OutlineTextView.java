/*
 * TextView that, after its normal draw, paints its text again as a black 4 px outline with a white
 * fill on top. The overlay is left-aligned at x 0 and centred vertically using the measured text
 * bounds.
 */
package jp.co.draratro.ts.lspxp1.util.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class OutlineTextView extends AppCompatTextView {
    private final float outlineWidth = 4.0f;

    public OutlineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // The cast requires the text to be a String; styled text such as a Spanned makes it throw.
        String text = (String)getText();
        int textSize = (int)getTextSize();

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setStrokeWidth(outlineWidth);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);

        Rect rect = new Rect();
        paint.getTextBounds(text, 0, text.length(), rect);
        int h = getHeight() / 2;
        // Example: height 100 and bounds top -30, bottom 6 give base 50 + 18 - 6 = 62, which puts
        // the centre of the bounds at the view's centre.
        int base = h + (rect.height() / 2) - rect.bottom;

        // x is 0, so padding and gravity do not move the overlay.
        int x = 0, y = base;

        canvas.drawText(text, x, y, paint);

        // The fill is drawn after the stroke so the white body covers the inner half of the
        // outline.
        paint.setStrokeWidth(0);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawText(text, x, y, paint);
    }
}
