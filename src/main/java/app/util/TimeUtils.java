package app.util;

public abstract class TimeUtils {

    /**
     * Measures the time spent in polling loops: each lap returns the milliseconds since the
     * previous lap (the first since the timer was made), so a loop can add the laps up to a budget.
     */
    public static class PollTimer {
        private long last = System.nanoTime();

        public int lapMillis() {
            int lap = (int) ((System.nanoTime() - last) / 1000000L);
            // Only whole milliseconds are taken off, so fractions add up over the laps.
            last += lap * 1000000L;
            return lap;
        }
    }
}
