// Stand-in for the SPay SDK's API types (a bank's billing service): the configuration and result
// types that SpaySdkWrapper builds and reads.
package spay.sdk.api

import android.graphics.Typeface

sealed class InitializationResult {
    class ConfigError(val message: String) : InitializationResult()
    object Success : InitializationResult()
}

sealed class SdkReadyCheckResult {
    object Ready : SdkReadyCheckResult()
    class NotReady(val cause: String) : SdkReadyCheckResult()
}

class MerchantError(val description: String?)

sealed class PaymentResult {
    object Success : PaymentResult()
    class Error(val merchantError: MerchantError?) : PaymentResult()
    object Cancel : PaymentResult()
    object Processing : PaymentResult()
}

enum class SPayMethod { WithBankInvoiceId }

enum class SPayStage { Prod }

class SPayHelperConfig(val useCustomizeScanner: Boolean, val secureScanner: List<String>)

class SPayTypeface(val regular: Typeface, val medium: Typeface, val semibold: Typeface)

class SPaySdkInitConfig(
    val isDebug: Boolean,
    val stage: SPayStage,
    val spayHelperConfig: SPayHelperConfig,
    val isCheckBinding: Boolean,
    val isUseELog: Boolean,
    val typeface: SPayTypeface,
    val initializationListener: (InitializationResult) -> Unit
)
