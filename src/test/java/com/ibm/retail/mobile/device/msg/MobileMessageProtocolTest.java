/*
 * Round-trips device messages through the app's own framing and parsing. A message built by the
 * factory is serialized with getBytes, receive checks its header and parses the body into a field
 * map, and the factory rebuilds a message object from the map's msgType. Server messages are
 * framed from hand-written XML by frame, so the display, device-control and notification payloads
 * can be read back. Further tests check that a header with a wrong id is refused, and that the
 * factory resolves type codes, names and nested classes but throws for an unknown class name.
 */
package com.ibm.retail.mobile.device.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.retail.mobile.ScanProcessorImpl;
import com.ibm.retail.mobile.device.DeviceException;
import com.ibm.retail.mobile.device.factory.FactoryImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The message protocol: messages built by the app's classes, framed, parsed back as the connection parses them. */
@RunWith(RobolectricTestRunner.class)
public class MobileMessageProtocolTest {

	/** Parses a framed message as MobileServerConnection does: header, parser, factory by msgType. */
	private static MobileMsg receive(byte[] frame) throws Exception {
		// The first 11 bytes are the header, and the assertion ties the length it declares to the
		// bytes after it: a frame of 11 + 40 bytes must declare 40.
		int length = MobileMsgImpl.validateHeaderAndGetLength(Arrays.copyOf(frame, 11));
		assertEquals(frame.length - 11, length);
		MobileMessageParser parser = (MobileMessageParser) FactoryImpl.getInstance().createObject("MobileMessageParser");
		HashMap fields = parser.parseByteStream(Arrays.copyOfRange(frame, 11, frame.length));
		assertTrue(parser.isMsgValid());
		// The field map is the only constructor argument, and its msgType value picks the class
		// the same way createObject("4") did when the scan message was built.
		return (MobileMsg) FactoryImpl.getInstance().createObject((String) fields.get("msgType"), new Object[] { fields });
	}

	private static byte[] frame(String xml) throws Exception {
		// The body is UTF-8 and the header carries only the body length, so frame("") yields a
		// bare 11-byte header.
		byte[] body = xml.getBytes("UTF8");
		byte[] frame = new byte[11 + body.length];
		MobileMsgImpl.addMessageHeaderToMessage(frame, body.length);
		System.arraycopy(body, 0, frame, 11, body.length);
		return frame;
	}

	@Test
	public void deviceEventsGoToXmlAndBack() throws Exception {
		// Type code "2" builds a device status message, filled here as a device signing on: active
		// and with a retailer id.
		DeviceStatusMsg signOn = (DeviceStatusMsg) FactoryImpl.getInstance().createObject("2");
		signOn.setDeviceID("AB:CD");
		signOn.setSequence(0);
		signOn.setDeviceActive(true);
		signOn.setRetailerId("R1");
		DeviceStatusMsg status = (DeviceStatusMsg) receive(signOn.getBytes());
		// The device id comes back lower-cased, so checks on mixed-case ids must compare against
		// the lower-case form.
		assertEquals("ab:cd", status.getDeviceID());
		assertTrue(status.isDeviceActive());
		assertEquals("R1", status.getRetailerId());

		// Scan values, including the quantity, travel as strings and must come back unchanged.
		ScanEventMsg scan = (ScanEventMsg) FactoryImpl.getInstance().createObject("4");
		scan.setScannedData("0123456789012");
		scan.setScannedSymbology("1");
		scan.setInQuantity("2");
		ScanEventMsg scanned = (ScanEventMsg) receive(scan.getBytes());
		assertEquals("4", scanned.getMsgType());
		assertEquals("1", scanned.getScannedSymbology());
		assertEquals("2", scanned.getInQuantity());
		assertEquals("0123456789012", scanned.getScannedData());

		ButtonPressedEventMsg button = (ButtonPressedEventMsg) FactoryImpl.getInstance().createObject("3");
		button.setButtonPressed("18");
		// The sequence is an int on both sides, and 7 must survive the XML round trip.
		button.setSequence(7);
		ButtonPressedEventMsg pressed = (ButtonPressedEventMsg) receive(button.getBytes());
		assertEquals("18", pressed.getButtonPressed());
		assertEquals(7, pressed.getSequence());
	}

	@Test
	public void scannedDataWithXmlCharactersSurvivesWhenEscaped() throws Exception {
		ScanEventMsg scan = (ScanEventMsg) FactoryImpl.getInstance().createObject("4");
		// getValidXMLString escapes the &, < and quote characters before the value goes into the
		// XML, and the parser must undo it so the raw text returns.
		scan.setScannedData(com.ibm.retail.mobile.MobileUtilCommon.getInstance().getValidXMLString("A&B<\"C'>"));
		scan.setScannedSymbology("12");
		assertEquals("A&B<\"C'>", ((ScanEventMsg) receive(scan.getBytes())).getScannedData());
	}

