/*
 * Wraps one SingleLiveData so callers read it and write through setters that drop nulls, leaving
 * the last non-null value in place.
 */
package dalrenia.dgis.ru.ui.common

abstract class StateLiveDataDispatcher<T> {

    private val _liveData: SingleLiveData<T> = SingleLiveData()

    val liveData: SingleLiveData<T>
        get() = _liveData

    val value: T?
        get() = _liveData.value

    // Null values are ignored.
    fun postValue(value: T?) {
        if (value == null) return
        _liveData.postValue(value)
    }

    // Null values are ignored.
    fun setValue(value: T?) {
        if (value == null) return
        _liveData.value = value
    }
}
