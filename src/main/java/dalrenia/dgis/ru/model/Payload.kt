/*
 * Describes a single JSON payload as one flat Gson model. It gathers the keys used by many message
 * kinds into one class: device and tracker identifiers, permissions, theme, payment invoice
 * fields, file data, page details and path lists. Nested objects are parsed into their own model
 * types, such as Permissions.
 */
package dalrenia.dgis.ru.model

import com.google.gson.annotations.SerializedName

data class Payload(
    @SerializedName("availableFeatures") val availableFeatures: List<String>? = null,
    @SerializedName("deviceId") val deviceId: String? = null,
    @SerializedName("myTracker") val myTracker: MyTrackerData? = null,
    @SerializedName("appsFlyer") val appsFlyer: AppsFlyerData? = null,
    @SerializedName("mindbox") val mindbox: MindboxData? = null,
    @SerializedName("permissions") val permissions: Permissions? = null,
    @SerializedName("theme") val theme: String? = null,
    @SerializedName("token") val token: String? = null,
    @SerializedName("message") val message: String? = null,
    @SerializedName("data") val data: String? = null,
    @SerializedName("fileName") val fileName: String? = null,
    @SerializedName("userId") val userId: String? = null,
    @SerializedName("supported") val supported: Boolean? = null,
    @SerializedName("merchantLogin") val merchantLogin: String? = null,
    @SerializedName("bankInvoiceId") val bankInvoiceId: String? = null,
    @SerializedName("language") val language: String? = null,
    @SerializedName("orderNumber") val orderNumber: String? = null,
    @SerializedName("result") val result: String? = null,
    @SerializedName("description") val description: String? = null,
    @SerializedName("url") val url: String? = null,
    @SerializedName("type") val type: String? = null,
    @SerializedName("style") val style: String? = null,
    @SerializedName("kind") val kind: String? = null,
    @SerializedName("gaid") val gaid: String? = null,
    @SerializedName("oaid") val oaid: String? = null,
    @SerializedName("android_sys_info") val androidSysInfo: AndroidSysInfo? = null,
    @SerializedName("capturedAt") val capturedAt: String? = null,
    @SerializedName("page") val page: String? = null,
    @SerializedName("title") val title: String? = null,
    @SerializedName("variant") val variant: String? = null,
    @SerializedName("allowDalreniaPaths") val allowDalreniaPaths: List<String>? = null,
)
