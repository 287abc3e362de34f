/*
 * Builds one Retrofit instance on first use, with a default OkHttp client and Gson conversion, and
 * then reuses it. The baseUrl passed on later calls is ignored.
 */
package dalrenia.dgis.ru.firebase

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {

    private var retrofit: Retrofit? = null

    fun getClient(baseUrl: String): Retrofit {
        if (retrofit == null) {
            val builder = OkHttpClient.Builder()

            retrofit = Retrofit.Builder()
                .client(builder.build())
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        }
        return retrofit!!
    }
}
