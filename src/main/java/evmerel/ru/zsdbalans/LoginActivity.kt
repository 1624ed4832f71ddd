/*
 * Signs an account in. Each tap of the login button starts a ZSDClient.ReloadData with the typed
 * login and password. Its callbacks do one of two things: they store the account, make it active
 * and move on to MainActivity, or they show an error. On ERROR_CAPTCHA the key from the result is
 * kept in captchaKey, the answer field and image appear, and LoadCaptcha fetches the image, so the
 * next tap sends that key with the typed answer.
 */
package evmerel.ru.zsdbalans

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

class LoginActivity : AppCompatActivity() {

    // Set once the cabinet demands a captcha; the answer field is sent only from then on.
    private var captchaKey: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        val loginView = findViewById<EditText>(R.id.login)!!
        val passwordView = findViewById<EditText>(R.id.password)!!
        val captchaImage = findViewById<ImageView>(R.id.captchaImage)!!
        val captchaAnswer = findViewById<EditText>(R.id.captchaAnswer)!!
        val message = findViewById<TextView>(R.id.message)!!

        findViewById<Button>(R.id.loginButton)!!.setOnClickListener {
            val login = loginView.text.toString()
            val password = passwordView.text.toString()
            // Cleared before each attempt so an error from the previous attempt does not stay on
            // screen while the new request runs.
            message.text = ""

            object : ZSDClient.ReloadData(login, password, captchaKey, captchaKey?.let { captchaAnswer.text.toString() }) {
                override fun onStateChange(state: Int) {
                    // Only after the balance call, since setActiveAccount drops the session cookie.
                    if (state == STATE_DATA_LOADED) {
                        App.addAccount(login, password)
                        App.setActiveAccount(login)
                        startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                        // Finishing removes the login screen, so going back from MainActivity does
                        // not return to it.
                        finish()
                    }
                }

                override fun onError(errorCode: Int, captchaResults: CaptchaResults?) {
                    when (errorCode) {
                        ERROR_AUTH -> message.setText(R.string.error_auth)
                        ERROR_NETWORK -> message.setText(R.string.error_network)
                        ERROR_CAPTCHA -> {
                            message.setText(R.string.error_captcha)
                            // Replaces any earlier key, so the next tap answers only the newest
                            // captcha.
                            captchaKey = captchaResults!!.key
                            captchaImage.visibility = View.VISIBLE
                            captchaAnswer.visibility = View.VISIBLE
                            // The previous answer belonged to the previous image, so the field
                            // starts empty for the new one.
                            captchaAnswer.setText("")
                            object : ZSDClient.LoadCaptcha() {
                                override fun onPostExecute(result: Drawable?) {
                                    // A null result leaves the image view without a drawable.
                                    captchaImage.setImageDrawable(result)
                                }
                            }.execute(captchaResults.imageUrl)
                        }
                    }
                }
            }
        }
    }
}
