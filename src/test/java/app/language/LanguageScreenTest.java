/*
 * Opens the language screen from settings and picks en_US from its list. It checks that Japanese
 * was selected beforehand and that, after the choice is confirmed, the projector holds en_US and
 * that row shows as selected.
 */
package app.language;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import app.settings.ScreenHost;

import jp.co.draratro.lspx001.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import projector.ShadowProjectorAdapter;
import projector.ShadowProjectorDevice;
import projector.ShadowProjectorGatt;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowProjectorAdapter.class, ShadowProjectorDevice.class, ShadowProjectorGatt.class})
public class LanguageScreenTest {
    private final ScreenHost host = new ScreenHost();

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    @Test
    public void projectorLanguageIsChanged() throws Exception {
        host.start().openSettings().click(R.id.link_setting_language, 4000);
        ListView list = (ListView) host.view(R.id.list);
        int english = -1;
        for (int i = 0; i < list.getCount(); i++) {
            LanguageItem item = (LanguageItem) list.getAdapter().getItem(i);
            if (item.getCode().equals("en_US")) english = i;
            // Before the change, the ja_JP row must be the selected one.
            if (item.getCode().equals("ja_JP")) assertTrue(item.isSelected());
        }
        // The click on the en_US row is followed by confirm. Only after that is the projector's
        // language expected to be en_US.
        list.performItemClick(list, english, english);
        host.confirm(4000);
        assertEquals("en_US", host.projector.language);
        assertTrue(((LanguageItem) list.getAdapter().getItem(english)).isSelected());
    }
}
