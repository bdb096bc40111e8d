package ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem

import ae.mivovio.staysafe.stayathome.model.lockpattern.LockPatternModel

/**
 * Lets callers take a plain supplier while obtaining the model stays with
 * LockPatternModel.instance.
 */
internal object LockModelFactory : () -> LockPatternModel {
  override fun invoke(): LockPatternModel = LockPatternModel.instance
}
