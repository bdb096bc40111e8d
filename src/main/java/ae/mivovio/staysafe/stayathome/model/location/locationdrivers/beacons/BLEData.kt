/*
 * Holds a list of per-device BLE beacon summaries, each with optional Eddystone fields, mean RSSI,
 * transmit power and sampling time.
 */
package ae.mivovio.staysafe.stayathome.model.location.locationdrivers.beacons

data class BLEData(val devicesData: List<BLEDeviceSummary>) {

    /**
     * sampledAtTs defaults to when the summary is constructed.
     */
    data class BLEDeviceSummary(val beaconId: String, val name: String = "", val eddystoneSpecific: EddystoneData = EddystoneData(),
                                var meanRssi: Int = -1000, var txPowerLevel: Float = -1000f, var sampledAtTs: Long = System.currentTimeMillis()) {

        data class EddystoneData(var eid: String = "", var beaconId: String = "", var namespaceId: String = "",
                                 var instanceId: String = "", var txPower: Int = 0, var lastBatteryLevel: Int = -1,
                                 var lastTemperature: Float = 0F, var beaconUrl: String = "")
        {
            /**
             * True only if beaconId has a non-whitespace character, so a default record is
             * invalid.
             */
            val valid get() = beaconId.isNotBlank()
        }

    }

}
