package dalrenia.dgis.ru.sdk

import android.content.Context

import spay.sdk.api.SPayMethod
import spay.sdk.api.SPaySdkInitConfig
import spay.sdk.api.SdkReadyCheckResult
import spay.sdk.api.model.SPaymentRequest

/**
 * Abstraction over SPaySdkApp so that SpaySdkWrapper can be given another implementation.
 *
 * [DefaultSPaySdkProvider] delegates to the real SPaySdkApp and is the wrapper's default.
 */
interface SPaySdkProvider {
    fun initialize(context: Context, config: SPaySdkInitConfig)

    @Throws(InterruptedException::class)
    fun isReadyForSPaySdk(context: Context, callback: (SdkReadyCheckResult) -> Unit)
    fun pay(method: SPayMethod, request: SPaymentRequest)
}
