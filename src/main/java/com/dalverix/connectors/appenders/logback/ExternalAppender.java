/*
 * Sends Logback events to a remote log service without blocking the logging thread. start() builds
 * a LogClient, wraps it in a BufferedAppender, and puts a QueueAppender in front whose listener
 * hands queued messages to that buffer. append() turns each event into a LogMessage with level,
 * channel, time, host, MDC entries and text, and offers it to the queue. The queue, buffer, client
 * and proxy are built from the configured fields only in start(), so setters for those take effect
 * on the next start. stop() closes the pieces in the same order that data flows through them.
 */
package com.dalverix.connectors.appenders.logback;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.filter.LevelFilter;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Layout;
import ch.qos.logback.core.UnsynchronizedAppenderBase;

import com.dalverix.connectors.appenders.core.BlockingQueueFactory;
import com.dalverix.connectors.appenders.core.BufferedAppender;
import com.dalverix.connectors.appenders.core.LogClient;
import com.dalverix.connectors.appenders.core.LogMessage;
import com.dalverix.connectors.appenders.core.ProxyConfiguration;
import com.dalverix.connectors.appenders.core.QueueAppender;
import com.dalverix.connectors.appenders.core.QueueListener;
import com.dalverix.connectors.appenders.core.QueueListenerFactory;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.apache.commons.lang3.StringUtils;

public class ExternalAppender extends UnsynchronizedAppenderBase<ILoggingEvent> {
    /**
     * DateTimeFormatter is immutable, so one shared instance is fine in an appender whose append()
     * Logback does not synchronize.
     */
    private final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * System properties: the standard JVM HTTP proxy keys plus username and password keys.
     */
    private static final String PROPERTY_PROXY_HOST = "http.proxyHost";
    private static final String PROPERTY_PROXY_PORT = "http.proxyPort";
    private static final String PROPERTY_PROXY_USERNAME = "http.proxyUsername";
    private static final String PROPERTY_PROXY_PASSWORD = "http.proxyPassword";

    private QueueAppender asyncQueueAppender;
    private BufferedAppender bufferedAppender;

    private String logServiceUrl = "https://api.logservice.example/updates/status";

    /**
     *  Represents the "host" property in a log message context.
     */
    private String host;

     /**
     * Proxy host.
     */
    private String proxyHost;
    /**
     * Proxy port.
     */
    private Integer proxyPort;
    /**
     * Proxy username.
     */
    private String proxyUser;
    /**
     * Proxy password.
     */
    private String proxyPassword;
    /**
     * Represents the "channel" property in a log message.
     */
    private String channel;
    private Layout<ILoggingEvent> layout;

    /**
     * Read through the queue factory and used as the ArrayBlockingQueue capacity, which must be at
     * least 1.
     */
    private int queueSize = 100;
    /**
     * Passed both to the BufferedAppender and to each QueueListener, so the two share one
     * threshold.
     */
    private int bufferTimeThreshold = 1000;
    private int bufferMaxSize = 50;


    /**
     * The LevelFilter's effect depends on its onMatch and onMismatch settings, which this
     * constructor leaves as they are.
     */
    public ExternalAppender() {
        LevelFilter levelFilter = new LevelFilter();
        levelFilter.setLevel(Level.DEBUG);
        addFilter(levelFilter);
    }

    @Override
    public void start() {
        // Called first, so the appender counts as started while the queue is still being built;
        // the null check in append() covers that window.
        super.start();
        // getImplementationVersion() returns null when the jar manifest has no version, and the
        // agent string then ends in "null".
        String userAgent = "ExampleExternalAppender/" + getClass().getPackage().getImplementationVersion();
        LogClient logClient = new LogClient(logServiceUrl, userAgent, createProxyConfiguration());

        bufferedAppender = new BufferedAppender(logClient, bufferTimeThreshold, bufferMaxSize);

        // create() reads queueSize only when the QueueAppender calls it, not when this object is
        // built.
        final BlockingQueueFactory blockingQueueFactory = new BlockingQueueFactory() {

            @Override
            public BlockingQueue<LogMessage> create() {
                return new ArrayBlockingQueue<LogMessage>(queueSize);
            }

        };

        // Reads the bufferedAppender field when create() is called, so that field must be assigned
        // first, as it is just above.
        QueueListenerFactory queueListenerFactory = new QueueListenerFactory() {

            @Override
            public QueueListener create(QueueAppender queueAppender, BlockingQueue<LogMessage> queue) {
                return new QueueListener(queueAppender, queue, bufferedAppender, bufferTimeThreshold);
            }
        };
        asyncQueueAppender = new QueueAppender(blockingQueueFactory, queueListenerFactory);

        if (layout != null) {
            // The layout gets this appender's context before start(), so it can report status
            // through that context.
            if (layout.getContext() == null) {
                layout.setContext(getContext());
            }

            if (!layout.isStarted()) {
                layout.start();
            }
        }

        // A host set in the configuration wins; the local name is looked up only when the value is
        // null or empty.
        if (StringUtils.isEmpty(host)) {
            host = detectHostName();
        }
    }

