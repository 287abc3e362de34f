/*
 * Receives a broadcast that carries an Intent in the target_intent extra and launches that Intent
 * as an activity. Before launching, it resolves the Intent and refuses any target in this app's
 * own package that is not exported. It then removes the URI permission grant flags, so the started
 * activity receives no URI grants through this path. Any exception is caught and logged rather
 * than thrown out of onReceive.
 */
package dalrenia.dgis.ru.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

import timber.log.Timber

class ChooserActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        try {
            // From API 33 the typed getParcelableExtra overload is used; older releases fall back
            // to the deprecated untyped call.
            val targetIntent: Intent? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(EXTRA_TARGET_INTENT, Intent::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra(EXTRA_TARGET_INTENT)
            }

            if (targetIntent != null) {
                @Suppress("DEPRECATION")
                val activityInfo = context.packageManager.resolveActivity(targetIntent, 0)?.activityInfo
                // Only an activity of this same package that is marked not exported is refused;
                // targets in other packages, or Intents that resolve to nothing, go on to
                // startActivity.
                if (activityInfo != null && activityInfo.packageName == context.packageName && !activityInfo.exported) {
                    Timber.w("ChooserActionReceiver: target activity is not exported: %s", activityInfo.name)
                    return
                }
                // The four grant flags are cleared so that the launched activity cannot obtain URI
                // access through flags set by the broadcast's sender.
                targetIntent.removeFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                        Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                        Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
                )
                context.startActivity(targetIntent)
                Timber.d("ChooserActionReceiver: started activity with intent: %s", targetIntent)
            } else {
                Timber.w("ChooserActionReceiver: no target intent found")
            }
        } catch (e: Exception) {
            Timber.e(e, "ChooserActionReceiver: error starting activity")
        }
    }

    companion object {
        const val EXTRA_TARGET_INTENT = "target_intent"
    }
}
