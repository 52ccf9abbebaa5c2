package com.ibm.retail.mobile.device;

import android.util.Log;

/**
 * The DeviceException class provides information about device related error conditions.
 */
public class DeviceException extends java.lang.Exception {

    /**
     * Changing this value makes previously serialized instances fail to deserialize with an
     * InvalidClassException.
     */
    private static final long serialVersionUID = 2184200150013388426L;

    /**
     * Severity constant for an error.
     */
    public static int ERROR;

    /**
     * Severity constant for a warning.
     */
    public static int WARNING;

    /**
     * This tag is used by the Log.isLoggable check in printExceptions. On Android releases before
     * API 24, isLoggable throws for tags longer than 23 characters; "DeviceException" has 15.
     */
    private final String TAG = DeviceException.class.getSimpleName();

    protected int errorCode;

    protected int errorCodeExtended;

    /**
     * This field only ever holds 0 or 1, because setSeverity maps any other value to 0.
     */
    protected int theSeverity;

    protected String errorKey;

    protected String newOwnershipData;

    /**
     * previousException and nextException form a doubly linked chain. The constructors that take a
     * DeviceException set both directions; the plain setters set only one.
     */
    protected DeviceException previousException;

    protected DeviceException nextException;

    /**
     * This field is kept apart from Throwable's cause. Only the (String, Throwable) constructor
     * sets the standard cause. getMobileExceptionText reads this field first and falls back to
     * getCause() only when it is null.
     */
    protected Throwable originalThrowable;

    static {
        // ERROR is never assigned, so it keeps the default 0. The two severities are therefore 0
        // and 1, the only values setSeverity keeps.
        WARNING = 1;
    }

    /**
     * DeviceException constructor comment.
     * 
     * @param theErrorCode
     *            int
     */
    public DeviceException(int theErrorCode) {
        super();
        // The resets run before the argument assignments in every constructor. Moving them after
        // the assignments would wipe the supplied values.
        errorCode = 0;
        errorCodeExtended = 0;
        theSeverity = 0;
        errorKey = null;
        newOwnershipData = null;
        previousException = null;
        nextException = null;
        errorCode = theErrorCode;
    }

    /**
     * DeviceException constructor comment.
     * 
     * @param theErrorCode
     *            int
     * @param theErrorCodeExtended
     *            int
     */
    public DeviceException(int theErrorCode, int theErrorCodeExtended) {
        super();
        errorCode = 0;
        errorCodeExtended = 0;
        theSeverity = 0;
        errorKey = null;
        newOwnershipData = null;
        previousException = null;
        nextException = null;
        errorCode = theErrorCode;
        errorCodeExtended = theErrorCodeExtended;
    }

    /**
     * DeviceException constructor comment.
     * 
     * @param theErrorCode
     *            int
     * @param theErrorCodeExtended
     *            int
     * @param theSeverityException
     *            int
     * @param s
     *            java.lang.String
     */
    public DeviceException(int theErrorCode, int theErrorCodeExtended, int theSeverityException,
            String s) {
        super(s);
        errorCode = 0;
        errorCodeExtended = 0;
        theSeverity = 0;
        errorKey = null;
        newOwnershipData = null;
        previousException = null;
        nextException = null;
        // A severity other than 0 or 1 is stored as 0 by setSeverity.
        setSeverity(theSeverityException);
        errorCode = theErrorCode;
        errorCodeExtended = theErrorCodeExtended;
    }

    /**
     * DeviceException constructor comment.
     * 
     * @param theErrorCode
     *            int
     * @param theErrorCodeExtended
     *            int
     * @param theSeverityException
     *            int
     * @param s
     *            java.lang.String
     * @param theErrorKey
     *            java.lang.String
     */
    public DeviceException(int theErrorCode, int theErrorCodeExtended, int theSeverityException,
            String s, String theErrorKey) {
        super(s);
        errorCode = 0;
        errorCodeExtended = 0;
        theSeverity = 0;
        errorKey = null;
        newOwnershipData = null;
        previousException = null;
        nextException = null;
        setSeverity(theSeverityException);
        errorCode = theErrorCode;
        errorCodeExtended = theErrorCodeExtended;
        errorKey = theErrorKey;
    }

