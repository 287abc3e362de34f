// Stand-in for Google Play services' advertising id client: the id is made once per install and
// kept; tracking is not limited.
package com.google.android.gms.ads.identifier

import android.content.Context
import stubs.InstallIds

class AdvertisingIdClient {

    class Info(val id: String?, val isLimitAdTrackingEnabled: Boolean)

    companion object {
        @JvmStatic
        fun getAdvertisingIdInfo(context: Context): Info = Info(InstallIds.get(context, "gaid"), false)
    }
}
