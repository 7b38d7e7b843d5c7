/*
 * Collects log messages in memory and hands them to a LogClient in batches. A batch is sent when
 * it reaches its maximum size, or when a timer started at the batch's first message fires. Closing
 * sends whatever remains. The append and flush methods lock the same instance, so the timer thread
 * and callers never send or clear the buffer at the same time.
 */
package com.dalverix.connectors.appenders.core;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class BufferedAppender {

    private final LogClient logClient;
    private ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
    private ScheduledFuture currentSchedule;
    private final List<LogMessage> buffer;
    private final int bufferTimeThreshold; // in milliseconds
    private final int bufferMaxSize;

    public BufferedAppender(LogClient logClient, int bufferTimeThreshold, int bufferMaxSize) {
        this.logClient = logClient;
        this.bufferTimeThreshold = bufferTimeThreshold;
        this.bufferMaxSize = bufferMaxSize;
        buffer = new ArrayList<>(bufferMaxSize);
    }

    synchronized void append(LogMessage message) {
        // The timer starts only when a new batch begins, so the delay counts from the batch's
        // first message, not the latest one.
        if (buffer.isEmpty()) {
            scheduleFlush();
        }

        buffer.add(message);
        // A non-forced flush sends only when the size exactly equals bufferMaxSize; with a maximum
        // of 3, the third append sends and clears the batch.
        flush(false);
    }

    public void close() {
        if(!executor.isShutdown()) {
            executor.shutdownNow();
        }
        flush(true);
    }

    private synchronized void flush(boolean force) {
        if (buffer.isEmpty() || (buffer.size() != bufferMaxSize && !force)) {
            return;
        }
        logClient.sendLogMessages(buffer);
        buffer.clear();
    }


    private void scheduleFlush() {
        if (currentSchedule != null && !currentSchedule.isDone()) {
            currentSchedule.cancel(true);
        }
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newScheduledThreadPool(1);
        }

        // When the timer fires, the flush is forced, so a partial batch is sent once
        // bufferTimeThreshold milliseconds have passed.
        currentSchedule = executor.schedule(new Runnable() {
            @Override
            public void run() {
                flush(true);
            }
        }, bufferTimeThreshold, TimeUnit.MILLISECONDS);
    }
}
