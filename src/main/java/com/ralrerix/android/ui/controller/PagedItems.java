/*
 * Runs a paged element search against the server for one current SearchQuery and keeps the results
 * as blocks of Element2 keyed by block index. A caller sets the query, then starts a search or
 * requests blocks. fetchBlock sends a request for a 1-based item range through RequestHelper, and
 * its response listener passes the text to parseResponse. parseResponse drops responses for an
 * outdated query, caches the raw text per query, reads block size and total size, and stores the
 * block through putBlock. putBlock evicts the block farthest from the new one once the cap is
 * reached. The query, blocks, pending block indexes, totalSize and blockSize are shared by all of
 * these steps.
 */
package com.ralrerix.android.ui.controller;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.google.common.base.Objects;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.document.Element2;
import com.ralrerix.android.document.ModelFactory;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.network.SubmitTransactions;
import com.ralrerix.android.utils.logging.MstrLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class PagedItems
{
    /**
     * onBlockLoaded receives this PagedItems itself, both after a block is stored and for the
     * offline empty result. onError gets the server's "message" value, an exception message, or
     * the message of a submission failure.
     */
    public interface ResultCallback
    {
        void onBlockLoaded(PagedItems result);
        void onError(String errorMsg);
    }

    public interface QueryProvider
    {
        SearchQuery getQuery();
    }

    /**
     * Besides holding the search parameters, a query is the key of the response cache, so equals
     * and hashCode decide when a cached response is reused.
     */
    public static class SearchQuery implements Serializable
    {
    	private static final long serialVersionUID = -1353147685392447196L;
    	public String serverBaseUrl;
        public String projectID;
        public String searchFormID;
        public String attributeID;
        public String filterXML;
        public String shortFilterXML;
        public String dataSourcesXML;
        public String searchPattern;
        public String targetAttributeID;
        public boolean matchCase = false;
        public boolean requestFromSearchBoxSelector = false;
        public String IServerName;
        public String dataSetID;
        public String messageID;
        public String controlKey;

        public SearchQuery()
        {
        }

        @Override
        public boolean equals(Object o)
        {
            // Thirteen fields are compared, and TextUtils.equals treats two nulls as equal.
            // IServerName and requestFromSearchBoxSelector are not compared, so queries that
            // differ only in those fields share one cache entry.
            if (o instanceof SearchQuery)
            {
                SearchQuery other = (SearchQuery)o;
                if (!TextUtils.equals(attributeID, other.attributeID)) return false;
                if (!TextUtils.equals(filterXML, other.filterXML)) return false;
                if (!TextUtils.equals(shortFilterXML, other.shortFilterXML)) return false;
                if (!TextUtils.equals(dataSourcesXML, other.dataSourcesXML)) return false;
                if (!TextUtils.equals(searchPattern, other.searchPattern)) return false;
                if (!TextUtils.equals(searchFormID, other.searchFormID)) return false;
                if (!TextUtils.equals(targetAttributeID, other.targetAttributeID)) return false;
                if (matchCase != other.matchCase) return false;
                if (!TextUtils.equals(dataSetID, other.dataSetID)) return false;
                if (!TextUtils.equals(messageID, other.messageID)) return false;
                if (!TextUtils.equals(controlKey, other.controlKey)) return false;
                if (!TextUtils.equals(projectID, other.projectID)) return false;
                if (!TextUtils.equals(serverBaseUrl, other.serverBaseUrl)) return false;
                return true;
            }
            else
            {
                return false;
            }
        }

        @Override
        public int hashCode()
        {
            // Only fields that equals also compares are hashed, so equal queries always produce
            // equal hashes.
            return Objects.hashCode(attributeID, filterXML, shortFilterXML, dataSourcesXML, searchFormID, searchPattern, targetAttributeID, matchCase, projectID, serverBaseUrl);
        }

        public SearchQuery(SearchQuery query)
        {
            // A null source throws NullPointerException instead of producing an empty query.
            if (query != null)
            {
                this.attributeID = query.attributeID != null ? new String(query.attributeID) : null;
                this.filterXML = query.filterXML != null ? new String(query.filterXML) : null;
                this.shortFilterXML = query.shortFilterXML != null ? new String(query.shortFilterXML) : null;
                this.dataSourcesXML = query.dataSourcesXML != null ? new String(query.dataSourcesXML) : null;
                this.searchPattern = query.searchPattern != null ? new String(query.searchPattern) : null;
                this.searchFormID = query.searchFormID != null ? new String(query.searchFormID) : null;
                this.targetAttributeID = query.targetAttributeID != null ? new String(query.targetAttributeID) : null;
                this.matchCase = query.matchCase;
                this.projectID = query.projectID != null ? new String(query.projectID) : null;
                this.serverBaseUrl = query.serverBaseUrl != null ? new String(query.serverBaseUrl) : null;
                this.IServerName = query.IServerName != null ? new String(query.IServerName) : null;

            }
            else
            {
            	throw new NullPointerException();
            }
        }
    }

    private SearchQuery query;
    private String responseJson;
    /**
     * Set from the response's "sz" or "totalSize" and reset to 0 when a new server search starts.
     */
    private int totalSize = 0;
    /**
     * Overwritten by each parsed response's "blockCount" (25 when that is absent or 0), so the
     * constructor value only sizes requests until the first response arrives.
     */
    private int blockSize = 0;
    private int maxCachedBlocks = 0;
    private int maxConcurrentRequests = 3;
    /**
     * Indexes of blocks requested through requestBlock that have not yet answered; used both to
     * avoid duplicate requests and to cap how many run at once.
     */
    private List<Integer> pendingBlocks = new ArrayList<Integer>();

    /**
     * Holds at most maxCachedBlocks entries once the map is full, because putBlock evicts one
     * block before adding another.
     */
    @SuppressLint("UseSparseArrays")
    private Map<Integer, List<Element2>> blocks = new HashMap<Integer, List<Element2>>();

    /**
     * Keys are the query objects themselves, so a query must not be changed while it is stored
     * here, or its entry may no longer be found.
     */
    private Map<SearchQuery, String> cachedResponses = new HashMap<SearchQuery, String>();

    public PagedItems(int blockSize, int maxCachedBlocks)
    {
        query = new SearchQuery();
        this.blockSize = blockSize;
        this.maxCachedBlocks = maxCachedBlocks;
    }

    /**
     * A cached response for an equal query is parsed without any network call. Otherwise, while
     * offline with no search pattern, an empty result is reported. In every other case the
     * previous results are cleared and block 0 is fetched.
     */
    public void startSearch(MstrApplication application, ResultCallback listener)
    {
        String cachedResponse = cachedResponses.get(query);
        if (cachedResponse != null)
        {
            // Return what we have in the cache.
            parseResponse(query, cachedResponse, listener);
        }
        else if (!MstrApplication.getInstance().isNetworkReachable() && TextUtils.isEmpty(query.searchPattern))
        {
            // Offline and no search pattern: report an empty result instead of querying.
            if (listener != null)
            {
                // The total is reset only when there is a listener, and blocks from an earlier
                // search are left in place.
                setTotalSize(0);
                listener.onBlockLoaded(this);
            }
        }
        else
        {
            // Clearing first stops blocks and pending marks from the previous query from showing
            // up or from suppressing new requests.
            pendingBlocks.clear();
            blocks.clear();
            totalSize = 0;
            fetchBlock(application, 0, blockSize, listener);
        }
    }

    public int getBlockSize()
    {
        return blockSize;
    }

    public Map<Integer, List<Element2>> getBlocks()
    {
        return blocks;
    }

    public String getResponseJson()
    {
        return responseJson;
    }

    public int getTotalSize()
    {
        return totalSize;
    }

    private void setTotalSize(int value)
    {
        totalSize = value;
    }

    /**
     * Neither the cache nor the stored blocks are touched here; the first block is simply
     * requested again.
     */
    public void loadFirstBlock(MstrApplication application, ResultCallback listener)
    {
        fetchBlock(application, 0, blockSize, listener);
    }

    /**
     * Fetches every result in one request starting at item 1. When the total is not yet known, a
     * first-block request runs first to learn it, and only the second request's result reaches the
     * listener.
     */
    public void loadMore(final MstrApplication application, final ResultCallback listener)
    {
        if (totalSize > 0)
        {
            fetchBlock(application, 0, totalSize, listener);
        }
        else
        {
            fetchBlock(application, 0, blockSize, new ResultCallback()
            {
                @SuppressWarnings("synthetic-access")
                @Override
                public void onBlockLoaded(PagedItems result)
                {
                    fetchBlock(application, 0, totalSize, listener);
                }

                @Override
                public void onError(String errorMsg)
                {
                    listener.onError(errorMsg);
                }
            });
        }
    }

    /**
     * Skipped silently, with no callback, when the block is already pending, or when three
     * requests are already pending and ignoreBusy is false. For example, with blocks 4, 5 and 6
     * pending, block 7 is dropped unless ignoreBusy is true.
     */
    public synchronized void requestBlock(MstrApplication application, int blockIndex, boolean ignoreBusy, ResultCallback listener)
    {
        if (pendingBlocks.contains(blockIndex)) return;
        if (!ignoreBusy && pendingBlocks.size() >= maxConcurrentRequests) return;
        pendingBlocks.add(blockIndex);
        fetchBlock(application, blockIndex, blockSize, listener);
    }

    /**
     * count is both the number of items asked for and the block length used to compute the start
     * position. blockIndex only has that meaning when count equals blockSize.
     */
    private void fetchBlock(final MstrApplication application, final int blockIndex, int count, final ResultCallback listener)
    {
        try
        {
            final SearchQuery searchQuery = query;
            // Server settings come from the app config's matching project when a projectID is set
            // and a config exists, else from the client settings. The start is 1-based: block 2
            // with count 25 asks for items from 51.
            RequestHelper.browseElements(application, (searchQuery.projectID != null && application.getAppConfig() != null) ? application.getAppConfig().findObject(searchQuery.serverBaseUrl, searchQuery.IServerName, searchQuery.projectID) : application.getClientSettings(), searchQuery, (blockIndex * count) + 1, count, new SubmitTransactions.ResponseListener()
            {
                @Override
                @SuppressWarnings("synthetic-access")
                public void returnResponse(String response, boolean success)
                {
                    // The Integer cast makes List.remove drop the value blockIndex rather than the
                    // element at that position. It runs before parsing, so the block can be
                    // requested again even if parsing fails.
                    pendingBlocks.remove((Integer) blockIndex);
                    String errorMsg = null;
                    try
                    {
                        if (success)
                        {
                            parseResponse(searchQuery, response, listener);
                        }
                        else
                        {
                            // A failed response body is read as JSON for its "message". If the
                            // body is not JSON, the exception's message is reported by the catch
                            // below.
                            JSONObject json = new JSONObject(response);
                            errorMsg = json.optString("message");
                            listener.onError(errorMsg);
                        }
                    }
                    catch (Exception e)
                    {
                        errorMsg = e.getMessage();
                        listener.onError(errorMsg);
                    }
                }

                @Override
                public void reportProgress(int bytes)
                {
                }
            });
        }
        catch (InfrastructureException error)
        {
            // If the request cannot be submitted, the pending mark is cleared and the listener is told.
            MstrLog.ignoreThrowable(error);
            // Clearing the pending mark here lets a later requestBlock retry this block.
            pendingBlocks.remove((Integer) blockIndex);
            if (listener != null)
            {
                listener.onError(error.getMessage());
            }
        }
    }

    private void setResponseJson(String value)
    {
        responseJson = value;
    }

    public void setQuery(SearchQuery value)
    {
        // A null query is ignored and the current one kept.
        if (value == null) return;
        query = value;
    }

    /**
     * Parses one response and stores its elements as a block. A response that no longer matches
     * the current query is discarded without calling the listener, so late answers to an earlier
     * search cannot overwrite newer results.
     */
    private void parseResponse(SearchQuery requestQuery, String responseText, ResultCallback listener)
    {
        try
        {
            JSONObject json = new JSONObject(responseText);
            blockSize = json.optInt("blockCount");

            if (blockSize == 0)
            {
                blockSize = 25;
            }
            // For example, blockBegin 51 with blockSize 25 gives (51-1)/25 = block 2. If
            // blockBegin is missing, optInt gives 0 and (0-1)/25 truncates to block 0.
            int blockIndex = (json.optInt("blockBegin") - 1) / blockSize;

            // "bb", when present, takes precedence over "blockBegin".
            if(json.has("bb")){
            	blockIndex = (json.optInt("bb")- 1)/ blockSize;
            }

            List<Element2> newItems = new ArrayList<Element2>();
            synchronized (this)
            {
                if (!requestQuery.equals(query)) return;
                // Only the first response for a query is cached, which for a fresh search is
                // normally block 0; later blocks do not replace it.
                if (cachedResponses.get(requestQuery) == null) cachedResponses.put(requestQuery, responseText);
                setResponseJson(responseText);
                JSONArray items = null;
                if(json.has("sz")){
                	// "sz" takes precedence over "totalSize"; if neither key is present the total
                	// becomes 0.
                	this.setTotalSize(json.optInt("sz"));
                 }
                else{
                	this.setTotalSize(json.optInt("totalSize"));
                }
                items = json.optJSONArray("items");
                // "es", when present, takes precedence over "items".
                if(json.has("es")){
                	items = json.optJSONArray("es");
                }
                if (items != null)
                {
                    for (int i = 0; i < items.length(); i++)
                    {
                        // Items for which the factory returns null are skipped, so a block can be
                        // shorter than the response's item array.
                        Element2 item = ModelFactory.getInstance().createGroupModel(items.optJSONObject(i));
                        if (item != null)
                        {
                            newItems.add(item);
                        }
                    }
                    // With no item array, nothing is stored, but the listener is still told a
                    // block loaded.
                    putBlock(blockIndex, newItems);
                }
            }
            listener.onBlockLoaded(this);
        }
        catch (Exception e)
        {
            listener.onError(e.getMessage());
        }
    }

    /**
     * Sums the sizes of the blocks currently held. Because putBlock can evict blocks, this can
     * return false again after all items were once loaded. With no blocks and a total of 0 it
     * returns true.
     */
    public boolean isFullyLoaded()
    {
        int count = 0;
        Map<Integer, List<Element2>> allItems = getBlocks();
        Set<Entry<Integer, List<Element2>>> values = allItems.entrySet();
        Iterator<Entry<Integer, List<Element2>>> iterator = values.iterator();
        while (iterator.hasNext())
        {
            Entry<Integer, List<Element2>> entry = iterator.next();
            List<Element2> list = entry.getValue();
            count += list != null ? list.size() : 0;
        }
        return count == getTotalSize();
    }

    /**
     * Only cached response texts are dropped; stored blocks and the current query stay.
     */
    public void clearCache()
    {
    	if(cachedResponses != null){
	        cachedResponses.clear();
    	}
    }

    public List<Element2> getBlock(int index)
    {
        return blocks.get(index);
    }

    /**
     * When the map is full, the block whose index is farthest from i is removed first. For
     * example, holding blocks 0, 1 and 5 with a cap of 3, adding block 2 gives distances 2, 1 and
     * 3, so block 5 goes. This also happens when i itself is already stored.
     */
    private synchronized void putBlock(int i, List<Element2> list)
    {
        // Swap out the farthest away block.
        if (blocks.size() >= maxCachedBlocks)
        {
            Integer farthest = null; int far = -1;
        	Object[] keys = blocks.keySet().toArray();
        	for (Object obj: keys)
            {
                if (obj instanceof Integer)
                {
                    int key = (Integer) obj;
                    int delta = (key - i);
                    int distance = delta >= 0 ? delta : delta * -1;
                	// The strict comparison keeps the first key found among equally distant ones,
                	// which depends on the map's iteration order.
                	if (distance > far)
                	{
                	    far = distance;
                		farthest = key;
                	}
                }
            }
        	blocks.remove(farthest);
        }
        // Store the new block.
        blocks.put(i, list);
    }

    /**
     * Concatenates the held blocks in ascending block order. Missing blocks leave no gaps, so list
     * positions match absolute result positions only when every earlier block is present.
     */
    public List<Element2> getAllItems()
    {
        Map<Integer, List<Element2>> allItems = getBlocks();
        List<Element2> items = new ArrayList<Element2>();
        List<Entry<Integer, List<Element2>>> mapEntries = new ArrayList<Entry<Integer, List<Element2>>>(allItems.entrySet());

        // Sort the entries depending on blockIndex.
        Collections.sort(mapEntries, new Comparator<Map.Entry<Integer, List<Element2>>>()
        {
            @Override
            public int compare(Map.Entry<Integer, List<Element2>> a, Map.Entry<Integer, List<Element2>> b)
            {
                return a.getKey().compareTo(b.getKey());
            }
        });

        for (int i = 0; i < mapEntries.size(); i++)
        {
            items.addAll(mapEntries.get(i).getValue());
        }
        return items;
    }

}
