package com.ibm.retail.mobile.device.msg;

/**
 * Error report message, type "68". It carries a free-text description and a log under the keys
 * below.
 */
public interface ErrorReportMsg extends MobileMsg {

    static final String COPYRIGHT = "\n\nCOPYRIGHT (C) 1996, 2012 Sample Checkout Systems Ltd.\n\n";

    public static final String MESSAGE_TYPE = "68";

    public static final String ERROR_REPORT_MSG_VERSION_TAG = "1.0";

    public static final String ERROR_REPORT_MSG_DESCRIPTION_TAG = "description";

    public static final String ERROR_REPORT_MSG_LOG_TAG = "log";

    /**
     * Gets the Log
     *
     * @return the log
     */
    public String getLog();

    /**
     * Sets the log
     *
     * @param _log
     */
    public void setLog(String _log);

    /**
     * Gets the Description
     *
     * @return the Description
     */
    public String getDescription();

    /**
     * Sets the Description
     *
     * @param desc
     */
    public void setDescription(String desc);

}
