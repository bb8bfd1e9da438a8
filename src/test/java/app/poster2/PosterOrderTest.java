/*
 * Opens the slideshow order screen from MainActivity's photo card for a given projector version,
 * then checks where the chosen order ends up. openOrder sets that version in two places: on the
 * projector and in the saved lspxp1_version preference. It also creates a poster group and grants
 * the media permissions before it opens the photo panel. With 3.1.0 the PlaybackOrderFragment
 * opens and the order reaches the projector's groups. With 2.0.0 the PosterSlideshowOrderFragment
 * opens and the order is saved in the app.
 */
package app.poster2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

import app.PhoneWithProjector;
import app.slideshow.PosterSlideshowOrderFragment;
import app.util.Prefs;
import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.ble.MainActivity;
import jp.co.draratro.ts.lspxp1.util.AppEnums.SortOrder;
import projector.ShadowProjectorAdapter;
import projector.ShadowProjectorDevice;
import projector.ShadowProjectorGatt;

/** Slideshow playback order from the slideshow screen: the projector's own order (3.1 on) and the app's. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowProjectorAdapter.class, ShadowProjectorDevice.class, ShadowProjectorGatt.class})
public class PosterOrderTest {
    private final PhoneWithProjector phone = new PhoneWithProjector();

    @After
    public void tearDown() {
        phone.close();
    }

    private void openOrder(String version) throws Exception {
        // Set on the projector and in the app's saved copy alike, so no other version is reported.
        phone.projector.packageVersion = version;
        Prefs.putString(phone.context, "lspxp1_version", version);
        phone.coordinator().createPosterGroup();
        MainActivity main = phone.openMain();
        // Granted before the photo panel is opened.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        main.findViewById(R.id.panel_view_photo).findViewById(R.id.panel_left_menu).performClick();
        PhoneWithProjector.runFor(3000);
        phone.click(R.id.btn_show_order_dialog, 2000);
    }

    @Test
    public void projectorsOrderIsReadAndSet() throws Exception {
        openOrder("3.1.0");
        assertEquals(PlaybackOrderFragment.class, phone.shown().getClass());
        phone.click(R.id.radiobutton_random, 2000);
        // Each of the projector's group orders, two here, must become random, and the app must
        // keep Random as its last slideshow order.
        assertEquals(Arrays.asList("random", "random"), new ArrayList<>(phone.projector.groupOrders.values()));
        assertEquals(SortOrder.Random, PosterUtils.getLastOrderForSlideshow(phone.context));
    }

    @Test
    public void olderProjectorsOrderIsKeptForTheUpload() throws Exception {
        openOrder("2.0.0");
        assertEquals(PosterSlideshowOrderFragment.class, phone.shown().getClass());
        phone.click(R.id.radiobutton_descending, 500);
        // Descending is checked only after back has left the screen.
        phone.back(2000);
        assertEquals(SortOrder.Descending, PosterUtils.getLastOrderForSlideshow(phone.context));
    }
}
