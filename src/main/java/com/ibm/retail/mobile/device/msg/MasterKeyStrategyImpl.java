package com.ibm.retail.mobile.device.msg;

import com.ibm.retail.mobile.device.DeviceException;
import com.ibm.retail.mobile.device.factory.FactoryImpl;
import com.ibm.retail.mobile.device.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Default implementation of the MasterKeyStrategy interface. Can be extended by clients.
 * Responsible for the following:
 * <UL>
 * <LI> Providing access to the key used to lookup a Button pressed action.
 * <LI> Structuring the key in "ID.MsgID" form and facilitating splitting this tuple into its components
 * by copying these values into an Entry Map.
 * </UL>
 * The shared instance is created through the device Factory; if that fails, an instance of this
 * class is used instead.
 */
public class MasterKeyStrategyImpl
    implements MasterKeyStrategy
{
    //Constant strings used as the name in the key to dereference 
    //a key into its constituent components. The key is composed of 
    //"ID.MsgID"
    /** The Constant TAG_PREFIX. */
    protected static final String TAG_PREFIX = "NOTIFICATION_";

    /** The Constant KEY_COMPONENT_SEPARATOR. */
    protected static final String KEY_COMPONENT_SEPARATOR = ".";

    /** The Constant NOTIFICATION_SERVICE_ID_TAG. */
    protected static final String NOTIFICATION_SERVICE_ID_TAG = TAG_PREFIX + camelCaseToUnderbarCaps("id");

    /** The Constant NOTIFICATION_MSG_ID_TAG. */
    protected static final String NOTIFICATION_MSG_ID_TAG = TAG_PREFIX + camelCaseToUnderbarCaps("msgId");

    /** The Constant KEY_COMPONENT_KEYS_ARRAY. */
    protected static final String[] KEY_COMPONENT_KEYS_ARRAY = new String[]
    {
        NOTIFICATION_SERVICE_ID_TAG,
        NOTIFICATION_MSG_ID_TAG
    };

    /** The Constant KEY_COMPONENT_KEYS. */
    protected static final List KEY_COMPONENT_KEYS = Arrays.asList(KEY_COMPONENT_KEYS_ARRAY);

    /** The singleton instance created by the Factory */
    private static MasterKeyStrategy instance;

    private static final Class thisClass = MasterKeyStrategyImpl.class;
    /**
     * The name is concatenated at run time, so the lock is a distinct String object rather than an
     * interned literal that other code could also lock on.
     */
    private static final Object instanceCreateLock = thisClass.getName() + "Instance Create Lock";
    private static final Log log = new Log(thisClass);

    /**
     * Gets the single instance of MasterKeyStrategyImpl.
     *
     * @return single instance of MasterKeyStrategyImpl
     */
    public static MasterKeyStrategy getInstance()
    {
        synchronized (instanceCreateLock)
        {
            if (instance == null)
            {
                try
                {
                    // Only a DeviceException triggers the fallback. Any other exception, including
                    // a failed cast, propagates and leaves instance null, so the next call asks
                    // the Factory again.
                    instance = (MasterKeyStrategy) FactoryImpl.getInstance().createObject("MasterKeyStrategy");
                }
                catch (DeviceException e)
                {
                    log.error("Failed creating [MasterKeyStrategy] via Factory", e);
                    instance = new MasterKeyStrategyImpl();
                }
            }
        }
        return instance;
    }

    /**
     * Camel case to underbar caps.
     *
     * @param mixedCase the mixed case
     *
     * @return the string
     */
    protected static String camelCaseToUnderbarCaps(String mixedCase)
    {
        // Null and empty input are returned unchanged.
        if ((mixedCase == null) || (mixedCase.length() < 1))
        {
            return mixedCase;
        }

        // The first character is kept out of the underscore insertion so a leading capital gets no
        // leading underscore. "MyMsgId" becomes "M" + "y_Msg_Id", then "MY_MSG_ID"; "id" becomes
        // "ID".
        String firstLetter = mixedCase.substring(0, 1); // First letter is always upper case.
        String endOfWords = mixedCase.substring(1); // Convert tail of string to underbar caps.

        endOfWords = endOfWords.replaceAll("([A-Z])", "_$1");

        return (firstLetter + endOfWords).toUpperCase();
    }

    /**
     * Calculates the key to be used to lookup a notification from our repository. For the
     * default implementation, we will use the service ID and message ID, in the form "ID.msgid"
     * The protected String constant KEY_COMPONENT_SEPARATOR is used to join the components
     * into the key.
     *
     * @param payload our notification payload
     * @return the key
     * @see com.ibm.retail.mobile.device.msg.MasterKeyStrategy#getKey(com.ibm.retail.mobile.device.msg.NotificationPayload)
     */
    public String getKey(NotificationPayload payload)
    {
        // putKeyComponents splits this back apart, so neither component should contain the
        // separator. IDs "S1" and "42" give "S1.42"; a null component becomes the text "null".
        return payload.getNotificationId() + KEY_COMPONENT_SEPARATOR + payload.getNotificationMsgId();
    }

    /**
     * Sets the Id and messageID into the provided HashMap.
     * The values are separated by the <code>KEY_COMPONENT_SEPARATOR</code>
     * prior to inserting them into the event Map.
     *
     * @param p the Buttonpressed event Map.
     * @param e the button pressed event message holding the key
     *
     * @throws Exception if the key cannot be split into components
     *
     * @see com.ibm.retail.mobile.device.msg.MasterKeyStrategy#putKeyComponents(java.util.HashMap, com.ibm.retail.mobile.device.msg.ButtonPressedEventMsg)
     */
    public void putKeyComponents(HashMap p, ButtonPressedEventMsg e)
        throws Exception
    {
        String key = e.getNotificationMsgID();

        if (key == null)
        {
            // An absent key yields no tokens, so every component key is set to null.
            key = "";
        }

        // This is read through the overridable getter, so a subclass can change the component keys
        // and their order. The first key receives the first token.
        List keyComponentKeys = getKeyComponentKeys();

        if (log.isDebugEnabled())
        {
            log.debug("Splitting [" + key + "] into [" + keyComponentKeys + "]");
            log.debug("Map before split operation [" + p + "]");
        }

        try
        {
            // StringTokenizer treats the separator as a delimiter and skips empty tokens. So ".42"
            // yields only "42", which lands in the ID slot. Tokens beyond the number of component
            // keys are ignored, so "a.b.c" keeps only "a" and "b".
            StringTokenizer st = new StringTokenizer(key, KEY_COMPONENT_SEPARATOR);
            for (Iterator ki = keyComponentKeys.iterator(); ki.hasNext();)
            {
                String keyComponent = (String) ki.next();
                // A missing token is stored as an explicit null, replacing any value the map
                // already held under that component key.
                p.put(keyComponent, st.hasMoreTokens() ? st.nextToken() : null);
            }
        }
        catch (Exception ex)
        {
            // The underlying exception is kept as the cause.
            throw new Exception("Cannot split [" + key + "] into [" + keyComponentKeys + "]", ex);
        }

        if (log.isDebugEnabled())
        {
            log.debug("Map following split operation [" + p + "]");
        }
    }

    /**
     * Retrieves a List of Strings which are Keys for the component fields of our Notification key.
     *
     * @return the key component keys
     */
    public List getKeyComponentKeys()
    {
        // This is the fixed-size list backed by the shared constant array, so callers cannot add
        // or remove entries.
        return KEY_COMPONENT_KEYS;
    }

    /**
     * Testing.
     *
     * @param args the arguments
     */
    public static void main(String[] args)
    {
        // Prints MSG_ID, an empty line, null, MSG_ID and MY_MSG_ID.
        System.out.println(camelCaseToUnderbarCaps("msgId"));
        System.out.println(camelCaseToUnderbarCaps(""));
        System.out.println(camelCaseToUnderbarCaps(null));
        System.out.println(camelCaseToUnderbarCaps("MsgId"));
        System.out.println(camelCaseToUnderbarCaps("MyMsgId"));
    }

    static String copyright()
    {
        return "\n\nCOPYRIGHT (C) 1996, 2012 Example Retail Systems, Inc.\n\n";
    }
}
