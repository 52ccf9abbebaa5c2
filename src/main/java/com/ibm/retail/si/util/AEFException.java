package com.ibm.retail.si.util;

import com.ibm.retail.mobile.device.util.Log;

import java.lang.reflect.Field;

/**
 * Wrapper Exception for AEF.
 * Allows any other exception to be wrapped within this one.
 * Incorporates nested exceptions.
 */

public class AEFException extends Exception
{
	/** This constant specifies that this exception is an informational exception rather than an error. */
	public static int WARNING = 1;

	/** This constant specifies that this exception is an error exception (default). */
	public static int ERROR = 0;

	private static final Log log = new Log(AEFException.class);

	/** The datacode for the exception type if a code other than 0. */
	protected int errorCode = 0;
	/** Additional data for error type. */
	protected int errorCodeExtended = 0;
	/** The severity code for the exception */
	protected int theSeverity = 0;
	/** The key to look up an error if one wants to do custom text error messages. */
	protected String errorKey = null;
	/** Additional data that represents ownership transfer. */
	protected String newOwnershipData = null;
	/** A nested previous exception. */
	protected AEFException previousException = null;
	/** A nested next exception. */
	protected AEFException nextException = null;
	/** Original java exception. */
	protected Throwable originalThrowable;

	/**
	 * Constructor with no externalized messages.
	 */
	public AEFException(int errorCode)
	{
		super();
		this.errorCode = errorCode;
	}

	/**
	 * Constructor with no externalized messages and more data.
	 */
	public AEFException(int errorCode, int errorCodeExtended)
	{
		super();
		this.errorCode = errorCode;
		this.errorCodeExtended = errorCodeExtended;
	}

	/**
	 * Constructor with externalized messages, wraps callers own message.
	 * Overwrites getDescription behavior to use the callers own message.
	 */
	public AEFException(int errorCode, String description)
	{
		super(description);
		this.errorCode = errorCode;
	}

	/**
	 * Constructor with externalized messages, wraps callers own message
	 * and extra information.
	 * Overwrites getDescription behavior to use the callers own message.
	 */
	public AEFException(int errorCode, int errorCodeExtended, String description)
	{
		super(description);
		this.errorCode = errorCode;
		this.errorCodeExtended = errorCodeExtended;
	}

	/**
	 * Constructor with externalized messages, wraps callers own message
	 * and extra information.
	 * Overwrites getDescription behavior to use the callers own message.
	 */
	public AEFException(
		int errorCode,
		int errorCodeExtended,
		int severity,
		String description)
	{
		super(description);
		setSeverity(severity);
		this.errorCode = errorCode;
		this.errorCodeExtended = errorCodeExtended;
	}

	/**
	 * Constructor with an original underlying exception and error code.
	 * Use the original throwable to pull out any information needed.
	 */
	public AEFException(int errorCode, int errorCodeExtended, Throwable throwable)
	{
		// The throwable is stored only in originalThrowable and is not passed to super as the
		// cause. getCause() on this exception stays null unless initCause is called.
		super();
		originalThrowable = throwable;
		this.errorCode = errorCode;
		this.errorCodeExtended = errorCodeExtended;
	}

	/**
	 * Constructor with an original underlying exception and error code.
	 * Use the original throwable to pull out any information needed.
	 */
	public AEFException(int errorCode, int errorCodeExtended, int severity, Throwable throwable)
	{
		super();
		setSeverity(severity);
		originalThrowable = throwable;
		this.errorCode = errorCode;
		this.errorCodeExtended = errorCodeExtended;
	}

	/**
	 * Constructor with an original underlying exception and error code.
	 * Use the original throwable to pull out any information needed.
	 */
	public AEFException(
		int errorCode,
		int errorCodeExtended,
		String description,
		Throwable throwable)
	{
		super(description);
		originalThrowable = throwable;
		this.errorCode = errorCode;
		this.errorCodeExtended = errorCodeExtended;
	}

	/**
	 * Constructor with an original underlying exception and error code.
	 * Use the original throwable to pull out any information needed.
	 */
	public AEFException(
		int errorCode,
		int errorCodeExtended,
		int severity,
		String description,
		Throwable throwable)
	{
		super(description);
		setSeverity(severity);
		originalThrowable = throwable;
		this.errorCode = errorCode;
		this.errorCodeExtended = errorCodeExtended;
	}
	
