package jp.co.draratro.ts.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import app.util.Prefs;

import com.google.gson.Gson;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxsdk.ble.model.BleDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import projector.ProjectorBle;
import projector.ShadowProjectorAdapter;
import projector.ShadowProjectorDevice;
import projector.ShadowProjectorGatt;
import start.Phone;

/** Home's error path with the saved projector out of reach (a class of its own: the process's first connect attempt gives up soonest). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowProjectorAdapter.class, ShadowProjectorDevice.class, ShadowProjectorGatt.class})
public class HomeWithoutProjectorTest {

    private Phone phone;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Set up with the projector once (its address saved), now out of reach.
        phone = new Phone();
        Prefs.putString(phone.app, "BleCache.BleAddress", new Gson().toJson(new BleDevice(phone.projector.address, phone.projector.name)));
        Prefs.putBoolean(phone.app, "oobe_finished", true);
        ProjectorBle.stopAll();
    }

    @After
    public void tearDown() throws Exception {
        phone.close();
    }

    /** The saved projector is out of reach: home says so, and a card tap shows the cannot-connect dialog. */
    @Test
    public void noProjectorFoundShowsUnconnectedAndTheCannotConnectDialog() throws Exception {
        main = phone.startHome();
        TextView status = main.findViewById(R.id.bt_connection_status);
        String unconnected = main.getString(R.string.top_connection_ble_unconnected);
        assertTrue(status.getText().toString(), Phone.await(() -> unconnected.equals(status.getText().toString()), 60_000));
        main.findViewById(R.id.panel_view_hdmi).performClick();
        Phone.runFor(300);
        assertEquals(main.getString(R.string.error_dialog_title_cannot_connect),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
