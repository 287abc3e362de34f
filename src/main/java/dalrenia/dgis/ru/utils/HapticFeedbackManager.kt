/*
 * Turns requests named by type, style and kind strings into Android vibration effects and plays
 * them, reporting the outcome as a HapticResult instead of throwing. The vibrator is looked up
 * once at construction. Whether it has hardware, and whether the device maker is in a fixed list,
 * are also cached then, and every later call reads these values. performHapticFeedback maps the
 * type to one of the create* builders, which prefer predefined effects on Android Q and later and
 * otherwise fall back to fixed one-shots or waveforms. performSplashHaptic plays its own startup
 * pattern, in an amplitude-aware, plain or pre-O legacy form depending on what the device
 * supports.
 */
package dalrenia.dgis.ru.utils

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import timber.log.Timber

class HapticFeedbackManager(context: Context) {

    /**
     * Null when the system service is absent or the lookup threw; the playing methods then return
     * early or report NO_VIBRATOR.
     */
    private val vibrator: Vibrator? = obtainVibrator(context)

    /**
     * False when vibrator is null, since null == true is false.
     */
    private val hasVibrator: Boolean = vibrator?.hasVibrator() == true

    /**
     * When true, light impact, selection and success skip predefined effects and use their
     * one-shot or waveform fallbacks.
     */
    private val isUnreliableTick: Boolean = isUnreliableTickManufacturer()

