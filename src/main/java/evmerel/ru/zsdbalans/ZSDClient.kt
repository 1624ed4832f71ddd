/*
 * Logs into a web cabinet with a login form, then scrapes balance, contract number, status and an
 * optional transponder list into the shared var fields of this singleton. ReloadData's constructor
 * starts a chain of AsyncTasks: an auth Post, then a refresh Post to the RPC endpoint, plus a Get
 * of the payments page when transponders are requested. Progress goes to onStateChange and
 * failures to onError, which callers override. Get and Post turn any exception into an empty
 * string, which each ReloadData callback reports as ERROR_NETWORK.
 */
package evmerel.ru.zsdbalans

import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.os.Build
import android.text.format.DateFormat
import android.util.Log
import org.json.JSONException
import org.json.JSONObject
import org.jsoup.Jsoup
import java.io.InputStream
import java.net.URL
import java.util.Date
import java.util.HashMap
import java.util.regex.Pattern

object ZSDClient {

    /**
     * These hold the results of the latest ReloadData run. Error paths return before assigning
     * them, so values from an earlier run stay in place.
     */
    var balans = ""
    var lastTrip = ""
    var accountNumber = ""
    var accountState = ""
    /**
     * Cleared and refilled only when the payments page is parsed, which happens only for runs with
     * withTransponders set.
     */
    var transponders = ArrayList<String>()
    var lastAccountName = ""

    private val cabinetBaseUrl = "https://cabinet.nch-spb.com/onyma/"
    private val captchaBaseUrl = "https://cabinet.nch-spb.com"

    /**
     * The transponder id and amount are interpolated into the query without URL encoding.
     */
    fun getPaymentUrl(transponderId: String, amount: Int) = "https://oplata.nch-spb.com/?pan=$transponderId&amount=$amount"

    /**
     * Returns the text of the cell that follows a cell whose whole text matches find, taken from
     * the last such pair, or "" if there is none. find is inserted into the regex as it stands, so
     * "Balance|Balance" style alternation works; for example, "<td>Balance</td>\n<td>12.5</td>"
     * gives "12.5".
     */
    fun getSpanValue(html: String, find: String): String {
        var value ="";
        Pattern.compile("<td(?:.*?)>(?:$find)</td>(?:[\\n\\s]+?)<td(?:.*?)>(.+?)</td>", Pattern.CASE_INSENSITIVE)
                .matcher(html)
                .run { while (find()) value = group(1) }
        return value
    }

    /**
     * Returns the src of the last img tag whose src contains "captcha", or "" if there is none.
     */
    fun getCaptchaUrl(html: String): String {
        var value = ""
        Pattern.compile("<img(?:.*?)src=\"((?:.+?)captcha(?:.+?))\"(?:.*?)>", Pattern.CASE_INSENSITIVE)
                .matcher(html)
                .run { while (find()) value = group(1) }
        return value
    }

    open class LoadCaptcha: AsyncTask<String, Void, Drawable>() {
        /**
         * params[0] must be a full image URL. Any failure is printed and yields null, so overrides
         * of onPostExecute must accept a null Drawable.
         */
        override fun doInBackground(vararg params: String): Drawable? {
            try {
                Log.d("LOAD CAPTCHA", params[0])
                val content = URL(params[0]).content
                val drawable = Drawable.createFromStream(content as InputStream, "src name")
                return drawable
            } catch (e: Exception) {
                println("Exc=$e")
            }

            return null
        }

        override fun onPostExecute(result: Drawable?) {
            Log.i("zsd", "captcha result")
        }
    }

    /**
     * url is a path relative to cabinetBaseUrl.
     */
    open class Get(val url: String): AsyncTask<Void, Void, String>() {
        override fun doInBackground(vararg params: Void): String {
            try {
                return AppHTTPClient.get(cabinetBaseUrl + url)
            } catch (e: Exception) {
                Log.e("zsd", e.toString())
            }
            return ""
        }

        override fun onPostExecute(result: String) {
            Log.i("zsd", "base get result")
        }
    }

    /**
     * A null path posts to cabinetBaseUrl itself, which is what the login request does.
     */
    open class Post(val postParams: Map<String, String>, val path: String? = null): AsyncTask<Void, Void, String>() {

        override fun doInBackground(vararg params: Void): String {

            try {
                return AppHTTPClient.post(cabinetBaseUrl + (path ?: ""), postParams)
            } catch (e: Exception) {
                Log.e("zsd", e.toString())
            }
            return ""
        }

        override fun onPostExecute(result: String) {
            Log.i("zsd", "base post result: " + result)
        }
    }

    /**
     * All work starts in the constructor, so creating an instance is enough to run a reload.
     */
    open class ReloadData constructor(username: String, password: String, captchaKey: String? = null, captchaAnswer: String? = null, withTransponders: Boolean = false) {