    /**
     * Returns "UNKNOWN_LOCALHOST" when the local host name cannot be resolved, so messages always
     * carry some host value.
     */
    private String detectHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
        }
        return "UNKNOWN_LOCALHOST";
    }

    public void stop() {
        // The finally block still closes the queue, buffer and layout if super.stop() throws.
        try {
            super.stop();
        } finally {
            // The queue is closed before the buffer it feeds, and the null checks cover a stop()
            // with no earlier start().
            if (asyncQueueAppender != null) {
                asyncQueueAppender.close();
            }
            if (bufferedAppender != null) {
                bufferedAppender.close();
            }
            if (layout != null) {
                layout.stop();
            }
        }
    }

    @Override
    protected void append(ILoggingEvent event) {
        if (asyncQueueAppender != null) {
            LogMessage logMessage = createLogMessage(event);
            asyncQueueAppender.log(logMessage);
        }
    }

    private LogMessage createLogMessage(ILoggingEvent event) {
        LogMessage message = new LogMessage();
        message.setLevelName(event.getLevel().levelStr);
        message.setChannel(channel);
        // The timestamp is taken when the message is built, in the JVM default zone, not from the
        // event's own time.
        message.setDatetime(dateFormatter.format(LocalDateTime.now()));
        message.getContext().put("host", host);

        // MDC entries go in after "host", so an MDC key "host" replaces it: with host "web1" and
        // MDC host "web2", the message context holds "web2".
        for (Map.Entry<String, String> contextItem : event.getMDCPropertyMap().entrySet()) {
            message.getContext().put(contextItem.getKey(), contextItem.getValue());
        }

        // With a layout, the message text is the full layout output; without one, it is only the
        // formatted message.
        if (layout != null) {
            message.setMessage(layout.doLayout(event));
        } else {
            message.setMessage(event.getFormattedMessage());
        }
        return message;
    }

    private ProxyConfiguration createProxyConfiguration() {
        // Appender fields take priority, but only when the host is non-empty and the port is set;
        // a host without a port falls through to the system properties.
        if (StringUtils.isNotEmpty(proxyHost) && proxyPort != null) {
            ProxyConfiguration proxyConfiguration  = new ProxyConfiguration();
            proxyConfiguration.setHost(proxyHost);
            proxyConfiguration.setPort(proxyPort);
            proxyConfiguration.setUsername(proxyUser);
            proxyConfiguration.setPassword(proxyPassword);
            return proxyConfiguration;
        } else if (StringUtils.isNotBlank(System.getProperty(PROPERTY_PROXY_HOST)) &&
            StringUtils.isNotBlank(System.getProperty(PROPERTY_PROXY_PORT))) {
            ProxyConfiguration proxyConfiguration  = new ProxyConfiguration();
            proxyConfiguration.setHost(System.getProperty(PROPERTY_PROXY_HOST));
            // A non-numeric http.proxyPort makes Integer.valueOf throw a NumberFormatException out
            // of start().
            proxyConfiguration.setPort(Integer.valueOf(System.getProperty(PROPERTY_PROXY_PORT)));
            proxyConfiguration.setUsername(System.getProperty(PROPERTY_PROXY_USERNAME));
            proxyConfiguration.setPassword(System.getProperty(PROPERTY_PROXY_PASSWORD));
            return proxyConfiguration;
        }
        // A null result means no proxy configuration is passed to the LogClient.
        return null;
    }

    public String getLogServiceUrl() {
        return logServiceUrl;
    }

    public void setLogServiceUrl(String logServiceUrl) {
        this.logServiceUrl = logServiceUrl;
    }


    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getChannel() {
        return channel;
    }

    /**
     * Read for every message, so unlike the queue and proxy settings, a change here shows up
     * without a restart.
     */
    public void setChannel(String channel) {
        this.channel = channel;
    }

    public Layout<ILoggingEvent> getLayout() {
        return layout;
    }

    public void setLayout(Layout<ILoggingEvent> layout) {
        this.layout = layout;
    }

    public int getBufferTimeThreshold() {
        return bufferTimeThreshold;
    }

    public void setBufferTimeThreshold(int bufferTimeThreshold) {
        this.bufferTimeThreshold = bufferTimeThreshold;
    }

    public int getQueueSize() {
        return queueSize;
    }

    public void setQueueSize(int queueSize) {
        this.queueSize = queueSize;
    }

    public int getBufferMaxSize() {
        return bufferMaxSize;
    }

    public void setBufferMaxSize(int bufferMaxSize) {
        this.bufferMaxSize = bufferMaxSize;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public Integer getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(Integer proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getProxyUser() {
        return proxyUser;
    }

    public void setProxyUser(String proxyUser) {
        this.proxyUser = proxyUser;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

}