    /**
     * Constructor with an original underlying exception and error code.
     * Use the original throwable to pull out any information needed.
     */
    public AEFException(
        int errorCode, 
        int errorCodeExtended,
        String description, 
        Throwable throwable,
        String errorKey)
    {
        super(description);
        originalThrowable = throwable;
        this.errorCode = errorCode;
        this.errorCodeExtended = errorCodeExtended;
        this.errorKey = errorKey;
    }
    /**
     * Constructor with an original underlying exception and error code.
     * Use the original throwable to pull out any information needed.
     */
    public AEFException(
        int errorCode, 
        int errorCodeExtended,
        int severity, 
        String description, 
        Throwable throwable,
        String errorKey)
    {
        super(description);
        setSeverity(severity);
        originalThrowable = throwable;
        this.errorCode = errorCode;
        this.errorCodeExtended = errorCodeExtended;
        this.errorKey = errorKey;
    }

	/**
	 * Constructor with previous link linked list exception form.
	 * Use the previous exception to pull out any information needed.
	 */
	public AEFException(
		int errorCode,
		int errorCodeExtended,
		AEFException previousException)
	{
		// previousException must not be null, since its setNextException is called; null throws
		// NullPointerException. The previous exception's next link is overwritten, so linking two
		// newer exceptions to one previous keeps only the last.
		this(errorCode, errorCodeExtended);
		this.previousException = previousException;

		// set the nested exception here.
		previousException.setNextException(this);
	}

	/**
	 * Constructor with previous link linked list exception form.
	 * Use the previous exception to pull out any information needed.
	 */
	public AEFException(
		int errorCode,
		int errorCodeExtended,
		int severity,
		AEFException previousException)
	{
		this(errorCode, errorCodeExtended);
		setSeverity(severity);
		this.previousException = previousException;

		// set the nested exception here.
		previousException.setNextException(this);
	}

	/**
	 * Constructor with previous link linked list exception form.
	 * Use the previous exception to pull out any information needed.
	 */
	public AEFException(
		int errorCode,
		int errorCodeExtended,
		String description,
		AEFException previousException)
	{
		this(errorCode, errorCodeExtended, description);
		this.previousException = previousException;

		// set the nested exception here.
		previousException.setNextException(this);
	}

	/**
	 * Constructor with previous link linked list exception form.
	 * Use the previous exception to pull out any information needed.
	 */
	public AEFException(
		int errorCode,
		int errorCodeExtended,
		int severity,
		String description,
		AEFException previousException)
	{
		this(errorCode, errorCodeExtended, severity, description);
		this.previousException = previousException;

		// set the nested exception here.
		previousException.setNextException(this);
	}

	/**
	 * Constructor with previous link linked list exception form.
	 * Use the previous exception to pull out any information needed.
	 */
	public AEFException(
		int errorCode,
		int errorCodeExtended,
		String description,
		AEFException previousException,
		String errorKey)
	{
		// This resolves to the (int, int, String, String) constructor, so description becomes the
		// message and errorKey is stored.
		this(errorCode, errorCodeExtended, description, errorKey);
		this.previousException = previousException;

		// set the nested exception here.
		previousException.setNextException(this);
	}

	/**
	 * Constructor with previous link linked list exception form.
	 * Use the previous exception to pull out any information needed.
	 */
	public AEFException(
		int errorCode,
		int errorCodeExtended,
		int severity,
		String description,
		AEFException previousException,
		String errorKey)
	{
		// This resolves to the (int, int, int, String, String) constructor, which applies the
		// severity and stores errorKey.
		this(errorCode, errorCodeExtended, severity, description, errorKey);
		this.previousException = previousException;

		// set the nested exception here.
		previousException.setNextException(this);
	}
	
	/**
     * Constructor with message text and a localization key for the error message.
     *
     * @param errorCode
     * @param errorCodeExtended
     * @param errorText
     * @param errorKey
     */
    public AEFException(int errorCode, int errorCodeExtended, String errorText, String errorKey)
    {
        super(errorText);

        this.errorCode = errorCode;
        this.errorCodeExtended = errorCodeExtended;
        this.errorKey = errorKey;
    }
	
