/*
 * Declares the server's REST endpoints as a Retrofit interface. Request tasks obtain an
 * implementation with buildRetrofit(...).create(MstrRestApi.class) and call one method per
 * request. Relative paths resolve against that Retrofit instance's base URL, and each method
 * returns an unexecuted Call whose raw ResponseBody the calling task reads and parses itself.
 * Every method except getStatus and downloadUrl takes a @HeaderMap, so the per-request headers
 * built by the task are sent alongside any fixed @Headers values. Retrofit URL-encodes path and
 * query values.
 */
package com.ralrerix.android.request;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.HeaderMap;
import retrofit2.http.Headers;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface MstrRestApi {
    /**
     * Takes no header map, so only Retrofit's own headers accompany the request.
     */
    @GET("status")
    Call<ResponseBody> getStatus();

    @GET
    @Headers("Accept: application/json")
    @Streaming
    Call<ResponseBody> downloadUrl(@Url String url);


    /**
     * The fixed Accept header asks for JSON; the entries of the header map are added next to it.
     */
    @GET("config/oidc/native")
    @Headers("Accept: application/json")
    Call<ResponseBody> getOidcConfig(@HeaderMap Map<String, Object> headerMap);

    /**
     * The int id is converted to text for the path, for example 3 gives sessions/privileges/3.
     * getPrivileges uses the same path without an id.
     */
    @GET("sessions/privileges/{id}")
    Call<ResponseBody> getSessionPrivileges(@HeaderMap Map<String, Object> headerMap, @Path("id") int id);

    /**
     * shortcutInfoFlag goes on the query string, while the search criteria travel as the request
     * body.
     */
    @POST("searches/library/shortcuts")
    Call<ResponseBody> searchLibraryShortcuts(@HeaderMap Map<String, Object> headerMap, @Query("shortcutInfoFlag") int shortcutInfoFlag, @Body RequestBody json);

    /**
     * Uses the singular dossier/.../instance path. newDossierInstance posts to the plural
     * dossiers/.../instances and also sends a body.
     */
    @POST("dossier/{dossierId}/instance")
    Call<ResponseBody> createDossierInstance(@HeaderMap Map<String, Object> headerMap, @Path("dossierId") String dossierId);

    /**
     * type is an int query, so id "abc" with type 3 gives objects/abc?type=3.
     */
    @GET("objects/{id}")
    Call<ResponseBody> getObject(@HeaderMap Map<String, Object> headerMap, @Path("id") String id, @Query("type") int type);

    /**
     * offset and limit page through the members; flatMembers is sent as the text true or false.
     */
    @GET("usergroups/{id}/members")
    Call<ResponseBody> getUserGroupMembers(@HeaderMap Map<String, Object> headerMap, @Path("id") String id, @Query("offset") int offset, @Query("limit") int limit, @Query("flatMembers") boolean flat);

    @GET("documents/{id}/instances/{instanceId}/status")
    Call<ResponseBody> getInstanceStatus(@HeaderMap Map<String, Object> headerMap, @Path("id") String id, @Path("instanceId") String instanceId);

    /**
     * Both flag ints go on the query string. The Java parameter named instanceId fills the
     * dossierInstanceId segment.
     */
    @POST("dossiers/{dossierId}/instance/{dossierInstanceId}/jsonCache")
    Call<ResponseBody> createJsonCache(@HeaderMap Map<String, Object> headerMap, @Path("dossierId") String dossierId,
                                       @Path("dossierInstanceId") String instanceId, @Query("resultFlags") int resultFlags, @Query("detailsFlags") int detailsFlags);

    /**
     * The query key here is resultFlag, singular, while createJsonCache and getPageBinary send
     * resultFlags. The boolean named ssin fills includeShortcutInfo.
     */
    @GET("dossiers/{dossierId}/instances/{dossierInstanceId}")
    Call<ResponseBody> getDossierInstance(@HeaderMap Map<String, Object> headerMap, @Path("dossierId") String dossierId,
                                   @Path("dossierInstanceId") String instanceId, @Query("resultFlag") int resultFlag, @Query("includeShortcutInfo") boolean ssin, @Query("includeTOC") boolean includeTOC);

    @POST("documents/{dossierId}/instances/{dossierInstanceId}/mstr")
    @Streaming
    Call<ResponseBody> getMstrDocument(@HeaderMap Map<String, Object> headerMap, @Path("dossierId") String dossierId,
                                   @Path("dossierInstanceId") String instanceId, @Header("Accept") String header);

    /**
     * Shares its path with getPageBinary but adds no Accept header and no query parameters.
     */
    @GET("dossier/{dossierId}/instance/{dossierInstanceId}/page/{pageKey}/instance/{pageInstanceId}")
    @Streaming
    Call<ResponseBody> getPageStream(@HeaderMap Map<String, Object> headerMap, @Path("dossierId") String dossierId,
                                   @Path("dossierInstanceId") String dossierInstanceId, @Path("pageKey") String pageKey,
                                   @Path("pageInstanceId") String pageInstanceId);

    @GET("dossier/{dossierId}/instance/{dossierInstanceId}/page/{pageKey}/instance/{pageInstanceId}")
    @Headers("Accept: application/octet-stream")
    @Streaming
    Call<ResponseBody> getPageBinary(@HeaderMap Map<String, Object> headerMap, @Path("dossierId") String dossierId,
                                   @Path("dossierInstanceId") String dossierInstanceId, @Path("pageKey") String pageKey,
                                   @Path("pageInstanceId") String pageInstanceId, @Query("resultFlags") int resultFlags,
                                   @Query("detailsFlags") int detailsFlags, @Query("maxBinarySize") int maxBinarySize, @Query("nodes") String nodes);

    /**
     * Used by DossierInstanceRequest. A null additionalKey is dropped from the query string.
     */
    @GET("dossiers/{dossierId}/instances/{dossierInstanceId}/pages/{pageKey}/cacheInfo")
    Call<ResponseBody> getPageCacheInfo(@HeaderMap Map<String, Object> headerMap, @Path("dossierId") String dossierId,
                                        @Path("dossierInstanceId") String instanceId, @Path("pageKey") String pageKey,
                                        @Query("additionalKey") String additionalKey,
                                        @Query("resultFlags") int resultFlags,
                                        @Query("detailsFlags") int detailsFlags,
                                        @Query("resultType") String resultType);

    /**
     * Sends a PUT on the singular dossier path with the given body as the new page content.
     */
    @PUT("dossier/{dossierId}/instance/{dossierInstanceId}/page/{pageKey}/instance/{pageInstanceId}")
    Call<ResponseBody> updatePage(@HeaderMap Map<String, Object> headerMap, @Path("dossierId") String dossierId,
                                   @Path("dossierInstanceId") String instanceId,
                                  @Path("pageKey") String pageKey,
                                  @Path("pageInstanceId") String pageInstanceId,
                                  @Body RequestBody body);

    /**
     * Accept is chosen per call, and the Java parameter dossierId fills the id segment.
     */
    @POST("documents/{id}/instances/{instanceId}/pdf")
    Call<ResponseBody> createPdf(@HeaderMap Map<String, Object> headerMap,
                                  @Path("id") String dossierId,
                                  @Path("instanceId") String instanceId,
                                  @Header("Accept") String header,
                                  @Body RequestBody body);

    @GET("documents/{id}/instances/{instanceId}/shortcut")
    Call<ResponseBody> getShortcut(@HeaderMap Map<String, Object> headerMap, @Path("id") String dossierId, @Path("instanceId") String instanceId, @QueryMap Map<String, Object> params);

    @PUT("dossier/{dossierId}/instance/{dossierInstanceId}")
    Call<ResponseBody> updateDossierInstance(@HeaderMap Map<String, Object> headerMap, @Path("dossierId") String dossierId,
                                             @Path("dossierInstanceId") String dossierInstanceId, @Body RequestBody body);

    /**
     * Same endpoint as getDossierInstance, but streamed and with detailsFlags and checkPrompted
     * added.
     */
    @GET("dossiers/{dossierId}/instances/{dossierInstanceId}")
    @Streaming
    Call<ResponseBody> streamDossierInstance(@HeaderMap Map<String, Object> headerMap, @Path("dossierId") String dossierId,
                                             @Path("dossierInstanceId") String dossierInstanceId,
                                             @Query("includeTOC") boolean includeTOC,
                                             @Query("includeShortcutInfo") boolean includeShortcutInfo,
                                             @Query("resultFlag") int resultFlag,
                                             @Query("detailsFlags") int detailsFlag,
                                             @Query("checkPrompted") boolean checkPrompted);

    /**
     * Used by BookmarkedDossierRequest, which fills the query map with fixed flags and an optional
     * bookmarkId.
     */
    @GET("dossiers/{shortcutId}/caches")
    Call<ResponseBody> getShortcutCaches(@HeaderMap Map<String, Object> headerMap, @Path("shortcutId") String shortcutId, @QueryMap Map<String, Object> params);

    /**
     * PATCH changes one shortcut group, while updateShortcutGroups and updateFavorites patch the
     * collection and the favorites group.
     */
    @PATCH("library/shortcutGroups/{groupId}")
    Call<ResponseBody> updateShortcutGroup(@HeaderMap Map<String, Object> headerMap, @Path("groupId") String groupId, @Body RequestBody content);

    /**
     * searchResults and getSearchResults map to the same searches/results path with a query map;
     * ObjectListRequest uses searchResults.
     */
    @GET("searches/results")
    Call<ResponseBody> searchResults(@HeaderMap Map<String, Object> headerMap, @QueryMap Map<String, Object> params);

    /**
     * Creates a personal view from a body posted to dossierPersonalView. The same path is used
     * with PUT to update a view and with DELETE to remove one.
     */
    @POST("dossierPersonalView")
    Call<ResponseBody> createPersonalView(@HeaderMap Map<String, Object> headerMap, @Body RequestBody content);

    /**
     * Carries both a request body and a query map, so values can go in either place.
     */
    @POST("auth/oidc/token")
    Call<ResponseBody> requestOidcToken(@HeaderMap Map<String, Object> headerMap, @Body RequestBody content, @QueryMap Map<String, Object> queries);

    /**
     * Both booleans are sent as true or false text under the query keys badgeInfo and
     * return_image.
     */
    @GET("usher/session")
    Call<ResponseBody> getUsherSession(@HeaderMap Map<String, Object> headerMap, @Query("badgeInfo") boolean badgeInfo, @Query("return_image") boolean returnImage);

    /**
     * Each element of fields becomes its own outputFlag pair, for example ("A","B") gives
     * ?outputFlag=A&outputFlag=B; an empty array adds none.
     */
    @GET("library")
    Call<ResponseBody> getLibrary(@HeaderMap Map<String, Object> headerMap, @Query("outputFlag") String... fields);

    @GET("sessions/userInfo")
    Call<ResponseBody> getUserInfo(@HeaderMap Map<String, Object> headerMap);

    /**
     * The path name is userID while the Java parameter is named target.
     */
    @GET("users/{userID}")
    Call<ResponseBody> getUser(@HeaderMap Map<String, Object> headerMap, @Path(value = "userID") String target);

    /**
     * Posts without a body to the page's instance collection on the singular dossier path.
     */
    @POST("dossier/{dossierId}/instance/{dossierInstanceId}/page/{pageKey}/instance")
    Call<ResponseBody> createPageInstance(@HeaderMap Map<String, Object> headerMap, @Path("dossierId") String dossierId,
                                          @Path("dossierInstanceId") String dossierInstanceId, @Path("pageKey") String pageKey);

    /**
     * Same query set as streamDossierInstance, but it targets the currentPage resource under the
     * plural dossiers path.
     */
    @GET("dossiers/{dossierId}/instances/{dossierInstanceId}/currentPage")
    @Streaming
    Call<ResponseBody> getCurrentPage(@HeaderMap Map<String, Object> headerMap, @Path("dossierId") String dossierId,
                                             @Path("dossierInstanceId") String dossierInstanceId,
                                             @Query("includeTOC") boolean includeTOC,
                                             @Query("includeShortcutInfo") boolean includeShortcutInfo,
                                             @Query("resultFlag") int resultFlag,
                                             @Query("detailsFlags") int detailsFlag,
                                             @Query("checkPrompted") boolean checkPrompted);

    /**
     * Unlike createDossierInstance, this posts a body and uses the plural dossiers/.../instances
     * path.
     */
    @POST("dossiers/{dossierId}/instances")
    Call<ResponseBody> newDossierInstance(@HeaderMap Map<String, Object> headerMap, @Path("dossierId") String dossierId, @Body RequestBody body);

    @GET("users")
    Call<ResponseBody> searchUsers(@HeaderMap Map<String, Object> headerMap, @QueryMap Map<String, Object> params);

    @HTTP(method = "DELETE", path = "dossierPersonalView", hasBody = true)
    Call<ResponseBody> deletePersonalView(@HeaderMap Map<String, Object> headerMap, @Body RequestBody content);

    /**
     * The path carries its own api/ prefix, which is appended to the base URL like every other
     * relative path.
     */
    @POST("api/logout")
    Call<ResponseBody> logout(@HeaderMap Map<String, Object> headerMap);

    /**
     * The query type=55 is fixed in the path template; only targetId varies between calls.
     */
    @GET("objects/{targetId}/recommendations?type=55")
    Call<ResponseBody> getRecommendations(@HeaderMap Map<String, Object> headerMap, @Path("targetId") String targetId);

    /**
     * Patches one shortcut with a body the caller builds.
     */
    @PATCH("shortcuts/{shortcutId}")
    Call<ResponseBody> updateShortcut(@HeaderMap Map<String, Object> headerMap, @Path("shortcutId") String shortcutId, @Body RequestBody content);

    @GET("searches/suggestions")
    Call<ResponseBody> getSearchSuggestions(@HeaderMap Map<String, Object> headerMap, @QueryMap Map<String, Object> params);

    @POST("emails")
    Call<ResponseBody> sendEmail(@HeaderMap Map<String, Object> headerMap, @Body RequestBody content);

    @GET("config/pluginVisList")
    Call<ResponseBody> getPluginVisList(@HeaderMap Map<String, Object> headerMap);

    @DELETE("library/shortcutGroups/{groupId}")
    Call<ResponseBody> deleteShortcutGroup(@HeaderMap Map<String, Object> headerMap, @Path("groupId") String groupId);

    /**
     * ObjectSearchRequest calls this with searchTerm, searchPattern, enabledStatus, offset and
     * limit in the map.
     */
    @GET("collaboration/recipients")
    Call<ResponseBody> getRecipients(@HeaderMap Map<String, Object> headerMap, @QueryMap Map<String, Object> params);

    @PATCH("library/shortcutGroups")
    Call<ResponseBody> updateShortcutGroups(@HeaderMap Map<String, Object> headerMap, @Body RequestBody content);

    @GET("staticResources")
    Call<ResponseBody> getStaticResources(@HeaderMap Map<String, Object> headerMap);

    @GET("shortcuts/{id}/bookmarks")
    Call<ResponseBody> getBookmarks(@HeaderMap Map<String, Object> headerMap, @Path("id") String id);

    @GET("searches/results")
    Call<ResponseBody> getSearchResults(@HeaderMap Map<String, Object> headerMap, @QueryMap Map<String, Object> params);

    /**
     * The fixed Content-Type header declares JSON for the delegation body.
     */
    @Headers("Content-Type: application/json")
    @POST("auth/delegate")
    Call<ResponseBody> delegateAuth(@HeaderMap Map<String, Object> headerMap, @Body RequestBody content);

    @GET("sessions/privileges")
    Call<ResponseBody> getPrivileges(@HeaderMap Map<String, Object> headerMap);

    /**
     * The device token fills a path segment, so Retrofit URL-encodes it when substituting.
     */
    @DELETE("deviceRegistrations/{deviceToken}")
    Call<ResponseBody> deleteDeviceRegistration(@HeaderMap Map<String, Object> headerMap, @Path("deviceToken") String deviceToken);

    @FormUrlEncoded
    @POST("auth/login")
    Call<ResponseBody> login(@HeaderMap Map<String, Object> headerMap, @FieldMap Map<String, Object> params);

    @POST("library/shortcutGroups")
    Call<ResponseBody> createShortcutGroup(@HeaderMap Map<String, Object> headerMap, @Body RequestBody content);

    /**
     * Posts with no body; only the header map is sent.
     */
    @POST("auth/identityToken")
    Call<ResponseBody> requestIdentityToken(@HeaderMap Map<String, Object> headerMap);

    @GET("usergroups/{id}")
    Call<ResponseBody> getUserGroup(@HeaderMap Map<String, Object> headerMap, @Path("id") String id);

    @POST("deviceRegistrations")
    Call<ResponseBody> registerDevice(@HeaderMap Map<String, Object> headerMap, @Body RequestBody content);

    @GET("collabsvc")
    Call<ResponseBody> getCollabService(@HeaderMap Map<String, Object> headerMap);

    @PUT("dossierPersonalView")
    Call<ResponseBody> updatePersonalView(@HeaderMap Map<String, Object> headerMap, @Body RequestBody content);

    @GET("sessions")
    Call<ResponseBody> getSession(@HeaderMap Map<String, Object> headerMap);

    @PATCH("library/shortcutGroups/favorites")
    Call<ResponseBody> updateFavorites(@HeaderMap Map<String, Object> headerMap, @Body RequestBody content);

    /**
     * Streamed JSON, like getClientSettings, so the caller must close the body after reading it.
     */
    @GET("config/authModes")
    @Headers("Accept: application/json")
    @Streaming
    Call<ResponseBody> getAuthModes(@HeaderMap Map<String, Object> headerMap);

    @GET("usher/accessToken")
    Call<ResponseBody> getAccessToken(@HeaderMap Map<String, Object> headerMap);

    @Headers("Accept: application/json")
    @Streaming
    @GET("config/clientSettings")
    Call<ResponseBody> getClientSettings(@HeaderMap Map<String, Object> headerMap);

    @GET("iserver/default")
    Call<ResponseBody> getServerDefault(@HeaderMap Map<String, Object> headerMap);

    /**
     * A plain GET of the shortcut group list; createShortcutGroup posts to the same path.
     */
    @GET("library/shortcutGroups")
    Call<ResponseBody> getShortcutGroups(@HeaderMap Map<String, Object> headerMap);
}
