/*
 * An autocomplete text view whose text for a chosen suggestion can come from a supplied function.
 */
package ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatAutoCompleteTextView

class CustomAutoCompleteTextView : AppCompatAutoCompleteTextView {
  constructor(context: Context) : super(context)
  constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
  constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

  var textConversion : ((item: Any) -> CharSequence)? = null

  /**
   * With a conversion set, a null selection gives empty text; without one, the base class decides.
   */
  override fun convertSelectionToString(selectedItem: Any?): CharSequence
    = textConversion?.let { conversion -> selectedItem?.let{ conversion(it) } ?: "" } ?: super.convertSelectionToString(selectedItem)
}
