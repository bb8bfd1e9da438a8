/*
 * A process-wide singleton that adds elapsed time to registered entries on one background Timer
 * and calls an entry's listener each time its timeout has accumulated. Callers register entries
 * and then call start(), which zeroes every entry, picks a tick period from the smallest timeout
 * and schedules a repeating task. Registration, suspension, resets and every tick run under the
 * same monitor object, so they never interleave. While suspended, the tick skips enabled entries
 * and only disabled ones keep counting.
 */
package app.ble;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.EventListener;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class AutoDisconnectTimer {
    private static AutoDisconnectTimer instance = new AutoDisconnectTimer();
    /**
     * Guards entries and suspended. The TimerTask takes this same lock, so a tick never runs while
     * register, unregister or setSuspended is changing state.
     */
    private final Object monitor = new Object();
    private Timer timer;
    private ArrayList<AutoDisconnectEntry> entries;
    private boolean suspended;

    private AutoDisconnectTimer() {
        this.entries = new ArrayList();
        this.suspended = false;
    }

    /**
     * Starts at 1000 ms, lowers it to the smallest registered timeout and then divides by three.
     * Entries of 5000 and 600 ms give 600 / 3 = 200 ms; with no entries the period is 1000 / 3 =
     * 333 ms.
     */
    private int computeInterval() {
        int interval = 1000;
        try {
            // If the list changes during iteration, the ConcurrentModificationException is
            // swallowed and the minimum found so far is used.
            Iterator iterator = this.entries.iterator();

            while(iterator.hasNext()) {
                AutoDisconnectTimer.AutoDisconnectEntry entry = (AutoDisconnectTimer.AutoDisconnectEntry)iterator.next();
                interval = Math.min(interval, entry.getInterval());
            }
        } catch (ConcurrentModificationException e) {
        }

        // drift (timer interval/3)
        interval /= 3;

        return interval;
    }

    /**
     * Zeroes every entry, enabled or not. start() calls this so that counting begins when the
     * timer is scheduled.
     */
    private void resetAll() {
        try {
            Iterator iterator = this.entries.iterator();

            while(iterator.hasNext()) {
                AutoDisconnectTimer.AutoDisconnectEntry entry = (AutoDisconnectTimer.AutoDisconnectEntry)iterator.next();
                entry.reset();
            }
        } catch (ConcurrentModificationException e) {
        }

    }

    /**
     * Runs only from the TimerTask with the monitor held. interval is the period fixed when
     * start() ran, so entries registered later still count in that step until start() is called
     * again.
     */
    private void tick(int interval) {
        try {
            Iterator iterator = this.entries.iterator();

            while(true) {
                AutoDisconnectTimer.AutoDisconnectEntry entry;
                // Skips forward past every entry that is enabled while the timer is suspended. The
                // method returns once the iterator is exhausted.
                do {
                    if (!iterator.hasNext()) {
                        return;
                    }

                    entry = (AutoDisconnectTimer.AutoDisconnectEntry)iterator.next();
                } while(this.suspended && entry.isEnabled());

                // An entry is ticked only while its timedOut flag is false.
                if (!entry.timedOut) {
                    entry.tick(interval);
                }
            }
        } catch (ConcurrentModificationException e) {
        }
    }

    public static AutoDisconnectTimer getInstance() {
        return instance;
    }

    private boolean isRunning() {
        return this.timer != null;
    }

    /**
     * Duplicates are ignored by contains(), which uses equals; AutoDisconnectEntry does not
     * override it, so this is an identity check. The entry starts counting from its current
     * elapsed value on the next tick. It returns this so that calls can be chained.
     */
    public AutoDisconnectTimer register(AutoDisconnectTimer.AutoDisconnectEntry entry) {
        synchronized(this.monitor) {
            if (!this.entries.contains(entry)) {
                this.entries.add(entry);
            }

            return this;
        }
    }

    public boolean isRegistered(AutoDisconnectTimer.AutoDisconnectEntry entry) {
        synchronized(this.monitor) {
            return this.entries.contains(entry);
        }
    }

    public boolean isSuspended() {
        synchronized(this.monitor) {
            return this.suspended;
        }
    }

    public void setSuspended(boolean suspended) {
        synchronized(this.monitor) {
            this.suspended = suspended;
        }
    }

    /**
     * Zeroes only the enabled entries, leaving disabled ones partway through their count.
     */
    void resetConnected() {
        synchronized(this.monitor) {
            try {
                Iterator iterator = this.entries.iterator();

                while(iterator.hasNext()) {
                    AutoDisconnectEntry entry = (AutoDisconnectEntry)iterator.next();
                    if (entry.isEnabled()) {
                        entry.reset();
                    }
                }
            } catch (ConcurrentModificationException e) {
            }
        }

    }

    public AutoDisconnectTimer unregister(AutoDisconnectTimer.AutoDisconnectEntry entry) {
        synchronized(this.monitor) {
            this.entries.remove(entry);
            return this;
        }
    }

    /**
     * Stops any previous Timer first, so that only one "auto_disconnect" thread ticks at a time.
     * The first tick comes one interval after scheduling.
     */
    public void start() {
        synchronized(this.monitor) {
            if (this.isRunning()) {
                this.stop();
            }

            this.resetAll();

            final int interval = this.computeInterval();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    // The tick takes the same monitor as the public methods, which serializes it
                    // with them.
                    synchronized(monitor) {
                        AutoDisconnectTimer.this.tick(interval);
                    }
                }
            };
            this.timer = new Timer("auto_disconnect");
            this.timer.schedule(task, (long)interval, (long)interval);
        }
    }

    /**
     * Cancels the timer thread. Entries keep their elapsed values until the next start() resets
     * them.
     */
    public void stop() {
        synchronized(this.monitor) {
            if (this.timer != null) {
                this.timer.cancel();
                this.timer = null;
            }

        }
    }

    /**
     * onTimeout runs on the timer thread while the monitor is held.
     */
    public interface TimeoutListener extends EventListener {
        void onTimeout();
    }

    /**
     * Counts elapsed milliseconds toward timeoutMs. When the count reaches the timeout, the
     * listener is called and the count goes back to zero, so the entry fires again after every
     * further timeout while it stays registered.
     */
    public static class AutoDisconnectEntry {
        private int elapsed;
        private int timeoutMs;
        private boolean timedOut;
        private AutoDisconnectTimer.TimeoutListener listener;
        private boolean enabled;

        public AutoDisconnectEntry(int timeoutMs, AutoDisconnectTimer.TimeoutListener listener) {
            this.elapsed = 0;
            this.timedOut = false;
            this.enabled = true;
            this.timeoutMs = timeoutMs;
            this.listener = listener;
        }

        private boolean isExpired() {
            return this.elapsed >= this.timeoutMs;
        }

        public void reset() {
            this.elapsed = 0;
        }

        /**
         * Returns true when this delta reached the timeout. With a timeout of 600 and a delta of
         * 200, elapsed goes 200, 400, 600: the third call fires the listener and leaves elapsed at
         * 0.
         */
        boolean tick(int delta) {
            this.elapsed += delta;
            if (this.isExpired()) {
                if (this.listener != null) {
                    this.listener.onTimeout();
                }

                this.reset();
                return true;
            } else {
                return false;
            }
        }

        /**
         * Adds a full timeout, so the next tick of any positive delta reaches the limit and fires.
         */
        public void advance() {
            this.elapsed += this.timeoutMs;
        }

        int getInterval() {
            return this.timeoutMs;
        }

        boolean isEnabled() {
            return this.enabled;
        }

        public AutoDisconnectTimer.AutoDisconnectEntry setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }
    }
}
