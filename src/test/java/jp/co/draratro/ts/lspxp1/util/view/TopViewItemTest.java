/*
 * Builds a TopViewItem in code, sets its texts from string resources and its click listeners, and
 * checks what is visible when collapsed and when expanded. Collapsed, the function menu area is
 * gone; expanded, it shows and the popup hides. A click on the left menu reaches the listener
 * given second to setClickListeners.
 */
package jp.co.draratro.ts.lspxp1.util.view;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import jp.co.draratro.lspx001.R;

@RunWith(RobolectricTestRunner.class)
public class TopViewItemTest {

    @Test
    public void panelInflatesItsLayoutShowsTextsAndMenusOnlyWhenExpanded() {
        Context context = RuntimeEnvironment.getApplication();
        TopViewItem item = new TopViewItem(context, null);
        final List<String> clicks = new ArrayList<>();
        // The first listener is null, and the other two record "left" and "right", so the list
        // shows which menu fired.
        item.setClickListeners(null, v -> clicks.add("left"), v -> clicks.add("right"));
        // The poster panel of the home screen: no right menu.
        item.setTitleDescriptionAndLeft(R.string.poster_title, R.string.top_info_poster, R.string.top_change_poster);

        TextView title = item.findViewById(R.id.panel_title);
        TextView right = item.findViewById(R.id.panel_right_menu);
        assertEquals(context.getString(R.string.poster_title), title.getText().toString());
        // Only a left menu text is set, so the right menu stays GONE.
        assertEquals(View.GONE, right.getVisibility());
        assertEquals(View.GONE, item.findViewById(R.id.panel_function_menu_area).getVisibility());

        item.setExpanded(true, false);
        assertEquals(View.VISIBLE, item.findViewById(R.id.panel_function_menu_area).getVisibility());
        assertEquals(View.GONE, item.findViewById(R.id.panel_popup).getVisibility());
        item.findViewById(R.id.panel_left_menu).performClick();
        // Exactly one entry: the left menu's click reached only its own listener.
        assertEquals("[left]", clicks.toString());

        item.setExpanded(false, false);
        assertEquals(View.GONE, item.findViewById(R.id.panel_function_menu_area).getVisibility());
        // Collapsing again reverses both views: the menu area hides and the popup shows.
        assertEquals(View.VISIBLE, item.findViewById(R.id.panel_popup).getVisibility());
    }
}
