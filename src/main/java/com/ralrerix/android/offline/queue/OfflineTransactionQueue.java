/*
 * Keeps a process-wide, in-memory copy of the offline transaction queue and drives its submission
 * to the server. The queue is grouped by project identity and document. loadFromJson rebuilds the
 * groups and submitKeys from a server response, then tells the list adapter and, when the number
 * of groups changes, the queue listeners. submitQueue sends one request for each key whose project
 * is in the app config, with a TransactionSubmitter as the listener. That class and
 * ResponseRunnable update entries, drop finished groups and call requestSubmit, which fetches the
 * queue again and reloads it on the main thread. The static groups list also serves the
 * index-based accessors that display the queue, so those need a prior load.
 */
package com.ralrerix.android.offline.queue;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.BaseExpandableListAdapter;
import android.widget.Toast;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.collaboration.OfflineTransaction;
import com.ralrerix.android.config.Project;
import com.ralrerix.android.config.ServerConfig;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.network.SubmitTransactions;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.utils.logging.LogFeatureNames;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;
import com.ralrerix.android.utils.logging.MstrLog;
import com.ralrerix.android.utils.logging.PerfTimer;
import com.ralrerix.android.utils.toast.SafeToast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@MSTRLogInclude(tag= MSTRLogFeature.OfflineTransaction)
public class OfflineTransactionQueue {

    /**
     * Created by the first getInstance call, which does no locking; the constructor only captures
     * the application object.
     */
    private static OfflineTransactionQueue instance = null;

    /**
     * Bound to the main looper, so work posted here by requestSubmit and
     * TransactionSubmitter.returnResponse runs on the UI thread. That work is loadFromJson,
     * adapter refreshes and listener calls.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Set true by submitQueue once there is something to send. It is cleared when ResponseRunnable
     * handles the last project's response, or when a request throws InfrastructureException. While
     * it is true, submitQueue returns without sending anything.
     */
    private Boolean submitting = false;

    /**
     * Registered listeners are held through weak references, so one can be collected without
     * unregistering; cleared references are skipped when notifying.
     */
    private ArrayList<WeakReference<TransactionListener>> transactionListeners = new ArrayList<>(1);
    private ArrayList<WeakReference<ResponseListener>> responseListeners = new ArrayList<>(1);
    /**
     * Created lazily by addQueueListener; addQueueListener and removeQueueListener both replace it
     * with a rebuilt list that drops cleared references.
     */
    private ArrayList<WeakReference<QueueListener>> queueListeners;

    /**
     * Null until the first loadFromJson, which replaces the whole list. Each group's entries stay
     * in the descending-timestamp order set up there.
     */
    private static ArrayList<TransactionGroup> groups;
    /**
     * Holds the distinct project identities from the last loaded JSON. removeGroup drops a key
     * once its groups are submitted, and requestSubmit reads an empty list as nothing left to
     * submit.
     */
    private static ArrayList<Project.ProjectIdentity> submitKeys = new ArrayList<>(1);

    /**
     * Package-visible because ResponseRunnable refreshes it too; loadFromJson and removeGroup call
     * notifyDataSetChanged on it when groups change.
     */
    BaseExpandableListAdapter adapter;
    /**
     * Set and read from outside this class; clearTarget clears it only when project identity,
     * project id and document id all match.
     */
    private SubmitTarget target;

    private MstrApplication app;

    private OfflineTransactionQueue(){
        app = MstrApplication.getInstance();
    }

    public static OfflineTransactionQueue getInstance(){
        if(instance == null){
            instance = new OfflineTransactionQueue();
        }
        return instance;
    }

    /**
     * Listeners receive the number of groups, not the number of entries; callers are loadFromJson,
     * removeGroup and removeEntryAt. Locking on this keeps the list reference stable against
     * addQueueListener and removeQueueListener, which swap it under the same lock.
     */
    private void notifyQueueListeners(int count){
        synchronized (this) {
            if(null != queueListeners) {
                for(WeakReference<QueueListener> listenerRef : queueListeners) {
                    QueueListener listener = listenerRef.get();
                    if(listener != null) {
                        listener.onCountChanged(count);
                    }
                }
            }
        }
    }

