/*
 * Walks the app screen by screen, starting from the launcher intent. Each started activity is
 * built with its intent, given up to ten seconds to settle, printed, and replaced by whatever it
 * started next; the walk ends when a screen starts nothing. On the login screen, when the login
 * property is set, it fills the fields and taps login first.
 */
package evmerel.ru.zsdbalans

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start command, not a test: starts the cabinet stand-in and the app from its launcher, types
 * -Dlogin and -Dpassword into the login screen, and prints what each screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        CabinetStandIn.start()
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
            val message = activity.findViewById<TextView>(R.id.message)
            if (activity is LoginActivity && System.getProperty("login") != null) {
                activity.findViewById<TextView>(R.id.login)!!.text = System.getProperty("login")
                activity.findViewById<TextView>(R.id.password)!!.text = System.getProperty("password", "")
                activity.findViewById<View>(R.id.loginButton)!!.performClick()
            }
            // A screen counts as settled once it has started another activity or shows a message.
            // Outside login, a filled status text also counts. Otherwise it is printed as it
            // stands after ten seconds.
            idleUntil(10) {
                shadowOf(activity).peekNextStartedActivity() != null || !message?.text.isNullOrEmpty() ||
                    activity !is LoginActivity && activity.findViewById<TextView>(R.id.status)?.text?.isNotEmpty() == true
            }
            println("== ${activity.javaClass.simpleName}: ${activity.title}")
            show(activity.window.decorView)
            intent = shadowOf(activity).nextStartedActivity
        }
    }

    private fun show(view: View) {
        // Views whose id is not positive print with an empty name.
        val name = if (view.id > 0) view.resources.getResourceEntryName(view.id) else ""
        if (view is TextView && view.text.isNotEmpty()) println("$name: ${view.text}")
        if (view is AdapterView<*>) println("$name: " + (0 until view.count).map { view.getItemAtPosition(it) })
        // Adapter views already printed their items, so they are not descended into.
        if (view is ViewGroup && view !is AdapterView<*>) (0 until view.childCount).forEach { show(view.getChildAt(it)) }
    }
}
