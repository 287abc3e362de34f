/*
 * Watches the system battery-saver flag and reports only real on/off transitions to a callback
 * supplied by the caller. startMonitoring records the current state, then registers a broadcast
 * receiver on the application context that compares each power-save broadcast with that recorded
 * value. stopMonitoring unregisters the receiver. Only one receiver is active at a time, because
 * starting again first stops the previous one.
 */
package dalrenia.dgis.ru.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.PowerManager
import dalrenia.dgis.ru.model.PowerInfo
import timber.log.Timber

class PowerSaveModeMonitor(
    context: Context
) {

    /**
     * The application context ties the receiver to the application rather than to any Activity, so
     * it stays registered until stopMonitoring.
     */
    private val appContext = context.applicationContext
    private val powerManager = appContext.getSystemService(Context.POWER_SERVICE) as PowerManager
    private var powerSaveReceiver: BroadcastReceiver? = null
    /**
     * Holds the value seen at start or last reported, and is null before the first
     * startMonitoring.
     */
    private var lastPowerSaveModeEnabled: Boolean? = null

    fun getCurrentState(): PowerInfo {
        val saveModeEnabled = powerManager.isPowerSaveMode
        return PowerInfo(saveModeEnabled)
    }

    fun startMonitoring(onPowerSaveModeChanged: (PowerInfo) -> Unit) {
        stopMonitoring()

        // Seeding with the current state drops any broadcast that arrives without an actual
        // change, for example when the saver is still off, rather than forwarding it.
        lastPowerSaveModeEnabled = getCurrentState().saveModeEnabled

        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent?.action != PowerManager.ACTION_POWER_SAVE_MODE_CHANGED) return

                val newState = getCurrentState()
                if (newState.saveModeEnabled == lastPowerSaveModeEnabled) return

                lastPowerSaveModeEnabled = newState.saveModeEnabled
                Timber.d("PowerSaveModeMonitor: power save mode changed → %s", newState.saveModeEnabled)
                onPowerSaveModeChanged(newState)
            }
        }.also {
            powerSaveReceiver = it
        }

        try {
            val filter = IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                appContext.registerReceiver(receiver, filter)
            }
            Timber.d("PowerSaveModeMonitor: monitoring started")
        } catch (e: Exception) {
            Timber.e(e, "PowerSaveModeMonitor: failed to register receiver")
            // Cleared so that stopMonitoring does not try to unregister a receiver the system
            // never accepted.
            powerSaveReceiver = null
        }
    }

    fun stopMonitoring() {
        val receiver = powerSaveReceiver ?: return
        try {
            appContext.unregisterReceiver(receiver)
            Timber.d("PowerSaveModeMonitor: monitoring stopped")
        } catch (e: Exception) {
            Timber.e(e, "PowerSaveModeMonitor: failed to unregister receiver")
        } finally {
            // Cleared even if unregistering threw, so later calls return early and do nothing.
            powerSaveReceiver = null
        }
    }
}
