/*
 * Shows a web page inside a bottom sheet dialog, with a header for closing, going back or dragging
 * down to dismiss, a moving loader strip, and an error screen with retry and copy actions.
 * onViewCreated reads the URL, title and allowed paths that newInstance put in the arguments,
 * styles the header and insets, then setupWebView wires a WebView whose clients send page events
 * back into this fragment. File picks go through fileChooserLauncher and the single pending
 * fileUploadCallback, downloads go through handleDownload to DownloadManager or an external app,
 * and location and storage permissions are requested through a parent IRequestPermission. The
 * binding, the loader animator and the pending file callback are shared state that onDestroyView
 * releases; posted loader work checks the binding's identity so it starts nothing after that.
 */
package dalrenia.dgis.ru.ui.fragment

import android.Manifest
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Message
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.ComponentDialog
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import dalrenia.dgis.ru.R
import dalrenia.dgis.ru.databinding.FragmentExternalWebviewBottomSheetBinding
import dalrenia.dgis.ru.interfaces.IRequestPermission
import dalrenia.dgis.ru.logging.WebLogData
import dalrenia.dgis.ru.logging.logForWeb
import dalrenia.dgis.ru.model.error.ErrorJsonLoader
import dalrenia.dgis.ru.utils.UrlUtils
import timber.log.Timber

class ExternalWebViewBottomSheetFragment : BaseBottomSheetFragment() {
    var onInnerPageRequested: ((String) -> Unit)? = null

    /**
     * Non-null only between onCreateView and onDestroyView; callbacks that can run later read it
     * through a null check or compare it to the binding they captured.
     */
    private var binding: FragmentExternalWebviewBottomSheetBinding? = null

    private var loaderAnimator: ObjectAnimator? = null

    /**
     * At most one page upload request waits here at a time; it is answered exactly once, with URIs
     * from the picker or with null on cancel, failure, replacement or view destruction, then
     * cleared.
     */
    private var fileUploadCallback: ValueCallback<Array<Uri>>? = null

    /**
     * The last page address the error screen shows and retry reloads; set to the start URL in
     * setupWebView and replaced in showError only when that call gets a non-null url.
     */
    internal var currentPageUrl: String? = null

    /**
     * isError is set by showError and cleared when retry starts a new load; isRetryingAfterError
     * is set only by that retry and cleared again by the next showError.
     */
    internal var isError: Boolean = false
    internal var isRetryingAfterError: Boolean = false

    /**
     * Last keyboard visibility seen by the insets listener, so system bars are reapplied only when
     * visibility flips, not on every insets pass.
     */
    private var wasKeyboardVisible = false

