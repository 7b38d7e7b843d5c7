package com.dalverix.connectors.appenders.core;

import java.util.concurrent.BlockingQueue;

/**
 * Queues messages for a QueueListener that runs on a daemon thread of its own, so that logging
 * never waits on the network.
 */
public class QueueAppender {

    private final BlockingQueue<LogMessage> queue;
    private final Thread listenerThread;
    private volatile boolean closed;

    public QueueAppender(BlockingQueueFactory blockingQueueFactory, QueueListenerFactory queueListenerFactory) {
        queue = blockingQueueFactory.create();
        listenerThread = new Thread(queueListenerFactory.create(this, queue), "QueueListener");
        listenerThread.setDaemon(true);
        listenerThread.start();
    }

    /**
     * Does not block: a message that finds the queue full is dropped.
     */
    public void log(LogMessage message) {
        queue.offer(message);
    }

    boolean isClosed() {
        return closed;
    }

    /**
     * Returns once the listener has handed on every message queued before the close.
     */
    public void close() {
        closed = true;
        try {
            listenerThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
