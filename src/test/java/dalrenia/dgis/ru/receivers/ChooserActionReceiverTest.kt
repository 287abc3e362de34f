/*
 * ChooserActionReceiver starts the Intent passed in EXTRA_TARGET_INTENT. The test checks that it
 * starts an outside link but will not start one of the app's own unexported activities.
 */
package dalrenia.dgis.ru.receivers

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import dalrenia.dgis.ru.testing.AppTestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChooserActionReceiverTest : AppTestSupport() {
    private val app = RuntimeEnvironment.getApplication()

    private fun receive(target: Intent) = ChooserActionReceiver().onReceive(
        app,
        Intent().putExtra(ChooserActionReceiver.EXTRA_TARGET_INTENT, target)
    )

    @Test
    fun startsTheTargetButNotAHiddenActivityOfTheApp() {
        val hidden = ComponentName(app, "dalrenia.dgis.ru.Hidden")
        // Registers the component in the shadow PackageManager and marks it unexported.
        shadowOf(app.packageManager).addActivityIfNotPresent(hidden).exported = false

        // NEW_TASK is set because the start comes from the application context, not an activity.
        receive(Intent(Intent.ACTION_VIEW, Uri.parse("https://partner.example")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        assertEquals("https://partner.example", shadowOf(app).nextStartedActivity.dataString)

        receive(Intent().setComponent(hidden).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        // A null result means no activity was started for the hidden target.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
