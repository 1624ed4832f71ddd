package evmerel.ru.zsdbalans

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.IOException
import java.net.Socket

/** Runs stubs/Cabinet.java as its own process on 127.0.0.1:443; its console goes to target/cabinet.log. */
object CabinetStandIn {
    private var process: Process? = null
    private val log = File("target/cabinet.log")

    init {
        Runtime.getRuntime().addShutdownHook(Thread { stop() })
    }

    fun start() {
        if (listening()) return
        process = ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/Cabinet.java")
            .redirectErrorStream(true).redirectOutput(log).start()
        val end = System.currentTimeMillis() + 30000
        // Gives up after 30 seconds, failing with the log's contents.
        while (!listening()) check(System.currentTimeMillis() < end) { "stand-in did not start: " + log.readText() }.also { Thread.sleep(100) }
    }

    fun stop() {
        process?.destroy()
        process?.waitFor()
        process = null
    }

    /**
     * Reads the newest "captcha KEY ANSWER" log line and returns its third field, the answer.
     */
    fun lastCaptchaAnswer() = log.readLines().last { it.startsWith("captcha ") }.split(" ")[2]

    private fun listening() = try { Socket("127.0.0.1", 443).close(); true } catch (e: IOException) { false }
}

/** Runs the main looper, where AsyncTask posts its results, until done() holds. */
fun idleUntil(seconds: Int = 20, done: () -> Boolean): Boolean {
    // For example, the default 20 seconds gives a deadline 20000 ms ahead, with the looper idled
    // every 20 ms until then.
    val end = System.currentTimeMillis() + seconds * 1000
    while (!done()) {
        if (System.currentTimeMillis() > end) return false
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
    return true
}