        companion object {
            internal val STATE_BEGIN = 0
            internal val STATE_AUTH_LOADED = 1
            internal val STATE_AUTH_PASSED = 2
            internal val STATE_TRANSPONDERS_LOADED = 3
            internal val STATE_DATA_LOADED = 4

            internal val ERROR_AUTH = 1
            internal val ERROR_CAPTCHA = 2
            internal val ERROR_NETWORK = 3
        }

        open fun onStateChange(state: Int) {}

        /**
         * captchaResults is passed only with ERROR_CAPTCHA.
         */
        open fun onError(errorCode: Int, captchaResults: CaptchaResults? = null) {
            Log.e("ZSD captcha", captchaResults?.imageUrl ?: "")
        }

        inner class CaptchaResults constructor(val imageUrl: String, key: String) {
            // The captcha key is the sixth path segment of the image URL
            val key: String = imageUrl.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[5]
        }

        init {
            lastAccountName = username
            val authFormData = HashMap<String, String>()
            authFormData.put("login", username)
            authFormData.put("password", password)
            authFormData.put("submit", "Вход")
            // The captcha fields are sent only when both the key and the answer are non-null.
            captchaKey?.let {key ->
                captchaAnswer?.let { answer ->
                    authFormData.put("captcha_0", key)
                    authFormData.put("captcha_1", answer)
                }
            }
            // Because this runs during construction, an overriding onStateChange receives
            // STATE_BEGIN before the subclass's own properties are initialised.
            onStateChange(STATE_BEGIN)
            object : Post(authFormData) {
                public override fun onPostExecute(result: String) {
                    if(result == "") {
                        onError(ERROR_NETWORK)
                        return
                    }
                    onStateChange(STATE_AUTH_LOADED)
                    // The checks run in a fixed order: empty response, then bad credentials, then
                    // captcha page. Only a page that passes all three counts as a successful
                    // login.
                    if(result.contains("Неверное имя или пароль для пользователя")) {
                        onError(ERROR_AUTH)
                        return
                    }
                    if(result.contains("/onyma/captcha")) {
                        val captchaUrl = getCaptchaUrl(result)
                        // The src found in the page is appended to the site root to form the image
                        // URL.
                        onError(ERROR_CAPTCHA, CaptchaResults(captchaBaseUrl + captchaUrl, ""))
                        return
                    }
                    onStateChange(STATE_AUTH_PASSED)
                    if(withTransponders) {
                        // This Get is started without waiting for the refresh Post, so
                        // STATE_TRANSPONDERS_LOADED and STATE_DATA_LOADED have no guaranteed
                        // order.
                        object : Get("payments/whsd/") {
                            public override fun onPostExecute(result: String) {
                                if(result == "") {
                                    onError(ERROR_NETWORK)
                                    return
                                }
                                val doc = Jsoup.parse(result)
                                if (doc != null) {
                                    val transponderElements = doc.getElementById("id_transponder").select("option")
                                    transponders.clear()
                                    // Each option's text is split on "00000" and the part after
                                    // the first run is kept; for example, "AB00000123" gives
                                    // "123". An option without "00000" throws.
                                    for (element in transponderElements) transponders.add(element.text().split("00000".toRegex()).dropLastWhile { it.isEmpty() }[1])
                                }
                                onStateChange(STATE_TRANSPONDERS_LOADED)
                                Log.d("payment options", transponders.toString())
                            }
                        }.execute()
                    }
                    val refreshFormData = HashMap<String, String>()
                    // This RPC body asks the server to refresh the balance. The reply's
                    // result.result field carries an HTML fragment that is scraped below.
                    refreshFormData.put("body", "[{\"id\":0,\"package\":\"toll-balance-refresher\",\"fn\":\"refresh\",\"data\":{}}]")
                    object : Post(refreshFormData, "system/literpc/") {
                        public override fun onPostExecute(result: String) {
                            if(result == "") {
                                onError(ERROR_NETWORK)
                                return
                            }
                            // lastTrip is today's local date followed by the date string from the
                            // server. For example, "05.03.2024 " followed by the server's time
                            // text.
                            var date = DateFormat.format("dd.MM.yyyy ", Date().time).toString()
                            var status = ""
                            try {
                                val jsonResult = JSONObject(result).getJSONArray("result").getJSONObject(0).getJSONObject("result")
                                date = date + jsonResult.getString("date")
                                status = jsonResult.getString("result")
                            } catch (e: JSONException) {
                                // A reply that is not the expected JSON shape is reported as
                                // ERROR_NETWORK, the same as an empty reply.
                                onError(ERROR_NETWORK)
                                return
                            }
                            balans = getSpanValue(status, "Баланс|Balance")
                            if(balans.length != 0) {
                                balans = Math.round(balans.toFloat()).toString() + if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) " ₽" else " \u0420"
                            }
                            lastTrip = date
                            accountNumber = getSpanValue(status, "Договор|Contract")
                            accountState = getSpanValue(status, "Статус|Status")

                            // Callers should read balans, lastTrip, accountNumber and accountState
                            // only after this state is reported.
                            onStateChange(STATE_DATA_LOADED)
                        }
                    }.execute()

                }
            }.execute()
        }
    }
}
