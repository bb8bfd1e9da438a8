package common;

import android.support.v4.app.Fragment;

/**
 * A fragment HomeFragment looks up by its class name after a restore, to hand it its listener
 * again.
 */
public class RestorableFragment extends Fragment {

    /** Callbacks of the fragment to its host. */
    public interface Listener {
    }
}
