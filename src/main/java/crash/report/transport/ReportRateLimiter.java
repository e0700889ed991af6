/*
 * Sends crash reports as highest-priority encoded events through a transport and tracks a
 * token-style counter against a bounded queue. The queue capacity is config.capacity truncated to
 * an int, and a single-thread executor works over that queue. sendReport records whether it runs
 * within two seconds of construction, and ReportSendCallback uses that to decide whether to wait
 * before completing.
 */
package crash.report.transport;

import support.ReportEncoder;

import core.ReportTransport;
import core.EventPayload;

import android.os.SystemClock;
import android.util.Log;

import config.ReportConfig;

import callbacks.ReportCallback;

import events.EncodedEvent;
import events.Priority;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import reports.CrashReport;

public final class ReportRateLimiter {
    public final double maxTokens;
    public final double refillRate;
    public final long refillIntervalMillis;
    public final ReportTransport transport;
    public final ReportEncoder encoder;
    public final long creationTimeMillis;
    public final int queueCapacity;
    public final ArrayBlockingQueue queue;
    public final ThreadPoolExecutor executor;
    public int availableTokens;
    public long lastRefillMillis;

    public ReportRateLimiter(ReportTransport transport, ReportConfig config, ReportEncoder encoder) {
        // The local named rate actually holds config.capacity, which becomes maxTokens and the
        // queue size.
        double rate = config.capacity;
        // Seconds are converted to milliseconds, so 60 becomes 60000. The value must be positive
        // because computeAvailableTokens divides by it.
        long interval = config.intervalSeconds * 1000L;
        this.maxTokens = rate;
        this.refillRate = config.rate;
        this.refillIntervalMillis = interval;
        this.transport = transport;
        this.encoder = encoder;
        this.creationTimeMillis = SystemClock.elapsedRealtime();
        int capacity = (int) maxTokens;
        this.queueCapacity = capacity;
        this.queue = new ArrayBlockingQueue(capacity);
        this.executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, this.queue);
        this.availableTokens = 0;
        this.lastRefillMillis = 0L;
    }

    public final int computeAvailableTokens() {
        // The first call stamps the current time, so it starts with zero elapsed intervals.
        if (lastRefillMillis == 0L) {
            lastRefillMillis = System.currentTimeMillis();
        }
        long elapsed = System.currentTimeMillis() - lastRefillMillis;
        // This counts whole intervals since the count last changed. For example, 150000 ms elapsed
        // with a 60000 ms interval gives 2.
        int refills = (int) (elapsed / refillIntervalMillis);
        int queueSize = queue.size();
        int capacity = queueCapacity;
        int tokens;
        // A full queue raises the count (capped at 100), otherwise it drains towards zero.
        if (queueSize == capacity) {
            int sum = availableTokens + refills;
            tokens = Math.min(100, sum);
        } else {
            int diff = availableTokens - refills;
            tokens = Math.max(0, diff);
        }
        // The timestamp moves only when the count changes, so partial intervals keep building up
        // while it stays the same.
        if (availableTokens != tokens) {
            availableTokens = tokens;
            lastRefillMillis = System.currentTimeMillis();
        }
        return tokens;
    }

    public final void sendReport(CrashReport report, ReportCallback callback) {
        String msg = "Sending report through Google DataTransport: " + report.reportId;
        if (Log.isLoggable("FirebaseCrashlytics", 3)) {
            Log.d("FirebaseCrashlytics", msg, null);
        }
        long elapsed = SystemClock.elapsedRealtime();
        // recent is true for sends within 2000 ms of construction. elapsedRealtime is unaffected
        // by wall-clock changes.
        boolean recent = elapsed - this.creationTimeMillis < 2000L;
        Priority priority = Priority.HIGHEST;
        EventPayload payload = report.payload;
        EncodedEvent event = new EncodedEvent(payload, priority);
        ReportSendCallback sender = new ReportSendCallback(this, callback, recent, report);
        this.transport.send(event, sender);
    }
}
