/*
 * Seeds WelraRoUtil's state with a numbered user-poster count, a numbered preset-poster error and
 * one private file. It then checks that clear sets the count to 0 and the error to NONE, and
 * leaves no private files at all.
 */
package app.poster2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

import app.util.Prefs;

@RunWith(RobolectricTestRunner.class)
public class WelraRoUtilTest {
    @Test
    public void clearResetsSlotsAndWipesCachedFiles() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Prefs.putInt(context, "web_user_poster_count3", 7);
        Prefs.putString(context, "web_preset_poster_error5", "CAN_NOT_UPLOAD");
        try (FileOutputStream out = context.openFileOutput("poster.jpg", Context.MODE_PRIVATE)) {
            out.write(1);
        }

        WelraRoUtil.clear(context);

        // The default of -1 makes a removed key fail; clear must store 0.
        assertEquals(0, Prefs.getInt2(context, "web_user_poster_count3", -1));
        // With a null default, the key must hold NONE; a removed key fails.
        assertEquals("NONE", Prefs.getString2(context, "web_preset_poster_error5", null));
        assertArrayEquals(new String[0], context.fileList());
    }
}
