/*
 * Declares the HTTP endpoints the app calls through Retrofit, which builds each request from a
 * method's annotations and arguments. Most calls post a JSON model with an Authorization header
 * value and return an RxJava Observable, so nothing is sent until a subscriber attaches. Methods
 * taking @Url get their full address at call time, and the rest resolve a fixed path against the
 * client's base URL. Two PUT methods send raw request bodies with every header supplied by the
 * caller, and one GET streams a file download.
 */
package com.app.unito.apiservice;

import com.app.unito.apiservice.model.AlexaResponseModel;
import com.app.unito.apiservice.model.BarInfoModel;
import com.app.unito.apiservice.model.ChartInfoModel;
import com.app.unito.apiservice.model.DirModeRegistrationModel;
import com.app.unito.apiservice.model.FirmwareModel;
import com.app.unito.apiservice.model.GetBaseURLModel;
import com.app.unito.apiservice.model.GetBaseURLModelForDir;
import com.app.unito.apiservice.model.GetChartInfoModel;
import com.app.unito.apiservice.model.GetFirmwareModel;
import com.app.unito.apiservice.model.GetFwUpdateMetadataModel;
import com.app.unito.apiservice.model.GetLineInfoModel;
import com.app.unito.apiservice.model.HomeRegistModel;
import com.app.unito.apiservice.model.HomeRegistrationModel;
import com.app.unito.apiservice.model.LineInfoModel;
import com.app.unito.apiservice.model.MqttResponseModel;
import com.app.unito.apiservice.model.NewGetBaseURLModel;
import com.app.unito.apiservice.model.NewResetPushNotification;
import com.app.unito.apiservice.model.NewResponseModel;
import com.app.unito.apiservice.model.RegisterVerificationModel;
import com.app.unito.apiservice.model.RequestPasswordSetModel;
import com.app.unito.apiservice.model.ResetPushNotification;
import com.app.unito.apiservice.model.ResponseModel;
import com.app.unito.apiservice.model.ServiceModel;
import com.app.unito.apiservice.model.UserPasswordCodeRequestModel;

