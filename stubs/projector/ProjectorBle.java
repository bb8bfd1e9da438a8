package projector;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the projector's Bluetooth LE side (the peripheral the phone talks to). It
 * advertises, accepts a GATT connection, bonds, and answers the application-command,
 * huge-command, bond-management and web-API pass-through control points from its ProjectorState;
 * the pass-through is answered by the projector's web API, ProjectorHttpFace.handle.
 * The shadows ShadowProjectorAdapter, ShadowProjectorDevice and ShadowProjectorGatt hand it the
 * phone's calls; every answer reaches the phone on the radio thread after the call that asked for
 * it has returned, as on a device.
 *
 * Tests: {@code ProjectorBle ble = ProjectorBle.start(new ProjectorState());} with
 * {@code @Config(shadows = {ShadowProjectorAdapter.class, ShadowProjectorDevice.class,
 * ShadowProjectorGatt.class})}; {@code ProjectorBle.stopAll()} after each test.
 */
public class ProjectorBle {
    static final String SUFFIX = "-5AB8-446B-2A0F-E1C55A6D871F";
    static final UUID APP_SERVICE = uuid("EE0015BF");
    static final UUID WEB_SERVICE = uuid("EE001950");
    static final UUID BOND_SERVICE = uuid("EE001B93");
    static final UUID APP_CP = uuid("EE002916");
    static final UUID HUGE_CP = uuid("EE002FEB");
    static final UUID HUGE_PARAM = uuid("EE00213C");
    static final UUID BOND_CP = uuid("EE002834");
    static final UUID BONDED_LIST = uuid("EE0023C8");
    static final UUID BONDING_NAME = uuid("EE002228");
    static final UUID BLE_REVISION = uuid("EE00272F");
    static final UUID WEB_CP = uuid("EE00270D");
    static final UUID WEB_PARAM = uuid("EE002C46");
    static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final String BONDING_KEY = "T0hrku";
    /** Error code of a refused command: the controller is not allowed. */
    static final int ACCESS_DENIED = 0xA0;
    private static final int WEB_CHUNK = 200;

