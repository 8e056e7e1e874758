/*
 * Checks, through a Logback logger taken from the SLF4J factory, that Slf4jLog reports fatal as
 * enabled at level ERROR and disabled at OFF.
 */
package org.apache.juli.logging.slf4j;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

public class Slf4jLogTest {

    @Test
    public void fatalFollowsTheErrorLevel() {
        Logger logger = (Logger) LoggerFactory.getLogger("fatal.test");
        Slf4jLog log = new Slf4jLog(logger);
        logger.setLevel(Level.ERROR);
        assertTrue(log.isFatalEnabled());
        logger.setLevel(Level.OFF);
        assertFalse(log.isFatalEnabled());
    }
}
