/*
 * Hosts the main web app in a WebView behind an animated splash screen, and acts as the native
 * side of a JavaScript bridge: the fragment itself is passed to WebBridge as its permission, link,
 * readiness and external-view handler. onViewCreated sets up cookies, WebView settings and
 * clients, and loads the base URL with a device-id header. It also starts timers that show an
 * error toast at 6 s and an error panel at 30 s unless onReady sets viewModel.ready first.
 * fillError swaps the WebView for an error panel filled from ErrorJsonLoader configs and device
 * identifiers. Retry, back, deep links and inner-page requests clear isError and show the WebView
 * again, and day/night switches re-theme the system bars and views through a configuration
 * context.
 */
package dalrenia.dgis.ru.ui.fragment

import android.Manifest
import android.animation.Animator
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.Settings
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsetsController
import android.view.animation.AccelerateDecelerateInterpolator
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsService
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.crashlytics.crashlytics
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.SocketException
import java.util.Collections
import kotlin.math.max
import org.koin.androidx.viewmodel.ext.android.viewModel
import dalrenia.dgis.ru.BuildConfig
import dalrenia.dgis.ru.R
import dalrenia.dgis.ru.databinding.FragmentWebViewBinding
import dalrenia.dgis.ru.delegates.BridgeDelegate
import dalrenia.dgis.ru.interfaces.IExternalWebViewHandler
import dalrenia.dgis.ru.interfaces.ILinkHandler
import dalrenia.dgis.ru.interfaces.IReadyHandler
import dalrenia.dgis.ru.interfaces.IRequestPermission
import dalrenia.dgis.ru.logging.WebLogData
import dalrenia.dgis.ru.logging.logForWeb
import dalrenia.dgis.ru.model.error.ErrorJsonLoader
import dalrenia.dgis.ru.ui.common.BaseFragment
import dalrenia.dgis.ru.utils.DeviceUtils
import dalrenia.dgis.ru.utils.HapticFeedbackManager
import dalrenia.dgis.ru.utils.review.ReviewHelper
import timber.log.Timber

class WebViewFragment : BaseFragment(), IRequestPermission, ILinkHandler, IReadyHandler, IExternalWebViewHandler {

    /**
     * Supplies the ready flag, base URL, user-agent builder, inner-page test and deep-link stream
     * used below; resolved through Koin.
     */
    internal val viewModel: WebViewViewModel by viewModel()

    /**
     * Assigned in onCreateView; callbacks that can run after the view is gone check isAdded before
     * touching it.
     */
    internal lateinit var binding: FragmentWebViewBinding

    /**
     * Created in onViewCreated and destroyed and nulled in onDestroyView; theme changes are pushed
     * to the page through it.
     */
    private var bridge: BridgeDelegate? = null

    /**
     * Only one permission request is tracked: a second request() before the first result arrives
     * replaces this, and the first callback is never invoked.
     */
    private var permissionResultCallback: ((Boolean) -> Unit)? = null

    /**
     * Pending WebView file-chooser answer, kept until the photo picker returns.
     */
    private var fileUploadCallback: ValueCallback<Array<Uri>>? = null

    /**
     * Registered at construction because activity-result launchers must be registered before the
     * fragment is created.
     */
    private val pickMultipleVisualMedia =
        registerForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { uris ->
            // Callback is invoked after the user selects media items or closes the
            // photo picker.
            if (uris.isNotEmpty()) {
                Timber.d("Number of items selected: %d", uris.size)
                // The picked content URIs go straight to the page's file input.
                fileUploadCallback?.onReceiveValue(uris.toTypedArray())
            } else {
                Timber.d("No media selected")
                // A null answer tells the WebView the chooser was cancelled, so the page can open
                // it again later.
                fileUploadCallback?.onReceiveValue(null)
            }
            // Cleared so a later chooser never answers a callback that was already used.
            fileUploadCallback = null
        }

    /**
     * Answer for requestNotification, delivered either by the POST_NOTIFICATIONS result or in
     * onResume after the user comes back from the settings screen.
     */
    private var notificationsPermissionsCallback: ((Boolean) -> Unit)? = null

    /**
     * Main-thread handler that owns the splash timers and the retry reveal; onDestroyView drops
     * everything posted here.
     */
    private val splashHandler = Handler(Looper.getMainLooper())

    /**
     * Limits the splash haptic to one play per fragment instance.
     */
    private var splashHapticPlayed = false

    /**
     * Lazy because requireContext() cannot be called while the fragment is being constructed.
     */
    private val splashHapticManager by lazy { HapticFeedbackManager(requireContext()) }

    /**
     * Stays null if the Crashlytics lookup in init throws, so every use is null-safe.
     */
    private var crashlytics: FirebaseCrashlytics? = null

    /**
     * Kept so onDestroyView and resetPageLoadState can cancel its page-load timeout by reflection.
     */
    private var customWebViewClient: WebViewClient? = null
    
    /**
     * Read by the retry button; when it is null, retry falls back to reload().
     */
    internal var currentPageUrl: String? = null

    /**
     * True while the error panel replaces the WebView. The splash deadline, back press, deep links
     * and inner-page navigation all test it.
     */
    internal var isError = false

    /**
     * Set before each deep-link or inner-page load; this fragment never resets it itself.
     */
    internal var clearHistory = false

    /**
     * Baseline taken in onCreateView so onConfigurationChanged recolors views only on a real
     * day/night flip, not on every configuration change.
     */
    private var lastNightMode: Boolean = false

