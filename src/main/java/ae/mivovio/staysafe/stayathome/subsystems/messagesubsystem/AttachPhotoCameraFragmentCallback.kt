/*
 * Turns the camera fragment's (file, result) callback into a coroutine resume. It gives null
 * unless the file is non-null, exists on disk and result is above zero.
 */
package ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem

import ae.mivovio.staysafe.stayathome.utils.coroutines.safeResume

import java.io.File

import kotlin.coroutines.Continuation

internal class AttachPhotoCameraFragmentCallback(
    private val continuation: Continuation<File?>
) : Function2<File?, Int, Unit> {
    override fun invoke(file: File?, result: Int) {
        // For example, an existing file with result 0 still resumes with null.
        continuation.safeResume(
            if (file == null || !file.exists() || result <= 0)
                null
            else
                file
        )
    }

}
