/*
 * Runs a Runnable once after a delay, optionally followed by a completion Runnable, and returns a
 * handle that can cancel it. Each call gets its own one-thread executor, which is shut down at
 * once.
 */
package app.util;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class DelayedRunner {

    public static DelayedRunner.DelayedTask scheduleDelayed(long delayMsec, final Runnable task) {
        return scheduleDelayedWithCallback(delayMsec, task, null);
    }


    /**
     * onComplete runs on the same thread only after task returns normally; if task throws,
     * onComplete is skipped and the exception stays in the future.
     */
    public static DelayedRunner.DelayedTask scheduleDelayedWithCallback(long delayMsec, final Runnable task, final Runnable onComplete) {
        final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
        // A cancelled task leaves the queue at once, rather than staying until its delay ends.
        executor.setRemoveOnCancelPolicy(true);

        final Runnable runAndCleanUp = new Runnable() {
            @Override
            public void run() {
                task.run();

                if (onComplete != null) {
                    onComplete.run();
                }
            }
        };

        ScheduledFuture<?> future = executor.schedule(
            runAndCleanUp,
            delayMsec,
            TimeUnit.MILLISECONDS
        );
        // The executor is shut down at once: the scheduled task still runs, and its thread ends
        // after it.
        executor.shutdown();

        return new DelayedRunner.DelayedTask(future);
    }

    // CLASS //

    private abstract static class FutureHolder {

        protected final Future future;

        private FutureHolder(Future future) {
            this.future = future;
        }


        public void cancel() {
            // Cancelling before the delay ends stops the task and onComplete from running; true
            // interrupts a task that is already running.
            future.cancel(true);
        }
    }


    public static class DelayedTask extends FutureHolder {

        private DelayedTask(ScheduledFuture future) {
            super(future);
        }
    }
}
