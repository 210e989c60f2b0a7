/*
 * Wraps the "JavaClient" java.util.logging logger and adds a console handler; both logger and
 * handler use level INFO normally and ALL in debug mode.
 */
package com.jalvoro.javaclient;

import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppLogger
{
    private Logger logger;

    public AppLogger()
    {
        logger = Logger.getLogger("JavaClient");
        Level lev = Level.INFO;
        if (AppContext.isDebug())
        {
            lev = Level.ALL;
        }
        Handler hand = new ConsoleHandler();
        hand.setLevel(lev);
        logger.addHandler(hand);
        logger.setLevel(lev);
    }

    public void info(Object s)
    {
        // info, log and error call toString on their argument, so passing null throws a
        // NullPointerException.
        logger.info(s.toString());
    }

    public void log(Object s)
    {
        logger.info(s.toString());
    }

    public void error(Object s)
    {
        logger.severe(s.toString());
    }

    public void debug(Object s)
    {
        // Debug messages go out at FINE, which only the debug-mode level lets through; null
        // messages are dropped here.
        if(AppContext.isDebug()==false || s==null)
            return;
        logger.fine(s.toString());
    }
}
