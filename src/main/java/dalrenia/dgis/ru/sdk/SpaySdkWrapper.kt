/*
 * Wraps an SPaySdkProvider to initialize the payment SDK lazily and to pay by bank invoice ID,
 * turning SDK results into plain callbacks. isReadyForSPaySdk triggers initialization: on its
 * first call it builds a production config with custom fonts and passes it to the provider. The
 * initialization listener then moves the shared initState to INITIALIZED or INITIALIZATION_FAILED.
 * makePayment reads that state and calls pay only once it is INITIALIZED, so a readiness check
 * must come before any payment. A failed initialization is remembered and reported by later
 * readiness checks, and it is never retried.
 */
package dalrenia.dgis.ru.sdk

import android.content.Context
import android.graphics.Typeface

import androidx.core.content.res.ResourcesCompat

import dalrenia.dgis.ru.R

import spay.sdk.api.InitializationResult
import spay.sdk.api.PaymentResult
import spay.sdk.api.SPayHelperConfig
import spay.sdk.api.SPayMethod
import spay.sdk.api.SPaySdkInitConfig
import spay.sdk.api.SPayStage
import spay.sdk.api.SPayTypeface
import spay.sdk.api.SdkReadyCheckResult
import spay.sdk.api.model.SPaymentRequest

import timber.log.Timber

/**
 * The provider defaults to DefaultSPaySdkProvider; passing another SPaySdkProvider replaces every
 * SDK call the wrapper makes.
 */
