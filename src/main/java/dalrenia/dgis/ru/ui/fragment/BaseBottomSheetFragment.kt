package dalrenia.dgis.ru.ui.fragment

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import dalrenia.dgis.ru.R

/**
 * A bottom sheet that opens expanded and never stops half way: [Mode.FULLSCREEN] takes the full
 * screen height, [Mode.CURTAIN] leaves a gap at the top.
 */
abstract class BaseBottomSheetFragment : BottomSheetDialogFragment() {

    enum class Mode { CURTAIN, FULLSCREEN }

    abstract val mode: Mode

    override fun onStart() {
        super.onStart()
        val sheet = bottomSheet() ?: return
        val screenHeight = resources.displayMetrics.heightPixels
        val sheetHeight = when (mode) {
            Mode.FULLSCREEN -> screenHeight
            Mode.CURTAIN -> screenHeight - (CURTAIN_TOP_GAP_DP * resources.displayMetrics.density).toInt()
        }
        sheet.layoutParams = sheet.layoutParams.apply { height = sheetHeight }
        BottomSheetBehavior.from(sheet).apply {
            skipCollapsed = true
            peekHeight = sheetHeight
            state = BottomSheetBehavior.STATE_EXPANDED
        }
        setBottomSheetBackgroundResourceRuntime(requireContext())
        reapplySystemBars()
    }

    /**
     * Paints the sheet container in the given context's colours, so a night-mode context gives
     * the night surface.
     */
    fun setBottomSheetBackgroundResourceRuntime(context: Context) {
        bottomSheet()?.setBackgroundColor(ContextCompat.getColor(context, R.color.surface_primary))
    }

    /**
     * Sets the dialog window's bar colour and icon appearance for the current night mode.
     */
    fun reapplySystemBars() {
        val window = dialog?.window ?: return
        val themedContext = requireContext().createConfigurationContext(resources.configuration)
        val isNightMode = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            @Suppress("DEPRECATION")
            window.navigationBarColor = ContextCompat.getColor(themedContext, R.color.bottom_sheet_navigation_bar_scrim)
        }
        WindowInsetsControllerCompat(window, window.decorView).apply {
            isAppearanceLightNavigationBars = !isNightMode
            isAppearanceLightStatusBars = !isNightMode
        }
    }

    private fun bottomSheet(): ViewGroup? =
        dialog?.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet) as? ViewGroup

    companion object {
        private const val CURTAIN_TOP_GAP_DP = 48
    }
}
