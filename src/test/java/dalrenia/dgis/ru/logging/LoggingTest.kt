package dalrenia.dgis.ru.logging

import android.content.Context
import android.util.Log
import androidx.room.Room
import dalrenia.dgis.ru.logging.data.LogDatabase
import dalrenia.dgis.ru.logging.data.PendingLog
import dalrenia.dgis.ru.testing.AppTestSupport
import java.io.File
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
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

@RunWith(RobolectricTestRunner::class)
class LoggingTest : AppTestSupport() {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val dao by lazy {
        Room.databaseBuilder(context, LogDatabase::class.java, "logs-db").allowMainThreadQueries().build().logDao()
    }

    private fun pageLoad(url: String) = WebLogData(
        message = "Старт загрузки страницы",
        type = "PageLoadStart",
        source = "webView",
        data = mapOf("url" to url)
    )

    private fun storedLogs() = runBlocking { dao.getLogsAfter(Date(0)) }

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5_000
        while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(20)
    }

    private fun RecordedRequest.json() = JSONObject(body.readUtf8())

    @Test
    fun pageLoadLogReachesTheBackendFromThePlantedTree() {
        Timber.logForWeb(data = pageLoad("https://app.example/catalog"))

        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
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
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(MockResponse().setResponseCode(500))
        val logger = HttpLogger(context, "device-1")
        logger.logWebData(Log.INFO, "test", pageLoad("https://app.example/a"))
        logger.logWebData(Log.INFO, "test", pageLoad("https://app.example/b"))
        server.takeRequest(5, TimeUnit.SECONDS)
        server.takeRequest(5, TimeUnit.SECONDS)
        waitFor { storedLogs().size == 2 }
        assertEquals(2, storedLogs().size)

        server.enqueue(MockResponse().setResponseCode(503))
        HttpLogger(context, "device-1")
        val failedBatch = server.takeRequest(5, TimeUnit.SECONDS)!!.json()
        assertEquals(2, failedBatch.getJSONArray("logs").length())
        Thread.sleep(200)
        assertEquals(2, storedLogs().size)

        server.enqueue(MockResponse().setResponseCode(200))
        HttpLogger(context, "device-1")
        val batch = server.takeRequest(5, TimeUnit.SECONDS)!!.json()
        val urls = (0 until 2).map { batch.getJSONArray("logs").getJSONObject(it).getJSONObject("data").getString("url") }
        assertEquals(setOf("https://app.example/a", "https://app.example/b"), urls.toSet())
        waitFor { storedLogs().isEmpty() }
        assertTrue(storedLogs().isEmpty())
    }

    @Test
    fun entriesOlderThanSevenDaysAreDroppedUnsent() {
        val eightDaysAgo = Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8))
        dao.insertSync(PendingLog("old", """{"common":{},"logs":[{"id":"old"}]}""", eightDaysAgo))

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
        Timber.uprootAll()
        Timber.plant(ReleaseTree(listOf(recorder)))

        Timber.d("debug line")
        Timber.i("info line")
        waitFor { synchronized(received) { received.isNotEmpty() } }
        Thread.sleep(100)

        assertEquals(listOf("info line"), synchronized(received) { received.toList() })
    }

    @Test
    fun fileLoggerRotatesLargeFilesAndDeletesStaleOnes() {
        val logger = FileLogger(context)
        val dir = context.getExternalFilesDir("logs") ?: File(context.filesDir, "logs")
        dir.mkdirs()
        val log = File(dir, "dalrenia.log")
        log.writeBytes(ByteArray(5 * 1024 * 1024 + 1))

        logger.log(Log.INFO, "tag", "after rotation", null)

        assertEquals(5L * 1024 * 1024 + 1, File(dir, "dalrenia.log.bak").length())
        assertTrue(log.readText().endsWith("I/tag: after rotation\n"))

        log.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(31))
        logger.log(Log.INFO, "tag", "fresh", null)

        assertFalse(log.readText().contains("after rotation"))
        assertTrue(log.readText().endsWith("I/tag: fresh\n"))
    }
}