    private val requestPermissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted: Boolean ->
            // Cleared before the call, so a callback that asks again keeps its new callback.
            val callback = permissionResultCallback
            permissionResultCallback = null
            callback?.invoke(isGranted)
        }

    /**
     * A failure to get Crashlytics is logged and otherwise ignored, so the fragment still works
     * without it.
     */
    init {
        try {
            crashlytics = Firebase.crashlytics
        } catch (ex: java.lang.RuntimeException) {
            Timber.e(ex, "Couldn't get crashlytics")
        }
    }

    /**
     * Stores the callback and then launches, so the launcher result always finds the callback for
     * the most recent request.
     */
    override fun request(permission: String, callback: (Boolean) -> Unit) {
        permissionResultCallback = callback
        requestPermissionLauncher.launch(permission)
    }

    /**
     * Passes firstRun = false, so below API 33 a disabled state opens the notification settings
     * screen.
     */
    override fun requestNotification(callback: (Boolean) -> Unit) {
        checkNotificationPermission(callback)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // uiMode is masked to its night bits, e.g. 0x21 & 0x30 = 0x20, which equals
        // UI_MODE_NIGHT_YES, so the result is true.
        val isNightMode = newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

        // Applied now and again after the next layout pass, because insets and bar colors applied
        // mid-change can be overwritten.
        setupBars(isNightMode)
        // Повторно применяем инсеты после layout через post()
        binding.root.post {
            setupBars(isNightMode)
            // Repost per Android 11
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // On API 30+ the second argument is a mask, so only the light-navigation bit
                // changes: 0 clears it (light icons for a dark theme) and the flag sets it (dark
                // icons).
                activity?.window?.insetsController?.setSystemBarsAppearance(
                    if (isNightMode) {
                        0
                    } else {
                        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                    },
                    WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                )
            }
        }

        // The recoloring below runs only when the night state actually changed since the last call
        // or since onCreateView.
        if (lastNightMode != isNightMode) {
            // Resolves resources against newConfig, so the day or night variants of colors and
            // strings are picked even if the fragment's own resources still hold the old values.
            val newContext = requireContext().createConfigurationContext(newConfig)

            // Tells the page the theme name for the new mode.
            bridge?.updateNightMode(newContext.getString(R.string.themeName))

            // update background color
            binding.root.background = ContextCompat.getDrawable(newContext, R.color.surface_primary)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                activity?.window?.insetsController?.setSystemBarsAppearance(
                    if (isNightMode) {
                        0
                    } else {
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    },
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                )
                activity?.window?.insetsController?.setSystemBarsAppearance(
                    if (isNightMode) {
                        0
                    } else {
                        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                    },
                    WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                )
            } else {
                // Below API 30 the same effect uses legacy flags: night mode clears both LIGHT
                // bits with and/inv, and day mode ORs them in, leaving the other flags untouched.
                activity?.window?.decorView?.let { decorView ->
                    val currentFlags = decorView.systemUiVisibility
                    val newFlags =
                        if (isNightMode) {
                            currentFlags and
                                (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR).inv()
                        } else {
                            currentFlags or
                                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or
                                View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                        }
                    decorView.systemUiVisibility = newFlags
                }
            }

            // Error-panel views were inflated with the old theme's values, so each color and
            // background is set again from the new context.
            binding.errorContent.root.background = ContextCompat.getDrawable(newContext, R.color.error_background)
            binding.errorContent.title.setTextColor(ContextCompat.getColor(newContext, R.color.text_color))
            binding.errorContent.subtitle.setTextColor(ContextCompat.getColor(newContext, R.color.secondary_text))
            binding.errorContent.retry.background = ContextCompat.getDrawable(newContext, R.drawable.button_error_style)
            binding.errorContent.infoBlock.background = ContextCompat.getDrawable(newContext, R.color.surface_primary)
            binding.errorContent.identifies.setTextColor(
                ContextCompat.getColor(newContext, R.color.secondary_text)
            )
            binding.errorContent.errorDescription.setTextColor(
                ContextCompat.getColor(newContext, R.color.secondary_text)
            )
            binding.errorContent.copyError.setTextColor(ContextCompat.getColor(newContext, R.color.link))
            binding.errorContent.supportText.setTextColor(
                ContextCompat.getColor(newContext, R.color.secondary_text)
            )
            binding.errorContent.supportText.setLinkTextColor(
                ContextCompat.getColor(newContext, R.color.link)
            )

            // The top bar and close button are recolored the same way.
            binding.topBar.background = ContextCompat.getDrawable(newContext, R.color.topbar_bg)
            binding.topBarTitle.setTextColor(ContextCompat.getColor(newContext, R.color.text_color))
            binding.closeButton.background = ContextCompat.getDrawable(newContext, R.drawable.button_background_close_style)
            binding.closeButton.setImageDrawable(ContextCompat.getDrawable(newContext, R.drawable.close_24px))

            // Stored only after every view is updated, so a later call compares against the colors
            // that are actually showing.
            lastNightMode = isNightMode
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // If inflation or window setup throws, the installed WebView package and version are
        // logged to Crashlytics before the exception is rethrown, so crash reports carry them.
        try {
            binding = FragmentWebViewBinding.inflate(inflater, container, false)
            lastNightMode = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

            // Launcher color while the splash shows; setupBars later replaces it with
            // surface_primary.
            activity?.window?.setBackgroundDrawable(
                ColorDrawable(ContextCompat.getColor(requireContext(), R.color.launcher_bg))
            )

            // Light navigation-bar icons are forced while the splash is up.
            activity?.window?.let { it ->
                WindowInsetsControllerCompat(it, it.decorView).isAppearanceLightNavigationBars = false
            }

            // Top-bar shadow colors can only be set on API 28+.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                context?.let {
                    binding.topBar.outlineSpotShadowColor = requireContext().getColor(R.color.topbar_shadow)
                    binding.topBar.outlineAmbientShadowColor = requireContext().getColor(R.color.topbar_shadow)
                }
            }
        } catch (ex: Exception) {
            val pInfo: PackageInfo?
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // API 26+ exposes the WebView package directly; older versions call the static
                // getLoadedPackageInfo by reflection, hence invoke(null).
                pInfo = WebView.getCurrentWebViewPackage()
            } else {
                val webViewFactoryClass = Class.forName("android.webkit.WebViewFactory")
                val method = webViewFactoryClass.getMethod("getLoadedPackageInfo")
                pInfo = method.invoke(null) as PackageInfo
            }

            if (pInfo != null) {
                crashlytics?.log("WebView: ${pInfo.packageName} ${pInfo.versionName}")
            }

            Timber.e(ex, "Exception onCreateView")
            // Rethrown so the failure still surfaces after logging.
            throw ex
        }

        return binding.root
    }

    /**
     * Error configs are loaded before super.onStart so fillError can find them even when a load
     * fails right away.
     */
    override fun onStart() {
        // Загружаем конфиги ошибок
        ErrorJsonLoader.loadErrorConfigs(requireContext())
        
        super.onStart()
        enableOnBackPressedCallback()
    }

    /**
     * This device-id header goes with every explicit loadUrl here. reload(), restoreState and
     * history navigation do not pass it through this map.
     */
    private fun getWebViewHeaders(): Map<String, String> = mapOf("x-set-device-id" to DeviceUtils.getSecureDeviceId(requireContext()))

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        addOnBackPressedCallback()

        // At the 30 s deadline, a page that is neither ready nor already in error gets the
        // "unknown" error panel. The splash is hidden in every case.
        val runnableDeadLine =
            Runnable {
                if (!viewModel.ready && !isError && isAdded) {
                    fillError("unknown")
                    isError = true
                }
                hideSplash()
            }
        // Declared lateinit so the runnable can refer to itself inside its own body.
        lateinit var runnablePossibleError: Runnable
        runnablePossibleError =
            Runnable {
                if (!viewModel.ready) {
                    showToastWithAnimation(binding.splash.errorToast)
                }
                splashHandler.removeCallbacks(runnablePossibleError)
            }
        // Timeline: the toast appears at 6 s and the deadline fires at 30 s, unless the logo
        // animation ends after the page became ready or failed.
        splashHandler.postDelayed(runnablePossibleError, SPLASH_TOAST_ERROR)
        splashHandler.postDelayed(runnableDeadLine, SPLASH_DEADLINE)
        binding.splash.logo.addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                performSplashHapticOnFirstStart()
                // The static placeholder fades out in 50 ms as the animation starts. Its alpha is
                // then reset so it is fully opaque if it is shown again.
                binding.splash.splashPlaceholder.animate().alpha(0f).setDuration(50)
                    .withEndAction {
                        binding.splash.splashPlaceholder.visibility = View.INVISIBLE
                        binding.splash.splashPlaceholder.alpha = 1f
                    }
                    .start()
            }

            // If the page is neither ready nor failed, the timers stay armed and onReady or the
            // deadline hides the splash later. Otherwise both timers are cancelled and the splash
            // fades 300 ms later.
            override fun onAnimationEnd(animation: Animator) {
                if (!viewModel.ready && !isError) {
                    return
                }
                splashHandler.removeCallbacks(runnableDeadLine)
                splashHandler.removeCallbacks(runnablePossibleError)
                splashHandler.postDelayed({ hideSplash() }, SPLASH_HIDE_DELAY)
            }

            override fun onAnimationCancel(animation: Animator) {}

            override fun onAnimationRepeat(animation: Animator) {}
        })
        // Limits logo playback to the first half of the animation's progress range.
        binding.splash.logo.setMaxProgress(.5f)

        val webView = binding.webView
        val cookieManager = CookieManager.getInstance()

        // Third-party cookies are accepted for this WebView too, not only first-party ones.
        cookieManager.setAcceptCookie(true)
        cookieManager.setAcceptThirdPartyCookies(webView, true)

        with(webView.settings) {
            cacheMode = WebSettings.LOAD_DEFAULT
            domStorageEnabled = true
            // Multiple windows plus script-opened windows make target=_blank links and window.open
            // reach onCreateWindow below.
            this.setSupportMultipleWindows(true)
            this.setGeolocationEnabled(true)
            this.javaScriptCanOpenWindowsAutomatically = true

            // Update user agent
            userAgentString = viewModel.generateUserAgent(userAgentString)

            javaScriptEnabled = true
            allowFileAccess = true
            allowContentAccess = true

            // Setup WebView client
            customWebViewClient = MyWebViewClient(this@WebViewFragment)
            // The client gets a reference to this fragment.
            webView.webViewClient = customWebViewClient!!
            webView.webChromeClient = object : WebChromeClient() {
                override fun onShowFileChooser(
                    webView: WebView?,
                    filePathCallback: ValueCallback<Array<Uri>>?,
                    fileChooserParams: FileChooserParams?
                ): Boolean {
                    // Any earlier chooser callback is answered with null before being replaced, so
                    // the WebView is never left waiting on it.
                    fileUploadCallback?.onReceiveValue(null)
                    fileUploadCallback = filePathCallback

                    // Always opens an image-only multi-select picker, whatever the page's accept
                    // types. Returning true tells the WebView the callback will be answered.
                    pickMultipleVisualMedia.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))

                    return true
                }

                override fun onGeolocationPermissionsShowPrompt(
                    origin: String,
                    callback: GeolocationPermissions.Callback
                ) {
                    // Either fine or coarse location already granted is enough.
                    val fineLocationGranted = ContextCompat.checkSelfPermission(
                        requireContext(),
                        Manifest.permission.ACCESS_FINE_LOCATION,
                    ) == PackageManager.PERMISSION_GRANTED
                    val coarseLocationGranted = ContextCompat.checkSelfPermission(
                        requireContext(),
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                    ) == PackageManager.PERMISSION_GRANTED
                    if (!fineLocationGranted && !coarseLocationGranted) {
                        // With neither granted, fine location is requested first; the callback
                        // object also carries coarse location as the fallback permission.
                        request(
                            permission = Manifest.permission.ACCESS_FINE_LOCATION,
                            callback = GeolocationPermissionCallback(
                                parent = this@WebViewFragment,
                                fallbackPermission = Manifest.permission.ACCESS_COARSE_LOCATION,
                                callback = callback,
                                origin = origin,
                            )
                        )
                    } else {
                        // Allows the origin for this request only; retain = false means the
                        // WebView asks again next time.
                        callback.invoke(origin, true, false)
                    }
                }

                // Decides from the hit-test extra (the link under the touch). Returning false
                // means the WebView creates no new window, because resultMsg is never sent.
                override fun onCreateWindow(
                    view: WebView?,
                    isDialog: Boolean,
                    isUserGesture: Boolean,
                    resultMsg: Message?,
                ): Boolean {
                    try {
                        val extra = view?.hitTestResult?.extra
                        Timber.d("onCreateWindow %s", extra)
                        if (view != null && extra != null) {
                            // Matches "mailto" anywhere in the link and opens an email chooser for
                            // it.
                            if (extra.contains("mailto")) {
                                val intent = Intent(Intent.ACTION_SENDTO, extra.toUri())
                                startActivity(Intent.createChooser(intent, "Send email"))
                                return true

                            } else if (extra.contains('@') && extra.toUri().scheme == null) {
                                val intent = Intent(Intent.ACTION_SENDTO, "mailto:$extra".toUri())
                                startActivity(Intent.createChooser(intent, "Send email"))
                                return true
                            } else {
                                // Any other link goes to an external handler through the view's
                                // context; the main WebView keeps its page.
                                val intent = Intent(Intent.ACTION_VIEW, extra.toUri())
                                view.context?.startActivity(intent)
                                return false
                            }
                        }
                    } catch (e: Exception) {
                        Timber.e(e, "onCreateWindow exception with extra (%s)", view?.hitTestResult?.extra)
                    }
                    // Reached on exceptions or when there is no hit-test extra.
                    return false
                }

                override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                    // Returning true stops the WebView's default console logging.
                    return true
                }
            }
        }

        // A fresh start loads the base URL with the header. After recreation the saved
        // back/forward state is restored instead.
        if (savedInstanceState == null) {
            webView.loadUrl(viewModel.baseUrl, getWebViewHeaders())
            Timber.d("Стартуем с: %s", viewModel.baseUrl)
        } else {
            binding.webView.restoreState(savedInstanceState)
        }

        // The same bridge object serves every handler role, and page scripts reach it as
        // window.nativeHandler.
        bridge = WebBridge(binding.webView, this, this, this, this).also {
            binding.webView.addJavascriptInterface(it, "nativeHandler")
        }

        // Cancels the client's timeout and clears the error state before reloading the stored URL
        // with headers. One second later the WebView is shown again, but only if no new error was
        // set meanwhile. Without a stored URL it only calls reload() and leaves the panel as it
        // is.
        binding.errorContent.retry.setOnClickListener {
            resetPageLoadState()
            isError = false
            binding.webView.stopLoading()
            val url = currentPageUrl
            if (url != null) {
                logPageLoadStart(url)
                binding.webView.loadUrl(url, getWebViewHeaders())
                splashHandler.postDelayed({
                    if (isAdded && !isError) {
                        binding.webView.visibility = View.VISIBLE
                        binding.errorContent.root.visibility = View.GONE
                    }
                }, 1000)
            } else {
                binding.webView.reload()
            }
        }

        // Copies the identifier block, plus the debug description on a new line when there is one.
        binding.errorContent.copyError.setOnClickListener {
            val clipboard = ContextCompat.getSystemService(requireContext(), ClipboardManager::class.java)
            if (clipboard != null) {
                val identifies = binding.errorContent.identifies.text.toString()
                val errorText = binding.errorContent.errorDescription.text.toString()
                val message = if (errorText.isNotEmpty()) {
                    "$identifies\n$errorText"
                } else {
                    identifies
                }
                val clip = android.content.ClipData.newPlainText("Copied error description", message)
                clipboard.setPrimaryClip(clip)
                android.widget.Toast.makeText(
                    requireContext(),
                    "Информация об ошибке скопирована в буфер обмена",
                    android.widget.Toast.LENGTH_SHORT
                ).show()
            }
        }

        // Walks the history from the current entry toward the oldest, counting consecutive
        // non-inner pages until the first inner page below them. Example: [inner A, inner B, C, D]
        // at index 3 counts D and C, stops at B, and runs history.go(-2) to land on B. An inner
        // current page with steps still 0 does not stop the walk. With [X, inner A] at index 1 the
        // result is go(-1).
        binding.closeButton.setOnClickListener {
            // Focus is cleared first and the walk is posted, so it runs after the WebView has
            // processed the focus change.
            binding.webView.clearFocus()
            binding.webView.post {
                var steps = 0

                val webBackForwardList = binding.webView.copyBackForwardList()
                for (i in webBackForwardList.currentIndex downTo 0) {
                    val url = webBackForwardList.getItemAtIndex(i).url
                    if (!viewModel.isInnerPage(url)) {
                        ++steps
                    } else if (steps != 0) {
                        break
                    }

                }
                binding.webView.evaluateJavascript("window.history.go(-${steps})", null)
            }

        }
        binding.splash.closeToast.setOnClickListener {
            binding.splash.errorToast.visibility = View.GONE
        }
        // A deep link leaves any error state, loads with headers and flags the history to be
        // cleared.
        viewModel.deeplinkLiveData.observe(viewLifecycleOwner) {
            if (isError) {
                isError = false
                binding.webView.visibility = View.VISIBLE
                binding.errorContent.root.visibility = View.GONE
                binding.webView.stopLoading()
            }
            clearHistory = true
            binding.webView.loadUrl(it, getWebViewHeaders())
        }

        // The first-run check happens once per stored preference flag. firstRun = true keeps it
        // from opening the settings screen below API 33.
        if (!alreadyRan) {
            alreadyRan = true
            checkNotificationPermission(firstRun = true)
        }
    }

    override fun onDestroyView() {
        if (this::binding.isInitialized) {
            // Pending logo animation work is cancelled before the view is torn down, so its end
            // action cannot touch a dead binding.
            binding.splash.logo.animate().withEndAction(null).cancel()
        }
        super.onDestroyView()
        bridge?.destroy()
        bridge = null
        
        // Отменяем таймаут загрузки страницы через рефлексию
        customWebViewClient?.let { client ->
            try {
                val method = client.javaClass.getDeclaredMethod("cancelPageLoadTimeout")
                method.isAccessible = true
                method.invoke(client)
            } catch (e: Exception) {
                Timber.w(e, "Не удалось отменить таймаут загрузки")
            }
        }
        
        // Drops every pending splash and retry runnable so none runs after the view is gone.
        splashHandler.removeCallbacksAndMessages(null)
    }

    private fun hideSplash() {
        // Only a fully visible logo starts the fade, so repeated calls from onReady, the deadline
        // or onAnimationEnd start it once at most.
        if (binding.splash.logo.alpha != 1f) {
            return
        }
        binding.splash.logo
            .animate()
            .alpha(0f)
            .setDuration(SPLASH_FADE_OUT)
            .withEndAction {
                // The fragment may detach during the 200 ms fade.
                if (!isAdded) {
                    return@withEndAction
                }
                binding.splash.splashScreen.visibility = View.GONE
                // Bars and insets switch from splash styling to the regular theme once the splash
                // is gone.
                setupBars()
            }
    }

    private fun performSplashHapticOnFirstStart() {
        // No haptic once the page is already ready or the splash is hidden.
        if (splashHapticPlayed || viewModel.ready) {
            return
        }
        if (binding.splash.splashScreen.visibility != View.VISIBLE) {
            return
        }
        splashHapticPlayed = true
        splashHapticManager.performSplashHaptic()
    }

    private fun showToastWithAnimation(view: View) {
        view.visibility = View.VISIBLE
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        // Offsets the toast to just below the root's bottom edge, e.g. root height 2000 and toast
        // top at 1800 give translationY 200. It then slides up to 0 over 300 ms.
        val startY = view.rootView.height - location[1]
        view.translationY = startY.toFloat()
        view
            .animate()
            .translationY(0f)
            .setDuration(300)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .start()
    }

    private fun setupBars(isNightMode: Boolean? = null) {
        if (!isAdded) return

        activity?.application?.setTheme(R.style.Theme_Dalrenia)
        activity?.window?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(binding.root.context, R.color.surface_primary)))

        // A null argument means the night state is read from the fragment's current resources.
        val isNightMode = isNightMode  ?: (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        activity?.window?.let { it ->
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                it.navigationBarColor = Color.TRANSPARENT
            }
            WindowInsetsControllerCompat(it, it.decorView).isAppearanceLightNavigationBars = !isNightMode
        }

        // Pads the root so content avoids the bars: status bar on top, navigation bar on the
        // sides, and the larger of navigation bar and keyboard at the bottom. Example: nav 48 and
        // ime 700 give bottom 700; with the keyboard closed it is 48. The insets are passed on
        // unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
            val statusBars = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime())

            val bottomPadding =
                max(systemBars.bottom, ime.bottom)

            view.setPadding(
                systemBars.left,
                statusBars.top,
                systemBars.right,
                bottomPadding,
            )
            insets
        }
        // Asks for a fresh inset pass so the new listener runs at once instead of on the next
        // system change.
        ViewCompat.requestApplyInsets(binding.root)
    }

    private fun checkNotificationPermission(
        callback: ((Boolean) -> Unit)? = null,
        firstRun: Boolean = false,
    ) {
        // With no context attached, notifications are treated as enabled, so the callback gets
        // true.
        val notificationsEnabled = context?.let {
            NotificationManagerCompat.from(requireContext()).areNotificationsEnabled()
        } ?: true
        if (!notificationsEnabled) {
            // Stored before asking, so the answer can arrive either through the permission result
            // or through onResume.
            notificationsPermissionsCallback = callback
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                request(permission = Manifest.permission.POST_NOTIFICATIONS) { granted ->
                    Timber.i("notifications granted: %b", granted)
                    // The stored callback fires at most once, because it is nulled right after
                    // being invoked.
                    notificationsPermissionsCallback?.let {
                        it(granted)
                        notificationsPermissionsCallback = null
                    }
                }
            } else {
                // Below API 33 there is no runtime permission, so the user is sent to the app's
                // notification settings (API 26+) or its app-details page. onResume reports the
                // result on return.
                if (!firstRun) {
                    val intent =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            Intent(
                                Settings.ACTION_APP_NOTIFICATION_SETTINGS
                            ).apply {
                                putExtra(Settings.EXTRA_APP_PACKAGE, BuildConfig.APPLICATION_ID)
                            }
                        } else {
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                            ).apply {
                                data = Uri.fromParts(
                                    "package",
                                    BuildConfig.APPLICATION_ID,
                                    null
                                )
                            }
                        }
                    startActivity(intent)
                }
            }
        } else {
            callback?.let {
                it(true)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The WebView's back/forward list is saved into the same bundle that onViewCreated passes
        // to restoreState.
        super.onSaveInstanceState(outState)

        // Сохраняем состояние WebView
        binding.webView.saveState(outState)
    }

    override fun onBackPressed() {
        // From the error panel, the first back press only brings back the WebView. If there is no
        // history it ends there, without leaving.
        if (isError) {
            isError = false
            binding.webView.visibility = View.VISIBLE
            binding.errorContent.root.visibility = View.GONE
            binding.webView.stopLoading()
            if (!binding.webView.canGoBack()) {
                return
            }
        }

        if (binding.webView.canGoBack()) {
            binding.webView.goBack()
        } else {
            // With no history left, this fragment's callback is removed before the dispatcher is
            // called again, so the press reaches the next handler instead of looping back here.
            removeOnBackPressedCallback()
            requireActivity().onBackPressedDispatcher.onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()
        // Reports the current enabled state after the user returns, e.g. from the settings screen,
        // then drops the callback so it fires once.
        notificationsPermissionsCallback?.let { callback ->
            context?.let {
                callback(
                    NotificationManagerCompat
                        .from(it)
                        .areNotificationsEnabled()
                )
                notificationsPermissionsCallback = null
            }
        }
    }

    /**
     * Returns null without an active network, or when that network is neither Wi-Fi nor cellular.
     * Otherwise it returns the first non-loopback IPv4 address over all interfaces, which need not
     * belong to the active network.
     */
    private fun getIPAddress(context: Context): String? {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetwork ?: return null
        val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return null

        // Проверка, что подключено через Wi-Fi или мобильную сеть
        if (!(networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))) {
            return null // Нет подключения через Wi-Fi или мобильную сеть
        }

        // Если подключено через Wi-Fi или мобильную сеть, ищем IP-адрес
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            if (interfaces != null) {
                val interfaceList = Collections.list(interfaces).flatMap { networkInterface ->
                    networkInterface.inetAddresses.toList()
                }
                val address = interfaceList.find { inetAddress ->
                    !inetAddress.isLoopbackAddress && inetAddress is Inet4Address
                }
                return address?.hostAddress
            }
        } catch (ex: SocketException) {
            // A socket error just yields null.
            ex.printStackTrace()
        }
        return null
    }

    /**
     * Заполняет UI ошибки данными из конфигурации на основе кода ошибки.
     * 
     * @param errorCode Код ошибки или "unknown"
     * @param errorCodeFallback Отладочное сообщение (показывается только если debugInfo.showErrorCode=true)
     * @param url URL страницы для отображения (если null, берется из webView.url)
     */
    internal fun fillError(errorCode: String, errorCodeFallback: String? = null, url: String? = null) {
        // Errors can arrive after detach; nothing is shown then.
        if (!isAdded) return
        
        binding.webView.stopLoading()
        binding.webView.visibility = View.GONE
        binding.errorContent.root.visibility = View.VISIBLE

        val vpnEnabled = isVpnConnected(context)
        // The VPN state is part of the lookup, so the same code can map to different texts with
        // and without a VPN.
        val errorConfig = ErrorJsonLoader.getErrorConfigByCode(errorCode, vpnEnabled)

        // Заполняем UI данными из конфигурации
        if (errorConfig != null) {
            binding.errorContent.title.text = errorConfig.title
            binding.errorContent.subtitle.text = errorConfig.description
            binding.errorContent.retry.text = errorConfig.buttonText
            
            // Управляем видимостью errorDescription на основе debugInfo.showErrorCode и наличия errorCodeFallback
            val debugInfo = errorConfig.debugInfo
            if (debugInfo?.showErrorCode == true && !errorCodeFallback.isNullOrEmpty()) {
                // showErrorCode=true и есть fallback - показываем превью
                binding.errorContent.errorDescription.text = errorCodeFallback
                binding.errorContent.errorDescription.visibility = View.VISIBLE
            } else {
                // showErrorCode=false или нет fallback - скрываем превью
                binding.errorContent.errorDescription.visibility = View.GONE
            }
        }

        // The identifier and support blocks need a context; without one only the config texts
        // above are applied.
        val ctx = context ?: return

        // Получение данных
        val uuid = DeviceUtils.getSecureDeviceId(ctx)
        val userAgent = binding.webView.settings.userAgentString
        val ipAddress = getIPAddress(ctx)
        val currentUrl = url ?: binding.webView.url
        // The query string is cut off, e.g. "…/page?token=1" becomes "…/page". A null URL gives an
        // empty string.
        val urlWithoutParams = currentUrl?.split("?")?.get(0) ?: ""

        // Управляем видимостью информационного блока
        if (errorCode.isEmpty()) {
            // Скрываем блок если код ошибки пустой
            binding.errorContent.infoBlock.visibility = View.GONE
        } else {
            // The IP line can read "null" when getIPAddress finds no address.
            val info = "UUID: $uuid\nUser-Agent: $userAgent\nIP: $ipAddress\nURL: $urlWithoutParams"
            binding.errorContent.identifies.text = info
            
            binding.errorContent.infoBlock.visibility = run {
                val hasErrorCode = binding.errorContent.errorDescription.text.isNotEmpty()
                val hasInfo = binding.errorContent.identifies.text.isNotEmpty()
                if (hasErrorCode || hasInfo) View.VISIBLE else View.GONE
            }
            binding.errorContent.infoBlock.visibility = View.VISIBLE
        }

        // Настраиваем текст поддержки с кликабельным email
        val supportText = ctx.getString(R.string.support_text)
        val spannable = SpannableString(supportText)
        val emailText = ctx.getString(R.string.support_text_email)
        // The link span covers the first occurrence of the email string inside the support text.
        val emailStart = supportText.indexOf(emailText)
        val emailEnd = emailStart + emailText.length
        val linkColor = ContextCompat.getColor(ctx, R.color.link)
        val clickableSpan = EmailClickableSpan(linkColor)
        spannable.setSpan(clickableSpan, emailStart, emailEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        binding.errorContent.supportText.text = spannable
        // LinkMovementMethod is what makes the span react to taps.
        binding.errorContent.supportText.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * True only when the active network reports a VPN transport; a null context or missing
     * capabilities give false.
     */
    fun isVpnConnected(context: Context?): Boolean {
        if (context == null) return false
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = cm.getNetworkCapabilities(cm.activeNetwork)
        return capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
    }

    /**
     * Forwards bridge calls to BridgeDelegate. feedbackStore additionally prepares the in-app
     * review flow with this fragment's context and callback.
     */
    inner class WebBridge(
        webView: WebView,
        requestLauncher: IRequestPermission,
        linkHandler: ILinkHandler,
        readyHandler: IReadyHandler,
        externalWebViewHandler: IExternalWebViewHandler,
    ) : BridgeDelegate(webView, requestLauncher, linkHandler, readyHandler, externalWebViewHandler) {

        override fun init(id: String) {
            super.init(id)
        }

        override fun feedbackStore() {
            super.feedbackStore()
            ReviewHelper.prepare(this@WebViewFragment.requireContext(), FeedbackStoreCallback(this@WebViewFragment))
        }
    }
    
    /**
     * Сбрасывает состояние загрузки страницы (cancel timeout и isError)
     * Используется перед повторной загрузкой страницы при нажатии кнопки ошибки
     */
    private fun resetPageLoadState() {
        // Same reflective cancel as in onDestroyView, so a stale timeout cannot mark the retried
        // load as failed.
        customWebViewClient?.let { client ->
            try {
                val method = client.javaClass.getDeclaredMethod("cancelPageLoadTimeout")
                method.isAccessible = true
                method.invoke(client)
            } catch (e: Exception) {
                Timber.w(e, "Не удалось сбросить состояние WebViewClient")
            }
        }
        isError = false
    }
    
    /**
     * Централизованный метод для логирования начала загрузки страницы
     * Использует единый формат логирования для всех вызовов loadUrl
     */
    internal fun logPageLoadStart(url: String?) {
        // The URL is sent as a one-entry map with the current user agent, under the
        // page-load-start type.
        val urlMap = mapOf("url" to url)
        val userAgent = binding.webView.settings.userAgentString
        Timber.logForWeb(
            data = WebLogData(
                message = "Старт загрузки страницы",
                type = LOG_TYPE_PAGE_LOAD_START,
                source = SOURCE_WEB_VIEW,
                data = urlMap,
                userAgent = userAgent
            )
        )
    }

    /**
     * Получает имя пакета приложения для Custom Tabs
     */
    private fun getCustomTabsPackage(context: Context): String? {
        // Any package that offers the Custom Tabs service counts; the first result of the query is
        // used.
        val resolveInfoList = context.packageManager.queryIntentServices(
            Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION),
            0
        )
        return resolveInfoList.firstOrNull()?.serviceInfo?.packageName
    }

    /**
     * With no Custom Tabs provider, the intent carries no package and is handled by whatever app
     * takes the view intent. Success is reported as soon as launchUrl returns; any exception
     * reports false with its message.
     */
    override fun openInAppBrowser(url: String, callback: (Boolean, String?) -> Unit) {
        Timber.d("openInAppBrowser called with url: %s", url)
        val packageName = context?.let { getCustomTabsPackage(it) }
        Timber.d("Custom Tabs package name: %s", packageName)

        try {
            val customTabsIntent = CustomTabsIntent.Builder()
                .setShowTitle(true)
                .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
                .setUrlBarHidingEnabled(false)
                .build()

            if (packageName != null) {
                customTabsIntent.intent.setPackage(packageName)
            }
            customTabsIntent.launchUrl(requireContext(), url.toUri())
            callback(true, null)
        } catch (e: Exception) {
            Timber.e(e, "openInAppBrowser exception")
            callback(false, "Failed to open in-app browser: ${e.message}")
        }
    }

    override fun openInSystem(url: String, callback: (Boolean, String?) -> Unit) {
        Timber.d("openInSystem called with url: %s", url)
        try {
            // android-app URIs need package resolution, so they are handled separately.
            if (url.startsWith("android-app://")) {
                handleAndroidAppLink(url, callback)
                return
            }

            val intent = Intent(Intent.ACTION_VIEW, url.toUri()).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            // Reports failure without launching when no activity resolves the intent.
            if (intent.resolveActivity(requireContext().packageManager) != null) {
                startActivity(intent)
                callback(true, null)
            } else {
                callback(false, "No application found to handle this link")
            }
        } catch (e: Exception) {
            Timber.e(e, "openInSystem exception")
            callback(false, e.message ?: "Unknown error")
        }
    }

    /**
     * The URI host is the target package. Not installed: the original URI is offered to any app.
     * Installed: the parsed intent is launched. If that resolves nothing, its data URI (or the
     * original) is offered to any app. With a null callback, failures show a toast instead.
     */
    internal fun handleAndroidAppLink(url: String, callback: ((Boolean, String?) -> Unit)? = null) {
        Timber.d("handleAndroidAppLink called with url: %s", url)
        try {
            val primaryUri = url.toUri()
            val packageName = primaryUri.host

            if (packageName.isNullOrEmpty()) {
                handleLinkError(
                    "Invalid android-app URL: missing package name",
                    "Неверная ссылка",
                    callback
                )
                return
            }

            val pm = requireContext().packageManager
            // getPackageInfo throws NameNotFoundException for a missing package, which is turned
            // into false here.
            val isInstalled = try {
                pm.getPackageInfo(packageName, 0)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                Timber.d("Application not installed, opening via system: %s", packageName)
                false
            }

            if (!isInstalled) {
                tryOpenInSystem(primaryUri, pm, callback)
                return
            }

            // android-app://<package>/<scheme>/<host>/<path> targets <scheme>://<host>/<path> at the package.
            val targetIntent = Intent.parseUri(url, Intent.URI_ANDROID_APP_SCHEME).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            if (targetIntent.resolveActivity(pm) != null) {
                startActivity(targetIntent)
                callback?.invoke(true, null)
                return
            }

            Timber.d("Application installed but cannot handle link, trying system")
            tryOpenInSystem(targetIntent.data ?: primaryUri, pm, callback)
        } catch (e: Exception) {
            Timber.e(e, "handleAndroidAppLink exception")
            handleLinkError(
                e.message ?: "Unknown error",
                "Ошибка открытия ссылки",
                callback
            )
        }
    }

    private fun tryOpenInSystem(
        uri: Uri,
        packageManager: PackageManager,
        callback: ((Boolean, String?) -> Unit)?
    ) {
        // No package restriction is set here, so any app that can view the URI may take it.
        val fallbackIntent = Intent(Intent.ACTION_VIEW, uri).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        if (fallbackIntent.resolveActivity(packageManager) != null) {
            startActivity(fallbackIntent)
            callback?.invoke(true, null)
        } else {
            handleLinkError(
                "No application can handle this link",
                "Не удалось открыть ссылку",
                callback
            )
        }
    }

    private fun handleLinkError(
        logMessage: String,
        userMessage: String,
        callback: ((Boolean, String?) -> Unit)?
    ) {
        Timber.w(logMessage)
        // The callback receives the log message, not the user-facing text.
        callback?.invoke(false, logMessage)
        // The toast is shown only when no callback exists, so each failure is reported exactly one
        // way.
        if (callback == null) {
            android.widget.Toast.makeText(
                requireContext(),
                userMessage,
                android.widget.Toast.LENGTH_SHORT
            ).show()
        }
    }

    override fun onReady() {
        // Marks the page ready, which disarms the splash deadline and toast.
        viewModel.ready = true
        // While the logo is still animating, onAnimationEnd hides the splash instead.
        if (!binding.splash.logo.isAnimating) {
            hideSplash()
        }
    }

    override fun openExternalWebView(
        url: String,
        title: String,
        variant: String?,
        allowDalreniaPaths: List<String>
    ) {
        Timber.d("openExternalWebView: url=%s, title=%s, variant=%s, allowDalreniaPaths=%s", url, title, variant, allowDalreniaPaths)

        // Opens the URL in a bottom sheet owned by the child fragment manager, so it goes away
        // with this fragment.
        val bottomSheet = ExternalWebViewBottomSheetFragment.newInstance(
            url = url,
            title = title,
            variant = variant,
            allowDalreniaPaths = allowDalreniaPaths
        )

        // Links the sheet treats as inner pages are loaded in the main WebView instead.
        bottomSheet.onInnerPageRequested = { innerPageUrl ->
            Timber.d("openExternalWebView: inner page requested: %s", innerPageUrl)
            navigateMainWebView(innerPageUrl)
        }

        bottomSheet.show(childFragmentManager, "ExternalWebViewBottomSheet")
    }

    /**
     * Same recovery as for deep links: leave the error state, flag the history for clearing, and
     * load with the device-id header.
     */
    private fun navigateMainWebView(url: String) {
        val webView = binding.webView
        if (isError) {
            isError = false
            showWebViewContent()
            webView.stopLoading()
        }
        clearHistory = true
        webView.loadUrl(url, getWebViewHeaders())
    }
    
    private fun showWebViewContent() {
        binding.webView.visibility = View.VISIBLE
        binding.errorContent.root.visibility = View.GONE
    }

    companion object {
        /**
         * All splash durations are in milliseconds: 30 s deadline, 200 ms fade, 300 ms hide delay,
         * 6 s toast.
         */
        private const val SPLASH_DEADLINE = 30_000L
        private const val SPLASH_FADE_OUT = 200L
        private const val SPLASH_HIDE_DELAY = 300L
        private const val SPLASH_TOAST_ERROR = 6_000L
        private const val SETTINGS = "WebViewFragmentSettings"
        private const val ALREADY_RAN = "alreadyRan"
        /**
         * Exposed to other classes in the module; not read in this file.
         */
        internal const val PAGE_LOAD_TIMEOUT = 30_000L
        // Константы для логирования загрузки страниц
        private const val LOG_TYPE_PAGE_LOAD_START = "PageLoadStart"
        internal const val LOG_TYPE_PAGE_LOAD_ERROR = "PageLoadError"
        internal const val LOG_TYPE_PAGE_LOAD_SUCCESS = "PageLoadSuccess"
        internal const val LOG_TYPE_RESOURCE_LOAD_ERROR = "ResourceLoadError"
        internal const val LOG_TYPE_PLATFORM_LOG = "PlatformLog"
        internal const val SOURCE_WEB_VIEW = "webView"
    }

    /**
     * Backed by private shared preferences and read or written on every access, so it survives
     * restarts. requireContext() means it is only usable while attached, and apply() writes
     * asynchronously.
     */
    private var alreadyRan: Boolean
        get() =
            requireContext()
                .getSharedPreferences(SETTINGS, Context.MODE_PRIVATE)
                .getBoolean(ALREADY_RAN, false)
        set(value) =
            requireContext()
                .getSharedPreferences(SETTINGS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(ALREADY_RAN, value)
                .apply()
}
