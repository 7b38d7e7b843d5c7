/*
 * Runs ExternalAppender end to end. Each test builds a fresh LoggerContext from inline XML through
 * start, logs some events, and stops the context to make it send. It then reads the POSTs that the
 * in-process service or proxy recorded into blocking queues. startServers opens both servers
 * before each test, and stopAll stops the latest context and both servers after it.
 */
package com.dalverix.connectors.appenders.logback;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.slf4j.MDC;

/**
 * Runs ExternalAppender in Logback, configured by Joran as a logback.xml would, against a log
 * service and an HTTP proxy that are small servers inside this test.
 */
public class ExternalAppenderTest {

    /**
     * One recorded exchange; records() parses the body as a JSON object and returns its "records"
     * array, throwing if the body has another shape.
     */
    record Request(String uri, Headers headers, String body) {
        JsonArray records() {
            return JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("records");
        }
    }

    /**
     * Unbounded queues, so the server handlers never block on add; the tests use poll, which
     * returns null when nothing was recorded, and that is what the assertNull checks rely on.
     */
    private final BlockingQueue<Request> serviceRequests = new LinkedBlockingQueue<>();
    private final BlockingQueue<Request> proxyRequests = new LinkedBlockingQueue<>();
    private HttpServer service;
    private HttpServer proxy;
    /**
     * Replaced on each call to start; stopAll stops only the latest, so a test that calls start
     * twice must stop the first context itself.
     */
    private LoggerContext context;

    @Before
    public void startServers() throws IOException {
        // No authorization is given, so the service records every request it gets.
        service = serve(serviceRequests, null);
        // "Basic dTpw" is user "u" with password "p".
        proxy = serve(proxyRequests, "Basic dTpw");
    }

    @After
    public void stopAll() {
        // Null when a test fails before calling start.
        if (context != null) {
            context.stop();
        }
        // A delay of 0 stops the server without waiting for open exchanges.
        service.stop(0);
        proxy.stop(0);
    }

    @Test
    public void shipsEventsThroughLayoutAndStopsIt() throws Exception {
        // With this layout the message field carries the layout's output, level first, rather than
        // the bare message.
        Logger logger = start("<host>web-1</host><channel>app</channel>"
                + "<layout class='ch.qos.logback.classic.PatternLayout'><pattern>%level %msg</pattern></layout>");
        // The name EXT matches the appender name in start's XML.
        ExternalAppender appender = (ExternalAppender) context.getLogger(Logger.ROOT_LOGGER_NAME).getAppender("EXT");
        // The MDC entry is set only for the first event, so only that record's context gains
        // "user", after the configured host.
        MDC.put("user", "alice");
        logger.info("hello {} \u2603", "alice");
        MDC.clear();
        // DEBUG passes because start sets the root level to DEBUG.
        logger.debug("bye");
        // Both events must go out in the single request polled below, without a timeout.
        context.stop();

        Request request = serviceRequests.poll();
        assertEquals("application/json", request.headers().getFirst("Content-type"));
        assertTrue(request.headers().getFirst("User-Agent").startsWith("ExampleExternalAppender/"));
        JsonArray records = request.records();
        assertEquals(2, records.size());
        JsonObject first = records.get(0).getAsJsonObject();
        assertEquals("INFO", first.get("level_name").getAsString());
        assertEquals("app", first.get("channel").getAsString());
        // Checks only the shape yyyy-MM-dd HH:mm:ss.SSS, not the time itself.
        assertTrue(first.get("datetime").getAsString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}"));
        assertEquals("{\"host\":\"web-1\",\"user\":\"alice\"}", first.get("context").toString());
        assertEquals("INFO hello alice \u2603", first.get("message").getAsString());
        JsonObject second = records.get(1).getAsJsonObject();
        assertEquals("DEBUG", second.get("level_name").getAsString());
        assertEquals("{\"host\":\"web-1\"}", second.get("context").toString());
        // Two events made one POST, not two.
        assertNull(serviceRequests.poll());
        // Stopping the context also stopped the layout.
        assertFalse(appender.getLayout().isStarted());
    }

    @Test
    public void fallsBackToLocalHostNameAndFormattedMessage() throws Exception {
        // Empty properties means no host and no layout: host comes from the local machine, and "a
        // {}" with 1 is sent as "a 1".
        start("").info("a {}", 1);
        context.stop();

        JsonObject record = serviceRequests.poll().records().get(0).getAsJsonObject();
        assertEquals(InetAddress.getLocalHost().getHostName(), record.getAsJsonObject("context").get("host").getAsString());
        assertEquals("a 1", record.get("message").getAsString());
    }

    @Test
    public void stopDeliversEverythingQueuedBeforeIt() throws Exception {
        Logger logger = start("");
        // Batching isn't asserted, so records are counted across all requests.
        for (int i = 0; i < 100; i++) {
            logger.info("message {}", i);
        }
        context.stop();

        int delivered = 0;
        for (Request request : serviceRequests) {
            delivered += request.records().size();
        }
        assertEquals(100, delivered);
    }

