/*
 * Declares Retrofit calls on the push server's device endpoint, keyed by the app instance ID in
 * the path. Both PUT variants send the registration data as the body, along with client-id and
 * appInstanceId headers. putDeviceAuth also adds an auth-token header. deleteDevice sends only the
 * path ID. Each method returns a Call that has not been started.
 */
package dalrenia.dgis.ru.firebase

import dalrenia.dgis.ru.model.PushRegistrationData
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Header
import retrofit2.http.PUT
import retrofit2.http.Path

interface IPushApi {
    @PUT("/1.0/devices/{appInstanceId}")
    fun putDevice(
        @Path("appInstanceId") appInstanceIdPath: String,
        @Header("client-id") clientId: String,
        @Header("appInstanceId") appInstanceId: String,
        @Body registrationData: PushRegistrationData
    ): Call<PushResponse>

    @PUT("/1.0/devices/{appInstanceId}")
    fun putDeviceAuth(
        @Path("appInstanceId") appInstanceIdPath: String,
        @Header("auth-token") authToken: String,
        @Header("client-id") clientId: String,
        @Header("appInstanceId") appInstanceId: String,
        @Body registrationData: PushRegistrationData
    ): Call<PushResponse>

    @DELETE("/1.0/devices/{appInstanceId}")
    fun deleteDevice(@Path("appInstanceId") appInstanceIdPath: String): Call<PushResponse>
}
