/*
 * Describes a wake-up notification: the ShellService.WakingHandle class run on a body tap, plus
 * action buttons, each pairing a handle class with caption and icon ints.
 */
package ae.mivovio.staysafe.stayathome.ui.notifications

import ae.mivovio.staysafe.stayathome.lifecycle.ShellService

class WakeUpNotificationDescriptor(
    val bodyClick: Class<out ShellService.WakingHandle>,
    vararg actions: ActionDesc) {

    data class ActionDesc(var action: Class<out ShellService.WakingHandle>,
                          var caption: Int,
                          var icon: Int)

    val actions: Array<ActionDesc> = arrayOf(*actions)
}
