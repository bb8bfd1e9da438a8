/*
 * Drives PosterCoordinator against a ProjectorState served by ProjectorHttpFace, then checks the
 * coordinator's getters and the groups, layouts and contents the projector has recorded. Each test
 * gets a fresh ProjectorState and coordinator from setUp, and tearDown clears PosterCoordinator
 * before the HTTP face stops. Helpers upload small PNG contents, find the group the projector
 * currently shows, and decode that group's layout as UTF-8 text, so attributes such as design or
 * duration can be searched for.
 */
package jp.co.draratro.ts.lspxsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import jp.co.draratro.ts.lspxsdk.PosterCoordinator.PosterState;
import jp.co.draratro.ts.lspxsdk.ble.model.PlaybackOrder;
import jp.co.draratro.ts.lspxsdk.poster.Ambient;
import projector.ProjectorHttpFace;
import projector.ProjectorState;

@RunWith(RobolectricTestRunner.class)
public class PosterCoordinatorTest {
    /**
     * JUnit builds a new test instance for each test method, so this state starts empty every
     * time.
     */
    private final ProjectorState projector = new ProjectorState();
    private ProjectorHttpFace face;
    private PosterCoordinator coordinator;

    @Before
    public void setUp() throws Exception {
        face = ProjectorHttpFace.start(projector);
        coordinator = PosterCoordinator.connect(face.address(), true);
    }

    @After
    public void tearDown() {
        // clear is static, so it runs after every test to keep whatever PosterCoordinator holds
        // from carrying into the next one.
        PosterCoordinator.clear();
        face.stop();
    }

    private String upload(String tag) throws Exception {
        // Uploads a two-byte PNG with the given tag (null for untagged) and returns the id the
        // coordinator reports, which later assertions compare with group contents.
        return coordinator.addContentFixPriority(ContentsPlayerTest.file(".png", new byte[]{9, 9}), "image/png", null, tag).id;
    }

    private JsonObject shown() {
        // The group the projector currently displays, looked up by its selected group key.
        return projector.groups.get(projector.selectedGroup());
    }

    private String layoutOf(JsonObject group) {
        // The group's "layout" field names an entry in projector.layouts, and that entry's raw
        // bytes are read as UTF-8 text.
        return new String(projector.layouts.get(group.get("layout").getAsString()).data, StandardCharsets.UTF_8);
    }

    @Test
    public void changeThemeToAClockMakesTheClockGroupsAndShowsIt() throws Exception {
        coordinator.changeTheme(PosterState.AnalogClock2);

        assertEquals(PosterState.AnalogClock2, coordinator.getCurrentTheme());
        assertEquals("analog_clock2", shown().get("tag").getAsString());
        assertTrue(layoutOf(shown()), layoutOf(shown()).contains("design=\"2\""));
        assertEquals(8, projector.poster);
        // Switching to one clock theme is expected to leave exactly four groups whose tag contains
        // "clock".
        assertEquals(4, projector.groups.values().stream().filter(g -> g.get("tag").getAsString().contains("clock")).count());
    }

    @Test
    public void changeAmbientShowsTheChosenAmbient() throws Exception {
        Ambient journey = Arrays.stream(coordinator.getAmbientList()).filter(a -> a.id.equals("4")).findFirst().get();
        coordinator.changeAmbient(journey);

        assertEquals(PosterState.Ambient, coordinator.getCurrentTheme());
        assertEquals("4", coordinator.getCurrentAmbient().id);
    }

    @Test
    public void applyWeatherPutsTheTaggedPictureInTheWeatherGroup() throws Exception {
        // This tagged upload must not end up in the weather group, so the later assertion shows
        // that the picture is chosen by its tag.
        upload("weather_0001");
        String rain = upload("weather_0007");

        coordinator.applyWeather(7);
        coordinator.changeTheme(PosterState.Weather);

        assertEquals(PosterState.Weather, coordinator.getCurrentTheme());
        // applyWeather(7) is expected to pick the content tagged weather_0007, so the group holds
        // only the rain id and not the weather_0001 one.
        assertEquals("[\"" + rain + "\"]", shown().get("contents").toString());
    }

    @Test
    public void distributedPosterIsFilledNamedAndShown() throws Exception {
        String photo = upload(null);
        coordinator.addImageContentToDistributedPosterGroup("10001", Collections.singletonList(photo));
        // The photo list and the name and tag update are both done before changeDistributedPoster
        // shows the group.
        assertTrue(coordinator.updateDistributedPoster("10001", "Nature", "done"));

        coordinator.changeDistributedPoster("10001");

        assertEquals("10001", coordinator.getCurrentDistributedPosterId());
        assertEquals(PosterState.Distributed, coordinator.getCurrentTheme());
        assertEquals(Collections.singletonList(photo), coordinator.getDistributedPosterImageContentList("10001"));
        assertEquals("done", coordinator.getDistributedPosterTags().list.getAsJsonArray().get(0).getAsJsonObject().get("tag").getAsString());
    }

    @Test
    public void slideshowGetsItsContentsAndStartsWithThem() throws Exception {
        coordinator.createPosterGroup();
        String[] ids = {upload(null), upload(null)};

        coordinator.setSlideshowContents(ids);
        assertArrayEquals(ids, coordinator.getContentsListForSlideshow());
        coordinator.startSlideshow();

        assertEquals(PosterState.MySlideshow, coordinator.getCurrentTheme());
        assertEquals("[\"" + ids[0] + "\",\"" + ids[1] + "\"]", shown().get("contents").toString());
        // Two groups share the tag slideshow0, and the shown one must hold both ids in upload
        // order.
        assertEquals(2, projector.groups.values().stream().filter(g -> g.get("tag").getAsString().equals("slideshow0")).count());
    }

    @Test
    public void slideshowOrderIsSetOnBothGroups() throws Exception {
        coordinator.createPosterGroup();
        coordinator.setPosterSlideshowPlaybackOrder(PlaybackOrder.Random);

        assertEquals("random", coordinator.getPosterSlideshowPlaybackOrder().value);
        // There must be exactly two entries in groupOrders, and each must be "random".
        assertEquals(Arrays.asList("random", "random"), Arrays.asList(projector.groupOrders.values().toArray()));
    }

    @Test
    public void slideshowIntervalIsKeptAndWrittenIntoTheLayout() throws Exception {
        // setPlaybackInterval is only read back here; the layout assertion below depends on
        // setIntervalForSlideshow instead.
        coordinator.setPlaybackInterval(15000);
        assertEquals(15000, coordinator.getPlaybackInterval());

        coordinator.setIntervalForSlideshow(20000);
        coordinator.changeTheme(PosterState.MySlideshow);
        // The shown layout must carry duration 20000, the value passed to setIntervalForSlideshow,
        // once changeTheme switches to MySlideshow.
        assertTrue(layoutOf(shown()), layoutOf(shown()).contains("duration=\"20000\""));
    }

    @Test
    public void deletingSeveralContentsFallsBackToOneByOneWhenTheBatchIsRefused() throws Exception {
        String a = upload(null);
        String b = upload(null);

        // "gone" was never uploaded; even with it in the middle of the list, both real contents
        // must be removed.
        coordinator.deleteContent(Arrays.asList(a, "gone", b));

        assertTrue(projector.posterContents.isEmpty());
    }
}
