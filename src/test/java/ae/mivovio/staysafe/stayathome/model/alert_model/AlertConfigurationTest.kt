package ae.mivovio.staysafe.stayathome.model.alert_model

import ae.mivovio.staysafe.stayathome.utils.assets.AssetUtils
import ae.mivovio.staysafe.stayathome.utils.json.JsonParser
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AlertConfigurationTest {
    private val siren = Uri.parse("file:///cache/assets/sounds/policesiren.mp3")
    private val ding = Uri.parse("content://settings/system/notification_sound")

    /** Incident alarms default to the siren, dings (messages, updates) to the device's notification sound. */
    @Test fun alarmsDefaultToTheSirenAndDingsToTheDeviceSound() {
        val conf = AlertConfiguration(siren, ding)
        assertEquals(siren, conf.getSoundInfoForType(AlertSoundType.NEW_INCIDENT_P2)!!.soundUrl)
        assertEquals(siren, conf.getSoundInfoForType(AlertSoundType.NEW_INCIDENT_SNOOZING)!!.soundUrl)
        assertEquals(ding, conf.getSoundInfoForType(AlertSoundType.NEW_MESSAGE)!!.soundUrl)
    }

    /** The server's sound of a type replaces only that type's default, its .wav read as .mp3. */
    @Test fun serverSoundsReplaceTheDefaultsOfTheirTypesOnly() {
        val conf = AlertConfiguration(siren, ding).fromJson(JsonParser("""{"TimerPeriod":15,"UserSounds":[
            {"SoundNotificationType":8,"SoundId":2,"SoundName":"Chime","SoundPath":"2.wav","SoundUrl":"https://h/files/2.wav"}]}"""))
        assertEquals("2.mp3", conf.getSoundInfoForType(AlertSoundType.NEW_INCIDENT_P2)!!.soundPath)
        assertEquals(siren, conf.getSoundInfoForType(AlertSoundType.NEW_INCIDENT_P1)!!.soundUrl)
        assertEquals(15L, conf.timerPeriodSec)
    }

    /** The siren ships with the app and opens as a file the players can read. */
    @Test fun sirenAssetOpens() {
        val uri = AssetUtils.cachedUriFromAssetPath(RuntimeEnvironment.getApplication(), "sounds/policesiren.mp3")
        assertTrue(File(uri!!.path!!).length() > 0)
    }
}
