package com.dalverix.connectors.appenders.core;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Takes the messages off the queue in order and appends each to the BufferedAppender, until the
 * QueueAppender is closed and the queue is empty.
 */
public class QueueListener implements Runnable {

    private final QueueAppender queueAppender;
    private final BlockingQueue<LogMessage> queue;
    private final BufferedAppender bufferedAppender;
    private final int bufferTimeThreshold; // in milliseconds

    public QueueListener(QueueAppender queueAppender, BlockingQueue<LogMessage> queue,
                         BufferedAppender bufferedAppender, int bufferTimeThreshold) {
        this.queueAppender = queueAppender;
        this.queue = queue;
        this.bufferedAppender = bufferedAppender;
        this.bufferTimeThreshold = bufferTimeThreshold;
    }

    @Override
    public void run() {
        // Waits at most bufferTimeThreshold ms at a time, so that it sees the close.
        while (!queueAppender.isClosed() || !queue.isEmpty()) {
            try {
                LogMessage message = queue.poll(bufferTimeThreshold, TimeUnit.MILLISECONDS);
                if (message != null) {
                    bufferedAppender.append(message);
                }
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
