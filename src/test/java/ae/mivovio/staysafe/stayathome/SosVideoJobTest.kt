/*
 * Runs one SOS, then drives its video through the shared VideoStateMachine and counts the archives
 * the backend lists for the incident. Back and front cameras are registered before sign-in so the
 * switch-camera button has a second camera. A driver failure is injected through
 * VideoSequencesExecutor, and recovery shows as a second archive on the same incident. The SOS is
 * then aborted with the password so the run ends in ROUTINE.
 */
package ae.mivovio.staysafe.stayathome

import ae.mivovio.staysafe.stayathome.controllers.videocontroller.VideoSequencesExecutor
import ae.mivovio.staysafe.stayathome.controllers.videocontroller.VideoState
import ae.mivovio.staysafe.stayathome.controllers.videocontroller.VideoStateMachine
import ae.mivovio.staysafe.stayathome.model.panic.PanicModel
import ae.mivovio.staysafe.stayathome.model.panic.PanicState
import ae.mivovio.staysafe.stayathome.ui.screens.PanicStateFragment
import android.hardware.Camera
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowCamera

/** The SOS video, started by the user on the SOS screen, archived to the incident, flipped, recovered after an error, stopped. */
@RunWith(RobolectricTestRunner::class)
class SosVideoJobTest {
    @get:Rule val app = AppRun()

    /**
     * Polls every 200 ms of idling, seconds*5 times, with one last check after the loop.
     */
    private fun until(seconds: Int, condition: () -> Boolean): Boolean {
        repeat(seconds * 5) {
            if (condition()) return true
            app.idle(200)
        }
        return condition()
    }

    /**
     * The state is read afresh on each use, since the machine is shared and changes while the app
     * idles.
     */
    private val video get() = VideoStateMachine.instance.currentState

    /**
     * Gives 0 when the incident or its Archives array is absent.
     */
    private fun archives(incidentId: Long) = app.backend.incident(incidentId)?.getAsJsonArray("Archives")?.size() ?: 0

    @Test fun theSosVideoIsArchivedToTheIncidentFlippedRecoveredAndStopped() {
        // Camera ids 0 and 1 are given back and front facing.
        for ((id, facing) in listOf(0 to Camera.CameraInfo.CAMERA_FACING_BACK, 1 to Camera.CameraInfo.CAMERA_FACING_FRONT))
            ShadowCamera.addCameraInfo(id, Camera.CameraInfo().also { it.facing = facing })
        val hub = app.signIn()
        app.grantAsked(hub)
        val panic = app.sosFromTheSideMenu(hub)
        val model = PanicModel.getInstance(panic)!!
        assertTrue(until(30) { model.state == PanicState.PANIC &&
            panic.supportFragmentManager.findFragmentById(R.id.panicMasterLayout) is PanicStateFragment })
        val incidentId = model.sosIncidentId

        panic.findViewById<View>(R.id.panicNoVideoContainer).performClick()
        assertTrue(until(30) { video == VideoState.RECORDING_VIDEO })
        // Starting to record has created exactly one archive on the incident.
        assertEquals(1, archives(incidentId))
        val container = panic.findViewById<ViewGroup>(R.id.panicVideoContainer)
        assertTrue(until(5) { container.childCount == 1 && container.visibility == View.VISIBLE })

        panic.findViewById<View>(R.id.panicSwitchCameraButton).performClick()
        // Switching the camera must leave the machine recording after 300 ms.
        app.idle(300)
        assertEquals(VideoState.RECORDING_VIDEO, video)

        // The service reports an error: the video is torn down and started again on a new archive.
        VideoSequencesExecutor.getInstance(panic).driver.onFailure()
        // Waits for the teardown first, so that the next check sees a new return to recording and
        // not the old one.
        assertTrue(until(5) { video != VideoState.RECORDING_VIDEO })
        // Recording again must come with a second archive, not a reuse of the first.
        assertTrue(until(30) { video == VideoState.RECORDING_VIDEO && archives(incidentId) == 2 })

        panic.findViewById<View>(R.id.panicStopCameraButton).performClick()
        // Stopping brings the machine back to IDLE, and the screen then shows its no-video view
        // again.
        assertTrue(until(10) { video == VideoState.IDLE })
        assertTrue(until(5) { panic.findViewById<View>(R.id.panicNoVideoContainer).visibility == View.VISIBLE })

        // Ends the SOS directly through the model, with no cancel screen.
        model.abortSos("secret1", null)
        assertTrue(until(10) { model.state == PanicState.ROUTINE && panic.isFinishing })
    }
}
