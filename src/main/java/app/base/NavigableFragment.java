package app.base;

import android.support.v4.app.Fragment;

/**
 * A screen that can put another screen in its place (on the back stack).
 */
public interface NavigableFragment {
    void replaceFragment(Fragment fragment);
}
