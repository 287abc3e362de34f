package dalrenia.dgis.ru.sdk

/**
 * SPay SDK initialization state machine.
 *
 * Transitions:
 * - NOT_INITIALIZED → INITIALIZING (when initializeSdk() starts)
 * - INITIALIZING → INITIALIZED (when initialization succeeds)
 * - INITIALIZING → INITIALIZATION_FAILED (when ConfigError is received)
 */
internal enum class SdkInitState {
    NOT_INITIALIZED,
    INITIALIZING,
    INITIALIZED,
    INITIALIZATION_FAILED
}
