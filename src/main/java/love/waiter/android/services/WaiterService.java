package love.waiter.android.services;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import love.waiter.android.dto.AccessToken;
import love.waiter.android.dto.ChooseResponse;
import love.waiter.android.dto.City;
import love.waiter.android.dto.Count;
import love.waiter.android.dto.Country;
import love.waiter.android.dto.DiscoverMatchResponse;
import love.waiter.android.dto.GenericElement;
import love.waiter.android.dto.GenericResultBoolean;
import love.waiter.android.dto.Upload;
import love.waiter.android.dto.UploadResponse;
import love.waiter.android.dto.User;
import love.waiter.android.dto.UserCountry;
import love.waiter.android.dto.UserHobby;
import love.waiter.android.dto.UserIdAndDate;
import love.waiter.android.dto.UserMusicStyles;
import love.waiter.android.dto.UserSports;
import okhttp3.MultipartBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The Waiter REST API (paths under /api/). Every call but the sign-in carries the access token.
 * A filter is a JSON string: {"fields":[...]} keeps only those fields, {"include":[...]} adds
 * related lists, {"where":{...}} selects.
 */
public interface WaiterService {

    /** Signs in with a token of the given provider; creates the user on the first sign-in. */
    @POST("auth/{provider}")
    Call<AccessToken> authenticate(@Path("provider") String provider, @Body JsonObject body);

    @GET("users/{id}")
    Call<User> userDetails(@Path("id") String userId, @Query("filter") String filter,
                           @Query("access_token") String accessToken, @Query("lang") String language);

    /** Sets the last visit to now, less the given minutes. */
    @POST("users/{id}/lastVisit")
    Call<ResponseBody> updateLastVisit(@Path("id") String userId, @Query("minutesAgo") String minutesAgo,
                                       @Query("access_token") String accessToken);

    /** Partial update of the user's own fields (e.g. {"lastReturnedProfiles":[]}). */
    @PATCH("users/{id}")
    Call<User> updateUser(@Path("id") String userId, @Body JsonObject body, @Query("access_token") String accessToken);

    /** Partial update of the details, life skills and love life; JSON null clears a field. */
    @PATCH("users/{id}/details")
    Call<Void> updateUserDetails(@Path("id") String userId, @Body JsonObject body, @Query("access_token") String accessToken);

    /** Partial update of the search criteria (ages, sizes, distance, lists); sets criteriaModified. */
    @PATCH("users/{id}/searchCriteria")
    Call<Void> updateSearchCriteria(@Path("id") String userId, @Body JsonObject body, @Query("access_token") String accessToken);

    /** Registers this device; the answer says whether the server already knew it. */
    @PUT("users/{id}/device")
    Call<GenericResultBoolean> updateDevice(@Path("id") String userId, @Body JsonObject device,
                                            @Query("access_token") String accessToken);

    @PUT("users/{id}/pushId")
    Call<ResponseBody> updatePushId(@Path("id") String userId, @Body JsonObject body, @Query("access_token") String accessToken);

    /** {"coordinates":[longitude, latitude]} */
    @PUT("users/{id}/location")
    Call<ResponseBody> updateLocation(@Path("id") String userId, @Body JsonObject location, @Query("access_token") String accessToken);

    /** Runs the daily search when none ran today; the result says whether one ran. */
    @POST("users/{id}/launchSearch")
    Call<GenericResultBoolean> launchSearch(@Path("id") String userId, @Query("access_token") String accessToken);

    /** Runs the daily search when none ran today, or again when the coup double is spent. */
    @POST("users/{id}/dailySearch")
    Call<GenericResultBoolean> dailySearch(@Path("id") String userId, @Query("useCoupDouble") boolean useCoupDouble,
                                           @Query("access_token") String accessToken);

    /** Names, photos and state of the given users, in the order of the ids. */
    @GET("users/{id}/detailsAndPhotos")
    Call<List<User>> detailsAndPhotos(@Path("id") String userId, @Query("ids") List<String> ids,
                                      @Query("access_token") String accessToken);

    /** {"data":{"qty":n}}: reveals n of the likes received, for two tips each. */
    @POST("users/{id}/discoverMatch")
    Call<DiscoverMatchResponse> discoverMatch(@Path("id") String userId, @Body JsonObject body,
                                              @Query("access_token") String accessToken);

    @GET("users/{id}/viewed/count")
    Call<Count> countViewed(@Path("id") String userId, @Query("access_token") String accessToken);

    /** {"msg":{"choosenId":..., "price":0|1, "secondChance":...}} */
    @POST("users/{id}/choose")
    Call<ChooseResponse> choose(@Path("id") String userId, @Body JsonObject body, @Query("access_token") String accessToken);

    @PUT("users/{id}/ratings/{ratedId}")
    Call<ResponseBody> rateProfile(@Path("id") String userId, @Path("ratedId") String ratedUserId, @Query("note") int note,
                                   @Query("access_token") String accessToken);

