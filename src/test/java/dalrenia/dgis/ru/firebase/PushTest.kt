/*
 * Tests push registration against a second MockWebServer, and FirebasePushService's handling of
 * messages and new tokens. Before each test, RetrofitClient's cached retrofit field is reset
 * through reflection, so getClient builds against this test's server. The OkHttpClient behind that
 * client is kept so register can wait until its dispatcher has nothing running or queued.
 * answerPushServer chooses replies by HTTP method. register runs registerPush in a main-dispatcher
 * coroutine and drains every request the server got. deliver starts the service with an intent
 * shaped like a Firebase event.
 */
package dalrenia.dgis.ru.firebase

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import cloud.mindbox.mobile_sdk.Mindbox
import com.appsflyer.AppsFlyerLib
import dalrenia.dgis.ru.testing.AppTestSupport
import dalrenia.dgis.ru.ui.MainActivity
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest : AppTestSupport() {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Kept apart from AppTestSupport's server, so push requests never mix with the requests
     * recorded there.
     */
    private val pushServer = MockWebServer()

    private lateinit var pushClient: OkHttpClient

    @Before
    fun buildPushClientFirstWithTheLocalServer() {
        // The server must be started before url() is asked for.
        pushServer.start()
        // RetrofitClient keeps the first base URL it is built with, for the whole process.
        RetrofitClient::class.java.getDeclaredField("retrofit").apply { isAccessible = true }.set(RetrofitClient, null)
        // The cast exposes the OkHttp dispatcher whose running and queued counts register polls.
        pushClient = RetrofitClient.getClient(pushServer.url("/").toString()).callFactory() as OkHttpClient
    }

    @After
    fun stopPushServer() = pushServer.shutdown()

    /** The push server answers each DELETE with [delete] and every other request with an empty JSON object. */
    private fun answerPushServer(delete: MockResponse = MockResponse().setBody("{}")) {
        // A later call replaces the dispatcher, which lets one test change the DELETE reply
        // between two registrations.
        pushServer.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.method == "DELETE") delete else MockResponse().setBody("{}")
        }
    }

    /**
     * Registers, waits until the push client has no call left (a call that a callback starts is
     * queued before the call that ran it ends) and returns the requests the push server received.
     */
    private fun register(authToken: String?): List<RecordedRequest> {
        // Robolectric keeps the main looper paused, so this coroutine only makes progress while
        // settle idles the looper.
        val job = CoroutineScope(Dispatchers.Main).launch {
            PushRegistratorService(FirebaseClient()).registerPush(authToken)
        }
        // The wait stops once the job is complete and running plus queued calls is 0. Otherwise it
        // idles every 20 ms for up to 30 s.
        settle(30_000) { job.isCompleted && pushClient.dispatcher.run { runningCallsCount() + queuedCallsCount() } == 0 }
        // A zero timeout makes takeRequest return null as soon as no request is waiting. That ends
        // the sequence, so the list holds every request in arrival order.
        return generateSequence { pushServer.takeRequest(0, TimeUnit.MILLISECONDS) }.toList()
    }

    @Test
    fun registrationWithAuthTokenSendsOnePut() {
        answerPushServer()

        // single fails if registration sends anything besides one request, such as a DELETE first.
        val put = register("auth-1").single()
        // The device id is the path segment after the prefix, and it must equal the appInstanceId
        // header.
        val id = put.path!!.removePrefix("/1.0/devices/")
        assertEquals("PUT", put.method)
        assertEquals("auth-1", put.getHeader("auth-token"))
        assertEquals("dalrenia-android", put.getHeader("client-id"))
        assertEquals(id, put.getHeader("appInstanceId"))
        val body = JSONObject(put.body.readUtf8())
        // getString throws on a missing key, so each field must be present as well as non-empty.
        for (key in listOf("token", "model", "timezone", "locale", "app_version")) {
            assertTrue(key, body.getString(key).isNotEmpty())
        }
        assertEquals("android", body.getString("platform"))
    }

    @Test
    fun registrationWithoutTokenDeletesThenPutsAndStopsAfterATransportFailure() {
        // The DELETE is answered with 404, and registration still goes on to the PUT.
        answerPushServer(MockResponse().setResponseCode(404))
        // An empty token is handled like no token: a DELETE, then a PUT to the same path with no
        // auth-token header. Destructuring throws if fewer than two requests arrive.
        val (delete, put) = register("")
        assertEquals("DELETE", delete.method)
        assertEquals("PUT", put.method)
        assertEquals(delete.path, put.path)
        assertNull(put.getHeader("auth-token"))

        // The connection drops once the DELETE is read, however often the client tries it again.
        answerPushServer(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST))
        // With a null token and the DELETE failing at the transport level, no PUT follows. Only
        // DELETEs reach the server, and distinct allows for any retries.
        val afterFailure = register(null)
        assertTrue(afterFailure.isNotEmpty())
        assertEquals(listOf("DELETE"), afterFailure.map { it.method }.distinct())
    }

    private fun deliver(vararg extras: Pair<String, String>, action: String = "com.google.firebase.MESSAGING_EVENT") {
        val intent = Intent(action).apply { extras.forEach { (key, value) -> putExtra(key, value) } }
        // Builds the service, calls create, then delivers the intent through startCommand with
        // flags 0 and start id 1.
        Robolectric.buildService(FirebasePushService::class.java, intent).create().startCommand(0, 1)
    }

    /**
     * The Robolectric shadow lists every notification posted so far.
     */
    private fun notifications() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun pushMessageShowsANotificationThatOpensItsUrl() {
        // The three messages cover three cases. The first carries a URL plus notification title
        // and body keys. The second carries the alternative URL key with a plain title and
        // uniqueKey. The third carries the uninstall-tracking key and is expected to show nothing.
        deliver("url" to "https://app.example/promo", "gcm.notification.title" to "Скидки", "gcm.notification.body" to "Только сегодня")
        deliver("openl_url" to "https://app.example/fallback", "title" to "Второе", "uniqueKey" to "k2")
        deliver("af-uinstall-tracking" to "1", "title" to "Скрытое")

        val shown = notifications()
        // Two notifications show that the tracking message was suppressed.
        assertEquals(2, shown.size)
        // savedIntent is the Intent wrapped by each notification's PendingIntent.
        val taps = shown.map { shadowOf(it.contentIntent).savedIntent }
        assertTrue(taps.all { it.component?.className == MainActivity::class.java.name && it.action == Intent.ACTION_VIEW })
        assertEquals(
            setOf("https://app.example/promo", "https://app.example/fallback"),
            taps.map { it.dataString }.toSet()
        )
        // The notification that opens the promo URL must take its title from the
        // gcm.notification.title extra.
        assertEquals("Скидки", shown.single { it.contentIntent.let { p -> shadowOf(p).savedIntent.dataString!!.endsWith("promo") } }
            .extras.getString("android.title"))
    }

    @Test
    fun newTokenGoesToAppsFlyerAndMindbox() {
        // Uses the NEW_TOKEN action with the token as the token extra.
        deliver("token" to "fcm-token-2", action = "com.google.firebase.messaging.NEW_TOKEN")

        // Both the AppsFlyer and Mindbox singletons must now hold the same token.
        assertEquals("fcm-token-2", AppsFlyerLib.getInstance().uninstallToken)
        assertEquals("fcm-token-2", Mindbox.pushToken)
    }
}
