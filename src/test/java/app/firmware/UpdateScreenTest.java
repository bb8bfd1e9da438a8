/*
 * Drives the firmware update screens through ScreenHost, starting from the settings screen,
 * against a local UpdateServer that offers version 3.2.0, a 20000-byte firmware image and its EULA
 * text. setUp fills the firmware bytes, creates the server and stores its info URL under the
 * update checker's server-URL key. That happens before host.start(), so the versions the app finds
 * come from this server. tearDown stops the host before it closes the server. The private helpers
 * chain the screen steps: openCheck runs a check and waits for its result, and agreeToTheUpdate
 * goes on through the confirm dialog and the EULA. Every wait polls for up to 60 seconds and fails
 * the test if its condition never holds.
 */
package app.firmware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import app.settings.ScreenHost;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;
import java.util.concurrent.Callable;
import app.util.Prefs;

import jp.co.draratro.lspx001.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import projector.ShadowProjectorAdapter;
import projector.ShadowProjectorDevice;
import projector.ShadowProjectorGatt;
import start.Phone;
import updateserver.UpdateServer;

/** The update screens, reached from home's settings icon, against the update-server and projector stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowProjectorAdapter.class, ShadowProjectorDevice.class, ShadowProjectorGatt.class})
public class UpdateScreenTest {
    private final ScreenHost host = new ScreenHost();
    private UpdateServer server;
    // Filled in setUp from a Random seeded with 1, so each run serves the same 20000 bytes. The
    // finished install is compared with this exact array.
    private final byte[] firmware = new byte[20000];

    @Before
    public void setUp() throws Exception {
        new Random(1).nextBytes(firmware);
        server = new UpdateServer("3.2.0", firmware, "Terms of the firmware");
        // Written before host.start(), so the app already has the server's URL when it makes its
        // first check.
        Prefs.putString(host.app, SystemUpdateChecker.KEY_SERVER_URL, server.getInfoUrl());
        host.start().openSettings();
    }

    @After
    public void tearDown() throws Exception {
        // The host stops first, and the server closes only after the app side has stopped.
        host.stop();
        server.close();
    }

    @Test
    public void checkFindsTheNewerVersion() throws Exception {
        openCheck();
        // The test sets no current version, yet 3.1.0 is expected. The next version must be the
        // server's 3.2.0 from setUp, and because it is newer the screen shows the update-available
        // message.
        assertEquals("3.1.0", host.text(R.id.text_update_current_version));
        assertEquals("3.2.0", host.text(R.id.text_update_next_version));
        assertEquals(host.main.getString(R.string.setting_info_update_available), host.text(R.id.text_update_message));
    }

    @Test
    public void switchesAreSavedAndTheNotificationSwitchHidesTheUpdateBadge() throws Exception {
        // Runs one check directly against 3.1.0 first, so an update is already pending when
        // settings opens. The assertTrue expects the check to report it.
        assertTrue(new SystemUpdateChecker(host.app).checkUpdate("3.1.0", false));
        host.click(R.id.link_setting_update, 500);
        await(() -> host.shown() instanceof SettingUpdateFragment && host.view(R.id.badge_update).getVisibility() == View.VISIBLE);
        // Tapping the notification row and the auto-download switch must each store false. The
        // default of true passed to getBoolean2 makes a missing key fail the assertions below.
        host.click(R.id.layout_update_notification, 500).click(R.id.switch_update_auto, 500);
        assertFalse(Prefs.getBoolean2(host.app, "updater_notification", true));
        assertFalse(Prefs.getBoolean2(host.app, "updater_auto_download_110", true));
        // With notifications off, the badge must disappear even though the update is still
        // pending.
        await(() -> host.view(R.id.badge_update).getVisibility() != View.VISIBLE);
        host.click(R.id.layout_update_notification, 500);
        // Here the default is false, so only a stored true passes.
        assertTrue(Prefs.getBoolean2(host.app, "updater_notification", false));
        await(() -> host.view(R.id.badge_update).getVisibility() == View.VISIBLE);
    }

    @Test
    public void eulaAgreedDownloadsUploadsAndUpdatesTheProjector() throws Exception {
        agreeToTheUpdate();
        // The cancel button's tag turns to "OK" once the update ends. The installed bytes are then
        // checked against the served firmware.
        await(() -> "OK".equals(host.view(R.id.button_cancel).getTag()));
        assertArrayEquals(firmware, host.projector.installedFirmware);
        assertEquals(String.format(host.main.getString(R.string.info_update_complete), host.main.getString(R.string.name_product),
                host.main.getString(R.string.poster_title)), host.text(R.id.text_update_message));
        // the downloaded file is dropped afterwards, off the main thread
        await(() -> !UpdateCache.getFile(host.app, "updater.zip").exists());
    }

    @Test
    public void wrongDigestDeletesTheFileAndShowsTheError() throws Exception {
        // a broken part of an earlier download of the same file: resumed, it no longer matches the digest
        File file = UpdateCache.getFile(host.app, "updater.zip");
        // The file gets 5000 zero bytes, not the first 5000 bytes of the firmware, so the resumed
        // whole cannot match the digest.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[5000]);
        }
        // Records the server's digest as the hash of the running download. The app then takes the
        // 5000-byte file as its partial download and resumes it instead of starting over.
        AlarmTimerManager.saveString(host.app, "current_download_hash", server.getDigest());
        agreeToTheUpdate();
        // The latest dialog's message, read through messageOf, must become the
        // R.string.error_dialog_weather text.
        await(() -> messageOf(ShadowDialog.getLatestDialog()).equals(host.main.getString(R.string.error_dialog_weather)));
        // The first request asks for the bytes from offset 5000 on, which is the size of the file
        // written above.
        assertEquals("bytes=5000-", server.getRangeHeaders().get(0));
        assertFalse(file.exists());
        // After the digest check fails, no firmware package reaches the projector.
        assertNull(host.projector.firmwarePackage);
    }

    /** Settings -> update -> check; waits for the check's result. */
    private void openCheck() throws Exception {
        host.click(R.id.link_setting_update, 500).click(R.id.button_update, 500);
        // The check counts as answered only when the update button is visible on screen and the
        // next-version text is no longer empty.
        await(() -> host.view(R.id.button_update).getVisibility() == View.VISIBLE
                && host.view(R.id.button_update).isShown() && !host.text(R.id.text_update_next_version).isEmpty());
    }

    /** Check, update, confirm, EULA read and agreed: the update screen starts. */
    private void agreeToTheUpdate() throws Exception {
        openCheck();
        // Kept so that the wait below accepts only a newly shown dialog, not one left over from
        // the check.
        Dialog before = ShadowDialog.getLatestDialog();
        host.click(R.id.button_update, 500);
        await(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        host.confirm(500);
        // The EULA screen counts as ready only once it shows the exact text the server was created
        // with.
        await(() -> host.shown() instanceof SystemUpdateEulaFragment && host.text(R.id.text_eula).equals("Terms of the firmware"));
        host.click(R.id.button_agree, 500);
    }

    private static String messageOf(Dialog dialog) {
        // There is no NPE on a missing dialog or missing message view: either case yields "", so
        // the equals in the caller's wait simply stays false.
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Phone.await returns whether the condition came true within 60000 ms, and a false result
        // fails the test.
        assertTrue(Phone.await(condition, 60000));
    }
}
