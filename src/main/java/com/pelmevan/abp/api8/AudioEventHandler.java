package com.pelmevan.abp.api8;

/**
 * Receives events identified by an int code; the focus listener passes AudioManager focus codes
 * with no argument.
 */
public interface AudioEventHandler {

    /**
     * Handles an event
     * @param what the description of the event
     * @param arg an optional argument
     * @return an optional return value
     */
    Object handleEvent(int what, Object arg);
}