    /**
     * DeviceException constructor comment.
     * 
     * @param theErrorCode
     *            int
     * @param theErrorCodeExtended
     *            int
     * @param theSeverityException
     *            int
     * @param s
     *            java.lang.String
     * @param throwable
     *            java.lang.Throwable
     */
    public DeviceException(int theErrorCode, int theErrorCodeExtended, int theSeverityException,
            String s, Throwable throwable) {
        super(s);
        errorCode = 0;
        errorCodeExtended = 0;
        theSeverity = 0;
        errorKey = null;
        newOwnershipData = null;
        previousException = null;
        nextException = null;
        setSeverity(theSeverityException);
        originalThrowable = throwable;
        errorCode = theErrorCode;
        errorCodeExtended = theErrorCodeExtended;
    }

    /**
     * DeviceException constructor comment.
     * 
     * @param theErrorCode
     *            int
     * @param theErrorCodeExtended
     *            int
     * @param theSeverityException
     *            int
     * @param s
     *            java.lang.String
     * @param throwable
     *            java.lang.Throwable
     * @param theErrorKey
     *            java.lang.String
     */
    public DeviceException(int theErrorCode, int theErrorCodeExtended, int theSeverityException,
            String s, Throwable throwable, String theErrorKey) {
        super(s);
        errorCode = 0;
        errorCodeExtended = 0;
        theSeverity = 0;
        errorKey = null;
        newOwnershipData = null;
        previousException = null;
        nextException = null;
        setSeverity(theSeverityException);
        originalThrowable = throwable;
        errorCode = theErrorCode;
        errorCodeExtended = theErrorCodeExtended;
        errorKey = theErrorKey;
    }

    /**
     * DeviceException constructor comment.
     * 
     * @param theErrorCode
     *            int
     * @param theErrorCodeExtended
     *            int
     * @param theSeverityException
     *            int
     * @param throwable
     *            java.lang.Throwable
     */
    public DeviceException(int theErrorCode, int theErrorCodeExtended, int theSeverityException,
            Throwable throwable) {
        // super() is called here, so the message is null and the throwable is not the standard
        // cause. It is reachable only through getOriginalThrowable.
        super();
        errorCode = 0;
        errorCodeExtended = 0;
        theSeverity = 0;
        errorKey = null;
        newOwnershipData = null;
        previousException = null;
        nextException = null;
        setSeverity(theSeverityException);
        originalThrowable = throwable;
        errorCode = theErrorCode;
        errorCodeExtended = theErrorCodeExtended;
    }

    /**
     * DeviceException constructor comment.
     * 
     * @param theErrorCode
     *            int
     * @param theErrorCodeExtended
     *            int
     * @param s
     *            java.lang.String
     */
    public DeviceException(int theErrorCode, int theErrorCodeExtended, String s) {
        super(s);
        errorCode = 0;
        errorCodeExtended = 0;
        theSeverity = 0;
        errorKey = null;
        newOwnershipData = null;
        previousException = null;
        nextException = null;
        errorCode = theErrorCode;
        errorCodeExtended = theErrorCodeExtended;
    }

    /**
     * DeviceException constructor comment.
     * 
     * @param theErrorCode
     *            int
     * @param theErrorCodeExtended
     *            int
     * @param s
     *            java.lang.String
     * @param theErrorKey
     *            java.lang.String
     */
    public DeviceException(int theErrorCode, int theErrorCodeExtended, String s, String theErrorKey) {
        super(s);
        errorCode = 0;
        errorCodeExtended = 0;
        theSeverity = 0;
        errorKey = null;
        newOwnershipData = null;
        previousException = null;
        nextException = null;
        errorCode = theErrorCode;
        errorCodeExtended = theErrorCodeExtended;
        errorKey = theErrorKey;
    }

    /**
     * DeviceException constructor comment.
     * 
     * @param theErrorCode
     *            int
     * @param theErrorCodeExtended
     *            int
     * @param s
     *            java.lang.String
     * @param throwable
     *            java.lang.Throwable
     */
    public DeviceException(int theErrorCode, int theErrorCodeExtended, String s,
            Throwable throwable) {
        super(s);
        errorCode = 0;
        errorCodeExtended = 0;
        theSeverity = 0;
        errorKey = null;
        newOwnershipData = null;
        previousException = null;
        nextException = null;
        originalThrowable = throwable;
        errorCode = theErrorCode;
        errorCodeExtended = theErrorCodeExtended;
    }