    /**
     * Created enabled and never disabled, so while registered every system back press on the
     * dialog goes to handleSystemBackPressed.
     */
    private val onBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            handleSystemBackPressed()
        }
    }

    /**
     * Registered as a property initializer, so the launcher exists before the fragment starts, as
     * the Activity Result API requires. The result is turned into URIs (null when the picker was
     * cancelled), handed to the waiting page callback, and the callback is cleared so it can't be
     * answered twice.
     */
    private val fileChooserLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val uris = extractFileChooserUris(result.resultCode, result.data)
        Timber.d(
            "ExternalWebView: file chooser resultCode=%d, hasData=%s, uriCount=%d",
            result.resultCode,
            result.data != null,
            uris?.size ?: 0
        )
        fileUploadCallback?.onReceiveValue(uris)
        fileUploadCallback = null
    }

    /**
     * Resolved once, on first access, from the variant argument: only the exact string in
     * VARIANT_CURTAIN gives CURTAIN, so "curtain" selects it while null, blank or "Curtain" all
     * give FULLSCREEN.
     */
    private val modeValue: Mode by lazy {
        if (arguments?.getString(ARG_VARIANT)?.takeIf { it.isNotBlank() } == VARIANT_CURTAIN) {
            Mode.CURTAIN
        } else {
            Mode.FULLSCREEN
        }
    }

    override val mode: Mode
        get() = modeValue

    override fun getTheme(): Int {
        return R.style.AppBottomSheetDialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentExternalWebviewBottomSheetBinding.inflate(inflater, container, false)

        return binding!!.root
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no binding, arguments or URL the method stops before any setup, leaving an empty
        // sheet with no WebView load and no back handling.
        val binding = binding ?: return
        val arguments = arguments ?: return
        val url = arguments.getString(ARG_URL) ?: return
        val title = arguments.getString(ARG_TITLE)
        // Missing path list becomes an empty list, so the WebView client always gets a non-null
        // list.
        val allowDalreniaPaths = arguments.getStringArrayList(ARG_ALLOW_DALRENIA_PATHS).orEmpty()

        binding.externalTopBarTitle.text = title.orEmpty()
        setupHeaderStyle(binding)
        setupNavigationBarScrim(binding)
        binding.externalCloseButton.setOnClickListener {
            dismissAllowingStateLoss()
        }
        // The header back button only steps back in WebView history and never closes the sheet;
        // the button state is refreshed after each tap.
        binding.externalBackButton.setOnClickListener {
            if (binding.externalWebView.canGoBack()) {
                binding.externalWebView.goBack()
            }
            updateBackButton(binding)
        }
        setupHeaderDragToDismiss(binding)
        setupErrorActions(binding)

        // The WebView is set up before system back handling is registered, so the first back press
        // already finds a configured WebView.
        setupWebView(binding, url, allowDalreniaPaths)
        setupSystemBackNavigation()
    }

    /**
     * Registered against the dialog's own dispatcher and tied to viewLifecycleOwner, so the
     * callback is removed with the view; if the dialog is not a ComponentDialog nothing is
     * registered.
     */
    private fun setupSystemBackNavigation() {
        (requireDialog() as? ComponentDialog)?.onBackPressedDispatcher?.addCallback(
            viewLifecycleOwner,
            onBackPressedCallback
        )
    }

    /**
     * Back goes one step back in page history while there is any; on the first page, or once the
     * view is gone and binding is null, it closes the sheet.
     */
    private fun handleSystemBackPressed() {
        val binding = binding
        if (binding != null && binding.externalWebView.canGoBack()) {
            binding.externalWebView.goBack()
            updateBackButton(binding)
        } else {
            dismissAllowingStateLoss()
        }
    }

    /**
     * Colors are reapplied on configuration changes, such as a switch between day and night
     * themes, since the header colors are set in code rather than by the layout.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val binding = binding ?: return
        setupHeaderStyle(binding)
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupHeaderDragToDismiss(binding: FragmentExternalWebviewBottomSheetBinding) {
        // Threshold in pixels: 72 dp at density 2.75 gives 198 px, so the finger must travel that
        // far downward before lifting to dismiss.
        val dismissDistancePx = HEADER_DISMISS_DISTANCE_DP * resources.displayMetrics.density
        var startY = 0f
        var currentY = 0f

        // rawY is screen-based, so the distance is not skewed if the header itself moves during
        // the drag; every handled action returns true, consuming the gesture.
        binding.externalTopBar.setOnTouchListener { touchView, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    startY = event.rawY
                    currentY = event.rawY
                    // Stops the parent from taking over the drag, so the sheet's own drag handling
                    // doesn't act on header touches.
                    touchView.parent?.requestDisallowInterceptTouchEvent(true)
                    true
                }

                MotionEvent.ACTION_MOVE -> {
                    currentY = event.rawY
                    true
                }

                MotionEvent.ACTION_UP -> {
                    touchView.parent?.requestDisallowInterceptTouchEvent(false)
                    val dragDistance = currentY - startY
                    // Only a downward travel counts: dragging up gives a negative distance and,
                    // like a short drag, falls through to a normal click.
                    if (dragDistance >= dismissDistancePx) {
                        dismissAllowingStateLoss()
                    } else {
                        touchView.performClick()
                    }
                    true
                }

                // On cancel the parent is released again but neither dismiss nor click happens.
                MotionEvent.ACTION_CANCEL -> {
                    touchView.parent?.requestDisallowInterceptTouchEvent(false)
                    true
                }

                else -> false
            }
        }
    }

    private fun setupNavigationBarScrim(binding: FragmentExternalWebviewBottomSheetBinding) {
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars())
            val imeInsets = windowInsets.getInsets(WindowInsetsCompat.Type.ime())
            // Fallback when the navigation bar reports no bottom inset: 48 dp, for example 126 px
            // at density 2.625 (dpToPx truncates). It pads the error screen and stands in when the
            // keyboard is up but reports no height.
            val bottomInset = insets.bottom.takeIf { it > 0 } ?: dpToPx(NAVIGATION_BAR_BOTTOM_PADDING_DP)
            val leftInset = insets.left
            val rightInset = insets.right
            val imeBottom = imeInsets.bottom
            val isKeyboardVisible = windowInsets.isVisible(WindowInsetsCompat.Type.ime())

            // Only a change of keyboard visibility triggers reapplySystemBars, posted so it runs
            // after this insets pass has finished.
            if (isKeyboardVisible != wasKeyboardVisible) {
                wasKeyboardVisible = isKeyboardVisible
                binding.root.post {
                    reapplySystemBars()
                }
            }

            // The three scrims use the raw navigation bar insets, not the fallback, so a scrim
            // with a zero inset is hidden rather than drawn at zero size.
            binding.externalNavigationBarScrim.apply {
                layoutParams.height = insets.bottom
                requestLayout()
                isVisible = insets.bottom > 0
            }
            binding.externalNavigationBarScrimLeft.apply {
                layoutParams.width = insets.left
                requestLayout()
                isVisible = insets.left > 0
            }
            binding.externalNavigationBarScrimRight.apply {
                layoutParams.width = insets.right
                requestLayout()
                isVisible = insets.right > 0
            }
            binding.externalTopBar.setPadding(
                leftInset,
                binding.externalTopBar.paddingTop,
                rightInset,
                binding.externalTopBar.paddingBottom
            )
            // The page only gets a bottom inset while the keyboard is shown.
            val contentBottomInset = if (isKeyboardVisible) {
                // Keyboard up with ime bottom 900 gives 900; keyboard up but ime bottom 0 gives
                // bottomInset; keyboard hidden gives 0 so the page runs to the bottom edge.
                imeBottom.takeIf { it > 0 } ?: bottomInset
            } else {
                0
            }
            binding.externalWebView.setPadding(
                leftInset,
                binding.externalWebView.paddingTop,
                rightInset,
                contentBottomInset
            )
            binding.externalErrorContent.root.setPadding(
                leftInset,
                binding.externalErrorContent.root.paddingTop,
                rightInset,
                bottomInset
            )
            // Insets are returned unconsumed so child views still receive them.
            windowInsets
        }
        // Forces a first insets pass so the paddings and scrims are set without waiting for the
        // system to dispatch insets.
        binding.root.requestApplyInsets()
    }

    /**
     * Truncates toward zero rather than rounding: 5 dp at density 1.5 gives 7 px, not 8.
     */
    private fun dpToPx(value: Int): Int {
        return (value * resources.displayMetrics.density).toInt()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView(
        binding: FragmentExternalWebviewBottomSheetBinding,
        url: String,
        allowDalreniaPaths: List<String>
    ) {
        val webView = binding.externalWebView
        // Seeds the retry target with the start URL before any error can occur.
        currentPageUrl = url
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            // Third-party cookies are enabled only for this WebView instance; the cookie jar
            // itself is app-wide.
            setAcceptThirdPartyCookies(webView, true)
        }
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            setGeolocationEnabled(true)
            // Multiple windows must be on for onCreateWindow below to be called, while scripts
            // still can't open windows without a user action.
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = false
            allowFileAccess = false
            allowContentAccess = false
        }
        // Keep the sheet from intercepting scroll gestures inside the page.
        webView.setOnTouchListener { touchView, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN,
                MotionEvent.ACTION_MOVE -> touchView.parent?.requestDisallowInterceptTouchEvent(true)

                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL -> touchView.parent?.requestDisallowInterceptTouchEvent(false)
            }
            false
        }
        // Content length is not carried over; only what DownloadManager and the file-name guess
        // need goes into DownloadParams.
        webView.setDownloadListener { downloadUrl, userAgent, contentDisposition, mimeType, _ ->
            handleDownload(
                DownloadParams(
                    url = downloadUrl,
                    userAgent = userAgent,
                    contentDisposition = contentDisposition,
                    mimeType = mimeType
                )
            )
        }
        // The client gets this fragment and the binding, so it can call back into showError, the
        // loader and updateBackButton.
        webView.webViewClient = ExternalWebViewClient(webView, this, url, allowDalreniaPaths, binding)
        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Returning false when no callback is given lets WebView treat the request as not
                // handled.
                return openFileChooser(filePathCallback, fileChooserParams)
            }

            override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
                if (isLocationPermissionGranted()) {
                    // Granted with retain set to false, so the page's origin is asked again on its
                    // next request instead of being remembered.
                    callback.invoke(origin, true, false)
                    return
                }

                requestLocationPermission { isGranted ->
                    callback.invoke(origin, isGranted, false)
                }
            }

            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?
            ): Boolean {
                if (!isUserGesture) {
                    Timber.w("ExternalWebView: blocked popup without user gesture")
                }

                val context = view?.context
                val transport = resultMsg?.obj as? WebView.WebViewTransport
                // Popups need a user gesture, a context and a transport; returning false tells
                // WebView no window was created.
                if (!isUserGesture || context == null || transport == null) {
                    return false
                }

                // The popup WebView is never added to the view tree; it exists only to receive the
                // new window's load and is handed to PopupWebViewClient together with the main
                // webView.
                val popupWebView = WebView(context)
                popupWebView.webViewClient = PopupWebViewClient(webView, this@ExternalWebViewBottomSheetFragment)
                transport.webView = popupWebView
                resultMsg?.sendToTarget()
                return true
            }

            // Returning true marks every console message as handled, so WebView does not pass page
            // console output on to the log itself.
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean = true
        }
        updateBackButton(binding)
        // The loader starts before loadUrl, so it is already visible when the first page callbacks
        // arrive.
        startLoader(binding)
        webView.loadUrl(url)
    }

    private fun openFileChooser(
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams?
    ): Boolean {
        val callback = filePathCallback ?: return false
        // A still-pending request from an earlier chooser is answered with null first, since
        // WebView expects every callback it passed to be answered.
        fileUploadCallback?.onReceiveValue(null)
        fileUploadCallback = callback

        val intent = Intent.createChooser(
            createFileChooserIntent(fileChooserParams),
            FILE_CHOOSER_TITLE
        ).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        try {
            fileChooserLauncher.launch(intent)
        } catch (e: ActivityNotFoundException) {
            Timber.w(e, "ExternalWebView: no activity for file chooser")
            cancelFileUploadWithToast()
        } catch (e: SecurityException) {
            Timber.w(e, "ExternalWebView: cannot open file chooser")
            cancelFileUploadWithToast()
        }

        // True even when launching failed, because the callback has already been answered with
        // null by cancelFileUploadWithToast.
        return true
    }

    private fun cancelFileUploadWithToast() {
        fileUploadCallback?.onReceiveValue(null)
        fileUploadCallback = null
        Toast.makeText(requireContext(), "Не удалось открыть выбор файла", Toast.LENGTH_SHORT).show()
    }

    private fun createFileChooserIntent(
        fileChooserParams: WebChromeClient.FileChooserParams?
    ): Intent {
        val acceptTypes = normalizeAcceptTypes(fileChooserParams?.acceptTypes)

        return Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            // One type is used directly; several types use the wildcard plus EXTRA_MIME_TYPES, so
            // the picker filters on the full list.
            type = acceptTypes.singleOrNull() ?: MIME_TYPE_ALL
            putExtra(
                Intent.EXTRA_ALLOW_MULTIPLE,
                fileChooserParams?.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE
            )
            if (acceptTypes.size > 1) {
                putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes.toTypedArray())
            }
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
        }
    }

    private fun normalizeAcceptTypes(acceptTypes: Array<String>?): List<String> {
        return acceptTypes.orEmpty()
            .flatMap { it.split(',') }
            .map { it.substringBefore(';').trim() }
            .mapNotNull { normalizeAcceptType(it) }
            .distinct()
            .ifEmpty { listOf(MIME_TYPE_ALL) }
    }

    private fun normalizeAcceptType(acceptType: String): String? {
        return when {
            acceptType.isEmpty() -> null
            acceptType == "." -> null
            // Extensions are lowercased before lookup, so ".PDF" and ".pdf" map the same; an
            // unknown extension gives null and is dropped.
            acceptType.startsWith(".") -> {
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(acceptType.drop(1).lowercase())
            }
            else -> acceptType
        }
    }

    /**
     * A non-OK result gives null, which the page treats as a cancelled pick. ClipData items come
     * first, then the single data URI, with duplicates removed since a picker may report the same
     * URI both ways.
     */
    private fun extractFileChooserUris(resultCode: Int, data: Intent?): Array<Uri>? {
        if (resultCode != Activity.RESULT_OK) {
            return null
        }

        val uris = buildList<Uri> {
            data?.clipData?.let { clipData ->
                repeat(clipData.itemCount) { index ->
                    clipData.getItemAt(index)?.uri?.let { add(it) }
                }
            }
            data?.data?.let { add(it) }
        }.distinct()

        uris.forEach { uri ->
            takePersistableReadPermissionIfPossible(uri, data)
        }

        if (uris.isNotEmpty()) {
            return uris.toTypedArray()
        }

        // Reached only when the result carries no URIs; WebView's own parser gets the last word.
        return WebChromeClient.FileChooserParams.parseResult(resultCode, data)
    }

    private fun takePersistableReadPermissionIfPossible(uri: Uri, data: Intent?) {
        // Persistable access is taken only when the returned intent grants it; otherwise the
        // temporary read grant is all the page gets.
        if (((data?.flags ?: 0) and Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) == 0) {
            return
        }

        try {
            requireContext().contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        } catch (e: SecurityException) {
            Timber.d(e, "ExternalWebView: persistable read permission is unavailable for selected file")
        }
    }

    internal fun isLikelyDownloadUrl(url: String): Boolean {
        val path = Uri.parse(url).path.orEmpty()
        val extension = path.substringAfterLast('.', "").lowercase()
        return extension in DOWNLOAD_FILE_EXTENSIONS
    }

    internal fun handleDownload(params: DownloadParams) {
        val downloadUri = Uri.parse(params.url)
        val scheme = downloadUri.scheme?.lowercase()
        // Scheme is lowercased, so "HTTPS" passes; a URL with no scheme gives null and is rejected
        // like data: or blob: URLs.
        if (scheme !in listOf("http", "https")) {
            Timber.w("ExternalWebView: unsupported download url: %s", params.url)
            return
        }

        if (shouldRequestWriteStoragePermission()) {
            // When the parent can't request permissions, the download is enqueued directly without
            // asking.
            val permissionRequester = parentFragment as? IRequestPermission
            if (permissionRequester == null) {
                enqueueDownload(params)
                return
            }

            permissionRequester.request(Manifest.permission.WRITE_EXTERNAL_STORAGE) { isGranted ->
                handleDownloadPermissionResult(params, isGranted)
            }
            return
        }

        enqueueDownload(params)
    }

    private fun handleDownloadPermissionResult(params: DownloadParams, isGranted: Boolean) {
        if (!isGranted) {
            Toast.makeText(requireContext(), "Нет разрешения на скачивание файла", Toast.LENGTH_SHORT).show()
            return
        }

        enqueueDownload(params)
    }

    /**
     * Write access is requested only on Android 9 and below, and only when not already granted.
     */
    private fun shouldRequestWriteStoragePermission(): Boolean {
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
            ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
    }

    private fun enqueueDownload(params: DownloadParams) {
        // Does nothing if the fragment is no longer attached, for example when a permission result
        // arrives after the sheet closed.
        val context = context ?: return
        val downloadManager = ContextCompat.getSystemService(context, DownloadManager::class.java)
        if (downloadManager == null) {
            openDownloadInExternalApp(params.url)
            return
        }

        // The file name is guessed from the URL, Content-Disposition and MIME type, and used both
        // as the title and as the name in the public Downloads folder.
        val fileName = URLUtil.guessFileName(params.url, params.contentDisposition, params.mimeType)
        val request = DownloadManager.Request(Uri.parse(params.url)).apply {
            setTitle(fileName)
            setDescription("Скачивание файла")
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)

            params.mimeType?.takeIf { it.isNotBlank() }?.let { setMimeType(it) }
            params.userAgent?.takeIf { it.isNotBlank() }?.let { addRequestHeader("User-Agent", it) }
            // The WebView's cookies for this URL are forwarded, so a download that needs the
            // page's session is fetched by DownloadManager with that session.
            CookieManager.getInstance().getCookie(params.url)?.takeIf { it.isNotBlank() }?.let {
                addRequestHeader("Cookie", it)
            }
        }

        try {
            downloadManager.enqueue(request)
            Toast.makeText(context, "Файл скачивается", Toast.LENGTH_SHORT).show()
        } catch (e: IllegalArgumentException) {
            // A rejected request or missing permission hands the URL to another app instead of
            // failing silently.
            Timber.w(e, "ExternalWebView: failed to enqueue download: %s", params.url)
            openDownloadInExternalApp(params.url)
        } catch (e: SecurityException) {
            Timber.w(e, "ExternalWebView: no permission to enqueue download: %s", params.url)
            openDownloadInExternalApp(params.url)
        }
    }

    private fun openDownloadInExternalApp(url: String) {
        val context = context ?: return
        // Wrapped in a chooser with the browsable category so a browser or viewer fetches the
        // file; if none can, the user gets a failure toast.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            .addCategory(Intent.CATEGORY_BROWSABLE)

        try {
            startActivity(Intent.createChooser(intent, "Открыть файл"))
        } catch (e: ActivityNotFoundException) {
            Timber.w(e, "ExternalWebView: no activity to open download url: %s", url)
            Toast.makeText(context, "Не удалось скачать файл", Toast.LENGTH_SHORT).show()
        } catch (e: SecurityException) {
            Timber.w(e, "ExternalWebView: cannot open download url: %s", url)
            Toast.makeText(context, "Не удалось скачать файл", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Either fine or coarse location counts as granted; a detached fragment reports false.
     */
    internal fun isLocationPermissionGranted(): Boolean {
        val context = context ?: return false
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
    }

    private fun requestLocationPermission(callback: (Boolean) -> Unit) {
        // Without an IRequestPermission parent the page is denied at once, and the callback still
        // fires.
        val parentFragment = parentFragment as? IRequestPermission
        if (parentFragment == null) {
            Timber.w("ExternalWebView: parent fragment cannot request location permission")
            callback.invoke(false)
            return
        }

        // Only fine location is requested, but the result is ORed with a fresh check so that a
        // coarse-only grant still lets the page through.
        parentFragment.request(Manifest.permission.ACCESS_FINE_LOCATION) { isGranted ->
            callback.invoke(isGranted || isLocationPermissionGranted())
        }
    }

    internal fun showWebViewContent(binding: FragmentExternalWebviewBottomSheetBinding) {
        binding.externalWebView.isVisible = true
        binding.externalErrorContent.root.isGone = true
    }

    internal fun showError(
        binding: FragmentExternalWebviewBottomSheetBinding,
        errorCode: String?,
        errorDescription: String?,
        url: String?
    ) {
        isError = true
        isRetryingAfterError = false
        // A null url keeps the previous page address, so the error screen and retry still point at
        // the last known page.
        currentPageUrl = url ?: currentPageUrl
        stopLoader(binding)
        // Stops the failing load so later callbacks from it don't follow the error screen.
        binding.externalWebView.stopLoading()
        binding.externalWebView.isGone = true
        binding.externalErrorContent.root.isVisible = true

        // Without a matching error config, each text falls back to the general error strings.
        val errorConfig = ErrorJsonLoader.getErrorConfigByCode(errorCode.orEmpty(), false)
        binding.externalErrorContent.title.text = errorConfig?.title ?: getString(R.string.error_general_title)
        binding.externalErrorContent.subtitle.text = errorConfig?.description ?: getString(R.string.error_general_subtitle)
        binding.externalErrorContent.retry.text = errorConfig?.buttonText ?: getString(R.string.error_general_refresh)
        binding.externalErrorContent.errorDescription.text = errorDescription.orEmpty()
        // The description line is hidden when empty, which also keeps it out of the copied text.
        binding.externalErrorContent.errorDescription.isVisible = !errorDescription.isNullOrEmpty()
        binding.externalErrorContent.identifies.text = getString(
            R.string.external_error_url,
            url ?: currentPageUrl.orEmpty()
        )
        binding.externalErrorContent.infoBlock.isVisible = true
        setupSupportText(binding)
    }

    /**
     * Binds the two error buttons and the support link once, right after the view is created;
     * showError refreshes the link text again each time it runs.
     */
    private fun setupErrorActions(binding: FragmentExternalWebviewBottomSheetBinding) {
        binding.externalErrorContent.retry.setOnClickListener {
            // Reloads the last page address, or the start argument if none is known; with neither,
            // the tap does nothing.
            val targetUrl = currentPageUrl ?: arguments?.getString(ARG_URL) ?: return@setOnClickListener
            isError = false
            isRetryingAfterError = true
            // The error screen stays up while the retry loads, with the loader shown on top.
            binding.externalWebView.isGone = true
            binding.externalErrorContent.root.isVisible = true
            startLoader(binding)
            binding.externalWebView.loadUrl(targetUrl)
        }
        binding.externalErrorContent.copyError.setOnClickListener {
            val clipboard = ContextCompat.getSystemService(requireContext(), ClipboardManager::class.java)
                ?: return@setOnClickListener
            // Copies the URL line and the description, skipping blanks and joining with a newline;
            // with no description only the URL line is copied.
            val payload = listOf(
                binding.externalErrorContent.identifies.text.toString(),
                binding.externalErrorContent.errorDescription.text.toString()
            ).filter { it.isNotBlank() }.joinToString(separator = "\n")

            clipboard.setPrimaryClip(ClipData.newPlainText("Copied external WebView error", payload))
            Toast.makeText(
                requireContext(),
                "Информация об ошибке скопирована в буфер обмена",
                Toast.LENGTH_SHORT
            ).show()
        }
        setupSupportText(binding)
    }

    /**
     * Turns the email part of the support text into a tinted, clickable mail link;
     * LinkMovementMethod is needed for the span to receive taps.
     */
    private fun setupSupportText(binding: FragmentExternalWebviewBottomSheetBinding) {
        val context = context ?: return
        val supportText = context.getString(R.string.support_text)
        val spannable = SpannableString(supportText)
        val linkColor = ContextCompat.getColor(context, R.color.link)

        setLink(
            supportText,
            spannable,
            linkColor,
            context.getString(R.string.support_text_email),
            "mailto:support@company.example".toUri()
        )

        binding.externalErrorContent.supportText.text = spannable
        binding.externalErrorContent.supportText.movementMethod = LinkMovementMethod.getInstance()
    }

    internal fun startLoader(binding: FragmentExternalWebviewBottomSheetBinding) {
        binding.externalLoaderContainer.isVisible = true
        binding.externalLoaderContainer.bringToFront()
        // bringToFront and the raised Z keep the loader drawn above both the WebView and the error
        // screen.
        binding.externalLoaderContainer.translationZ = LOADER_ELEVATION

        // Each start cancels the previous animation. Widths are read after a post because they are
        // 0 before layout; if either is still 0, the attempt is repeated on a later pass. A pass
        // that comes after stopLoader or onDestroyView starts nothing.
        loaderAnimator?.cancel()
        binding.externalLoaderContainer.post {
            if (binding.externalLoaderContainer.isGone || this.binding !== binding) return@post
            val containerWidth = binding.externalLoaderContainer.width.toFloat()
            val loaderWidth = binding.externalLoader.width.toFloat()
            if (containerWidth <= 0f || loaderWidth <= 0f) {
                binding.externalLoaderContainer.post {
                    if (!binding.externalLoaderContainer.isGone && this.binding === binding) startLoader(binding)
                }
                return@post
            }

            // The strip starts fully left of the container and slides to its right edge: container
            // 1080 px and loader 300 px move it from -300 to 1080, 1380 px every 1500 ms,
            // repeating with no end.
            binding.externalLoader.translationX = -loaderWidth
            loaderAnimator = ObjectAnimator.ofFloat(
                binding.externalLoader,
                View.TRANSLATION_X,
                -loaderWidth,
                containerWidth
            ).apply {
                duration = LOADER_DURATION_MS
                repeatCount = ObjectAnimator.INFINITE
                interpolator = LinearInterpolator()
                start()
            }
        }
    }

    internal fun stopLoader(binding: FragmentExternalWebviewBottomSheetBinding) {
        loaderAnimator?.cancel()
        loaderAnimator = null
        // Resetting translation and hiding the container also stop any pending post in startLoader
        // from starting a new animation.
        binding.externalLoader.translationX = 0f
        binding.externalLoaderContainer.isGone = true
    }

    private fun setupHeaderStyle(binding: FragmentExternalWebviewBottomSheetBinding) {
        // Colors are resolved from a context built on the current configuration, so a theme change
        // picked up in onConfigurationChanged gets matching resources.
        val themedContext = requireContext().createConfigurationContext(resources.configuration)

        setBottomSheetBackgroundResourceRuntime(themedContext)
        binding.externalTopBarTitle.setTextColor(ContextCompat.getColor(themedContext, R.color.text_color))
        binding.externalCloseButton.setColorFilter(ContextCompat.getColor(themedContext, R.color.topbar_icon))
        binding.externalBackButton.setColorFilter(ContextCompat.getColor(themedContext, R.color.topbar_icon))
        binding.externalNavigationBarScrim.setBackgroundColor(
            ContextCompat.getColor(themedContext, R.color.bottom_sheet_navigation_bar_scrim)
        )
        binding.externalNavigationBarScrimLeft.setBackgroundColor(
            ContextCompat.getColor(themedContext, R.color.bottom_sheet_navigation_bar_scrim)
        )
        binding.externalNavigationBarScrimRight.setBackgroundColor(
            ContextCompat.getColor(themedContext, R.color.bottom_sheet_navigation_bar_scrim)
        )
    }

    internal fun updateBackButton(binding: FragmentExternalWebviewBottomSheetBinding) {
        val canGoBack = binding.externalWebView.canGoBack()
        binding.externalBackButton.isEnabled = canGoBack
        // Disabled back button stays visible but dimmed to 40 percent opacity.
        binding.externalBackButton.alpha = if (canGoBack) 1f else 0.4f
    }

    internal fun logPageLoadStart(url: String?, userAgent: String?) {
        // The URL passes through UrlUtils.sanitizeForLogging before it goes into the log record.
        Timber.logForWeb(
            data = WebLogData(
                message = "Старт загрузки external WebView",
                type = LOG_TYPE_PAGE_LOAD_START,
                source = SOURCE_EXTERNAL_WEB_VIEW,
                data = mapOf(
                    "url" to UrlUtils.sanitizeForLogging(url)
                ),
                userAgent = userAgent
            )
        )
    }

    override fun onDestroyView() {
        // The animator is cancelled before the view is torn down so it no longer moves a view that
        // is being released.
        loaderAnimator?.cancel()
        loaderAnimator = null
        super.onDestroyView()
        // A pending upload request is answered with null so the page isn't left waiting on a
        // chooser that will never report back.
        fileUploadCallback?.onReceiveValue(null)
        fileUploadCallback = null
        binding?.externalWebView?.stopLoading()
        binding?.externalWebView?.destroy()
        // Clearing the binding is what the identity checks in startLoader's posted work compare
        // against.
        binding = null
    }

    companion object {
        const val TAG = "ExternalWebViewBottomSheet"
        private const val ARG_URL = "arg_url"
        private const val ARG_TITLE = "arg_title"
        private const val ARG_VARIANT = "arg_variant"
        private const val ARG_ALLOW_DALRENIA_PATHS = "arg_allow_dalrenia_paths"
        /**
         * HEADER_DISMISS_DISTANCE_DP is the downward header drag that closes the sheet;
         * NAVIGATION_BAR_BOTTOM_PADDING_DP is the fallback bottom inset when the navigation bar
         * reports none.
         */
        private const val HEADER_DISMISS_DISTANCE_DP = 72
        private const val NAVIGATION_BAR_BOTTOM_PADDING_DP = 48
        private const val LOADER_ELEVATION = 16f
        private const val LOADER_DURATION_MS = 1500L
        internal const val DALRENIA_SCHEME = "dalrenia"
        internal const val WEB_VIEW_HOST = "wv"
        internal const val SOURCE_EXTERNAL_WEB_VIEW = "externalWebView"
        private const val LOG_TYPE_PAGE_LOAD_START = "ExternalPageLoadStart"
        internal const val LOG_TYPE_PAGE_LOAD_SUCCESS = "ExternalPageLoadSuccess"
        internal const val LOG_TYPE_PAGE_LOAD_ERROR = "ExternalPageLoadError"
        internal const val LOG_TYPE_RESOURCE_LOAD_ERROR = "ExternalResourceLoadError"
        private const val FILE_CHOOSER_TITLE = "Выберите файл"
        private const val MIME_TYPE_ALL = "*/*"
        private const val VARIANT_CURTAIN = "curtain"
        /**
         * Lowercase extensions that isLikelyDownloadUrl compares path extensions against.
         */
        private val DOWNLOAD_FILE_EXTENSIONS = setOf(
            "pdf",
            "doc",
            "docx",
            "xls",
            "xlsx",
            "ppt",
            "pptx",
            "rtf",
            "zip",
            "rar",
            "7z"
        )

        /**
         * The variant is stored as given; null or any value other than VARIANT_CURTAIN later
         * resolves to FULLSCREEN. The path list is copied into an ArrayList because Bundle stores
         * string lists only as ArrayList.
         */
        fun newInstance(
            url: String,
            title: String?,
            variant: String? = null,
            allowDalreniaPaths: List<String> = emptyList()
        ): ExternalWebViewBottomSheetFragment {
            return ExternalWebViewBottomSheetFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_URL, url)
                    putString(ARG_TITLE, title)
                    putString(ARG_VARIANT, variant)
                    putStringArrayList(ARG_ALLOW_DALRENIA_PATHS, ArrayList(allowDalreniaPaths))
                }
            }
        }

        private fun setLink(text: String, spannableString: SpannableString, linkColor: Int, textToLink: String, uri: Uri) {
            // Only the first occurrence is linked; if the text doesn't contain the link text, the
            // spannable is left plain.
            val start = text.indexOf(textToLink)
            if (start < 0) {
                return
            }

            val end = start + textToLink.length
            spannableString.setSpan(
                object : ClickableSpan() {
                    override fun onClick(view: View) {
                        view.context.startActivity(Intent(Intent.ACTION_VIEW, uri))
                    }

                    // Keeps the default link drawing but applies the given color and removes the
                    // underline.
                    override fun updateDrawState(drawState: TextPaint) {
                        super.updateDrawState(drawState)
                        drawState.color = linkColor
                        drawState.isUnderlineText = false
                    }
                },
                start,
                end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        /**
         * Returns true for tel, sms, smsto and mailto, even when no app could open them, so those
         * URLs count as handled; any other or missing scheme returns false. Example: "TEL:123"
         * gives scheme "tel" and opens the dialer chooser.
         */
        internal fun openSystemScheme(fragment: ExternalWebViewBottomSheetFragment, url: String): Boolean {
            val uri = url.toUri()
            val scheme = uri.scheme
            val lowerCaseScheme = scheme?.lowercase()
                ?: return false

            val externalIntent: Intent
            val chooserTitle: String
            when (lowerCaseScheme) {
                "tel" -> {
                    externalIntent = Intent(Intent.ACTION_DIAL, uri)
                    chooserTitle = "Call support"
                }

                "sms",
                "smsto" -> {
                    externalIntent = Intent(Intent.ACTION_SENDTO, uri)
                    chooserTitle = "Send SMS"
                }

                "mailto" -> {
                    externalIntent = Intent(Intent.ACTION_SENDTO, uri)
                    chooserTitle = "Send email"
                }

                else -> return false
            }

            try {
                fragment.startActivity(Intent.createChooser(externalIntent, chooserTitle))
            } catch (e: ActivityNotFoundException) {
                Timber.w(e, "ExternalWebView: no activity for system scheme: %s", url)
            } catch (e: SecurityException) {
                Timber.w(e, "ExternalWebView: cannot open system scheme: %s", url)
            }
            return true
        }
    }

    /**
     * Carries the DownloadListener values needed to enqueue a download; the nullable fields are
     * skipped in enqueueDownload when null or blank.
     */
    internal data class DownloadParams(
        val url: String,
        val userAgent: String?,
        val contentDisposition: String?,
        val mimeType: String?
    )
}
