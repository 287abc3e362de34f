// Stand-in for the AppsFlyer SDK (its work is AppsFlyer's cloud service): the AppsFlyer UID is
// made once per install and kept, and the uninstall-tracking token is kept on the device.
package com.appsflyer

import android.content.Context
import stubs.InstallIds

class AppsFlyerLib private constructor() {

    /** The last token given to [updateServerUninstallToken]. */
    var uninstallToken: String? = null
        private set

    fun getAppsFlyerUID(context: Context): String = InstallIds.get(context, "appsflyer_uid")

    fun updateServerUninstallToken(context: Context, token: String) {
        uninstallToken = token
        InstallIds.put(context, "appsflyer_uninstall_token", token)
    }

    companion object {
        private val instance = AppsFlyerLib()

        @JvmStatic
        fun getInstance(): AppsFlyerLib = instance
    }
}
