/*
 * Scans for Bluetooth LE advertisements, keeps a small rolling table of nearby beacons, and passes
 * a fresh snapshot to a callback after each accepted result. startScan sets up the scanner for a
 * ScanRate. On Android O and later, results arrive through a PendingIntent that starts
 * ShellService; older versions get them through ScanHandler, which forwards each result to the
 * same service under the same extra key. onResults takes such an intent, merges Eddystone fields
 * and an averaged RSSI into a per-address summary, and trims stale or excess entries. A registered
 * BroadcastReceiver follows adapter on/off changes and stops or restarts scanning when recovery is
 * enabled.
 */
package ae.mivovio.staysafe.stayathome.model.location.locationdrivers.beacons

import ae.mivovio.staysafe.stayathome.lifecycle.ShellService
import ae.mivovio.staysafe.stayathome.utils.collectionsutils.AggregatorQueue
import ae.mivovio.staysafe.stayathome.utils.collectionsutils.dropToSize
import ae.mivovio.staysafe.stayathome.utils.collectionsutils.putIfAbsentLazy
import ae.mivovio.staysafe.stayathome.utils.intents.PendingIntentCompat
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc

import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.ParcelUuid

import androidx.core.content.ContextCompat

import com.neovisionaries.bluetooth.ble.advertising.ADPayloadParser
import com.neovisionaries.bluetooth.ble.advertising.ADStructure
import com.neovisionaries.bluetooth.ble.advertising.Eddystone
import com.neovisionaries.bluetooth.ble.advertising.EddystoneEID
import com.neovisionaries.bluetooth.ble.advertising.EddystoneTLM
import com.neovisionaries.bluetooth.ble.advertising.EddystoneUID
import com.neovisionaries.bluetooth.ble.advertising.EddystoneURL

import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.properties.Delegates

/**
 * onScanResult is invoked from updateResults, while the onResults lock is held, with a snapshot of
 * every summary currently kept.
 */
