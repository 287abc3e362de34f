/*
 * Builds the push API service from the shared Retrofit client on every access.
 */
package dalrenia.dgis.ru.firebase

object Common {
    private const val BASE_URL = "https://push.api.example"

    val retrofitService: IPushApi
        get() = RetrofitClient.getClient(BASE_URL).create(IPushApi::class.java)
}
