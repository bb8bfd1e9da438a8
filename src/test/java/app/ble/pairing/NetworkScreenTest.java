/*
 * Drives the network settings screens under Robolectric, where shadowed Bluetooth adapter, device
 * and GATT classes connect the app to a FakeProjector that each test seeds before acting and reads
 * afterwards. Every test starts from setUp on the network screen, then clicks, types and reads
 * views of the shown fragment while the app exchanges commands with the fake. Steps with a fixed
 * duration pass a millisecond figure to host.click or ScreenHost.runFor, while the Wi-Fi, access
 * and guest-mode flows poll with await until a condition holds. Helpers set the phone's Wi-Fi
 * state, find list rows by tag or SSID, and answer both framework and support-library dialogs.
 */
package app.ble.pairing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.base.BaseFragment;
import app.settings.ScreenHost;

import java.util.Collections;
import java.util.concurrent.Callable;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxsdk.ble.model.BlePairingDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import projector.FakeProjector;
import projector.ShadowProjectorAdapter;
import projector.ShadowProjectorDevice;
import projector.ShadowProjectorGatt;
import start.Phone;

/** The network settings screens, reached from home's settings icon. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowProjectorAdapter.class, ShadowProjectorDevice.class, ShadowProjectorGatt.class})
public class NetworkScreenTest {
    // JUnit builds a new test instance for each test method, so each test gets its own ScreenHost.
    private final ScreenHost host = new ScreenHost();

    @Before
    public void setUp() throws Exception {
        // Each test therefore begins on the network settings screen, reached by starting the host,
        // opening settings and tapping the network link.
        host.start().openSettings().click(R.id.link_setting_network, 3000);
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, including one that fails, so a test's host is stopped before the
        // next test starts.
        host.stop();
    }

    private EditText nameEdit() {
        // The name row holds its EditText under the id edit_text; it is looked up on every call so
        // it follows the view currently shown.
        return (EditText) host.view(R.id.settings_ble_name).findViewById(R.id.edit_text);
    }

    @Test
    public void deviceNameIsRenamedOnLeaving() throws Exception {
        // The fake projector's name starts as "Projector", and the edit field opens holding the
        // same text.
        assertEquals("Projector", host.text(R.id.text_network_device_name));
        host.click(R.id.button_network_device_name, 3000);
        assertEquals("Projector", nameEdit().getText().toString());
        nameEdit().setText("Living-room");
        // Leaving the edit screen is what commits the rename: both the fake's name and the
        // settings label must then read "Living-room".
        host.back(4000);
        assertEquals("Living-room", host.projector.name);
        assertEquals("Living-room", host.text(R.id.text_network_device_name));
    }

    @Test
    public void invalidNameShowsTheInlineErrorAndIsNotTaken() throws Exception {
        host.click(R.id.button_network_device_name, 3000);
        // Appending "!" to "Projector" must leave the field at "Projector", so the character is
        // refused rather than kept.
        nameEdit().append("!");
        // shown at once, for 5 s
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Projector", nameEdit().getText().toString());
        assertEquals(View.VISIBLE, host.view(R.id.text_error).getVisibility());
        assertTrue(host.text(R.id.text_error).length() > 0);
    }

    @Test
    public void typingOverASelectionInAFullNameReplacesIt() throws Exception {
        host.click(R.id.button_network_device_name, 3000);
        // A 29-character name; replacing the 5 characters "Abcde" with "Z" leaves 25, and the
        // field must show exactly that result.
        nameEdit().setText("Abcdefghijklmnopqrstuvwxyz012");
        nameEdit().getText().replace(0, 5, "Z");
        assertEquals("Zfghijklmnopqrstuvwxyz012", nameEdit().getText().toString());
    }

    @Test
    public void wpsPinScreenShowsTheProjectorsPin() throws Exception {
        ((BaseFragment) host.shown()).replaceFragment(new WpsPinFragment());
        ScreenHost.runFor(3000);
        host.click(R.id.wps_button_start, 4000);
        // Once start is clicked the fake issues a PIN, and the screen must show that exact string.
        assertTrue(host.projector.wpsPin != null);
        assertEquals(host.projector.wpsPin, host.text(R.id.wps_text_pin));
        // the user ends the waiting session
        host.click(R.id.wps_button_cancel, 2000);
    }

    @Test
    public void pinAccessLimitIsSwitchedOn() throws Exception {
        // One click must flip both the fake's pinRequired flag and the on-screen switch.
        host.click(R.id.button_network_ble_access_limit, 3000);
        assertTrue(host.projector.pinRequired);
        assertTrue(((CompoundButton) host.view(R.id.switch_network_ble_access_limit)).isChecked());
    }

    /** The view whose tag is the paired phone with that id, in the shown list. */
    private static View row(View view, int id) {
        // Depth-first search of the view tree: the first view in child order whose tag is a
        // BlePairingDevice with that id is returned, else null, which the delete test uses to
        // prove the row is gone.
        if (view.getTag() instanceof BlePairingDevice && ((BlePairingDevice) view.getTag()).id == id) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = row(((ViewGroup) view).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void phoneAllowedToAccessIsDeniedThenDeleted() throws Exception {
        // A second controller with id 9 is added before the list opens, so its row is listed
        // alongside the phone's own.
        host.projector.controllers.add(new FakeProjector.Controller(9, "Other phone"));
        host.click(R.id.button_network_access_device_list, 4000);
        row(host.shown().getView(), 9).performClick();
        ScreenHost.runFor(3000);
        host.click(R.id.checkbox_access_disable, 3000);
        // Unchecking access on the detail screen must mark controller 9 disabled on the fake;
        // deleting it then removes it and returns to the paired list.
        assertFalse(host.projector.findController(9).enabled);
        host.click(R.id.button_access_delete, 4000);
        assertNull(host.projector.findController(9));
        assertTrue(host.shown() instanceof PairedDeviceListFragment);
        assertNull(row(host.shown().getView(), 9));
    }

    /** Lets the app run until the condition holds; CI is slower than a desk. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // The test fails if Phone.await reports false, that is, if the condition has not held
        // within the 60000 ms limit.
        assertTrue(Phone.await(condition, 60000));
    }

    /** Waits for the dialog whose message holds that text, then answers it with OK. */
    private void answerDialog(String text) throws Exception {
        // The latest alert dialog is read again on each poll and must exist, be showing and have a
        // message holding the text; String.valueOf turns a null message into "null" instead of
        // throwing.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains(text));
        // host.confirm(0) gives the OK answer described above.
        host.confirm(0);
    }

    /** The saved network of that name in the shown list, tapped. */
    private void tapSaved(String ssid) {
        // Each ListView item is an AccessPoint; the first whose SSID equals the name is clicked,
        // with a row view built fresh by the adapter and i used as both position and id.
        ListView list = (ListView) host.view(R.id.listview);
        for (int i = 0; i < list.getCount(); i++) {
            if (((AccessPoint) list.getItemAtPosition(i)).getSsid().equals(ssid)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        // No matching SSID fails the test with the missing name.
        throw new AssertionError("no saved network " + ssid);
    }

    private void openWifiScreen(int shownView) throws Exception {
        host.click(R.id.button_network_wifi, 0);
        // Which view appears tells the screen's state: the password area for an unsaved network,
        // the reconnect button for a saved one, the WPS button for the push-button flow.
        await(() -> host.shown() instanceof WifiConnectFragment && host.view(shownView).isShown());
    }

    @Test
    public void projectorJoinsWithAPasswordThenASavedNetworkWhichIsRemoved() throws Exception {
        host.projector.accessPoints.add(new FakeProjector.AccessPoint(1, "Office", "office-key"));
        phoneOn("HomeNet");
        openWifiScreen(R.id.wifi_password_area);
        assertEquals("HomeNet", host.text(R.id.text_ssid));
        ((EditText) host.view(R.id.edit_password)).setText("secret-key");
        host.click(R.id.button_wifi_connect, 0);
        // The projector has joined once its station SSID reads "HomeNet", and the typed password
        // must be stored with that entry.
        await(() -> "HomeNet".equals(host.projector.staSsid));
        assertEquals("secret-key", host.projector.accessPoints.get(1).password);
        // the success dialog's OK leads back to the network screen, which shows the network
        answerDialog("HomeNet");
        await(() -> host.shown() instanceof NetworkSettingFragment && host.text(R.id.text_network_wifi).equals("HomeNet"));
        // the saved networks: the projector joins another one of them
        openWifiScreen(R.id.button_wifi_reconnect);
        ((Toolbar) host.view(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_wifi_show_record, 0);
        // Two saved networks are listed: "Office" and the newly joined "HomeNet".
        await(() -> host.shown() instanceof WifiListFragment && ((ListView) host.view(R.id.listview)).getCount() == 2);
        tapSaved("Office");
        await(() -> "Office".equals(host.projector.staSsid));
        answerDialog("Office");
        await(() -> host.shown() instanceof NetworkSettingFragment && host.text(R.id.text_network_wifi).equals("Office"));
        // removed from the Wi-Fi screen's menu
        openWifiScreen(R.id.button_wifi_reconnect);
        ((Toolbar) host.view(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_wifi_remove_current, 0);
        // The remove confirmation is identified by the dialog_remove_connection string in its
        // message.
        answerDialog(host.app.getString(R.string.dialog_remove_connection));
        // Removing the current network, "Office", leaves only "HomeNet" saved and the projector
        // with no station network.
        await(() -> host.projector.accessPoints.size() == 1 && host.projector.staSsid == null);
        // the phone's network is still saved there: joining it again needs no password
        await(() -> host.view(R.id.button_wifi_connect).isShown() && !host.view(R.id.wifi_password_area).isShown());
    }

    @Test
    public void waitingPhoneIsAllowedAccess() throws Exception {
        // Controller 9 starts disabled, so the detail screen must first show the disable box
        // checked.
        FakeProjector.Controller waiting = new FakeProjector.Controller(9, "Other phone");
        waiting.enabled = false;
        host.projector.controllers.add(waiting);
        host.click(R.id.button_network_access_device_list, 0);
        await(() -> row(host.shown().getView(), 9) != null);
        row(host.shown().getView(), 9).performClick();
        await(() -> host.shown() instanceof NetworkAccessDeviceFragment && checked(R.id.checkbox_access_disable));
        host.click(R.id.checkbox_access_enable, 0);
        // Checking enable must flip the fake's controller to enabled and then leave enable checked
        // and disable cleared.
        await(() -> host.projector.findController(9).enabled);
        await(() -> checked(R.id.checkbox_access_enable) && !checked(R.id.checkbox_access_disable));
    }

    @Test
    public void signalStrengthOfBothLinksIsShown() throws Exception {
        // The projector reports HomeNet at an RSSI of -80, which the screen must show as level 1
        // on the projector's link, against level 3 on the phone's link.
        host.projector.staSsid = "HomeNet";
        host.projector.staRssi = -80;
        host.click(R.id.button_network_status, 0);
        // Both unknown markers must be hidden, meaning a reading for each link has arrived.
        await(() -> host.shown() instanceof WaveStatusFragment && host.view(R.id.unknown_bt).getVisibility() == View.GONE
                && host.view(R.id.unknown_ap).getVisibility() == View.GONE);
        // drawn, the view tells each link's level: the projector's Wi-Fi reading is weak, the phone's link strong
        View wave = host.view(R.id.wave_status);
        // Bitmap.createBitmap throws on a width or height of 0, so one pixel is added in each
        // direction in case the view has not been laid out.
        wave.draw(new Canvas(Bitmap.createBitmap(wave.getWidth() + 1, wave.getHeight() + 1, Bitmap.Config.ARGB_8888)));
        assertTrue(String.valueOf(wave.getContentDescription()).contains(level(R.string.accessibility_setting_item_signal_strength_ap, 1)));
        assertTrue(String.valueOf(wave.getContentDescription()).contains(level(R.string.accessibility_setting_item_signal_strength_phone, 3)));
    }

    // Builds the accessibility text the wave view must contain for one link: the signal-strength
    // mark string formatted with the product name, the link's name and the level.
    private String level(int link, int level) {
        return host.app.getString(R.string.accessibility_setting_item_signal_strength_mark,
                host.app.getString(R.string.name_product), host.app.getString(link), level);
    }

    @Test
    public void wpsPushButtonJoinsTheRoutersNetwork() throws Exception {
        phoneOn("HomeNet");
        openWifiScreen(R.id.button_wps);
        host.click(R.id.button_wps, 0);
        // Clicking WPS first shows a choice dialog; item 0 leads to the push-button screen.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        await(() -> host.shown() instanceof WpsButtonFragment && host.view(R.id.wps_button_start).isShown());
        // nothing starts before the user does
        ScreenHost.runFor(3000);
        // After 3 s with no tap on start, the fake must not be in push-button mode.
        assertFalse(host.projector.wpsPbc);
        host.click(R.id.wps_button_start, 0);
        // the user pushes the router's button while the screen searches
        await(() -> host.view(R.id.wps_text_searching).isShown() && host.projector.wpsPbc);
        // wpsRouterPushed plays the router's button press for "HomeNet"; afterwards the fake holds
        // HomeNet as its first saved network and the screen shows that SSID.
        assertTrue(host.projector.wpsRouterPushed("HomeNet"));
        await(() -> host.view(R.id.wps_text_ssid).isShown() && host.text(R.id.wps_text_ssid).equals("HomeNet"));
        assertEquals("HomeNet", host.projector.accessPoints.get(0).essid);
        host.click(R.id.wps_button_ok, 0);
        await(() -> host.shown() instanceof NetworkSettingFragment && host.text(R.id.text_network_wifi).equals("HomeNet"));
    }

    /**
     * The phone's Wi-Fi joined to that network, the projector's own access point on the air, the
     * location permission (for Wi-Fi scans) granted.
     */
    private void phoneOn(String ssid) {
        // Calling this again replaces the connection info and scan results, which the guest-mode
        // test uses to move the phone onto the projector's access point.
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        WifiManager wifi = host.app.getSystemService(WifiManager.class);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
        ScanResult projectorAp = new ScanResult();
        projectorAp.SSID = host.projector.softApName;
        // The only scan result is the projector's own access point, advertised as WPA2-PSK.
        projectorAp.capabilities = "[WPA2-PSK-CCMP][ESS]";
        shadowOf(wifi).setScanResults(Collections.singletonList(projectorAp));
    }

    /** The text a cross-fading label shows last. */
    private String shownText(int id) {
        ViewGroup label = (ViewGroup) host.view(id);
        // The label's last child holds the newest text; a label with no children would make
        // getChildAt return null and fail here.
        return ((TextView) label.getChildAt(label.getChildCount() - 1)).getText().toString();
    }

    private boolean checked(int id) {
        return ((CompoundButton) host.view(id)).isChecked();
    }

    @Test
    public void wifiDirectGuestModeIsTurnedOnAndOff() throws Exception {
        // The projector is marked powered on before the Wi-Fi Direct screen opens.
        host.projector.powerOn = true;
        phoneOn("HomeNet");
        host.click(R.id.button_network_wifi_direct, 0);
        await(() -> host.shown() instanceof WifiDirectFragment);
        assertFalse(checked(R.id.switch_network_wifi_direct));
        host.click(R.id.layout_network_wifi_direct, 0);
        answerSupportDialog();
        // Confirming the mode change must set the fake's topology to 0x20; turning the mode off
        // below must set it back to 0x10.
        await(() -> host.projector.topology == 0x20);
        // the phone joins the projector's network once the app has added it
        await(() -> host.app.getSystemService(WifiManager.class).getConfiguredNetworks().size() > 0);
        phoneOn(host.projector.softApName);
        await(() -> host.view(R.id.panel_info_widi_on).isShown() && checked(R.id.switch_network_wifi_direct));
        // The SSID and password labels must come to show the fake's values, "Projector-AP" and
        // "projector".
        await(() -> shownText(R.id.view_widi_ssid).contains("Projector-AP") && shownText(R.id.view_widi_password).contains("projector"));
        host.click(R.id.layout_network_wifi_direct, 0);
        answerSupportDialog();
        await(() -> host.projector.topology == 0x10);
        await(() -> !host.view(R.id.panel_info_widi_on).isShown() && !checked(R.id.switch_network_wifi_direct));
    }

    /** The mode confirmation (a support-library dialog) answered with OK. */
    private void answerSupportDialog() throws Exception {
        // This dialog comes from the support library, so it is found through ShadowDialog and
        // answered by clicking its positive button directly.
        await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