    @Test
    public void stampsEventsLoggedFromManyThreadsAtOnce() throws Exception {
        // 8 threads times 20000 gives 160000 events; a queue of that size holds them all even if
        // the listener takes none meanwhile.
        Logger logger = start("<queueSize>160000</queueSize><bufferMaxSize>1000</bufferMaxSize>");
        Thread[] threads = new Thread[8];
        for (int t = 0; t < threads.length; t++) {
            String thread = String.valueOf(t);
            threads[t] = new Thread(() -> {
                for (int i = 0; i < 20000; i++) {
                    logger.info(thread);
                }
            });
            threads[t].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        context.stop();

        // Each thread's events are queued in order, so their stamps never go back.
        String[] last = new String[threads.length];
        int delivered = 0;
        for (Request request : serviceRequests) {
            for (JsonElement record : request.records()) {
                // Each thread logs its own index, so the message picks the slot in last.
                int thread = record.getAsJsonObject().get("message").getAsInt();
                String datetime = record.getAsJsonObject().get("datetime").getAsString();
                // The fixed-width, zero-padded stamp makes string order match time order; equal
                // stamps pass through the <= 0.
                assertTrue(last[thread] + " then " + datetime, last[thread] == null || last[thread].compareTo(datetime) <= 0);
                last[thread] = datetime;
                delivered++;
            }
        }
        assertEquals(160000, delivered);
    }

    @Test
    public void sendsFullBatchAtOnceAndSmallerBatchAfterThreshold() throws Exception {
        // A batch is sent when it reaches 2 events or when 1500 ms have passed.
        Logger logger = start("<bufferMaxSize>2</bufferMaxSize><bufferTimeThreshold>1500</bufferTimeThreshold>");
        logger.info("one");
        logger.info("two");
        // Two events fill the batch, so it must arrive within 1000 ms, before the 1500 ms
        // threshold.
        assertEquals(2, serviceRequests.poll(1000, TimeUnit.MILLISECONDS).records().size());

        logger.info("three");
        // A lone event is not sent within 700 ms; the next 3000 ms covers the threshold with
        // slack.
        assertNull(serviceRequests.poll(700, TimeUnit.MILLISECONDS));
        assertEquals(1, serviceRequests.poll(3000, TimeUnit.MILLISECONDS).records().size());
    }

    @Test
    public void postsThroughConfiguredProxyAnsweringItsChallenge() throws Exception {
        // The proxy first answers 407, so delivery needs the configured user and password.
        start("<proxyHost>127.0.0.1</proxyHost><proxyPort>" + proxy.getAddress().getPort() + "</proxyPort>"
                + "<proxyUser>u</proxyUser><proxyPassword>p</proxyPassword>").info("via proxy");
        context.stop();

        // A request through an HTTP proxy names the absolute URL, so the proxy sees the service
        // URL.
        assertEquals(serviceUrl(), proxyRequests.poll().uri());
        // The proxy server doesn't forward, so the service receives nothing.
        assertNull(serviceRequests.poll());
    }

    @Test
    public void fallsBackToJvmProxyPropertiesThenToDirect() throws Exception {
        // With no proxy in the appender config, the standard JVM http.proxy* properties are
        // expected to route the request.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(proxy.getAddress().getPort()));
        System.setProperty("http.proxyUsername", "u");
        System.setProperty("http.proxyPassword", "p");
        try {
            start("").info("via properties");
            context.stop();
        } finally {
            // Cleared in finally so a failure can't leak the proxy into later tests.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            System.clearProperty("http.proxyUsername");
            System.clearProperty("http.proxyPassword");
        }
        assertEquals(serviceUrl(), proxyRequests.poll().uri());

        // A proxyHost without a proxyPort, and with the properties cleared, leads to a direct
        // POST, as the next asserts show.
        start("<proxyHost>127.0.0.1</proxyHost>").info("direct");
        context.stop();
        assertEquals("direct", serviceRequests.poll().records().get(0).getAsJsonObject().get("message").getAsString());
        assertNull(proxyRequests.poll());
    }

    private Logger start(String properties) throws Exception {
        // A fresh context per call, so no appender or state carries over from an earlier start.
        context = new LoggerContext();
        // As SLF4J sets up the context it binds, so that events carry the MDC.
        context.setMDCAdapter(MDC.getMDCAdapter());
        JoranConfigurator configurator = new JoranConfigurator();
        configurator.setContext(context);
        // properties is spliced in as extra child elements of the appender; logServiceUrl always
        // points at the local service.
        String xml = "<configuration><appender name='EXT' class='" + ExternalAppender.class.getName() + "'>"
                + "<logServiceUrl>" + serviceUrl() + "</logServiceUrl>" + properties + "</appender>"
                + "<root level='DEBUG'><appender-ref ref='EXT'/></root></configuration>";
        configurator.doConfigure(new ByteArrayInputStream(xml.getBytes(UTF_8)));
        // The "test" logger has no appender of its own and inherits EXT from root.
        return context.getLogger("test");
    }

    private String serviceUrl() {
        // The port is read from the bound server because it was chosen at bind time.
        return "http://127.0.0.1:" + service.getAddress().getPort() + "/updates/status";
    }

    /**
     * Records each POST it accepts; with a proxyAuthorization it first asks for it, as a proxy does.
     */
    private static HttpServer serve(BlockingQueue<Request> requests, String proxyAuthorization) throws IOException {
        // Port 0 lets the system pick a free port; backlog 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The body is read in both branches, before any response is sent.
            String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            // Only an exact header match passes; otherwise the 407 challenge goes out and the
            // request is not recorded, so only the authorized retry shows up.
            if (proxyAuthorization != null
                    && !proxyAuthorization.equals(exchange.getRequestHeaders().getFirst("Proxy-Authorization"))) {
                exchange.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"test\"");
                // -1 means a response with no body.
                exchange.sendResponseHeaders(407, -1);
            } else {
                requests.add(new Request(exchange.getRequestURI().toString(), exchange.getRequestHeaders(), body));
                exchange.sendResponseHeaders(200, -1);
            }
            // Closing ends the exchange so that the client's call returns.
            exchange.close();
        });
        server.start();
        return server;
    }
}
