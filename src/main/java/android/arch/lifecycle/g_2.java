package android.arch.lifecycle;

/**
 * Remnant called by HomeFragment with a restored fragment; it takes the fragment and does nothing.
 */
public final class g_2 {

    public static void a(Object fragment) {
    }
}
