// Stand-in for AppsFlyer's OAID client (the OAID comes from a phone vendor's service): the id is
// made once per install and kept; tracking is not limited.
package com.appsflyer.oaid

import android.content.Context
import stubs.InstallIds

class OaidClient(private val context: Context) {

    fun fetch(): Info? = Info(InstallIds.get(context, "oaid"), false)

    class Info(val id: String, val lat: Boolean)
}
