package jp.co.draratro.ts.lspxp1.util.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import jp.co.draratro.lspx001.R;

public class PosterTitleTextView extends AppCompatTextView {

    private OnLineCountListener listener;
    /** Copy of the paint at the normal size, reused by every measure pass. */
    private final TextPaint normalPaint = new TextPaint();

    public PosterTitleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces the layout params with ones that have the given right margin.
     */
    public void setRightMargin(int right) {
        // The old params must be MarginLayoutParams. The new RelativeLayout params copy only
        // width, height and margins, so any layout rules are dropped.
        ViewGroup.MarginLayoutParams oldParams = (ViewGroup.MarginLayoutParams) getLayoutParams();
        RelativeLayout.LayoutParams newParams= new RelativeLayout.LayoutParams(oldParams.width, oldParams.height);
        newParams.setMargins(oldParams.leftMargin, oldParams.topMargin, right, oldParams.bottomMargin);

        setLayoutParams(newParams);
        refreshDrawableState();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A title wider than the line at the normal size selects the smaller resize dimension.
        // The choice does not rest on the size a previous pass set, so it stays the same.
        normalPaint.set(getPaint());
        normalPaint.setTextSize(getResources().getDimension(R.dimen.poster_title_text_size));
        int lineWidth = MeasureSpec.getSize(widthMeasureSpec) - getCompoundPaddingLeft() - getCompoundPaddingRight();
        boolean isMultiLine = normalPaint.measureText(getText().toString()) > lineWidth;
        int id = R.dimen.poster_title_text_resize;
        if (!isMultiLine) {
            id = R.dimen.poster_title_text_size;
        }
        float textSize = getResources().getDimension(id);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
        // Read after measuring: the size change above clears the layout, which has no lines then.
        isMultiLine = getLineCount() > 1;

        // The listener is called on every measure pass, which may happen many times per layout.
        if (listener != null) {
            listener.onLinesChecked(isMultiLine);
        }
    }

    public void setListener(OnLineCountListener listener){
        this.listener = listener;
    }

    /**
     * Notified after measuring whether the title spans more than one line.
     */
    interface OnLineCountListener {
        void onLinesChecked(boolean isExceeded);
    }
}
