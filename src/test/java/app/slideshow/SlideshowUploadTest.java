package app.slideshow;

import static org.junit.Assert.assertEquals;

import android.content.ContentUris;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.PhoneWithProjector;
import jp.co.draratro.ts.lspxp1.util.ContentUtil;
import standin.MediaStoreProvider;

/** My slideshow: media picked from the phone's media store uploaded and started (PosterUploader). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SlideshowUploadTest {
    private final PhoneWithProjector phone = new PhoneWithProjector();
    private final List<Integer> messages = new ArrayList<>();
    private final List<Integer> storageBar = new ArrayList<>();
    private final PosterUploader uploader = new PosterUploader(phone.activity);

    @After
    public void tearDown() {
        phone.close();
    }

    /** A picture put into the media store, added the given seconds ago, tapped in the grid. */
    private ContentUtil.MediaItem picture(String name, int color, long age) throws Exception {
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
        ContentUtil.MediaItem item = ContentUtil.getMediaItemById(phone.context, ContentUris.parseId(uri));
        item.toggleSelected();
        return item;
    }

    @Test
    public void pickedPicturesAreUploadedNewestFirstAndTheSlideshowStarts() throws Exception {
        MediaStoreProvider.install();
        phone.projector.posterStorageSize = 10 << 20;
        uploader.setHandler(new Handler(Looper.getMainLooper(), msg -> {
            messages.add(msg.what);
            if (msg.what == 2) storageBar.add(msg.arg2);
            return true;
        }));
        uploader.setStorage(phone.coordinator().getSlideshowStorageState());
        uploader.selectItem(picture("old.png", 0xff0000ff, 100));
        uploader.selectItem(picture("new.png", 0xffff0000, 10));
        new Thread(uploader::startUpload).start();
        PhoneWithProjector.await(() -> messages.contains(11));

        assertEquals(13, phone.projector.poster);
        String shown = phone.projector.groups.get(phone.projector.selectedGroup()).get("contents").toString();
        List<String> colors = new ArrayList<>();
        for (String id : shown.replaceAll("[\\[\\]\"]", "").split(",")) {
            byte[] data = phone.projector.posterContents.get(id).data;
            colors.add(Integer.toHexString(BitmapFactory.decodeByteArray(data, 0, data.length).getPixel(1, 1)));
        }
        assertEquals("[ffff0000, ff0000ff]", colors.toString());
        // The storage bar: the projector's 10 MiB less the estimated size of the picked pictures.
        assertEquals(Arrays.asList(9, 9), storageBar);
    }
}