    private fun obtainVibrator(context: Context): Vibrator? {
        return try {
            // From S on, the default vibrator comes from VibratorManager, and earlier versions use
            // the deprecated VIBRATOR_SERVICE. The as? casts give null rather than throwing on an
            // unexpected service type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val manager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
                manager?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            }
        } catch (e: Exception) {
            Timber.e(e, "HapticFeedbackManager: Failed to obtain vibrator")
            null
        }
    }

    /**
     * Substring match on the lowercased manufacturer or brand, so a match on either field is
     * enough.
     */
    private fun isUnreliableTickManufacturer(): Boolean {
        val manufacturer = Build.MANUFACTURER.lowercase()
        val brand = Build.BRAND.lowercase()
        return UNRELIABLE_TICK_MANUFACTURERS.any { prefix ->
            manufacturer.contains(prefix) || brand.contains(prefix)
        }
    }

    /**
     * Error carries a fixed code string plus a message for the caller.
     */
    sealed class HapticResult {
        object Success : HapticResult()
        data class Error(val code: String, val message: String) : HapticResult()
    }

    /**
     * Checks run in order: OS below O, missing vibrator, then no hardware, and each returns an
     * Error before any effect is built. style is read only for impact and kind only for
     * notification. An unknown type returns INVALID_TYPE straight out of the when. An unknown
     * style or kind makes the builder throw IllegalArgumentException, which becomes INVALID_PARAM;
     * for example, type "impact" with style "soft" gives INVALID_PARAM with "Invalid style: soft".
     */
    fun performHapticFeedback(type: String?, style: String? = null, kind: String? = null): HapticResult {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return HapticResult.Error("UNSUPPORTED_VERSION", "Requires Android O+")
        }

        val vib = vibrator ?: return HapticResult.Error("NO_VIBRATOR", "No vibrator available")

        if (!hasVibrator) return HapticResult.Error("NO_VIBRATOR", "No vibrator available")

        val effect = try {
            when (type) {
                "impact" -> createImpactEffect(style)
                "notification" -> createNotificationEffect(kind)
                "selection" -> createSelectionEffect()
                else -> return HapticResult.Error("INVALID_TYPE", "Invalid type: $type")
            }
        } catch (e: IllegalArgumentException) {
            return HapticResult.Error("INVALID_PARAM", e.message ?: "Invalid parameter")
        }

        // Exceptions from vibrate are logged and returned as VIBRATION_FAILED, so playback never
        // throws to the caller.
        return try {
            vib.vibrate(effect)
            HapticResult.Success
        } catch (e: Exception) {
            Timber.e(e, "Vibration failed")
            HapticResult.Error("VIBRATION_FAILED", e.message ?: "Failed")
        }
    }

    private fun createImpactEffect(style: String?): VibrationEffect = when (style) {
        "light" -> createLightImpact()
        "medium" -> createMediumImpact()
        "heavy" -> createHeavyImpact()
        else -> throw IllegalArgumentException("Invalid style: $style")
    }

    /**
     * Uses EFFECT_TICK on Q+ unless the maker is listed; otherwise a 20 ms one-shot at amplitude
     * 80 on the 1..255 scale.
     */
    private fun createLightImpact(): VibrationEffect {
        if (!isUnreliableTick && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK)
        }
        return createOneShot(20, 80)
    }

    /**
     * Unlike light impact, this ignores isUnreliableTick; the pre-Q fallback is 30 ms at amplitude
     * 150.
     */
    private fun createMediumImpact(): VibrationEffect {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK)
        }
        return createOneShot(30, 150)
    }

    /**
     * The pre-Q fallback is 50 ms at full amplitude 255; warning notifications reuse this effect.
     */
    private fun createHeavyImpact(): VibrationEffect {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return VibrationEffect.createPredefined(VibrationEffect.EFFECT_HEAVY_CLICK)
        }
        return createOneShot(50, 255)
    }

    /**
     * Same as light impact, including its manufacturer fallback.
     */
    private fun createSelectionEffect(): VibrationEffect {
        return createLightImpact()
    }

    private fun createNotificationEffect(kind: String?): VibrationEffect = when (kind) {
        "success" -> createSuccessNotification()
        "warning" -> createWarningNotification()
        "error" -> createErrorNotification()
        else -> throw IllegalArgumentException("Invalid kind: $kind")
    }

    /**
     * Fallback waveform: wait 0 ms, buzz 30, pause 80, buzz 30; repeat -1 plays it once.
     */
    private fun createSuccessNotification(): VibrationEffect {
        if (!isUnreliableTick && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return VibrationEffect.createPredefined(VibrationEffect.EFFECT_DOUBLE_CLICK)
        }
        return createWaveform(longArrayOf(0, 30, 80, 30), -1)
    }

    private fun createWarningNotification(): VibrationEffect {
        return createHeavyImpact()
    }

    /**
     * A waveform on every version: buzz 50, pause 50, buzz 100, played once.
     */
    private fun createErrorNotification(): VibrationEffect {
        return createWaveform(longArrayOf(0, 50, 50, 100), -1)
    }

    /**
     * Returns nothing and only logs failures. Below O it uses the deprecated long-array vibrate
     * instead of VibrationEffect.
     */
    fun performSplashHaptic() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            performSplashHapticLegacy()
            return
        }
        val vib = vibrator ?: return
        if (!hasVibrator) {
            return
        }
        // Timings and amplitudes pair by index, so the entries with amplitude 0 are silent: the
        // first 200 ms and the 100 ms at index 3.
        val effect = if (vib.hasAmplitudeControl()) {
            VibrationEffect.createWaveform(
                longArrayOf(200, 60, 40, 100, 20, 80, 200),
                intArrayOf(0, 35, 90, 0, 110, 55, 25),
                -1,
            )
        } else {
            // Without amplitude control, timings alternate off and on starting with off: 200 ms
            // wait, 40 ms buzz, 100 ms wait, 60 ms buzz.
            VibrationEffect.createWaveform(
                longArrayOf(200, 40, 100, 60),
                -1,
            )
        }
        try {
            vib.vibrate(effect)
        } catch (e: Exception) {
            Timber.e(e, "HapticFeedbackManager: splash haptic failed")
        }
    }

    @Suppress("DEPRECATION")
    private fun performSplashHapticLegacy() {
        val vib = vibrator ?: return
        if (!hasVibrator) {
            return
        }
        try {
            // Pattern alternates off and on: 200 off, 30 on, 100 off, 20 on; -1 means no repeat.
            vib.vibrate(longArrayOf(200, 30, 100, 20), -1)
        } catch (e: Exception) {
            Timber.e(e, "HapticFeedbackManager: splash haptic legacy failed")
        }
    }

    private fun createOneShot(milliseconds: Long, amplitude: Int): VibrationEffect {
        return VibrationEffect.createOneShot(milliseconds, amplitude)
    }

    private fun createWaveform(timings: LongArray, repeat: Int): VibrationEffect {
        return VibrationEffect.createWaveform(timings, repeat)
    }

    /**
     * True only when hardware and OS level would pass performHapticFeedback's first checks;
     * hasVibrator already covers a null vibrator.
     */
    fun isAvailable(): Boolean = hasVibrator && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

    companion object {

        /**
         * Lowercase substrings matched against Build.MANUFACTURER and Build.BRAND.
         */
        private val UNRELIABLE_TICK_MANUFACTURERS = setOf(
            "xiaomi",
            "redmi",
            "poco",
        )
    }
}
