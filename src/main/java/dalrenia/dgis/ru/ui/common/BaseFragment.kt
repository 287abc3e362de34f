/*
 * Routes back presses to the overridable onBackPressed through one callback registered with the
 * activity dispatcher under the view lifecycle; the default disables it and re-dispatches, passing
 * the press to the next handler.
 */
package dalrenia.dgis.ru.ui.common

import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment

abstract class BaseFragment : Fragment() {

    private val onBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            onBackPressed()
        }
    }

    /**
     * Bound to the view's lifecycle, so the callback leaves the dispatcher with the view.
     */
    fun addOnBackPressedCallback() {
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, onBackPressedCallback)
    }

    fun enableOnBackPressedCallback() {
        onBackPressedCallback.isEnabled = true
    }

    fun removeOnBackPressedCallback() {
        onBackPressedCallback.isEnabled = false
    }

    open fun onBackPressed() {
        // Must come first, or the re-dispatched press would return here.
        removeOnBackPressedCallback()
        requireActivity().onBackPressedDispatcher.onBackPressed()
    }
}
