/*
 * Declares the service's REST endpoints as a Retrofit interface. Each method maps to one HTTP call
 * whose relative path is resolved against the base URL of the Retrofit instance that creates it,
 * and it returns a Call for the caller to run. Response JSON is converted into the model type
 * named in each Call, and Call<Void> is used where no response body is read. List endpoints page
 * with page and page_size query parameters, except that channel messages page by a before value
 * and missed messages by a since value.
 */
package io.wellanor.wellanorSdk;

import com.google.gson.JsonObject;
import com.squareup.okhttp.RequestBody;

import java.util.List;
import java.util.Map;

import retrofit.Call;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.HTTP;
import retrofit.http.Headers;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.PartMap;
import retrofit.http.Path;
import retrofit.http.Query;

interface WellaNorApi {
    /**
     * Form-encoded: each entry of params becomes one form field, not a JSON body.
     */
    @FormUrlEncoded
    @POST("users/login")
    Call<WellaNorLoginResponse> login(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("users")
    Call<Void> register(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("users/reset")
    Call<Void> resetPassword(@Field("email") String email);

    @DELETE("users/logout")
    Call<Void> logout();

    @DELETE("notifications")
    Call<Void> unregisterNotificationToken();

    @POST("notifications")
    Call<Void> registerNotificationToken(@Body WellaNorNotificationToken registrationToken);

    @GET("users")
    Call<List<WellaNorUser>> getUsers(@Query("page") int page, @Query("page_size") int pageSize);

    @GET("search/users")
    Call<List<WellaNorUser>> searchUsers(@Query("q") String query, @Query("page") int page, @Query("page_size") int pageSize);

    @GET("users/me")
    Call<WellaNorUser> getAuthenticatedUser();

    @GET("users/{user_id}")
    Call<WellaNorUser> getUser(@Path("user_id") String user_id);

    /**
     * The map is serialized by the converter as the JSON request body.
     */
    @PUT("users/{user_id}")
    Call<WellaNorUser> updateUser(@Path("user_id") String user_id, @Body Map<String, Object> params);

    /**
     * Multipart upload: each map entry is sent as a part named by its key, and the RequestBody
     * supplies that part's content and media type.
     */
    @Multipart
    @PUT("users/{user_id}/avatar")
    Call<WellaNorUser> updateUserAvatar(@Path("user_id") String user_id, @PartMap Map<String, RequestBody> params);

    @HTTP(method = "DELETE", path = "users/{user_id}/meta", hasBody = true)
    Call<Void> removeUserMeta(@Path("user_id") String user_id, @Body List<String> params);

    @GET("app")
    Call<WellaNorAppDetails> getAppDetails();

    @GET("channels")
    Call<List<WellaNorChannel>> getChannels(@Query("page") int page, @Query("page_size") int pageSize);

    @GET("channels/public")
    Call<List<WellaNorChannel>> getPublicChannels(@Query("page") int page, @Query("page_size") int pageSize);

    /**
     * Sends a single form field, user_id.
     */
    @FormUrlEncoded
    @POST("channels/direct")
    Call<WellaNorChannel> createDirectChannel(@Field("user_id") String user_id);

    /**
     * Unlike updateChannel, this sends its params as form fields rather than JSON, so each value
     * is converted to its string form.
     */
    @FormUrlEncoded
    @POST("channels")
    Call<WellaNorChannel> createChannel(@FieldMap Map<String, Object> params);

    @GET("channels/{channel_id}")
    Call<WellaNorChannel> getChannel(@Path("channel_id") String channel_id);

    @PUT("channels/{channel_id}")
    Call<WellaNorChannel> updateChannel(@Path("channel_id") String channel_id, @Body Map<String, Object> params);

    @Multipart
    @PUT("channels/{channel_id}/image")
    Call<WellaNorChannel> updateChannelImage(@Path("channel_id") String channel_id, @PartMap Map<String, RequestBody> params);

    /**
     * subscribeToChannelEvents and unsubscribeFromChannelEvents share this path and differ only by
     * POST versus DELETE.
     */
    @POST("channels/{channel_id}/subscriptions")
    Call<WellaNorChannel> subscribeToChannelEvents(@Path("channel_id") String channel_id);

    @DELETE("channels/{channel_id}/subscriptions")
    Call<WellaNorChannel> unsubscribeFromChannelEvents(@Path("channel_id") String channel_id);

    @PUT("channels/{channel_id}/accept")
    Call<WellaNorChannel> acceptChannelInvitation(@Path("channel_id") String channel_id);

    @GET("channels/{channel_id}/invites")
    Call<List<WellaNorChannelUser>> getChannelInvitations(@Path("channel_id") String channel_id, @Query("page") int page, @Query("page_size") int pageSize);

    @GET("channels/{channel_id}/attachments")
    Call<List<WellaNorAttachment>> getChannelAttachments(@Path("channel_id") String channel_id, @Query("page") int page, @Query("page_size") int pageSize);

    /**
     * The upload's response is parsed as a WellaNorMessage, not as an attachment.
     */
    @Multipart
    @POST("channels/{channel_id}/attachments")
    Call<WellaNorMessage> createChannelAttachment(@Path("channel_id") String channel_id, @PartMap Map<String, RequestBody> params);

    @GET("channels/{channel_id}/requests")
    Call<List<WellaNorChannelUser>> getChannelRequests(@Path("channel_id") String channel_id, @Query("page") int page, @Query("page_size") int pageSize);

    @POST("channels/{channel_id}/requests")
    Call<WellaNorChannelUser> requestToJoinChannel(@Path("channel_id") String channel_id);

    /**
     * Takes two path parameters: the channel and the user whose request is accepted.
     */
    @PUT("channels/{channel_id}/requests/{user_id}")
    Call<WellaNorChannelUser> acceptChannelRequest(@Path("channel_id") String channel_id, @Path("user_id") String user_id);

    @GET("channels/{channel_id}/users")
    Call<List<WellaNorChannelUser>> getChannelUsers(@Path("channel_id") String channel_id, @Query("page") int page, @Query("page_size") int pageSize);

    @PUT("channels/{channel_id}/permissions/{user_id}")
    Call<Void> modifyChannelUserPermissions(@Path("channel_id") String channel_id, @Path("user_id") String user_id, @Body Map<String, Boolean> params);

    @DELETE("channels/{channel_id}/users/{user_id}")
    Call<Void> removeChannelUser(@Path("channel_id") String channel_id, @Path("user_id") String user_id);

    /**
     * Pages backwards by the before query value instead of a page number; Retrofit omits a query
     * parameter whose value is null.
     */
    @GET("channels/{channel_id}/messages")
    Call<List<WellaNorMessage>> getChannelMessages(@Path("channel_id") String channel_id, @Query("before") String before, @Query("page_size") int pageSize);

    @POST("channels/{channel_id}/messages")
    Call<WellaNorMessage> createMessageInChannel(@Path("channel_id") String channel_id, @Body WellaNorMessage wellaNorMessage);

    @GET("messages/{message_id}")
    Call<WellaNorMessage> getMessage(@Path("message_id") String message_id);

    @PUT("messages/{message_id}")
    Call<WellaNorMessage> updateMessage(@Path("message_id") String message_id, @Body Map<String, Object> params);

    @DELETE("messages/{message_id}")
    Call<Void> deleteMessage(@Path("message_id") String message_id);

    @DELETE("channels/{channel_id}")
    Call<Void> deleteChannel(@Path("channel_id") String channel_id);

    @HTTP(method = "DELETE", path = "messages/{message_id}/meta", hasBody = true)
    Call<Void> removeMessageMeta(@Path("message_id") String message_id, @Body List<String> params);

    @POST("channels/{channel_id}/invites")
    Call<List<WellaNorChannelUser>> inviteUsersToChannel(@Path("channel_id") String channel_id, @Body Map<String, Object> params);

    @GET("invites")
    Call<List<WellaNorChannel>> getInvitedChannels(@Query("page") int page, @Query("page_size") int pageSize);

    @GET("requests")
    Call<List<WellaNorChannel>> getRequestedChannels(@Query("page") int page, @Query("page_size") int pageSize);

    /**
     * Results come back as WellaNorChannelHistory items, not as bare messages.
     */
    @GET("messages/missed")
    Call<List<WellaNorChannelHistory>> getMissedMessages(@Query("since") String since, @Query("page") int page, @Query("page_size") int pageSize);

    /**
     * Sends the query text as one form field to the graphiql path and keeps the reply as a raw
     * JsonObject.
     */
    @FormUrlEncoded
    @POST("graphiql")
    Call<JsonObject> submitQuery(@Field("query") String query);

    /**
     * The explicit JSON content type goes with a LocationBatch body, which the converter writes as
     * an object holding a "locations" array.
     */
    @Headers({"Content-Type: application/json"})
    @POST("locations/batch")
    Call<Void> submitBatchLocations(@Body LocationBatch locationBatch);
}
