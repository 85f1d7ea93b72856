/*
 * Declares Retrofit GET endpoints on a mobile access service. Each method sends its arguments as
 * URL query parameters. Its void return and Callback parameter mean the String response or failure
 * arrives asynchronously through that callback.
 */
package com.ixvotra.domain.interfaces;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface IServiceRepository {

    @GET("/MobileAccess/AuthenticateWithAuthenticationToken")
    public void AuthenticateWithAuthenticationToken(@Query("authenticationToken") String authenticationToken, Callback<String> result);

    @GET("/MobileAccess/LogClientError")
    public void LogClientError(@Query("clubID") String clubID, @Query("stackTrace") String stackTrace, Callback<String> result);

    @GET("/MobileAccess/LogBTUserActivity")
    public void LogBTUserActivity(@Query("btDeviceID") String btDeviceID, @Query("mobileDeviceInfo") String mobileDeviceInfo, Callback<String> result);


}
