/*
 * Wraps an AlertDialog that has a single OK button and exposes a FuturePromise. The promise
 * resolves to true when OK is pressed and is cancelled when the dialog is cancelled or fails to
 * show. Both constructors and every fluent method do their work through JobManager.runMain, and
 * each setter does nothing if the dialog is still null when its job runs. Callers construct the
 * alert, optionally set a title or the outside-touch behaviour, and then call show.
 */
package ae.mivovio.staysafe.stayathome.ui.buildingblocks

import ae.mivovio.staysafe.stayathome.utils.threading.FuturePromise
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import com.applanga.android.Applanga

class SimpleAlert
{
    // Created inside the constructor's job, so it stays null until that job has run.
    private var alertDialogue: AlertDialog? = null

    val promise: FuturePromise<Boolean>

    constructor(context: Context, message: Int)
    {
        promise = FuturePromise.create<Boolean>()
        JobManager.runMain(object : Runnable
        {
            override fun run()
            {
                alertDialogue = AlertDialog.Builder(context)
                    .setMessage(Applanga.getStringNoDefaultValue(context, message)).create()
                // Adds the OK button and the cancel listener that settle the promise.
                setDummyOkButton()
            }

        })
    }

    constructor(context: Context, message: String)
    {
        promise = FuturePromise.create<Boolean>()
        JobManager.runMain(object : Runnable
        {
            override fun run()
            {
                alertDialogue = AlertDialog.Builder(context).setMessage(message).create()
                setDummyOkButton()
            }

        })
    }

    fun setTitle(title: String): SimpleAlert
    {
        JobManager.runMain(object : Runnable
        {
            override fun run()
            {
                // If the dialog has not been created yet, the title is dropped.
                if (alertDialogue != null)
                    alertDialogue!!.setTitle(title)
            }

        })

        return this
    }

    fun setTitle(titleResource: Int): SimpleAlert
    {
        JobManager.runMain(object : Runnable
        {
            override fun run()
            {
                if (alertDialogue != null)
                    alertDialogue!!.setTitle(titleResource)
            }

        })

        return this
    }

    fun show(): SimpleAlert
    {
        JobManager.runMain(object : Runnable
        {
            override fun run()
            {
                try
                {
                    // If show throws, neither listener fires, so the promise is cancelled here.
                    if (alertDialogue != null) alertDialogue!!.show()
                }
                catch (ignored: Exception)
                {
                    promise.cancel(false)
                }
            }

        })

        return this
    }

    fun setDismissOnTouchOutside(dismissOnTouchOutside: Boolean): SimpleAlert
    {
        JobManager.runMain(object : Runnable
        {
            override fun run()
            {
                if (alertDialogue != null)
                    alertDialogue!!.setCanceledOnTouchOutside(dismissOnTouchOutside)
            }

        })

        return this
    }

    // The dialog and the button index are ignored; any press of the positive button resolves the
    // promise with true.
    private val dummyListener: DialogInterface.OnClickListener = DialogInterface.OnClickListener { dialog, which -> promise.resolve(true) }

    private fun setDummyOkButton()
    {
        if (alertDialogue != null)
            // The button label is the literal text OK, not a string resource.
            alertDialogue!!.setButton(DialogInterface.BUTTON_POSITIVE, "OK", dummyListener)
        if (alertDialogue != null)
            // Cancelling the dialog, for example with back or with an outside touch when that is
            // enabled, cancels the promise without giving it a value.
            alertDialogue!!.setOnCancelListener { promise.cancel(false) }
    }
}
