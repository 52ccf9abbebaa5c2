/*
 * Stand-in for the store's Mobile Server, the server the app signs on to and that keeps the shopper's basket
 * (the real one can't be had). It is a plain Java program, not the real server: it listens on 127.0.0.1, reads
 * the app's frames ("#MOB", 4-byte big-endian length, "001", then UTF-8 XML; length 0 is a heartbeat) and
 * answers with the messages the app reads (sign-on: configuration and a display ready for items; items with
 * description, price and the basket totals, or an error display; remove; quantity change; price check; item
 * and basket alerts; ads; HTML yes/no or OK questions; coupons; add customer; Wi-Fi printer; consumer payment by
 * callback (51/52); sign off / end of the trip). Every answer is computed from what it receives and from its
 * item file, lines of code,description,price[,regularPrice][,alertText][,notice][,linkedItemCode]; a line
 * *,text,total is a basket alert sent once when the total reaches that amount. An item with alert text is also
 * advertised at sign-on, and its item alert offers to buy one more; a notice is asked before the item is added
 * (yes/no when it ends with "?", else OK).
 * An optional accounts file (lines user,password[,key:description...]) turns Finish into a consumer payment.
 * It also serves, over HTTP, the store's request-assistance endpoint (POST /elevate_comm/post_notification)
 * and the instructional video page (/video). It sends no licence (activation) file. Its configuration enables
 * the in-store location messages (nrsc.location.*, the store's iBeacon UUID as the location domain); it logs the
 * location messages it receives.
 *
 * Run: java -cp target/classes com.ibm.retail.mobile.stub.StandInMobileServer <port> [stubs/items.csv]
 *      [stubs/accounts.csv] [httpPort, 8080]
 */
package com.ibm.retail.mobile.stub;

import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

public class StandInMobileServer {

	private static final Logger LOG = Logger.getLogger("StandInMobileServer");

	/** The store's iBeacon UUID, sent as the location domain in the configuration. */
	public static final String LOCATION_DOMAIN = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";

	private final ServerSocket serverSocket;
	private final Map<String, String[]> items = new HashMap<>(); // code -> description, price, regular price, alert, notice, linked
	private final Map<String, String[]> accounts = new HashMap<>(); // user -> password, key:description...
	private final List<Map<String, String>> received = new CopyOnWriteArrayList<>();
	private HttpServer http;
	private final List<String[]> basketAlerts = new ArrayList<>(); // text, total
	private final Map<String, Session> sessions = new ConcurrentHashMap<>();
	private final List<Connection> connections = new CopyOnWriteArrayList<>();
	private final AtomicInteger sessionCount = new AtomicInteger();
	private volatile boolean splitFrames;

	/** One shopping trip: its lines by item sequence number. */
	static class Session {
		final String id;
		int itemSeq;
		boolean priceCheck;
		boolean customerPrompt;
		boolean printerPrompt;
		Object[] pending; // code, quantity of an item waiting for the answer to its notice
		String payUser;
		final Map<Integer, Object[]> lines = new LinkedHashMap<>(); // seq -> code, quantity
		final List<String> alertsSent = new ArrayList<>();

		Session(String id) {
			this.id = id;
		}
	}

	public StandInMobileServer(int port, File itemFile) throws IOException {
		for (String line : Files.readAllLines(itemFile.toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.split(",", -1);
			if (line.trim().isEmpty() || line.startsWith("#") || f.length < 3) {
				continue;
			}
			if ("*".equals(f[0])) {
				basketAlerts.add(new String[] { f[1], money(f[2]) });
			} else {
				items.put(f[0], new String[] { f[1], money(f[2]), money(f.length > 3 && !f[3].isEmpty() ? f[3] : f[2]),
						field(f, 4), field(f, 5), field(f, 6) });
			}
		}
		serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
	}

	static String field(String[] f, int i) {
		return f.length > i && !f[i].isEmpty() ? f[i] : null;
	}

	public static void main(String[] args) throws IOException {
		StandInMobileServer server = new StandInMobileServer(Integer.parseInt(args[0]),
				new File(args.length > 1 ? args[1] : "stubs/items.csv"));
		if (args.length > 2) {
			server.loadAccounts(new File(args[2]));
		}
		int httpPort = server.startHttp(args.length > 3 ? Integer.parseInt(args[3]) : 8080);
		server.start();
		LOG.info("Stand-in Mobile Server listening on 127.0.0.1:" + server.getPort() + ", HTTP on port " + httpPort);
	}

	/** Reads the consumer payment accounts: user,password[,key:description...]. */
	public void loadAccounts(File file) throws IOException {
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.split(",", 3);
			if (f.length >= 2 && !line.startsWith("#")) {
				accounts.put(f[0], new String[] { f[1], f.length > 2 ? f[2] : "" });
			}
		}
	}

