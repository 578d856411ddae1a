/*
 * Shuts down an ExecutorService and blocks until it terminates. ForkJoinPool.commonPool() is left
 * untouched, and an executor that has already terminated returns at once.
 */
package com.example.myapplication;

public final class RouteOperation$$ExternalSyntheticAutoCloseableForwarder1 {
    public static void close(java.util.concurrent.ExecutorService forwardingLocal) {
        if (forwardingLocal == java.util.concurrent.ForkJoinPool.commonPool()) {
            return;
        }
        boolean terminated = forwardingLocal.isTerminated();
        if (!terminated) {
            forwardingLocal.shutdown();
            boolean interrupted = false;
            while (!terminated) {
                try {
                    // Waits in one-day slices until termination. The first interrupt escalates to
                    // shutdownNow and later interrupts are ignored. The thread's interrupt flag is
                    // set again once the wait ends.
                    terminated = forwardingLocal.awaitTermination(1L, java.util.concurrent.TimeUnit.DAYS);
                } catch (java.lang.InterruptedException e) {
                    if (!interrupted) {
                        forwardingLocal.shutdownNow();
                        interrupted = true;
                    }
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
