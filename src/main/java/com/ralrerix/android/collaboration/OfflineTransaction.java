/*
 * Keeps a per-user history of offline transaction results, meaning a document's success and
 * failure counts and its time, in a single JSON string stored in the server connection under
 * storageKey. The stored JSON is nested by server key, then by user id, and holds an array of
 * transaction objects. toJson and the JSON constructor convert one record to and from that form.
 * loadAll reads the array for the current server and active user, and saveAll writes it back,
 * either appending or replacing. saveTransaction inserts, replaces or deletes one record through a
 * load-modify-save pass on TaskExecutor, and equals decides which record is matched.
 */
package com.ralrerix.android.collaboration;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.cache.SessionUtils;
import com.ralrerix.android.dossier.model.User;
import com.ralrerix.android.infrastructure.LoginManager;
import com.ralrerix.android.keyboard.TaskExecutor;
import com.ralrerix.android.utils.logging.MstrLog;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfflineTransaction extends OfflineItem {

    /**
     * Field names inside each stored transaction object; toJson and the JSON constructor must use
     * the same names, or records saved earlier stop loading.
     */
    public static String serverBaseUrlKey = "serverBaseUrl";
    public static String projectIdKey = "projectId";
    public static String documentIdKey = "documentId";
    public static String successCountKey = "successfulCount";
    public static String failureCountKey = "failedCount";
    public static String timeStampKey = "timeStamp";
    /**
     * Key under which the whole history string is stored in the server connection.
     */
    public static String storageKey = "offlineTransactionStorage";
    public static String examinedKey = "examined";
    public static String documentNameKey = "documentName";

    private String serverBaseUrl;
    private String documentName;

    /**
     * Counts of changes that succeeded and failed; both are always written to JSON, even when 0.
     */
    private int successCount = 0;
    private int failureCount = 0;

    /**
     * create a OfflineTransaction object contains transaction result
     *
     * @param serverBaseUrl  server url.
     * @param projectID      project id.
     * @param documentId     document id.
     * @param documentName   document name.
     * @param successCount   the number of the success changes.
     * @param failureCount   the number of the failed changes.
     * @param transcationTime transaction time.
     */
    public OfflineTransaction(String serverBaseUrl, String projectID,
                              String documentId, String documentName, int successCount, int failureCount,
                              Date transcationTime) {
        // The read flag is not set here and keeps its default of false from OfflineItem.
        this.serverBaseUrl = serverBaseUrl;
        this.projectId = projectID;
        this.dossierId = documentId;
        this.successCount = successCount;
        this.failureCount = failureCount;
        this.createTime = transcationTime;
        this.documentName = documentName;
    }

    /**
     * clear all the transaction history
     */
    public static void clearStorage() {
        TaskExecutor.runNowOrExecute(new Runnable() {
            @Override
            public void run() {
                // An empty string counts as no history in loadAll and saveAll, so after this every
                // user on every server has an empty list.
                MstrApplication.getInstance().getServerConnection()
                        .putValue(storageKey, "");
            }
        });
    }

    /**
     * return all the transaction
     *
     * @return all the transacation record.
     */
    public static ArrayList<OfflineTransaction> loadAll() {
        // Stored shape: {"<serverKey>": {"<userId>": [ {transaction}, ... ]}}.
        String savedJSON = MstrApplication.getInstance()
                .getServerConnection().getValue(storageKey);
        ArrayList<OfflineTransaction> transactions = new ArrayList<>();
        if (savedJSON != null && !savedJSON.isEmpty()) {
            try {

                JSONObject current = new JSONObject(savedJSON);
                // If the current server or the user has no entry, getJSONObject or getJSONArray
                // throws JSONException, which is caught below, and the result is an empty list.
                current = current.getJSONObject(LoginManager.getInstance().getServer()
                        .getServerKey());
                if (current != null) {
                    User activeUser = SessionUtils.getActiveUser();
                    JSONArray allTransaction = current.getJSONArray(activeUser == null ? null : activeUser.getUserId());
                    for (int i = 0; i < allTransaction.length(); i++) {
                        // Each array element must be a JSON object; each becomes one transaction
                        // through the JSON constructor.
                        JSONObject historyJSONObject = (JSONObject) allTransaction
                                .get(i);
                        OfflineTransaction transaction = new OfflineTransaction(
                                historyJSONObject);
                        transactions.add(transaction);
                    }
                }
            } catch (JSONException e) {
                MstrLog.ignoreThrowable(e);
            }
        }
        return transactions;
    }

    /**
     * set the number of failed items.
     *
     * @param failureCount  the failed items.
     */
    public void setFailureCount(int failureCount) {
        this.failureCount = failureCount;
    }

    /**
     * set the number of success item
     *
     * @param successCount the number of success items.
     */
    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    /**
     * Identity is server URL, project, document and creation time; counts, name and read flag are
     * ignored, so saveTransaction can replace a record with updated counts. If any of these four
     * fields is null on this object, the result is false, even when compared with itself.
     */
    @Override
    public boolean equals(Object another) {
        boolean result = false;
        if (another != null && (another instanceof OfflineTransaction)) {
            OfflineTransaction transaction = (OfflineTransaction) another;

            if (serverBaseUrl != null
                    && serverBaseUrl.equals(transaction.getServerBaseUrl())
                    && projectId != null
                    && projectId.equals(transaction.getProjectId())
                    && dossierId != null
                    && dossierId.equals(transaction.getDossierId())
                    && createTime != null
                    && createTime.equals(transaction.getCreateTime())) {
                result = true;
            }
        }

        return result;
    }

    /**
     * return the transaction properties in a JSON object
     *
     * @return JSONObject, or null if it could not be built
     */
    public JSONObject toJson() {
        // Null fields are left out rather than stored; on reload, optString turns them into "", so
        // a transaction with no document name comes back with documentName "".
        JSONObject transactionJSON = null;
        try {
            transactionJSON = new JSONObject();
            if (serverBaseUrl != null) {
                transactionJSON.put(serverBaseUrlKey, serverBaseUrl);
            }

            if (projectId != null)
                transactionJSON.put(projectIdKey, projectId);

            if (dossierId != null)
                transactionJSON.put(documentIdKey, dossierId);

            transactionJSON.put(successCountKey, successCount);
            transactionJSON.put(failureCountKey, failureCount);
            if (createTime != null) {
                // Stored as epoch milliseconds; a record without this field reloads as Date(0).
                transactionJSON.put(timeStampKey, createTime.getTime());
            }
            // The read flag is stored under "examined".
            transactionJSON.put(examinedKey, isRead());

            if (documentName != null) {
                transactionJSON.put(documentNameKey, documentName);
            }
        } catch (JSONException e) {
            MstrLog.ignoreThrowable(e);
            return null;
        }
        return transactionJSON;
    }

    /**
     * return the transaction document name
     *
     * @return document name
     */
    public String getDocumentName() {
        return documentName;
    }

    /**
     * return the number of the failed items
     *
     * @return failed items number.
     */
    public int getFailureCount() {
        return failureCount;
    }

    /**
     * return the serverBaseUrl
     *
     * @return serverBaseUrl
     */
    public String getServerBaseUrl() {
        return serverBaseUrl;
    }

    /**
     * return the number of sucess items.
     *
     * @return sucess items number.
     */
    public int getSuccessCount() {
        return successCount;
    }

    /**
     * save all the transactions
     *
     * @param offlineTransactions all the transaction object.
     * @param append true to add to the stored transactions, false to replace them.
     */
    public static void saveAll(
            ArrayList<OfflineTransaction> offlineTransactions, boolean append) {
        // Reads the whole history, changes only the array for the current server and active user,
        // and rewrites the whole string, so entries for other servers and users are kept.
        try {
            String storage = MstrApplication.getInstance().getServerConnection()
                    .getValue(storageKey);

            JSONObject history = null;
            if (storage != null && !storage.isEmpty()) {
                history = new JSONObject(storage);
            } else {
                history = new JSONObject();
            }

            String serverKey = LoginManager.getInstance().getServer()
                    .getServerKey();
            JSONObject savedRequest = null;
            if (history.has(serverKey)) {
                savedRequest = history.getJSONObject(serverKey);
            } else {
                savedRequest = new JSONObject();
            }

            User activeUser = SessionUtils.getActiveUser();
            JSONArray storedHistory = null;
            // With stored [A, B], saveAll([C], true) stores [A, B, C] and saveAll([C], false)
            // stores [C]; appending does not check for duplicates, so only replacing, as
            // saveTransaction does, avoids them.
            if (append) {
                storedHistory = savedRequest.optJSONArray(activeUser == null ? null : activeUser.getUserId());
            }
            if (storedHistory == null) {
                storedHistory = new JSONArray();
            }
            for (OfflineTransaction transaction : offlineTransactions) {
                storedHistory.put(transaction.toJson());
            }

            savedRequest.put(activeUser == null ? null : activeUser.getUserId(), storedHistory);
            history.put(serverKey, savedRequest);

            MstrApplication.getInstance().getServerConnection()
                    .putValue(storageKey, history.toString());
        } catch (JSONException e) {
            MstrLog.ignoreThrowable(e);
        }
    }

    /**
     * create a OfflineTransaction object from a json object.
     *
     * @param json JSONObject to be inserted.
     */
    public OfflineTransaction(JSONObject json) {
        // A null or empty object leaves every field at its default: null strings and time, counts
        // 0 and read false.
        if (json != null && json.length() != 0) {
            serverBaseUrl = json.optString(serverBaseUrlKey);
            projectId = json.optString(projectIdKey);
            dossierId = json.optString(documentIdKey);
            successCount = json.optInt(successCountKey, 0);
            failureCount = json.optInt(failureCountKey, 0);
            // optLong returns 0 when the timestamp is missing, giving the epoch time rather than
            // null.
            createTime = new Date(json.optLong(timeStampKey));
            documentName = json.optString(documentNameKey);
            read = json.optBoolean(examinedKey, false);
        }
    }

    /**
     * inserts, replaces or deletes a transaction
     *
     * @param offlineTransaction transaction to save
     * @param delete specify whether to delete an existing transaction
     */
    public static void saveTransaction(
            final OfflineTransaction offlineTransaction, final boolean delete) {
        // A null transaction is ignored and nothing is scheduled.
        if (offlineTransaction == null) {
            return;
        }

        TaskExecutor.runNowOrExecute(new Runnable() {
            @Override
            public void run() {
                // Load, change and save all run in one Runnable.
                ArrayList<OfflineTransaction> allTransaction = OfflineTransaction.loadAll();

                boolean found = false;

                // Only the first match is changed; the loop stops there.
                for (int i = 0; allTransaction != null && i < allTransaction.size(); i++) {
                    if (offlineTransaction.equals(allTransaction.get(i))) {
                        if (delete) {
                            allTransaction.remove(i);
                        } else {
                            allTransaction.set(i, offlineTransaction);
                        }
                        found = true;
                        break;
                    }
                }

                // If saving with delete false finds no match, the record is added at the end; for
                // example, a new document's result goes after the existing ones. A delete that
                // finds no match changes nothing but still rewrites the list.
                if (!delete && found == false) {
                    allTransaction.add(offlineTransaction);
                }

                // Replaces rather than appends, because allTransaction already holds every stored
                // record for this user.
                saveAll(allTransaction, false);
            }
        });
    }
}
