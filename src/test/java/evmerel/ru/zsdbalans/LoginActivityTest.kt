/*
 * Runs LoginActivity against the local server. It follows one login through a wrong password, a
 * captcha demand and a captcha answer, then checks the network error with the server stopped.
 * signIn fills the fields, clears the message, clicks login, and waits until a message appears or
 * the activity finishes.
 */
package evmerel.ru.zsdbalans

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val activity by lazy { Robolectric.buildActivity(LoginActivity::class.java).setup().get() }
    private val message by lazy { activity.findViewById<TextView>(R.id.message)!! }
    private val captchaImage by lazy { activity.findViewById<ImageView>(R.id.captchaImage)!! }

    private fun signIn(password: String, answer: String = "") {
        activity.findViewById<EditText>(R.id.login)!!.setText("second")
        activity.findViewById<EditText>(R.id.password)!!.setText(password)
        activity.findViewById<EditText>(R.id.captchaAnswer)!!.setText(answer)
        // Cleared here so the wait ends on the reply to this click and not on the previous
        // message.
        message.text = ""
        activity.findViewById<View>(R.id.loginButton)!!.performClick()
        idleUntil { message.text.isNotEmpty() || activity.isFinishing }
    }

    @Test
    fun wrongPasswordThenCaptchaThenLogin() {
        CabinetStandIn.start()
        signIn("wrong")
        assertEquals(activity.getString(R.string.error_auth), message.text.toString())

        // The wrong password made the server demand a captcha for this login, so the right
        // password alone now gives the captcha error.
        signIn("qwerty")
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.captchaAnswer)!!.visibility)
        assertTrue(idleUntil { captchaImage.drawable != null })

        signIn("qwerty", CabinetStandIn.lastCaptchaAnswer())
        assertEquals(ZSDAccount("second", "qwerty"), App.getActiveAccount())
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun noServerShowsNetworkError() {
        CabinetStandIn.stop()
        signIn("qwerty")
        assertEquals(activity.getString(R.string.error_network), message.text.toString())
    }
}
