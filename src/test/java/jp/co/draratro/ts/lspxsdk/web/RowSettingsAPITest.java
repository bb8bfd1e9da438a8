/*
 * Calls RowSettingsAPI setters against a ProjectorState served by ProjectorHttpFace and reads the
 * results back through getControlPanel. It also checks poster resume mode through a
 * PosterCoordinator on the same face. The projector is shared, so a value written over HTTP also
 * shows in the ProjectorState fields that the BLE side reads.
 */
package jp.co.draratro.ts.lspxsdk.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.draratro.ts.lspxsdk.PosterCoordinator;
import jp.co.draratro.ts.lspxsdk.models.SettingsAutoBrightness;
import jp.co.draratro.ts.lspxsdk.models.SettingsControlPanel;
import jp.co.draratro.ts.lspxsdk.models.SettingsControlPanelSettingInfo;
import jp.co.draratro.ts.lspxsdk.models.SettingsFocus;
import jp.co.draratro.ts.lspxsdk.models.SettingsKeystone;
import projector.ProjectorHttpFace;
import projector.ProjectorState;

@RunWith(RobolectricTestRunner.class)
public class RowSettingsAPITest {
    private final ProjectorState projector = new ProjectorState();
    private ProjectorHttpFace face;
    private RowSettingsAPI api;

    @Before
    public void setUp() throws Exception {
        face = ProjectorHttpFace.start(projector);
        // RowSettingsAPI takes the address with ":80" appended, while PosterCoordinator.connect
        // below takes the bare address.
        api = new RowSettingsAPI(face.address() + ":80");
    }

    @After
    public void tearDown() {
        // This is needed even though only one test connects a PosterCoordinator, because clear
        // acts on static state.
        PosterCoordinator.clear();
        face.stop();
    }

    @Test
    public void controlPanelSettersChangeWhatThePanelReports() {
        SettingsControlPanelSettingInfo info = new SettingsControlPanelSettingInfo();
        info.brightness = 70;
        assertTrue(api.setBrightness(info));
        info.assistFocus = true;
        assertTrue(api.setAssistFocus(info));
        // info.autoDirection is never set here, and the panel is expected to report false.
        assertTrue(api.setAutoDirection(info));
        // For focus and keystone the second array element is read back: -20 as panel.focus and 5
        // as panel.keystone[1]. autoBrightness is compared as a whole array.
        assertTrue(api.setFocus(new SettingsFocus(new int[]{0, -20})));
        assertTrue(api.setKeystone(new SettingsKeystone(new int[]{1, 5})));
        assertTrue(api.setAutoBrightness(new SettingsAutoBrightness(new int[]{1, 1})));

        SettingsControlPanel panel = api.getControlPanel();
        assertEquals(70, panel.brightness);
        assertTrue(panel.assistFocus);
        assertFalse(panel.autoDirection);
        assertEquals(-20, panel.focus);
        assertEquals(5, panel.keystone[1]);
        assertArrayEquals(new int[]{1, 1}, panel.autoBrightness);
        // The BLE face reads the same projector.
        assertEquals(5, projector.keystone);
    }

    @Test
    public void posterResumeIsSetAndReadBack() throws Exception {
        PosterCoordinator coordinator = PosterCoordinator.connect(face.address(), true);
        // Resume mode is set true and then false, so the getter is shown to follow each change
        // rather than hold a default.
        coordinator.setPosterResumeMode(true);
        assertTrue(coordinator.getPosterResumeInfo());
        coordinator.setPosterResumeMode(false);
        assertFalse(coordinator.getPosterResumeInfo());
    }
}
