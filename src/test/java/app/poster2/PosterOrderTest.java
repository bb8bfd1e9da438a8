package app.poster2;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.PhoneWithProjector;
import app.ble.BleCommandDefs.BleCommandType;
import jp.co.draratro.ts.lspxsdk.ble.model.PlaybackOrder;

/** Slideshow playback order as both order screens set and read it (PosterOrderManager). */
@RunWith(RobolectricTestRunner.class)
public class PosterOrderTest {
    private final PhoneWithProjector phone = new PhoneWithProjector();

    @After
    public void tearDown() {
        phone.close();
    }

    @Test
    public void orderIsSetOnTheProjectorAndReadBack() throws Exception {
        phone.coordinator().createPosterGroup();
        PosterOrderManager manager = new PosterOrderManager(phone.activity);
        List<String> results = new ArrayList<>();
        manager.setListener(new PosterOrderManager.Listener() {
            public void onNotifyPlaybackOrderInfo(BleCommandType c, String id) {
                results.add(c + " " + id);
            }

            public void onNotifyBleError(BleCommandType c) {
                results.add(c + " error");
            }
        });

        manager.requestSetOrder(PlaybackOrder.Random);
        PhoneWithProjector.await(() -> results.size() == 1);
        manager.requestPlaybackOrder();
        PhoneWithProjector.await(() -> results.size() == 2);

        assertEquals(Arrays.asList("random", "random"), new ArrayList<>(phone.projector.groupOrders.values()));
        assertEquals(Arrays.asList("POSTER_PLAYBACK_ORDER_SET random", "POSTER_PLAYBACK_ORDER_GET random"), results);
    }
}