class SpaySdkWrapper(
    private val context: Context,
    private val sdkProvider: SPaySdkProvider = DefaultSPaySdkProvider()
) {

    /**
     * Volatile, so a state written by the initialization listener is seen by later reads in
     * isReadyForSPaySdk and makePayment on any thread.
     */
    @Volatile
    private var initState: SdkInitState = SdkInitState.NOT_INITIALIZED
    /**
     * Holds the ConfigError text once initialization fails and is reset to empty on Success;
     * isReadyForSPaySdk passes it to its callback as the reason.
     */
    private var initErrorMessage: String = ""

    /**
     * Answers through callback as (ready, reason); the reason is empty when the SDK is ready.
     */
    @Throws(InterruptedException::class)
    fun isReadyForSPaySdk(callback: (Boolean, String) -> Unit) {
        // Only NOT_INITIALIZED starts initialization, so later calls, including those made while
        // still INITIALIZING, go straight to the checks below.
        if (initState == SdkInitState.NOT_INITIALIZED) {
            initializeSdk()
        }

        // A recorded failure short-circuits here: the provider is not asked again, and the stored
        // ConfigError message is returned.
        if (initState == SdkInitState.INITIALIZATION_FAILED) {
            Timber.d("isReadyForSPaySdk: false (initialization failed previously)")
            callback(false, initErrorMessage)
            return
        }

        // Only Ready and NotReady results reach the callback; NotReady forwards its cause as the
        // reason.
        sdkProvider.isReadyForSPaySdk(context) { readyCheckResult ->
            if (readyCheckResult is SdkReadyCheckResult.Ready) {
                Timber.d("isReadyForSPaySdk: true")
                callback(true, "")
            } else if (readyCheckResult is SdkReadyCheckResult.NotReady) {
                Timber.d("isReadyForSPaySdk: false, cause: %s", readyCheckResult.cause)
                callback(false, readyCheckResult.cause)
            }
        }
    }

    /**
     * The guard makes a repeated call do nothing once initState has left NOT_INITIALIZED.
     */
    private fun initializeSdk() {
        Timber.d("Initialization SPay SDK")
        if (initState == SdkInitState.NOT_INITIALIZED) {
            // initState moves to INITIALIZING before the provider is called, so a call that
            // arrives before the listener reports does not initialize a second time.
            initState = SdkInitState.INITIALIZING

            val stage = SPayStage.Prod
            val helperConfig = SPayHelperConfig(
                useCustomizeScanner = true,
                secureScanner = listOf()
            )
            // Each weight falls back to Typeface.DEFAULT when ResourcesCompat.getFont returns
            // null.
            val font = ResourcesCompat.getFont(context, R.font.sbsans_regular) ?: Typeface.DEFAULT
            val fontMedium = ResourcesCompat.getFont(context, R.font.sbsans_medium) ?: Typeface.DEFAULT
            val fontSemiBold = ResourcesCompat.getFont(context, R.font.sbsans_semibold) ?: Typeface.DEFAULT

            val currentTypeface = SPayTypeface(
                regular = font,
                medium = fontMedium,
                semibold = fontSemiBold
            )

            // Debug mode, the binding check and ELog are all off; the listener below is the only
            // place where initState reaches INITIALIZED or INITIALIZATION_FAILED.
            sdkProvider.initialize(
                context, SPaySdkInitConfig(
                    isDebug = false,
                    stage = stage,
                    spayHelperConfig = helperConfig,
                    isCheckBinding = false,
                    isUseELog = false,
                    typeface = currentTypeface,
                    initializationListener = { initResult ->
                        when (initResult) {
                            is InitializationResult.ConfigError -> {
                                // The message is stored before the volatile state write, so a
                                // thread that sees INITIALIZATION_FAILED also sees the message
                                // set.
                                initErrorMessage = initResult.message
                                initState = SdkInitState.INITIALIZATION_FAILED
                                Timber.e("ConfigError message: %s", initErrorMessage)
                            }
                            is InitializationResult.Success -> {
                                Timber.d("SPay SDK successfully initialized")
                                initErrorMessage = ""
                                initState = SdkInitState.INITIALIZED
                            }
                        }
                    }
                )
            )
        }
    }

    /**
     * The callback receives (isError, status, message), where status is Error, Success, Cancel or
     * Processing; this context parameter, not the field, feeds the request and its package name.
     */
    fun makePayment(
        context: Context,
        apiKey: String?,
        merchantLogin: String?,
        bankInvoiceId: String?,
        lang: String,
        orderNumber: String?,
        callback: (isError: Boolean, status: String, message: String?) -> Unit,
    ) {
        // Keeps the first and last four characters of the key for logging: "abcdefghij" becomes
        // "abcd****ghij", a key shorter than 8 characters becomes "****", and null stays null.
        val maskedApiKey = apiKey?.let { key ->
            if (key.length >= 8) {
                "${key.substring(0, 4)}****${key.substring(key.length - 4)}"
            } else {
                "****"
            }
        }
        Timber.d(
            "makePayment: apiKey: %s, merchantLogin: %s, bankInvoiceId: %s, lang: %s, orderNumber: %s",
            maskedApiKey, merchantLogin, bankInvoiceId, lang, orderNumber
        )

        // Requires INITIALIZED, which is reached only after isReadyForSPaySdk has run; in any
        // other state the method logs and returns without invoking callback.
        if (initState != SdkInitState.INITIALIZED) {
            Timber.e("SPaySdkApp is not initialized")
            return
        }

        // Валидация параметров
        if (apiKey.isNullOrEmpty()) {
            // The fields are checked in order, and the first one that is null or empty ends the
            // call with an isError callback carrying a Russian message; lang is never checked and
            // is only logged.
            Timber.e("makePayment: apiKey is empty or null")
            callback(true, "Error", "API ключ не может быть пустым")
            return
        }
        if (merchantLogin.isNullOrEmpty()) {
            Timber.e("makePayment: merchantLogin is empty or null")
            callback(true, "Error", "Логин мерчанта не может быть пустым")
            return
        }
        if (bankInvoiceId.isNullOrEmpty()) {
            Timber.e("makePayment: bankInvoiceId is empty or null")
            callback(true, "Error", "ID счета банка не может быть пустым")
            return
        }
        if (orderNumber.isNullOrEmpty()) {
            Timber.e("makePayment: orderNumber is empty or null")
            callback(true, "Error", "Номер заказа не может быть пустым")
            return
        }

        // Pays by bank invoice ID; after the checks above, smart casts let the nullable parameters
        // pass as non-null values.
        sdkProvider.pay(
            SPayMethod.WithBankInvoiceId,
            SPaymentRequest(
                context = context,
                apiKey = apiKey,
                bankInvoiceId = bankInvoiceId,
                orderNumber = orderNumber,
                merchantLogin = merchantLogin,
                applicationPackageName = context.packageName,
                paymentListener = { paymentResult ->
                    if (paymentResult is PaymentResult.Success) {
                        Timber.d("Payment successful")
                        callback(false, "Success", null)
                    } else if (paymentResult is PaymentResult.Error) {
                        // merchantError may be null, and in that case the callback message is null
                        // too.
                        val merchantError = paymentResult.merchantError
                        Timber.e("Payment error: %s", merchantError?.description)
                        callback(true, "Error", merchantError?.description)
                    } else if (paymentResult is PaymentResult.Cancel) {
                        Timber.d("Payment cancelled")
                        // Cancel and Processing are reported with isError false and a fixed
                        // Russian message, so callers must read status and not only isError.
                        callback(false, "Cancel", "Платеж отменен")
                    } else if (paymentResult is PaymentResult.Processing) {
                        Timber.d("Payment processing")
                        callback(false, "Processing", "Платеж в процессе")
                    }
                }
            )
        )
    }
}
