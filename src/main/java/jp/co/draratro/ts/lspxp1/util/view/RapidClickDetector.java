package jp.co.draratro.ts.lspxp1.util.view;

/**
 * Class used to detect too many touch events in a given window (e.g. excessive
 * number of clicks a user attempts on a button in a short time).
 */
public class RapidClickDetector {

    /*
     * Limit the number of times a button can be clicked rapidly in a specified
     * time limit
     */
    public int windowMillis = 300;
    public int maxClicks = 10;

    // Window variables
    private long windowStart;
    private int clickCount;

    /**
     * Informs the detector a click has been received.
     *
     * @return true when more than maxClicks clicks came in quick succession
     */
    public boolean isRapidClick() {
        // Sort out first click
        if (windowStart == 0) {
            windowStart = System.currentTimeMillis();
        }
        // Each quick click restarts the window from itself, so the limit is on gaps between
        // clicks, not total time.
        if (System.currentTimeMillis() - windowStart < windowMillis) {
            // A potentially rapid click. Extend the window
            windowStart = System.currentTimeMillis();
            clickCount++;
            // If we have reached the rapid click limit...
            if (clickCount > maxClicks) {
                clickCount = 0;
                return true;
            }
        } else {

            // Clicks were slow, so reset the window
            clickCount = 0;
            // A slow click is not counted; the next click opens a new window.
            windowStart = 0;
        }
        return false;
    }

}