    /**
     * DeviceException constructor comment.
     * 
     * @param theErrorCode
     *            int
     * @param theErrorCodeExtended
     *            int
     * @param s
     *            java.lang.String
     * @param throwable
     *            java.lang.Throwable
     * @param theErrorKey
     *            java.lang.String
     */
    public DeviceException(int theErrorCode, int theErrorCodeExtended, String s,
            Throwable throwable, String theErrorKey) {
        super(s);
        errorCode = 0;
        errorCodeExtended = 0;
        theSeverity = 0;
        errorKey = null;
        newOwnershipData = null;
        previousException = null;
        nextException = null;
        originalThrowable = throwable;
        errorCode = theErrorCode;
        errorCodeExtended = theErrorCodeExtended;
        errorKey = theErrorKey;
    }

    /**
     * DeviceException constructor comment.
     * 
     * @param theErrorCode
     *            int
     * @param theErrorCodeExtended
     *            int
     * @param throwable
     *            java.lang.Throwable
     */
    public DeviceException(int theErrorCode, int theErrorCodeExtended, Throwable throwable) {
        super();
        errorCode = 0;
        errorCodeExtended = 0;
        theSeverity = 0;
        errorKey = null;
        newOwnershipData = null;
        previousException = null;
        nextException = null;
        originalThrowable = throwable;
        errorCode = theErrorCode;
        errorCodeExtended = theErrorCodeExtended;
    }

    /**
     * DeviceException constructor comment.
     * 
     * @param theErrorCode
     *            int
     * @param s
     *            java.lang.String
     */
    public DeviceException(int theErrorCode, String s) {
        super(s);
        errorCode = 0;
        errorCodeExtended = 0;
        theSeverity = 0;
        errorKey = null;
        newOwnershipData = null;
        previousException = null;
        nextException = null;
        errorCode = theErrorCode;
    }

    /**
     * DeviceException constructor comment.
     * 
     * @param s
     *            java.lang.String
     */
    public DeviceException(String s) {
        super(s);
        errorCode = 0;
        errorCodeExtended = 0;
        theSeverity = 0;
        errorKey = null;
        newOwnershipData = null;
        previousException = null;
        nextException = null;
    }

    /**
     * DeviceException constructor comment.
     * 
     * @param s
     *            java.lang.String
     * @param throwable
     *            java.lang.Throwable
     */
    public DeviceException(String s, Throwable throwable) {
        // This is the only constructor that hands the throwable to Throwable as its cause.
        // originalThrowable stays null, so the formatted text follows getCause().
        super(s, throwable);
        errorCode = 0;
        errorCodeExtended = 0;
        theSeverity = 0;
        errorKey = null;
        newOwnershipData = null;
        previousException = null;
        nextException = null;
    }

    /**
     * DeviceException constructor comment.
     * 
     * @param theErrorCode
     *            int
     * @param theErrorCodeExtended
     *            int
     * @param exception
     *            com.ibm.retail.mobile.device.DeviceException
     */
    public DeviceException(int theErrorCode, int theErrorCodeExtended, DeviceException exception) {
        // exception must be non-null, or setNextException throws NullPointerException after this
        // object is built. Any next link that exception already had is overwritten by this one.
        this(theErrorCode, theErrorCodeExtended);
        previousException = null;
        nextException = null;
        previousException = exception;
        exception.setNextException(this);
    }

    /**
     * DeviceException constructor comment.
     * 
     * @param theErrorCode
     *            int
     * @param theErrorCodeExtended
     *            int
     * @param theSeverityException
     *            int
     * @param exception
     *            com.ibm.retail.mobile.device.DeviceException
     */
    public DeviceException(int theErrorCode, int theErrorCodeExtended, int theSeverityException,
            DeviceException exception) {
        // The delegated constructor leaves severity at 0, so it is set afterwards.
        this(theErrorCode, theErrorCodeExtended);
        previousException = null;
        nextException = null;
        setSeverity(theSeverityException);
        previousException = exception;
        exception.setNextException(this);
    }

    /**
     * DeviceException constructor comment.
     * 
     * @param theErrorCode
     *            int
     * @param theErrorCodeExtended
     *            int
     * @param s
     *            java.lang.String
     * @param exception
     *            com.ibm.retail.mobile.device.DeviceException
     */
    public DeviceException(int theErrorCode, int theErrorCodeExtended, String s,
            DeviceException exception) {
        this(theErrorCode, theErrorCodeExtended, s);
        previousException = null;
        nextException = null;
        previousException = exception;
        exception.setNextException(this);
    }

