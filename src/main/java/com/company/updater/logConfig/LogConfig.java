/*
 * Adds a UTF-8 file appender named FILE to the root logback logger at runtime, writing to the logs
 * file under the home path. Any output already configured stays in place; this only adds to it.
 */
package com.company.updater.logConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logback set up in code: the console always, and with a home path also
 * &lt;home&gt;logs/ComProxyUpdater.log.
 */
public class LogConfig {

    private static final String LOG_FILE_NAME = "logs" + File.separator + "ComProxyUpdater.log";

    public static void configureLogger(String homePath) {
        // Without a home path nothing is added.
        if (homePath == null) {
            return;
        }
        // The cast works only when slf4j is bound to logback; any other binding throws
        // ClassCastException.
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();

        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(context);
        encoder.setPattern("%d{yyyy-MM-dd HH:mm:ss.SSS} [%thread] %-5level %logger{36} - %msg%n");
        encoder.setCharset(StandardCharsets.UTF_8);
        // Encoder and appender must each be started before use; logback does not write through an
        // appender that was never started.
        encoder.start();

        FileAppender<ILoggingEvent> fileAppender = new FileAppender<>();
        fileAppender.setContext(context);
        fileAppender.setName("FILE");
        // homePath must end with a separator because the name is appended directly: "/opt/home/"
        // gives /opt/home/logs/ComProxyUpdater.log.
        fileAppender.setFile(homePath + LOG_FILE_NAME);
        fileAppender.setEncoder(encoder);
        fileAppender.start();

        // Each call adds another appender, so two calls write every line twice.
        context.getLogger(Logger.ROOT_LOGGER_NAME).addAppender(fileAppender);
    }
}
