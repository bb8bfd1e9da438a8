/*
 * Tests ContentsPlayer against a ProjectorHttpFace whose ProjectorState the tests read directly to
 * see the projector's side. setUp starts the face and connects a player, and tearDown clears the
 * static connection before stopping the face. The tests upload a four-byte clip, then list,
 * delete, show, play, pause, seek and stop it. They also play a stream from a URL and collect
 * listener callbacks while the state is polled. Several checks sleep so the play position has time
 * to advance.
 */
package jp.co.draratro.ts.lspxsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.draratro.ts.lspxsdk.models.PlayerContent;
import jp.co.draratro.ts.lspxsdk.models.PlayerState;
import projector.ProjectorHttpFace;
import projector.ProjectorState;

@RunWith(RobolectricTestRunner.class)
public class ContentsPlayerTest {
    private final ProjectorState projector = new ProjectorState();
    private ProjectorHttpFace face;
    private ContentsPlayer player;

    @Before
    public void setUp() throws Exception {
        face = ProjectorHttpFace.start(projector);
        player = ContentsPlayer.connect(face.address());
    }

    @After
    public void tearDown() {
        ContentsPlayer.clear();
        face.stop();
    }

    /**
     * The name is used as the temp file's suffix, such as ".mp4". DeviceControllerTest also uses
     * this helper for its firmware zip.
     */
    static File file(String name, byte[] data) throws Exception {
        File file = File.createTempFile("upload", name);
        Files.write(file.toPath(), data);
        file.deleteOnExit();
        return file;
    }

    private String upload() throws Exception {
        // The four bytes and the title clip.mp4 are what the listing and storage checks below
        // expect.
        return player.addContent(file(".mp4", new byte[]{1, 2, 3, 4}), "video/mp4", null, "clip.mp4").id;
    }

    @Test
    public void addContentUploadsTheFileWhichIsListedUntilDeleted() throws Exception {
        String id = upload();

        PlayerContent[] list = player.getContentsList();
        assertEquals(1, list.length);
        assertEquals("clip.mp4", list[0].title);
        assertEquals("video/mp4", list[0].type);
        assertArrayEquals(new byte[]{1, 2, 3, 4}, projector.playerContents.get(id).data);
        // Storage used equals the one upload's byte count, 4.
        assertEquals(4, projector.playerStorageUsed());

        player.deleteContent(id);
        assertEquals(0, player.getContentsList().length);
    }

    @Test
    public void showLoadsTheContentAndPlayStartsIt() throws Exception {
        String id = upload();
        player.show(id);
        PlayerState shown = player.getState();
        assertEquals(id, shown.content);
        // show loads the content but leaves it paused; playback only starts with play.
        assertEquals(ContentsPlayer.MediaState.pause, shown.mediaState);

        player.play(id);
        // 50 ms lets the play position move above 0 before the state is read.
        Thread.sleep(50);
        PlayerState playing = player.getState();
        assertEquals(ContentsPlayer.MediaState.play, playing.mediaState);
        assertTrue(playing.position > 0);
        assertTrue(player.inSameApplicationState());
    }

    @Test
    public void pauseHoldsThePositionSeekMovesItAndStopRewinds() throws Exception {
        player.play(upload());
        player.pause();
        int held = player.getState().position;
        Thread.sleep(50);
        // After a pause the position is read twice 50 ms apart and must not move.
        assertEquals(held, player.getState().position);

        // Seeking to 60000 resumes playing, so the position read back may already be past the
        // target; hence >= rather than equals.
        player.seek(60000);
        PlayerState seeked = player.getState();
        assertEquals("play", seeked.state);
        // The raw state string is checked here, while the other checks use the MediaState enum.
        assertTrue(seeked.position >= 60000);

        player.stop();
        assertEquals(0, player.getState().position);
        assertEquals(ContentsPlayer.MediaState.stop, player.getState().mediaState);
    }

    @Test
    public void addContentFromUrlPlaysTheStream() throws Exception {
        // A URL is handed to the projector to play, with no upload, so the state has no content
        // id.
        PlayerState state = player.addContent("http://127.0.0.2/content/video/7", "video/mp4");
        assertEquals("play", state.state);
        assertEquals("http://127.0.0.2/content/video/7", projector.playerUrl);
        assertNull(state.content);
    }

    @Test
    public void pollingTellsListenersOfStateChangesAndPosition() throws Exception {
        // Callbacks arrive from polling while the test reads; a CopyOnWriteArrayList lets the test
        // iterate and print it while they are added.
        final CopyOnWriteArrayList<Object> heard = new CopyOnWriteArrayList<>();
        player.addListener(new ContentsPlayer.SystemStateChangedListener() {
            public void contentsChanged() { }
            public void playerStateChanged(ContentsPlayer.MediaState state) { heard.add(state); }
            public void contentTick(long position) { heard.add(position); }
            public void uploadStateChanged(ContentsPlayer.UploadState state) { }
            public void notifyInformation(String message, ContentsPlayer.NotifyWarningLevel level) { }
        });
        player.play(upload());
        // Three seconds allows several polls, so both a state change and at least two positive
        // position ticks can arrive.
        Thread.sleep(3000);

        assertTrue(heard.toString(), heard.contains(ContentsPlayer.MediaState.play));
        // Only Long entries above 0 count; MediaState entries and zero positions are left out.
        long ticks = heard.stream().filter(o -> o instanceof Long && (Long) o > 0).count();
        assertTrue(heard.toString(), ticks >= 2);
    }
}
