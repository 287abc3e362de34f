/*
 * Keeps an optional base URL override in memory and copies it to private shared preferences so it
 * survives restarts. Call init first: before that, setting a URL changes only memory, and reads
 * fall back to the default.
 */
package dalrenia.dgis.ru.utils

import android.content.Context
import android.content.SharedPreferences

object DebugConfig {
    private const val PREFS_NAME = "debug_config"
    private const val KEY_TEMPORARY_BASE_URL = "temporary_base_url"
    
    private var sharedPreferences: SharedPreferences? = null
    private var temporaryBaseUrl: String? = null
    
    fun init(context: Context) {
        sharedPreferences = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Loads any saved override; if the key is missing, the default stays in effect.
        temporaryBaseUrl = sharedPreferences?.getString(KEY_TEMPORARY_BASE_URL, null)
    }
    
    /**
     * The temporary base URL while one is set, else the default.
     */
    val baseUrl: String get() = temporaryBaseUrl ?: "https://app.example"
    
    fun setTemporaryBaseUrl(url: String?) {
        temporaryBaseUrl = url
        // Passing null removes the stored key, so clearing also persists; apply writes
        // asynchronously.
        sharedPreferences?.edit()?.putString(KEY_TEMPORARY_BASE_URL, url)?.apply()
    }
    
    fun clearTemporaryBaseUrl() {
        setTemporaryBaseUrl(null)
    }
    
    fun hasCustomBaseUrl(): Boolean {
        // Checks only the in-memory value, which matches the stored one after init.
        return temporaryBaseUrl != null
    }
}
