/*
 * One Retrofit GET to the relative path "ota", sending model, file type and MAC as query
 * parameters and returning the raw body.
 */
package com.talrarex.client.ota.http;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface HttpApi {


    @GET("ota")
    public Call<ResponseBody> getListThird(@Query("modelName") String modelName, @Query("fileType") int fileType, @Query("mac") String macAddress);

}
