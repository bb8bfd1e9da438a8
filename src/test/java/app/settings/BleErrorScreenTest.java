/*
 * With Wi-Fi off, so that the volume step goes over BLE, the projector is set to lose its
 * commands. A plus press must then end in the cannot-connect alert dialog, whose message carries
 * the product and app names. The projector's volume must stay where it was.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import jp.co.draratro.lspx001.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import projector.ShadowProjectorAdapter;
import projector.ShadowProjectorDevice;
import projector.ShadowProjectorGatt;
import start.Phone;

/** A BLE command that fails on a settings screen: the app's error dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowProjectorAdapter.class, ShadowProjectorDevice.class, ShadowProjectorGatt.class})
public class BleErrorScreenTest {
    private final ScreenHost host = new ScreenHost();

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    @Test
    public void failedWriteShowsTheConnectionErrorDialog() throws Exception {
        host.wifi = false;
        host.start().openSettings();
        int volume = host.projector.volume;
        // Set only after settings has opened, so the commands sent from the click onward are lost.
        host.projector.lostCommands = 100;
        host.click(R.id.volume_control_plus, 500);
        // Waits up to 60000 ms for a dialog to be showing.
        assertTrue(Phone.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 60000));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(host.main.getString(R.string.error_dialog_title_cannot_connect), shadowOf(dialog).getTitle().toString());
        assertEquals(host.main.getString(R.string.error_dialog_cannot_connect, host.main.getString(R.string.name_product),
                host.main.getString(R.string.app_name_disp)), shadowOf(dialog).getMessage().toString());
        // The failed write leaves the projector's volume unchanged.
        assertEquals(volume, host.projector.volume);
    }
}
