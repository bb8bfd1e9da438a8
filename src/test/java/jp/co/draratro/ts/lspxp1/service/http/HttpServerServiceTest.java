package jp.co.draratro.ts.lspxp1.service.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import standin.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class HttpServerServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ServiceController<HttpServerService> service;

    @After
    public void tearDown() {
        service.destroy();
    }

    private static byte[] get(String path, String range, int status) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8080" + path).openConnection();
        if (range != null) connection.setRequestProperty("Range", range);
        // The status is checked before the body is read: 200 for the whole item, 206 for each
        // range.
        assertEquals(status, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void servesAMediaItemWholeAndByRange() throws Exception {
        MediaStoreProvider.install();
        byte[] data = new byte[3000];
        // Byte i holds i cast to byte, repeating every 256 bytes, so each slice differs from its
        // neighbours and a wrong offset shows up.
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        File file = new File(context.getFilesDir(), "song.mp3");
        Files.write(file.toPath(), data);
        Uri uri = MediaStoreProvider.add(context, file, "audio/mpeg");
        service = Robolectric.buildService(HttpServerService.class).create();

        String path = "/content/audio/" + uri.getLastPathSegment();
        assertArrayEquals(data, get(path, null, 200));
        // An open-ended range runs to the end: bytes=1000- is the 2000 bytes from offset 1000 to
        // 2999.
        assertArrayEquals(Arrays.copyOfRange(data, 1000, 3000), get(path, "bytes=1000-", 206));
        // Both ends are inclusive: bytes=10-19 is 10 bytes, offsets 10 to 19.
        assertArrayEquals(Arrays.copyOfRange(data, 10, 20), get(path, "bytes=10-19", 206));
        // A suffix range counts from the end: bytes=-500 is the last 500 bytes, offsets 2500 to
        // 2999.
        assertArrayEquals(Arrays.copyOfRange(data, 2500, 3000), get(path, "bytes=-500", 206));
    }
}
