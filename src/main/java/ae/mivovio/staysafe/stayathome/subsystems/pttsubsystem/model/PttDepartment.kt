package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model

import ae.mivovio.staysafe.stayathome.model.configuration.datastructs.UserDetails

/**
 * A department as PTT sees it: the user's department, whose pttChannelId names its voice channel.
 */
typealias PttDepartment = UserDetails.Department