    /**
     * Counts only entries still flagged pending, leaving out entries loaded from the failed array
     * or turned failed by setEntryFlag(false). Returns 0 for null arguments or when findGroup
     * finds no match.
     */
    public int countPending(Project project, String documentId){
        int count = 0;
        if(project != null && documentId != null) {
            TransactionGroup group = findGroup(project, documentId);
            TreeMap<String, TransactionEntry> entries = (group == null) ? null : group.getEntries();
            if (entries != null && entries.size() > 0) {
                for (Map.Entry<String, TransactionEntry> entry : entries.entrySet()){
                    if(entry.getValue().isPending()){
                        count++;
                    }
                }
            }
        }
        return count;
    }

    /**
     * Like the other index-based accessors, this assumes loadFromJson has run and that groupIndex
     * lies in 0 to getGroupCount() minus 1; otherwise the list access throws.
     */
    public String getHostUrl(int groupIndex) {
        return groups.get(groupIndex).getHostUrl();
    }

    public String getIServer(int groupIndex) {
        return groups.get(groupIndex).getIServer();
    }

    public boolean hasGroups() {
        return groups != null && groups.size() > 0;
    }

    /**
     * Counts pending and failed entries alike.
     */
    public int countEntriesAt(int index) {
        return getGroup(index).getEntries().values().size();
    }

    /**
     * With local true, only groups whose host URL equals the current server's project base URL are
     * counted; with local false, every group is counted. Example: group A on the current host has
     * 3 entries and group B on another host has 2, so local gives 3 and non-local gives 5.
     */
    private int countRemaining(boolean local){
        int count = 0;
        if(null == groups){
            return count;
        }
        String targetUrl = MstrApplication.getInstance().getServerInfo().getProjectBaseUrl(false);
        for(int i = 0; i < groups.size(); i ++){
            TransactionGroup group = groups.get(i);
            if(!local || TextUtils.equals(group.getHostUrl(), targetUrl)) {
                TreeMap<String, TransactionEntry> entries = groups.get(i).getEntries();
                count += (entries == null) ? 0 : entries.size();
            }
        }
        return count;
    }

    /**
     * Get all submitted keys.
     * @return A list of project identities.
     */
    public ArrayList<Project.ProjectIdentity> getKeys() {
        // Returns a new list, so later changes to submitKeys by loadFromJson, removeGroup or
        // clearAll do not show through it.
        return (submitKeys != null) ? new ArrayList<>(submitKeys) : new ArrayList<Project.ProjectIdentity>(0);
    }

    /**
     * Get all project identities whose project is on the current server connection.
     * @return List of project identities.
     */
    public ArrayList<Project.ProjectIdentity> getSubmittableKeys() {
        ArrayList<Project.ProjectIdentity> keys = new ArrayList<>();
        ArrayList<Project.ProjectIdentity> allKeys = getKeys();
        ServerConfig config = MstrApplication.getInstance().getAppConfig();
        ServerConnection serverInfo = MstrApplication.getInstance().getServerInfo();
        // A key is kept only if its project is found in the app config and lives on the same
        // server as the current connection.
        for(int i = 0; i < allKeys.size(); i++) {
            Project.ProjectIdentity key = allKeys.get(i);
            Project project = config.findObject(key.serverName, key.sessionName, key.projectId);
            if(null != project && serverInfo.isSameServer(project.getServer())) {
                keys.add(key);
            }
        }

        return keys;
    }

    public int getIServerPort(int groupIndex) {
        return groups.get(groupIndex).getIServerPort();
    }

    public boolean isSubmitting(){
        return submitting;
    }

    public String getProjectId(int groupIndex) {
        return groups.get(groupIndex).getProjectId();
    }

    public Project getTargetObject(int groupIndex) {
        // The project is looked up by the key's server name, session name and project id; the
        // result is null when the group has no key or the config has no match.
        Project.ProjectIdentity key = groups.get(groupIndex).getKey();
        if(key != null) {
            ServerConfig config = MstrApplication.getInstance().getAppConfig();
            return config.findObject(key.serverName, key.sessionName, key.projectId);
        } else {
            return null;
        }
    }

