package dalrenia.dgis.ru.utils

import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat

fun Window.makeNavigationBarTransparent(
    navigationBarColor: Int = Color.TRANSPARENT,
    isAppearanceLightNavigationBars: Boolean = true,
    isAppearanceLightStatusBars: Boolean = isAppearanceLightNavigationBars
) {
    // Allow content to extend behind system bars
    WindowCompat.setDecorFitsSystemWindows(this, false)

    // Tell the system that the layout should be drawn behind system bars
    decorView.systemUiVisibility = decorView.systemUiVisibility or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE

    // From API 35, apps targeting it are drawn edge to edge and the bar colour setters have no
    // effect, so these steps run only below it.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
        // The colour set below takes effect only with this flag set and the translucent flag
        // cleared.
        addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        // Apply provided navigation bar color (defaults to fully transparent)
        this.navigationBarColor = navigationBarColor
        // Remove subtle divider (line) above the navigation bar when available
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            navigationBarDividerColor = Color.TRANSPARENT
        }
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // Otherwise the system may add a contrast scrim behind the transparent navigation bar.
        isNavigationBarContrastEnforced = false
    }

    // Adjust icon appearance depending on the background color (dark/light)
    val controller = WindowInsetsControllerCompat(this, decorView)
    // True requests dark icons, suited to light bar backgrounds.
    controller.isAppearanceLightNavigationBars = isAppearanceLightNavigationBars
    // Also adjust status bar icons appearance. By default, tie it to the nav bar one.
    controller.isAppearanceLightStatusBars = isAppearanceLightStatusBars
}
