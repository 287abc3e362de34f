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
    private val pushServer = MockWebServer()

    @Before
    fun buildPushClientFirstWithTheLocalServer() {
        pushServer.start()
        // RetrofitClient keeps the first base URL it is built with, for the whole process.
        RetrofitClient::class.java.getDeclaredField("retrofit").apply { isAccessible = true }.set(RetrofitClient, null)
        RetrofitClient.getClient(pushServer.url("/").toString())
    }

    @After
    fun stopPushServer() = pushServer.shutdown()

    private fun register(authToken: String?) {
        val job = CoroutineScope(Dispatchers.Main).launch {
            PushRegistratorService(FirebaseClient()).registerPush(authToken)
        }
        settle { job.isCompleted }
    }

    private fun nextRequest(): RecordedRequest? {
        var request: RecordedRequest? = null
        settle { pushServer.takeRequest(10, TimeUnit.MILLISECONDS)?.also { request = it } != null }
        return request
    }

    @Test
    fun registrationWithAuthTokenSendsOnePut() {
        register("auth-1")

        val put = nextRequest()!!
        val id = put.path!!.removePrefix("/1.0/devices/")
        assertEquals("PUT", put.method)
        assertEquals("auth-1", put.getHeader("auth-token"))
        assertEquals("dalrenia-android", put.getHeader("client-id"))
        assertEquals(id, put.getHeader("appInstanceId"))
        val body = JSONObject(put.body.readUtf8())
        for (key in listOf("token", "model", "timezone", "locale", "app_version")) {
            assertTrue(key, body.getString(key).isNotEmpty())
        }
        assertEquals("android", body.getString("platform"))
        assertNull(nextRequest())
    }

    @Test
    fun registrationWithoutTokenDeletesThenPutsAndStopsAfterATransportFailure() {
        pushServer.enqueue(MockResponse().setResponseCode(404))
        register("")
        val delete = nextRequest()!!
        val put = nextRequest()!!
        assertEquals("DELETE", delete.method)
        assertEquals("PUT", put.method)
        assertEquals(delete.path, put.path)
        assertNull(put.getHeader("auth-token"))

        pushServer.enqueue(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START))
        register(null)
        assertEquals("DELETE", nextRequest()!!.method)
        assertNull(nextRequest())
    }

    private fun deliver(vararg extras: Pair<String, String>, action: String = "com.google.firebase.MESSAGING_EVENT") {
        val intent = Intent(action).apply { extras.forEach { (key, value) -> putExtra(key, value) } }
        Robolectric.buildService(FirebasePushService::class.java, intent).create().startCommand(0, 1)
    }

    private fun notifications() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun pushMessageShowsANotificationThatOpensItsUrl() {
        deliver("url" to "https://app.example/promo", "gcm.notification.title" to "Скидки", "gcm.notification.body" to "Только сегодня")
        deliver("openl_url" to "https://app.example/fallback", "title" to "Второе", "uniqueKey" to "k2")
        deliver("af-uinstall-tracking" to "1", "title" to "Скрытое")

        val shown = notifications()
        assertEquals(2, shown.size)
        val taps = shown.map { shadowOf(it.contentIntent).savedIntent }
        assertTrue(taps.all { it.component?.className == MainActivity::class.java.name && it.action == Intent.ACTION_VIEW })
        assertEquals(
            setOf("https://app.example/promo", "https://app.example/fallback"),
            taps.map { it.dataString }.toSet()
        )
        assertEquals("Скидки", shown.single { it.contentIntent.let { p -> shadowOf(p).savedIntent.dataString!!.endsWith("promo") } }
            .extras.getString("android.title"))
    }

    @Test
    fun newTokenGoesToAppsFlyerAndMindbox() {
        deliver("token" to "fcm-token-2", action = "com.google.firebase.messaging.NEW_TOKEN")

        assertEquals("fcm-token-2", AppsFlyerLib.getInstance().uninstallToken)
        assertEquals("fcm-token-2", Mindbox.pushToken)
    }
}
