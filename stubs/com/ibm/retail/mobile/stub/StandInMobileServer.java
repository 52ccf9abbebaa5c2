/*
 * Stand-in for the store's Mobile Server, the server the app signs on to and that keeps the shopper's basket
 * (the real one can't be had). It is a plain Java program, not the real server: it listens on 127.0.0.1, reads
 * the app's frames ("#MOB", 4-byte big-endian length, "001", then UTF-8 XML; length 0 is a heartbeat) and
 * answers with the messages the app reads (sign-on: configuration and a display ready for items; items with
 * description, price and the basket totals, or an error display; remove; quantity change; price check; item
 * and basket alerts; sign off / end of the trip). Every answer is computed from what it receives and from its
 * item file, lines of code,description,price[,regularPrice][,alertText]; a line *,text,total is a basket alert
 * sent once when the total reaches that amount. It sends no licence (activation) file.
 *
 * Run: java -cp target/classes com.ibm.retail.mobile.stub.StandInMobileServer <port> [stubs/items.csv]
 */
package com.ibm.retail.mobile.stub;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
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

	private final ServerSocket serverSocket;
	private final Map<String, String[]> items = new HashMap<>(); // code -> description, price, regular price, alert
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
						f.length > 4 && !f[4].isEmpty() ? f[4] : null });
			}
		}
		serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
	}

	public static void main(String[] args) throws IOException {
		StandInMobileServer server = new StandInMobileServer(Integer.parseInt(args[0]),
				new File(args.length > 1 ? args[1] : "stubs/items.csv"));
		server.start();
		LOG.info("Stand-in Mobile Server listening on 127.0.0.1:" + server.getPort());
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
			for (Node n = msg.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) {
					m.put(n.getNodeName(), n.getTextContent().trim());
				}
			}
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
				item(code, m.get("inQuantity") != null ? Integer.parseInt(m.get("inQuantity")) : 1, seq);
			} else if ("3".equals(type)) {
				button(m.get("buttonID"), m, seq);
			} else if ("10".equals(type)) {
				quantity(Integer.parseInt(m.get("itemSeqNum")), Integer.parseInt(m.get("Quantity")), seq);
			} else if ("7".equals(type)) {
				sessions.remove(session.id);
				session = null;
			} else {
				LOG.info("logged: " + m); // 68 error report, NRSC location, 52 callback reply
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
					+ el("heartbeat.send.seconds", 90) + el("locale.name", "en,US"));
			reply("2", session.itemSeq == 0 ? seq : String.valueOf(session.itemSeq), "readyToAddItemAlt",
					session.lines.isEmpty() ? "Scan your first item" : "Welcome back", "");
		}

		void item(String code, int qty, String seq) throws IOException {
			String[] item = items.get(code);
			if (session.priceCheck) {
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
					notify("2", "IA" + code, session.itemSeq, "Item alert", item[3],
							el("originalId", escape(code)) + el("sequenceId", session.itemSeq));
				}
				for (String[] alert : basketAlerts) {
					if (!session.alertsSent.contains(alert[1]) && new BigDecimal(total(false)).compareTo(new BigDecimal(alert[1])) >= 0) {
						session.alertsSent.add(alert[1]);
						notify("1", "TA" + alert[1], 0, "Basket alert", alert[0], "");
					}
				}
			}
		}

		void button(String id, Map<String, String> m, String seq) throws IOException {
			if ("3".equals(id) && m.get("itemSeqNum") != null && session.lines.containsKey(Integer.valueOf(m.get("itemSeqNum")))) {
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
			} else if ("13".equals(id) && m.get("notificationID") != null && m.get("notificationID").startsWith("IA")) {
				String key = m.get("notificationID").substring(2);
				item(key.contains(".") ? key.substring(0, key.indexOf('.')) : key, 1, seq);
			} else if (!"11".equals(id) && !"12".equals(id) && !"14".equals(id) && !"15".equals(id)) {
				reply("5", seq, "readyToAddItem", "Scan your next item", "");
			}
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
			return "<LineItem>" + el("ItemIdentifier", escape((String) line[0])) + el("Description", escape(item[0]))
					+ el("Quantity", line[1]) + el("mobileDeviceNetPrice", extended) + el("RegularUnitPrice", item[2])
					+ el("ExtendedPrice", extended) + el("totalItemCouponSavings", "0.00") + extra + "</LineItem>";
		}

		/** The basket's balance due, or its savings against the regular prices. */
		String total(boolean savings) {
			BigDecimal sum = BigDecimal.ZERO;
			for (Object[] line : session.lines.values()) {
				String[] item = items.get(line[0]);
				BigDecimal unit = savings ? new BigDecimal(item[2]).subtract(new BigDecimal(item[1])) : new BigDecimal(item[1]);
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
			boolean any = !session.lines.isEmpty();
			String buttons = "";
			for (String[] b : new String[][] { { "3", "" + any }, { "4", "true" }, { "17", "" + any }, { "18", "" + any } }) {
				buttons += "<button>" + el("id", b[0]) + el("enabled", b[1]) + "</button>";
			}
			send(header(msgType, "30", seq == null ? "-1" : seq) + "<deviceControlPayload>" + el("inputRequestType", 0)
					+ el("enableScanner", true) + el("buttonList", buttons) + "</deviceControlPayload><displayPayload>"
					+ el("state", state) + el("message", message)
					+ el("data", data + el("balDue", total(false)) + el("totalSavings", total(true))) + "</displayPayload>");
		}

		void notify(String category, String id, int msgId, String title, String content, String extra) throws IOException {
			send(header("9", "10", "-1") + "<notificationPayload>" + el("id", id) + el("msgId", msgId)
					+ el("category", category) + extra + el("type", "nTypeDisplayOnly") + el("title", title)
					+ el("content", escape(content)) + el("contentType", "text") + "</notificationPayload>");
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
