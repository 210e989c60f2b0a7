package com.jalvoro.javaclient;

import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppLogger {

    private Logger logger ;

    /**
     * Any failure while setting up is swallowed and logger may stay null, so info and debug check
     * for null before use.
     */
    public AppLogger() {
        try {
            logger = Logger.getLogger("JavaClient");
            Level level = Level.INFO;
            // Debug mode sets both the handler and the logger to ALL, because a logger left at
            // INFO drops fine messages before any handler sees them.
            if (AppRegistry.isDebug())
                level = Level.ALL;
            Handler handle=new ConsoleHandler();
            handle.setLevel(level);
            logger.addHandler(handle);
            logger.setLevel(level);
        } catch (Exception ex) {
        }
    }

    public void info(Object info) {
        if (logger != null) {
            logger.info(info.toString());
        }
    }

    /**
     * Sent at FINE, which prints only when debug mode set both levels to ALL in the constructor.
     */
    public void debug(Object info) {
        if (AppRegistry.isDebug()) {
            if (info != null && logger != null) {
                logger.fine(info.toString());
            }
        }
    }
}
