package app.slideshow;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import app.PhoneWithProjector;
import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.ble.MainActivity;
import projector.ShadowProjectorAdapter;
import projector.ShadowProjectorDevice;
import projector.ShadowProjectorGatt;
import standin.MediaStoreProvider;

/** My slideshow from MainActivity: pictures from the phone's media store picked, uploaded and started. */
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
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri uri = MediaStoreProvider.add(phone.context, file, "image/png");
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000 - age);
        phone.context.getContentResolver().update(uri, values, null, null);
    }

    @Test
    public void pickedPicturesAreUploadedNewestFirstAndTheSlideshowStarts() throws Exception {
        MediaStoreProvider.install();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        picture("old.png", 0xff0000ff, 100);
        picture("new.png", 0xffff0000, 10);
        phone.projector.posterStorageSize = 10 << 20;
        MainActivity main = phone.openMain();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        // Home's photo card: "My slideshow".
        main.findViewById(R.id.panel_view_photo).findViewById(R.id.panel_left_menu).performClick();
        PhoneWithProjector.runFor(3000);

        GridView grid = phone.shown().getView().findViewById(R.id.content_list_of_slideshow);
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 1, 0);
        PhoneWithProjector.runFor(500);
        // The storage bar: the projector's 10 MiB less the estimated size of the picked pictures.
        assertEquals(String.format(main.getString(R.string.unit_memory_mb), 9), ((TextView) phone.shown().getView().findViewById(R.id.text_volume_free)).getText().toString());
        phone.click(R.id.footer_button, 500);
        PhoneWithProjector.agree();
        PhoneWithProjector.runFor(5000);

        assertEquals(13, phone.projector.poster);
        String shown = phone.projector.groups.get(phone.projector.selectedGroup()).get("contents").toString();
        List<String> colors = new ArrayList<>();
        for (String id : shown.replaceAll("[\\[\\]\"]", "").split(",")) {
            byte[] data = phone.projector.posterContents.get(id).data;
            colors.add(Integer.toHexString(BitmapFactory.decodeByteArray(data, 0, data.length).getPixel(1, 1)));
        }
        assertEquals("[ffff0000, ff0000ff]", colors.toString());
    }
}
