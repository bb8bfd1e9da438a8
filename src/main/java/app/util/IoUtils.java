package app.util;

import java.io.Closeable;
import java.io.IOException;

public abstract class IoUtils {

    /**
     * Closes the stream, socket or reader if it is not null; a failure to close is ignored.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
