/*
 * Holds the metadata of one catalogue item (names, ids, dates, sharing, owner, certification and
 * its chapters and pages) and moves it between JSON, search results and other items. The populate,
 * parse, copy and search methods fill the same fields from differently keyed sources, and toJson
 * writes back the nested "target" shape that populateFromJson reads. Identity, url building and
 * access checks read the global application's server info and project config, so their results
 * follow whatever server is current. Chapters are built after the name is set because each chapter
 * is given the item's name when it is read.
 */
package com.ralrerix.android.dossier.model;

import android.text.TextUtils;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.adapters.DossierLibraryAdapter;
import com.ralrerix.android.cache.LibraryCache;
import com.ralrerix.android.cache.SessionUtils;
import com.ralrerix.android.config.Project;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.dossier.search.model.SearchModel;
import com.ralrerix.android.dossier.ui.fragment.cache.ResourceTypes;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.utils.logging.MstrLog;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.time.FastDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DossierItem implements Serializable {
    /**
     * Fixed pattern with milliseconds and a numeric zone; the date comparisons in this class parse
     * through DossierLibraryAdapter.dateParser, not this constant.
     */
    public static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    private String imageURL = "";
    private String targetID;
    private int type;
    private String modificationDate;
    private String updateDate;
    private String viewDate;
    private String projectID;
    private String objectID;
    private boolean isCertified = false;
    private String certifiedTime;
    private String certifierFullName;
    private String certifierUserName;
    private String certifierId;
    private String sharedByUserName;
    private String sharedByTime;
    private String createByUserName;
    private String description;
    private int viewMedia;
    private String name;
    private String hostUrl;
    /**
     * Null until setInstanceId is called; nothing in this class assigns it otherwise.
     */
    private String instanceId = null;
    private int executionCount;

    private String IServerName;
    private int IServerPort;

    private String createByUserId;
    private String sharedByUserId;
    
    /**
     * Fallback subtype for both JSON shapes in populateFromJson; it is static and not final, so
     * changing it alters every later parse that lacks "subType".
     */
    public static int defaultSubType = 14081;
    private int subType;

    private String ownerName;
    private String ownerId;
    private List<String> groupIds;
    
    private boolean isActive;
    
    private Chapter[] chapters;

    private JSONArray comments;
    
    private boolean isInFavorite;
    
    private boolean isInPersonalView;
    
    private Long downloadedTime; // this stands for downloaded time.
    private boolean useAsHomeScreen = false;

    /**
     * Returns null rather than an empty array when there are no chapters, so toJson can leave the
     * "chapters" key out entirely; chapters whose own toJson is null or empty are skipped.
     */
    private JSONArray buildChaptersJson() {
        if (chapters == null || chapters.length == 0) {
            return null;
        }
        final JSONArray array = new JSONArray();
        for (final Chapter chapter : chapters) {
            JSONObject json = chapter.toJson();
            if (json != null && json.length() > 0) {
                array.put(json);
            }

        }
        return array;
    }

    /**
     * Mirror of parseCertifiedInfo: returns null for uncertified items so toJson omits
     * "certifiedInfo", writes only non-empty strings, and adds "certifier" only when at least one
     * certifier field was present.
     */
    private JSONObject buildCertifiedJson() {
        if (!isCertified) {
            return null;
        }
        try {
            final JSONObject json = new JSONObject();
            json.put("certified", isCertified);
            if (!TextUtils.isEmpty(certifiedTime)) {
                json.put("dateCertified", certifiedTime);
            }
            JSONObject certifierJson = new JSONObject();
            if (!TextUtils.isEmpty(certifierFullName)) {
                certifierJson.put("fullName", certifierFullName);
            }
            if (!TextUtils.isEmpty(certifierUserName)) {
                certifierJson.put("userName", certifierUserName);
            }
            if (!TextUtils.isEmpty(certifierId)) {
                certifierJson.put("id", certifierId);
            }
            if (certifierJson.length() > 0) {
                json.put("certifier", certifierJson);
            }

            return json;
        } catch (final JSONException e) {
            MstrLog.ignoreThrowable(e);
        }
        return null;
    }

    /**
     * Reads json.certifiedInfo.certified and returns it, or false when either key is missing.
     */
    private boolean parseCertifiedInfo(final JSONObject json) {
        if (json.has("certifiedInfo")) {
            final JSONObject jsonObject = json.optJSONObject("certifiedInfo");
            if (jsonObject != null && jsonObject.has("certified")) {
                final boolean isCertified = jsonObject.optBoolean("certified");
                // Certifier fields are overwritten only for certified items, so parsing an
                // uncertified item leaves earlier certifier values in place.
                if (isCertified) {
                    certifiedTime = jsonObject.optString("dateCertified");
                    final JSONObject certifierJsonObject = jsonObject.optJSONObject("certifier");
                    if (certifierJsonObject != null) {
                        certifierFullName = certifierJsonObject.optString("fullName");
                        certifierUserName = certifierJsonObject.optString("userName");
                        certifierId = certifierJsonObject.optString("id");
                    }
                }
                return isCertified;
            }
        }
        return false;
    }
    /**
     * Stores the whole "comments" array, then tries to read an execution count out of its first
     * entry; executionCount is left untouched when there is no array or no colon.
     */
    private void parseComments(final JSONObject json) {
        comments = json.optJSONArray("comments");
        
        if(comments != null){
            // optString returns an empty string for a missing first element, which then fails the
            // colon test below.
            String executionCountStr = comments.optString(0);
            
            if(!executionCountStr.contains(":")){
                return;
            }
            // Only the text between the first and second colon is used, e.g. "runs: 12" gives 12
            // and "a:b:c" tries to parse "b".
            String[] cmmts = executionCountStr.split(":");
            if(cmmts != null && cmmts.length > 1 && !TextUtils.isEmpty(cmmts[1])){
                try{
                    executionCount = Integer.parseInt(cmmts[1].trim());
                }
                catch(Exception e){
                    MstrLog.ignoreThrowable(e);
                    
                    // A non-numeric count, such as "runs: many", resets the count to 0 instead of
                    // keeping the earlier value.
                    executionCount = 0;
                }
                
            }
        }
    }

    /**
     * Returns null for an empty string and for any text the shared dateParser rejects, so callers
     * must treat null as an unknown date.
     */
    private Date parseDate(final String dateString) {
        Date date = null;
        if (!TextUtils.isEmpty(dateString)) {
            try {
                date = DossierLibraryAdapter.dateParser.parse(dateString);
            } catch (final Exception exception) {
                MstrLog.ignoreThrowable(exception);
            }
        }
        return date;
    }
    
    /**
     * Replaces any existing list with a one-element list, or clears it to null for an empty id;
     * getGroupId later reads that first element back.
     */
    public void setGroupId(String gid) {
        if (TextUtils.isEmpty(gid)) {
            groupIds = null;
        }
        else {
            groupIds = new ArrayList<String>();
            groupIds.add(gid);
        }
    }
    
    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    /**
     * Gives the value parsed by parseComments, which is 0 when no count was ever read.
     */
    public int getExecutionCount(){
        
        return executionCount != 0 ? executionCount : 0;
    }
    
    public String getGroupId() {
        return (groupIds != null && groupIds.size() > 0) ? groupIds.get(0) : null;
    }
    
    public List<String> getGroupIds() {
        return this.groupIds;
    }
    
    public String getHostUrl() {
        return hostUrl;
    }
    
    public String getServerName() {
        return IServerName;
    }
    
    public int getServerPort() {
        return IServerPort;
    }
    
    public String getImageURL() {
        return imageURL;
    }

    /**
     * Flattens the item into navigation rows: a kind-1 row titled with the item name, a kind-8 row
     * titled with the owner name and parented to the first, then the rows each chapter collects
     * with the first row as parent. The first two rows share the same ids, host, server and
     * viewability.
     */
    public ArrayList<NavigationItem> buildLibraryItems() {
        ArrayList<NavigationItem> items = new ArrayList<NavigationItem>();
        // Prefixes the localized owned-by text to the owner name; with a null owner name
        // String.format writes "null".
        final String email = String.format("%s %s", MstrApplication.getInstance().getAppContext().getString(StringResourceIds.OWNED_BY), ownerName);
        String mid = getDisplayId();
        final NavigationItem entry = new NavigationItem(1, name, getTargetID(), mid, projectID, hostUrl, IServerName, IServerPort, 0, "", email, name, email, ownerName, description, canBeViewed());
        entry.setLocation(updateDate, viewDate, sharedByTime);
        entry.setImageUrl(imageURL);
        entry.setCertified(isCertified);

        items.add(entry);
        
        final NavigationItem lastChapterEntry = new NavigationItem(8, ownerName, getTargetID(), mid, projectID, hostUrl, IServerName, IServerPort, 0, "", email, name, email, ownerName, description, canBeViewed());
        lastChapterEntry.setLocation(updateDate, viewDate, sharedByTime);
        lastChapterEntry.setParent(entry);
        lastChapterEntry.setImageUrl(imageURL);
        items.add(lastChapterEntry);

        // With no chapters the list still holds the two header rows.
        int chaptersLength = chapters == null ? 0 : chapters.length;
        for (int i = 0; i < chaptersLength; i++) {
            items.addAll(chapters[i].collectItems(this, entry));
        }

        return items;
    }
    
    public String getInstanceId() {
        return instanceId;
    }
    
    public String getModificationDate() {
        return modificationDate;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public String getProjectID() {
        return projectID;
    }

    /**
     * Looks the project up by projectID within the current server info, so the result depends on
     * which server is active.
     */
    public Project getProjectObject() {
        final MstrApplication app = MstrApplication.getInstance();
        return app.getAppConfig().findObjectInServer(app.getServerInfo(), getProjectID());
    }

    public String getSharedByTime() {
        return sharedByTime;
    }

    public String getSharedByUserName() {
        return sharedByUserName;
    }

    public String getObjectID() {
        return objectID;
    }

    public String getTargetID() {
        return targetID;
    }

    public String getUpdateDate() {
        return updateDate;
    }

    public String getViewDate() {
        return viewDate;
    }

    /**
     * Fills the item from one of two JSON shapes: one with a nested "target" object whose target
     * fields override, and a flat one with short keys. Host and server fields are set first, even
     * when dossier is null.
     */
    public void populateFromJson(JSONObject dossier, String hostUrl, String serverName, int serverPort){
        this.hostUrl = hostUrl;
        this.IServerName = serverName;
        this.IServerPort = serverPort;
        
        // Nested shape: item-level values come from the outer object, while type, subtype, media,
        // certification, owner and chapters come from target.
        if(dossier != null && dossier.has("target")){
            JSONObject target = dossier.optJSONObject("target");

            setName(dossier.optString("name", ""));

            // An empty outer name falls back to the target's name.
            if (name == null || name.isEmpty()) {
                this.setName(target.optString("name", ""));
            }

            objectID = dossier.optString("id", "");
            imageURL = dossier.optString("coverPageURL", "");
            // updateDate comes from the target's modification time while modificationDate comes
            // from the outer entry's, and toJson writes them back the same way.
            updateDate = target.optString("lastModifiedTime", "");
            modificationDate = dossier.optString("lastModifiedTime", "");
            viewDate = dossier.optString("lastViewedTime", "");
            projectID = dossier.optString("projectId", "");
            targetID = target.optString("id", "");
            sharedByUserName = dossier.optString("sharedByUserName", "");
            sharedByUserId = dossier.optString("sharedByUserId", "");
            sharedByTime = dossier.optString("sharedTime", "");
            createByUserName = dossier.optString("createdByUserName", "");
            createByUserId = dossier.optString("createdByUserId", "");
            description = dossier.optString("description");
            if (TextUtils.isEmpty(imageURL)) {
                imageURL = target.optString("coverPageURL");
            }

            // Type defaults to 55, which isDossier tests for, whereas the flat branch below
            // defaults to 0.
            this.type = target.optInt("type", 55);
            this.subType = target.optInt("subType", defaultSubType);
            this.viewMedia = target.optInt("viewMedia", 0);
            // Certification is read only in the nested shape; the flat branch leaves isCertified
            // as it was.
            this.isCertified = parseCertifiedInfo(target);
            this.isActive = dossier.optBoolean("active", true);

            JSONObject ownerJSONObject = target.optJSONObject("owner");
            if(ownerJSONObject != null){
                ownerName = ownerJSONObject.optString("name");
                ownerId = ownerJSONObject.optString("id");
            }

            JSONArray chaptersJsonArray = target.optJSONArray("chapters");

            // Called after the name is final so each chapter receives it; an empty or missing
            // array keeps any chapters already held.
            this.parseChapters(chaptersJsonArray);
        }
        else if(dossier != null){
            this.setName(dossier.optString("name", ""));
            objectID = dossier.optString("did", "");
            if(TextUtils.isEmpty(objectID)){
                objectID = dossier.optString("id", "");
            }
            imageURL = dossier.optString("imageUrl", "");
            updateDate = dossier.optString("lastUpdated", "");
            // This shape carries one date, so both update and modification dates take it.
            modificationDate = updateDate;
            viewDate = dossier.optString("lastViewed", "");
            projectID = dossier.optString("pid", "");
            if(TextUtils.isEmpty(projectID)){
                projectID = dossier.optString("projectId", "");
            }
            targetID = dossier.optString("tarId", "");
            sharedByUserName = dossier.optString("sharedByUserName", "");
            createByUserName = dossier.optString("createdByUserName", "");
            sharedByTime = dossier.optString("sharedByTime", "");
            description = dossier.optString("description", "");
            createByUserId = dossier.optString("createdByUserId", "");
            sharedByUserId = dossier.optString("sharedByUserId", "");

            type = dossier.optInt("type", 0);
            subType = dossier.optInt("subType", defaultSubType);
            this.isActive = dossier.optBoolean("active", true);

            JSONArray chaptersJsonArray = dossier.optJSONArray("chapters");
            this.parseChapters(chaptersJsonArray);
        }

    }

    public int getViewMedia() {
        return viewMedia;
    }

    /**
     * A null connection keeps the current host; otherwise the host becomes the connection's server
     * key, the same value buildAppUrl starts its url with.
     */
    public void setHostUrlFrom(final ServerConnection the_connection) {
        if( the_connection == null ) {
            return;
        }
       
        hostUrl = the_connection.getServerKey();
    }

    public boolean isActive() {
        return this.isActive;
    }

    /**
     * Compact chapter list with short keys, e.g. {"k":key,"n":name,"pages":[{"k":..,"n":..}]}; no
     * chapters gives an empty array rather than null, and a chapter with null pages gets an empty
     * "pages" array.
     */
    public JSONArray getChaptersJson() {
        JSONArray chaptersJson = new JSONArray();
        try {
            if (this.chapters == null) {
                return chaptersJson;
            }
            for (Chapter chapter : this.chapters) {
                JSONObject json = new JSONObject();
                json.put("k", chapter.getChapterKey());
                json.put("n", chapter.getChapterName());

                JSONArray pageJson = new JSONArray();
                // A null page array is replaced by an empty one so the loop runs zero times.
                for (Page page : chapter.getPages() != null ? chapter.getPages() : new Page[0]) {
                    JSONObject pageLayout = new JSONObject();
                    pageLayout.put("k", page.getPageKey());
                    pageLayout.put("n", page.getPageName());
                    pageJson.put(pageLayout);
                }

                json.put("pages", pageJson);
                chaptersJson.put(json);
            }
        } catch (JSONException e) {
            MstrLog.ignoreThrowable(e);
        }
        return chaptersJson;
    }
    
    public boolean canAccess() {
        return canAccessWithFilter(null);
    }

    /**
     * Writes the nested shape that populateFromJson's first branch reads, so an item can be stored
     * and restored; host, server, group and favourite fields are not written. A JSON error stops
     * filling and returns whatever was built so far.
     */
    public JSONObject toJson(){
        JSONObject json = new JSONObject();

        try {
            JSONObject target = new JSONObject();

            json.put("name", name);
            json.put("id", objectID);
            json.put("coverPageURL", imageURL);

            // updateDate goes into target and modificationDate into the outer object, matching
            // where populateFromJson reads them.
            target.put("lastModifiedTime", updateDate);
            json.put("lastModifiedTime", modificationDate);

            json.put("lastViewedTime", viewDate);

            json.put("projectId", projectID);

            target.put("id", targetID);

            json.put("sharedByUserName", sharedByUserName);
            json.put("sharedByUserId", sharedByUserId);
            json.put("sharedTime", sharedByTime);

            json.put("createdByUserName", createByUserName);
            json.put("createdByUserId", createByUserId);

            json.put("description", description);

            target.put("type", type);
            target.put("subType", subType);
            target.put("viewMedia", viewMedia);

            // Left out for uncertified items, which populateFromJson then reads back as not
            // certified.
            JSONObject certifiedInfo = buildCertifiedJson();
            if(certifiedInfo != null){
                target.put("certifiedInfo", certifiedInfo);
            }

            json.put("active", isActive);

            // The owner object is written if either name or id is non-empty, so a missing one is
            // stored as null.
            if(!TextUtils.isEmpty(ownerName) || !TextUtils.isEmpty(ownerId)){
                JSONObject owner = new JSONObject();
                owner.put("name", ownerName);
                owner.put("id", ownerId);
                target.put("owner", owner);
            }
            JSONArray chaptersJson = buildChaptersJson();
            if (chaptersJson != null) {
                target.put("chapters", chaptersJson);
            }

            json.put("target", target);
        }
        catch (JSONException e) {
            MstrLog.ignoreThrowable(e);
        }

        return json;
    }

    public boolean isCertified() {
        return isCertified;
    }

    public boolean isDossier() {
        return this.type == 55;
    }
    
    /**
     * Two items are equal when project, host, display id, target id and the home-screen flag all
     * match; since getDisplayId reads global server info, equality can change when that info
     * changes, and the same item with and without the home-screen flag is unequal.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof DossierItem)) return false;
      DossierItem oItem = (DossierItem) o;
      return
              TextUtils.equals(projectID, oItem.getProjectID()) &&
              TextUtils.equals(getHostUrl(), oItem.getHostUrl()) &&
              TextUtils.equals(getDisplayId(), oItem.getDisplayId()) &&
              TextUtils.equals(getTargetID(), oItem.getTargetID()) &&
              isUseAsHomeScreen() == oItem.isUseAsHomeScreen();
    };
    
    public boolean hasGroupId() {
        return !org.apache.commons.lang3.StringUtils.isEmpty(getGroupId()); 
    }

    public String getCertifierId() {
        return certifierId;
    }

    public boolean isInFavorite() {
        return this.isInFavorite;
    }

    /**
     * Uses targetID when the current server info reports usesTargetId, otherwise objectID,
     * including when there is no server info.
     */
    public String getDisplayId(){
        if (MstrApplication.getInstance().getServerInfo() != null && MstrApplication.getInstance().getServerInfo().usesTargetId()) {
            return this.targetID;
        } else {
            return this.objectID;
        }
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return this.type;
    }

    public String getCertifierUserName() {
        return certifierUserName;
    }

    public boolean isInPersonalView() {
        return isInPersonalView;
    }

    /**
     * Built from the same fields as equals, so equal items hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(hostUrl, projectID, targetID, getDisplayId(), isUseAsHomeScreen());
    }

    public Chapter[] getChapters() {
        return this.chapters;
    }

    public boolean hasNoViewDate() {
        return TextUtils.isEmpty(getViewDate());
    }
    
    public String getCreateByUserName() {
        return createByUserName;
    }

    /**
     * Type 3 items are always viewable, type 55 items depend on viewMedia, and every other type is
     * not.
     */
    public boolean canBeViewed() {
        if (isProject()) {
            return true;
        }

        if (isDossier()) { // Only for dossier.
            // The masked value is never negative, so this is true only when neither bit of 0x2800
            // is set; for example viewMedia 8192 (0x2000) gives 0x2000 and returns false, while 0
            // returns true.
            return (viewMedia & 0x2800) <= 0;
        }
        return false;
    }

    public String getDescription() {
        return description;
    }
    
    /**
     * True only when both dates parse and the update is strictly later, e.g. updated 10:05 and
     * viewed 10:00 gives true; equal times or an unparseable date give false.
     */
    public boolean isModifiedAfterView() {
        Date updatedDate = parseDate(getUpdateDate());
        Date viewedDate = parseDate(getViewDate());
        return !hasNoViewDate() && (updatedDate != null) && (viewedDate != null) && updatedDate.after(viewedDate);
    }
    
    /**
     * Returns null without a certifier id; otherwise takes the user from the session cache,
     * creating and caching one from the stored certifier names when absent.
     */
    public User getCertifier() {
        final String userId = getCertifierId();
        User user = null;
        if (userId != null && !userId.isEmpty()) {
            final SessionUtils cache = LibraryCache.getInstance().getCurrentState();
            user = cache.getCachedUser(userId, false);
            if (user == null) { // Not downloaded yet.
                user = new User(userId);
                user.setFullName(getCertifierFullName());
                user.setAbbreviation(getCertifierUserName());
                cache.cacheUser(user);
            } else if (user.getDisplayName() == null || user.getAbbreviation() == null) {
                user.setFullName(getCertifierFullName());
                user.setAbbreviation(getCertifierUserName());
            }
        }
        return user;
    }

    public boolean isUseAsHomeScreen() {
        return this.useAsHomeScreen;
    }

    /**
     * Same cache lookup as getCertifier, but only the full name is filled from ownerName, and only
     * when the cached user has no display name.
     */
    public User getOwner() {
        final String userId = getOwnerId();
        User user = null;
        if (userId != null && !userId.isEmpty()) {
            final SessionUtils cache = LibraryCache.getInstance().getCurrentState();
            user = cache.getCachedUser(userId, false);
            if (user == null) { // Not downloaded yet.
                user = new User(userId);
                user.setFullName(getOwnerName());
                cache.cacheUser(user);
            } else if (user.getDisplayName() == null) {
                user.setFullName(getOwnerName());
            }
        }
        return user;
    }
    
    /**
     * Searches every chapter's pages by page id and returns the first match; pageId must not be
     * null because equals is called on it.
     */
    public Page findPage(String pageId) {
        if (chapters == null) {
            return null;
        }
        for (Chapter chapter: chapters) {
            final Page[] pages = chapter.getPages();
            if (pages != null) {
                for (Page page: pages) {
                    if (pageId.equals(page.getId())) {
                        return page;
                    }
                }
            }
        }
        return null;
    }
    
    public boolean isProject() {
        return this.type == 3;
    }

    /** Type 3 is a report definition. */
    public boolean isReport() {
        return this.type == 3;
    }

    /** Items the native document viewer shows (see canBeViewed); the others open in the web view. */
    public boolean isDocument() {
        return canBeViewed();
    }

    /** Offline, an item opens only when its cache holds it. */
    public boolean isAvailableOffline() {
        return canAccess();
    }

    /** The home-screen item is not a library entry, so it has no favourite button. */
    public boolean canAddToFavorites() {
        return !isUseAsHomeScreen();
    }

    /** The home-screen item has no library behind it: opening it closes what is open. */
    public boolean shouldFinishAffinity() {
        return isUseAsHomeScreen();
    }

    /**
     * Returns a name for an id: a chapter's name when a chapter with no pages has that key, or a
     * page's name when its id or key matches. Null or empty ids return null at once.
     */
    public String findPageName(String id){        
        if(id == null || TextUtils.isEmpty(id)){
            return null;
        }
        
        if (chapters != null) {
            for (Chapter ch : chapters){
                // Chapters without pages are matched by their chapter key instead.
                if (ch.getPages() == null || ch.getPages().length == 0) { 
                    if (ch != null && ch.getChapterKey() != null && ch.getChapterKey().equals(id))
                        return ch.getChapterName();
                }
                else {
                    for (Page pg : ch.getPages()){
                        // A match inside a single-page chapter is ignored and the search moves on
                        // to later chapters, so such an id returns null unless another chapter
                        // matches.
                        if ((pg.getId().equals(id) || pg.getPageKey().equals(id)) && ch.getPages().length > 1){
                            return pg.getPageName();
                        }
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Passes canBeViewed as the last argument of checkAccess, so viewable items take the
     * document-cache check and the others the resource check with the given prompt.
     */
    public boolean canAccessWithFilter(String promptXml) {
        final Project project = getProjectObject();
        return checkAccess(project, getTargetID(), promptXml, canBeViewed());
    }

    /**
     * For a viewable item with a prompt, only whether the layout is cached for that prompt is
     * asked; without a prompt or when not viewable it falls back to canAccessWithFilter.
     */
    public boolean canAccessRequest(final String promptXml) {
            if (!TextUtils.isEmpty(promptXml) && canBeViewed()) {
                return RequestHelper.isLayoutCached(getTargetID(), promptXml);
            }
            return canAccessWithFilter(promptXml);
    }

    /**
     * Collects one id per page, or the chapter key for a chapter with no pages, in chapter order;
     * a null array gives an empty list.
     */
    public static List<String> getPageIds(Chapter[] chapters) {
        List<String> ids = new ArrayList<String>();
        if (chapters != null) {
            for (final Chapter chapter : chapters) {
                if (chapter.getPages() == null || chapter.getPages().length == 0) {
                    ids.add(chapter.getChapterKey());
                }
                else {
                    for (final Page page : chapter.getPages()) {
                        ids.add(page.getId());
                    }
                }
            }
        }
        return ids;
    }

    public void setInFavorite(boolean isInFavorite){
        this.isInFavorite = isInFavorite;
    }
    
    public void setInPersonalView(boolean inPersonalView) {
        this.isInPersonalView = inPersonalView;
    }

    public void setUseAsHomeScreen(boolean useAsHomeScreen) {
        this.useAsHomeScreen = useAsHomeScreen;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setObjectID(String objectID) {
        this.objectID = objectID;
    }

    public void setProjectID(String projectID) {
        this.projectID = projectID;
    }

    public void setTargetID(String targetID) {
        this.targetID = targetID;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Builds a link from the current server info: "/share" is added when there are no bookmarks,
     * otherwise "/bookmarks?ids=" and the ids joined by commas, e.g. ids a and b give
     * ".../bookmarks?ids=a,b". Returns null when no base url can be built.
     */
    public String buildUrl(List<EmbeddedBookmark> bookmarks) {
        final String stringUrl = buildAppUrl(MstrApplication.getInstance().getServerInfo());
        if (TextUtils.isEmpty(stringUrl)) {
            return null;
        }
        final StringBuilder urlBuilder = new StringBuilder(stringUrl);

        if (bookmarks == null || bookmarks.size() == 0)
            urlBuilder.append("/share");
        else {
            for (int i = 0; i < bookmarks.size(); i++) {
                if (i == 0) {
                    urlBuilder.append("/bookmarks");
                    urlBuilder.append("?ids=");
                }
                urlBuilder.append(bookmarks.get(i).getBookmarkId());
                if (i < bookmarks.size() - 1)
                    urlBuilder.append(",");
            }
        }

        return urlBuilder.toString();
    }
    
    public String getCertifiedTime() {
        return certifiedTime;
    }

    public String getCertifierFullName() {
        return certifierFullName;
    }

    public void parseJson(JSONObject obj) {
        parseFromJson(obj);
    }

    /**
     * Ascending comparison; empty strings order before non-empty ones and an unparseable date
     * throws a RuntimeException.
     */
    public static int compareDates(final String lhDateStr, final String rhDateStr) {
        return compareDateStrings(lhDateStr, rhDateStr, false);
    }

    public void setGroupIds(List<String> groupIds) {
        this.groupIds = groupIds;
    }
    
    /**
     * Fills the item from a third shape where "id" supplies both target and object id, "iconPath"
     * the image and "dateModified" the update date; modification and view dates are left as they
     * were. Type defaults to 55.
     */
    public void parseFromJson(JSONObject json) {
        if (json != null) {
            setName(json.optString("name", ""));
            targetID = json.optString("id", "");
            objectID = json.optString("id", "");
            projectID = json.optString("projectId", "");
            imageURL = json.optString("iconPath", "");
            updateDate = json.optString("dateModified", "");
            viewMedia = json.optInt("viewMedia", 0);
            type = json.optInt("type", 55);
            description = json.optString("description", "");
            
            JSONObject owner = json.optJSONObject("owner");
            if (owner != null) {
                this.ownerName = owner.optString("name");
                this.ownerId = owner.optString("id");
            }
            
            this.isCertified = parseCertifiedInfo(json);

            parseComments(json);

            JSONArray chapters = json.optJSONArray("chapters");
            if (chapters != null) {
                // Unlike parseChapters, a present but empty array replaces the chapters with a
                // zero-length array.
                this.chapters = new Chapter[chapters.length()];
                for (int i = 0; i < chapters.length(); i++) {
                    Chapter chapter = new Chapter();
                    JSONObject chapterJson = chapters.optJSONObject(i);
                    chapter.readCompactJson(chapterJson);
                    
                    // The name is already set above, so each chapter gets the current item name.
                    chapter.setDossierName(this.name);
                    this.chapters[i] = chapter;
                }
            }
        }
    }
    
    /**
     * Copies the metadata fields from another item; object id, host and server fields, chapters,
     * certifier details, group ids, execution count and the favourite, personal-view and
     * home-screen flags stay as they were. A null model changes nothing.
     */
    public void copyFrom(final DossierItem model) {
        if (model == null) {
            return;
        }
        setName(model.getName());
        imageURL = model.getImageURL();
        updateDate = model.getUpdateDate();
        modificationDate = model.getModificationDate();
        viewDate = model.getViewDate();
        projectID = model.getProjectID();
        targetID = model.getTargetID();
        sharedByUserName = model.getSharedByUserName();
        sharedByUserId = model.sharedByUserId;
        sharedByTime = model.getSharedByTime();
        createByUserName = model.getCreateByUserName();
        createByUserId = model.createByUserId;
        description = model.getDescription();
        type = model.type;
        subType = model.subType;
        viewMedia = model.viewMedia;
        isCertified = model.isCertified();
        isActive = model.isActive();
        ownerName = model.getOwnerName();
        ownerId = model.getOwnerId();
    }

    /**
     * A null or empty array returns early and keeps the existing chapters; otherwise they are all
     * replaced and each chapter gets the current name, so setName must run first.
     */
    public void parseChapters(JSONArray chaptersJsonArray) {
        if(chaptersJsonArray == null || chaptersJsonArray.length() == 0){
            return;
        }

        this.chapters = new Chapter[chaptersJsonArray.length()];
        for (int i=0;i<chaptersJsonArray.length();i++){
            Chapter chapter = new Chapter();

            JSONObject jsonObject = chaptersJsonArray.optJSONObject(i);
            chapter.readCompactJson(jsonObject);
            chapter.setDossierName(this.name);


            chapters[i] = chapter;
        }
    }

    /**
     * Fills the fields from a search result; the model's owner and certified info must be
     * non-null, since their getters are called without a check.
     */
    public void populateFromSearch(final SearchModel model) {
        if (model != null) {
            setName(model.getName());
            targetID = model.getId();
            objectID = model.getId();
            projectID = model.getProjectId();
            imageURL = model.getIconPath();
            updateDate = model.getDateModified();
            // Non-RSD results get 8192, which canBeViewed treats as not viewable for type 55
            // items.
            viewMedia = model.isRSD() ? 0 : 8192;
            type = model.getType();
            description = model.getDescription();

            ownerName = model.getOwner().getName();
            ownerId = model.getOwner().getId();

            isCertified = model.getCertifiedInfo().getCertified();
        }
    }

    public void setChapters(Chapter[] chapters) {
        this.chapters = chapters;
    }

    /**
     * Sort modes 0/1 order by name ascending/descending ignoring case, 2/3 by shared time, 4/5 by
     * update date and 6/7 by view date, ascending then descending; any other mode throws and names
     * must be non-null.
     */
    public static int compareItems(final DossierItem lhs,
                                   final DossierItem rhs,
                                   final int sorting) {
        switch (sorting){
            case 0:
                return lhs.getName().compareToIgnoreCase(rhs.getName());
            case 1:
                return -lhs.getName().compareToIgnoreCase(rhs.getName());
            case 2:
                return compareDateStrings(lhs.getSharedByTime(), rhs.getSharedByTime(), false);
            case 3:
                return compareDateStrings(lhs.getSharedByTime(), rhs.getSharedByTime(), true);
            case 4:
                return compareDateStrings(lhs.getUpdateDate(), rhs.getUpdateDate(), false);
            case 5:
                return compareDateStrings(lhs.getUpdateDate(), rhs.getUpdateDate(), true);
            case 6:
                return compareDateStrings(lhs.getViewDate(), rhs.getViewDate(), false);
            case 7:
                return compareDateStrings(lhs.getViewDate(), rhs.getViewDate(), true);
            default:
                throw new RuntimeException("Unsupported sort mode: " + sorting + "!");
        }
    }
    
    /**
     * Both non-empty dates are parsed and compared, with the sign flipped when descending; one
     * empty side orders before the other in ascending mode, e.g. ("", "x", false) gives -1, and
     * two empty sides give 0.
     */
    public static int compareDateStrings(final String lhString, final String rhString, final boolean descending) {
        try {
            final boolean hasLh = !TextUtils.isEmpty(lhString);
            final boolean hasRh = !TextUtils.isEmpty(rhString);

            if (hasLh && hasRh) {
                final Date lhDate = DossierLibraryAdapter.dateParser.parse(lhString);
                final Date rhDate = DossierLibraryAdapter.dateParser.parse(rhString);
                final int result = lhDate.compareTo(rhDate);
                return descending ? -result : result;
            } else if (hasLh == false && hasRh == false) {
                return 0;
            } else if (hasLh) {
                return descending ? -1 : 1;
            } else {
                return descending ? 1 :-1;
            }

        } catch (final ParseException ex) {
            throw new RuntimeException(ex);
        }
    }


    /**
     * Produces server key + "/app/" + projectID + "/" + targetID; a null projectID or target id is
     * written as "null".
     */
    public String buildAppUrl(final ServerConnection the_connection) {
        if( the_connection == null ) {
            return null;
        }
        
        final StringBuilder builder = new StringBuilder(the_connection.getServerKey());
        builder.append("/app");
        builder.append('/').append(projectID).append('/').append(getTargetID());
        return builder.toString();
    }
    
    /**
     * Same check as checkAccess with no prompt, so a true flag goes to the document cache and
     * false to ResourceTypes.
     */
    public static boolean isAccessibleFor(final Project project, final String dssId, final boolean caseSensitiveSearch) {
        return checkAccess(project, dssId, null, caseSensitiveSearch);
    }

    /**
     * A true flag asks RequestHelper whether the document is cached with the fixed subtype 14081;
     * a false flag asks ResourceTypes, passing the prompt only when it is non-empty.
     */
    public static boolean checkAccess(final Project project, final String dssId, final String promptXml, final boolean caseSensitiveSearch) {
        if (caseSensitiveSearch) {
            return RequestHelper.isDocumentCached(project, dssId, 14081, true);
        } else {
            return TextUtils.isEmpty(promptXml)
                    ? ResourceTypes.isValid(project, dssId)
                    : ResourceTypes.isValid(project, dssId, promptXml);
        }        
    }
}
