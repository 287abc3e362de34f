// Stand-in for the SPay SDK (a bank's billing service): initialisation succeeds, the device is
// not ready for SPay (no SberPay here) and a payment ends unpaid (cancelled), unless a test's own
// call set another answer.
package spay.sdk

import android.content.Context
import spay.sdk.api.InitializationResult
import spay.sdk.api.PaymentResult
import spay.sdk.api.SPayMethod
import spay.sdk.api.SPaySdkInitConfig
import spay.sdk.api.SdkReadyCheckResult
import spay.sdk.api.model.SPaymentRequest

class SPaySdkApp private constructor() {

    var initializationResult: InitializationResult = InitializationResult.Success

    var readyCheckResult: SdkReadyCheckResult = SdkReadyCheckResult.NotReady("SberPay не установлен на устройстве")

    var paymentResult: PaymentResult = PaymentResult.Cancel

    fun initialize(context: Context, config: SPaySdkInitConfig) {
        config.initializationListener(initializationResult)
    }

    fun isReadyForSPaySdk(context: Context, callback: (SdkReadyCheckResult) -> Unit) {
        callback(readyCheckResult)
    }

    fun pay(method: SPayMethod, request: SPaymentRequest) {
        request.paymentListener(paymentResult)
    }

    companion object {
        private val instance = SPaySdkApp()

        @JvmStatic
        fun getInstance(): SPaySdkApp = instance
    }
}
