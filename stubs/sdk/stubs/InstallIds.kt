// Stand-in helper shared by the vendor SDK stand-ins in stubs/: ids and tokens made once per
// install and kept in SharedPreferences, as the real SDKs keep theirs.
package stubs

import android.content.Context
import java.util.UUID

object InstallIds {
    private const val PREFS_NAME = "vendor_sdk_stubs"

    /** The value kept under [key], made as a random UUID on first use. */
    fun get(context: Context, key: String): String {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getString(key, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(key, it).apply()
        }
    }

    fun put(context: Context, key: String, value: String) {
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString(key, value).apply()
    }

    /** The running application, which the Firebase stand-ins use as the real SDK uses its own. */
    fun application(): Context =
        Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context
}