    /**
     * DeviceException constructor comment.
     * 
     * @param theErrorCode
     *            int
     * @param theErrorCodeExtended
     *            int
     * @param theSeverityException
     *            int
     * @param s
     *            java.lang.String
     * @param exception
     *            com.ibm.retail.mobile.device.DeviceException
     */
    public DeviceException(int theErrorCode, int theErrorCodeExtended, int theSeverityException,
            String s, DeviceException exception) {
        // The delegated constructor already applies the severity. Only the chain links are added
        // here.
        this(theErrorCode, theErrorCodeExtended, theSeverityException, s);
        previousException = null;
        nextException = null;
        previousException = exception;
        exception.setNextException(this);
    }

    /**
     * DeviceException constructor comment.
     * 
     * @param theErrorCode
     *            int
     * @param theErrorCodeExtended
     *            int
     * @param s
     *            java.lang.String
     * @param exception
     *            com.ibm.retail.mobile.device.DeviceException
     * @param theErrorKey
     *            java.lang.String
     */
    public DeviceException(int theErrorCode, int theErrorCodeExtended, String s,
            DeviceException exception, String theErrorKey) {
        this(theErrorCode, theErrorCodeExtended, s, theErrorKey);
        previousException = null;
        nextException = null;
        previousException = exception;
        exception.setNextException(this);
    }

    /**
     * DeviceException constructor comment.
     * 
     * @param theErrorCode
     *            int
     * @param theErrorCodeExtended
     *            int
     * @param theSeverityException
     *            int
     * @param s
     *            java.lang.String
     * @param exception
     *            com.ibm.retail.mobile.device.DeviceException
     * @param theErrorKey
     *            java.lang.String
     */
    public DeviceException(int theErrorCode, int theErrorCodeExtended, int theSeverityException,
            String s, DeviceException exception, String theErrorKey) {
        this(theErrorCode, theErrorCodeExtended, theSeverityException, s, theErrorKey);
        previousException = null;
        nextException = null;
        previousException = exception;
        exception.setNextException(this);
    }

    /**
     * getErrorCode method comment.
     * 
     * Gets the error code. The error code along with a unique location in the source code which may
     * be the Error Key uniquely defines the problem
     */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * getErrorCodeExtended method comment.
     * 
     * Gets the extended error code.
     */
    public int getErrorCodeExtended() {
        return errorCodeExtended;
    }

    /**
     * Gets a detailed text description of the exception.
     * 
     * @return java.lang.String describing the details of the exception
     */
    public String getDescription() {
        // This is the same value as getMessage(), which is null for the constructors that call
        // super() without a message.
        return super.getMessage();
    }

    /**
     * Gets the error key.
     * 
     * Gets the error key. The error key along with the error code uniquely defines the problem.
     * 
     * @return java.lang.String
     */
    public String getErrorKey() {
        return errorKey;
    }

    /**
     * setErrorkey method comment.
     * 
     * @param theErrorKey
     *            java.lang.String
     */
    public void setErrorkey(String theErrorKey) {
        errorKey = theErrorKey;
    }

    /**
     * Get the previous exception.
     * 
     * Get the previous exception in the chain. If no previous exceptions are defined, this returns
     * 'null'.
     * 
     * @return the previous exception in the chain.
     */
    public DeviceException getPreviousException() {
        return previousException;
    }

    /**
     * setPreviousException method comment.
     * 
     * @param exception
     *            com.ibm.retail.mobile.device.DeviceException
     */
    public void setPreviousException(DeviceException exception) {
        // Only this side is linked. Callers must also call setNextException on the other
        // exception, or walks through getNextException will not reach this one.
        previousException = exception;
    }

    /**
     * Get the next exception.
     * 
     * Get the next exception in the chain. If no more exceptions are defined, this returns 'null'.
     * 
     * @return the next exception in the chain.
     */
    public DeviceException getNextException() {
        return nextException;
    }

    /**
     * setNextException method comment.
     * 
     * @param exception
     *            com.ibm.retail.mobile.device.DeviceException
     */
    public void setNextException(DeviceException exception) {
        // Only this side is linked. The matching previous link has to be set separately.
        nextException = exception;
    }

