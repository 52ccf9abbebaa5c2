/*
 * STAND-IN for the Zebra MPact location server, which can't be had. It speaks the HTTP + JSON that
 * com.zebra.mpact.mpactclient.ServerConnection.ServerClient speaks (login, device config, site for tags,
 * tags in site, categories in site, client status and neighbouring-tags reports) and computes every answer
 * from the request and from a data file of sites and tags (stubs/server/mpact/mpact-sites.json).
 * Listens on 127.0.0.1 only. Run: MPactServer <port> [sites file].
 */
package server.mpact;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MPactServer {
	private static final String LIST = "/stats/services/rest/v1/feature/list/";
	private static final String SAVE = "/stats/services/rest/v1/proc/save/";

	private final JsonObject data;
	private final Map<String, JsonObject> clients = new HashMap<String, JsonObject>();
	private final HttpServer http;

	public MPactServer(File sitesFile, int port) throws IOException {
		try (Reader r = Files.newBufferedReader(sitesFile.toPath(), StandardCharsets.UTF_8)) {
			data = JsonParser.parseReader(r).getAsJsonObject();
		}
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** @return the last status a client (clUqID) posted, with the time it arrived, or null */
	public synchronized JsonObject getClientStatus(String clientId) {
		return clients.get(clientId);
	}

	/** @return the tag's record: its data and the battery (tsBL) and TagStatus_ts last reported, or null */
	public synchronized JsonObject getTag(String taMac) {
		for (JsonObject tag : tags(null))
			if (tag.get("taMac").getAsString().equalsIgnoreCase(taMac))
				return tag;
		return null;
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		int code = 200;
		JsonElement answer;
		try {
			String path = ex.getRequestURI().getPath();
			if (path.equals("/stats/dsr/login_submit")) {
				Map<String, String> p = params(ex.getRequestURI().getRawQuery(), "&");
				JsonObject login = data.getAsJsonObject("login");
				boolean ok = login.get("username").getAsString().equals(p.get("username"))
						&& login.get("password").getAsString().equals(p.get("password"));
				code = ok ? 200 : 404;
				answer = new JsonObject();
				((JsonObject) answer).addProperty("loggedIn", ok);
			} else if (path.startsWith(LIST)) {
				String query = ex.getRequestURI().getRawQuery();
				answer = list(path.substring(LIST.length()), params(query == null ? "" : query.replaceFirst("^q=", ""), ","));
			} else if (path.startsWith(SAVE) && "POST".equals(ex.getRequestMethod())) {
				JsonObject body;
				try (Reader r = new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)) {
					body = JsonParser.parseReader(r).getAsJsonObject();
				}
				answer = save(path.substring(SAVE.length()), body);
			} else {
				answer = null;
			}
			if (answer == null)
				code = 404;
		} catch (RuntimeException e) {
			code = 400;
			answer = new JsonObject();
			((JsonObject) answer).addProperty("error", e.toString());
		}
		byte[] out = (answer == null ? "{}" : answer.toString()).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(code, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	/** Answers the feature/list queries, in the envelope {"body":{"queryData":{"data":[...]}}}. */
	private JsonElement list(String feature, Map<String, String> q) {
		JsonArray entries = new JsonArray();
		String[] include = q.containsKey("INCLUDE") ? q.get("INCLUDE").split(";") : new String[0];
		if (feature.equals("DeviceConfig")) {
			if (!"GlobalSettings".equals(q.get("id")))
				return null;
			JsonObject dc = new JsonObject();
			dc.add("configDV", data.get("config"));
			entries.add(entry("DeviceConfig", dc));
		} else if (feature.equals("siteForTagsProc")) {
			// sites ordered by how many of the seen tag ids they hold; one Tag entry per match
			Map<String, JsonArray> bySite = new LinkedHashMap<String, JsonArray>();
			for (String id : q.get("taMacs").split(";")) {
				for (JsonObject tag : tags(null)) {
					if (!beaconPrefix(tag).equalsIgnoreCase(id))
						continue;
					String site = tag.get("siID").getAsString();
					if (!bySite.containsKey(site))
						bySite.put(site, new JsonArray());
					bySite.get(site).add(entry("Tag", pick(tag, include)));
				}
			}
			List<JsonArray> sites = new ArrayList<JsonArray>(bySite.values());
			sites.sort((a, b) -> b.size() - a.size());
			for (JsonArray s : sites)
				entries.addAll(s);
		} else if (feature.equals("tagsInSite")) {
			for (JsonObject tag : tags(q.get("siID")))
				entries.add(entry("PlaceHolder", pick(tag, include)));
		} else if (feature.equals("cvlInSite")) {
			for (JsonObject tag : tags(q.get("siID"))) {
				if (!tag.has("categories"))
					continue;
				for (JsonElement c : tag.getAsJsonArray("categories")) {
					JsonObject cvl = pick(tag, include);
					cvl.remove("caName");
					cvl.remove("cvName");
					for (String f : include)
						if (c.getAsJsonObject().has(f))
							cvl.add(f, c.getAsJsonObject().get(f));
					entries.add(entry("Cvl", cvl));
				}
			}
		} else {
			return null;
		}
		JsonObject queryData = new JsonObject();
		queryData.add("data", entries);
		JsonObject body = new JsonObject();
		body.add("queryData", queryData);
		JsonObject response = new JsonObject();
		response.add("body", body);
		return response;
	}

	/** Records the client status and neighbouring-tag reports: a reported tag's battery and TagStatus_ts change. */
	private JsonElement save(String proc, JsonObject body) {
		JsonObject result = new JsonObject();
		String now = Long.toString(System.currentTimeMillis());
		if (proc.equals("ss/updateClientStatus")) {
			JsonObject tag = getTag(body.get("taMac").getAsString());
			if (tag == null)
				return null;
			tag.add("tsBL", body.get("tsBL"));
			tag.addProperty("TagStatus_ts", now);
			JsonObject status = body.deepCopy();
			status.addProperty("time", now);
			clients.put(body.get("clUqID").getAsString(), status);
			result.addProperty("updated", 1);
		} else if (proc.equals("updateStatusForNeighboringTags")) {
			int n = 0;
			for (JsonElement e : body.getAsJsonArray("Tags")) {
				JsonObject report = e.getAsJsonObject();
				JsonObject tag = getTag(report.get("taName").getAsString());
				if (tag == null)
					continue;
				tag.add("tsBL", report.get("tsBL"));
				tag.addProperty("TagStatus_ts", now);
				n++;
			}
			result.addProperty("updated", n);
		} else {
			return null;
		}
		return result;
	}

	/** @return the tags of a site (all sites if null), each with its siID */
	private List<JsonObject> tags(String siteId) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonElement s : data.getAsJsonArray("sites")) {
			String id = s.getAsJsonObject().get("siID").getAsString();
			if (siteId != null && !siteId.equals(id))
				continue;
			for (JsonElement t : s.getAsJsonObject().getAsJsonArray("tags")) {
				t.getAsJsonObject().addProperty("siID", id);
				list.add(t.getAsJsonObject());
			}
		}
		return list;
	}

	/** The first 6 hex digits of the id the tag's beacon shows: major and minor high byte, else the taMac's end. */
	private static String beaconPrefix(JsonObject tag) {
		int major = tag.has("phMajor") ? Integer.parseInt(tag.get("phMajor").getAsString()) : 0;
		int minor = tag.has("phMinor") ? Integer.parseInt(tag.get("phMinor").getAsString()) : 0;
		if (major != 0 || minor != 0)
			return String.format("%04x%02x", major, minor >> 8);
		String mac = tag.get("taMac").getAsString();
		return mac.substring(mac.length() - 6);
	}

	private static JsonObject pick(JsonObject tag, String[] fields) {
		JsonObject o = new JsonObject();
		for (String f : fields)
			if (tag.has(f) && tag.get(f).isJsonPrimitive())
				o.addProperty(f, tag.get(f).getAsString());
		return o;
	}

	private static JsonObject entry(String type, JsonObject value) {
		JsonObject o = new JsonObject();
		o.add(type, value);
		return o;
	}

	private static Map<String, String> params(String query, String separator) {
		Map<String, String> p = new HashMap<String, String>();
		if (query == null)
			return p;
		try {
			for (String kv : query.split(separator)) {
				int i = kv.indexOf('=');
				if (i > 0)
					p.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			}
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return p;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		File sites = new File(args.length > 1 ? args[1] : "stubs/server/mpact/mpact-sites.json");
		MPactServer server = new MPactServer(sites, port);
		System.out.println("MPact stand-in server on 127.0.0.1:" + server.getPort() + " with " + sites);
	}
}