import io.reactivex.Observable;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface BaseApiService {

    /**
     * Overloaded with the next method, Java picks the version by the body's static type. A
     * GetBaseURLModel body yields ResponseModel and a GetBaseURLModelForDir body yields
     * NewResponseModel. The static headers are added to every call, and Retrofit leaves out the
     * Authorization header when its argument is null.
     */
    @Headers({"Content-Type:application/json", "dataType:json"})
    @POST
    Observable<ResponseModel> getBaseUrl(@Url String url, @Body GetBaseURLModel model, @Header("Authorization") String header);

    @Headers({"Content-Type:application/json", "dataType:json"})
    @POST
    Observable<NewResponseModel> getBaseUrl(@Url String url, @Body GetBaseURLModelForDir model, @Header("Authorization") String header);

    @Headers({"Content-Type:application/json", "dataType:json"})
    @POST
    Observable<ResponseModel> serviceCall(@Url String url, @Body ServiceModel model, @Header("Authorization") String header);

    @Headers({"Content-Type:application/json", "dataType:json"})
    @POST
    Observable<AlexaResponseModel> alexaVerification(@Url String url, @Body RegisterVerificationModel model, @Header("Authorization") String header);

    @Headers({"Content-Type:application/json", "dataType:json"})
    @POST
    Observable<AlexaResponseModel> alexaPaswordCode(@Url String url, @Body UserPasswordCodeRequestModel model, @Header("Authorization") String header);

    @Headers({"Content-Type:application/json", "dataType:json"})
    @POST
    Observable<AlexaResponseModel> alexaPasswordSet(@Url String url, @Body RequestPasswordSetModel model, @Header("Authorization") String header);

    /**
     * The path starts with a slash, so Retrofit resolves it against the base URL's host root and
     * drops any path in the base URL. passwordSet and resetPushNotification post to this same
     * Provisioning endpoint, and only the serialized body differs between them.
     */
    @Headers({"Content-Type:application/json", "dataType:json"})
    @POST("/Unito/Manage1.asmx/Provisioning")
    Observable<ResponseModel> requestCode(@Body UserPasswordCodeRequestModel model, @Header("Authorization") String header);

    @Headers({"Content-Type:application/json", "dataType:json"})
    @POST("/Unito/Manage1.asmx/Provisioning")
    Observable<ResponseModel> passwordSet(@Body RequestPasswordSetModel model, @Header("Authorization") String header);

    @Headers({"Content-Type:application/json", "dataType:json"})
    @POST("/Unito/Manage1.asmx/DirModeRegistration")
    Observable<ResponseModel> dirModeRegistration(@Body DirModeRegistrationModel model, @Header("Authorization") String header);

    @Headers({"Content-Type:application/json", "dataType:json"})
    @POST("/Unito/Manage1.asmx/Provisioning")
    Observable<ResponseModel> resetPushNotification(@Body ResetPushNotification model, @Header("Authorization") String header);

    /**
     * Unlike resetPushNotification above, the caller supplies the full address, and the reply is
     * parsed as NewResponseModel.
     */
    @Headers({"Content-Type:application/json", "dataType:json"})
    @POST
    Observable<NewResponseModel> newResetPushNotification(@Url String url, @Body NewResetPushNotification model, @Header("Authorization") String header);

    @Headers({"Content-Type:application/json", "dataType:json"})
    @POST("/unito/app/homeRegister")
    Observable<HomeRegistModel> homeRegistration(@Body HomeRegistrationModel model, @Header("Authorization") String header);

    /**
     * Replies are parsed into MqttResponseModel, which carries device versions, a socket token and
     * topic name lists.
     */
    @Headers({"Content-Type:application/json", "dataType:json"})
    @POST("/unito/app/registerVerification")
    Observable<MqttResponseModel> homeVerification(@Body RegisterVerificationModel model, @Header("Authorization") String header);

    @Headers({"Content-Type:application/json", "dataType:json"})
    @POST("/Unito/Manage1.asmx/GetFwUpdateMetadata")
    Observable<ResponseModel> getFwUpdateMetadata(@Body GetFwUpdateMetadataModel model, @Header("Authorization") String header);

    /**
     * Both OTA lookups return GetFirmwareModel. This one posts a FirmwareModel, while getOTAFile
     * posts the GetFwUpdateMetadataModel that getFwUpdateMetadata also uses.
     */
    @Headers({"Content-Type:application/json", "dataType:json"})
    @POST
    Observable<GetFirmwareModel> getESPOTAFile(@Url String url, @Body FirmwareModel model, @Header("Authorization") String header);

    @Headers({"Content-Type:application/json", "dataType:json"})
    @POST
    Observable<GetFirmwareModel> getOTAFile(@Url String url, @Body GetFwUpdateMetadataModel model, @Header("Authorization") String header);

    /**
     * Takes the same body type as the first getBaseUrl, but the reply is parsed as
     * NewGetBaseURLModel.
     */
    @Headers({"Content-Type:application/json", "dataType:json"})
    @POST
    Observable<NewGetBaseURLModel> getBaseUrl_new(@Url String url, @Body GetBaseURLModel model, @Header("Authorization") String header);


    /**
     * getChartInfo and getBarInfo post the same GetChartInfoModel to different paths and parse
     * different reply types.
     */
    @Headers({"Content-Type:application/json", "dataType:json"})
    @POST("/unito/getWaterConsumptionPercentage")
    Observable<ChartInfoModel> getChartInfo(@Body GetChartInfoModel model, @Header("Authorization") String header);

    @Headers({"Content-Type:application/json", "dataType:json"})
    @POST("/unito/getDevicePowerConsumption")
    Observable<BarInfoModel> getBarInfo(@Body GetChartInfoModel model, @Header("Authorization") String header);

    @Headers({"Content-Type:application/json", "dataType:json"})
    @POST("/unito/getDeviceTemperatureChange")
    Observable<LineInfoModel> getLineInfo(@Body GetLineInfoModel model, @Header("Authorization") String header);

    @Streaming
    @GET
    Call<ResponseBody> downloadFile(@Url String fileUrl);


    /**
     * No static headers apply here: each header comes from an argument and is sent as given, and a
     * null argument drops that header. Retrofit takes the Content-Type argument as the body's
     * media type and throws if it cannot parse it. fwUpdateNewFlow below takes the same arguments
     * plus Cache-Control, Postman-Token, Accept-Encoding and Connection. Setting Accept-Encoding
     * there stops OkHttp from transparently decompressing a gzip reply.
     */
    @PUT
    Observable<ResponseModel> fwupdate1(
            @Url String url,
            @Body RequestBody body,
            @Header("Integrity-MD5") String getIntegrity,
            @Header("Content-Type") String contentType,
            @Header("User-Agent") String UserAgent,
            @Header("Accept") String Accept,
            @Header("Expect") String Expect
    );

    // New Fwupdate flow
    @PUT
    Observable<ResponseModel> fwUpdateNewFlow(
            @Url String url,
            @Body RequestBody body,

            @Header("Integrity-MD5") String getIntegrity,
            @Header("Content-Type") String contentType,
            @Header("User-Agent") String UserAgent,
            @Header("Accept") String Accept,
            @Header("Cache-Control") String postman,
            @Header("Postman-Token") String postmanToken,
            @Header("Accept-Encoding") String acceptencoding,
            @Header("Connection") String conn,
            @Header("Expect") String Expect

    );


}
