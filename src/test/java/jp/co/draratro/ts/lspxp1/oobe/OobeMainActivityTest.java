package jp.co.draratro.ts.lspxp1.oobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.ble.MainActivity;
import jp.co.draratro.ts.lspxsdk.ble.model.PosterTheme;
import jp.co.draratro.ts.lspxsdk.ble.model.SocMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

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
        // The Wi-Fi page later hands this SSID to the projector, as the full-path test checks
        // through staSsid.
        phone.onWifi("HomeNet");
        Intent intent = new Intent(phone.app, OobeMainActivity.class).putExtra("OobeMainActivity.key_init", true);
        controller = Robolectric.buildActivity(OobeMainActivity.class, intent).setup();
        oobe = controller.get();
        // Gives the start page time to appear before the first lookup in shown().
        Phone.runFor(500);
    }

    @After
    public void tearDown() throws Exception {
        // Leaving the screen ends a pairing still under way (its thread is the process's one).
        controller.pause();
        // Waits up to 90 s. A failure here means pairing was still running after pause and could
        // overlap the next test.
        assertTrue(Phone.await(() -> !BluetoothPairingFragment.isPairing(), 90_000));
        phone.close();
    }

    // Returns whatever fragment occupies the wizard's root container. Each step reads it again
    // because pages are replaced as the wizard advances.
    private Fragment shown() {
        return oobe.getSupportFragmentManager().findFragmentById(R.id.oobe_fragment_root);
    }

    /**
     * Taps a button once it is enabled, as a user can only then; footer buttons by their own id.
     * Up to 75 s.
     */
    private void press(int button, long millis) throws Exception {
        // Footer buttons wrap an inner view with id footer_button that carries the click and the
        // enabled state. A plain button has no such child, so the found view itself is used.
        View found = shown().getView().findViewById(button);
        View inner = found.findViewById(R.id.footer_button);
        View view = inner != null ? inner : found;
        assertTrue(Phone.await(view::isEnabled, 75_000));
        view.performClick();
        // Runs the looper for the given time so the page change or Bluetooth traffic the tap
        // starts can progress before the caller asserts.
        Phone.runFor(millis);
    }

    /** A footer button that shows the given word. */
    private void press(int button, int word, long millis) throws Exception {
        TextView inner = shown().getView().findViewById(button).findViewById(R.id.footer_button);
        // The label is checked first, so a footer button showing a different word fails the step
        // instead of being tapped.
        assertEquals(oobe.getString(word), inner.getText().toString());
        press(button, millis);
    }

    // Walks the start, EULA, connection intro and pairing pages, asserting the page at each step.
    // It ends on the Wi-Fi page with phone.projector.controllers holding one entry.
    private void walkToWifi() throws Exception {
        assertTrue(shown() instanceof StartFragment);
        press(R.id.oobe_start_button, R.string.dialog_button_start_oobe, 300);
        assertTrue(String.valueOf(shown()), shown() instanceof EulaFragment);
        press(R.id.oobe_eula_agree_button, R.string.button_agree_continue, 300);
        assertTrue(String.valueOf(shown()), shown() instanceof ConnectionIntroFragment);
        press(R.id.oobe_next_button, R.string.button_next, 300);
        assertTrue(String.valueOf(shown()), shown() instanceof BluetoothPairingFragment);
        press(R.id.bt_connect_button, R.string.button_next, 500);
        assertTrue(String.valueOf(shown()), shown() instanceof WifiConnectFragment);
        assertEquals(1, phone.projector.controllers.size());
    }

    @Test
    public void setupPairsHandsTheProjectorTheWifiAndFinishesAtHome() throws Exception {
        // A projector fresh from the box: initial-settings mode, its clock a day behind.
        phone.projector.socMode = SocMode.InitialSettings.value();
        phone.projector.clockOffsetMillis = -86_400_000L;
        walkToWifi();
        ((EditText) shown().getView().findViewById(R.id.edit_password)).setText("secret12");
        // The same oobe_wifi_connect button is pressed twice. First, labelled Connect, it sends
        // the credentials; then, once the projector reports the SSID, it shows Next.
        press(R.id.oobe_wifi_connect, R.string.button_connect, 500);
        assertTrue(Phone.await(() -> "HomeNet".equals(phone.projector.staSsid), 30000));
        press(R.id.oobe_wifi_connect, R.string.button_next, 300);
        // The password typed into the page is what reaches the projector's first stored access
        // point.
        assertEquals("secret12", phone.projector.accessPoints.get(0).password);
        assertTrue(String.valueOf(shown()), shown() instanceof OnOffSettingFragment);
        press(R.id.oobe_next_button, R.string.button_next, 1000);
        assertTrue(String.valueOf(shown()), shown() instanceof FinishFragment);
        // The finish tap starts MainActivity. The poster theme and language reach the projector
        // later, so the checks below wait up to 75 s for them.
        press(R.id.oobe_finish_button, R.string.button_done, 3000);
        Intent next = shadowOf(oobe).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(Phone.await(() -> PosterTheme.DEFAULT.value() == phone.projector.poster, 75_000));
        assertTrue(Phone.await(() -> "en_US".equals(phone.projector.language), 75_000));
        // The day is made up (the phone's clock runs with the main looper's idling, within minutes).
        assertTrue(Math.abs(phone.projector.clockOffsetMillis) < 3_600_000);
        // By the end, the projector's mode has moved from InitialSettings, set at the start of the
        // test, to Ready.
        assertEquals(SocMode.Ready.value(), phone.projector.socMode);
    }

    /** Bluetooth off, setup walked on to the screen that asks to turn it on; returns the adapter. */
    private BluetoothAdapter bluetoothScreenWithBluetoothOff() throws Exception {
        // Bluetooth is switched off on the shadowed system adapter before the start tap, so the
        // wizard branches to the enable page instead of pairing. The one-argument press is used
        // because these steps do not check labels.
        BluetoothAdapter adapter = ((BluetoothManager) phone.app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(false);
        press(R.id.oobe_start_button, 300);
        press(R.id.oobe_eula_agree_button, 300);
        press(R.id.oobe_next_button, 300);
        assertTrue(String.valueOf(shown()), Phone.await(() -> shown() instanceof BluetoothEnableFragment, 10000));
        return adapter;
    }

    @Test
    public void bluetoothOffShowsItsScreenAndPairingFollowsOnceItIsOn() throws Exception {
        BluetoothAdapter adapter = bluetoothScreenWithBluetoothOff();
        // API 33+: the user turns it on in the system settings and comes back.
        shadowOf(adapter).setEnabled(true);
        controller.pause().resume();
        // Allows up to 10 s for the wizard to move on to pairing after the resume.
        assertTrue(String.valueOf(shown()), Phone.await(() -> shown() instanceof BluetoothPairingFragment, 10000));
    }

    @Test
    public void bluetoothTurnedOnWhileItsScreenStaysIsNoticed() throws Exception {
        BluetoothAdapter adapter = bluetoothScreenWithBluetoothOff();
        shadowOf(adapter).setEnabled(true);
        // There is no pause or resume here. The page has to notice the adapter turning on while it
        // stays in front.
        assertTrue(String.valueOf(shown()), Phone.await(() -> shown() instanceof BluetoothPairingFragment, 10000));
    }

    /** The Wi-Fi screen's WPS link, then the menu's item: 0 push, 1 PIN. */
    private void openWps(int item) throws Exception {
        // The WPS link opens a list dialog. Item 0 or 1 picks push-button or PIN, and the chosen
        // page's start button is then pressed, checked for its WPS label.
        press(R.id.link_connect_wps, 500);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        Phone.runFor(500);
        press(R.id.oobe_start_wps_button, R.string.setting_button_wps, 500);
    }

    @Test
    public void wpsPushJoinsTheNetworkOnceTheRoutersButtonIsPressed() throws Exception {
        walkToWifi();
        openWps(0);
        assertTrue(String.valueOf(shown()), shown() instanceof WpsWaitingFragment);
        // wpsPbc turns true on the projector once the app has started push-button WPS. The
        // router's button press is simulated only after that.
        assertTrue(Phone.await(() -> phone.projector.wpsPbc, 30_000));
        assertTrue(phone.projector.wpsRouterPushed("Router"));
        assertTrue(String.valueOf(shown()), Phone.await(() -> shown() instanceof WpsConnectCompleteFragment, 30_000));
        // The SSID on the completion page is the router name passed to wpsRouterPushed, not
        // HomeNet.
        assertEquals("Router", ((TextView) shown().getView().findViewById(R.id.wps_ssid_txt)).getText().toString());
    }

    @Test
    public void wpsPinShowsTheProjectorsPinCancelEndsItAndSkipGoesOn() throws Exception {
        walkToWifi();
        openWps(1);
        assertTrue(String.valueOf(shown()), shown() instanceof WpsPinSearchFragment);
        TextView pin = shown().getView().findViewById(R.id.wps_pincode);
        // The PIN on the page must equal the one the projector generated. The null check comes
        // first because the projector's PIN can be null before PIN WPS has started.
        assertTrue(Phone.await(() -> phone.projector.wpsPin != null && phone.projector.wpsPin.equals(pin.getText().toString()), 30_000));
        press(R.id.oobe_start_wps_cancel_button, R.string.button_cancel, 500);
        // Cancel clears the projector's PIN and returns the wizard to the Wi-Fi page. Skip then
        // moves on to the on/off setting page.
        assertTrue(Phone.await(() -> phone.projector.wpsPin == null && shown() instanceof WifiConnectFragment, 30_000));
        press(R.id.oobe_skip_button, R.string.button_skip, 500);
        assertTrue(String.valueOf(shown()), shown() instanceof OnOffSettingFragment);
    }
}