    /**
     * Returns the throwable that caused this exception, if any.
     */
    public Throwable getOriginalThrowable() {
        return originalThrowable;
    }

    /**
     * setOriginalThrowable method comment.
     * 
     * @param throwable
     *            java.lang.Throwable
     */
    public void setOriginalThrowable(Throwable throwable) {
        originalThrowable = throwable;
    }

    /**
     * setErrorCode method comment.
     * 
     * @param theErrorCode
     *            int
     */
    public void setErrorCode(int theErrorCode) {
        errorCode = theErrorCode;
    }

    /**
     * setExtendedErrorCode method comment.
     * 
     * @param theErrorCodeExtended
     *            int
     */
    public void setExtendedErrorCode(int theErrorCodeExtended) {
        errorCodeExtended = theErrorCodeExtended;
    }

    /**
     * Appends a set of exceptions to this exception.
     * 
     * @param exception
     *            com.ibm.retail.mobile.device.DeviceException
     */
    public void appendExceptions(DeviceException exception) {
        // The loop follows previous links to the oldest exception, the one whose previous is null.
        // The argument is attached there, together with its own previous chain. For example, with
        // C→B→A, appending X gives A.previous = X and X.next = A. A null argument leaves the chain
        // as it was. The previous links must not form a cycle, or the loop never ends.
        DeviceException current = this;
        DeviceException oldest = current;
        for (; current != null; current = current.getPreviousException())
            oldest = current;

        oldest.setPreviousException(exception);
        if (exception != null)
            exception.setNextException(oldest);
    }

