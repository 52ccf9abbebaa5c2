/*
 * Runs on Android as a bound service that connects the AltBeacon library to an MPact server: it
 * ranges and monitors beacons of one configurable UUID, turns each sighting into an MPactTag,
 * picks the closest known tag within its proximity range, and reports it to the server at a
 * throttled rate. onCreate binds the beacon manager, and onBeaconServiceConnect runs any scan that
 * startScanning had to defer. The ServerCallback and SiteTrackerListener callbacks feed in the
 * server configuration (onBeacon), placeholder tables (onSitesQueried) and scan timings
 * (onRegionStatus). These callbacks and the beacon callbacks share tagsById, staleTags,
 * reportedTags, the scan periods and regionState. Results go to the registered
 * MPactClientNotifier.
 */
package com.zebra.mpact.mpactclient;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.RemoteException;

import com.zebra.mpact.mpactclient.CategoryManager.CategoryRegionTracker;
import com.zebra.mpact.mpactclient.JSON.PlaceHolderData;
import com.zebra.mpact.mpactclient.JSON.QueryEntry;
import com.zebra.mpact.mpactclient.ServerConnection.ServerCallback;
import com.zebra.mpact.mpactclient.ServerConnection.ServerClient;
import com.zebra.mpact.mpactclient.ServerConnection.ServerConnectionManager;
import com.zebra.mpact.mpactclient.ServerConnection.SiteTrackerListener;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.BleNotAvailableException;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.RangedBeacon;

/**
 * Service that ranges and monitors MPact beacons, reports the closest known tag to the MPact server
 * and passes location events on to a registered MPactClientNotifier.
 */
@TargetApi(18)
public class MPactService extends Service implements ServerCallback, SiteTrackerListener, BeaconConsumer, MonitorNotifier, RangeNotifier {

    /**
     * The same binder object is returned to every client by onBind.
     */
    private final IBinder binder = new LocalBinder(this);
    private int bindCount = 0;
    /**
     * Set when startScanning runs before the beacon service is bound; onBeaconServiceConnect
     * checks it and then starts tracking through resetTracking.
     */
    private boolean startPending = false;
    private BeaconManager beaconManager;

    /**
     * Also forms the region unique id "MPact-" plus this value, which the ranging, monitoring and
     * state callbacks each rebuild to match regions. It should only change while tracking is
     * paused, as onBeacon does.
     */
    private String iBeaconUuid = "fe913213-b311-4a42-8c16-47faeac938db";  // iBeacon type uuid, may be changed by the server configuration
    private ServerClient serverConnection = new ServerClient( this );
    private ServerConnectionManager serverListener = new ServerConnectionManager(this);
    /**
     * Decides both the tag ID format in buildTag and the key format in onSitesQueried. The two
     * must agree, or lookups in tagsById miss.
     */
    private MPactBeaconType beaconType = MPactBeaconType.MPact;  // current type of beacon we are interacting with, may be changed by the server configuration
    private String userName = "User";
    private String deviceName = "User";;

    /**
     * Maps the tag ID a beacon will produce in buildTag to its PlaceHolderData. It is null until
     * the first site query and after resetTracking, and many checks treat null as "no server data
     * yet".
     */
    private Map tagsById;
    /**
     * Time in epoch milliseconds of the last server report or worker reset, used to throttle both.
     */
    private long lastReportTime = 0;

    private CategoryRegionTracker categoryManager = new CategoryRegionTracker();
    MPactLogger logger = MPactLogger.getInstance();

    // how close we need to be to a beacon to report it upstream to the server and set the category and
    // location
    private double proximityThreshold = 4.0;

    /**
     * True only between a successful startScanning and stopTracking. onBeacon and onRegionStatus
     * use it to decide whether a change must reach the running scanner.
     */
    boolean scanning = false;  // are we actively scanning for beacons
    /**
     * Replaced by the server's polling period in onBeacon.
     */
    private long reportIntervalMs = 3500;  // minimum interval between status reports to the server

    // Default scan periods
    private long foregroundScanPeriod = 800;
    /**
     * Together with foregroundScanPeriod, these cached millisecond values reach the beacon manager
     * only through applyScanPeriods. onRegionStatus addresses them as index 1 (foreground scan)
     * through 4 (background between-scan).
     */
    private long foregroundBetweenScanPeriod = 200;
    private long backgroundScanPeriod = 1000;
    private long backgroundBetweenScanPeriod = 30000;

    /**
     * Despite its name, this is set when a region state is determined (and in resetTracking), not
     * when ranging happens. didRangeBeaconsInRegion uses it for its 60-second background-mode
     * check.
     */
    private long lastRangeTime;
    /**
     * Last MonitorNotifier state seen; pauseTracking and resetTracking set it to OUTSIDE.
     */
    private int regionState;

    // User notification
    protected MPactClientNotifier clientNotifier = null;
    /**
     * Receives each non-empty ranging batch before any filtering.
     */
    private RangeListener rangeListener = null;
    final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    // Stale tag management
    private Map staleTags;
    /**
     * Battery reports of stale tags, each a map with taName and tsBL. They collect between server
     * reports and are drained by takePendingTags.
     */
    private Set reportedTags;

    /**
     * Closest reportable tag from the last ranging pass; stopRanging sets it back to null.
     */
    private MPactTag currentTag;

