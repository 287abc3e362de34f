// Stand-in for the SPay SDK's payment request (a bank's billing service).
package spay.sdk.api.model

import android.content.Context
import spay.sdk.api.PaymentResult

class SPaymentRequest(
    val context: Context,
    val apiKey: String,
    val bankInvoiceId: String,
    val orderNumber: String,
    val merchantLogin: String,
    val applicationPackageName: String,
    val paymentListener: (PaymentResult) -> Unit
)
