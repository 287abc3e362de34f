/*
 * Tests the logging pipeline. HttpLogger posts web log entries as JSON to AppTestSupport's server,
 * keeps unsent entries in the Room LogDatabase, and resends or drops them later. The tests also
 * cover timestamp formatting under concurrent callers, ReleaseTree's priority filter and
 * FileLogger's rotation. Sending happens off the test thread, so the tests poll with waitFor and
 * then assert. The dao opens the database named logs-db directly, and storedLogs only sees the
 * loggers' rows because they use that same database.
 */
package dalrenia.dgis.ru.logging

import android.content.Context
import android.util.Log
import androidx.room.Room
import dalrenia.dgis.ru.logging.data.LogDatabase
import dalrenia.dgis.ru.logging.data.PendingLog
import dalrenia.dgis.ru.testing.AppTestSupport
import java.io.File
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import timber.log.Timber

/**
 * Reading consumes the okio body buffer, so each recorded request can be parsed only once.
 */
private fun RecordedRequest.json() = JSONObject(body.readUtf8())

/** The page URLs of the entries in a log payload's "logs" array. */
private fun JSONObject.pageUrls(): Set<String> {
    val logs = getJSONArray("logs")
    // optString with a null fallback returns null for an entry without a url, and mapNotNull drops
    // it. Entries with no data object are skipped the same way. The Set collapses duplicate URLs.
    return (0 until logs.length()).mapNotNull { logs.getJSONObject(it).optJSONObject("data")?.optString("url", null) }.toSet()
}

@RunWith(RobolectricTestRunner::class)
class LoggingTest : AppTestSupport() {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * lazy builds the database only when a test first touches it. Room refuses queries on the main
     * thread, which is the test thread here, unless allowMainThreadQueries is set.
     */
    private val dao by lazy {
        Room.databaseBuilder(context, LogDatabase::class.java, "logs-db").allowMainThreadQueries().build().logDao()
    }

    private fun pageLoad(url: String) = WebLogData(
        message = "Старт загрузки страницы",
        type = "PageLoadStart",
        source = "webView",
        data = mapOf("url" to url)
    )

