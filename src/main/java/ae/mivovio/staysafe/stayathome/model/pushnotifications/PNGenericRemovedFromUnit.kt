/*
 * Generic payload for REMOVED_FROM_UNIT pushes, where unit id and name are nullable.
 */
package ae.mivovio.staysafe.stayathome.model.pushnotifications

class PNGenericRemovedFromUnit(val unitId: Long?, val unitName: String?) :
    PNGenPayload(GenericPushType.REMOVED_FROM_UNIT)