    /**
     * Picks the list by the listener's type, finds the weak reference pointing at that same object
     * and removes it; objects of neither type, or not registered, change nothing.
     */
    private void removeListenerRef(Object listener){
        boolean isTransListener = isTransactionListener(listener);
        if(isTransListener || isResponseListener(listener)){
            WeakReference<?> ref = findListenerRef(listener);
            ArrayList<?> listeners = isTransListener ? transactionListeners : responseListeners;
            if(ref != null){
                synchronized (listeners) {
                    listeners.remove(ref);
                }
            }
        }
    }

    /**
     * Submit the queued transactions to the server.
     * @param callback Listens to the transaction submit status.
     */
    public void submitQueue(final SubmitCallback callback) {
        // network is unreachable, return directly
        if (!MstrApplication.getInstance().isNetworkReachable()) {
            return;
        }

        // A submit already in progress makes this call a no-op.
        synchronized (submitting) {
            if (submitting)
                return;
        }

        ArrayList<Project.ProjectIdentity> keys;
        // With collaboration enabled, only keys for projects on the current server are sent;
        // otherwise every loaded key is sent.
        if (Commander.isCollaborationEnabled()) {
            keys = getSubmittableKeys();
        } else {
            keys = getKeys();
        }

        // Nothing to send: the flag is cleared so a later call can start a run.
        if(null == keys || keys.size() == 0){
            setSubmitting(false);
            return;
        }
        setSubmitting(true);

        MstrLog.info("Internet connected. Transactions are submitting on the way.");

        // started submitting, start and save the timer
        String offlineTransactionPerformanceTimerName = LogFeatureNames.offlineTransactionName;
        // Ended and removed in requestSubmit once the last project's response has been handled.
        PerfTimer.startTimer(offlineTransactionPerformanceTimerName, offlineTransactionPerformanceTimerName);

        // Both lists are shared by every TransactionSubmitter of this run. records gathers
        // per-document results. doneKeys counts answered projects, so each response can tell
        // whether it is the last one.
        final ArrayList<OfflineTransaction> records = new ArrayList<>();
        final ArrayList<Project.ProjectIdentity> doneKeys = new ArrayList<>(1);

        ServerConfig config = MstrApplication.getInstance().getAppConfig();
        for (final Project.ProjectIdentity key : keys) {
            try {
                Project project = config.findObject(key.serverName, key.sessionName, key.projectId);
                // No request is sent for a key whose project is missing from the config.
                if (project == null)
                    continue;

                // Each submitter gets the full key list, which it compares with doneKeys to detect
                // the end of the run.
                RequestHelper.submitOfflineTransaction(app, project, new TransactionSubmitter(this, doneKeys, key, keys, records, callback));
            } catch (InfrastructureException e) {
                MstrLog.ignoreThrowable(e);
                // A request that cannot be made clears the flag, so the queue can be submitted
                // again.
                setSubmitting(false);
            }
        }
    }

    public TransactionGroup getGroup(int index) {
        return groups.get(index);
    }

    /**
     * Returns null for a missing argument, an empty timestamp, an unknown group or an unknown
     * timestamp; callers treat null as nothing to update.
     */
    private TransactionEntry findEntry(Project project, String documentId, String timestamp){
        if(project == null
                || documentId == null
                || timestamp == null
                || timestamp.isEmpty()){
            return null;
        }
        final TransactionGroup group = findGroup(project, documentId);
        if(group == null){
            return null;
        }
        final TreeMap<String, TransactionEntry> entries = group.getEntries();
        return (entries != null) ? entries.get(timestamp) : null;
    }

    /**
     * Counts pending and failed entries of the matching group; 0 when none matches.
     */
    public int countEntriesFor(Project project, String documentId) {
        int res = 0;
        if (project != null && documentId != null) {
            TransactionGroup group = findGroup(project, documentId);
            TreeMap<String, TransactionEntry> entries = (group == null) ? null : group.getEntries();
            if(entries != null && entries.size() > 0){
                res = entries.size();
            }
        }
        return res;
    }

