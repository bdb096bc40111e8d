/*
 * Holds a LiveData list of UnitDescriptor items for observers; populateWithFakeData fills it with
 * 500 generated entries through postValue, which may be called off the main thread.
 */
package ae.mivovio.staysafe.stayathome.ui.screens.dashboard.statesettingfragments

import ae.mivovio.staysafe.stayathome.model.configuration.datastructs.UnitDescriptor
import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import kotlin.math.abs
import kotlin.random.Random

class UnitModel : ViewModel() {
    val unitLiveData = MutableLiveData<List<UnitDescriptor>>()

    fun populateWithFakeData() {
        // Seeded with the current time, so each call yields different text.
        val rnd = Random(TimeCalc.now)

        fun randomString(len: Int): String {
            val ba = rnd.nextBytes(len)
            // Each byte maps to abs(byte) % 64 + 48, e.g. -70 gives 6 + 48 = 54, the character
            // '6'.
            return ba.map { (abs(it.toInt()) % 64 + 48).toChar() }.joinToString("")
        }
        unitLiveData.postValue((1..500).map {
            val id = it.toLong()
            // Ids run 1 to 500, each paired with id + 123456789, e.g. 1 gives 123456790.
            UnitDescriptor(id, id + 123456789L, "Hello " + randomString(30), "https://cdn.shopify.com/s/files/1/0067/1212/products/these-are-things-cat-paw-enamel-pin_1455feb8-231d-45be-b1a3-3a84d1e2dfeb_300x.png?v=1510247128", false)
        })
    }
}
