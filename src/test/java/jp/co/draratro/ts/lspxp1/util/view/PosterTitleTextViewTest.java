package jp.co.draratro.ts.lspxp1.util.view;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.text.TextPaint;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import jp.co.draratro.lspx001.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The title of a distributed poster's card: its size, and what it tells the card after each measure. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PosterTitleTextViewTest {

    @Test
    public void titleKeepsOneSizeOverLayoutPassesAndTellsItsLinesAfterMeasuring() {
        Context context = RuntimeEnvironment.getApplication();
        float large = context.getResources().getDimension(R.dimen.poster_title_text_size);
        float small = context.getResources().getDimension(R.dimen.poster_title_text_resize);
        PosterTitleTextView title = new PosterTitleTextView(context, null);
        List<Boolean> told = new ArrayList<>();
        title.setListener(told::add);
        // a line that the title fills at a size between the two: it wraps at the large size only
        String text = "Morning light over the bay";
        TextPaint paint = new TextPaint(title.getPaint());
        paint.setTextSize((large + small) / 2);
        int width = (int) paint.measureText(text);
        title.setText(text);
        for (int pass = 0; pass < 3; pass++) {
            measure(title, width);
        }
        assertEquals(small, title.getTextSize(), 0f);
        assertEquals("[false, false, false]", told.toString());

        // a title that wraps even at the small size is told so by its first measure
        PosterTitleTextView longTitle = new PosterTitleTextView(context, null);
        told.clear();
        longTitle.setListener(told::add);
        longTitle.setText(text + " " + text + " " + text);
        measure(longTitle, width);
        assertEquals("[true]", told.toString());
    }

    /** One layout pass, as the list gives each time anything in it changes. */
    private static void measure(View view, int width) {
        view.forceLayout();
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, width, view.getMeasuredHeight());
    }
}
