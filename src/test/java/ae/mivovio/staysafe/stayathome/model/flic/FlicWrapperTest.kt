/*
 * Checks how FlicWrapper ends a button grab. A RESULT_OK with the grab request code stores the
 * returned button id and calls the done callback once. A cancelled result calls it with no button,
 * and a result with another request code is ignored. When no activity can take the grab intent,
 * the grab ends at once. The grabbed id is read from the companion, so @After shuts the wrapper
 * down between tests.
 */
package ae.mivovio.staysafe.stayathome.model.flic

import android.app.Activity
import android.app.Application
import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FlicWrapperTest {
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Counts calls of the done callback. Each ending must raise it by exactly one.
     */
    private var done = 0
    private val wrapper = FlicWrapper().setOnDone { done++ }

    @After
    fun forget() = FlicWrapper.shutdown(activity)

    @Test
    fun aGrabbedButtonIsKeptAndTheGrabEnds() {
        wrapper.grab(activity)
        // A request code one off from the grab's must be ignored, and done stays 0.
        FlicWrapper.onFlicActivityCallReturn(activity, FlicWrapper.GRAB_REQUEST_CODE + 1, Activity.RESULT_OK,
            Intent().putExtra(FlicWrapper.BUTTON_ID_EXTRA, "other"))
        assertEquals(0, done)

        FlicWrapper.onFlicActivityCallReturn(activity, FlicWrapper.GRAB_REQUEST_CODE, Activity.RESULT_OK,
            Intent().putExtra(FlicWrapper.BUTTON_ID_EXTRA, "button-1"))
        assertEquals(1, done)
        assertEquals("button-1", FlicWrapper.grabbedButtonId)
    }

    @Test
    fun aCancelledGrabEndsWithNoButton() {
        wrapper.grab(activity)
        FlicWrapper.onFlicActivityCallReturn(activity, FlicWrapper.GRAB_REQUEST_CODE, Activity.RESULT_CANCELED, null)
        assertEquals(1, done)
        assertNull(FlicWrapper.grabbedButtonId)
    }

    @Test
    fun withNoAppToGrabTheGrabEndsAtOnce() {
        // checkActivities(true) makes Robolectric throw ActivityNotFoundException when no activity
        // resolves an intent, so the grab cannot start.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        wrapper.grab(activity)
        assertEquals(1, done)
        // The grab has ended: a late result calls nothing more
        FlicWrapper.onFlicActivityCallReturn(activity, FlicWrapper.GRAB_REQUEST_CODE, Activity.RESULT_CANCELED, null)
        assertEquals(1, done)
    }
}