class BeaconsDriver(
        var onScanResult: (BLEData) -> Unit) {
    /**
     * Set to true when the user starts a scan or when a start finds Bluetooth disabled. Set to
     * false only by a user stop. While true, BluetoothStatusReceiver restarts scanning when the
     * adapter turns on.
     */
    var enableBluetoothRecovery: Boolean = false
    /**
     * Guards against starting a second scan: startScan flips it with compareAndSet, and stopScan
     * or an adapter-off event clears it.
     */
    private val scanning = AtomicBoolean()
    private var bluetoothAdapter: BluetoothAdapter? = null
    /**
     * Recent RSSI readings per colon-free address, kept alongside results under the same key.
     * Every removal from results also removes the matching queue here.
     */
    private val rssiObservations = ConcurrentHashMap<String, ConcurrentLinkedQueue<Int>>()
    private val results = ConcurrentHashMap<String, BLEData.BLEDeviceSummary>()
    private val scanHandler = ScanHandler()
    /**
     * The default restriction drops any advertisement that carries no Eddystone structure.
     */
    private val restrictions = mutableSetOf(Restrict.OnlyEddystones)
    private val bluetoothStatusReceiver = BluetoothStatusReceiver()
    var scanRate: ScanRate = ScanRate.NONE
    private var pendingIntentForNewResult: PendingIntent? = null
    var configuration: Configuration by Delegates.observable(Configuration()) { _, oldVal, newVal ->
        Log.v(LOG_TAG, "Configuration changes $oldVal -> $newVal")
    }

    /**
     * The extra key must match in both delivery paths, because ScanHandler writes the extra under
     * this key and onResults reads it back with the same key.
     */
    private val scanResultKey =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT
            else
                "ScanResult"
    private val receivedAggregator = AggregatorQueue<Int>(5, 20)

    val isScanning: Boolean
        get() = scanning.get()

    /**
     * Must be called before shutdown. Android's unregisterReceiver throws if the receiver was
     * never registered.
     */
    fun start(context: Context?): BeaconsDriver {
        context?.registerReceiver(bluetoothStatusReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
        return this
    }

    fun shutdown(context: Context?) {
        context?.unregisterReceiver(bluetoothStatusReceiver)
    }

    /**
     * Returns true when a scan is running or was already running, and false for NONE or a disabled
     * adapter. If a scan is already active, the new rate is ignored and scanRate keeps its earlier
     * value.
     */
    fun startScan(context: Context, rate: ScanRate = ScanRate.HIGH, byUser: Boolean = false): Boolean {
        if (rate == ScanRate.NONE) {
            stopScan(byUser)
            return false
        }
        if (byUser) {
            enableBluetoothRecovery = true
        }
        val adapter = BluetoothAdapter.getDefaultAdapter()?.also { bluetoothAdapter = it }
        if (adapter?.isEnabled == true) {
            scanHandler.setContext(context)

            // Only the caller that flips false to true goes on to configure and start the scanner.
            if (!scanning.compareAndSet(false, true)) {
                // scan active already
                return true
            }

            // Every fresh scan starts from an empty table, so summaries from a previous session
            // are dropped.
            resetResults()

            val pendingIntent = createPendingIntentForDataReady(context)
            // Stored because stopScan must pass the same PendingIntent to stop the O+ scan.
            pendingIntentForNewResult = pendingIntent

            scanRate = rate

            val scanFilter = ScanFilter.Builder()
                    .setServiceUuid(ParcelUuid(UUID.fromString("0000FEAA-0000-1000-8000-00805F9B34FB")),
                            ParcelUuid(UUID.fromString("FFFFFFFF-FFFF-FFFF-FFFF-000000000000")))
                    .build()

            // HIGH scans everything unfiltered. LOW and BALANCED let the platform match only
            // advertisements whose service UUID passes the masked filter.
            val bleFilters = if (rate == ScanRate.HIGH)
                emptyList<ScanFilter>()
            else
                listOf(scanFilter)

            data class ScanParams(val rate: Int, val matchMode: Int, val numAdvertisements: Int)

            val bleScanParams = when (rate) {
                // Unreachable in practice, because NONE already returned at the top. It is needed
                // only to make the when exhaustive.
                ScanRate.NONE -> return false
                ScanRate.LOW -> ScanParams(ScanSettings.SCAN_MODE_LOW_POWER, ScanSettings.MATCH_MODE_STICKY, 2)
                ScanRate.BALANCED -> ScanParams(ScanSettings.SCAN_MODE_BALANCED, ScanSettings.MATCH_MODE_STICKY, 2)
                ScanRate.HIGH -> ScanParams(ScanSettings.SCAN_MODE_LOW_LATENCY, ScanSettings.MATCH_MODE_AGGRESSIVE, 3)
            }

            val settingsBuilder = ScanSettings.Builder()
                    .setScanMode(bleScanParams.rate)
            // Match mode and the number of matches can only be set from API 23, so older devices
            // get just the scan mode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                settingsBuilder.setMatchMode(bleScanParams.matchMode)
                settingsBuilder.setNumOfMatches(bleScanParams.numAdvertisements)
            }
            val scanSettings = settingsBuilder
                    .build()

            Log.v(LOG_TAG, "Started BLE scanning")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                adapter.bluetoothLeScanner?.startScan(bleFilters, scanSettings, pendingIntent)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                adapter.bluetoothLeScanner?.startScan(bleFilters, scanSettings, scanHandler)
            }
        } else {
            Log.w(LOG_TAG, "BT disabled, not scanning")
            enableBluetoothRecovery = true
            return false
        }
        return true
    }

    /**
     * Safe to call when no scan is active, since each stop call is skipped when the adapter or
     * PendingIntent is null.
     */
    fun stopScan(byUser: Boolean = false) {
        if (byUser) {
            enableBluetoothRecovery = false
        }

        scanRate = ScanRate.NONE

        Log.v(LOG_TAG, "Stopping BLE scanning")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            pendingIntentForNewResult?.let {
                bluetoothAdapter?.bluetoothLeScanner?.stopScan(it)
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bluetoothAdapter?.bluetoothLeScanner?.stopScan(scanHandler)
        }

        scanning.set(false)
    }

    @Synchronized
    fun resetResults() {
        results.clear()
        rssiObservations.clear()
    }

    @Synchronized
    fun collectResults(): List<BLEData.BLEDeviceSummary> {
        return results.values.toList()
    }

    /**
     * These counters and lastSample are used only for the periodic log line that compares accepted
     * results with incoming ones.
     */
    private var rawIncomingCounter = 0
    private var filteredCounter = 0
    private var lastSample = TimeCalc.currMs()

    private fun updateResults(deviceId: String, scanResult: ScanResult) {
        ++rawIncomingCounter
        // The key is the address with colons removed, e.g. AA:BB:CC:DD:EE:FF becomes AABBCCDDEEFF.
        val addr = deviceId.replace(":", "")
        val adParser = ADPayloadParser.getInstance()
        // An advertisement with no scan record returns from updateResults, so it neither counts as
        // filtered nor triggers the callback.
        adParser.parse(scanResult.scanRecord?.bytes ?: return).let { rawBleData ->
            // respect configuration/filtering
            if (restrictions.contains(Restrict.OnlyEddystones) && !rawBleData.any { it is Eddystone })
                return

            // The lambda builds a new summary, named after the device or else the address, only
            // when none exists for this key. The block then updates that stored summary.
            with(results.putIfAbsentLazy(addr) {
                // initialise if requested
                BLEData.BLEDeviceSummary(addr,
                        scanResult.device?.name ?: addr
                )
            }) r@{
                // Each AD structure in the packet writes its own Eddystone fields, so a later
                // frame type overwrites only the fields it carries.
                rawBleData.forEach {
                    it.include(eddystoneSpecific)
                }
                this@r.sampledAtTs = System.currentTimeMillis()
                val rssiSamples = rssiObservations.putIfAbsentLazy(addr) {
                    ConcurrentLinkedQueue()
                }
                rssiSamples.add(scanResult.rssi)
                // keep only the last stencilSize samples
                rssiSamples.dropToSize(configuration.stencilSize)
                // Integer mean of the kept samples: -60, -70 and -75 sum to -205, and -205 / 3
                // gives -68. -1000 marks an empty queue.
                this@r.meanRssi = if (rssiSamples.size > 0) rssiSamples.sum() / rssiSamples.size else -1000
                this@r.txPowerLevel = this@r.eddystoneSpecific.txPower.toFloat()
            }
            // The current device was just stamped, so it survives this age sweep. Only other
            // entries older than the limit are removed.
            sanitiseBeaconsResults(configuration.removeBeaconAfterSec)
            // Caps the table at 10 devices. When an 11th appears, the entry with the smallest
            // sampledAtTs is evicted together with its RSSI queue.
            if (results.size > 10) {
                Log.v(LOG_TAG, "Chopping off excess sample by database size")
                // find the oldest sample and get rid of it
                results.entries.minByOrNull { it.value.sampledAtTs }?.let {
                    results.remove(it.key)
                    rssiObservations.remove(it.key)
                }
            }

            ++filteredCounter
            // Once at least 2 seconds have passed since the last log line, the ratio is logged and
            // both counters restart from zero.
            with(TimeCalc.secSince(lastSample)) {
                if (this >= 2) {
                    Log.v(LOG_TAG, "Arrived - filtered statistics $filteredCounter/$rawIncomingCounter")
                    lastSample = TimeCalc.currMs()
                    filteredCounter = 0
                    rawIncomingCounter = 0
                }
            }
            results[addr]?.let { it.sampledAtTs = System.currentTimeMillis() }
            onScanResult(BLEData(collectResults()))
        }
    }

    private fun sanitiseBeaconsResults(thresholdSecs: Int) {
        // The threshold is given in seconds and compared in ms. With removeBeaconAfterSec = 20, an
        // entry last sampled 25 000 ms ago exceeds 20 000 and is removed.
        results.entries.asSequence().filter { (System.currentTimeMillis() - it.value.sampledAtTs) > thresholdSecs * 1000L }.map { it.key }.forEach {
            Log.v(LOG_TAG, "Chopping off $it for age")
            results.remove(it)
            rssiObservations.remove(it)
        }
    }

    /**
     * Shares the instance lock with resetResults and collectResults, so the table is not cleared
     * or copied while a batch is being merged.
     */
    @Synchronized
    fun onResults(intent: Intent) {
        val scanResults = intent.extras?.getParcelableArrayList<ScanResult>(scanResultKey)
        // Records the batch size, including 0 for a missing list. The block logs the grouped
        // counts that the aggregator hands back.
        this@BeaconsDriver.receivedAggregator.histogram(scanResults?.size ?: 0) { buckets ->
            Log.v(LOG_TAG, "Received ${
                buckets.joinToString(",") { (samplesCount, sampleDuration) ->
                    "$sampleDuration x $samplesCount"
                }
            } samples")
        }
        scanResults?.let {
            for (scanResult in it) {
                // Below Lollipop no result is processed, because ScanResult and its scan record
                // need API 21.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) break

                with(scanResult) {
                    device?.address?.let { address ->
                        updateResults(address, scanResult)
                    }
                }
            }
        }
    }

    /**
     * Copy the transmission context to my summary
     */
    private fun ADStructure.include(eddystoneData: BLEData.BLEDeviceSummary.EddystoneData) {
        when (this) {
            is EddystoneUID -> {
                eddystoneData.beaconId = beaconId.toHexStr()
                eddystoneData.namespaceId = namespaceId.toHexStr()
                eddystoneData.instanceId = instanceId.toHexStr()

                eddystoneData.txPower = txPower
            }
            is EddystoneEID -> {
                eddystoneData.eid = getEID().toHexStr()
                eddystoneData.txPower = txPower
            }
            is EddystoneTLM -> {
                eddystoneData.lastBatteryLevel = batteryVoltage
                eddystoneData.lastTemperature = beaconTemperature
            }
            is EddystoneURL -> {
                eddystoneData.beaconUrl = getURL().toString()
                eddystoneData.txPower = txPower
            }
        }
    }

    /**
     * Each byte becomes two uppercase hex digits, treated as unsigned: bytes 0x0A and -1 give
     * "0AFF".
     */
    private fun ByteArray.toHexStr() = joinToString(separator = "") {
        "%02X".format(it)
    }

    private inner class ScanHandler : ScanCallback() {
        /**
         * Holds only the application context weakly, so a scan callback never keeps an Activity
         * alive. If the reference has been cleared, results are dropped.
         */
        private var ctx: WeakReference<Context?> = WeakReference(null)

        fun setContext(context: Context) {
            ctx = WeakReference(context.applicationContext)
        }

        /**
         * Wraps the single result in a list under scanResultKey, so the service receives the same
         * shape as the O+ PendingIntent path.
         */
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            super.onScanResult(callbackType, result)
            if (result != null) {
                ctx.get()?.let {
                    ContextCompat.startForegroundService(
                            it,
                            createDataReadyIntentForService(it)
                                    .putParcelableArrayListExtra(scanResultKey, arrayListOf(result)))
                }
            }
        }
    }

    private inner class BluetoothStatusReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null && intent.action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                Log.v(LOG_TAG, "Bluetooth state changed $state. Recovery enabled = $enableBluetoothRecovery")
                // Without recovery, an adapter-off event only clears the scanning flag, so a later
                // startScan is not blocked by the compareAndSet.
                if (enableBluetoothRecovery) {
                    handleEvent(context, state)
                } else if (state == BluetoothAdapter.STATE_OFF) {
                    scanning.set(false)
                }
            }
        }

        private fun handleEvent(context: Context?, state: Int) {
            when (state) {
                BluetoothAdapter.STATE_OFF -> {
                    try {
                        this@BeaconsDriver.stopScan()
                    } catch (ex: Exception) {
                        Log.printStackTrace(ex)
                    }
                }

                BluetoothAdapter.STATE_ON -> {
                    try {
                        context?.let {
                            // Restarts at the default HIGH rate, whatever rate was in use before
                            // the adapter went off.
                            this@BeaconsDriver.startScan(it)
                        }
                    } catch (ex: Exception) {
                        Log.printStackTrace(ex)
                    }
                }
            }
        }
    }

    enum class Restrict {
        OnlyEddystones

    }

    enum class ScanRate {
        NONE,
        LOW,
        BALANCED,
        HIGH
    }

    companion object {
        private const val LOG_TAG = "BeaconsDriver"
        private fun createPendingIntentForDataReady(context: Context): PendingIntent {
            return PendingIntentCompat.getFgService(
                    context.applicationContext, 10, createDataReadyIntentForService(context), PendingIntent.FLAG_UPDATE_CURRENT)
        }

        private fun createDataReadyIntentForService(context: Context): Intent {
            return Intent(context.applicationContext, ShellService::class.java)
                    .setAction("ae.mivovio.staysafe.stayathome.ACTION_BEACON_READOUT")
        }
    }

    /**
     * stencilSize is how many recent RSSI readings feed meanRssi. removeBeaconAfterSec is the age
     * after which a summary is removed.
     */
    data class Configuration(
            val stencilSize: Int = 3,
            val removeBeaconAfterSec: Int = 20)
}