    /**
     *
     * @param groupIndex Group index to identify the offline transaction group.
     * @param index Entry index to identify the offline transaction.
     * @return  Time stamp to indicate an independent offline transaction.
     */
    public String getTimestamp(int groupIndex, int index) {
        // Indexes the entries in map order, which is descending string order of timestamps: for
        // keys "5" and "7", index 0 gives "7". Each call copies all values into an array first.
        return ((TransactionEntry) getGroup(groupIndex).getEntries().values().toArray()[index]).timestamp;
    }

    /**
     * Removing the last entry also drops the group; unlike removeEntryAt, no queue listener is
     * told.
     */
    public void removeEntry(Project project, String documentId, String timestamp){
        if(project == null
                || documentId == null
                || timestamp == null
                || timestamp.isEmpty()){
            return;
        }

        TransactionGroup group = findGroup(project, documentId);
        if(group == null){
            return;
        }
        TreeMap<String, TransactionEntry> entries = group.getEntries();
        entries.remove(timestamp);
        if(entries.size() == 0){
            groups.remove(group);
        }
    }

    public SubmitTarget getTarget() {
        return target;
    }

    /**
     * Stores the value as the entry's submitting flag. A false value also clears pending, which
     * turns a pending entry into a failed one; TransactionSubmitter passes the submit result here.
     */
    public void setEntryFlag(Project project, String documentId, String timestamp, boolean submitting){
        TransactionEntry entry = findEntry(project, documentId, timestamp);
        if(entry != null){
            entry.setSubmitting(submitting);
            if(!submitting){
                entry.setPending(false);
            }
        }
    }

    public String getGroupName(int groupIndex) {
        return getGroup(groupIndex).getName();
    }

    public int getGroupCount() {
        return groups.size();
    }

    public Boolean isEntryPending(int groupIndex, int index) {
        // Uses the same map-order indexing as getTimestamp.
        return ((TransactionEntry) getGroup(groupIndex).getEntries().values().toArray()[index]).pending;
    }

    /**
     * Fetches the queue from the server again and reloads it on the main thread through handler.
     * The callback gets true when the reload leaves no project key, and the success toast shows
     * when getKeys is empty. finished marks the last project of the run: the remaining local count
     * is then logged, and the timer started by submitQueue is ended and removed. An unsuccessful
     * or empty response, or a JSON error, leaves the queue as it was.
     */
    void requestSubmit(final SubmitCallback callback, final boolean finished){
        try {
            RequestHelper.getOfflineTransaction(new SubmitTransactions.ResponseListener() {
                @Override
                public void reportProgress(int progress) {
                }

                @Override
                public void returnResponse(final String response, final boolean success) {
                    handler.post(new Runnable() {
                        @Override
                        @MSTRLogInclude(tag=MSTRLogFeature.OfflineTransaction)
                        public void run() {
                            if (success && response.length() > 0) {
                                OfflineTransactionQueue queue = getInstance();
                                try {
                                    queue.loadFromJson(new JSONObject(response));

                                    if(callback != null) {
                                        // submitKeys was just rebuilt by loadFromJson, so an empty
                                        // list means the reloaded queue has no project left.
                                        callback.onSubmitFinished(submitKeys.size() == 0);
                                    }
                                    int count = getKeys().size();
                                    if(count == 0) {
                                        SafeToast.makeText(MstrApplication.getInstance().getApplicationContext(), StringResourceIds.PENDING_TRANSACTION_SUCCESS, Toast.LENGTH_SHORT).show();
                                    }

                                    if (finished) {
                                        MstrLog.info(String.format("Submitting offline transaction queue finishes, remaining transaction count: %d", countRemaining(true)));

                                        PerfTimer.endTimer(LogFeatureNames.offlineTransactionName, LogFeatureNames.offlineTransactionName);
                                        PerfTimer.removeTimer(LogFeatureNames.offlineTransactionName);
                                    }
                                } catch (JSONException e) {
                                    MstrLog.ignoreThrowable(e);
                                }
                            }
                        }
                    });
                }
            });

        } catch (InfrastructureException e) {
            MstrLog.ignoreThrowable(e);
        }
    }

    public static interface SubmitCallback {
        /**
         * Called when submit ends.
         * @param finished true to indicate all entries have been submitted.
         */
        void onSubmitFinished(boolean finished);
    }

