package jp.co.draratro.ts.lspxp1.util.view;

/**
 * Holds a focus id, the allowed directions and a callback for directional navigation.
 */
public class DirectionalNavigator {

    @SuppressWarnings("unused")
    private final Direction[] directions;

    @SuppressWarnings("unused")
    private final NavigationCallback callback;

    @SuppressWarnings("unused")
    private int currentIndex = 0;

    @SuppressWarnings("unused")
    private final int focusId;

    public DirectionalNavigator(
            int focusId,
            Direction[] directions,
            NavigationCallback callback) {
        this.focusId = focusId;
        // The array is copied, so later changes to the caller's array do not affect this
        // navigator; a null array throws here.
        this.directions = directions.clone();
        this.callback = callback;
    }
}
