/*
 * Declares the Retrofit HTTP endpoints for OTP login, home market data, settings, game rates,
 * saving bank details, notifications and referral data. Each method returns a Call, which does
 * nothing until the caller enqueues or executes it.
 */
package com.example.tsonline

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ApiInterface {

    /**
     * A form-encoded POST sends the three values in the request body under the field names shown,
     * and the reply is parsed into OtpResponse.
     */
    @FormUrlEncoded
    @POST("api/send_otp.php")
    fun sendOtp(
        @Field("name") name: String,
        @Field("mobile") mobile: String,
        @Field("ref_code") ref_code: String
    ): Call<OtpResponse>

    @FormUrlEncoded
    @POST("api/verify_otp.php")
    fun verifyOtp(
        @Field("mobile") mobile: String,
        @Field("otp") otp: String
    ): Call<OtpResponse>

    // --- Market Home Data ---
    @FormUrlEncoded
    @POST("api/get_market.php")
    fun getHomeData(@Field("user_id") userId: String): Call<HomeResponse>

    // --- Settings & Bank ---
    @GET("api/get_settings.php")
    fun getSettings(): Call<SettingsResponse>

    @GET("api/game_rate.php")
    fun getGameRates(): Call<GameRateResponse>

    /**
     * BankDetailsActivity posts to this same path through Volley instead, sending user_id,
     * holder_name, account_no and ifsc but no bank_name.
     */
    @FormUrlEncoded
    @POST("api/save_bank.php")
    fun saveBank(
        @Field("user_id") userId: String,
        @Field("bank_name") bankName: String,
        @Field("account_no") accountNo: String,
        @Field("ifsc") ifsc: String,
        @Field("holder_name") holder: String
    ): Call<BasicResponse>

    // --- Notifications & Referral ---
    @GET("api/notifications.php")
    fun getNotifications(): Call<NotificationResponse>

    /**
     * Unlike the form endpoints, user_id goes in the URL query string.
     */
    @GET("api/refer_earn.php")
    fun getReferralData(@Query("user_id") userId: String): Call<ReferResponse>
}
