package app.slideshow;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.PhoneWithProjector;
import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.ble.MainActivity;
import poster.bgm.PosterBgmFragment;
import projector.ShadowProjectorAdapter;
import projector.ShadowProjectorDevice;
import projector.ShadowProjectorGatt;
import standin.MediaStoreProvider;

/** My slideshow from MainActivity: pictures and BGM from the phone's media store picked, uploaded and started. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowProjectorAdapter.class, ShadowProjectorDevice.class, ShadowProjectorGatt.class})
public class SlideshowUploadTest {
    private final PhoneWithProjector phone = new PhoneWithProjector();

    @After
    public void tearDown() {
        phone.close();
    }

    /** A picture of one colour put into the media store, added the given seconds ago. */
    private void picture(String name, int color, long age) throws Exception {
        File file = new File(phone.context.getFilesDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the colour decoded after upload matches this one exactly.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri uri = MediaStoreProvider.add(phone.context, file, "image/png");
        ContentValues values = new ContentValues();
        // DATE_ADDED is in seconds, so the age is subtracted from now in seconds: old.png (age
        // 100) sorts 90 s before new.png (age 10).
        values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000 - age);
        phone.context.getContentResolver().update(uri, values, null, null);
    }

    /** MainActivity, Home's photo card: "My slideshow", with media access granted. */
    private MainActivity openSlideshow() throws Exception {
        MainActivity main = phone.openMain();
        // Media permissions are granted before the photo card is tapped below.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO);
        main.findViewById(R.id.panel_view_photo).findViewById(R.id.panel_left_menu).performClick();
        PhoneWithProjector.runFor(3000);
        return main;
    }

    /** Confirms the upload on the slideshow screen; returns the contents the projector shows. */
    private List<String> upload() throws Exception {
        phone.click(R.id.footer_button, 500);
        // Answers the confirmation that the footer button shows, and the 5 s run lets the upload
        // finish.
        PhoneWithProjector.agree();
        PhoneWithProjector.runFor(5000);
        // Guards the read below: the projector's poster must be 13 before its selected group's
        // contents are read.
        assertEquals(13, phone.projector.poster);
        String shown = phone.projector.groups.get(phone.projector.selectedGroup()).get("contents").toString();
        // Stripping brackets and quotes turns ["a","b"] into a,b, which splits into [a, b].
        return Arrays.asList(shown.replaceAll("[\\[\\]\"]", "").split(","));
    }

    @Before
    public void putMedia() throws Exception {
        MediaStoreProvider.install();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        picture("old.png", 0xff0000ff, 100);
        picture("new.png", 0xffff0000, 10);
    }

    @Test
    public void pickedPicturesAreUploadedNewestFirstAndTheSlideshowStarts() throws Exception {
        // 10 << 20 is 10,485,760 bytes, which is 10 MiB, so the free space shown below is counted
        // down from 10.
        phone.projector.posterStorageSize = 10 << 20;
        MainActivity main = openSlideshow();
        GridView grid = phone.shown().getView().findViewById(R.id.content_list_of_slideshow);
        // Picks the first two grid entries, which are the two pictures.
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 1, 0);
        PhoneWithProjector.runFor(500);
        // The storage bar: the projector's 10 MiB less the estimated size of the picked pictures.
        assertEquals(String.format(main.getString(R.string.unit_memory_mb), 9), ((TextView) phone.shown().getView().findViewById(R.id.text_volume_free)).getText().toString());

        List<String> colors = new ArrayList<>();
        for (String id : upload()) {
            byte[] data = phone.projector.posterContents.get(id).data;
            colors.add(Integer.toHexString(BitmapFactory.decodeByteArray(data, 0, data.length).getPixel(1, 1)));
        }
        // new.png (red, added 10 s ago) comes before old.png (blue, added 100 s ago), so the
        // upload keeps the newest first.
        assertEquals("[ffff0000, ff0000ff]", colors.toString());
    }

    @Test
    public void bgmAddedReorderedAndDeletedPlaysAfterThePicture() throws Exception {
        ClipData songs = null;
        for (int i = 1; i <= 3; i++) {
            File file = new File(phone.context.getFilesDir(), "song" + i + ".mp3");
            // Each song's first byte is its number, so data[0] on the projector tells which song
            // it is.
            Files.write(file.toPath(), new byte[]{(byte) i, 0, 0});
            ClipData.Item item = new ClipData.Item(MediaStoreProvider.add(phone.context, file, "audio/mpeg"));
            if (songs == null) songs = new ClipData("songs", new String[]{"audio/mpeg"}, item);
            else songs.addItem(item);
        }
        MainActivity main = openSlideshow();
        ((GridView) phone.shown().getView().findViewById(R.id.content_list_of_slideshow)).performItemClick(null, 0, 0);
        phone.click(R.id.btn_bgm_settings, 2000);
        PosterBgmFragment bgm = (PosterBgmFragment) phone.shown();

        phone.click(R.id.button_add, 500);
        Intent picked = new Intent();
        picked.setClipData(songs);
        // Answers the picker that the add button opened with the three songs as ClipData, as a
        // multi-select result would.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
        PhoneWithProjector.runFor(1000);
        ListView list = bgm.getView().findViewById(R.id.bgm_list);
        // Dragging song 3 onto song 1 (Robolectric has no drag and drop: the screen's own move).
        Method swap = Arrays.stream(PosterBgmFragment.class.getMethods()).filter(m -> m.getName().equals("swap") && m.getParameterCount() == 2).findFirst().get();
        swap.invoke(bgm, list.getItemAtPosition(2), list.getItemAtPosition(0));
        PhoneWithProjector.runFor(500);
        // For the final order 3, 1 to hold, the move must leave 3, 1, 2, and the third row ticked
        // here must be song 2.
        list.getChildAt(2).findViewById(R.id.checkbox_delete).performClick();
        phone.click(R.id.image_delete, 500);
        assertEquals(2, list.getCount());

        phone.back(2000);
        List<String> shown = upload();
        List<Byte> songsShown = new ArrayList<>();
        // Entry 0 of the shown contents is the picture, and the songs follow it.
        for (String id : shown.subList(1, shown.size())) songsShown.add(phone.projector.posterContents.get(id).data[0]);
        assertEquals(Arrays.asList((byte) 3, (byte) 1), songsShown);

        phone.click(R.id.btn_bgm_settings, 2000);
        phone.click(R.id.button_clear_all, 500);
        // Clearing all asks first, and after agreeing the list is empty.
        PhoneWithProjector.agree();
        assertEquals(0, ((ListView) phone.shown().getView().findViewById(R.id.bgm_list)).getCount());
    }
}