    /**
     * This method accepts an Altbeacon and translates it to an MPact tag, filling in the server data
     * known for the tag.
     *
     * @param beacon The altbeacon parsed in
     * @return The MPactTag equivalent
     */
    private MPactTag buildTag( Beacon beacon ) {
        // The tag ID format here must match the keys built in onSitesQueried for the same beacon
        // type.
        MPactTag tag = new MPactTag();
        tag.setRssi( beacon.getRssi() );
        if ( beaconType == MPactBeaconType.iBeacon ) {
            // iBeacon ID is 4 hex digits of major plus 4 of minor; for example, major 0x1a2b and
            // minor 0x3cff give "1a2b3cff". Battery life is unknown for this type.
            tag.setTagID( String.format("%04x", beacon.getId2().toInt()) + String.format("%04x", beacon.getId3().toInt()) );
            tag.setBatteryLife( -1 );
        } else {
            // Only MPactBeacon instances carry a tag ID from the parser; other beacons fall
            // through to the major/minor form.
            if ( beacon instanceof MPactBeacon ) {
                MPactBeacon mbeacon = ( MPactBeacon ) beacon;
                tag.setTagID( mbeacon.getTagId() );
            }
            if ( tag.getTagID() == null ) {  // fall back to the ID derived from major and minor
                // Uses major plus the high byte of minor; for example, major 0x1a2b and minor
                // 0x3c55 give "1a2b3c".
                tag.setTagID( String.format("%04x", beacon.getId2().toInt()) + String.format("%02x", beacon.getId3().toInt() >> 8) );
            }
            // The low byte of minor holds the battery level, so minor 0x3c55 gives 85.
            tag.setBatteryLife( beacon.getId3().toInt() & 0xff );
        }
        // Byte values 101 to 255 are not a percentage and are stored as -1, which recordStaleTag
        // then ignores.
        if ( tag.getBatteryLife() > 100 ) {
            tag.setBatteryLife( -1 );
        }
        // A null manufacturing ID marks a tag with no server record; didRangeBeaconsInRegion skips
        // such tags once tagsById is loaded.
        tag.setManufacturingID( null );
        if ( tagsById != null ) {
            PlaceHolderData ph = (PlaceHolderData) tagsById.get( tag.getTagID() );
            if ( ph != null ) {
                tag.setManufacturingID( ph.taMac );
                tag.setCategories( categoryManager.getValuesFor( ph ) );
                // The per-tag proximity applies only when the override flag is exactly the string
                // "true". Otherwise the tag uses the global threshold.
                if ( ph.proximity != null && ph.overrideProfGlobalSettings != null && ph.overrideProfGlobalSettings.equals( "true" ) ) {

                    // A non-numeric proximity string makes Integer.parseInt throw
                    // NumberFormatException, which is not caught here and leaves this method.
                    int proximityVal = Integer.parseInt( ph.proximity );
                    double proximity = 4.0;
                    // Code 1 maps to Immediate (0.5), 2 to Near (4.0) and 3 to Far (99999.0). Any
                    // other code keeps 4.0.
                    switch ( proximityVal ) {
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
                    logger.log( MPactLogZone.MPactLogZoneGeneral, MPactLogLevel.MPactLogLevelDebug, "override proximity for tag " + ph.taMac + " :" + proximity );
                    tag.setProximity( proximity );
                } else {
                    tag.setProximity( proximityThreshold );
                }
            }
        }
        return tag;
    }

    /**
     * If the tag's BL is between 0 and 100, presumably indicating it is real, then we check and see if we should report it as stale.
     * Note that after the first report, we will not keep reporting the status, therefore we remove reported stale tags from the table once we see them.
     * @param tag the tag we are checking
     */
    private void recordStaleTag( MPactTag tag ) {
        // staleTags is null before the first site query and after resetTracking, so no stale
        // reports are collected then.
        if ( staleTags == null ) {
            return;
        }
        // Negative battery values come from iBeacons and invalid readings. They carry no usable
        // level, so nothing is reported.
        if ( tag.getBatteryLife() < 0 ) {
            return;
        }
        if ( tag.getBatteryLife() > 100 ) {
            return;
        }
        PlaceHolderData ph = (PlaceHolderData) staleTags.get( tag.getTagID() );
        if ( ph == null ) {
            return;
        }
        if ( ph.taMac == null ) {
            return;
        }
        // Each report pairs the tag's MAC with its battery level as a decimal string, for example
        // taName=<mac>, tsBL="85".
        Map values = new HashMap();
        values.put( "taName", ph.taMac );
        values.put( "tsBL", Integer.toString( tag.getBatteryLife() ) );
        if ( reportedTags == null ) {
            reportedTags = new HashSet();
        }
        reportedTags.add( values );
        // Because the entry is removed, a tag is reported again only after a new site query
        // rebuilds staleTags.
        staleTags.remove( tag.getTagID() );  // report each stale tag only once
    }

    /**
     * Pause location updates, only happens while bound to the beacon service.
     */
    @TargetApi(18)
    final void pauseTracking() {
        // Does nothing before the beacon service is bound. Setting regionState to OUTSIDE and
        // switching to background mode lets didDetermineStateForRegion switch back to foreground
        // on the next INSIDE state.
        if ( beaconManager.isBound( this ) ) {
            stopRanging();
            stopMonitoring();
            categoryManager.clear();
            regionState = MonitorNotifier.OUTSIDE;
            beaconManager.setBackgroundMode( true );
        }
    }

    /**
     * Start ranging the beacons of the current UUID
     */
    private void startRanging() {
        // This unique id is what didDetermineStateForRegion compares against to recognise the main
        // region.
        String uuid = "MPact-" + iBeaconUuid;
        logger.log( MPactLogZone.MPactLogZoneGeneral, MPactLogLevel.MPactLogLevelDebug, "Start ranging for UUID: " + uuid );
        try {
            // Only the UUID is fixed; null major and minor match every beacon of that UUID.
            // Failures are printed and the service carries on without ranging.
            Region region = new Region(uuid, Identifier.parse(iBeaconUuid), null, null);
            // The notifier is set before ranging starts so the first batch reaches
            // didRangeBeaconsInRegion.
            beaconManager.setRangeNotifier(this);
            applyScanPeriods();
            beaconManager.startRangingBeaconsInRegion(region);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch ( RuntimeException e ) {
            e.printStackTrace();
        }
    }

    private void stopRanging() {
        String uuid = "MPact-" + iBeaconUuid;
        logger.log( MPactLogZone.MPactLogZoneGeneral, MPactLogLevel.MPactLogLevelDebug, "Stop ranging for UUID: " + uuid );
        try {
            // Rebuilds the region with the same unique id used by startRanging so the beacon
            // manager can match and stop it.
            Region region = new Region(uuid, Identifier.parse(iBeaconUuid), null, null);
            beaconManager.stopRangingBeaconsInRegion(region);
            currentTag = null;
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch ( RuntimeException e ) {
            e.printStackTrace();
        }
    }

    /**
     * Monitor the region of the current UUID and the notification regions of the known tags
     */
    private void startMonitoring() {
        String uuid = "MPact-" + iBeaconUuid;
        logger.log( MPactLogZone.MPactLogZoneGeneral, MPactLogLevel.MPactLogLevelDebug, "Start monitoring " + uuid );
        try {
            // Scan periods are applied again so monitoring starts with the current cached values.
            Region region = new Region( uuid, Identifier.parse(iBeaconUuid), null, null);
            beaconManager.setMonitorNotifier( this );
            applyScanPeriods();
            beaconManager.startMonitoringBeaconsInRegion( region );
        } catch (RemoteException e) {
            e.printStackTrace();
            // If the main region cannot be monitored, the per-tag notification regions are not
            // attempted either.
            return;
        } catch ( RuntimeException e ) {
            e.printStackTrace();
            return;
        }

        // start monitoring geofenced areas
        if ( tagsById == null ) {
            return;
        }
        for ( Object phx : tagsById.values() ) {
            PlaceHolderData ph = (PlaceHolderData) phx;
            // Placeholders without a notification setting or major/minor get no region.
            // onSitesQueried may have filled major/minor from the MAC.
            if ( ph.enableNotificationRegions == null || ph.phMajor == null || ph.phMinor == null ) {
                continue;
            }
            Identifier major = Identifier.parse( ph.phMajor );
            Identifier minor = Identifier.parse( ph.phMinor );
            // A region with major and minor both zero would not single out a tag, so it is
            // skipped.
            if ( major.toInt() == 0 && minor.toInt() == 0 ) {
                continue;
            }
            // Region ids extend the main id, for example "MPact-<uuid>-" plus the major in hex, so
            // they never equal the main region id.
            String monitorUUID = uuid + "-" + major.toHexString();
            // Setting "1" watches every beacon with this major (minor left as a wildcard), and "2"
            // watches the exact major/minor pair. Any other value gets no region.
            if ( ph.enableNotificationRegions.equals( "1" ) ) {
                minor = null;
            } else if ( ph.enableNotificationRegions.equals( "2" ) ) {
                monitorUUID += "-" + minor.toHexString();
            } else {
                continue;
            }
            Region region = new Region( monitorUUID, Identifier.parse(iBeaconUuid), major, minor );
            logger.log( MPactLogZone.MPactLogZoneGeneral, MPactLogLevel.MPactLogLevelDebug, "Start monitoring " + region.getUniqueId() );
            try {
                beaconManager.startMonitoringBeaconsInRegion(region);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch ( RuntimeException e ) {
                e.printStackTrace();
            }
        }
    }

    private void stopMonitoring() {
        // Stops every monitored region, including the per-tag notification regions, not only the
        // main one.
        for ( Region region : beaconManager.getMonitoredRegions() ) {
            logger.log( MPactLogZone.MPactLogZoneGeneral, MPactLogLevel.MPactLogLevelDebug, "Stop monitoring " + region.getUniqueId() );
            try {
                beaconManager.stopMonitoringBeaconsInRegion( region );
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Return and reset the collected battery reports of stale tags.
     *
     * @return the reports collected since the last call, or null if there are none
     */
    private Set takePendingTags() {
        // Returns null rather than an empty set, so the caller can skip the server update.
        if ( reportedTags == null ) {
            return null;
        }
        if ( reportedTags.size() == 0 ) {
            return null;
        }
        // The collected set is handed over whole, and the field is cleared so later reports start
        // a fresh set.
        Set pendingTags = reportedTags;
        reportedTags = null;
        return pendingTags;
    }

    @Override
    public void onStopped() {
        // Handing control back to the server manager's query step when the server side reports it
        // has stopped.
        serverListener.queryServer();
    }

    /**
     * Snaps the given distance to one of the proximity ranges and records it
     * @param value The range we are interested in
     */
    public void setProximityThreshold( double value ) {
        // Snaps any distance to one of three ranges: 10.0 becomes Near (4.0), 2.0 becomes
        // Immediate (0.5), and 99999.0 or more becomes Far.
        double range = 99999.0;
        MPactProximity proximity;
        if ( value >= 99999.0 ) {
            proximity = MPactProximity.Far;
        } else if ( value >= 4.0 ) {
            proximity = MPactProximity.Near;
            range = 4.0;
        } else {
            range = 0.5;
            proximity = MPactProximity.Immediate;
        }
        // The client is notified only when the snapped range actually changes; for example, 3.0
        // then 1.0 both give 0.5 and notify once.
        if ( proximityThreshold != range ) {
            proximityThreshold = range;
            if ( clientNotifier != null ) {
                clientNotifier.didChangeProximityRange( proximity );
            }
        }
    }

    public void setForegroundScanPeriod(long period) {
        // First caches the value without touching the scanner. Only if the value changed while
        // scanning does it call again with index 0, which changes no field but pushes all cached
        // periods to the beacon manager.
        if ( onRegionStatus( 1, period, false ) ) onRegionStatus( 0, 0, true );
    }

    public void setBeaconType( MPactBeaconType beaconType ) {
        // Changing the type alone does not rebuild tagsById; keys built under the old type stay
        // until the next site query.
        if ( beaconType == this.beaconType ) return;
        this.beaconType = beaconType;
        if ( clientNotifier != null ) clientNotifier.didChangeBeaconType( beaconType );
    }

    /**
     * The listening application needs to be notified of location updates, so external classes register themselves here.
     * Note that MPactClientNotifier defines all the callbacks they can receive.
     *
     * @param clientNotifier The listener
     */
    public void setClientNotifier( MPactClientNotifier clientNotifier ) {
        // The category tracker reports its region changes to the same notifier.
        this.clientNotifier = clientNotifier;
        categoryManager.setNotifier(clientNotifier);
    }

    /**
     * Sets the proximity range rather than a raw range in meters
     *
     * @param value The proximity setting
     */
    public void setProximity( MPactProximity value ) {
        double range;
        // Maps each enum to the same distances that setProximityThreshold snaps to, so the
        // resulting range is unchanged by the snapping.
        switch ( value ) {
            case Immediate:
                range = 0.5;
                break;
            case Near:
                range = 4.0;
                break;
            case Far:
                range = 99999.0;
                break;
            default:
                return;
        }
        setProximityThreshold( range );
    }

    public void setServerInfo( MPactServerInfo info ) {
        // Server settings are passed straight to the server client.
        serverConnection.setServerInfo( info );
    }

    /**
     * Register a listener that receives every non-empty collection of ranged beacons
     * @param rangeListener
     */
    public void setRangeListener( RangeListener rangeListener ) {
        this.rangeListener = rangeListener;
    }

    @Override
    public void onSiteFound( String siteName ) {
        // Passing a found site name from the server side on to the connection manager.
        serverListener.foundSite( siteName );
    }

    @Override
    public void onBeacon( String uuid, MPactBeaconType beaconType, double proximity, long pollingPeriod ) {
        // Applies a configuration pushed from the server: beacon type, UUID, proximity range and
        // report interval, in that order.
        logger.log(MPactLogZone.MPactLogZoneGeneral, MPactLogLevel.MPactLogLevelDebug, "MPactConfigChange uuid=" + uuid + " beaconType=" + beaconType);

        if ( beaconType != getBeaconType() ) {
            logger.log( MPactLogZone.MPactLogZoneGeneral, MPactLogLevel.MPactLogLevelDebug, "Changing beaconType to " + beaconType );
            setBeaconType( beaconType );
            // These two types force the UUID back to the field's initial value, whatever UUID the
            // server sent.
            if ( beaconType == MPactBeaconType.BatterySave || beaconType == MPactBeaconType.SecureCast ) {
                uuid = "fe913213-b311-4a42-8c16-47faeac938db";
            }
        }
        // The compare ignores case. While scanning, regions are stopped under the old UUID before
        // it changes and restarted under the new one, because every region id is built from it.
        if ( !uuid.equalsIgnoreCase( getIBeaconUUID())) {
            logger.log( MPactLogZone.MPactLogZoneGeneral, MPactLogLevel.MPactLogLevelDebug, "Changing UUID to " + uuid );
            if ( scanning ) {
                pauseTracking();
                setIBeaconUUID( uuid );
                startTracking();
            } else setIBeaconUUID( uuid );
        }

        // Goes through setProximityThreshold so the server value is snapped and the client
        // notified.
        if ( proximity != getProximityThreshold() ) {
            setProximityThreshold( proximity );
        }
        // Later ranging passes report to the server at most once per this many milliseconds.
        reportIntervalMs = pollingPeriod;
    }

    @Override
    public void onSitesQueried(QueryEntry[] queryEntries) {
        // Handle the data which is a set of place holders

        if ( queryEntries != null ) {
            // Both tables are rebuilt from scratch on each non-null query. A null array keeps the
            // old tables but still restarts monitoring below.
            tagsById = new HashMap();
            staleTags = new HashMap();
            for ( QueryEntry entry : queryEntries ) {
                PlaceHolderData ph = entry.placeHolder;
                if ( ph == null ) {
                    continue;
                }
                // Placeholders without a MAC cannot be reported or keyed, so they are dropped.
                if ( ph.taMac == null ) {
                    continue;
                }
                int major = 0;
                int minor = 0;
                // Major and minor arrive as decimal strings; a non-numeric value makes
                // Integer.parseInt throw out of this callback.
                if ( ph.phMajor != null ) {
                    major = Integer.parseInt(ph.phMajor);
                }
                if ( ph.phMinor != null ) {
                    minor = Integer.parseInt(ph.phMinor);
                }
                // With no major/minor, both come from the MAC's last six hex digits. For a MAC
                // ending "1a2b3c", major is 0x1a2b (6699) and minor is 0x3c00 (15360), or 0x3cff
                // (15615) for iBeacon, whose low byte buildTag reads as part of the ID.
                if ( major == 0 && minor == 0 && ph.taMac != null && ph.taMac.length() > 5 ) {
                    major = Integer.parseInt( ph.taMac.substring( ph.taMac.length()-6, ph.taMac.length()-2 ), 16 );
                    // The derived values are written back into the placeholder so startMonitoring
                    // can build notification regions from them.
                    ph.phMajor = Integer.toString( major );
                    minor = Integer.parseInt( ph.taMac.substring( ph.taMac.length()-2 ), 16 );
                    minor = minor << 8;
                    if ( beaconType == MPactBeaconType.iBeacon ) {
                        minor += 0xff;
                    }
                    ph.phMinor = Integer.toString( minor );
                }
                String key;
                // BatterySave and SecureCast tags, and tags whose major and minor are still zero,
                // are keyed by MAC. Otherwise the key repeats buildTag's format; for example, 6699
                // and 15615 give "1a2b3cff" for iBeacon, and 6699 and 15360 give "1a2b3c" for
                // other types.
                if ( beaconType == MPactBeaconType.BatterySave || beaconType == MPactBeaconType.SecureCast || ( major == 0 && minor == 0 ) ) {
                    key = ph.taMac;
                    if ( beaconType == MPactBeaconType.iBeacon ) {
                        key += "ff";
                    }
                } else if ( beaconType == MPactBeaconType.iBeacon ) {
                    key = String.format("%04x", major) + String.format("%04x", minor);
                } else {
                    key = String.format("%04x", major) + String.format("%02x", minor >> 8);
                }
                logger.log( MPactLogZone.MPactLogZoneGeneral, MPactLogLevel.MPactLogLevelDebug, "tag " + ph.taMac + " will show up in beacons as " + key );
                // If two placeholders produce the same key, the later one replaces the earlier.
                tagsById.put(key, ph);
                // The threshold is a third of a day, 28,800,000 ms. Without a status timestamp the
                // duration starts one millisecond past it, so such tags always count as stale.
                long staleDuration = 86400*1000/3 + 1;
                if ( ph.tagStatusTs != null ) {
                    long ts = Long.parseLong(ph.tagStatusTs);
                    Date now = new Date();
                    staleDuration = now.getTime() - ts;
                }
                if ( staleDuration > 86400*1000/3 ) {
                    staleTags.put( key, ph );
                }
            }
            // Both parsers get the same map that this service reads, so parsing and lookup use the
            // same keys.
            AltBeaconTagParser.setTagMap( tagsById );
            IBeaconParser.setTagMap( tagsById );
        }
        // Monitoring cannot restart without BLE; the tables stay updated for the next start.
        if ( !isBluetoothAvailable() ) {
            logger.log( MPactLogZone.MPactLogZoneGeneral, MPactLogLevel.MPactLogLevelWarning, "MPactSiteTagsFromServer: BLE is not enabled." );
            return;
        }
        // Restarting monitoring replaces the old notification regions with those of the new
        // tables.
        stopMonitoring();
        startMonitoring();
    }

    @Override
    public void onTagsFound(String[] tagIds) {
        // Tag IDs seen by the connection manager start a site lookup on the server client.
        serverConnection.startSiteLookup( tagIds );
    }

    @Override
    public boolean onRegionStatus( int index, long val, boolean apply ) {
        logger.log(MPactLogZone.MPactLogZoneGeneral, MPactLogLevel.MPactLogLevelDebug, "MPactScanPeriodsChange index="+index+" scanPeriod=" + val + " update=" + apply);
        boolean changed = false;
        // Index 1 to 4 picks a period, as mapped on the fields. Other indices, or a negative
        // value, change nothing, which is how index 0 is used to apply without changing.
        if ( index > 0 && index < 5 && val >= 0 ) {
            switch ( index ) {
                case 1:
                    if (foregroundScanPeriod != val) {
                        foregroundScanPeriod = val;
                        changed = true;
                    }
                    break;
                case 2:
                    if (foregroundBetweenScanPeriod != val) {
                        foregroundBetweenScanPeriod = val;
                        changed = true;
                    }
                    break;
                case 3:
                    if (backgroundScanPeriod != val) {
                        backgroundScanPeriod = val;
                        changed = true;
                    }
                    break;
                case 4:
                    if (backgroundBetweenScanPeriod != val) {
                        backgroundBetweenScanPeriod = val;
                        changed = true;
                    }
                    break;
            }
        }
        // Applying copies all four cached periods into the beacon manager and asks it to use them
        // now. A failure returns false, whatever changed.
        if ( apply ) {  // change the scan periods while service is running
            try {
                applyScanPeriods();
                beaconManager.updateScanPeriods();
            } catch (RemoteException e) {
                e.printStackTrace();
                return false;
            } catch ( RuntimeException e ) {
                e.printStackTrace();
                return false;
            }
        }
        // True only when a value changed and a scan is running, which tells the setters that an
        // apply call is needed.
        return changed && scanning;
    }

    @Override
    public void onSiteLost() {
        // Losing the site sends the server client back through login.
        serverConnection.startLogIn();
    }

    public void setBackgroundScanPeriod(long backgroundScanPeriod) {
        // Same cache-then-apply pattern as setForegroundScanPeriod, for index 3.
        if ( onRegionStatus( 3, backgroundScanPeriod, false ) ) onRegionStatus( 0, 0, true );
    }

    public void setIBeaconUUID( String uuid ) {
        // Equal UUIDs, ignoring case, cause no change and no notification. A null uuid skips the
        // check and is stored.
        if ( uuid != null && iBeaconUuid != null && uuid.equalsIgnoreCase( iBeaconUuid ) ) return;
        iBeaconUuid = uuid;
        if ( clientNotifier != null ) clientNotifier.didChangeIBeaconUUID( uuid );
    }

    @Override
    public void onTagsReceived(QueryEntry[] queryEntries) {
        // Placeholder entries from the server go to the category tracker, separately from
        // tagsById.
        categoryManager.updatePlaceholders( queryEntries );
    }

    public void setForegroundBetweenScanPeriod(long foregroundBetweenScanPeriod) {
        // Same cache-then-apply pattern, for index 2.
        if (onRegionStatus(2, foregroundBetweenScanPeriod, false) ) {
            onRegionStatus(0, 0, true);
        }
    }

    public void setUserName( String value ) {
        userName = value;
    }

    /**
     * Asks the beacon manager whether bluetooth LE is available.
     *
     * @return is bluetooth available
     */
    public boolean isBluetoothAvailable() {
        // Reports false when the beacon manager is not yet created in onCreate, or when the
        // availability check throws.
        boolean bluetoothAvailable = false;
        if ( beaconManager != null ) {
            try {
                bluetoothAvailable = beaconManager.checkAvailability();
            } catch ( BleNotAvailableException e ) {
                bluetoothAvailable = false;
                e.getLocalizedMessage();
            } catch ( RuntimeException e ) {
                e.getLocalizedMessage();
            }
        }
        return bluetoothAvailable;
    }

    /**
     * Set the beaconManager scan periods to our currently cached values
     */
    public void applyScanPeriods() {
        // Does nothing before onCreate has obtained the beacon manager; the cached values are then
        // applied by the first start call.
        if ( beaconManager != null ) {
            logger.log( MPactLogZone.MPactLogZoneGeneral, MPactLogLevel.MPactLogLevelDebug, "setBeaconManagerScanPeriods " + foregroundScanPeriod + " " + foregroundBetweenScanPeriod + " " + backgroundScanPeriod + " " + backgroundBetweenScanPeriod );
            beaconManager.setForegroundScanPeriod( foregroundScanPeriod );
            beaconManager.setForegroundBetweenScanPeriod(foregroundBetweenScanPeriod);
            beaconManager.setBackgroundScanPeriod(backgroundScanPeriod);
            beaconManager.setBackgroundBetweenScanPeriod(backgroundBetweenScanPeriod);
        }
    }

    public void setBackgroundBetweenScanPeriod( long betweenScanPeriod ) {
        // Same cache-then-apply pattern, for index 4.
        if (onRegionStatus( 4, betweenScanPeriod, false) ) {
            onRegionStatus(0, 0, true);
        }
    }

    public void setDeviceName(String deviceName) { this.deviceName = deviceName;  }

    @Override
    public void didDetermineStateForRegion( int state, Region region ) {
        // The single-argument state callback fires only for the main UUID region, matched by its
        // unique id.
        String uuid = "MPact-" + iBeaconUuid;
        if ( clientNotifier != null && uuid.equals( region.getUniqueId() ) ) {
            clientNotifier.didDetermineState(state);
        }
        // The three-argument callback fires for every region; major and minor are null for the
        // main region, and minor is null for major-only notification regions.
        if ( clientNotifier != null ) {
            Integer major = null;
            Integer minor = null;
            if ( region.getId2() != null ) {
               major = Integer.valueOf( region.getId2().toInt() );
            }
            if ( region.getId3() != null ) {
                minor = Integer.valueOf( region.getId3().toInt() );
            }
            clientNotifier.didDetermineState(state, major, minor);
        }

        // Entering a region after being outside switches back to foreground scanning. Leaving is
        // handled in didRangeBeaconsInRegion after a quiet minute.
        if ( state != regionState ) {
            if ( state == MonitorNotifier.INSIDE ) {
                beaconManager.setBackgroundMode( false );
            }
        }
        // Recorded on every state update, so the 60-second background check counts from the latest
        // one.
        lastRangeTime = new Date().getTime();
        regionState = state;
    }

    // Region changes are handled in didDetermineStateForRegion
    @Override public void didEnterRegion( Region region ) {}
    /**
     * Both are left empty so no event is handled twice.
     */
    @Override public void didExitRegion( Region region ) {}


    @Override
    public void didRangeBeaconsInRegion(Collection beacons, Region region) {
        // An empty batch means no beacons of the UUID were heard during this scan period.
        if ( beacons.isEmpty() ) {
            logger.log( MPactLogZone.MPactLogZoneWinner, MPactLogLevel.MPactLogLevelDebug, "No beacons detected" );
            long now = new Date().getTime();
            // 300000 ms is five minutes. lastReportTime is refreshed so the reset repeats at most
            // every five minutes while nothing is seen.
            if ( now - lastReportTime > 300000 ) {  // if nothing was reported in 5 mins, we reset the server worker
                serverConnection.resetWorker();
                lastReportTime = now;
            }
            // Background mode is used only when outside and no state has been determined for 60000
            // ms, which avoids slow scanning right after a state change.
            if ( regionState == MonitorNotifier.OUTSIDE && now - lastRangeTime > 60000 ) {
                beaconManager.setBackgroundMode( true );
            }
            // Categories entered earlier may expire even when nothing is in range.
            categoryManager.exitExpiredRegions();
            return;
        }

        // The listener sees the raw batch, including beacons filtered out below.
        if ( rangeListener != null ) {
            rangeListener.onRange( beacons );
        }

        Beacon closest = null;
        MPactTag closestTag = null;
        // Picks the closest beacon that passes the filters. With tagsById loaded, it must be known
        // to the server and within its own proximity; without it, any beacon with a distance
        // qualifies here.
        for ( Object b : beacons ) {
            Beacon beacon = ( Beacon ) b;
            MPactTag tag = buildTag( beacon );
            // Every sighted tag ID is passed on, even those later skipped for distance or missing
            // server data.
            serverListener.processBeacon( tag.getTagID() );
            // A negative distance means none could be computed, so the beacon cannot compete for
            // closest.
            if ( beacon.getDistance() < 0 ) {
                continue;
            }
            if ( tagsById != null ) {
                if ( tag.getManufacturingID() == null ) {
                    logger.log(MPactLogZone.MPactLogZoneWinner, MPactLogLevel.MPactLogLevelDebug, "Closest beacon " + tag.getTagID() + " is not in MPact Server db");
                    continue;
                } else if ( beacon.getDistance() > tag.getProximity() ) {
                    logger.log( MPactLogZone.MPactLogZoneWinner, MPactLogLevel.MPactLogLevelDebug, "Closest beacon " + tag.getTagID() + " with distance " + beacon.getDistance() + " is not in proximity range: " + tag.getProximity() );
                    continue;
                }
                // Only known, in-range tags enter category regions and can produce a stale battery
                // report.
                PlaceHolderData ph = (PlaceHolderData) tagsById.get( tag.getTagID() );
                categoryManager.enterRegionsFor(ph);
                recordStaleTag( tag );
            }
            // Ties keep the earlier beacon.
            if ( closest == null || beacon.getDistance() < closest.getDistance() ) {
                closest = beacon;
                closestTag = tag;
            }
        }

        categoryManager.exitExpiredRegions();

        // Without tagsById the loop did no range check, so the closest beacon is compared here
        // against the global threshold. With tagsById it repeats the per-tag check.
        if ( closest != null && ( closest.getDistance() < 0 || closest.getDistance() > ( tagsById != null ? closestTag.getProximity() : proximityThreshold ) ) ) {
            String candidateBeacon = closestTag.getTagID() + " " + closest.getDistance() + " " + closest.getId1() + " " +
                    closest.getId2().toHexString() + " " + closest.getId3().toHexString() + " " + closest.getRssi() + " " + closest.getTxPower() + "\n";
            logger.log( MPactLogZone.MPactLogZoneWinner, MPactLogLevel.MPactLogLevelDebug, "Closest beacon out of range: " + candidateBeacon );
            closest = null;
        }

        if ( closest != null ) {

            String candidateBeacon = closestTag.getTagID() + " " + closest.getDistance() + " " + closest.getId1() + " " +
                    closest.getId2().toHexString() + " " + closest.getId3().toHexString() + " " + closest.getRssi() + " " + closest.getTxPower() + "\n";
            logger.log( MPactLogZone.MPactLogZoneWinner, MPactLogLevel.MPactLogLevelDebug, "Closest beacon: " + candidateBeacon );
            currentTag = closestTag;
            long now = new Date().getTime();
            // Throttles server traffic: with the default 3500 ms, ranging every second reports at
            // most about once every four passes.
            if ( now - lastReportTime > reportIntervalMs ) {
                if ( closestTag.getManufacturingID() != null ) {
                    serverConnection.queueStatus( closestTag.getManufacturingID(), closestTag.getBatteryLife(), getUserName(), getDeviceName(), serverListener.getCurrentSite() );
                } else {
                    // A closest tag with no manufacturing ID can only occur before tagsById is
                    // loaded; the worker is reset instead of sending a status.
                    serverConnection.resetWorker();
                }
                lastReportTime = now;
                // Stale battery reports are sent only together with a status report, so they wait
                // for the throttle too.
                Set neighbors = takePendingTags();
                if ( neighbors != null ) {
                    serverConnection.updateNeighboringTags( neighbors, getUserName() );
                }
            }
            // The client is told of the closest tag on every qualifying pass, not only when a
            // server report was sent.
            if ( clientNotifier != null ) {
                clientNotifier.didDetermineClosestTag( closestTag );
            }
        }
    }

    // Clears the tag tables and restarts scanning
    @TargetApi(18)
    public void resetTracking() {
        // Clearing the tables, including the parsers' copies, makes ranging report every beacon
        // until the next site query fills them again.
        tagsById = null;
        AltBeaconTagParser.setTagMap( null );
        IBeaconParser.setTagMap( null );
        staleTags = null;
        reportedTags = null;
        serverConnection.refreshAll();
        regionState = MonitorNotifier.OUTSIDE;
        // Foreground mode and a fresh lastRangeTime keep the scanner fast for at least a minute
        // after the reset.
        beaconManager.setBackgroundMode(false);
        lastRangeTime = new Date().getTime();
        // startScanning again defers if the beacon service is not bound yet.
        startScanning();
    }

    /**
     * Stops tracking and shuts down the server communication
     */
    @TargetApi(18)
    public void shutdown() {
        // Tracking stops first so no ranging callback reaches the server connection after it is
        // shut down.
        stopTracking();
        serverListener.stopStateMachine();
        serverConnection.disconnect();
    }

    /**
     * Start tracking, or defer it until the beacon service is connected
     */
    @TargetApi(18)
    public void startScanning() {
        // Before binding, the request is only recorded; onBeaconServiceConnect picks it up.
        if ( !beaconManager.isBound( this ) ) {
            startPending = true;
            return;
        }
        if (!isBluetoothAvailable()) {
            logger.log(MPactLogZone.MPactLogZoneGeneral, MPactLogLevel.MPactLogLevelWarning, "startScanning: BLE is not enabled.");
            return;
        }
        startTracking();
        // The flag is set only after tracking started, so a BLE failure leaves scanning false.
        scanning = true;
    }

    @TargetApi(18)
    public void startTracking() {
        // Ranging and monitoring use the current UUID, and the category tracker starts from a
        // reset state.
        startRanging();
        startMonitoring();
        categoryManager.reset();
    }
    /**
     * Stop it all.  Call this to stop tracking.
     */
    @TargetApi(18)
    public void stopTracking() {
        // Clearing startPending stops a later service connection from restarting a scan that was
        // stopped before binding.
        startPending = false;
        scanning = false;
        pauseTracking();
    }

    @Override
    public void onCreate() {
        logger.log( MPactLogZone.MPactLogZoneGeneral, MPactLogLevel.MPactLogLevelInfo, "MPactService is starting up " + this );
        // Beacon samples older than 5000 ms are dropped from the library's distance averaging.
        RangedBeacon.setSampleExpirationMilliseconds( 5000 );
        beaconManager = BeaconManager.getInstanceForApplication( getApplicationContext() );
        applyScanPeriods();

        // The library's default parsers are replaced. The three custom parsers are tried in this
        // order, so a frame matched by MPactBeaconParser is not parsed by the others.
        List parsers = beaconManager.getBeaconParsers();
        parsers.clear();  // replace the default parsers
        parsers.add( new MPactBeaconParser() );
        parsers.add( new IBeaconParser() );
        parsers.add( new AltBeaconTagParser() );
        try {
            // Binding is asynchronous; onBeaconServiceConnect runs once the beacon service is
            // ready.
            beaconManager.bind( this );
            registerReceiver( stateReceiver, new IntentFilter( BluetoothAdapter.ACTION_STATE_CHANGED ) );
        } catch ( Exception einCreate ) {
            einCreate.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        logger.log( MPactLogZone.MPactLogZoneGeneral, MPactLogLevel.MPactLogLevelInfo, "onDestroy called." );
        try {
            // Undoes both registrations from onCreate; errors are printed so destruction carries
            // on.
            beaconManager.unbind( this );
            unregisterReceiver( stateReceiver );
        } catch ( Exception einDestroy ) {
            einDestroy.printStackTrace();
        }
    }

    public String getIBeaconUUID() {
        return iBeaconUuid;
    }

    public MPactBeaconType getBeaconType() {
        return beaconType;
    }

    public MPactTag getCurrentTag() {
        return currentTag;
    }

    public String getUserName() {
        return userName;
    }

    public String getDeviceName() { return deviceName; }

    public double getProximityThreshold() { return proximityThreshold; }

    @Override
    public void onBeaconServiceConnect() {

        // Foreground mode is set only if no mode was chosen yet, so a mode set earlier is kept.
        if ( beaconManager.isBackgroundModeUninitialized() ) {
            beaconManager.setBackgroundMode( false );
        }
        // The distance calculator is set on the Beacon class, so it applies to all beacon
        // distances in the process.
        Beacon.setDistanceCalculator( new MPactDistanceCalculator() );
        // Runs a scan requested before binding, starting from cleared tables.
        if ( startPending ) {
            resetTracking();
        }
    }

    private final BroadcastReceiver stateReceiver = new BluetoothStateReceiver( this );

    /**
     * Counts the binding clients.
     * @return binder to this service.
     */
    @Override
    public IBinder onBind( Intent intent ) {
        logger.log( MPactLogZone.MPactLogZoneGeneral, MPactLogLevel.MPactLogLevelInfo, "binding" );
        // The count goes up on each bind and down in onUnbind.
        bindCount++;
        return binder;
    }

    @Override
    public boolean onUnbind( Intent intent ) {
        logger.log( MPactLogZone.MPactLogZoneGeneral, MPactLogLevel.MPactLogLevelInfo, "unbinding" );
        bindCount--;
        // Returning false means Android will not call onRebind when clients bind again.
        return false;
    }

    /**
     * The getters return the cached scan periods, which may not yet be applied to the beacon
     * manager.
     */
    public long getForegroundScanPeriod() {
        return foregroundScanPeriod;
    }

    public long getForegroundBetweenScanPeriod() {
        return foregroundBetweenScanPeriod;
    }

    public long getBackgroundScanPeriod() {
        return backgroundScanPeriod;
    }

    public long getBackgroundBetweenScanPeriod() {
        return backgroundBetweenScanPeriod;
    }
}