    /**
     * Rebuilds the list without the given listener, compared by identity, and without cleared
     * references.
     */
    public void removeQueueListener(QueueListener listener){
        synchronized (this) {
            if(null != queueListeners) {
                ArrayList<WeakReference<QueueListener>> listeners = new ArrayList<>();
                for(WeakReference<QueueListener> listenerRef : queueListeners) {
                    QueueListener actual = listenerRef.get();
                    if(actual != null && actual != listener) {
                        listeners.add(listenerRef);
                    }
                }
                queueListeners = listeners;
            }
        }
    }

    /**
     * Compares the argument with each group's document id and returns the first matching index, or
     * -1; the argument must not be null.
     */
    public int indexOfProject(String projectId){
        for(int i = 0; i < groups.size(); i ++){
            if(projectId.equals(groups.get(i).getDocumentId())){
                return i;
            }
        }
        return -1;
    }

    /**
     *
     * @param json JSON object holding the offline transaction groups, nested by project and document.
     */
    public void loadFromJson(JSONObject json){
        // A null object leaves groups, submitKeys and listeners untouched.
        if(json == null){
            return;
        }
        // Top-level keys are only walked to reach the per-project objects beneath them; their
        // names are not stored.
        Iterator<String> keys = json.keys();

        // Kept so that queue listeners hear only about a change in the number of groups.
        int oldCount = groups == null ? 0 : groups.size();
        int count;

        // The previous groups are dropped outright; from here on the adapter and index-based
        // callers see only the new list.
        groups = new ArrayList<>();

        submitKeys.clear();

        while(keys.hasNext()){
            String key = keys.next();
            JSONObject projects = json.optJSONObject(key);
            Iterator<String> projectKeys = projects.keys();
            while(projectKeys.hasNext()){
                String projectKey = projectKeys.next();
                JSONObject projectJso = projects.optJSONObject(projectKey);
                Iterator<String> docKeys = projectJso.keys();
                while(docKeys.hasNext()){
                    String docKey = docKeys.next();
                    TransactionGroup group = new TransactionGroup();
                    // Descending string order puts the highest timestamp first, and clearAll
                    // relies on that first entry. Comparison is character by character, so "9"
                    // comes before "10".
                    group.entries = new TreeMap<>(new Comparator<String>(){
                        @Override
                        public int compare(String lhs, String rhs) {
                            return rhs.compareTo(lhs);
                        }
                    });
                    JSONObject transGroup = projectJso.optJSONObject(docKey);
                    // One group per document. Its identity takes the project id from the JSON key,
                    // and server name, iServer and port from the group object. An identity is
                    // added to submitKeys only if no equal one is already there, so several
                    // documents of one project share one key.
                    Project.ProjectIdentity projectIdentity = new Project.ProjectIdentity();
                    projectIdentity.projectId = projectKey;
                    projectIdentity.serverName = transGroup.optString("hostUrl");
                    projectIdentity.sessionName = transGroup.optString("iServer");
                    projectIdentity.sessionPort = transGroup.optInt("iServerPort");
                    if(!submitKeys.contains(projectIdentity)) {
                        submitKeys.add(projectIdentity);
                    }
                    group.setKey(projectIdentity);
                    group.setDocumentId(docKey);
                    group.setName(transGroup.optString("name"));
                    // Pending entries go in first and failed ones after, so a timestamp listed in
                    // both arrays ends up as a failed entry.
                    JSONArray jsonEntries = transGroup.optJSONArray("pending");
                    for(int i = 0; i < jsonEntries.length(); i ++){
                        JSONObject entry = jsonEntries.optJSONObject(i);
                        String timestamp = entry.optString("timestamp");
                        group.entries.put(timestamp, new TransactionEntry(timestamp, true));
                    }
                    jsonEntries = transGroup.optJSONArray("failed");
                    for(int i = 0; i < jsonEntries.length(); i ++){
                        JSONObject entry = jsonEntries.optJSONObject(i);
                        String timestamp = entry.optString("timestamp");
                        group.entries.put(timestamp, new TransactionEntry(timestamp, false));
                    }
                    groups.add(group);
                }
            }
        }

        count = groups == null ? 0 : groups.size();
        // The list showing the queue reads the new groups only once it is told.
        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }

