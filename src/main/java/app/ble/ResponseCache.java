package app.ble;

import app.ble.BleCommandDefs.BleCommandType;
import java.util.HashMap;

class ResponseCache {

    static final Object PENDING = new Object();

    private HashMap entries = new HashMap();

    // Returns the stored entry and, if there was one, leaves the PENDING marker in its place.
    public synchronized Object take(BleCommandType commandType) {
        Object res = entries.get(commandType);
        // A later take of the same command returns PENDING, not null, until put stores a new
        // response.
        if (res != null) entries.put(commandType, PENDING);
        return res;
    }

    public synchronized void put(BleCommandType cmd, Object response) {
        entries.put(cmd, response);
    }
}