	/**
     * Constructor with message text and a localization key for the error message.
     *
     * @param errorCode
     * @param errorCodeExtended
     * @param severity
     * @param errorText
     * @param errorKey
     */
    public AEFException(int errorCode, int errorCodeExtended, int severity, String errorText, String errorKey)
    {
        super(errorText);

        this.setSeverity(severity);
        this.errorCode = errorCode;
        this.errorCodeExtended = errorCodeExtended;
        this.errorKey = errorKey;
    }

	/**
	 * Get the errorCode.
	 * @return int
	 */
	public int getErrorCode()
	{
		return errorCode;
	}

	/**
	 * Get the extended error code.
	 * @return int
	 */
	public int getErrorCodeExtended()
	{
		return errorCodeExtended;
	}

	/**
	 * Get the calling exception's exception explination.
	 * @return The original attached exception's explanation.
	 */
	public String getDescription()
	{
		// This is the message given to the constructor. Constructors that take only codes or a
		// Throwable leave it null, and the wrapped throwable's message is not used here.
		return super.getMessage();
	}
	
	/**
	 * Get the errorKey, if one exists.
	 * @return The localization key for the error message.
	 */
	public String getErrorKey() {
		return this.errorKey;
	}
	
	public void setErrorkey(String errorKey) {
		this.errorKey = errorKey;
	}

	/**
	 * Get the previous exception.
	 * @return previousException
	 */
	public AEFException getPreviousException()
	{
		return previousException;
	}

	/**
	 * Sets the previous exception.
	 */
	public void setPreviousException(AEFException previousException)
	{
		// Only this link is set. The other exception's next link is not updated, unlike in the
		// linking constructors and appendExceptions.
		this.previousException = previousException;
	}

	/**
	 * Get the nextException
	 * @return nextException
	 */
	public AEFException getNextException()
	{
		return nextException;
	}

	/**
	 * Sets the nextException
	 * @param nextException
	 */
	public void setNextException(AEFException nextException)
	{
		this.nextException = nextException;
	}

	/**
	 * Get the originalThrowable
	 * @return originalThrowable
	 */
	public Throwable getOriginalThrowable()
	{
		return originalThrowable;
	}

	/**
	 * Sets the originalThrowable
	 * @param originalThrowable
	 */
	public void setOriginalThrowable(Throwable originalThrowable)
	{
		this.originalThrowable = originalThrowable;
	}

	/**
	 * Sets the errorCode.
	 * @param errorCode The errorCode to set
	 */
	public void setErrorCode(int errorCode)
	{
		this.errorCode = errorCode;
	}

	/**
	 * Sets the errorCodeExtended.
	 * @param errorCodeExtended The errorCodeExtended to set
	 */
	public void setExtendedErrorCode(int errorCodeExtended)
	{
		this.errorCodeExtended = errorCodeExtended;
	}

	/**
	 * Pass in an exception and make that the last previous
	 * exception of this chain of exceptions.
	 * @param exception exception to be appended to the chain
	 */
	public void appendExceptions(AEFException exception)
	{
		// Walks previous links to the oldest exception and hangs the given one behind it. Example:
		// for C -> B -> A by previous links, appending X sets A.previous = X and X.next = A. Any
		// chain already behind X stays attached. Passing null leaves the chain as it was, because
		// the oldest already had no previous.
		boolean moreToGo = true;
		AEFException savedPrevious = this;
		AEFException previousSavedPrevious = savedPrevious;

		while (moreToGo)
		{
			previousSavedPrevious = savedPrevious;
			savedPrevious = savedPrevious.getPreviousException();
			if (savedPrevious == null)
			{
				moreToGo = false;
			}
		}
		previousSavedPrevious.setPreviousException(exception);
		if (exception != null)
		{
			exception.setNextException(previousSavedPrevious);
		}
	}

