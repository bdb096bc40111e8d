/*
 * Shows a debug screen with a title and a scrolling list of text lines, usually the caller's stack
 * trace. showWithStackTrace captures the current thread's stack and formats each frame as one
 * line. It then starts this activity with the title and the lines as intent extras. onCreate reads
 * those extras, or the saved state if there are none, sets the title, and hands the lines to
 * Adapter, which inflates one row per string. Texts are set through Applanga, and the base context
 * is wrapped by Applanga before the activity uses it.
 */
package ae.mivovio.staysafe.stayathome.model.debug

import ae.mivovio.staysafe.stayathome.R
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.applanga.android.Applanga

class DebugErrorActivity : AppCompatActivity() {
    private var argumentsBundle: Bundle = Bundle()

    /**
     * Shows one row per array element, so the row count always equals data.size; each row's text
     * is set through Applanga rather than directly on the TextView.
     */
    class Adapter(val data: Array<String>) : RecyclerView.Adapter<Adapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.debug_activity_error_line, parent, false))
        }

        override fun getItemCount(): Int {
            return data.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            Applanga.setText(holder.textView, data[position])
        }

        class ViewHolder(val parent: View) : RecyclerView.ViewHolder(parent) {
            val textView: TextView = parent.findViewById(R.id.debugActivityErrorLineText)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Intent extras win over the saved state. onSaveInstanceState adds nothing of its own, so
        // on recreation the title and lines come from the intent again.
        @Suppress("NAME_SHADOWING") val savedInstanceState = intent?.extras ?: savedInstanceState

        argumentsBundle = savedInstanceState ?: Bundle()

        setContentView(R.layout.debug_activity_error)

        val headBar = findViewById<TextView>(R.id.debugErrorTitleText)
        Applanga.setText(headBar, argumentsBundle.getString("TitleString"))

        val recycler: RecyclerView = findViewById(R.id.debugErrorActivityRecycler)
        recycler.layoutManager = LinearLayoutManager(this)
        // When the "ListOfStrings" extra is absent, the list shows a single row reading "Nothing
        // here".
        recycler.adapter = Adapter(argumentsBundle.getStringArray("ListOfStrings") ?: arrayOf("Nothing here"))
        recycler.setHasFixedSize(true)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(Applanga.wrap(newBase))
    }

    companion object {
        fun showWithStackTrace(context: Context, title: String) {
            // FLAG_ACTIVITY_NEW_TASK lets this be started from a non-Activity context, such as the
            // application context.
            val intent = Intent(context, DebugErrorActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            // Each frame becomes text like "onClick(MainActivity.kt:42)"; the frames are listed
            // from the innermost call outward.
            intent.putExtra("ListOfStrings",
                    Thread.currentThread()
                            .stackTrace
                            .drop(3) // Drop the topmost frames of the trace machinery and this method
                            .map {
                                "${it.methodName}(${it.fileName}:${it.lineNumber})"
                            }.toTypedArray()
            )
            intent.putExtra("TitleString", title)
            context.startActivity(intent)
        }
    }
}
