/*
 * Builds the Runnable listener that drains a QueueAppender's queue.
 */
package com.dalverix.connectors.appenders.core;

import java.util.concurrent.BlockingQueue;

public interface QueueListenerFactory {

    QueueListener create(QueueAppender queueAppender, BlockingQueue<LogMessage> queue);
}
