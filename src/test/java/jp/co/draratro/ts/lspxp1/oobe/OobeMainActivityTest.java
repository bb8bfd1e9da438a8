package jp.co.draratro.ts.lspxp1.oobe;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import jp.co.draratro.lspx001.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import projector.ShadowProjectorAdapter;
import projector.ShadowProjectorDevice;
import projector.ShadowProjectorGatt;
import start.Phone;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowProjectorAdapter.class, ShadowProjectorDevice.class, ShadowProjectorGatt.class})
public class OobeMainActivityTest {

    private Phone phone;
    private ActivityController<OobeMainActivity> controller;
    private OobeMainActivity oobe;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        phone.onWifi("HomeNet");
        Intent intent = new Intent(phone.app, OobeMainActivity.class).putExtra("OobeMainActivity.key_init", true);
        controller = Robolectric.buildActivity(OobeMainActivity.class, intent).setup();
        oobe = controller.get();
        Phone.runFor(500);
    }

    @After
    public void tearDown() throws Exception {
        phone.close();
    }

    private Fragment shown() {
        return oobe.getSupportFragmentManager().findFragmentById(R.id.oobe_fragment_root);
    }

    /**
     * Taps a button once it is enabled, as a user can only then; footer buttons by their own id.
     * Up to 75 s.
     */
    private void press(int button, long millis) throws Exception {
        View found = shown().getView().findViewById(button);
        View inner = found.findViewById(R.id.footer_button);
        View view = inner != null ? inner : found;
        assertTrue(Phone.await(view::isEnabled, 75_000));
        view.performClick();
        Phone.runFor(millis);
    }

    @Test
    public void bluetoothOffShowsItsScreenAndPairingFollowsOnceItIsOn() throws Exception {
        BluetoothAdapter adapter = ((BluetoothManager) phone.app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(false);
        press(R.id.oobe_start_button, 300);
        press(R.id.oobe_eula_agree_button, 300);
        press(R.id.oobe_next_button, 300);
        assertTrue(String.valueOf(shown()), Phone.await(() -> shown() instanceof BluetoothEnableFragment, 10000));
        // API 33+: the user turns it on in the system settings and comes back.
        shadowOf(adapter).setEnabled(true);
        controller.pause().resume();
        assertTrue(String.valueOf(shown()), Phone.await(() -> shown() instanceof BluetoothPairingFragment, 10000));
    }
}
