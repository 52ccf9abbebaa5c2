/*
 * Turns an XML mobile message into nested HashMaps and ArrayLists by acting as its own SAX
 * ContentHandler. All three parse methods funnel into parseDoc, which resets the root map and
 * drives the reader. During that call startElement opens a new map for each known container
 * element and makes it currentEntry, characters gathers text, and endElement attaches the finished
 * map or list to its parent or stores plain leaf text under the element's local name. All state
 * lives in instance fields shared by these callbacks, so one instance handles one document at a
 * time. isMsgValid reports whether the last parse finished without a SAX or I/O error.
 */
package com.ibm.retail.mobile.device.msg;

import com.ibm.retail.mobile.device.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * The Class MobileMessageParser.
 */
@SuppressWarnings(
{
    "unchecked", "rawtypes"
})
public class MobileMessageParser
    implements ContentHandler
{

    /** The Constant COPYRIGHT. */
    static final String COPYRIGHT = "\n\nLICENSED MATERIALS - PROPERTY OF Example Retail Systems, Inc. (ERS)\n" + "COPYRIGHT (C) 1996, 2012 Example Retail Systems, Inc.  All Rights Reserved.\n" +
        "US Government Users Restricted Rights - Use, duplication or\n" + "disclosure restricted by GSA ADP Schedule Contract with ERS, Inc.\n\n";

    // Logger for errors during parser set-up, byte-to-text conversion and parsing; parse errors
    // are logged together with the whole message text.
    private static final Log log = new Log(MobileMessageParser.class);

    // Local name of the element whose text is held in key until the next Value element closes; the
    // field is protected and non-final, so a subclass may use another name before parsing.
    protected String KEY_TAG = "Key";
    // Local name of the element whose text is stored under the pending key; when no key is pending
    // it falls through to ordinary leaf handling.
    protected String VALUE_TAG = "Value";
    // Built once in the constructor and reused by every parse, with this object registered as its
    // content handler.
    protected XMLReader xmlReader = null;
    // Root map of the message being built; replaced by a fresh map at the start of each parseDoc
    // call and again at every mobileMessage element, and returned by all three parse methods.
    protected HashMap result;
    // Map that receives attributes and leaf text; it is declared as Object, but every assignment
    // in this class stores a HashMap, and the casts in startElement and endElement rely on that.
    protected Object currentEntry;
    // Text of the last Key element, waiting for a Value; set back to null once a Value uses it.
    protected String key;
    // Map for the open displayPayload; appended to the result's displayPayloadList when that
    // element closes.
    protected HashMap displayPayload;
    // Map for the device control payload; stored in result under a single key, so a second one
    // replaces the first.
    protected HashMap deviceControlPayload;
    protected HashMap configurationPayload;
    // Map for the button being read; added to deviceControlButtonList when the button closes.
    protected HashMap button;
    protected HashMap notificationPayload;
    protected HashMap buttonEventPayload;
    protected HashMap textEventPayload;
    // Map for the open data element; it is non-null only between the start and end of data, which
    // is how CustomerInfo, LinkedItem, LineItem, CouponItem and PointsItem tell whether they sit
    // inside display data or at the top level.
    protected HashMap displayData;
    // Buttons collected for the current buttonList; the list is attached to deviceControlPayload
    // under "buttonList" only when buttonList closes.
    protected ArrayList deviceControlButtonList;
    // Text gathered by characters for the current element; replaced by an empty buffer at every
    // element start and end, so it only ever holds text since the last tag.
    protected StringBuffer elementValueBuffer;
    // Map for the open CustomerInfo; the TargetedCoupon, PointsBalance and PointsGroup endings
    // write their lists into it.
    protected HashMap customerInfo;
    
    /** The linked items. */
    protected ArrayList linkedItems;
    
    /** The linked item. */
    protected HashMap linkedItem;
    // Map for the open PointsGroup; set to null when the group closes, so a later PointsItem can
    // tell whether it is inside a group.
    protected HashMap pointsGroup;
    // Map for the PointsItem being read; appended to the enclosing group's "PointsItem" list.
    protected HashMap pointsItem;
    // Map for the LineItem being read; the first one in a display payload becomes "LineItem" and
    // later ones go into LinkedItemList.
    protected HashMap lineItem;
    // Map for the CouponItem being read; wrapped under the key "CouponItem" before it joins
    // CouponList.
    protected HashMap coupon;
    // Map for the open callbackMsg; the DataFieldList and CallbackData lists are attached to it.
    protected HashMap callbackMsg;
    // Data fields of the current DataFieldList; stored in callbackMsg under "DataFieldList" when
    // the list closes.
    protected ArrayList callbackReqDataFieldList;
    // Map for the DataField being read; it receives a "UserSelectionList" when its first
    // UserSelection closes.
    protected HashMap callbackReqDataField;
    // UserSelection maps of the current DataField; set back to null at each DataField end, so
    // every field gets its own list.
    protected ArrayList callbackReqUserSelectionList;
    protected HashMap callbackReqUserSelection;
    // CallbackData entries of the current callbackMsg; cleared when a callbackMsg opens and
    // created at its first CallbackData.
    protected ArrayList callbackReplyCallbackData;
    // Map for the CallbackData entry being read; its FieldID attribute decides the entry's
    // position in the list.
    protected HashMap callbackReplyDataField;
    // Map for the audit response; collects requiredAuditItem texts under "requiredAuditItems".
    protected HashMap auditResponsePayload;
    
    /** The item code set. */
    protected boolean itemCodeSet;
    
    /** The line items counter. */
    protected int lineItemsCounter = 0;

    // Map for a scan event; stored in result under "scanEventPayload".
    protected HashMap scanEventPayload;
    // Map for a device status event; stored in result under "deviceStatusEventPayload".
    protected HashMap deviceStatusEventPayload;

    // Each character field below is paired with the predefined XML entity string for it, such as
    // '<' with "&lt;".
    protected char lessThan = '<';
    protected char greaterThan = '>';
    protected char quote = '\"';
    protected char apostrophe = '\'';
    protected char ampersand = '&';
    // The five predefined XML entities, in the same order as the characters above.
    protected String lessThanString = "&lt;";
    protected String greaterThanString = "&gt;";
    protected String quoteString = "&quot;";
    protected String apostropheString = "&apos;";
    protected String ampersandString = "&amp;";
    
    /** The invalid xml chars. */
    protected char[] invalidXMLChars =
    {
        lessThan, greaterThan, quote, apostrophe, ampersand
    };
    // True only after the most recent parseDoc call got back from the reader without an
    // IOException or SAXException; false before any parse.
    protected boolean msgValid;

    /**
     * Instantiates a new mobile message parser.
     */
    public MobileMessageParser()
    {
        // A new factory for each instance; the reader it produces is kept and reused for every
        // message this instance parses.
        SAXParserFactory spf = SAXParserFactory.newInstance();
        // Namespace awareness makes the reader fill in localName, which every comparison in
        // startElement and endElement uses; without it localName can arrive empty.
        spf.setNamespaceAware(true);
        // No DTD validation, so a message only has to be well-formed.
        spf.setValidating(false);
        SAXParser sp;
        try
        {
            sp = spf.newSAXParser();
            xmlReader = sp.getXMLReader();
            // Incoming messages must not pull in external entities.
            xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            // setFeature throws a SAXException subclass if the reader does not recognise a
            // feature, and that is caught by the handler below.
            xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

        } catch (ParserConfigurationException pce)
        {
            log.error("MobileMessageParser ParserConfigurationException pce = " + pce);
        } catch (SAXException se)
        {
            log.error("MobileMessageParser SAXException se = " + se);
        }

        // Registers this object so that the reader's callbacks reach startElement, characters and
        // endElement during each parse.
        xmlReader.setContentHandler(this);        
        msgValid = false;
    }

    /**
     * Parses the byte stream.
     *
     * @param message byte stream of XML data containing the mobile message information.
     * @return parsed mobile message information in the form of HashMaps.
     */
    public HashMap parseByteStream(byte[] message)
    {
        String msgString;
        try
        {
            // The bytes are decoded as UTF-8 ("UTF8" is a Java alias for it) whatever the XML
            // declaration says, because the reader is then given characters rather than bytes.
            msgString = new String(message, "UTF8");
        } catch (Throwable t)
        {
            log.error("Exception converting byte stream to String", t);
            msgString = null;
        }

        // The map returned is the result field that parseDoc has just replaced.
        parseString(msgString);
        return result;
    }

    /**
     * Parses a String containing an XML representation of the Mobile message information.
     *
     * @param msgString the msg string
     * @return the hash map
     */
    public HashMap parseString(String msgString)
    {
        // A thin wrapper; it returns the same result field that parseDoc built during this call.
        parseDoc(msgString);
        return result;
    }

    /**
     * Parses the doc.
     *
     * @param msgString XML document containing the mobile message.
     * @return the hash map
     */
    public HashMap parseDoc(String msgString)
    {
        // A new root map per call, so maps handed out by earlier calls are not changed by later
        // parses; currentEntry points at it so that top-level attributes and leaves land in it
        // even before any mobileMessage element.
        result = new HashMap();
        currentEntry = result;
        // Cleared first, so a failed parse never leaves an earlier success visible through
        // isMsgValid.
        msgValid = false;
        try
        {
            // The parse runs synchronously: every startElement, characters and endElement callback
            // happens inside this call and builds up result.
            xmlReader.parse(new InputSource(new StringReader(msgString)));
            // Reached only when parse returns normally.
            msgValid = true;
        }
        catch (IOException ioe)
        {
            // On a parse error msgValid stays false, but result is still returned holding whatever
            // was built before the error, so callers use isMsgValid to tell a partial map from a
            // complete one.
            log.error("MobileMessageParser IOException parsing XML String ioe = " + ioe + " \n Parse String = " + msgString);
        }
        catch (SAXException se)
        {
            log.error("MobileMessageParser SAXException parsing XML String se = " + se + " \n Parse String = " + msgString);
        }
        return result;
    }

    /* (non-Javadoc)
     * @see org.xml.sax.ContentHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
     */
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
        throws SAXException
    {

        // Only container elements are matched here; each gets a new map that becomes currentEntry,
        // so its attributes and leaf children land in it. Unmatched elements leave currentEntry
        // alone and become leaves of the enclosing container; for example,
        // <displayPayload><Title>Hi</Title></displayPayload> ends with {"Title":"Hi"} inside
        // displayPayload.
        if (localName.equals("mobileMessage"))
        {
            // The root element discards anything built so far, including the map parseDoc created.
            result = new HashMap();
            currentEntry = result;
        }
        else
            if (localName.equals("displayPayload"))
            {
                displayPayload = new HashMap();
                currentEntry = displayPayload;
            }
            else
                if (localName.equals("deviceControlPayload"))
                {
                    deviceControlPayload = new HashMap();
                    currentEntry = deviceControlPayload;
                }
                else
                    if (localName.equals("buttonList"))
                    {
                        // Only a list is opened here, so currentEntry stays on
                        // deviceControlPayload and any buttonList attributes go there.
                        deviceControlButtonList = new ArrayList();
                    }
                    else
                        if (localName.equals("button"))
                        {
                            button = new HashMap();
                            currentEntry = button;
                        }
                        else
                            if (localName.equals("configurationPayload"))
                            {
                                configurationPayload = new HashMap();
                                currentEntry = configurationPayload;
                            }
                            else
                                if (localName.equals("notificationPayload"))
                                {
                                    notificationPayload = new HashMap();
                                    currentEntry = notificationPayload;
                                }
                                else
                                    if (localName.equals("deviceStatusEventPayload"))
                                    {
                                        deviceStatusEventPayload = new HashMap();
                                        currentEntry = deviceStatusEventPayload;
                                    }
                                    else
                                        if (localName.equals("buttonPressedEventPayload"))
                                        {
                                            buttonEventPayload = new HashMap();
                                            currentEntry = buttonEventPayload;
                                        }
                                        else
                                            if (localName.equals("scanEventPayload"))
                                            {
                                                scanEventPayload = new HashMap();
                                                currentEntry = scanEventPayload;
                                            }
                                            else
                                                if (localName.equals("textEventPayload"))
                                                {
                                                    textEventPayload = new HashMap();
                                                    currentEntry = textEventPayload;
                                                }
                                                else
                                                    if (localName.equals("data"))
                                                    {
                                                        // This map is nested under the displayPayload's
                                                        // "data" key when data closes.
                                                        displayData = new HashMap();
                                                        currentEntry = displayData;
                                                    }
                                                    else
                                                        if (localName.equals("CustomerInfo"))
                                                        {
                                                            customerInfo = new HashMap();
                                                            currentEntry = customerInfo;
                                                        }
                                                        else
                                                            if (localName.equals("PointsGroup"))
                                                            {
                                                                pointsGroup = new HashMap();
                                                                currentEntry = pointsGroup;
                                                            }
                                                            else
                                                                if (localName.equals("LineItem"))
                                                                {
                                                                    lineItem = new HashMap();
                                                                    currentEntry = lineItem;
                                                                }
                                                                else
                                                                    if (localName.equals("LinkedItem"))
                                                                    {
                                                                        linkedItem = new HashMap();
                                                                        currentEntry = linkedItem;
                                                                    }
                                                                    else
                                                                        if (localName.equals("CouponItem"))
                                                                        {
                                                                            coupon = new HashMap();
                                                                            currentEntry = coupon;
                                                                        }
                                                                        else
                                                                            if (localName.equals("PointsItem"))
                                                                            {
                                                                                pointsItem = new HashMap();
                                                                                currentEntry = pointsItem;
                                                                            }
                                                                            else
                                                                                if (localName.equals("callbackMsg"))
                                                                                {
                                                                                    // Clearing the CallbackData list makes each
                                                                                    // callbackMsg start its own list.
                                                                                    callbackMsg = new HashMap();
                                                                                    currentEntry = callbackMsg;
                                                                                    callbackReplyCallbackData = null;
                                                                                }
                                                                                else
                                                                                    if (localName.equals("DataFieldList"))
                                                                                    {
                                                                                        // As with buttonList, only a list is opened and
                                                                                        // currentEntry stays on callbackMsg.
                                                                                        callbackReqDataFieldList = new ArrayList();
                                                                                    }
                                                                                    else
                                                                                        if (localName.equals("DataField"))
                                                                                        {
                                                                                            callbackReqDataField = new HashMap();
                                                                                            currentEntry = callbackReqDataField;
                                                                                        }
                                                                                        else
                                                                                            if (localName.equals("UserSelection"))
                                                                                            {
                                                                                                callbackReqUserSelection = new HashMap();
                                                                                                currentEntry = callbackReqUserSelection;
                                                                                            }
                                                                                            else
                                                                                                if (localName.equals("CallbackData"))
                                                                                                {
                                                                                                    // The list is created at the first CallbackData of a
                                                                                                    // callbackMsg and attached to it at once, so later
                                                                                                    // entries only have to be added to the same list
                                                                                                    // object; this needs an open callbackMsg.
                                                                                                    if (callbackReplyCallbackData == null)
                                                                                                    {
                                                                                                        callbackReplyCallbackData = new ArrayList();
                                                                                                        callbackMsg.put("CallbackData", callbackReplyCallbackData);
                                                                                                    }

                                                                                                    // Each CallbackData gets its own map, which collects
                                                                                                    // its attributes, FieldID among them.
                                                                                                    callbackReplyDataField = new HashMap();
                                                                                                    currentEntry = callbackReplyDataField;
                                                                                                }
                                                                                                else
                                                                                                    if (localName.equals("auditResponsePayload"))
                                                                                                    {
                                                                                                        auditResponsePayload = new HashMap();
                                                                                                        currentEntry = auditResponsePayload;
                                                                                                    }

        // Text is gathered per element from here on, so any text a container had before this child
        // started is dropped.
        elementValueBuffer = new StringBuffer();
        // Attributes are copied by qualified name into whatever currentEntry is after the chain
        // above: the new map for a container, or the enclosing map for lists and leaves. For
        // example, <button id="7"> gives the button map {"id":"7"}, while <Title lang="en"> puts
        // lang into the enclosing map.
        if (atts != null)
            if (atts.getLength() > 0)
            {
                for (int i = 0; i < atts.getLength(); i++)
                {
                    // Attributes whose qualified name carries the xsi: prefix are not copied.
                    if (!atts.getQName(i).startsWith("xsi:"))
                    {
                        ((HashMap) currentEntry).put(atts.getQName(i), atts.getValue(i));
                    }
                }
            }

    }

    /* (non-Javadoc)
     * @see org.xml.sax.ContentHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
     */
    public void endElement(String namespaceURI, String localName, String qName)
        throws SAXException
    {

        // Stays true only for elements not matched below; those are stored as plain text under
        // their local name, and every matched branch sets it false.
        boolean placeValue = true;

        // Inside data the customer map goes under displayData and currentEntry returns there; at
        // the top level it goes straight into result.
        if (localName.equals("CustomerInfo"))
        {
            if (displayData != null)
            {
                displayData.put("CustomerInfo", customerInfo);
                currentEntry = displayData;
            }
            else
            {
                result.put("CustomerInfo", customerInfo);
            }
            placeValue = false;
        }
        else
            if (localName.equals("data"))
            {
                // Nesting the finished data map under the display payload and then nulling
                // displayData tells later elements they are no longer inside data.
                displayPayload.put("data", displayData);
                currentEntry = displayPayload;
                displayData = null;
                placeValue = false;
            }
            else
                if (localName.equals("displayPayload"))
                {
                    // Resetting the counter here makes the first LineItem of the next display
                    // payload the main one again.
                    lineItemsCounter = 0;
                    // Display payloads accumulate in document order: the list is fetched, created
                    // on first use, appended to and stored back. For example, two displayPayload
                    // elements give a displayPayloadList of two maps.
                    ArrayList payloads = (ArrayList) result.get("displayPayloadList");
                    if (payloads == null)
                    {
                        payloads = new ArrayList();
                    }

                    payloads.add(displayPayload);
                    result.put("displayPayloadList", payloads);
                    currentEntry = result;
                    placeValue = false;
                }
                else
                    if (localName.equals("deviceControlPayload"))
                    {
                        // Only one deviceControlPayload is kept; a later one replaces it under the
                        // same key.
                        result.put("deviceControlPayload", deviceControlPayload);
                        currentEntry = result;
                        placeValue = false;
                    }
                    else
                        if (localName.equals("buttonList"))
                        {
                            // Button endings have already filled this list object; it is attached
                            // to the payload only when the list closes.
                            deviceControlPayload.put("buttonList", deviceControlButtonList);
                            placeValue = false;
                        }
                        else
                            if (localName.equals("button"))
                            {
                                // This needs an open buttonList, since each button map goes into
                                // its list.
                                deviceControlButtonList.add(button);
                                placeValue = false;
                            }
                            else
                                if (localName.equals("configurationPayload"))
                                {
                                    // Configuration payloads accumulate in document order under
                                    // "configurationPayloadList", in the same way as display
                                    // payloads.
                                    ArrayList payloads = (ArrayList) result.get("configurationPayloadList");
                                    if (payloads == null)
                                    {
                                        payloads = new ArrayList();
                                    }

                                    payloads.add(configurationPayload);
                                    result.put("configurationPayloadList", payloads);
                                    currentEntry = result;
                                    placeValue = false;
                                }
                                else
                                    if (localName.equals("notificationPayload"))
                                    {
                                        // Notification payloads accumulate in document order under
                                        // the key "payloadList".
                                        ArrayList payloads = (ArrayList) result.get("payloadList");
                                        if (payloads == null)
                                        {
                                            payloads = new ArrayList();
                                        }

                                        payloads.add(notificationPayload);
                                        result.put("payloadList", payloads);
                                        currentEntry = result;
                                        placeValue = false;
                                    }
                                    else
                                        if (localName.equals("deviceStatusEventPayload"))
                                        {
                                            // Each event payload type is stored under its own
                                            // single key, so a second payload of the same type
                                            // replaces the first.
                                            result.put("deviceStatusEventPayload", deviceStatusEventPayload);
                                            currentEntry = result;
                                            placeValue = false;
                                        }
                                        else
                                            if (localName.equals("buttonPressedEventPayload"))
                                            {
                                                result.put("buttonPressedEventPayload", buttonEventPayload);
                                                currentEntry = result;
                                                placeValue = false;
                                            }
                                            else
                                                if (localName.equals("scanEventPayload"))
                                                {
                                                    result.put("scanEventPayload", scanEventPayload);
                                                    currentEntry = result;
                                                    placeValue = false;
                                                }
                                                else
                                                    if (localName.equals("textEventPayload"))
                                                    {
                                                        result.put("textEventPayload", textEventPayload);
                                                        currentEntry = result;
                                                        placeValue = false;
                                                    }
                                                    else
                                                        if (localName.equals("TargetedCoupon"))
                                                        {
                                                            // TargetedCoupon text is collected as plain strings
                                                            // in customerInfo's "TargetedCouponList"; this needs
                                                            // an open CustomerInfo, and currentEntry returns to
                                                            // it so later leaves land there.
                                                            ArrayList activeTargetedCoupons = (ArrayList) customerInfo.get("TargetedCouponList");
                                                            if (activeTargetedCoupons == null)
                                                            {
                                                                activeTargetedCoupons = new ArrayList();
                                                            }
                                                            activeTargetedCoupons.add(elementValueBuffer.toString());
                                                            customerInfo.put("TargetedCouponList", activeTargetedCoupons);
                                                            currentEntry = customerInfo;
                                                            placeValue = false;
                                                        }
                                                        else
                                                            if (localName.equals("PointsBalance"))
                                                            {
                                                                // PointsBalance text is collected as strings in
                                                                // customerInfo's "PointsBalanceList", in the same
                                                                // way as targeted coupons.
                                                                ArrayList pointsBalanceList = (ArrayList) customerInfo.get("PointsBalanceList");
                                                                if (pointsBalanceList == null)
                                                                {
                                                                    pointsBalanceList = new ArrayList();
                                                                }
                                                                pointsBalanceList.add(elementValueBuffer.toString());
                                                                customerInfo.put("PointsBalanceList", pointsBalanceList);
                                                                currentEntry = customerInfo;
                                                                placeValue = false;
                                                            }
                                                            else
                                                                if (localName.equals("PointsGroup"))
                                                                {
                                                                    // Finished groups are listed under customerInfo's
                                                                    // "PointsGroup" key; nulling pointsGroup afterwards
                                                                    // lets a following PointsItem see that it is outside
                                                                    // any group.
                                                                    ArrayList pointsGroupList = (ArrayList) customerInfo.get("PointsGroup");
                                                                    if (pointsGroupList == null)
                                                                    {
                                                                        pointsGroupList = new ArrayList();
                                                                    }
                                                                    pointsGroupList.add(pointsGroup);
                                                                    customerInfo.put("PointsGroup", pointsGroupList);
                                                                    pointsGroup = null;
                                                                    currentEntry = customerInfo;
                                                                    placeValue = false;
                                                                }

                                                                else
                                                                    if (localName.equals("LinkedItem"))
                                                                    {
                                                                        // This local list hides the field of the same name;
                                                                        // it lives under displayData when inside data and
                                                                        // under result otherwise.
                                                                        ArrayList linkedItems;
                                                                        if (displayData != null)
                                                                        {
                                                                            linkedItems = (ArrayList) displayData.get("LinkedItemList");
                                                                        }
                                                                        else
                                                                        {
                                                                            linkedItems = (ArrayList) result.get("LinkedItemList");
                                                                        }
                                                                        if (linkedItems == null)
                                                                        {
                                                                            linkedItems = new ArrayList();
                                                                        }
                                                                        // The map is added only once a LinkedItem start has
                                                                        // created one; the field is not cleared afterwards.
                                                                        if (linkedItem != null)
                                                                        {
                                                                            linkedItems.add(linkedItem);
                                                                        }
                                                                        if (displayData != null)
                                                                        {
                                                                            displayData.put("LinkedItemList", linkedItems);
                                                                            currentEntry = displayData;
                                                                        }
                                                                        else
                                                                        {
                                                                            result.put("LinkedItemList", linkedItems);
                                                                        }
                                                                        placeValue = false;
                                                                    }
                                                                    else
                                                                        if (localName.equals("LineItem"))
                                                                        {
                                                                            // The first LineItem since the last displayPayload
                                                                            // end becomes the main "LineItem"; each later one is
                                                                            // wrapped as {"LinkedItem": map} and appended to
                                                                            // LinkedItemList. For example, three LineItems in
                                                                            // one payload give LineItem as the first and a
                                                                            // LinkedItemList holding two wrapper maps.
                                                                            if (lineItemsCounter == 0)
                                                                            {
                                                                                if (displayData != null)
                                                                                {
                                                                                    displayData.put("LineItem", lineItem);
                                                                                    currentEntry = displayData;
                                                                                }
                                                                                else
                                                                                {
                                                                                    result.put("LineItem", lineItem);
                                                                                }
                                                                                // The counter is reset only when a displayPayload
                                                                                // closes, so LineItems outside any display payload
                                                                                // keep counting from the value it already has.
                                                                                lineItemsCounter++;
                                                                                placeValue = false;
                                                                            }
                                                                            else
                                                                            {
                                                                                ArrayList linkedItems;
                                                                                if (displayData != null)
                                                                                {
                                                                                    linkedItems = (ArrayList) displayData.get("LinkedItemList");
                                                                                }
                                                                                else
                                                                                {
                                                                                    linkedItems = (ArrayList) result.get("LinkedItemList");
                                                                                }

                                                                                if (linkedItems == null)
                                                                                {
                                                                                    linkedItems = new ArrayList();
                                                                                }

                                                                                // The wrapper gives each extra line item a single
                                                                                // "LinkedItem" key, unlike LinkedItem elements,
                                                                                // whose maps are added directly.
                                                                                HashMap newLinkedItem = new HashMap();
                                                                                newLinkedItem.put("LinkedItem", lineItem);
                                                                                linkedItems.add(newLinkedItem);

                                                                                if (displayData != null)
                                                                                {
                                                                                    displayData.put("LinkedItemList", linkedItems);
                                                                                    currentEntry = displayData;
                                                                                }
                                                                                else
                                                                                {
                                                                                    result.put("LinkedItemList", linkedItems);
                                                                                }
                                                                                lineItemsCounter++;
                                                                                placeValue = false;
                                                                            }
                                                                        }
                                                                        else
                                                                            if (localName.equals("CouponItem"))
                                                                            {
                                                                                // Each coupon is wrapped as {"CouponItem": map}
                                                                                // before joining CouponList, which is held by
                                                                                // displayData inside data and by result otherwise.
                                                                                ArrayList couponItems;
                                                                                if (displayData != null)
                                                                                {
                                                                                    couponItems = (ArrayList) displayData.get("CouponList");
                                                                                }
                                                                                else
                                                                                {
                                                                                    couponItems = (ArrayList) result.get("CouponList");
                                                                                }

                                                                                if (couponItems == null)
                                                                                {
                                                                                    couponItems = new ArrayList();
                                                                                }

                                                                                HashMap newCouponItem = new HashMap();
                                                                                newCouponItem.put("CouponItem", coupon);
                                                                                couponItems.add(newCouponItem);

                                                                                if (displayData != null)
                                                                                {
                                                                                    displayData.put("CouponList", couponItems);
                                                                                    currentEntry = displayData;
                                                                                }
                                                                                else
                                                                                {
                                                                                    result.put("CouponList", couponItems);
                                                                                }
                                                                                placeValue = false;
                                                                            }
                                                                            else
                                                                                if (localName.equals("PointsItem"))
                                                                                {
                                                                                    // Inside a group the item joins the group's
                                                                                    // "PointsItem" list and currentEntry returns to the
                                                                                    // group; outside a group the item map is not
                                                                                    // attached anywhere, and currentEntry returns to
                                                                                    // displayData when data is open.
                                                                                    if (pointsGroup != null)
                                                                                    {
                                                                                        ArrayList pointsItems = (ArrayList) pointsGroup.get("PointsItem");
                                                                                        if (pointsItems == null)
                                                                                        {
                                                                                            pointsItems = new ArrayList();
                                                                                        }
                                                                                        pointsItems.add(pointsItem);
                                                                                        pointsGroup.put("PointsItem", pointsItems);
                                                                                        currentEntry = pointsGroup;
                                                                                    }
                                                                                    else
                                                                                    if (displayData != null)
                                                                                    {
                                                                                        currentEntry = displayData;
                                                                                    }
                                                                                    placeValue = false;
                                                                                }
                                                                                else
                                                                                    if (localName.equals("callbackMsg"))
                                                                                    {
                                                                                        // The finished callback message is stored once,
                                                                                        // under "callbackMsg" in result.
                                                                                        result.put("callbackMsg", callbackMsg);
                                                                                        currentEntry = result;
                                                                                        placeValue = false;
                                                                                    }
                                                                                    else
                                                                                        if (localName.equals("DataFieldList"))
                                                                                        {
                                                                                            // DataField endings have already filled this list;
                                                                                            // it is attached to callbackMsg only when the list
                                                                                            // closes.
                                                                                            callbackMsg.put("DataFieldList", callbackReqDataFieldList);
                                                                                            placeValue = false;
                                                                                        }
                                                                                        else
                                                                                            if (localName.equals("DataField"))
                                                                                            {
                                                                                                // This needs an open DataFieldList; nulling the
                                                                                                // selection list makes the next DataField's first
                                                                                                // UserSelection create a fresh one.
                                                                                                callbackReqDataFieldList.add(callbackReqDataField);
                                                                                                callbackReqUserSelectionList = null;
                                                                                                placeValue = false;
                                                                                            }
                                                                                            else
                                                                                                if (localName.equals("UserSelection"))
                                                                                                {
                                                                                                    // The list is created at the first selection of a
                                                                                                    // data field and attached to that field at once, so
                                                                                                    // later selections only need adding.
                                                                                                    if (callbackReqUserSelectionList == null)
                                                                                                    {
                                                                                                        callbackReqUserSelectionList = new ArrayList();

                                                                                                        callbackReqDataField.put("UserSelectionList", callbackReqUserSelectionList);
                                                                                                    }
                                                                                                    callbackReqUserSelectionList.add(callbackReqUserSelection);
                                                                                                    placeValue = false;
                                                                                                }
                                                                                                else
                                                                                                    if (localName.equals("CallbackData"))
                                                                                                    {
                                                                                                        // The FieldID attribute must hold a decimal integer;
                                                                                                        // Integer.parseInt throws NumberFormatException
                                                                                                        // otherwise.
                                                                                                        int fieldID = Integer.parseInt((String) callbackReplyDataField.get("FieldID"));
                                                                                                        // If FieldID is at or beyond the list's end the
                                                                                                        // entry is appended; otherwise it is inserted at
                                                                                                        // index FieldID and later entries shift right. For
                                                                                                        // example, with two entries, FieldID 5 appends at
                                                                                                        // index 2, while FieldID 0 inserts at the front.
                                                                                                        if (callbackReplyCallbackData.size() < fieldID + 1)
                                                                                                        {
                                                                                                            callbackReplyCallbackData.add(callbackReplyDataField);
                                                                                                        }
                                                                                                        else
                                                                                                        {
                                                                                                            callbackReplyCallbackData.add(fieldID, callbackReplyDataField);
                                                                                                        }
                                                                                                        placeValue = false;
                                                                                                    }
                                                                                                    else
                                                                                                        if (localName.equals("auditResponsePayload"))
                                                                                                        {
                                                                                                            result.put("auditResponsePayload", auditResponsePayload);
                                                                                                            currentEntry = result;
                                                                                                            placeValue = false;
                                                                                                        }
                                                                                                        else
                                                                                                            if (localName.equals("requiredAuditItem"))
                                                                                                            {
                                                                                                                // requiredAuditItem text is collected as strings in
                                                                                                                // the audit payload's "requiredAuditItems" list,
                                                                                                                // created on first use.
                                                                                                                ArrayList auditItems = (ArrayList) auditResponsePayload.get("requiredAuditItems");
                                                                                                                if (auditItems == null)
                                                                                                                {
                                                                                                                    auditItems = new ArrayList();
                                                                                                                }

                                                                                                                auditItems.add(elementValueBuffer.toString());
                                                                                                                auditResponsePayload.put("requiredAuditItems", auditItems);
                                                                                                                currentEntry = auditResponsePayload;
                                                                                                                placeValue = false;
                                                                                                            }
                                                                                                            else
                                                                                                                if (localName.equals(KEY_TAG))
                                                                                                                {
                                                                                                                    // The Key text waits in key; nothing is stored until
                                                                                                                    // a Value closes.
                                                                                                                    key = elementValueBuffer.toString();
                                                                                                                    placeValue = false;
                                                                                                                }
                                                                                                                else
                                                                                                                    if (localName.equals(VALUE_TAG))
                                                                                                                    {
                                                                                                                        // Without a preceding Key the value is stored under its own element name.
                                                                                                                        if (key != null)
                                                                                                                        {
                                                                                                                            // An empty Value stores nothing but still uses up
                                                                                                                            // the pending key.
                                                                                                                            if (elementValueBuffer.length() > 0 && currentEntry instanceof HashMap)
                                                                                                                            {
                                                                                                                                ((HashMap) currentEntry).put(key, elementValueBuffer.toString());
                                                                                                                            }
                                                                                                                            placeValue = false;
                                                                                                                            key = null;
                                                                                                                        }
                                                                                                                    }

        if (placeValue)
        {
            // Whitespace-only text, such as indentation between child elements, is not stored;
            // non-blank text is stored untrimmed, so "  5 " is kept as "  5 ".
            if (elementValueBuffer.length() > 0 && currentEntry instanceof HashMap)
            {
                String checkString = elementValueBuffer.toString().trim(); //This just checks for a value that is not blank.
                if (checkString.length() > 0)
                {
                    if (!checkString.toString().equals("\n"))
                    {
                        ((HashMap) currentEntry).put(localName, elementValueBuffer.toString());
                    }

                }
            }
        }

        // Clearing after every end keeps the text of a closed child out of its parent's value.
        elementValueBuffer = new StringBuffer();
    }

    /* (non-Javadoc)
     * @see org.xml.sax.ContentHandler#characters(char[], int, int)
     */
    public void characters(char[] ch, int start, int length)
        throws SAXException
    {
        // SAX may split one run of text over several calls, so each chunk is appended rather than
        // replacing the buffer.
        elementValueBuffer = elementValueBuffer.append(new String(ch, start, length));
    }

    /* (non-Javadoc)
     * @see org.xml.sax.ContentHandler#endPrefixMapping(java.lang.String)
     */
    public void endPrefixMapping(String prefix)
        throws SAXException
    {
    }

    /* (non-Javadoc)
     * @see org.xml.sax.ContentHandler#ignorableWhitespace(char[], int, int)
     */
    public void ignorableWhitespace(char[] ch, int start, int length)
        throws SAXException
    {
    }

    /* (non-Javadoc)
     * @see org.xml.sax.ContentHandler#processingInstruction(java.lang.String, java.lang.String)
     */
    public void processingInstruction(String data, String target)
        throws SAXException
    {
    }

    /* (non-Javadoc)
     * @see org.xml.sax.ContentHandler#setDocumentLocator(org.xml.sax.Locator)
     */
    public void setDocumentLocator(Locator locator)
    {
    }

    /* (non-Javadoc)
     * @see org.xml.sax.ContentHandler#skippedEntity(java.lang.String)
     */
    public void skippedEntity(String name)
        throws SAXException
    {
    }

    /* (non-Javadoc)
     * @see org.xml.sax.ContentHandler#startDocument()
     */
    public void startDocument()
        throws SAXException
    {
    }

    /* (non-Javadoc)
     * @see org.xml.sax.ContentHandler#startPrefixMapping(java.lang.String, java.lang.String)
     */
    public void startPrefixMapping(String prefix, String uri)
        throws SAXException
    {
    }

    /* (non-Javadoc)
     * @see org.xml.sax.ContentHandler#endDocument()
     */
    public void endDocument()
        throws SAXException
    {
    }

    // Reports whether the most recent parse completed; it is false before the first parse and
    // after any parse that ended in an IOException or SAXException.
    public boolean isMsgValid()
    {
        return msgValid;
    }

    /**
     * Copyright.
     *
     * @return the string
     */
    static String copyright()
    {
        return COPYRIGHT;
    }
}
