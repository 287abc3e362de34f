package dalrenia.dgis.ru.utils

import android.content.Context
import android.content.SharedPreferences

object DebugConfig {
    private const val PREFS_NAME = "debug_config"
    private const val KEY_TEMPORARY_BASE_URL = "temporary_base_url"
    
    private var sharedPreferences: SharedPreferences? = null
    private var temporaryBaseUrl: String? = null
    
    fun init(context: Context) {
        // Пустая реализация
    }
    
    /**
     * The base URL is constant, which matches hasCustomBaseUrl always reporting false.
     */
    fun getBaseUrl(): String = "https://app.example"
    
    fun setTemporaryBaseUrl(url: String?) {
    }
    
    fun clearTemporaryBaseUrl() {
        // Пустая реализация
    }
    
    fun hasCustomBaseUrl(): Boolean {
        return false
    }
}
