package hdmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.ble.MainActivity;
import jp.co.draratro.ts.lspxsdk.ble.model.NetworkTopology;
import jp.co.draratro.ts.lspxsdk.ble.model.SocAppState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import projector.ShadowProjectorAdapter;
import projector.ShadowProjectorDevice;
import projector.ShadowProjectorGatt;
import start.Phone;

/**
 * HDMI dialogs from the projector's wireless-HDMI status, on home. A class of its own: the HDMI
 * monitor keeps the first MainActivity of the process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowProjectorAdapter.class, ShadowProjectorDevice.class, ShadowProjectorGatt.class})
public class HdmiDialogTest {

    private Phone phone;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        phone = new Phone().paired();
    }

    @After
    public void tearDown() throws Exception {
        phone.close();
    }

    /**
     * The projector shows wireless HDMI with the source unplugged: the device-error dialog, then the
     * guide; again each time the source is plugged in and unplugged (one dialog, shown again).
     */
    @Test
    public void wirelessHdmiSourceUnpluggedShowsTheDeviceErrorDialogEachTime() throws Exception {
        phone.projector.appState = SocAppState.Wivu.value();
        phone.projector.topology = NetworkTopology.WirelessHdmi.value();
        phone.projector.wirelessHdmiEnabled = true;
        main = phone.startHome();
        for (int i = 0; i < 3; i++) {
            phone.projector.wirelessHdmiStatus = 1;
            assertTrue(Phone.await(() -> hdmiDialog() != null, 60_000));
            assertEquals(View.VISIBLE, hdmiDialog().findViewById(R.id.error_dialog_hdmi_device).getVisibility());
            assertTrue(((TextView) hdmiDialog().findViewById(R.id.hdmi_cable_info_text)).getText().length() > 0);
            // Its info button: the HDMI connection guide.
            hdmiDialog().findViewById(R.id.hdmi_device_info).performClick();
            Phone.runFor(500);
            assertTrue(String.valueOf(phone.shown()), phone.shown() instanceof HdmiInfoFragment);
            main.onBackPressed();
            phone.projector.wirelessHdmiStatus = 4;
            assertTrue(Phone.await(HdmiConnectionManager::isConnectionSuccess, 60_000));
        }
    }

    private Dialog hdmiDialog() {
        DialogFragment fragment = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("hdmi");
        return fragment == null || fragment.getDialog() == null || !fragment.getDialog().isShowing() ? null : fragment.getDialog();
    }
}