    /**
     * The epoch as cutoff asks for every row stored after 1970.
     */
    private fun storedLogs() = runBlocking { dao.getLogsAfter(Date(0)) }

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        // Polls every 20 ms for up to 30 s and never fails by itself. The assertion that follows
        // reports a timeout.
        while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(20)
    }

    /**
     * Answers every log request with the code of the current phase, whichever logger sends it, and
     * keeps the page URLs of each request with the code it was answered with.
     */
    private class PhaseBackend : Dispatcher() {
        /**
         * Volatile so that MockWebServer's threads see a phase change made on the test thread.
         */
        @Volatile var code = 500
        private val answered = Collections.synchronizedList(mutableListOf<Pair<Int, Set<String>>>())

        override fun dispatch(request: RecordedRequest): MockResponse {
            // Read once, so the code that is recorded is the code that is returned, even if the
            // test switches phase mid-request.
            val code = code
            answered.add(code to request.json().pageUrls())
            return MockResponse().setResponseCode(code)
        }

        /**
         * Iterating a synchronizedList needs its lock held.
         */
        fun batches(code: Int) = synchronized(answered) { answered.filter { it.first == code }.map { it.second } }
    }

    /**
     * The union of page URLs across all stored payloads.
     */
    private fun storedUrls() = storedLogs().flatMap { JSONObject(it.payload).pageUrls() }.toSet()

    @Test
    fun pageLoadLogReachesTheBackendFromThePlantedTree() {
        // No logger is built here, so a request arriving shows that a tree already planted by the
        // app forwards web logs.
        Timber.logForWeb(data = pageLoad("https://app.example/catalog"))

        // The !! fails the test if nothing arrives within 30 s.
        val request = server.takeRequest(30, TimeUnit.SECONDS)!!
        assertEquals("POST", request.method)
        assertEquals("/api/_/native_log/android", request.path)
        val body = request.json()
        assertEquals("android", body.getJSONObject("common").getString("platform"))
        val entry = body.getJSONArray("logs").getJSONObject(0)
        assertEquals("PageLoadStart", entry.getString("type"))
        assertEquals("webView", entry.getString("source"))
        assertEquals("https://app.example/catalog", entry.getJSONObject("data").getString("url"))
    }

    @Test
    fun failedEntriesAreKeptAndResentInOneBatchDeletedOnlyOnSuccess() {
        val both = setOf("https://app.example/a", "https://app.example/b")
        // The backend starts at 500, so the first logger's sends fail and both entries must stay
        // stored.
        val backend = PhaseBackend().also { server.dispatcher = it }
        val logger = HttpLogger(context, "device-1")
        logger.logWebData(Log.INFO, "test", pageLoad("https://app.example/a"))
        logger.logWebData(Log.INFO, "test", pageLoad("https://app.example/b"))
        waitFor { storedUrls() == both }
        assertEquals(both, storedUrls())

        backend.code = 503
        // A new HttpLogger for the same device id sends the stored rows. The test expects both
        // URLs together in one 503-answered batch.
        HttpLogger(context, "device-1")
        waitFor { backend.batches(503).any { it.containsAll(both) } }
        assertTrue(backend.batches(503).any { it.containsAll(both) })
        // Time for the logger that got the 503 to drop the rows, were it to.
        Thread.sleep(200)
        assertEquals(both, storedUrls())

        backend.code = 200
        // The same trigger with a 200 reply must empty the table.
        HttpLogger(context, "device-1")
        waitFor { storedUrls().isEmpty() }
        assertTrue(storedUrls().isEmpty())
        // flatten allows the URLs to arrive across several successful batches.
        assertTrue(backend.batches(200).flatten().containsAll(both))
    }

    @Test
    fun entriesLoggedFromSeveralThreadsAtOnceKeepTheirOwnTimestamps() {
        val sent = Collections.synchronizedMap(mutableMapOf<String, String>())
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val logs = request.json().getJSONArray("logs")
                for (i in 0 until logs.length()) logs.getJSONObject(i).let { sent[it.getString("message")] = it.getString("timestamp") }
                return MockResponse()
            }
        }
        val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        // 400 dates, each 86,399,999 ms (one ms short of a day) apart, so date, time and
        // milliseconds all vary. For example, it = 1 gives 1970-01-01T23:59:59.999Z.
        val times = (0 until 400).map { Date(it * 86_399_999L) }
        // The message doubles as the key, for example "at 86399999" mapped to its expected UTC
        // string.
        val expected = times.associate { "at ${it.time}" to iso.format(it) }
        val logger = HttpLogger(context, "device-1")

        val start = CountDownLatch(1)
        // Four threads of 100 entries each wait on one latch and start together, so the logger
        // formats timestamps from several threads at once.
        times.chunked(100).map { chunk ->
            thread {
                start.await()
                chunk.forEach { logger.logWebData(Log.INFO, "test", WebLogData("at ${it.time}", "PlatformLog", timestamp = it)) }
            }
        }.also { start.countDown() }.forEach { it.join() }
        waitFor { sent.keys.containsAll(expected.keys) }

        // Only the 400 test messages are compared, each against its own expected timestamp.
        assertEquals(expected, synchronized(sent) { sent.filterKeys { it in expected } })
    }

    @Test
    fun entriesOlderThanSevenDaysAreDroppedUnsent() {
        val eightDaysAgo = Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8))
        // The row is written straight into the table, dated eight days back, with a minimal
        // payload.
        dao.insertSync(PendingLog("old", """{"common":{},"logs":[{"id":"old"}]}""", eightDaysAgo))

        // Constructing the logger must delete the stale row. No request within 300 ms shows that
        // it was dropped without being sent.
        HttpLogger(context, "device-1")
        waitFor { storedLogs().isEmpty() }

        assertTrue(storedLogs().isEmpty())
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS))
    }

    @Test
    fun releaseTreeDropsDebugAndPassesInfo() {
        val received = mutableListOf<String>()
        val recorder = object : LogStrategy {
            override fun isLoggable(priority: Int) = true
            override fun log(priority: Int, tag: String?, message: String, throwable: Throwable?) {
                synchronized(received) { received.add(message) }
            }
        }
        // Removes every other tree, so the recorder hears only what ReleaseTree passes on.
        Timber.uprootAll()
        Timber.plant(ReleaseTree(listOf(recorder)))

        Timber.d("debug line")
        Timber.i("info line")
        waitFor { synchronized(received) { received.isNotEmpty() } }
        // waitFor returns at the first message, so the extra pause gives a debug line time to show
        // up if it were passed on.
        Thread.sleep(100)

        // The recorder accepts every priority, so dropping the debug line is ReleaseTree's doing.
        assertEquals(listOf("info line"), synchronized(received) { received.toList() })
    }

    @Test
    fun fileLoggerRotatesLargeFilesAndDeletesStaleOnes() {
        val logger = FileLogger(context)
        // Must resolve to the directory FileLogger writes to, or the test would miss its file.
        val dir = context.getExternalFilesDir("logs") ?: File(context.filesDir, "logs")
        dir.mkdirs()
        val log = File(dir, "dalrenia.log")
        // One byte over 5 MiB, so the next write must move the file to .bak and start a new one.
        log.writeBytes(ByteArray(5 * 1024 * 1024 + 1))

        logger.log(Log.INFO, "tag", "after rotation", null)

        assertEquals(5L * 1024 * 1024 + 1, File(dir, "dalrenia.log.bak").length())
        assertTrue(log.readText().endsWith("I/tag: after rotation\n"))

        // Dated 31 days back, so the next write starts the file afresh and drops "after rotation".
        log.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(31))
        logger.log(Log.INFO, "tag", "fresh", null)

        assertFalse(log.readText().contains("after rotation"))
        assertTrue(log.readText().endsWith("I/tag: fresh\n"))
    }
}