    private static final Map<String, ProjectorBle> FACES = new ConcurrentHashMap<>();
    /** One radio for all stand-ins. */
    private static final ExecutorService RADIO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "projector-radio");
        t.setDaemon(true);
        return t;
    });

    private static volatile Thread radioThread;

    /**
     * Sends an answer over the air: it is delivered on the radio thread once the thread that
     * made the call has gone on to wait for it (as the phone's code sets its pending flags after
     * the platform call returns) and at least one connection interval after the call, one answer at
     * a time, in order.
     */
    static void air(Runnable answer) {
        Thread caller = Thread.currentThread();
        // No answer comes sooner than one connection interval (7.5 ms) after the call.
        long earliest = System.nanoTime() + 7_500_000L;
        RADIO.execute(() -> {
            radioThread = Thread.currentThread();
            long until = System.currentTimeMillis() + 500;
            while (caller != radioThread && System.currentTimeMillis() < until) {
                Thread.State state = caller.getState();
                if (state == Thread.State.WAITING || state == Thread.State.TIMED_WAITING
                        || state == Thread.State.TERMINATED) break;
                java.util.concurrent.locks.LockSupport.parkNanos(100_000);
            }
            long early = earliest - System.nanoTime();
            if (early > 0) java.util.concurrent.locks.LockSupport.parkNanos(early);
            answer.run();
        });
    }

    public final ProjectorState projector;
    final ProjectorHttpFace webApi;

    // link with the phone
    int bondState = BluetoothDevice.BOND_NONE;
    /** Registry id of the phone on this projector; 0: not registered. */
    int controllerId = 0;
    private boolean bondingMode = false;
    private String stagedName = "";
    private byte[] hugeParam = new byte[0];
    private byte[] hugeResponse = new byte[0];
    private byte[] webParam = new byte[0];
    private String webPath;
    private ProjectorHttpFace.Reply webResponse;
    private int webSent;
    private byte[] readNext = new byte[0];

    private ProjectorBle(ProjectorState projector) {
        this.projector = projector;
        this.webApi = new ProjectorHttpFace(projector);
    }

    /**
     * Switches on the host's Bluetooth LE (feature, permissions, adapter) and puts the projector in
     * range of the phone.
     */
    public static ProjectorBle start(ProjectorState projector) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE);
        shadowOf(manager.getAdapter()).setEnabled(true);
        ProjectorBle face = new ProjectorBle(projector);
        FACES.put(projector.address.toUpperCase(Locale.US), face);
        return face;
    }

    public static void stopAll() {
        FACES.clear();
    }

    static ProjectorBle at(String address) {
        return address == null ? null : FACES.get(address.toUpperCase(Locale.US));
    }

    static Collection<ProjectorBle> all() {
        return FACES.values();
    }

    private static UUID uuid(String head) {
        return UUID.fromString(head + SUFFIX);
    }

    /** Flags, the 128-bit UUID of the application service, version, name. */
    byte[] advertisement() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        out.write(17);
        out.write(0x07);
        long lsb = APP_SERVICE.getLeastSignificantBits();
        long msb = APP_SERVICE.getMostSignificantBits();
        for (int i = 0; i < 8; i++) out.write((int) (lsb >> (8 * i)));
        for (int i = 0; i < 8; i++) out.write((int) (msb >> (8 * i)));
        out.write(4);
        out.write(0xFF);
        out.write(0xFF);
        out.write(0xFF);
        out.write(1);
        byte[] name = projector.name.getBytes(StandardCharsets.UTF_8);
        out.write(name.length + 1);
        out.write(0x09);
        out.write(name, 0, name.length);
        return out.toByteArray();
    }

    /** The GATT layout the phone discovers: three services, control points with a CCC descriptor. */
    List<BluetoothGattService> newServices() {
        BluetoothGattService app = new BluetoothGattService(APP_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        app.addCharacteristic(controlPoint(APP_CP));
        app.addCharacteristic(characteristic(HUGE_PARAM));
        app.addCharacteristic(controlPoint(HUGE_CP));
        BluetoothGattService bond = new BluetoothGattService(BOND_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        bond.addCharacteristic(controlPoint(BOND_CP));
        bond.addCharacteristic(characteristic(BONDED_LIST));
        bond.addCharacteristic(characteristic(BONDING_NAME));
        bond.addCharacteristic(characteristic(BLE_REVISION));
        BluetoothGattService web = new BluetoothGattService(WEB_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        web.addCharacteristic(controlPoint(WEB_CP));
        web.addCharacteristic(characteristic(WEB_PARAM));
        return new ArrayList<>(Arrays.asList(app, bond, web));
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid) {
        return new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
    }

    private static BluetoothGattCharacteristic controlPoint(UUID uuid) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        return c;
    }

    // ---------------------------------------------------------------------------------- bonding

    /** The phone asks to bond: only accepted while bonding mode is on; registers the phone. */
    boolean bond(BluetoothDevice device) {
        synchronized (projector) {
            if (!bondingMode) {
                bondState = BluetoothDevice.BOND_NONE;
                return false;
            }
            bondingMode = false;
            FakeProjector.Controller c = projector.findController(controllerId);
            if (c == null) {
                int id = 1;
                while (projector.findController(id) != null) id++;
                c = new FakeProjector.Controller(id, stagedName);
                projector.controllers.add(c);
            }
            controllerId = c.id;
            bondState = BluetoothDevice.BOND_BONDED;
            return true;
        }
    }

    static void sendBondState(BluetoothDevice device, int state, int previous) {
        Intent intent = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        intent.putExtra(BluetoothDevice.EXTRA_BOND_STATE, state);
        intent.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    // ----------------------------------------------------------------------- GATT from the phone

    /** A characteristic write (already acknowledged to the link); control points answer by notify. */
    void onWrite(Link link, BluetoothGattCharacteristic c, byte[] value) {
        UUID id = c.getUuid();
        synchronized (projector) {
            if (id.equals(APP_CP)) {
                link.notify(c, appCommand(value));
            } else if (id.equals(BOND_CP)) {
                link.notify(c, bondCommand(value));
            } else if (id.equals(HUGE_PARAM)) {
                hugeParam = value;
            } else if (id.equals(HUGE_CP)) {
                link.notify(c, hugeCommand(value));
            } else if (id.equals(BONDING_NAME)) {
                stagedName = new String(value, StandardCharsets.UTF_8);
            } else if (id.equals(WEB_PARAM)) {
                webParam = value;
            } else if (id.equals(WEB_CP)) {
                link.notify(c, webCommand(value));
            }
        }
    }

    /** True when this write of an application command is lost on the air (projector.lostCommands). */
    boolean loses(BluetoothGattCharacteristic c) {
        synchronized (projector) {
            if (!c.getUuid().equals(APP_CP) || projector.lostCommands <= 0) return false;
            projector.lostCommands--;
            return true;
        }
    }

    /** A characteristic read: the value the projector holds now. */
    byte[] onRead(UUID id) {
        synchronized (projector) {
            if (id.equals(HUGE_PARAM)) return hugeResponse;
            if (id.equals(WEB_PARAM)) return readNext;
            if (id.equals(BONDING_NAME)) return stagedName.getBytes(StandardCharsets.UTF_8);
            if (id.equals(BLE_REVISION)) return text(projector.bleVersion);
            if (id.equals(BONDED_LIST)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                for (FakeProjector.Controller c : projector.controllers) {
                    out.write(c.id);
                    out.write(c.id >> 8);
                    out.write(c.enabled ? 0 : 1);
                    byte[] name = c.name.getBytes(StandardCharsets.UTF_8);
                    out.write(name, 0, Math.min(30, name.length));
                    out.write(0x0A);
                }
                return out.toByteArray();
            }
            return new byte[0];
        }
    }

    private boolean refused() {
        FakeProjector.Controller c = projector.findController(controllerId);
        return c != null && !c.enabled;
    }

    // --------------------------------------------------------------- application control point

    /** [op u16][value] -> [result][op u16][data]: 0x01 value, 0x02 acknowledged, 0x03 refused. */
    private byte[] appCommand(byte[] req) {
        int op = u16(req, 0);
        if (refused()) return reply(0x03, op, new byte[]{(byte) ACCESS_DENIED});
        byte[] data = get(op);
        if (data != null) return reply(0x01, op, data);
        return set(op, Arrays.copyOfRange(req, 2, req.length)) ? reply(0x02, op, new byte[0])
                : reply(0x03, op, new byte[]{(byte) 0xFF});
    }

    private static byte[] reply(int result, int op, byte[] data) {
        byte[] r = new byte[3 + data.length];
        r[0] = (byte) result;
        r[1] = (byte) op;
        r[2] = (byte) (op >> 8);
        System.arraycopy(data, 0, r, 3, data.length);
        return r;
    }

    /** Data of a get command, or null when op is not one. */
    private byte[] get(int op) {
        FakeProjector p = projector;
        switch (op) {
            case 0x0001: return text(p.wifiMac);
            case 0x0004: return text(p.socVersion);
            case 0x0005: return text(p.wirelessHdmiVersion);
            case 0x0021: return u8(p.socMode);
            case 0x0031: return u8(p.topology);
            case 0x0032: return u8(p.appState);
            case 0x0060: return text(p.softApName);
            case 0x0061: return text(p.softApPassword);
            case 0x0064: return concat(le16(p.endpointPort), text(p.endpointHost));
            case 0x0065: return staStatus();
            case 0x0067: return le16(p.poster);
            case 0x0068: return concat(le16(p.preInstalledVersion[0]), le16(p.preInstalledVersion[1]),
                    le16(p.preInstalledVersion[2]), le16(p.preInstalledVersion[3]));
            case 0x006A: return le16(p.weather);
            case 0x0070: return new byte[]{(byte) (p.wirelessHdmiEnabled ? 1 : 0), (byte) p.wirelessHdmiStatus};
            case 0x0101: return u8(p.focusAssist ? 1 : 0);
            case 0x0121: return new byte[]{(byte) (p.autoBrightnessByAc ? 1 : 0), (byte) (p.autoBrightnessByLight ? 1 : 0)};
            case 0x0131: return u8(p.autoDirection ? 1 : 0);
            case 0x0141: return concat(u8(0), le16(p.focus));
            case 0x0142: return concat(le16(p.focusNear), le16(p.focusInch25), le16(p.focusOrigin), le16(p.focusFar));
            case 0x0151: return new byte[]{1, (byte) p.keystone};
            case 0x0161: return u8(p.luminance);
            case 0x0171: return u8(p.direction);
            case 0x0181: return new byte[]{(byte) p.luminanceMin, (byte) p.luminanceMax, (byte) p.keystoneMin, (byte) p.keystoneMax};
            case 0x0201: return u8(p.volume);
            case 0x0211: return u8(p.xloud ? 1 : 0);
            case 0x0501: return u8(p.pictureMode);
            case 0x0511: return bytes(p.pictureRanges);
            case 0x0512: return bytes(picture());
            case 0x0521: return u8(p.saturation);
            case 0x0531: return u8(p.brightness);
            case 0x0541: return u8(p.contrast);
            case 0x0551: return u8(p.sharpness);
            case 0x0561: return bytes(p.rgb);
            case 0x0801: return u8(p.powerOn ? 16 : 0);
            case 0x0811: return bytes(p.autoSleep);
            case 0x0821: return new byte[]{(byte) p.batteryLevel, (byte) p.chargeState};
            case 0x0822: return text(p.region);
            case 0x0831: return text(p.sysconVersion);
            case 0x0841: return text(p.projectorVersion);
            case 0x0842: return systemLog();
            case 0x0844: return wakingTime();
            case 0x0E01: return u8(p.demo ? 1 : 0);
            default: return null;
        }
    }

    /** Applies a set command; false when op is not one. */
    private boolean set(int op, byte[] v) {
        FakeProjector p = projector;
        switch (op) {
            case 0x0020: p.socMode = v[0] & 0xff; return true;
            case 0x0030: p.topology = v[0] & 0xff; return true;
            case 0x0033: p.appState = 0; return true;
            case 0x0062: p.wpsPbc = true; return true;
            case 0x0063: p.wpsPbc = false; return true;
            case 0x0066: p.poster = u16(v, 0); return true;
            case 0x0069: p.weather = u16(v, 0); return true;
            case 0x0100: p.focusAssist = v[0] != 0; return true;
            case 0x0120: p.autoBrightnessByAc = v[0] != 0; p.autoBrightnessByLight = v[1] != 0; return true;
            case 0x0130: p.autoDirection = v[0] != 0; return true;
            case 0x0140: p.focus = clamp((short) u16(v, 1), p.focusFar, p.focusNear); return true;
            case 0x0150: p.keystone = clamp(v[1], p.keystoneMin, p.keystoneMax); return true;
            case 0x0160: p.luminance = clamp(v[0] & 0xff, p.luminanceMin, p.luminanceMax); return true;
            case 0x0170: p.direction = v[0] & 0xff; return true;
            case 0x0200: p.volume = clamp(v[0] & 0xff, 0, 100); return true;
            case 0x0210: p.xloud = v[0] != 0; return true;
            case 0x0500: {
                p.pictureMode = v[0] & 0xff;
                int[] saved = p.customPictures.get(p.pictureMode);
                if (saved != null) loadPicture(saved);
                return true;
            }
            case 0x0520: p.saturation = pictureValue(v[0], 0); return true;
            case 0x0530: p.brightness = pictureValue(v[0], 2); return true;
            case 0x0540: p.contrast = pictureValue(v[0], 4); return true;
            case 0x0550: p.sharpness = pictureValue(v[0], 6); return true;
            case 0x0560: p.rgb = new int[]{pictureValue(v[0], 8), pictureValue(v[1], 8), pictureValue(v[2], 8)}; return true;
            case 0x0570: p.customPictures.put(v[0] & 0xff, picture()); return true;
            case 0x0571: {
                p.customPictures.remove(v[0] & 0xff);
                loadPicture(new int[]{50, 50, 50, 50, 50, 50, 50});
                return true;
            }
            case 0x0800: p.powerOn = (v[0] & 0xff) == 16; if (p.powerOn) p.powerOns++; return true;
            case 0x0810: p.autoSleep = new int[]{v[0] & 0xff, v[1] & 0xff, v[2] & 0xff}; return true;
            case 0x0E00: p.demo = v[0] != 0; return true;
            case 0x0F00: p.powerOn = false; return true;
            case 0x0F10: p.controllers.clear(); controllerId = 0; p.accessPoints.clear(); p.staSsid = null; p.powerOn = false; return true;
            case 0x0F11: p.accessPoints.clear(); p.staSsid = null; p.powerOn = false; return true;
            default: return false;
        }
    }

    private int[] picture() {
        FakeProjector p = projector;
        return new int[]{p.saturation, p.brightness, p.contrast, p.sharpness, p.rgb[0], p.rgb[1], p.rgb[2]};
    }

    private void loadPicture(int[] v) {
        FakeProjector p = projector;
        p.saturation = v[0];
        p.brightness = v[1];
        p.contrast = v[2];
        p.sharpness = v[3];
        p.rgb = new int[]{v[4], v[5], v[6]};
    }

    private int pictureValue(byte b, int range) {
        return clamp(b & 0xff, projector.pictureRanges[range], projector.pictureRanges[range + 1]);
    }

    /** Station status: [event u16][body]; connected 0x0040 body "SSID\0IP\0" rssi s16. */
    private byte[] staStatus() {
        FakeProjector p = projector;
        // Off a network: stopped, or connecting while WPS push waits for the router's button.
        if (p.staSsid == null) return le16(p.wpsPbc ? 0x0020 : 0x2000);
        return concat(le16(0x0040), text(p.staSsid), u8(0), text(p.staIp), u8(0), le16(p.staRssi));
    }

    /**
     * System log record as the phone reads it (ReadSystemLog keeps it from byte 2 on, SystemLogData
     * parses that): 2 leading bytes, power-on count (u16 BE), 1 byte, hours (u16 BE), minutes, seconds.
     */
    private byte[] systemLog() {
        long s = projector.wakingSeconds;
        int hours = (int) (s / 3600), count = projector.powerOns;
        return new byte[]{0, 0, (byte) (count >> 8), (byte) count, 0, (byte) (hours >> 8), (byte) hours,
                (byte) (s / 60 % 60), (byte) (s % 60)};
    }

    private byte[] wakingTime() {
        long s = projector.wakingSeconds;
        int hours = (int) (s / 3600);
        return new byte[]{(byte) (hours >> 8), (byte) hours, (byte) (s / 60 % 60), (byte) (s % 60)};
    }

    // --------------------------------------------------------------------- huge command (0x60)

    /** Header [cmd u16][paramLen u16] -> [result][cmd u16][respLen u16]; the response is read. */
    private byte[] hugeCommand(byte[] header) {
        int cmd = u16(header, 0);
        hugeParam = new byte[0];
        if (refused()) {
            hugeResponse = new byte[]{(byte) ACCESS_DENIED};
            return reply(0x03, cmd, le16(1));
        }
        byte[] data = get(cmd);
        hugeResponse = data == null ? new byte[]{(byte) 0xFF} : data;
        return reply(data == null ? 0x03 : 0x01, cmd, le16(hugeResponse.length));
    }

    // ------------------------------------------------------------------ bond-management point

    /** [op u8][value] -> [result][op u8][data]: 0x01 success, 0x02 fail, 0x04 invalid. */
    private byte[] bondCommand(byte[] req) {
        int op = req[0] & 0xff;
        byte[] v = Arrays.copyOfRange(req, 1, req.length);
        FakeProjector p = projector;
        FakeProjector.Controller c;
        switch (op) {
            case 0x01:
                if (!p.controllers.remove(p.findController(u16(v, 0)))) return bondReply(0x02, op, v);
                if (u16(v, 0) == controllerId) controllerId = 0;
                return bondReply(0x01, op, v);
            case 0x02:
            case 0x03:
                c = p.findController(u16(v, 0));
                if (c == null) return bondReply(0x02, op, v);
                c.enabled = op == 0x02;
                return bondReply(0x01, op, v);
            case 0x04:
                c = p.findController(u16(v, 0));
                if (c == null) return bondReply(0x02, op, v);
                c.name = stagedName;
                return bondReply(0x01, op, v);
            case 0x06: return bondReply(0x01, op, le16(controllerId));
            case 0x07: return bondReply(0x01, op, u8(p.controllers.size()));
            case 0x10:
                bondingMode = BONDING_KEY.equals(new String(v, StandardCharsets.UTF_8));
                return bondReply(bondingMode ? 0x01 : 0x04, op, v);
            case 0x13: return bondReply(0x01, op, u8(p.pinRequired ? 1 : 0));
            case 0x14: p.pinRequired = v[0] != 0; return bondReply(0x01, op, v);
            case 0x26: return bondReply(0x01, op, wakingTime());
            default: return bondReply(0x04, op, new byte[0]);
        }
    }

    private static byte[] bondReply(int result, int op, byte[] data) {
        return concat(new byte[]{(byte) result, (byte) op}, data);
    }

    // --------------------------------------------------------------- web-API pass-through point

    /**
     * [id u16][op u16][...] -> [id u16][op u16][error u8][...]. Requests: 0x50 GET, 0x58 DELETE
     * (path in the param), 0x40 POST path + 0x41 POST body; 0x52/0x42/0x5A give [status u16][total
     * u32]; 0x53/0x43/0x5B put the next chunk in the param and give [chunkLen u16].
     */
    private byte[] webCommand(byte[] req) {
        int id = u16(req, 0);
        int op = u16(req, 2);
        byte[] head = concat(le16(id), le16(op));
        if (refused()) return concat(head, u8(ACCESS_DENIED));
        switch (op) {
            case 0x50:
            case 0x58:
                webPath = new String(webParam, 0, u16(req, 4));
                webResponse = webApi.handle(op == 0x50 ? "GET" : "DELETE", webPath, null, new byte[0]);
                webSent = 0;
                return concat(head, u8(0));
            case 0x40:
                webPath = new String(webParam, 0, u16(req, 4));
                return concat(head, u8(0));
            case 0x41:
                webResponse = webApi.handle("POST", webPath, "application/json", Arrays.copyOf(webParam, u16(req, 4)));
                webSent = 0;
                return concat(head, u8(0));
            case 0x52:
            case 0x42:
            case 0x5A: {
                byte[] body = webResponse.body;
                return concat(head, u8(0), le16(webResponse.code), le32(body.length));
            }
            case 0x53:
            case 0x43:
            case 0x5B: {
                byte[] body = webResponse.body;
                readNext = Arrays.copyOfRange(body, webSent, Math.min(body.length, webSent + WEB_CHUNK));
                webSent += readNext.length;
                return concat(head, u8(0), le16(readNext.length));
            }
            default:
                return concat(head, u8(0xFF));
        }
    }

    // ---------------------------------------------------------------------------------- bytes

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    private static int u16(byte[] b, int at) {
        return b.length < at + 2 ? 0 : (b[at] & 0xff) | ((b[at + 1] & 0xff) << 8);
    }

    private static byte[] u8(int v) {
        return new byte[]{(byte) v};
    }

    private static byte[] le16(int v) {
        return new byte[]{(byte) v, (byte) (v >> 8)};
    }

    private static byte[] le32(int v) {
        return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    private static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] bytes(int[] v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }

    /** The phone's end of a GATT connection, as the projector answers it. */
    static class Link {
        final BluetoothGatt gatt;
        final BluetoothGattCallback callback;

        Link(BluetoothGatt gatt, BluetoothGattCallback callback) {
            this.gatt = gatt;
            this.callback = callback;
        }

        void notify(BluetoothGattCharacteristic c, byte[] value) {
            air(() -> {
                c.setValue(value);
                callback.onCharacteristicChanged(gatt, c);
            });
        }
    }
}
