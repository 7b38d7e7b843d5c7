/*
 * Lets the caller choose the queue that carries log messages to the listener.
 */
package com.dalverix.connectors.appenders.core;

import java.util.concurrent.BlockingQueue;

public interface BlockingQueueFactory {

    BlockingQueue<LogMessage> create();
}
