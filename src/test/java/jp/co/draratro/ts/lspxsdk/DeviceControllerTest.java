/*
 * Tests DeviceController against a ProjectorHttpFace whose ProjectorState the tests set and read,
 * together with ContentsPlayer and PosterCoordinator where they meet the same projector. Settings
 * are written, then read back through the controller and, where possible, in the state. tearDown
 * clears all three static connection holders, so the next test connects anew. The last tests cover
 * refused requests and a projector that no longer answers.
 */
package jp.co.draratro.ts.lspxsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import jp.co.draratro.ts.lspxsdk.web.MultipleDeleteNotSupportedException;
import projector.ProjectorHttpFace;
import projector.ProjectorState;

@RunWith(RobolectricTestRunner.class)
public class DeviceControllerTest {
    private final ProjectorState projector = new ProjectorState();
    private ProjectorHttpFace face;
    private DeviceController controller;

    @Before
    public void setUp() throws Exception {
        face = ProjectorHttpFace.start(projector);
        controller = DeviceController.connect(face.address());
    }

    @After
    public void tearDown() {
        DeviceController.clear();
        ContentsPlayer.clear();
        PosterCoordinator.clear();
        face.stop();
    }

    @Test
    public void clockIsSetAndReadBack() {
        // A tolerance of 1 lets the clock tick once between setting and reading it back.
        long then = 1_700_000_000L;
        assertEquals(then, controller.setLocalTime(then));
        assertTrue(Math.abs(controller.getLocalTime() - then) <= 1);
    }

    @Test
    public void nameIsSetAndReadBack() throws Exception {
        assertEquals("Living room", controller.setName("Living room"));
        assertEquals("Living room", controller.getName());
        assertEquals("Living room", projector.name);
    }

    @Test
    public void languageIsChosenFromTheAvailableOnes() throws Exception {
        assertTrue(Arrays.asList(controller.getAvailableLanguages().available).contains("en_US"));
        assertEquals("en_US", controller.setLanguage("en_US"));
        assertEquals("en_US", controller.getLanguage());
    }

    @Test
    public void firmwareVersionIsTheProjectorsPackageVersion() throws Exception {
        projector.packageVersion = "2.1.3";
        assertEquals("2.1.3", controller.getPackageVersion());
    }

    @Test
    public void firmwareUploadIsKeptUntilTheUpdateStarts() throws Exception {
        byte[] zip = new byte[5000];
        Arrays.fill(zip, (byte) 7);
        // An AtomicLong lets the progress lambda store the last done count. After a 5000-byte
        // upload it must read 5000.
        AtomicLong sent = new AtomicLong();

        assertTrue(controller.uploadUpdateFile(ContentsPlayerTest.file(".zip", zip), (done, total) -> sent.set(done)));

        assertEquals(5000, sent.get());
        assertArrayEquals(zip, projector.firmwarePackage);
        assertTrue(controller.isFirmwareUploaded());
        assertTrue(controller.startUpdate());
        // Starting the update clears the uploaded flag, so a second startUpdate would need a new
        // upload.
        assertFalse(controller.isFirmwareUploaded());
    }

    @Test
    public void alarmSetsSevenDailyTimersAndReplacesTheOldOnes() throws Exception {
        // The ON alarm is set twice. The 14 timers expected below are 7 for ON at 07:30 and 7 for
        // OFF, not 21, so the second call replaced the first.
        controller.setCurrentONAlarm("06:45");
        controller.setCurrentONAlarm("07:30");
        controller.setCurrentOFFAlarm("23:00");

        assertEquals("07:30", controller.getCurrentONAlarm().time);
        assertEquals("23:00", controller.getCurrentOFFAlarm().time);
        assertEquals(14, projector.timers.size());

        controller.deleteONAlarms();
        assertNull(controller.getCurrentONAlarm());
        // Deleting the ON alarms leaves only the seven OFF timers.
        assertEquals(7, controller.getTimerListExc().length);
    }

    @Test
    public void refusedRequestsAndMissingDeletesThrow() throws Exception {
        try {
            // A language not offered by the projector must throw IOException, and the projector
            // must keep ja_JP as its language.
            controller.setLanguage("xx_XX");
            fail("no IOException for a refused language");
        } catch (IOException expected) {
            assertEquals("ja_JP", projector.language);
        }
        try {
            // Deleting an id that was never uploaded throws MultipleDeleteNotSupportedException
            // rather than returning quietly.
            ContentsPlayer.connect(face.address()).deleteContent("gone");
            fail("no exception for a missing content");
        } catch (MultipleDeleteNotSupportedException expected) {
        }
    }

    @Test
    public void unreachableProjectorGivesNoConnection() throws Exception {
        // The address is kept because the face is stopped next and the connect calls below still
        // need it.
        String address = face.address();
        face.stop();
        // The held controller is cleared, so the connect calls below start with no controller
        // held.
        DeviceController.clear();

        // The three classes fail differently: ContentsPlayer returns null and keeps the
        // IOException in getLastError, PosterCoordinator returns null, and DeviceController
        // throws.
        assertNull(ContentsPlayer.connect(address));
        assertTrue(ContentsPlayer.getLastError() instanceof IOException);
        assertNull(PosterCoordinator.connect(address, true));
        try {
            DeviceController.connect(address);
            fail("connected to a projector that does not answer");
        } catch (IOException expected) {
        }
        // A new face is started so tearDown has a running face to stop.
        face = ProjectorHttpFace.start(projector);
    }
}