	/**
	 * Logs this exception and its previous exceptions with their stack traces at debug level.
	 */
	public void printExceptions()
	{
		// Only the previous chain is walked, from this exception toward the oldest. Next links are
		// not printed.
		if(log.isDebugEnabled())
		{
			boolean moreToGo = true;
			AEFException savedPrevious = this;
	
			while (moreToGo)
			{
				log.debug("START: " + savedPrevious.getMessage() + "\n");
	
				StackTraceElement[] lines = savedPrevious.getStackTrace();
				for (int i = 0; i < lines.length; i++)
				{
					log.debug(lines[i].toString() + "\n");
				}
	
				log.debug("END: " + savedPrevious.getMessage() + "\n\n\n");
	
				savedPrevious = savedPrevious.getPreviousException();
				if (savedPrevious == null)
				{
					moreToGo = false;
				}
			}
		}
	}

	public String getStackText(Throwable anException, int depth)
	{
		StringBuffer lineBreak = new StringBuffer(1024);
		// Each depth level adds five spaces; depth * 6 is only the initial capacity. Example:
		// depth 2 indents the Start and End lines by 10 spaces and each frame by 15.
		StringBuffer depthSP = new StringBuffer(depth * 6);
		for (int i = 0; i < depth; i++)
		{
			depthSP.append("     ");
		}
		StackTraceElement[] lines = anException.getStackTrace();
		lineBreak.append(depthSP.toString());
		lineBreak.append(" Start:");
		lineBreak.append("\n");

		for (int i = 0; i < lines.length; i++)
		{
			lineBreak.append(depthSP.toString());
			lineBreak.append("     ");
			lineBreak.append(lines[i].toString());
			lineBreak.append("\n");
		}

		lineBreak.append(depthSP.toString());
		lineBreak.append(" End:");
		lineBreak.append("\n");

		return lineBreak.toString();
	}

	public String getAEFExceptionText(AEFException anAEFException, int depth)
	{
		StringBuffer lineBreak = new StringBuffer(1024);
		StringBuffer depthSP = new StringBuffer(depth * 6);
		for (int i = 0; i < depth; i++)
		{
			depthSP.append("     ");
		}
		lineBreak.append(depthSP.toString());
		lineBreak.append(" Start:");
		lineBreak.append("\n");

		lineBreak.append("\n");
		lineBreak.append(depthSP.toString());
		lineBreak.append("     ");
		lineBreak.append("Message: ");
		lineBreak.append(anAEFException.getMessage());
		lineBreak.append("\n");
		lineBreak.append(depthSP.toString());
		lineBreak.append("     ");
		lineBreak.append("Error Code: ");
		// Both codes are looked up by name in AEFConst. An extended code equal to some AEFConst
		// int value therefore prints as that field's name.
		lineBreak.append(getErrorCodeName(anAEFException.getErrorCode()));
		lineBreak.append("\n");
		lineBreak.append(depthSP.toString());
		lineBreak.append("     ");
		lineBreak.append("Extended Error Code: ");
		lineBreak.append(getErrorCodeName(anAEFException.getErrorCodeExtended()));
		lineBreak.append("\n");

		lineBreak.append(getStackText(anAEFException, depth + 2));

		// Falls back to getCause() when no original throwable was stored. It then follows
		// getCause() links from whichever one was found, printing each at depth + 3.
		Throwable anOriginalThrowable = anAEFException.getOriginalThrowable();
        if (anOriginalThrowable == null) {
            anOriginalThrowable = anAEFException.getCause();
        }

		while (anOriginalThrowable != null)
		{
			lineBreak.append("\n");
			lineBreak.append(depthSP.toString());
			lineBreak.append("     ");
			lineBreak.append("Caused by: \n\n");

			lineBreak.append(depthSP.toString());
			lineBreak.append("     ");
			lineBreak.append("     ");
			lineBreak.append("Message: ");
			lineBreak.append(anOriginalThrowable.getMessage());
			lineBreak.append("\n");

			lineBreak.append(getStackText(anOriginalThrowable, depth + 3));

			anOriginalThrowable = anOriginalThrowable.getCause();
		}

		lineBreak.append(depthSP.toString());
		lineBreak.append(" End:");
		lineBreak.append("\n");

		return lineBreak.toString();
	}

