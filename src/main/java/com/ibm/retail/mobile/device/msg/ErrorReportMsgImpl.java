package com.ibm.retail.mobile.device.msg;

import java.util.HashMap;

public class ErrorReportMsgImpl extends MobileMsgImpl implements ErrorReportMsg {

    static final String COPYRIGHT = "\n\nCOPYRIGHT (C) 1996, 2012 Sample Checkout Systems Ltd.\n\n";

    /**
     * Constructor
     */
    public ErrorReportMsgImpl() {
        super();
        // Only the no-argument constructor adds version "1.0". The map constructor does not.
        properties.put("version", ERROR_REPORT_MSG_VERSION_TAG);
    }

    /**
     * Constructor
     *
     * @param p
     */
    public ErrorReportMsgImpl(HashMap p) {
        super(p);
    }

    /**
     * Gets the Log
     *
     * @return the log
     */
    public String getLog() {
        // Returns null when no log has been set. The cast assumes any stored value is a String.
        return (String) properties.get(ERROR_REPORT_MSG_LOG_TAG);
    }

    /**
     * Sets the log
     *
     * @param _log
     */
    public void setLog(String _log) {
        properties.put(ERROR_REPORT_MSG_LOG_TAG,
                _log);
    }

    /**
     * Gets the Description
     *
     * @return the Description
     */
    public String getDescription() {
        return (String) properties.get(ERROR_REPORT_MSG_DESCRIPTION_TAG);
    }

    /**
     * Sets the Description
     *
     * @param _desc
     */
    public void setDescription(String _desc) {
        // Replaces any earlier description. A null argument is stored as given.
        properties.put(ERROR_REPORT_MSG_DESCRIPTION_TAG,
                _desc);
    }

    static String copyright() {
        return COPYRIGHT;
    }

    /**
     * @return the message type
     */
    public String getMsgType() {
        return MESSAGE_TYPE;
    }

    /**
     * @return the event name
     */
    public String getEventName() {
        return "ErrorReportMsg";
    }

}