    /** The user's matches, newest first; hasMessage says whether they already wrote to each other. */
    @GET("users/{id}/matches")
    Call<List<User>> getMatches(@Path("id") String userId, @Query("access_token") String accessToken);

    @DELETE("users/{id}/matches/{otherId}")
    Call<ResponseBody> deleteMatch(@Path("id") String userId, @Path("otherId") String otherUserId,
                                   @Query("access_token") String accessToken);

    /** {"data":{"userid":..., "reason_code":n}} */
    @POST("users/{id}/reports")
    Call<ResponseBody> reportUser(@Path("id") String userId, @Body JsonObject body, @Query("access_token") String accessToken);

    @DELETE("users/{id}/viewed/{viewedId}")
    Call<ResponseBody> deleteViewed(@Path("id") String userId, @Path("viewedId") String viewedUserId,
                                    @Query("access_token") String accessToken);

    /** {"id":..., "date":...} */
    @POST("users/{id}/blacklisted")
    Call<UserIdAndDate> addBlacklisted(@Path("id") String userId, @Body JsonObject body, @Query("access_token") String accessToken);

    @POST("users/{id}/messageBeforeMatch")
    Call<ResponseBody> sendMessageBeforeMatch(@Path("id") String userId, @Query("likeId") String likeId,
                                              @Query("message") String message, @Query("access_token") String accessToken);

    @GET("usercountries")
    Call<List<UserCountry>> getuserCountries(@Query("filter") String filter, @Query("access_token") String accessToken);

    /** {"position":n}: links the country to the user at that place, or moves it there. */
    @PUT("users/{id}/countries/rel/{countryId}")
    Call<ResponseBody> addUserCountry(@Path("id") String userId, @Path("countryId") int countryId, @Body JsonObject body,
                                      @Query("access_token") String accessToken);

    @DELETE("users/{id}/countries/rel/{countryId}")
    Call<ResponseBody> deleteUserCountry(@Path("id") String userId, @Path("countryId") Integer countryId,
                                         @Query("access_token") String accessToken);

    @GET("users/{id}/hobbies")
    Call<ArrayList<UserHobby>> getUserHobbies(@Path("id") String userId, @Query("access_token") String accessToken);

    @GET("users/{id}/sports")
    Call<ArrayList<UserSports>> getUserSports(@Path("id") String userId, @Query("access_token") String accessToken);

    @GET("users/{id}/musicStyles")
    Call<ArrayList<UserMusicStyles>> getUserMusicStyles(@Path("id") String userId, @Query("access_token") String accessToken);

    @PUT("users/{id}/hobbies")
    Call<ArrayList<UserHobby>> updateUserHobbies(@Path("id") String userId, @Body List<Integer> ids,
                                                 @Query("access_token") String accessToken);

    @PUT("users/{id}/sports")
    Call<ArrayList<UserSports>> updateUserSports(@Path("id") String userId, @Body List<Integer> ids,
                                                 @Query("access_token") String accessToken);

    @PUT("users/{id}/musicStyles")
    Call<ArrayList<UserMusicStyles>> updateUserMusicStyles(@Path("id") String userId, @Body List<Integer> ids,
                                                           @Query("access_token") String accessToken);

    @GET("countries")
    Call<List<Country>> getCountries(@Query("lang") String language, @Query("access_token") String accessToken);

    /** A reference list (eyeColour, pets, hobbies, ...); gender narrows the lists that depend on it. */
    @GET("references/{list}")
    Call<List<GenericElement>> getReferenceList(@Path("list") String list, @Query("lang") String language,
                                                @Query("gender") String gender, @Query("access_token") String accessToken);

    /** Cities whose name is like the pattern ('%' matches anything). */
    @GET("cities")
    Call<List<City>> findCities(@Query("q") String query, @Query("access_token") String accessToken);

    @Multipart
    @POST("users/{id}/uploads")
    Call<UploadResponse> upload(@Path("id") String userId, @Query("access_token") String accessToken,
                                @Part MultipartBody.Part uploadedFile);

    /** {"position":n} */
    @PATCH("users/{id}/uploads/{uploadId}")
    Call<Upload> updatePhoto(@Path("id") String userId, @Path("uploadId") String uploadId, @Body JsonObject body,
                             @Query("access_token") String accessToken);

    /** A selfie for the verification badge, which becomes "in progress". */
    @Multipart
    @POST("users/{id}/selfie")
    Call<ResponseBody> uploadSelfie(@Path("id") String userId, @Query("access_token") String accessToken,
                                    @Part MultipartBody.Part selfie);

    /** {"productId", "purchaseToken", "orderId"}: credits the tips bought, or the subscription. */
    @POST("users/{id}/purchases")
    Call<ResponseBody> registerPurchase(@Path("id") String userId, @Body JsonObject purchase,
                                        @Query("access_token") String accessToken);
}