        // Only a change in the group count reaches queue listeners; changes within a group's
        // entries do not.
        if(count != oldCount) {
            notifyQueueListeners(count);
        }
    }

    private boolean isTransactionListener(Object object){
        return object != null && object instanceof TransactionListener;
    }

    private boolean isResponseListener(Object object){
        return object != null && object instanceof ResponseListener;
    }

    public void removeTransactionListener(TransactionListener listener) {
        removeListenerRef(listener);
    }

    public void removeResponseListener(ResponseListener listener) {
        removeListenerRef(listener);
    }

    public String getDocumentId(int groupIndex) {
        return groups.get(groupIndex).getDocumentId();
    }

    public TransactionGroup findGroup(Project project, String documentId) {
        // Before the first load there is no group to find.
        if(project == null || documentId == null || groups == null){
            return null;
        }
        // Keys hold the iServer that the transaction was sent with (RequestHelper.sendRequest).
        Project.ProjectIdentity identity = project.getIdentity();
        identity.sessionName = Commander.useServerId() ? project.getServerId() : project.getSessionName();
        for(int i = 0; i < groups.size(); i ++){
            TransactionGroup group = groups.get(i);
            if(identity.equals(group.getKey())
                    && documentId.equals(group.getDocumentId())) {
                return group;
            }
        }
        return null;
    }

    /**
     * Removes by each entry's timestamp, ignoring timestamps the group lacks. An emptied group is
     * removed without notifying queue listeners.
     */
    public void removeEntries(Project project, String documentId, List<TransactionEntry> entries){
        if(project == null
                || documentId == null
                || entries == null || entries.size() == 0){
            return;
        }

        TransactionGroup group = findGroup(project, documentId);
        if(group == null){
            return;
        }
        TreeMap<String, TransactionEntry> groupEntries = group.getEntries();
        for(int i = 0; i < entries.size(); i ++) {
            TransactionEntry entry = entries.get(i);
            groupEntries.remove(entry.getTimestamp());
        }
        if(groupEntries.size() == 0){
            groups.remove(group);
        }
    }

    /**
     * Sets the entry's checked flag, not its submitting flag; TransactionSubmitter sets it true
     * when a transaction starts and false when it ends.
     */
    public void setEntrySubmitting(Project project, String documentId, String timestamp, boolean checked){
        TransactionEntry entry = findEntry(project, documentId, timestamp);
        if(entry != null){
            entry.setChecked(checked);
        }
    }

    /**
     * Uses the same map order as getTimestamp. When the group empties it is removed by index, and
     * queue listeners get the new group count.
     */
    public void removeEntryAt(int groupIndex, int index){
        TransactionGroup group = getGroup(groupIndex);
        String timestamp = ((TransactionEntry) group.entries.values().toArray()[index]).timestamp;
        group.entries.remove(timestamp);
        if(group.entries.size() == 0){
            groups.remove(groupIndex);
            notifyQueueListeners(groups.size());
        }
    }

    /**
     * One delete request per group, built from its first entry (the highest timestamp), with "1"
     * if that entry is pending and "0" if not. A group with no entries sends no request. Local state
     * and storage are cleared whether or not the requests succeed.
     */
    public void clearAll(){
        for(int i = 0; i < groups.size(); i ++) {
            TransactionGroup group = groups.get(i);
            Object[] pendingEntries = group.getEntries().values().toArray();
            if(pendingEntries.length == 0) {
                continue;
            }
            String projectId = group.getProjectId();
            String documentId = group.getDocumentId();
            ServerConfig config = MstrApplication.getInstance().getAppConfig();
            Project project = config.findObject(group.getHostUrl(), group.getIServer(), projectId);
            try {
                RequestHelper.deleteOfflineTransaction(MstrApplication.getInstance(), projectId, group.getHostUrl(), group.getIServer(), String.valueOf(group.getIServerPort()), documentId, ((TransactionEntry) pendingEntries[0]).isPending() ? "1" : "0", ((TransactionEntry) pendingEntries[0]).getTimestamp(), 0, 0, null);
            } catch (InfrastructureException e) {
                MstrLog.ignoreThrowable(e);
            }
        }
        submitKeys.clear();
        groups.clear();
        OfflineTransaction.clearStorage();
    }

    /**
     * Removes every group whose key equals key, and removes the key from submitKeys. The adapter
     * is told after each removal, and queue listeners once at the end with the new group count.
     */
    public void removeGroup(Project.ProjectIdentity key) {
        if(null == key) {
            return;
        }

        int removed = 0;
        for(int i = 0; i < groups.size(); i ++) {
            TransactionGroup group = groups.get(i);
            if(key.equals(group.getKey())) {
                boolean removedFromGroups = groups.remove(group);
                if(null != adapter && removedFromGroups) {
                    adapter.notifyDataSetChanged();
                }
                submitKeys.remove(key);
                if(removedFromGroups) {
                    removed++;
                    // the next group has moved into this index
                    i--;
                }
            }
        }

        if(removed > 0) {
            notifyQueueListeners(groups.size());
        }
    }

    /**
     * Rebuilds the list without cleared references, then appends the listener only if the same
     * object is not already there; a null listener still creates the list but changes nothing
     * else.
     */
    public void addQueueListener(QueueListener listener){
        synchronized (this) {
            if(null == queueListeners) {
                queueListeners = new ArrayList<>();
            }

            if(null != listener) {
                boolean exist = false;
                ArrayList<WeakReference<QueueListener>> validRefs = new ArrayList<>();
                for(WeakReference<QueueListener> listenerRef : queueListeners) {
                    QueueListener actual = listenerRef.get();
                    if(actual != null) {
                        validRefs.add(listenerRef);
                    }
                    if(actual == listener) {
                        exist = true;
                    }
                }

                if(!exist) {
                    validRefs.add(new WeakReference<QueueListener>(listener));
                }

                queueListeners = validRefs;
            }
        }
    }

    public void setAdapter(BaseExpandableListAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Called with false by ResponseRunnable when the last project's response has been handled.
     */
    public void setSubmitting(boolean submitting){
        synchronized (this.submitting) {
            this.submitting = submitting;
        }
    }

    /**
     * Clears the target only when the network is reachable, all arguments are non-empty, and
     * project identity, project id and document id all match the current target; any other call
     * keeps it.
     */
    public void clearTarget(Project project, String projectId, String documentId){
        if(!MstrApplication.getInstance().isNetworkReachable() || target == null) {return;}
        if(project == null || TextUtils.isEmpty(projectId) || TextUtils.isEmpty(documentId)) {return;}
        if(!(project.getIdentity().equals(target.key)
                && projectId.equals(target.projectId)
                && documentId.equals(target.documentId))){
            return;
        }
        setTarget(null);
    }

    public void setTarget(SubmitTarget target){
        this.target = target;
    }

    /**
     * An object implementing both listener types is searched in transactionListeners only. Returns
     * the weak reference whose referent is the same object, or null.
     */
    private WeakReference<?> findListenerRef(Object listener){
        boolean isTransListener = isTransactionListener(listener);
        if(isTransListener || isResponseListener(listener)) {
            ArrayList<?> listeners = isTransListener ? transactionListeners : responseListeners;
            synchronized (listeners) {
                for (int i = 0; i < listeners.size(); i++) {
                    WeakReference<?> ref = (WeakReference<?>) listeners.get(i);
                    if (ref != null && ref.get() != null && ref.get() == listener) {
                        return ref;
                    }
                }
            }
        }
        return null;
    }

    public void addTransactionListener(TransactionListener listener) {
        // A listener that is already registered is not added again.
        if(findListenerRef(listener) == null){
            synchronized (transactionListeners){
                transactionListeners.add(new WeakReference<TransactionListener>(listener));
            }
        }
    }

    /**
     * start selects onTransactionStart, which receives no success value; otherwise
     * onTransactionFinish receives success.
     */
    public void notifyTransactionListeners(boolean start, boolean success, String projectId, String iServer, String targetObjectName, int iServerPort, String documentId, String timestamp){
        synchronized (transactionListeners){
            for(int i = 0; i < transactionListeners.size(); i ++){
                TransactionListener listener = transactionListeners.get(i).get();
                if(listener != null) {
                    if (start) {
                        listener.onTransactionStart(projectId, iServer, targetObjectName, iServerPort, documentId, timestamp);
                    } else {
                        listener.onTransactionFinish(success, projectId, iServer, targetObjectName, iServerPort, documentId, timestamp);
                    }
                }
            }
        }
    }

    /**
     * Matches on project id and the record's dossier id. Returns null when records is empty or
     * either id is missing or empty; TransactionSubmitter then creates a new record.
     */
    OfflineTransaction findRecord(ArrayList<OfflineTransaction> records, String projectId, String documentId) {
        if(null == records
                || records.size() == 0
                || projectId == null
                || projectId.isEmpty()
                || documentId == null
                || documentId.isEmpty()){
            return null;
        }

        for(int i = 0; i < records.size(); i ++) {
            OfflineTransaction record = records.get(i);
            if(projectId.equals(record.getProjectId())
                    && documentId.equals(record.getDossierId())) {
                return record;
            }
        }
        return null;
    }

    public void addResponseListener(ResponseListener listener) {
        if(findListenerRef(listener) == null){
            synchronized (responseListeners){
                responseListeners.add(new WeakReference<ResponseListener>(listener));
            }
        }
    }

    /**
     * Called once per run by ResponseRunnable, with all the per-document records collected during
     * that run.
     */
    void notifyResponseListeners(List<OfflineTransaction> list) {
        synchronized (responseListeners) {
            for(int i = 0; i < responseListeners.size(); i ++){
                ResponseListener listener = responseListeners.get(i).get();
                if(listener != null) {
                    listener.onResponse(list);
                }
            }
        }
    }

    public static interface ResponseListener {
        void onResponse(List<OfflineTransaction> list);
    }

    public static interface TransactionListener {
        void onTransactionStart(String projectId, String iServer, String targetObjectName, int iServerPort, String documentId, String timestamp);

        void onTransactionFinish(boolean success, String projectId, String iServer, String targetObjectName, int iServerPort, String documentId, String timestamp);
    }

    static public interface QueueListener {
        void onCountChanged(int count);
    }

    /**
     * pending is true for entries loaded from the pending array and false for failed ones. checked
     * and submitting start false and are changed by setEntrySubmitting and setEntryFlag.
     */
    public static class TransactionEntry {
        private String timestamp;
        private boolean pending;
        private boolean checked = false;
        private boolean submitting = false;

        TransactionEntry(String time, boolean pend){
            timestamp = time;
            pending = pend;
        }

        public boolean isPending(){
            return pending;
        }

        public boolean isSubmitting() {
            return submitting;
        }

        public String getTimestamp() {
            return timestamp;
        }

        public void setPending(boolean pend){
            pending = pend;
        }

        public void setSubmitting(boolean submit){
            submitting = submit;
        }

        public void setChecked(boolean check){
            checked = check;
        }

        public boolean isChecked(){
            return checked;
        }
    }

    /**
     * Plain data holder: clearTarget compares key, projectId and documentId, while timeStamp and
     * flag are not read in this class.
     */
    public static class SubmitTarget{
        public Project.ProjectIdentity key;
        public String projectId;
        public String documentId;
        public String timeStamp;
        public boolean flag;
    }

    /**
     * Host URL, iServer, port and project id all come from key (serverName, sessionName,
     * sessionPort, projectId) and are null or 0 without a key. loadFromJson assigns entries
     * directly.
     */
    public static class TransactionGroup {
        private String name;
        private String documentId;
        private Project.ProjectIdentity key;
        private TreeMap<String, TransactionEntry> entries;

        public String getDocumentId() {
            return documentId;
        }

        public String getName() {
            return name;
        }

        public Project.ProjectIdentity getKey() {
            return key;
        }

        public String getHostUrl(){
            return key == null ? null : key.serverName;
        }

        public String getIServer(){
            return key == null ? null : key.sessionName;
        }

        public int getIServerPort(){
            return key == null ? 0 : key.sessionPort;
        }

        public String getProjectId(){
            return key == null ? null : key.projectId;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setKey(Project.ProjectIdentity key) {
            this.key = key;
        }

        public void setDocumentId(String documentId) {
            this.documentId = documentId;
        }

        public TreeMap<String, TransactionEntry> getEntries(){
            return entries;
        }
    }
}