	/**
	 * Starts the HTTP side on 127.0.0.1: request assistance (a JSON notification with msg, from and id is queued
	 * for the staff and answered 200, anything else 400) and the instructional video page. Returns its port.
	 */
	public int startHttp(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		http.createContext("/elevate_comm/post_notification", exchange -> {
			String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
			boolean ok = "POST".equals(exchange.getRequestMethod()) && body.contains("\"msg\"") && body.contains("\"from\"")
					&& body.contains("\"id\"");
			if (ok) {
				Map<String, String> m = new HashMap<>();
				m.put("msgType", "assistance");
				m.put("body", body);
				received.add(m);
			}
			answer(exchange, ok ? 200 : 400, ok ? "{\"queued\":true}" : "{\"error\":\"msg, from and id required\"}");
		});
		http.createContext("/video", exchange -> answer(exchange, 200,
				"<html><body><h1>How to scan and shop</h1><p>Scan each item, check the basket, then finish.</p></body></html>"));
		http.start();
		return http.getAddress().getPort();
	}

	static byte[] readAll(java.io.InputStream in) throws IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	static void answer(com.sun.net.httpserver.HttpExchange exchange, int code, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	/** The last message of that type received (msgType, or "assistance" for an HTTP request), or null. */
	public Map<String, String> lastReceived(String msgType) {
		for (int i = received.size() - 1; i >= 0; i--) {
			if (msgType.equals(received.get(i).get("msgType"))) {
				return received.get(i);
			}
		}
		return null;
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public void start() {
		new Thread(() -> {
			while (!serverSocket.isClosed()) {
				try {
					Connection c = new Connection(serverSocket.accept());
					connections.add(c);
					new Thread(c, "StandInMobileServer-connection").start();
				} catch (IOException e) {
					LOG.fine("accept ended: " + e);
				}
			}
		}, "StandInMobileServer").start();
	}

	public void stop() throws IOException {
		if (http != null) {
			http.stop(0);
		}
		serverSocket.close();
		for (Connection c : connections) {
			c.socket.close();
		}
	}

	/** Sends a heartbeat (an empty frame) to every connected device. */
	public void sendHeartbeat() throws IOException {
		for (Connection c : connections) {
			c.send("");
		}
	}

	/** When set, each frame is written in two parts with a pause between them. */
	public void setSplitFrames(boolean splitFrames) {
		this.splitFrames = splitFrames;
	}

	static String money(String amount) {
		return new BigDecimal(amount.trim()).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
	}

	static String el(String name, Object value) {
		return "<" + name + ">" + value + "</" + name + ">";
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	class Connection implements Runnable {
		final Socket socket;
		Session session;
		String deviceId = "";
		String vendorId = "9999";

		Connection(Socket socket) {
			this.socket = socket;
		}

		public void run() {
			try (Socket s = socket) {
				DataInputStream in = new DataInputStream(s.getInputStream());
				while (true) {
					byte[] header = new byte[11];
					in.readFully(header);
					if (!"#MOB".equals(new String(header, 0, 4, StandardCharsets.US_ASCII))
							|| !"001".equals(new String(header, 8, 3, StandardCharsets.US_ASCII))) {
						throw new IOException("Bad frame header");
					}
					byte[] body = new byte[ByteBuffer.wrap(header, 4, 4).getInt()];
					in.readFully(body);
					if (body.length == 0) {
						send(""); // heartbeat
					} else {
						handle(parse(body));
					}
				}
			} catch (Exception e) {
				LOG.fine("connection ended: " + e);
			} finally {
				connections.remove(this);
			}
		}

		Map<String, String> parse(byte[] body) throws Exception {
			Map<String, String> m = new HashMap<>();
			Node msg = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body))
					.getElementsByTagName("mobileMessage").item(0);
			NodeList all = ((Element) msg).getElementsByTagName("*");
			for (int i = 0; i < all.getLength(); i++) {
				Element e = (Element) all.item(i);
				if (e.getElementsByTagName("*").getLength() == 0) { // a leaf; callback data by its field id
					String id = "FieldData".equals(e.getNodeName()) ? ((Element) e.getParentNode()).getElementsByTagName("FieldID")
							.item(0).getTextContent().trim() : null;
					m.put(e.getNodeName() + (id != null ? "." + id : ""), e.getTextContent().trim());
				}
			}
			received.add(m);
			return m;
		}

		void handle(Map<String, String> m) throws IOException {
			String type = m.get("msgType");
			String seq = m.get("sequence");
			LOG.fine("received " + m);
			if (m.get("deviceID") != null) {
				deviceId = m.get("deviceID");
			}
			if (m.get("vendorID") != null) {
				vendorId = m.get("vendorID");
			}
			if ("2".equals(type)) {
				signOn(m.get("sessionID"), seq);
			} else if (session == null) {
				LOG.info("no session, ignored: " + m);
			} else if ("4".equals(type) || "8".equals(type)) {
				String code = "4".equals(type) ? m.get("scanData") : m.get("text");
				if (session.customerPrompt) {
					customer(code, seq);
				} else if (session.printerPrompt) {
					printer(code, seq);
				} else {
					item(code, m.get("inQuantity") != null ? Integer.parseInt(m.get("inQuantity")) : 1, seq, false);
				}
			} else if ("3".equals(type)) {
				button(m.get("buttonID"), m, seq);
			} else if ("10".equals(type)) {
				quantity(Integer.parseInt(m.get("itemSeqNum")), Integer.parseInt(m.get("Quantity")), seq);
			} else if ("NRSCLocationMsg".equals(type)) {
				LOG.info("location " + m.get("nrscLocationEventType") + " " + m.get("nrscLocationId") + " in " + session.id);
			} else if ("7".equals(type)) {
				sessions.remove(session.id);
				session = null;
			} else if ("52".equals(type)) {
				payment(m, seq);
			} else {
				LOG.info("logged: " + m); // 68 error report
			}
		}

		void signOn(String sessionId, String seq) throws IOException {
			session = sessionId != null ? sessions.get(sessionId) : null;
			if (session == null) {
				session = new Session("S" + sessionCount.incrementAndGet());
				sessions.put(session.id, session);
			}
			send(header("11", "10", "-1") + el("max.buffer.length", 8192) + el("change.quantity.allowed", true)
					+ el("addQtyForItem", "Enter the quantity") + el("qtyChangeError", "The quantity can't be changed")
					+ el("sessionEnded", "Thank you for shopping with us")
					+ el("confirmCancelTransaction", "Cancel this shopping trip?") + el("response.timeout.seconds", 20)
					+ el("heartbeat.send.seconds", 90) + el("locale.name", "en,US") + el("request.assistance.enabled", true)
					+ el("nrsc.location.msg.supported", true) + el("nrsc.location.domain", LOCATION_DOMAIN)
					+ (http != null ? el("instructional.video.url", "http://127.0.0.1:" + http.getAddress().getPort() + "/video") : ""));
			reply("2", session.itemSeq == 0 ? seq : String.valueOf(session.itemSeq), "readyToAddItemAlt",
					session.lines.isEmpty() ? "Scan your first item" : "Welcome back", "");
			for (Map.Entry<String, String[]> item : items.entrySet()) {
				if (item.getValue()[3] != null) { // an ad for each item on offer
					notify("0", "AD" + item.getKey(), 0, item.getValue()[0] + " " + item.getValue()[1], item.getValue()[3], "", "text");
				}
			}
		}

		void item(String code, int qty, String seq, boolean answered) throws IOException {
			String[] item = items.get(code);
			if (item != null && item[4] != null && !answered && !session.priceCheck) {
				session.pending = new Object[] { code, qty };
				reply("5", seq, "confirmItem", escape("<html><body><p>" + escape(item[0]) + "</p><p>" + item[4] + "</p></body></html>"),
						"", item[4].endsWith("?") ? 3 : 6);
			} else if (session.priceCheck) {
				session.priceCheck = false;
				reply("5", seq, "itemPriceCheckComplete",
						item != null ? escape(item[0]) + " " + item[1] : "Item " + escape(code) + " not found", "");
			} else if (item == null) {
				reply("5", seq, "readyForNextItem", "Item " + escape(code) + " not found", el("displayOnly", true)
						+ el("ItemIdentifier", escape(code)) + el("itemDesc", "Item not found") + el("ErrorCodeDesc", "Not on file"));
			} else {
				session.lines.put(++session.itemSeq, new Object[] { code, qty });
				reply("5", seq, "readyForNextItem", escape(item[0]) + " " + item[1],
						el("itemSeqNum", session.itemSeq) + lineItem(session.itemSeq, ""));
				if (item[3] != null) {
					notify("2", "IA" + code, session.itemSeq, "Item alert", item[3] + ". Buy another?", // yes buys one more
							el("originalId", escape(code)) + el("sequenceId", session.itemSeq), "1");
				}
				for (String[] alert : basketAlerts) {
					if (!session.alertsSent.contains(alert[1]) && new BigDecimal(total(false)).compareTo(new BigDecimal(alert[1])) >= 0) {
						session.alertsSent.add(alert[1]);
						notify("1", "TA" + alert[1], 0, "Basket alert", alert[0], "", "text");
					}
				}
			}
		}

		void button(String id, Map<String, String> m, String seq) throws IOException {
			if (session.pending != null && ("7".equals(id) || "8".equals(id))) {
				Object[] pending = session.pending;
				session.pending = null;
				if ("7".equals(id)) {
					item((String) pending[0], (Integer) pending[1], seq, true);
				} else {
					String code = (String) pending[0];
					reply("5", seq, "readyForNextItem", escape(items.get(code)[0]) + " not added", el("displayOnly", true)
							+ el("ItemIdentifier", escape(code)) + el("itemDesc", escape(items.get(code)[0]) + " not added"));
				}
			} else if ("10".equals(id) && (session.customerPrompt || session.printerPrompt)) {
				session.customerPrompt = session.printerPrompt = false;
				reply("5", seq, "readyToAddItem", "Scan your next item", "");
			} else if ("16".equals(id)) {
				reply("5", seq, "readyToAddItem", "Coupons applied. You save " + total(true), "");
			} else if ("19".equals(id)) {
				session.customerPrompt = true;
				reply("5", seq, "readyForCustomer", "Scan or key your loyalty card", "");
			} else if ("20".equals(id)) {
				session.printerPrompt = true;
				reply("5", seq, "readyForWiFiPrinterInfo", "Scan or key the printer's IP address", "", 8);
			} else if ("17".equals(id) && !accounts.isEmpty() && !session.lines.isEmpty()) {
				signIn(seq, "Sign in to pay " + total(false));
			} else if ("3".equals(id) && m.get("itemSeqNum") != null && session.lines.containsKey(Integer.valueOf(m.get("itemSeqNum")))) {
				int lineSeq = Integer.parseInt(m.get("itemSeqNum"));
				String line = lineItem(lineSeq, el("VoidFlag", true));
				session.lines.remove(lineSeq);
				reply("5", seq, "readyForNextItem", "Item removed", el("itemSeqNum", lineSeq) + line);
			} else if ("4".equals(id)) {
				session.priceCheck = true;
				reply("5", seq, "readyToCheckItemPrice", "Scan an item to check its price", "");
			} else if ("10".equals(id) && session.priceCheck) {
				session.priceCheck = false;
				reply("5", seq, "readyToAddItem", "Scan next item", "");
			} else if ("10".equals(id) || "17".equals(id) || "18".equals(id)) {
				reply("5", seq, "sessionEnded", "Thank you. Total " + total(false), "");
				sessions.remove(session.id);
				session = null;
			} else if ("13".equals(id) && m.get("notificationID") != null && m.get("notificationID").matches("(IA|AD).*")) {
				String key = m.get("notificationID").substring(2);
				item(key.contains(".") ? key.substring(0, key.indexOf('.')) : key, 1, seq, false);
			} else if (!"11".equals(id) && !"12".equals(id) && !"14".equals(id) && !"15".equals(id)) {
				reply("5", seq, "readyToAddItem", "Scan your next item", "");
			}
		}

		/** A loyalty card number is digits only, 4 to 20 of them. */
		void customer(String card, String seq) throws IOException {
			if (card.matches("[0-9]{4,20}")) {
				session.customerPrompt = false;
				reply("5", seq, "readyToAddItemAlt", "Loyalty card " + card + " added", "");
			} else {
				reply("5", seq, "invalidCustomer", "Loyalty card " + escape(card) + " not recognised", "");
			}
		}

		void printer(String address, String seq) throws IOException {
			if (address.matches("((25[0-5]|2[0-4][0-9]|1?[0-9]?[0-9])\\.){3}(25[0-5]|2[0-4][0-9]|1?[0-9]?[0-9])")) {
				session.printerPrompt = false;
				reply("5", seq, "readyToAddItem", "Printer " + address + " set", "");
			} else {
				reply("5", seq, "readyForWiFiPrinterInfo", escape(address) + " is not an IP address", "", 8);
			}
		}

		/** Consumer payment: sign-in, then the choice of the user's accounts, then the trip ends paid. */
		void payment(Map<String, String> m, String seq) throws IOException {
			String[] account = session.payUser != null ? accounts.get(session.payUser) : accounts.get(m.get("FieldData.0"));
			if ("true".equals(m.get("Cancel"))) {
				session.payUser = null;
				reply("5", seq, "readyToAddItem", "Payment cancelled", "");
			} else if ("CONSUMER_PAYMENT_SIGN_IN".equals(m.get("RequestType"))) {
				if (account == null || !account[0].equals(m.get("FieldData.1"))) {
					signIn(seq, "Invalid sign-in. Sign in to pay " + total(false));
					return;
				}
				session.payUser = m.get("FieldData.0");
				String choices = "";
				for (String card : account[1].isEmpty() ? new String[0] : account[1].split(",")) {
					String[] c = card.split(":", 2);
					choices += "<UserSelection>" + el("SelectionKey", escape(c[0])) + el("SelectionDescription", escape(c[1]))
							+ el("DefaultSelection", choices.isEmpty()) + "</UserSelection>";
				}
				callback(seq, "CONSUMER_PAYMENT_SELECT", "Choose the account to pay with",
						dataField("0", "CHOICE", "CONSUMER_PAYMENT_CHOICE", "Total " + total(false), "") + choices + "</DataField>");
			} else {
				for (String card : account[1].split(",")) {
					if (card.startsWith(m.get("FieldData.0") + ":")) {
						reply("5", seq, "sessionEnded", "Paid " + total(false) + " with " + escape(card.substring(card.indexOf(':') + 1)), "");
						sessions.remove(session.id);
						session = null;
						return;
					}
				}
				reply("5", seq, "readyToAddItem", "Payment cancelled", "");
			}
		}

		void signIn(String seq, String prompt) throws IOException {
			session.payUser = null;
			callback(seq, "CONSUMER_PAYMENT_SIGN_IN", prompt, dataField("0", "ALPHANUMERIC", "USERID_KEY", "User id", "") + "</DataField>"
					+ dataField("1", "ALPHANUMERIC", "PASSWORD_KEY", "Password", el("Secure", true)) + "</DataField>");
		}

		String dataField(String id, String type, String labelKey, String label, String extra) {
			return "<DataField>" + el("FieldID", id) + el("Required", true) + el("DataType", type) + el("LabelKey", labelKey)
					+ el("Label", escape(label)) + extra;
		}

		void callback(String seq, String type, String prompt, String fields) throws IOException {
			send(header("51", "20", seq) + "<callbackMsg>" + el("ID", "PAY" + session.id) + el("RequestType", type)
					+ el("Title", "Payment") + el("Prompt", escape(prompt)) + el("CanCancel", true) + "<DataFieldList>" + fields
					+ "</DataFieldList></callbackMsg>");
		}

		void quantity(int lineSeq, int qty, String seq) throws IOException {
			Object[] line = session.lines.get(lineSeq);
			if (line == null || qty < 1) {
				reply("5", seq, "readyForNextItem", "The quantity can't be changed", el("displayOnly", true));
				return;
			}
			line[1] = qty;
			reply("5", seq, "readyForNextItem", "Quantity " + qty,
					el("itemSeqNum", lineSeq) + el("ItemMerged", true) + lineItem(lineSeq, ""));
		}

		String lineItem(int lineSeq, String extra) {
			Object[] line = session.lines.get(lineSeq);
			String[] item = items.get(line[0]);
			BigDecimal qty = new BigDecimal((Integer) line[1]);
			String extended = new BigDecimal(item[1]).multiply(qty).setScale(2).toPlainString();
			String coupon = new BigDecimal(item[2]).subtract(new BigDecimal(item[1])).multiply(qty).setScale(2).toPlainString();
			String[] linked = item[5] != null ? items.get(item[5]) : null;
			return "<LineItem>" + el("ItemIdentifier", escape((String) line[0])) + el("Description", escape(item[0]))
					+ el("Quantity", line[1]) + el("mobileDeviceNetPrice", extended) + el("RegularUnitPrice", item[2])
					+ el("ExtendedPrice", extended) + el("totalItemCouponSavings", coupon) + extra + "</LineItem>"
					+ (item[2].equals(item[1]) ? "" : "<CouponItem>" + el("Description", "Coupon " + escape(item[0]))
							+ el("Value", "-" + coupon) + el("Quantity", line[1]) + "</CouponItem>")
					+ (linked == null ? "" : "<LinkedItem>" + el("Description", escape(linked[0])) + el("Quantity", line[1])
							+ el("ExtendedPrice", new BigDecimal(linked[1]).multiply(qty).setScale(2).toPlainString()) + "</LinkedItem>");
		}

		/** The basket's balance due, or its savings against the regular prices. */
		String total(boolean savings) {
			BigDecimal sum = BigDecimal.ZERO;
			for (Object[] line : session.lines.values()) {
				String[] item = items.get(line[0]);
				BigDecimal unit = savings ? new BigDecimal(item[2]).subtract(new BigDecimal(item[1])) : new BigDecimal(item[1]);
				if (!savings && item[5] != null && items.containsKey(item[5])) {
					unit = unit.add(new BigDecimal(items.get(item[5])[1])); // the linked item is charged with it
				}
				sum = sum.add(unit.multiply(new BigDecimal((Integer) line[1])));
			}
			return sum.setScale(2).toPlainString();
		}

		String header(String msgType, String frameType, String seq) {
			return el("msgType", msgType) + el("frameType", frameType) + el("sequence", seq) + el("status", 0)
					+ el("vendorID", vendorId) + el("deviceID", escape(deviceId))
					+ (session != null ? el("sessionID", session.id) : "");
		}

		void reply(String msgType, String seq, String state, String message, String data) throws IOException {
			reply(msgType, seq, state, message, data, 0);
		}

		void reply(String msgType, String seq, String state, String message, String data, int inputRequestType) throws IOException {
			boolean any = !session.lines.isEmpty();
			String buttons = "";
			for (String[] b : new String[][] { { "3", "" + any }, { "4", "true" }, { "16", "" + any }, { "17", "" + any },
					{ "18", "" + !any }, { "19", "true" }, { "20", "true" } }) {
				buttons += "<button>" + el("id", b[0]) + el("enabled", b[1]) + "</button>";
			}
			send(header(msgType, "30", seq == null ? "-1" : seq) + "<deviceControlPayload>" + el("inputRequestType", inputRequestType)
					+ el("enableScanner", true) + el("buttonList", buttons) + "</deviceControlPayload><displayPayload>"
					+ el("state", state) + el("message", message)
					+ el("data", data + el("balDue", total(false)) + el("totalSavings", total(true))) + "</displayPayload>");
		}

		void notify(String category, String id, int msgId, String title, String content, String extra, String contentType)
				throws IOException {
			send(header("9", "10", "-1") + "<notificationPayload>" + el("id", id) + el("msgId", msgId)
					+ el("category", category) + extra + el("type", "nTypeDisplayOnly") + el("title", title)
					+ el("content", escape(content)) + el("contentType", contentType) + "</notificationPayload>");
		}

		/** Writes one frame; an empty message is a heartbeat. */
		synchronized void send(String message) throws IOException {
			byte[] body = message.isEmpty() ? new byte[0]
					: ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><app-event>\n<mobileMessage>" + message
							+ "</mobileMessage></app-event>").getBytes(StandardCharsets.UTF_8);
			byte[] frame = ByteBuffer.allocate(11 + body.length).put("#MOB".getBytes(StandardCharsets.US_ASCII))
					.putInt(body.length).put("001".getBytes(StandardCharsets.US_ASCII)).put(body).array();
			OutputStream out = socket.getOutputStream();
			int first = splitFrames ? frame.length / 2 : frame.length;
			out.write(frame, 0, first);
			out.flush();
			if (first < frame.length) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				out.write(frame, first, frame.length - first);
				out.flush();
			}
		}
	}
}
