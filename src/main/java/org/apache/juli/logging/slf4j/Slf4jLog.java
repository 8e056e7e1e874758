/*
 * Adapts JULI's Log interface to SLF4J by forwarding every level check and log call to one wrapped
 * SLF4J Logger. JULI has a fatal level that SLF4J lacks, so fatal checks and messages go to
 * SLF4J's error level. Message objects are turned into strings before forwarding, with null logged
 * as the text "null".
 */
package org.apache.juli.logging.slf4j;

import org.apache.juli.logging.Log;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Slf4jLog implements Log{

    /**
     * Every call on this adapter goes to this logger, fixed at construction.
     */
    private final Logger logger;
    
    public Slf4jLog(Logger logger){
        this.logger = logger;
    }

    /**
     * Instantiated by the ServiceLoader of JULI's LogFactory, which then calls Slf4jLog(String)
     * for every logger.
     */
    public Slf4jLog(){
        this(LoggerFactory.getLogger(Slf4jLog.class));
    }

    public Slf4jLog(String name){
        this(LoggerFactory.getLogger(name));
    }
    
    /**
     * Static factories that build a new adapter for each call rather than caching one per class or
     * name.
     */
    public static Slf4jLog getLogger(Class clazz){
        return new Slf4jLog(LoggerFactory.getLogger(clazz));
    }
    
    
    public static Slf4jLog getLogger(String name){
        return new Slf4jLog(LoggerFactory.getLogger(name));
    }
    
    @Override
    public boolean isErrorEnabled() {
        return logger.isErrorEnabled();
    }

    /**
     * SLF4J has no fatal level, so fatal is enabled exactly when error is.
     */
    @Override
    public boolean isFatalEnabled() {
        return logger.isErrorEnabled();
    }

    @Override
    public boolean isWarnEnabled() {
        return logger.isWarnEnabled();
    }

    @Override
    public boolean isInfoEnabled() {
        return logger.isInfoEnabled();
    }

    @Override
    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    @Override
    public boolean isTraceEnabled() {
        return logger.isTraceEnabled();
    }

    /**
     * Converts before forwarding so the SLF4J message is always a non-null String; e.g. a null
     * message logs "null" and an Integer 5 logs "5".
     */
    private String messageString(Object message){
        if(message == null)return "null";
        else return message.toString();
    }
    
    @Override
    public void trace(Object message) {
        logger.trace(messageString(message));
    }

    @Override
    public void trace(Object message, Throwable t) {
        logger.trace(messageString(message),t);
    }

    @Override
    public void debug(Object message) {
        logger.debug(messageString(message));
    }

    @Override
    public void debug(Object message, Throwable t) {
        logger.debug(messageString(message),t);
    }

    @Override
    public void info(Object message) {
        logger.info(messageString(message));
    }

    @Override
    public void info(Object message, Throwable t) {
        logger.info(messageString(message),t);
    }

    @Override
    public void warn(Object message) {
        logger.warn(messageString(message));
    }

    @Override
    public void warn(Object message, Throwable t) {
        logger.warn(messageString(message),t);
    }

    @Override
    public void error(Object message) {
        logger.error(messageString(message));
    }

    @Override
    public void error(Object message, Throwable t) {
        logger.error(messageString(message),t);
    }

    /**
     * Fatal messages and their throwables are written at SLF4J's error level.
     */
    @Override
    public void fatal(Object message) {
        logger.error(messageString(message));
    }

    @Override
    public void fatal(Object message, Throwable t) {
        logger.error(messageString(message),t);
    }
    
}
