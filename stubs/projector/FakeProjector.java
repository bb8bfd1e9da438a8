package projector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the projector device: its in-memory state. Its BLE face (ProjectorBle) and its
 * HTTP face read and change this one object, so a value written through one face is what the
 * other reads. Faces hold the object's monitor while they touch it; tests read and set the public
 * fields directly.
 */
public class FakeProjector {

    /** A controller (phone) registered on the projector over BLE. */
    public static class Controller {
        public final int id;
        public String name;
        /** false: the projector refuses its commands (access denied). */
        public boolean enabled = true;

        public Controller(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /** A Wi-Fi network the projector keeps credentials for. */
    public static class AccessPoint {
        public final int id;
        public final String essid;
        public final String password;

        public AccessPoint(int id, String essid, String password) {
            this.id = id;
            this.essid = essid;
            this.password = password;
        }
    }

    // identity, radio
    public String name = "Projector";
    public String address = "F8:00:00:00:00:01";
    /** Signal strength the phone sees; -70 or weaker is out of reach for "nearest". */
    public int rssi = -50;
    /** false: neither advertises nor accepts connections. */
    public boolean inRange = true;

    // versions, region
    public String socVersion = "1.0.0";
    public String sysconVersion = "1.0.0";
    public String bleVersion = "1.0.0";
    public String wirelessHdmiVersion = "1.0.0";
    public String projectorVersion = "1.0.0";
    public String packageVersion = "1.0.0";
    public int[] preInstalledVersion = {1, 0, 0, 0};
    public String wifiMac = "F8:00:00:00:01:01";
    public String region = "JP";

    // power, audio, battery, sleep
    public boolean powerOn = false;
    public int volume = 20;
    public boolean xloud = false;
    public int batteryLevel = 80;
    /** 0: no AC, 1: charging, 2: full. */
    public int chargeState = 1;
    public int[] autoSleep = {1, 1, 1};
    /** Time the projector has been on since it was made, in seconds. */
    public long wakingSeconds = 12 * 3600 + 34 * 60 + 56;
    public int powerOns = 0;
    public boolean demo = false;

    // projection
    public int focus = 0;
    public int focusNear = 300;
    public int focusFar = -300;
    public int focusInch25 = 0;
    public int focusOrigin = 0;
    public int keystone = 0;
    public int keystoneMin = -30;
    public int keystoneMax = 30;
    public int luminance = 3;
    public int luminanceMin = 1;
    public int luminanceMax = 5;
    /** 0x00 mirror-H, 0x01 180 degrees, 0x02 none, 0x03 mirror-V. */
    public int direction = 0x02;
    public boolean autoDirection = true;
    public boolean focusAssist = false;
    public boolean autoBrightnessByAc = false;
    public boolean autoBrightnessByLight = false;

    // picture
    public int pictureMode = 0x00;
    public int saturation = 50;
    public int brightness = 50;
    public int contrast = 50;
    public int sharpness = 50;
    public int[] rgb = {50, 50, 50};
    /** min/max pairs: saturation, brightness, contrast, sharpness, rgb. */
    public int[] pictureRanges = {0, 100, 0, 100, 0, 100, 0, 100, 0, 100};
    /** Saved custom modes (0x10, 0x11): saturation, brightness, contrast, sharpness, r, g, b. */
    public final Map<Integer, int[]> customPictures = new HashMap<>();

    // system on chip: mode, network topology, running application
    public int socMode = 0x40;
    public int topology = 0x10;
    public int appState = 0x10;
    public boolean wpsPbc = false;
    public boolean wirelessHdmiEnabled = false;
    public int wirelessHdmiStatus = 0;
    /** SSID of a wireless HDMI transmitter nearby waiting with its WPS button pressed; null: none. */
    public String wirelessHdmiTransmitter = null;

    // Wi-Fi
    public String softApName = "Projector-AP";
    public String softApPassword = "projector";
    /** Network the projector is joined to; null: none. */
    public String staSsid = null;
    public String staIp = "";
    public int staRssi = -45;
    public final List<AccessPoint> accessPoints = new ArrayList<>();
    public String wpsPin = null;

    // posters
    public int poster = 1;
    public int weather = 0;

    // controllers bonded over BLE
    public final List<Controller> controllers = new ArrayList<>();
    public boolean pinRequired = false;

    // settings of the web API
    public String language = "ja_JP";
    /** Projector clock minus the phone clock, in milliseconds. */
    public long clockOffsetMillis = 0;
    public boolean posterResume = false;
    public long playbackDuration = 10;

    /** Application commands still to be lost on the air: each such write fails (GATT_FAILURE). */
    public int lostCommands = 0;

    /** Host and port the projector reports as its application end point (its HTTP face). */
    public String endpointHost = "127.0.0.1";
    public int endpointPort = 8080;

    public synchronized Controller findController(int id) {
        for (Controller c : controllers) {
            if (c.id == id) return c;
        }
        return null;
    }
}
