/*
 * Reports location access as granted when either the request result or the fragment's own check
 * says so.
 */
package dalrenia.dgis.ru.ui.fragment

internal class LocationPermissionCallback(
    private val callback: (Boolean) -> Unit,
    private val fragment: ExternalWebViewBottomSheetFragment
) : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
        callback(granted || fragment.isLocationPermissionGranted())
    }
}
