package dalrenia.dgis.ru.firebase

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

/**
 * followUp is enqueued on any HTTP response, including an error status. A transport failure
 * skips it.
 */
class PusherCallback(private val followUp: Call<PushResponse>? = null) :
    Callback<PushResponse> {

    override fun onFailure(call: Call<PushResponse>, t: Throwable) {
        Timber.e(t, "FCM registering failed")
    }

    override fun onResponse(call: Call<PushResponse>, response: Response<PushResponse>) {
        Timber.v("Response from push notification server: ${response.isSuccessful}, ${response.code()}, ${response.body()}")
        // The follow-up gets a callback with no successor, so at most two calls are chained.
        followUp?.enqueue(PusherCallback())
    }
}
