/*
 * Handles completion of one transport send. On error it fails the caller's callback; for an
 * ordinary send it completes at once. For a send made within two seconds of startup, it first
 * starts a SendTask on a new thread and blocks this thread for up to two seconds on a latch before
 * completing.
 */
package crash.report.transport;

import runners.SendTask;

import reports.CrashReport;
import reports.ExecutorHolder;

import callbacks.ReportCallback;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import events.TaskListener;

public final class ReportSendCallback implements TaskListener {
    public final ReportRateLimiter sender;
    public final ReportCallback callback;
    public final boolean recentlySent;
    public final CrashReport report;

    public ReportSendCallback(ReportRateLimiter sender, ReportCallback callback, boolean recentlySent, CrashReport report) {
        this.sender = sender;
        this.callback = callback;
        this.recentlySent = recentlySent;
        this.report = report;
    }

    @Override
    public final void onComplete(Exception exception) {
        ReportRateLimiter rateLimiter = this.sender;
        rateLimiter.getClass();
        ReportCallback cb = this.callback;
        if (exception != null) {
            cb.fail(exception);
            return;
        }
        boolean recent = this.recentlySent;
        CrashReport payload = this.report;
        // A send that was not flagged recent completes immediately with the same report.
        if (!recent) {
            cb.complete(payload);
            return;
        }
        CountDownLatch latch = new CountDownLatch(1);
        // SendTask receives the limiter, 10 and the latch. Completion does not wait past the
        // timeout, because the await result is ignored and complete runs either way.
        new Thread(new SendTask(rateLimiter, 10, latch)).start();
        TimeUnit unit = TimeUnit.SECONDS;
        ExecutorService executor = ExecutorHolder.executor;
        boolean interrupted = false;
        try {
            // Wait up to two seconds for the latch, carrying on through interrupts.
            long nanos = unit.toNanos(2L);
            long deadline = System.nanoTime() + nanos;
            while (true) {
                try {
                    latch.await(nanos, TimeUnit.NANOSECONDS);
                    break;
                } catch (InterruptedException e) {
                    interrupted = true;
                    // The remaining time is recomputed from a fixed deadline, so repeated
                    // interrupts never stretch the total wait beyond two seconds.
                    nanos = deadline - System.nanoTime();
                }
            }
            // The interrupt status is restored after the wait, so code further up the stack still
            // sees it.
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
            cb.complete(payload);
        } catch (Throwable t) {
            // The interrupt status is also restored on the exception path before the throwable is
            // rethrown.
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
            throw t;
        }
    }
}
