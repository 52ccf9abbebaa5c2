/*
 * Talks to a server over HTTP or HTTPS: it logs in, finds a site from beacon IDs, fetches that
 * site's tags and categories and a global device config, and posts client status and
 * neighboring-tag reports. The public start methods either pass an event to the ServerConnection
 * worker while holding the worker's lock, or launch an AsyncTask subclass on a thread. The
 * package-private methods do the blocking network work and hand parsed results to the
 * ServerCallback. setServerInfo must be called before any request, since every URL is built from
 * it, and login() sets the protocol that later requests reuse. A failed login doubles the static
 * retryTimeout, up to 300000 ms, and restarts a Timer running PeriodicTask; a successful login
 * resets the back-off and stops the timer.
 */
package com.zebra.mpact.mpactclient.ServerConnection;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.zebra.mpact.mpactclient.JSON.BeaconConfig;
import com.zebra.mpact.mpactclient.JSON.QueryEntry;
import com.zebra.mpact.mpactclient.JSON.ServerResponse;
import com.zebra.mpact.mpactclient.MPactBeaconType;
import com.zebra.mpact.mpactclient.MPactLogLevel;
import com.zebra.mpact.mpactclient.MPactLogZone;
import com.zebra.mpact.mpactclient.MPactLogger;
import com.zebra.mpact.mpactclient.MPactServerInfo;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerClient {
    /**
     * Static, so every instance shares it: the retry timer's period in ms. login() doubles it on
     * each failure up to 300000, and both login() and postJson() reset it to 10000.
     */
    private static long retryTimeout = 10000;
    /**
     * Delay in ms before the first PeriodicTask run. It starts at 100, is set to 10000 after a
     * successful login and to the new retryTimeout after a failed one; it is also static.
     */
    private static long timerDelay = 100;
    /**
     * Null while no retry timer runs. startTimer and stopTimer keep at most one timer per
     * instance.
     */
    private Timer timer;
    /**
     * The public methods also use this object as the lock around every call into the worker.
     */
    ServerConnection worker;

    MPactLogger logger = MPactLogger.getInstance();
    private MPactServerInfo serverInfo;
    /**
     * Scheme used for every URL. login() rewrites it from getUseHTTPS, so requests made before the
     * first login use "https".
     */
    private String protocol = "https";
    private ServerCallback listener = null;
    /**
     * Raw-typed queue of JSONObject status payloads: queueStatus adds to it and sendQueuedStatus
     * takes from it.
     */
    ConcurrentLinkedQueue pendingStatus;
    /**
     * True while sendQueuedStatus is posting, so a second concurrent call returns without sending.
     */
    private AtomicBoolean sending;
    private volatile SSLSocketFactory acceptAllSocketFactory; // set while the server info turns authentication off

    /**
     * The worker is built with a reference back to this client and entered at once, so it exists
     * before any public method locks on it.
     */
    public ServerClient(ServerCallback cb) {
        this.listener = cb;
        pendingStatus = new ConcurrentLinkedQueue();
        sending = new AtomicBoolean();
        LoggerPrintStream debugStream = new LoggerPrintStream();
        this.worker = new ServerConnection(this);
        worker.setDebugStream(debugStream);
        worker.setDebugEnabled(true);
        worker.enter();
    }

    /**
     * Only the first entry's deviceConfig.configDv is used. Any failure while parsing returns null
     * after logging, including a null body or result or an empty entries array (index 0 throws).
     * loadConfig then applies nothing.
     */
    private BeaconConfig parseConfig(InputStream stream) throws IOException,
            UnsupportedEncodingException {
        InputStreamReader i = new InputStreamReader(stream, "UTF-8");
        Gson gson = new Gson();
        try {
            ServerResponse response = gson.fromJson(i, ServerResponse.class);
            QueryEntry[] entries = response.body.result.entries;
            return entries[0].deviceConfig.configDv;
        } catch (Exception e) {
            logger.log(MPactLogZone.MPactLogZoneServer,
                    MPactLogLevel.MPactLogLevelDebug,
                    "Not able to parse config data. Exception = " + e);
            return null;
        }
    }

    private InputStream requestStream(String command, String query) throws IOException {
        URL url;
        HttpURLConnection conn;
        InputStream stream;

        if (serverInfo.getPort() == -1)
            query = String.format(protocol + "://%s/%s/%s",serverInfo.getHost(), command, query);
        else
            query = String.format(protocol + "://%s:%d/%s/%s",serverInfo.getHost(), serverInfo.getPort(), command, query);

        url = new URL(query);
        // With the override on, a null proxy address means a direct connection that ignores the
        // system proxy, and otherwise an explicit HTTP proxy is used. With it off, the system's
        // default proxy selection applies.
        if (serverInfo.isOverrideSystemProxy())
            conn = (HttpURLConnection) url.openConnection(serverInfo.getProxyServerAddress() == null ? Proxy.NO_PROXY :
                    new Proxy(Proxy.Type.HTTP, new InetSocketAddress(serverInfo.getProxyServerAddress(), serverInfo.getProxyServerPort())));
        else
            conn = (HttpURLConnection) url.openConnection();
        acceptAllOn(conn);
        conn.setReadTimeout(10000 /* milliseconds */);
        conn.setConnectTimeout(15000 /* milliseconds */);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        // Connectivity is checked before connect(), so no socket is opened while offline. The
        // IOException thrown here reaches login()'s retry path like any other network failure.
        if (NetworkStatus.isConnected()) {
            conn.connect();
            // Starts the query
            int response = conn.getResponseCode();
            logger.log(MPactLogZone.MPactLogZoneServer,
                    MPactLogLevel.MPactLogLevelDebug,
                    "Response code: " + response);
            stream = conn.getInputStream();
        } else
            throw new IOException("A connected active network unavailable.");
        return stream;
    }

    private String readString(InputStream stream, int len) throws IOException,
            UnsupportedEncodingException {
        Reader reader = null;
        reader = new InputStreamReader(stream, "UTF-8");
        char[] buffer = new char[len];
        reader.read(buffer);
        return new String(buffer);
    }

    /**
     * POSTs params as JSON to a fixed save path with command appended. Example: command
     * "ss/updateClientStatus" gives ".../stats/services/rest/v1/proc/save/ss/updateClientStatus".
     * The URL and proxy are chosen as in requestStream.
     */
    private void postJson(String command, JSONObject params) throws IOException {
        URL url;
        HttpURLConnection conn;
        InputStream stream;

        String query;
        if (serverInfo.getPort() == -1)
            query = String.format(protocol + "://%s/stats/services/rest/v1/proc/save/",
                    serverInfo.getHost()) + command;
        else
            query = String.format(protocol + "://%s:%d/stats/services/rest/v1/proc/save/",
                    serverInfo.getHost(), serverInfo.getPort()) + command;

        url = new URL(query);
        if (serverInfo.isOverrideSystemProxy())
            conn = (HttpURLConnection) url.openConnection(serverInfo.getProxyServerAddress() == null ? Proxy.NO_PROXY :
                    new Proxy(Proxy.Type.HTTP, new InetSocketAddress(serverInfo.getProxyServerAddress(), serverInfo.getProxyServerPort())));
        else
            conn = (HttpURLConnection) url.openConnection();
        acceptAllOn(conn);
        conn.setReadTimeout(10000 /* milliseconds */);
        conn.setConnectTimeout(15000 /* milliseconds */);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Content-Language", "en-US");
        conn.setUseCaches(false);
        conn.setDoInput(true);
        conn.setDoOutput(true);
        if (NetworkStatus.isConnected()) {
            // Resets the shared login back-off as soon as a post is attempted on a connected
            // network, even if the post then fails.
            retryTimeout=10000;
            // Starts the query
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.writeBytes(params.toString());
            wr.flush();
            wr.close();

            // Reading the response to the end completes the exchange. An error status from the
            // server surfaces as an IOException from getInputStream, which goes to the caller.
            stream = conn.getInputStream();
            BufferedReader sbuf = new BufferedReader(new InputStreamReader(stream));
            StringBuffer bld = new StringBuffer();
            String line = null;
            while ((line = sbuf.readLine()) != null) {
                bld.append(line);
                bld.append('\r');
            }
            sbuf.close();
        } else
            throw new IOException("A connected active network unavailable.");
    }

    /**
     * Returns every entry of the response, or null when parsing fails. loadTagsInSite still passes
     * that null to the listener.
     */
    private QueryEntry[] parseTags(InputStream stream) throws IOException,
            UnsupportedEncodingException {
        InputStreamReader i = new InputStreamReader(stream, "UTF-8");
        QueryEntry[] tags = null;
        Gson gson = new Gson();
        try {
            ServerResponse response = gson.fromJson(i, ServerResponse.class);
            tags = response.body.result.entries;
        } catch (Exception e) {
            logger.log(MPactLogZone.MPactLogZoneServer, MPactLogLevel.MPactLogLevelDebug,"Not able to parse place holder data. Exception = " + e);
        }

        if (tags != null)
            logger.log(MPactLogZone.MPactLogZoneServer, MPactLogLevel.MPactLogLevelDebug, "Tags In Site: " + tags.length);
        return tags;
    }

    /**
     * The listener is told of the result even when the site is null, which happens when parsing
     * failed or the server returned no result.
     */
    String lookupSite(String[] beaconIDs) throws IOException {
        String site = null;
        site = parseSiteId(requestSiteForTags(beaconIDs));
        if (this.listener != null) {
            listener.onSiteFound(site);
        }
        return site;
    }

    void loadTagsInSite(String siteID) throws IOException {
        QueryEntry[] tags = null;
        tags = parseTags(requestTagsInSite(siteID));
        if (listener != null) {
            listener.onSitesQueried(tags);
        }

    }

    /**
     * Sends {"clID": clientId, "Tags": [...]}, where each map in the set becomes one element of
     * the array. A JSONException from put is printed, and the post still goes out with whatever
     * fields were added.
     */
    final void postNeighboringTags(Set<Map<String, String>> s, String clientId) throws IOException {

        JSONArray taMacArray = new JSONArray(s);
        JSONObject json = new JSONObject();

        try {
            json.put("clID", clientId);
            json.put("Tags", taMacArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        postJson("updateStatusForNeighboringTags", json);
    }

    private QueryEntry[] parseCategories(InputStream stream) throws IOException,
            UnsupportedEncodingException {
        InputStreamReader i = new InputStreamReader(stream, "UTF-8");
        QueryEntry[] cats = null;
        Gson gson = new Gson();
        try {
            ServerResponse response = gson.fromJson(i, ServerResponse.class);
            cats = response.body.result.entries;
        } catch (Exception e) {
            logger.log(MPactLogZone.MPactLogZoneServer, MPactLogLevel.MPactLogLevelDebug, "Not able to parse cvl data. Exception = " + e);
        }

        if (cats != null)
            logger.log(MPactLogZone.MPactLogZoneServer, MPactLogLevel.MPactLogLevelDebug, "Categories In Site: " + cats.length);
        return cats;
    }

    /**
     * Each ID is URL-encoded and joined with ";". Example: IDs {"a","b"} give
     * "siteForTagsProc?q=taMacs=a;b,INCLUDE=siID;taMac". An empty array gives "taMacs=," followed
     * by the INCLUDE part.
     */
    private InputStream requestSiteForTags(String[] beaconIDs) throws IOException {
        String query = String.format("siteForTagsProc?q=taMacs=");
        boolean first = true;
        for (String m : beaconIDs) {
            if (!first)
                query += ";";
            query += URLEncoder.encode(m, "UTF-8");
            first = false;
        }
        query += ",INCLUDE=siID;taMac";
        logger.log(MPactLogZone.MPactLogZoneServer, MPactLogLevel.MPactLogLevelDebug, "Get siteForTagsProc: " + query);
        return requestStream("stats/services/rest/v1/feature/list", query);
    }

    /**
     * Takes siId from the tag of the first entry only. A null result gives null, and an empty
     * entries array or a missing tag throws inside the try, is logged, and also gives null.
     */
    private String parseSiteId(InputStream stream) throws IOException,
            UnsupportedEncodingException {
        InputStreamReader i = new InputStreamReader(stream, "UTF-8");
        String siteId = null;
        Gson gson = new Gson();
        ServerResponse response;
        try {
            response = gson.fromJson(i, ServerResponse.class);
            if (response.body.result != null) {
                siteId = response.body.result.entries[0].tag.siId;
            }
        } catch (Exception e) {
            logger.log(MPactLogZone.MPactLogZoneServer,
                    MPactLogLevel.MPactLogLevelDebug,
                    "Not able to parse tag data. Exception = " + e);
        }

        if (siteId != null)
            logger.log(MPactLogZone.MPactLogZoneServer,
                    MPactLogLevel.MPactLogLevelDebug,
                    "Site: " + siteId);
        return siteId;
    }

    /**
     * The parsed category entries, or null after a parse failure, are delivered through
     * onTagsReceived.
     */
    void loadCategories(String siteID) throws IOException {
        QueryEntry[] catEntry = null;
        catEntry = parseCategories(requestCvlInSite(siteID));
        if (listener != null) {
            listener.onTagsReceived(catEntry);
        }
    }

    /**
     * The site ID is URL-encoded into the q parameter, and the INCLUDE list names the fields the
     * server should return for each tag.
     */
    private InputStream requestTagsInSite(String siteId) throws IOException {
        String query = String
                .format("tagsInSite?q=siID=%s,INCLUDE=taMac;phMajor;phMinor;phID;TagStatus_ts;enableNotificationRegions;proximity;overrideProfGlobalSettings",
                        URLEncoder.encode(siteId, "UTF-8"));
        logger.log(MPactLogZone.MPactLogZoneServer, MPactLogLevel.MPactLogLevelDebug, "Get TagsInSite from " + protocol + "://" + serverInfo.getHost() + ":" + serverInfo.getPort());
        return requestStream("stats/services/rest/v1/feature/list", query);

    }

    /**
     * Same request shape as requestTagsInSite, but it asks the cvlInSite query for category and
     * placeholder fields.
     */
    private InputStream requestCvlInSite(String siteId) throws IOException {
        String query = String
                .format("cvlInSite?q=siID=%s,INCLUDE=cvName;caName;phMajor;phMinor;phID;enableNotificationRegions",
                        URLEncoder.encode(siteId, "UTF-8"));
        logger.log(MPactLogZone.MPactLogZoneServer, MPactLogLevel.MPactLogLevelDebug, "Get cvlInSite from " + protocol + "://" + serverInfo.getHost() + ":" + serverInfo.getPort());

        return requestStream("stats/services/rest/v1/feature/list", query);
    }

    /**
     * Reads at most 500 chars of the login response and discards them. Any failure comes from
     * login(), which has already scheduled the next retry before rethrowing.
     */
    final void logIn() throws IOException {
        readString(login(), 500);
        logger.log(MPactLogZone.MPactLogZoneServer, MPactLogLevel.MPactLogLevelDebug,"Logged in to server");
    }

    /**
     * Integer.parseInt is not guarded here, so a non-numeric beaconMode, proximity, interval or
     * scan value throws NumberFormatException out of this method.
     */
    final void loadConfig() throws IOException {
        BeaconConfig config = parseConfig(requestConfig());
        if (config == null)
            return;
        logger.log(MPactLogZone.MPactLogZoneServer, MPactLogLevel.MPactLogLevelDebug, "Config: UUID=" + config.uuid + " beaconMode=" + config.beaconMode);
        if (listener != null) {

            // beaconMode values 1, 2 and 4 select BatterySave, iBeacon and SecureCast; any other
            // number keeps MPact.
            MPactBeaconType beaconMode = MPactBeaconType.MPact;
            int mode = Integer.parseInt(config.beaconMode);
            switch (mode) {
                case 1:
                    beaconMode = MPactBeaconType.BatterySave;
                    break;
                case 2:
                    beaconMode = MPactBeaconType.iBeacon;
                    break;
                case 4:
                    beaconMode = MPactBeaconType.SecureCast;
                    break;
            }

            // Proximity setting 1 maps to 0.5 and 3 maps to 99999.0. Setting 2, any other value,
            // or no setting at all keeps 4.0.
            double proximity = 4.0;
            if (config.proximity != null) {
                int setting = Integer.parseInt(config.proximity);
                switch (setting) {
                    case 1:
                        proximity = 0.5;
                        break;
                    case 2:
                        proximity = 4.0;
                        break;
                    case 3:
                        proximity = 99999.0;
                        break;
                }
            }

            // Defaults to 3500 when the server sends no clientUpdateFrequency.
            long reportingInterval = 3500;
            if (config.clientUpdateFrequency != null)
                reportingInterval = Integer.parseInt(config.clientUpdateFrequency);
            listener.onBeacon(config.uuid, beaconMode, proximity, reportingInterval);

            Boolean changed = false;

            // Every present scan setting is reported, even after an earlier one changed
            if (config.foregroundScanPeriod != null)
                changed = listener.onRegionStatus(1,
                        Integer.parseInt(config.foregroundScanPeriod), false);

            if (config.foregroundBetweenScanPeriod != null)
                changed = listener.onRegionStatus(2,
                        Integer.parseInt(config.foregroundBetweenScanPeriod), false)
                        || changed;

            if (config.backgroundScanPeriod != null)
                changed = listener.onRegionStatus(3,
                        Integer.parseInt(config.backgroundScanPeriod), false)
                        || changed;

            if (config.backgroundBetweenScanPeriod != null)
                changed = listener.onRegionStatus(4,
                        Integer.parseInt(config.backgroundBetweenScanPeriod), false)
                        || changed;

            // After all four settings are reported, one final call with true is made only if any
            // of them returned true. Example: if the calls return false, false, true and false,
            // this call follows once.
            if (changed) {
                listener.onRegionStatus(0, 0L, true);
            }
        }
    }

    /**
     * Accepts any certificate and any host name on this client's own connections.
     */
    private void trustAllCertificates() {
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, new X509TrustManager[]{new AcceptAllTrustManager(this)}, new SecureRandom());
            acceptAllSocketFactory = sc.getSocketFactory();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void acceptAllOn(HttpURLConnection conn) {
        if (acceptAllSocketFactory != null && conn instanceof HttpsURLConnection) {
            ((HttpsURLConnection) conn).setSSLSocketFactory(acceptAllSocketFactory);
            ((HttpsURLConnection) conn).setHostnameVerifier(new AcceptAllHostnameVerifier(this));
        }
    }

    /**
     * Protocol and certificate handling are chosen again on every login from the current
     * serverInfo, so changes to it take effect at the next login.
     */
    private InputStream login() throws IOException {
        acceptAllSocketFactory = null;
        if (serverInfo.getUseHTTPS()) {
            protocol = "https";
            if (serverInfo.getAuthenticate() == false)
                trustAllCertificates();
        } else
            protocol = "http";
        String loginID = URLEncoder.encode(serverInfo.getLoginID(), "UTF-8");
        String password = URLEncoder.encode(serverInfo.getPassword(), "UTF-8");
        String query = String.format("login_submit?username=%s&password=%s&auth_service=local", loginID, password);
        logger.log(MPactLogZone.MPactLogZoneServer,
                MPactLogLevel.MPactLogLevelDebug,
                "Logging in to "
                        + protocol
                        + "://" + serverInfo.getHost() + ":" + serverInfo.getPort());
        // Success stops any retry timer and sets the next first-run delay to 10000 ms.
        try {
            InputStream login = requestStream("stats/dsr", query);
            retryTimeout=10000;
            timerDelay = 10000;
            stopTimer();
            return login;
        } catch (SocketTimeoutException s) {
            // Back-off example: starting from 10000, successive failures give 20000, 40000, 80000
            // and 160000, then 320000 is capped to 300000.
            retryTimeout= retryTimeout *2;
            retryTimeout= (retryTimeout <= 300000)?retryTimeout:300000;
            timerDelay = retryTimeout;
            Log.d("loginServer","currentLoginTimeout:"+retryTimeout);
            // The timer is stopped first because startTimer does nothing while a timer exists;
            // without this the new delay and period would not apply.
            stopTimer();
            startTimer();
            throw s;
        } catch (IOException e) {
            // Any other I/O failure, such as being offline, schedules the same retry as a timeout
            // before rethrowing.
            retryTimeout= retryTimeout *2;
            retryTimeout= (retryTimeout <= 300000)?retryTimeout:300000;
            timerDelay = retryTimeout;
            Log.d("loginServer","currentLoginTimeout:"+retryTimeout);
            stopTimer();
            startTimer();
            throw e;
        }
    }

    /**
     * When another call already holds the flag, this returns at once and the queued item waits for
     * a later call. Both catch blocks clear the flag before rethrowing, so a failed post doesn't
     * block later sends.
     */
    final void sendQueuedStatus() throws IOException, Exception {
        if (sending.compareAndSet(false, true)) {
            try {
                JSONObject params = (JSONObject) pendingStatus.poll();
                if (params != null) {
                    postJson("ss/updateClientStatus", params);
                }
                // The flag is cleared before the queue is checked, so the send triggered just
                // below can take it.
                sending.compareAndSet(true, false);
            } catch (IOException e) {
                sending.compareAndSet(true, false);
                throw e;
            } catch (Exception e) {
                sending.compareAndSet(true, false);
                throw e;
            }
            // When items remain after a successful post, the worker is signalled again to send the
            // next one.
            if (pendingStatus.size() > 0)
                worker.onClientUpdate();
        }
    }

    /**
     * Fixed query for the GlobalSettings device configuration of type Tag, which parseConfig reads
     * from the first entry.
     */
    private InputStream requestConfig() throws IOException {
        String query = String
                .format("DeviceConfig?q=id=GlobalSettings,dcType=Tag");
        logger.log(MPactLogZone.MPactLogZoneServer, MPactLogLevel.MPactLogLevelDebug,
                "Get Config from " + protocol + "://" + serverInfo.getHost() + ":" + serverInfo.getPort());
        return requestStream("stats/services/rest/v1/feature/list", query);
    }

    /**
     * Does nothing until a server with a non-empty host has been set.
     */
    public void refreshAll() {
        if (serverInfo == null || serverInfo.getHost().isEmpty())
            return;
        synchronized (worker) {
            worker.onStart();
        }
    }

    public void setServerInfo(MPactServerInfo value) {
        this.serverInfo = value;
    }

    /**
     * From Honeycomb on, execute() runs tasks one at a time, so the thread-pool executor lets this
     * fetch run alongside other tasks.
     */
    public void startTagFetch(String siteId) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            new TagFetchTask(this).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, siteId);
        else
            new TagFetchTask(this).execute(siteId);
    }

    /**
     * Builds one status payload. If any put fails, the payload is dropped and nothing is queued.
     */
    public void queueStatus(String taMac, int lastHeard, String clientUniqueID,
                            String clientName, String siteId) {
        JSONObject json = new JSONObject();
        try {
            json.put("clName", clientName);
            json.put("clUqID", clientUniqueID);
            json.put("taMac", taMac);
            json.put("tsBL", lastHeard);
            json.put("siID", siteId);
            json.put("source", "BLE");
        } catch (JSONException e) {
            e.printStackTrace();
            json = null;
        }

        if(json ==null){
            return;
        }
        // Clearing before adding means each call replaces any status not yet sent, so only the
        // newest one is posted.
        pendingStatus.clear();
        pendingStatus.offer(json);
        synchronized (worker) {
            worker.onClientUpdate();
            return;
        }
    }

    /**
     * Hands the report to the worker under its lock and sends nothing directly.
     */
    public void updateNeighboringTags(Set<Map<String, String>> localSet, String clientId) {
        synchronized (worker) {
            worker.onNeighborhoodReport(localSet, clientId);
            return;
        }
    }

    /**
     * Passes the beacon IDs to the worker under its lock.
     */
    public void startSiteLookup(String[] beaconIds) {
        synchronized (worker) {
            worker.locate(beaconIds);
        }
    }

    /**
     * Signals the worker under its lock, using the same event it gets when the location is lost.
     */
    public void startLogIn() {
        synchronized (worker) {
            worker.onLostLocation();
        }
    }

    public void startCategoryFetch(String siteId) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            new CategoryFetchTask(this).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, siteId);
        else
            new CategoryFetchTask(this).execute(siteId);

    }

    /**
     * Skipped when no server host is set. Otherwise the set and the client ID are passed to the
     * task as its two parameters.
     */
    public void startNeighboringUpdate(Set<Map<String, String>> localSet, String clientId) {
        if (serverInfo == null || serverInfo.getHost().isEmpty())
            return;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            new NeighborhoodReportTask(this).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, localSet, clientId);
        else
            new NeighborhoodReportTask(this).execute(localSet, clientId);
    }

    /**
     * Runs LocateTask with the given IDs as its parameters, using the thread-pool executor where
     * available.
     */
    public void startSiteDetail(String[] keySet) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            new LocateTask(this).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, keySet);
        else
            new LocateTask(this).execute(keySet);
    }

    /**
     * Signals the worker's keep-alive event under its lock.
     */
    public void resetWorker() {
        synchronized (worker) {
            worker.onKeepAlive();
            return;
        }
    }

    /**
     * Only cancels the retry timer; the worker and any running tasks are left as they are.
     */
    public void disconnect() {
        stopTimer();
    }

    /**
     * Does nothing while a timer exists. The first run comes after timerDelay and then repeats
     * every retryTimeout ms, and both values are read only here, so a later change needs stopTimer
     * then startTimer.
     */
    public void startTimer() {
        if (timer == null) {
            timer = new Timer();
            timer.scheduleAtFixedRate(new PeriodicTask(this),
                    timerDelay, retryTimeout);
        }
    }

    public void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Runs LoginTask in the background, using the thread-pool executor where available.
     */
    public void startPolling() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            new LoginTask(this).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR);
        else
            new LoginTask(this).execute();
    }

    /**
     * Skipped when no server host is set; otherwise it starts ConnectTask.
     */
    public void startStatusSync() {
        if (serverInfo == null || serverInfo.getHost().isEmpty())
            return;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            new ConnectTask(this).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR);
        else
            new ConnectTask(this).execute();
    }

    /**
     * Runs ConfigFetchTask in the background, using the thread-pool executor where available.
     */
    public void startConfigFetch() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            new ConfigFetchTask(this).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR);
        else
            new ConfigFetchTask(this).execute();
    }

    /**
     * Forwards to the listener's onStopped when a listener is set.
     */
    public void notifyReady() {
        if (listener != null)
            listener.onStopped();
    }
}
