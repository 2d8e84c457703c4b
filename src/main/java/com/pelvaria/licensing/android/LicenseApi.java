/*
 * Retrofit interface for the licensing server. Each void method with a trailing Callback is sent
 * asynchronously, @Body objects are serialized by the client's converter, and @Query values are
 * appended to the URL in parameter order.
 */
package com.pelvaria.licensing.android;

import com.pelvaria.licensing.model.ActivateModel;
import com.pelvaria.licensing.model.CorelActivateModel;
import com.pelvaria.licensing.model.LoginModel;
import com.pelvaria.licensing.model.LogoutModel;
import com.pelvaria.licensing.model.NewAccountModel;
import com.pelvaria.licensing.model.response.ActivateResponse;
import com.pelvaria.licensing.model.response.CorelActivateResponse;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

public interface LicenseApi {

    @POST("/activation/unbind")
    void logout(@Body LogoutModel model, Callback<ActivateResponse> cb);

    /**
     * Login and activate hit the same path, differing only in the body model sent.
     */
    @POST("/activation/activate")
    void login(@Body LoginModel model, Callback<ActivateResponse> cb);

    @POST("/activation/trial")
    void trial(@Body ActivateModel model, Callback<ActivateResponse> cb);

    @POST("/activation/activate")
    void activate(@Body ActivateModel model, Callback<ActivateResponse> cb);

    /**
     * CapabilitiesCallback reads the name value back from the request URL by taking everything
     * after name=, so name has to stay the last query parameter.
     */
    @GET("/capability/check-availability")
    void checkCapability(@Query( value = "token" ) String token,
                         @Query("deviceId") String deviceId,
                         @Query("name") String name,
                         Callback<Response> callback);

    /**
     * Like checkCapability, this uses a raw Response callback, so no reply body is converted into
     * a model.
     */
    @GET("/egi-export/get-exports-number")
    void checkExports(@Query( value = "token" ) String token,
                      @Query( value = "deviceId") String deviceId,
                      @Query("serialNumber") String serialNumber,
                      Callback<Response> callback);

    @POST( "/user/create" )
    void newAccount(@Body NewAccountModel model, Callback<Response> cb);


    @POST( "/egi-export/set-exports-number" )
    void updateExports(@Query("token") String token,
                       @Query("deviceId") String deviceId,
                       @Query("serialNumber") String serialNumber,
                       @Query("exportsNumber") String exportsNumber,
                       Callback<Response> callback);


    /**
     * Unlike the other activation calls, this path has no /activation prefix and answers with its
     * own response type.
     */
    @POST("/activate")
    void activateCorel(@Body CorelActivateModel model, Callback<CorelActivateResponse> cb);
}
