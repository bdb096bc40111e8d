/*
 * Contract for playing an alert sound by type and silencing playback.
 */
package ae.mivovio.staysafe.stayathome.model.alert_model

interface AlarmInterface {
    fun playSound(soundId: AlertSoundType)
    fun silence()
}
