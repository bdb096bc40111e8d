/*
 * Generic payload for ASSIGN_TO_UNIT pushes, where every unit field may be null.
 */
package ae.mivovio.staysafe.stayathome.model.pushnotifications

class PNGenericAssignedToUnit(val unitId: Long?, val unitUserId: Long?, val unitName: String?) :
    PNGenPayload(GenericPushType.ASSIGN_TO_UNIT)
