/*
 * Extends PNData with four text fields and carries them through a Bundle alongside the base
 * fields.
 */
package ae.mivovio.staysafe.stayathome.model.pushnotifications

import android.os.Bundle

/**
 * Extension to [PNData] with additional fields.
 */
class VerbosePNData(pnData: PNData) : PNData(pnData) {
    override fun toBundle(): Bundle {
        val b = super.toBundle()
        b.putString("taskDescription", locationDisplayedName)
        b.putString("lastEventComment", lastEventComment)
        // The two nullable fields are written only when set, while the two non-null fields are
        // always written.
        incidentKindName?.also { b.putString("missionTitle", it) }
        description?.also { b.putString("description", it) }
        return b
    }

    override fun fromBundle(bundle: Bundle): VerbosePNData {
        super.fromBundle(bundle)
        // Missing keys read back as empty strings, so an incidentKindName or description that was
        // null when written comes back as "" rather than null.
        locationDisplayedName = bundle.getString("taskDescription", "")
        lastEventComment = bundle.getString("lastEventComment", "")
        incidentKindName = bundle.getString("missionTitle", "")
        description = bundle.getString("description", "")
        return this
    }

    var incidentKindName: String? = null
    var description: String? = null
    var locationDisplayedName = ""
    var lastEventComment = ""

    constructor() : this(PNData())

    companion object {
        fun fromPnData(pnData: PNData): VerbosePNData {
            // Returns the same instance when it is already verbose; otherwise builds a new one
            // from it through the PNData constructor that takes a PNData.
            return pnData as? VerbosePNData ?: VerbosePNData(pnData)
        }
    }
}
