/*
 * Forwards each SPaySdkProvider call unchanged to the instance returned by
 * SPaySdkApp.getInstance(), fetching that instance on every call instead of keeping a reference.
 */
package dalrenia.dgis.ru.sdk

import android.content.Context

import spay.sdk.SPaySdkApp
import spay.sdk.api.SPayMethod
import spay.sdk.api.SPaySdkInitConfig
import spay.sdk.api.SdkReadyCheckResult
import spay.sdk.api.model.SPaymentRequest

/**
 * Default implementation that delegates directly to the SPaySdkApp singleton.
 */
internal class DefaultSPaySdkProvider : SPaySdkProvider {

    override fun initialize(context: Context, config: SPaySdkInitConfig) {
        SPaySdkApp.getInstance().initialize(context, config)
    }

    /**
     * The annotation mirrors the interface declaration, so Java callers see the checked
     * InterruptedException.
     */
    @Throws(InterruptedException::class)
    override fun isReadyForSPaySdk(context: Context, callback: (SdkReadyCheckResult) -> Unit) {
        SPaySdkApp.getInstance().isReadyForSPaySdk(context, callback)
    }

    override fun pay(method: SPayMethod, request: SPaymentRequest) {
        SPaySdkApp.getInstance().pay(method, request)
    }
}
