/*
 * Tests the content viewer opened from MainActivity's home photo card, with PhoneWithProjector
 * holding the phone context, a projector reached through shadowed Bluetooth classes, and the shown
 * fragment. Two tests stop phone.face and set projector state so the viewer lands on an error
 * page, polling in 500 ms steps up to a cap. The third fills a media store with a PNG and an MP4
 * record, gives the phone's Wi-Fi the loopback address, taps grid items and checks what the
 * projector's player received, fetching the video URL to compare bytes. openViewer creates the
 * HTTP server service and tearDown destroys it.
 */
package app.contents;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;

import app.PhoneWithProjector;
import app.ble.BleCache;
import app.ble.BleCommandDefs.BleCommandType;
import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.ble.MainActivity;
import jp.co.draratro.ts.lspxp1.service.http.HttpServerService;
import jp.co.draratro.ts.lspxp1.util.AppEnums.ContentType;
import jp.co.draratro.ts.lspxp1.util.ContentUtil;
import jp.co.draratro.ts.lspxsdk.ble.model.NetworkTopology;
import projector.ShadowProjectorAdapter;
import projector.ShadowProjectorDevice;
import projector.ShadowProjectorGatt;
import standin.MediaStoreProvider;

/** The content viewer from MainActivity: a photo sent and rotated, a video played through the phone's media server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowProjectorAdapter.class, ShadowProjectorDevice.class, ShadowProjectorGatt.class})
public class ContentViewerTest {
    private final PhoneWithProjector phone = new PhoneWithProjector();
    // Stays null in the guest-mode test, which opens the viewer without openViewer, hence the null
    // check in tearDown.
    private ServiceController<HttpServerService> server;
    // Set only by the photo-and-video test, before tap is called.
    private GridView grid;

    @After
    public void tearDown() {
        if (server != null) server.destroy();
        phone.close();
    }

    /** A file put into the media store, with its playing time in ms as the media store knows it. */
    private File media(String name, byte[] data, String mime, long duration) throws Exception {
        // The bytes are written under the app's files directory, registered through
        // MediaStoreProvider, and the returned record then gets its DURATION, such as 10000 for
        // the 10 s clip.
        File file = new File(phone.context.getFilesDir(), name);
        Files.write(file.toPath(), data);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DURATION, duration);
        phone.context.getContentResolver().update(MediaStoreProvider.add(phone.context, file, mime), values, null, null);
        return file;
    }

    /** Taps the grid's item of the given kind. */
    private void tap(ContentType type) throws InterruptedException {
        for (int i = 0; i < grid.getCount(); i++) {
            // Every item of that kind is clicked, with a null view and id 0; the photo-and-video
            // test has one item of each kind.
            if (((ContentUtil.MediaItem) grid.getItemAtPosition(i)).mediaType == type) {
                grid.performItemClick(null, i, 0);
            }
        }
        // Gives the viewer 3 s to send the content to the projector.
        PhoneWithProjector.runFor(3000);
    }

    /** The projector's player fetching the URL it was handed. */
    private byte[] fetched() throws Exception {
        // Opens the player URL from this same process; the stream is closed by try-with-resources
        // after all bytes are read.
        try (InputStream in = new URL(phone.projector.playerUrl).openStream()) {
            return in.readAllBytes();
        }
    }

    /** MainActivity with the phone's media server running; Home's photo card: "Content viewer". */
    private void openViewer() throws Exception {
        MainActivity main = phone.openMain();
        // Only onCreate is run, which is enough for the server to serve the fetched() request.
        server = Robolectric.buildService(HttpServerService.class).create();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        main.findViewById(R.id.panel_view_photo).findViewById(R.id.panel_right_menu).performClick();
        PhoneWithProjector.runFor(3000);
    }

    @Test
    public void unreachableProjectorShowsTheConnectionErrorPage() throws Exception {
        // Off Wi-Fi, showing another source (Miracast).
        phone.face.stop();
        phone.projector.appState = 0x30;
        openViewer();
        // The viewer probes the projector again with growing waits before it gives up.
        View page = phone.shown().getView().findViewById(R.id.cv_error_view_connection);
        // Polls up to 80 times 500 ms, 40 s of run time, stopping as soon as the page shows; the
        // assertion below fails the test if it never does.
        for (int i = 0; i < 80 && page.getVisibility() != View.VISIBLE; i++) PhoneWithProjector.runFor(500);
        assertEquals(View.VISIBLE, page.getVisibility());
    }

    @Test
    public void guestModeShowsTheProjectorsOwnWifi() throws Exception {
        // Guest mode (Wi-Fi Direct): the phone is not on the projector's own network.
        phone.face.stop();
        phone.projector.topology = 0x20;
        MainActivity main = phone.openMain();
        // Waits up to 120 times 500 ms for the cached topology to read GuestMode before the photo
        // card is tapped.
        for (int i = 0; i < 120 && BleCache.getValue(BleCommandType.SOC_TOPOLOGY_GET) != NetworkTopology.GuestMode; i++) PhoneWithProjector.runFor(500);
        main.findViewById(R.id.panel_view_photo).findViewById(R.id.panel_right_menu).performClick();
        PhoneWithProjector.runFor(3000);
        View view = phone.shown().getView();
        TextView ssid = view.findViewById(R.id.view_widi_ssid);
        // Polls until the Wi-Fi Direct error page shows and its SSID label contains the
        // projector's soft-AP name, or 120 rounds pass.
        for (int i = 0; i < 120 && !(view.findViewById(R.id.cv_error_view_widi).getVisibility() == View.VISIBLE
                && ssid.getText().toString().contains(phone.projector.softApName)); i++) PhoneWithProjector.runFor(500);
        assertEquals(View.VISIBLE, view.findViewById(R.id.cv_error_view_widi).getVisibility());
        assertTrue(ssid.getText().toString(), ssid.getText().toString().contains(phone.projector.softApName));
    }

    @Test
    public void photoIsSentAndRotatedVideoPlaysFromThePhone() throws Exception {
        MediaStoreProvider.install();
        // The media store is installed and external storage marked mounted before the viewer scans
        // for content.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 32 by 32 PNG serves as the photo.
        Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        media("photo.png", png.toByteArray(), "image/png", 0);
        File video = media("clip.mp4", new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 1, 2, 3}, "video/mp4", 10000);
                WifiInfo wifi = ShadowWifiInfo.newInstance();
        // The phone's Wi-Fi reports the loopback address; fetched() later opens the player URL
        // from this same process.
        shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf((WifiManager) phone.context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

        openViewer();
        grid = phone.shown().getView().findViewById(R.id.content_list_viewer);
        // The grid fills its page: its items are where the user taps them.
        assertTrue(start.Phone.onScreen(grid.getChildAt(1)));

        tap(ContentType.Image);
        // The first photo sent is kept so the rotated one can be compared against it.
        String photo = phone.projector.playerContent;
        assertEquals("image/png", phone.projector.playerType);
        // Rotated, the photo is sent again.
        phone.click(R.id.rotate_btn, 3000);
        assertTrue(photo + " " + phone.projector.playerContent, !photo.equals(phone.projector.playerContent));

        tap(ContentType.Video);
        // The video goes by URL: its path must contain /content/video/, and fetching it must
        // return the file's exact bytes.
        assertTrue(phone.projector.playerUrl, phone.projector.playerUrl.contains("/content/video/"));
        assertArrayEquals(Files.readAllBytes(video.toPath()), fetched());
        assertEquals("play", phone.projector.playerState);
        SeekBar seek = phone.shown().getView().findViewById(R.id.playback_progress);
        // A seek is played through the listener's start, progress and stop calls, as a drag would
        // make them.
        SeekBar.OnSeekBarChangeListener seeking = shadowOf(seek).getOnSeekBarChangeListener();
        seeking.onStartTrackingTouch(seek);
        seek.setProgress(2);
        seeking.onStopTrackingTouch(seek);
        PhoneWithProjector.runFor(1000);
        // Progress 2 must reach the projector as position 2000, a factor of 1000.
        assertEquals(2000, phone.projector.playerPosition);
        phone.click(R.id.pause_btn, 1000);
        assertEquals("pause", phone.projector.playerState);

    }
}
