/*
 * Carries a push token plus device model, timezone, locale and app version.
 */
package dalrenia.dgis.ru.model

data class PushRegistrationData(
    val token:         String,
    val model:         String,
    val timezone:      String,
    val locale:        String,
    val app_version:   String
) {
    /**
     * Declared in the body, so equals, hashCode, copy and toString ignore it.
     */
    val platform: String = "android"
}
