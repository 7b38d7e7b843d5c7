// The host's part, as an application does it: logs each argument as one INFO event through SLF4J
// and Logback, whose logback.xml beside this file sends them through ExternalAppender, then stops
// the LoggerContext so that the appender sends what it holds.

import ch.qos.logback.classic.LoggerContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Example {

    public static void main(String[] args) {
        Logger logger = LoggerFactory.getLogger(Example.class);
        for (String arg : args) {
            logger.info(arg);
        }
        ((LoggerContext) LoggerFactory.getILoggerFactory()).stop();
    }
}
