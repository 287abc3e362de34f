/*
 * Reports screenshots of an Activity through the Android 14 screen-capture callback and passes
 * each detection to a lambda supplied by the caller. The Activity is found by unwrapping the given
 * Context. The registered Activity and callback are stored together so stopMonitoring can remove
 * exactly what startMonitoring added. Starting again first stops any earlier registration, and on
 * older Android versions or when no Activity is found, starting only logs.
 */
package dalrenia.dgis.ru.utils

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import androidx.core.content.ContextCompat
import timber.log.Timber

class ScreenshotMonitor(private val context: Context) {

    private var screenCaptureCallback: Activity.ScreenCaptureCallback? = null
    private var registeredActivity: Activity? = null

    /**
     * True only on API 34+ and when the Context unwraps to an Activity, which are the same two
     * checks startMonitoring makes.
     */
    fun isSupported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && findActivity(context) != null

    fun startMonitoring(onScreenshotDetected: () -> Unit) {
        stopMonitoring()

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            Timber.d("ScreenshotMonitor: screen capture callback is not supported on this Android version")
            return
        }

        val activity = findActivity(context)
        if (activity == null) {
            Timber.w("ScreenshotMonitor: failed to find Activity for screen capture callback registration")
            return
        }

        val callback = Activity.ScreenCaptureCallback {
            Timber.i("ScreenshotMonitor: screenshot detected")
            onScreenshotDetected()
        }

        try {
            // The main executor makes the callback, and so onScreenshotDetected, run on the main
            // thread.
            activity.registerScreenCaptureCallback(ContextCompat.getMainExecutor(activity), callback)
            // These fields are set only after registration succeeds; registeredActivity keeps the
            // Activity referenced until stopMonitoring clears it.
            registeredActivity = activity
            screenCaptureCallback = callback
            Timber.d("ScreenshotMonitor: monitoring started")
        } catch (e: Exception) {
            Timber.e(e, "ScreenshotMonitor: failed to register screen capture callback")
            registeredActivity = null
            screenCaptureCallback = null
        }
    }

    fun stopMonitoring() {
        val activity = registeredActivity
        val callback = screenCaptureCallback

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && activity != null && callback != null) {
            try {
                activity.unregisterScreenCaptureCallback(callback)
                Timber.d("ScreenshotMonitor: monitoring stopped")
            } catch (e: Exception) {
                Timber.e(e, "ScreenshotMonitor: failed to unregister screen capture callback")
            }
        }

        // Reset in every case, so a failed unregister leaves no stale state behind.
        registeredActivity = null
        screenCaptureCallback = null
    }

    private fun findActivity(context: Context): Activity? {
        var currentContext: Context = context
        // Follows baseContext links until an Activity appears. An Application context ends at a
        // base that is not a ContextWrapper, so the result is null.
        while (currentContext is ContextWrapper) {
            if (currentContext is Activity) return currentContext
            currentContext = currentContext.baseContext
        }
        return null
    }
}
