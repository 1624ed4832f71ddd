/*
 * Wraps one shared OkHttpClient that performs blocking GET and form POST requests and returns each
 * response body as text. The client is built on first use through instance and replaced by
 * refreshClient, which App.setActiveAccount calls, so each newly selected account starts with a
 * fresh cookie store. createClient makes TLS trust the CA certificate read from a raw resource and
 * keeps cookies in memory. Both request methods call execute on the calling thread, so they have
 * to run off the Android main thread.
 */
package evmerel.ru.zsdbalans

import android.util.Log
import com.squareup.okhttp.FormEncodingBuilder
import com.squareup.okhttp.OkHttpClient
import com.squareup.okhttp.Request
import java.io.IOException
import java.net.CookieManager
import java.net.CookiePolicy
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

object AppHTTPClient {
    private var clientInstance: OkHttpClient? = null

    private val instance: OkHttpClient
        get() {
            if (clientInstance == null) {
                clientInstance = createClient()
            }

            return clientInstance!!
        }

    private fun createClient(): OkHttpClient {
        val client = OkHttpClient()

        try {
            // Trust the CA certificate bundled in res/raw
            val cf = CertificateFactory.getInstance("X.509")
            val caInput = App.context?.resources?.openRawResource(R.raw.nch)
            val ca = cf.generateCertificate(caInput) as X509Certificate
            System.out.println("ca=" + ca.subjectDN)
            // After load(null, null) the key store is empty and then holds only this CA, so the
            // trust managers built from it accept only chains ending in this certificate, not the
            // system CAs.
            val keyStoreType = KeyStore.getDefaultType()
            val keyStore = KeyStore.getInstance(keyStoreType)
            keyStore.load(null, null)
            keyStore.setCertificateEntry("ca", ca)

            val tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm()
            var tmf = TrustManagerFactory.getInstance(tmfAlgorithm)
            tmf.init(keyStore)

            val context = SSLContext.getInstance("TLS")
            context.init(null, tmf.trustManagers, null)

            // If any step above throws, the exception is logged and the client keeps OkHttp's
            // default socket factory.
            client.setSslSocketFactory(context.socketFactory)
        } catch (e: Exception) {
            Log.i("zsd", "blah" + e.message)
        }

        val cookieManager = CookieManager()
        // Cookies set by any response are kept in memory for later requests on this client and are
        // lost when refreshClient replaces it.
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL)
        client.setCookieHandler(cookieManager)

        return client
    }

    fun refreshClient() {
        clientInstance = createClient()
    }

    @Throws(IOException::class)
    operator fun get(url: String): String {
        val request = Request.Builder().url(url).build()
        // execute blocks until the response arrives; an error status code does not throw, it is
        // only logged and its body is still returned.
        val response = instance.newCall(request).execute()

        Log.i("zsd", "code: " + response.code())

        return response.body().string()
    }

    @Throws(IOException::class)
    fun post(url: String, postParams: Map<String, String>): String {
        val formBody = FormEncodingBuilder()

        // Each map entry becomes one form-encoded field in the map's iteration order, so mapOf("a"
        // to "1", "b" to "2") gives the body a=1&b=2.
        for ((key, value) in postParams) {
            formBody.add(key, value)
        }

        val body = formBody.build()
        val request = Request.Builder().url(url).post(body).build()

        val response = instance.newCall(request).execute()

        // string() reads the whole body into memory and closes it.
        return response.body().string()
    }
}