    /**
     * Logs this exception and all previous ones with their stack traces.
     */
    public void printExceptions() {
        // Nothing is logged unless DEBUG is enabled for TAG. Only previous links are followed,
        // from this exception to the oldest; next exceptions are not printed.
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            DeviceException exception = this;

            for (; exception != null; exception = exception.getPreviousException()) {
                Log.d(TAG, "START: " + exception.getMessage() + "\n");
                StackTraceElement stackTrace[] = exception.getStackTrace();
                for (int i = 0; i < stackTrace.length; i++)
                    Log.d(TAG, stackTrace[i].toString() + "\n");

                Log.d(TAG, "END: " + exception.getMessage() + "\n\n\n");
            }
        }
    }

    /**
     * getStackText method comment.
     * 
     * @param re
     *            the throwable whose stack trace is formatted
     * @param indent
     *            the indentation level
     */
    public String getStackText(Throwable re, int indent) {
        StringBuffer sb = new StringBuffer(1024);
        // The capacity is only a size hint, since each level appends 5 spaces. For example, indent
        // 2 gives a 10-space prefix, and each frame line gets 5 more.
        StringBuffer indentChars = new StringBuffer(indent * 6);
        for (int i = 0; i < indent; i++) {
            indentChars.append("     ");
        }
        // re must be non-null.
        StackTraceElement stackTrace[] = re.getStackTrace();
        sb.append(indentChars.toString());
        sb.append(" Start:");
        sb.append("\n");
        for (int i = 0; i < stackTrace.length; i++) {
            sb.append(indentChars.toString());
            sb.append("     ");
            sb.append(stackTrace[i].toString());
            sb.append("\n");
        }

        sb.append(indentChars.toString()).append(" End:").append("\n");

        return sb.toString();

    }

    /**
     * getMobileExceptionText method comment.
     * 
     * @param re
     *            the exception that is formatted
     * @param indent
     *            the indentation level
     */
    public String getMobileExceptionText(DeviceException re, int indent) {

        // This method formats re, not this object. The stack goes at indent + 2 and each cause at
        // indent + 3.
        StringBuffer sb = new StringBuffer(1024);
        StringBuffer indentChars = new StringBuffer(indent * 6);
        for (int i = 0; i < indent; i++) {
            indentChars.append("     ");
        }

        sb.append(indentChars.toString());
        sb.append(" Start:");
        sb.append("\n");
        sb.append("\n");
        sb.append(indentChars.toString());
        sb.append("     ");
        sb.append("Message: ");
        sb.append(re.getMessage());
        sb.append("\n");
        sb.append(indentChars.toString());
        sb.append("     ");
        sb.append("Error Code: ");
        sb.append(getErrorCodeName(re.getErrorCode()));
        sb.append("\n");
        sb.append(indentChars.toString());
        sb.append("     ");
        sb.append("Extended Error Code: ");
        sb.append(getErrorCodeName(re.getErrorCodeExtended()));
        sb.append("\n");
        if (re.getErrorKey() != null) {
            sb.append(indentChars.toString());
            sb.append("     ");
            sb.append("Error Key: ");
            sb.append(re.getErrorKey());
            sb.append("\n");
        }
        sb.append(getStackText(re, indent + 2));
        // When originalThrowable is set, its getCause() chain is walked and re's own standard
        // cause is not shown.
        Throwable t = re.getOriginalThrowable();

        if (t == null) {
            t = re.getCause();
        }

        while (t != null) {

            sb.append("\n");
            sb.append(indentChars.toString());
            sb.append("     ");
            sb.append("Caused by: ");
            sb.append("\n\n");
            sb.append(indentChars.toString());
            sb.append("     ");
            sb.append("     ");
            sb.append("Message: ");
            sb.append(t.getMessage());
            sb.append("\n");
            sb.append(getStackText(t, indent + 3));

            // Throwable.getCause() returns null for an exception that is its own cause, which ends
            // the loop. A longer cycle among causes would keep it running.
            t = t.getCause();
        }

        sb.append(indentChars.toString()).append(" End:").append("\n");

        return sb.toString();

    }

    /**
     * Formats this exception together with the previous and next exceptions in the chain.
     */
    public String toString() {
        // Because this overrides Throwable.toString(), printStackTrace and any string
        // concatenation of the exception output this whole multi-line report. The report covers
        // this exception at indent 0, then the previous chain from newest to oldest, then the next
        // chain, both at indent 1.
        StringBuffer sb = new StringBuffer(1024);
        sb.append(getMobileExceptionText(this, 0));
        // print the  exceptions
        boolean printFormatting = false;

        DeviceException re = getPreviousException();

        if (re != null) {
            sb.append("\n Start: Exceptions Before this one.\n");
            printFormatting = true;
        }
        while (re != null) {
            sb.append(getMobileExceptionText(re, 1));
            re = re.getPreviousException();
        }

        if (printFormatting) {
            sb.append("\n End: Exceptions Before this one.\n");
        }

        printFormatting = false;

        re = getNextException();

        if (re != null) {
            sb.append("\n Start: Exceptions After this one.\n");
            printFormatting = true;
        }
        while (re != null) {
            sb.append(getMobileExceptionText(re, 1));
            re = re.getNextException();
        }

        if (printFormatting) {
            sb.append("\n End: Exceptions After this one.\n");
        }

        return sb.toString();
    }

    /**
     * Returns the oldest exception in the chain of previous exceptions.
     */
    public DeviceException getOriginalException() {
        // The loop stops at the exception whose previous link is null and returns this when there
        // is none. Advancing from oldest matches advancing from exception, because both refer to
        // the same object at that point.
        DeviceException exception = this;
        DeviceException oldest = exception;
        for (; exception != null; exception = oldest.getPreviousException())
            oldest = exception;

        return oldest;
    }

    /**
     * setSeverity method comment.
     * 
     * @param severityException
     *            int
     */
    public void setSeverity(int severityException) {
        // Any value other than 0 (ERROR) or 1 (WARNING) is stored as 0. For example,
        // setSeverity(2) leaves getSeverity() returning 0.
        if (severityException != 0 && severityException != 1)
            severityException = 0;
        theSeverity = severityException;
    }

    /**
     * Returns the severity of this exception.
     */
    public int getSeverity() {
        return theSeverity;
    }

    /**
     * setNewOwnershipData method comment.
     * 
     * @param data
     *            java.lang.String
     */
    public void setNewOwnershipData(String data) {
        newOwnershipData = data;
    }

    /**
     * getNewOwnershipData method comment.
     * 
     * @return java.lang.String
     */
    public String getNewOwnershipData() {
        return newOwnershipData;
    }

    /**
     * Returns the String name for an extened error code.
     * 
     * @param errorCode
     *            the error code
     * 
     * @return the name for an error code
     */
    public static String getErrorCodeName(int errorCode) {

        // The code is formatted as a plain decimal, so 105 gives "105" and -3 gives "-3".
        return Integer.toString(errorCode);

    }

    static String copyright() {
        return "\n\nCOPYRIGHT (C) 1996, 2012 Acme Retail Corp.\n\n";
    }

}