	@Test
	public void serverDisplayAndNotificationMessagesAreParsed() throws Exception {
		// The display frame carries a device-control payload with two buttons and a display
		// payload whose data nests maps and lists.
		MobileMsg display = receive(frame("<?xml version=\"1.0\" encoding=\"UTF-8\"?><app-event><mobileMessage>"
				+ "<msgType>5</msgType><frameType>30</frameType><sequence>3</sequence><vendorID>9999</vendorID><sessionID>S1</sessionID>"
				+ "<deviceControlPayload><enableScanner>true</enableScanner><inputRequestType>0</inputRequestType>"
				+ "<buttonList><button><id>3</id><enabled>true</enabled></button>"
				+ "<button><id>4</id><enabled>false</enabled></button></buttonList></deviceControlPayload>"
				+ "<displayPayload><state>readyForNextItem</state><message>Milk 1.29</message>"
				+ "<data><balDue>1.29</balDue><totalSavings>0.00</totalSavings>"
				+ "<LineItem><Description>Milk</Description><ExtendedPrice>1.29</ExtendedPrice></LineItem>"
				+ "<CustomerInfo><PointsGroup><GroupType>Bonus</GroupType><PointsItem><Description>Milk</Description><Points>10</Points>"
				+ "</PointsItem><PointsTotal>10</PointsTotal></PointsGroup></CustomerInfo></data></displayPayload>"
				+ "</mobileMessage></app-event>"));
		assertTrue(display instanceof DisplayMsg);
		assertEquals("S1", display.getSessionID());
		assertEquals(3, display.getSequence());
		DeviceControlPayload control = display.getDeviceControlPayload();
		// isButtonEnabled looks up the buttonList by id: button 3 is on and button 4 is off.
		assertTrue(control.isButtonEnabled("3"));
		assertFalse(control.isButtonEnabled("4"));
		// Display payloads arrive as a list, and this frame has one.
		DisplayPayload payload = (DisplayPayload) display.getDisplayPayloads().get(0);
		assertEquals("readyForNextItem", payload.getState());
		assertEquals("Milk 1.29", payload.getMessage());
		// Nested XML becomes nested collections: CustomerInfo is a map and PointsGroup a list of
		// maps, with each group keeping its own PointsItem list next to PointsTotal.
		HashMap points = (HashMap) ((List) ((HashMap) payload.get("CustomerInfo")).get("PointsGroup")).get(0);
		assertEquals("the points items stay in their group", "10", ((HashMap) ((List) points.get("PointsItem")).get(0)).get("Points"));
		assertEquals("10", points.get("PointsTotal"));

		// A type 9 notification frame with sequence -1, whose payload fields are read back as
		// strings.
		MobileMsg notification = receive(frame("<?xml version=\"1.0\" encoding=\"UTF-8\"?><app-event><mobileMessage>"
				+ "<msgType>9</msgType><frameType>10</frameType><sequence>-1</sequence><vendorID>9999</vendorID>"
				+ "<notificationPayload><type>1</type><category>2</category><title>Deal</title><content>Buy two</content>"
				+ "<originalId>111</originalId></notificationPayload></mobileMessage></app-event>"));
		List payloads = notification.getNotificationPayloads();
		NotificationPayload alert = (NotificationPayload) payloads.get(0);
		assertEquals("Deal", alert.getTitle());
		assertEquals("Buy two", alert.getContent());
		// The category stays the string "2" rather than becoming a number.
		assertEquals("2", alert.getCategory());
		// and it goes back to XML with its fields
		assertTrue(alert.getMessageAsStringBuffer().toString().contains("<title>Deal</title>"));
	}

	@Test
	public void headerWithWrongIdIsRefused() throws Exception {
		// Only the first byte, part of the header id, is altered; the length field stays valid.
		byte[] header = frame("");
		header[0] = 'X';
		try {
			// A wrong id must raise DataFormatException, and returning any length fails the test.
			MobileMsgImpl.validateHeaderAndGetLength(header);
			throw new AssertionError("header accepted");
		} catch (java.util.zip.DataFormatException expected) {
		}
	}

	@Test
	public void factoryCreatesMappedClassesAndRefusesUnknownOnes() throws Exception {
		// The factory maps a numeric type code, a plain name and a nested class name to concrete
		// classes, and the nested one takes the map as its constructor argument.
		assertTrue(FactoryImpl.getInstance().createObject("11") instanceof ConfigurationMsgImpl);
		assertTrue(FactoryImpl.getInstance().createObject("scanProcessor") instanceof ScanProcessorImpl);
		assertTrue(FactoryImpl.getInstance().createObject("CallbackRequestDataField", new Object[] { new HashMap() })
				instanceof CallbackPOSBCRequestMsgImpl.CallbackRequestDataField);
		try {
			// An unknown class name surfaces as DeviceException rather than as a reflection error.
			FactoryImpl.getInstance().createObject("com.example.NoSuchClass");
			throw new AssertionError("unknown class created");
		} catch (DeviceException expected) {
		}
	}
}
