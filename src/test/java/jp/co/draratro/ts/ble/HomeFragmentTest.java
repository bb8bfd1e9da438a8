package jp.co.draratro.ts.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import app.poster.PosterMainFragment;
import app.projector.SettingFragment;
import app.slideshow.PosterSlideshowFragment;
import app.util.Prefs;

import java.util.Collections;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxp1.service.KilledProcessListenerService;
import jp.co.draratro.ts.lspxp1.service.ble.BleService;
import jp.co.draratro.ts.lspxsdk.ble.model.PosterTheme;
import jp.co.draratro.ts.lspxsdk.ble.model.NetworkTopology;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

import notices.NoticeServer;

import projector.ShadowProjectorAdapter;
import projector.ShadowProjectorDevice;
import projector.ShadowProjectorGatt;
import start.Phone;

// The status test needs the process's first home screen: the app keeps state of it in statics.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowProjectorAdapter.class, ShadowProjectorDevice.class, ShadowProjectorGatt.class})
public class HomeFragmentTest {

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

    /** Home against the projector: status, poster card, power, volume, name popup, HDMI card, settings icon. */
    @Test
    public void homeShowsTheProjectorAndDrivesIt() throws Exception {
        phone.projector.chargeState = 0;
        phone.projector.batteryLevel = 5;
        phone.projector.volume = 30;
        phone.projector.poster = PosterTheme.V10.Analog1.value();
        main = phone.startHome();
        TextView battery = main.findViewById(R.id.battery_percentage);
        SeekBar volume = main.findViewById(R.id.volume_control);
        assertTrue(Phone.await(() -> volume.getProgress() == 30, 10000));
        assertEquals(main.getString(R.string.top_battery_low), battery.getText().toString());
        ImageView poster = main.findViewById(R.id.panel_view_poster).findViewById(R.id.panel_background);
        // The Analog1 poster is expected to put the clock3 sample drawable on the card.
        assertTrue(Phone.await(() -> poster.getDrawable() != null
                && shadowOf(poster.getDrawable()).getCreatedFromResId() == R.drawable.ic_poster_clock3_sam, 10000));
        // What the user taps on Home lies inside the window.
        for (int id : new int[]{R.id.volume_control, R.id.home_power_base, R.id.setting_icon, R.id.panel_view_poster, R.id.panel_view_hdmi, R.id.panel_view_photo}) {
            // The view's resource name labels a failing check.
            assertTrue(main.getResources().getResourceEntryName(id), Phone.onScreen(main.findViewById(id)));
        }

        main.findViewById(R.id.home_power_base).performClick();
        assertTrue(Phone.await(() -> phone.projector.powerOn, 5000));
        volume.setProgress(70);
        // setProgress alone reports fromUser as false, so the listener is called with true, as a
        // user drag would.
        shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 70, true);
        assertTrue(Phone.await(() -> phone.projector.volume == 70, 5000));

        main.findViewById(R.id.projector_icon).performClick();
        // The first popup entry is the projector's own name.
        assertEquals(phone.projector.name, ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(0).getTitle().toString());

        main.findViewById(R.id.panel_view_hdmi).performClick();
        assertTrue(Phone.await(() -> phone.projector.topology == NetworkTopology.WirelessHdmi.value(), 10000));

        main.findViewById(R.id.setting_icon).performClick();
        Phone.runFor(500);
        assertTrue(String.valueOf(phone.shown()), phone.shown() instanceof SettingFragment);
    }

    /** The app's task is swiped away: the listener service has the BLE service stopped, then ends. */
    @Test
    public void removingTheTaskStopsTheBleService() throws Exception {
        main = phone.startHome();
        Intent started;
        // Skips started services until it reaches the listener service; the loop body is empty,
        // and started is null if none matched.
        while ((started = shadowOf(phone.app).getNextStartedService()) != null
                && !KilledProcessListenerService.class.getName().equals(started.getComponent().getClassName())) { }
        assertTrue(started != null);
        // Drains earlier stops, so the next stopped service read below is the one that
        // onTaskRemoved causes.
        while (shadowOf(phone.app).getNextStoppedService() != null) { }
        ServiceController<KilledProcessListenerService> service =
                Robolectric.buildService(KilledProcessListenerService.class, started).create().startCommand(0, 1);
        service.get().onTaskRemoved(new Intent());
        assertEquals(BleService.class.getName(), shadowOf(phone.app).getNextStoppedService().getComponent().getClassName());
        // Besides stopping the BLE service, the listener must stop itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    /** Picks an entry of the popup a card's menu button opens. */
    private void popup(int card, int item) throws Exception {
        // Each card has its own popup button, found inside that card's view.
        main.findViewById(card).findViewById(R.id.panel_popup).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The chosen item is handed straight to the popup's listener.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        Phone.runFor(500);
    }

    /** A notice newer than the last seen shows the badge; the cards' popups open their screens. */
    @Test
    public void newNoticeShowsTheBadgeAndTheCardPopupsOpenTheirScreens() throws Exception {
        NoticeServer notices = new NoticeServer(5);
        // Points the app at the local notice server, and the property is cleared in finally so it
        // does not outlive the server.
        System.setProperty("notice.url", notices.url());
        try {
            notices.add("8", "2026-03-01", Collections.<String>emptyList(), Collections.singletonMap("en", "<p>eight</p>"));
            // The last seen notice is 5 and the server's notice is 8, which is newer, so the badge
            // must appear.
            Prefs.putInt(phone.app, "latest_notice_id", 5);
            main = phone.startHome();
            assertTrue(Phone.await(() -> main.findViewById(R.id.badge_update).getVisibility() == View.VISIBLE, 30_000));
        } finally {
            notices.close();
            System.clearProperty("notice.url");
        }
        // The notice server is closed by now, and the popups only open screens.
        popup(R.id.panel_view_poster, R.id.topview_popup_change_poster);
        assertTrue(String.valueOf(phone.shown()), phone.shown() instanceof PosterMainFragment);
        main.onBackPressed();
        Phone.runFor(500);
        popup(R.id.panel_view_photo, R.id.topview_popup_slideshow);
        assertTrue(String.valueOf(phone.shown()), phone.shown() instanceof PosterSlideshowFragment);
    }
}
