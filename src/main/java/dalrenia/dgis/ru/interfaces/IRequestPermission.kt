/*
 * Requests a named permission or notification access and passes the Boolean result to a callback.
 */
package dalrenia.dgis.ru.interfaces

interface IRequestPermission {

    fun request(permission: String, callback: (Boolean) -> Unit)

    fun requestNotification(callback: (Boolean) -> Unit)
}
