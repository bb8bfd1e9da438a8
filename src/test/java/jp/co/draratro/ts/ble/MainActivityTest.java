/*
 * Robolectric tests of the app's launch routing. A first run hands straight over to the setup
 * wizard, which opens on its start page. A finished setup keeps the home screen behind a blank
 * page until both Bluetooth permissions are granted. A launch intent asking for the notice puts
 * that page in the root container. Each test that expects a finished setup writes the
 * "oobe_finished" preference before building the activity, because the routing is decided while
 * the activity is created.
 */
package jp.co.draratro.ts.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import app.util.Prefs;

import info.NoticeFragment;

import java.time.Duration;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxp1.oobe.OobeMainActivity;
import jp.co.draratro.ts.lspxp1.oobe.StartFragment;
import jp.co.draratro.ts.lspxp1.util.view.BlankFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Advances the main looper's clock by one second and runs what falls due, so posted fragment
     * transactions and delayed work land before the assertions read the fragment manager.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void firstRunHandsOverToTheSetupWizard() {
        // Only create is driven and no oobe_finished flag is written, which is enough for the
        // activity to finish itself and queue the wizard's intent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(OobeMainActivity.class.getName(), next.getComponent().getClassName());

        // The wizard is built from the captured intent so it receives the same extras MainActivity
        // put on it.
        OobeMainActivity oobe = Robolectric.buildActivity(OobeMainActivity.class, next).setup().get();
        idle();
        Fragment shown = oobe.getSupportFragmentManager().findFragmentById(R.id.oobe_fragment_root);
        assertTrue(String.valueOf(shown), shown instanceof StartFragment);
    }

    @Test
    public void finishedSetupShowsHomeOnceBluetoothIsGranted() {
        Application app = RuntimeEnvironment.getApplication();
        Prefs.putBoolean(app, "oobe_finished", true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        MainActivity main = controller.get();
        // Without the permission the home screen waits behind a blank page and the request.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.root_fragment) instanceof BlankFragment);

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // Granting alone changes nothing on screen. Pausing and resuming runs the resume path
        // again, which the test relies on to pick up the granted permissions and swap the blank
        // page for home.
        controller.pause().resume();
        idle();
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.root_fragment);
        assertTrue(String.valueOf(shown), shown instanceof HomeFragment);
    }

    @Test
    public void noticeAskedForAtLaunchOpensOverTheHomeScreen() {
        Application app = RuntimeEnvironment.getApplication();
        Prefs.putBoolean(app, "oobe_finished", true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // The action on the launch intent selects the notice page. Permissions are granted
        // beforehand so the home path is not held behind the blank page.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent("ACTION_SHOW_INFO_NOTICE")).setup().get();
        idle();
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.root_fragment);
        assertTrue(String.valueOf(shown), shown instanceof NoticeFragment);
    }
}