	@Override
	public String toString()
	{
		StringBuffer lineBreak = new StringBuffer(1024);
		boolean boolPrevious = false;
		boolean boolNext = false;
		AEFException chained = this;

		// Prints this exception at depth 0, then every older exception by previous links, then
		// every newer one by next links, each at depth 1.
		lineBreak.append(getAEFExceptionText(this, 0));

		chained = getPreviousException();
		if (chained != null)
		{
			lineBreak.append("\n Start: Exceptions Before this one." + "\n");
			boolPrevious = true;
		}
		while (chained != null)
		{
			lineBreak.append(getAEFExceptionText(chained, 1));
			chained = chained.getPreviousException();
		}
		if (boolPrevious)
		{
			lineBreak.append("\n End: Exceptions Before this one." + "\n");
		}

		chained = getNextException();
		if (chained != null)
		{
			lineBreak.append("\n Start: Exceptions After this one." + "\n");
			boolNext = true;
		}
		while (chained != null)
		{
			lineBreak.append(getAEFExceptionText(chained, 1));
			chained = chained.getNextException();
		}
		if (boolNext)
		{
			lineBreak.append("\n End: Exceptions After this one." + "\n");
		}

		return lineBreak.toString();
	}

	/**
	 * Requests the original AEFException of this chain of exceptions.
	 * @return AEFException  the original
	 */
	public AEFException getOriginalException()
	{
		// Returns the oldest exception reached through previous links, or this one when it has no
		// previous.
		boolean moreToGo = true;
		AEFException savedPrevious = this;
		AEFException originalException = savedPrevious;

		while (moreToGo)
		{
			originalException = savedPrevious;
			savedPrevious = savedPrevious.getPreviousException();
			if (savedPrevious == null)
			{
				moreToGo = false;
			}
		}
		return originalException;
	}

	/**
	 * This type sets the severity.
	 * @param severity
	 *			0 (error) or 1 (warning); any other value is stored as 0
	 */
	public void setSeverity(int severity)
	{
		// Only the literal values 0 and 1 are kept. They match ERROR and WARNING only while those
		// non-final fields keep their initial values.
		if ((severity == 0) || (severity == 1))
		{
			theSeverity = severity;
		}
		else
		{
			theSeverity = 0;
		}

	}

	/**
	 * This method returns the severity.
	 * @return An integer that represents the severity of the exception, either ERROR or WARNING.
	 */
	public int getSeverity()
	{

		return theSeverity;
	}

	/**
	* Set extra data for transferring ownership.
	* @param aNewOwnershipData
	*/
	public void setNewOwnershipData(String aNewOwnershipData)
	{
		newOwnershipData = aNewOwnershipData;
	}

	/**
	* @return extra data for transferring ownership.
	*/
	public String getNewOwnershipData()
	{
		return newOwnershipData;
	}

	/**
	 * Converts integer error codes to text. Uses the constants in the AEFConst class
	 * to make this log easier to understand.
	 * @param anIntegerErrorCode	Integer error code
	 * @return Text name of error code.
	 */
	public static String getErrorCodeName(int anIntegerErrorCode)
	{
		int i;
		Field[] fields;
		Integer integerObject;

		// When no constant matches, the plain decimal text is returned; for example, 42 gives
		// "42".
		String result = Integer.toString(anIntegerErrorCode);

		// getFields returns only public fields, inherited ones included. getInt(null) succeeds
		// only for static int fields, so instance fields throw and the catch skips them.
		fields = AEFConst.class.getFields();

		for (i = 0; i < fields.length; i++)
		{
			try {
				if (fields[i].getType().equals(int.class)) {
					integerObject = (Integer) fields[i].getInt(null);
					if ((integerObject.intValue() == anIntegerErrorCode)) {
						// The first matching field wins. The order of getFields is not specified,
						// so two constants sharing a value may give either name.
						result = fields[i].getName();
						break;
					}
				}
			} catch (Exception ex) {

				// Ignore and continue with the next field.
			}
		}

		return (result);

	}

	static String copyright() {
		return "\n\nCOPYRIGHT (C) 1996, 2012 Example Retail Systems, Inc.\n\n";
	}
}
