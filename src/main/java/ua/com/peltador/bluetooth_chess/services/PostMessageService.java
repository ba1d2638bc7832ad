package ua.com.peltador.bluetooth_chess.services;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

import ua.com.peltador.bluetooth_chess.data.models.FcmData;
import ua.com.peltador.bluetooth_chess.data.models.FcmNotificationResponse;
import ua.com.peltador.bluetooth_chess.utils.Constants;

/**
 * FCM's legacy send endpoint: posts a data message to the device with the token in FcmData.to.
 */
public interface PostMessageService {
    @Headers("Authorization: key=" + Constants.FCM_KEY)
    @POST("fcm/send")
    Call<FcmNotificationResponse> sendMessage(@Body FcmData data);
}
