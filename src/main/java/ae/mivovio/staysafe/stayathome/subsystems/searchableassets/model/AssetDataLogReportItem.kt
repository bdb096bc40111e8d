/*
 * Plain holder pairing an optional address and time with a description.
 */
package ae.mivovio.staysafe.stayathome.subsystems.searchableassets.model

import android.location.Address

class AssetDataLogReportItem(val address: Address?, val time: Long?, val description: String)
