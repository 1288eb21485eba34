/*
 * Supplies a searchable list of Element2 either from locally stored items or from a PagedItems
 * server search. storeResponse fills a local list, which text searches then filter in memory.
 * Without local items, searches and item lookups go through PagedItems, with absolute positions
 * mapped to block and offset. search() decides between no search, a geo search for quoted text,
 * and a text search, and reports the outcome through the shared result listener. Query providers
 * and the result listener should be set before searching, and onPrepare expects the PagedItems to
 * exist already.
 */
package com.ralrerix.android.ui.controller;

import android.app.Activity;
import android.text.TextUtils;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.document.Element2;
import com.ralrerix.android.ui.adapter.SearchListAdapter.SearchType;
import com.ralrerix.android.ui.controller.PagedItems.QueryProvider;
import com.ralrerix.android.ui.controller.PagedItems.ResultCallback;
import com.ralrerix.android.utils.logging.MstrLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SearchController extends ItemList<Element2>
{
    private PagedItems pagedResults;
    private QueryProvider textQueryProvider;
    private QueryProvider geoQueryProvider;
    private ResultCallback resultListener;
    private boolean pagedMode = true;
    private boolean searchEnabled = true;
    private boolean collapsed = false;
    private boolean geoSearch = false;
    private boolean searchPending = false;
    private boolean searchPerformed = false;
    private JSONArray rawResponse = null;
    private List<Element2> allItems = new ArrayList<Element2>();
    private List<Element2> filteredItems = null;
    private String searchText = null;
    private List<Element2> defaultSelection = null;

    /**
     * Uses the block size the paged results last reported, which comes from the server response,
     * and falls back to 25 when there are no results yet or the size is 0.
     */
    private int getBlockSize()
    {
        if (pagedResults != null)
        {
            int pageSize = pagedResults.getBlockSize();
            if (pageSize != 0) return pageSize;
        }
        return 25; // Default.
    }

    public void setGeoSearch(boolean geoSearch)
    {
        this.geoSearch = geoSearch;
    }

    public void setSearchEnabled(boolean searchEnabled)
    {
        this.searchEnabled = searchEnabled;
    }

    public void setSearchPending(boolean pending)
    {
        searchPending = pending;
    }

    @Override
    public boolean isSearchPending()
    {
        return searchPending;
    }

    @Override
    public boolean isSearchPerformed()
    {
        return searchPerformed;
    }

    /**
     * Without paged results, "all loaded" just means there is nothing to show.
     */
    public boolean isAllLoaded()
    {
        if (pagedResults == null)
        {
            if (getItemCount() == 0) return true;
            else return false;
        }

        return pagedResults.isFullyLoaded();
    }

    /**
     * Returns null whenever there are no paged results, even if local items are present; otherwise
     * local items win over server blocks.
     */
    public List<Element2> getAllItems()
    {
        if (pagedResults == null) return null;
        else if (hasLocalItems()) return allItems;
        else return pagedResults.getAllItems();
    }

    public PagedItems getPagedResults()
    {
        return pagedResults;
    }

    public QueryProvider getTextQueryProvider()
    {
        return textQueryProvider;
    }

    public String getSearchText()
    {
        return searchText;
    }

    public JSONArray getRawResponse()
    {
        return rawResponse;
    }

    /**
     * Only storeResponse fills allItems, and it also creates filteredItems, so filteredItems is
     * non-null whenever this returns true.
     */
    public boolean hasLocalItems()
    {
        return allItems != null && allItems.size() > 0;
    }

    public boolean getSearchEnabled()
    {
        return searchEnabled;
    }

    public boolean isAtEnd()
    {
        int count = getCount();
        return count != 0 && count == getItemCount();
    }

    public boolean getCollapsed()
    {
        return collapsed;
    }

    public boolean getGeoSearch()
    {
        return geoSearch;
    }

    public boolean isAtStart()
    {
        return getCount() == 0;
    }

    /**
     * With local items, the count is the current filter result. Otherwise it is the server's
     * total, including blocks not yet fetched.
     */
    @Override
    public int getItemCount()
    {
        if (hasLocalItems())
        {
            return filteredItems.size();
        }
        else
        {
            return (pagedResults != null) ? pagedResults.getTotalSize() : 0;
        }
    }

    public void setSearchPerformed(boolean value)
    {
        searchPerformed = value;
    }

    /**
     * Does nothing when no geo query provider is set, so the listener is not called. The search
     * pattern is written into the query object the provider returns.
     */
    private void runGeoSearch(Activity activity, String queryString)
    {
        if (getPagedResults() == null)
        {
            setPagedResults(new PagedItems(25, 20));
        }

        QueryProvider provider = geoQueryProvider;
        if (provider == null) return;
        PagedItems.SearchQuery query = provider.getQuery();
        query.searchPattern = queryString;
        getPagedResults().setQuery(query);
        getPagedResults().startSearch((MstrApplication) activity.getApplication(), resultListener);
    }

    public void setGeoQueryProvider(QueryProvider provider)
    {
        geoQueryProvider = provider;
    }

    private void runTextSearch(Activity activity, String queryString)
    {
        if (hasLocalItems())
        {
            // Filter local items.
            filteredItems.clear();
            // filterItems can return allItems itself for an empty pattern, which is safe here
            // because filteredItems is a separate list being refilled.
            filteredItems.addAll(filterItems(queryString));
            // The listener is told even though no request ran; the argument may be null if no
            // paged results were ever created.
            if (resultListener != null) resultListener.onBlockLoaded(getPagedResults());
        }
        else
        {
            // Search on server.
            if (getPagedResults() == null)
            {
                setPagedResults(new PagedItems(25, 20));
            }

            QueryProvider provider = textQueryProvider;
            if (provider == null) return;
            PagedItems.SearchQuery query = provider.getQuery();
            // An empty query string keeps whatever pattern the provider's query already carries.
            if (queryString != null && !queryString.isEmpty()) query.searchPattern = queryString;
            getPagedResults().setQuery(query);
            getPagedResults().startSearch(((MstrApplication) activity.getApplication()), resultListener);
        }
    }

    public void setCollapsed(boolean value)
    {
        collapsed = value;
    }

    /**
     * The first items set are the prompt's loaded answer, to which a reset returns.
     */
    @Override
    public void setItems(Collection<? extends Element2> collection)
    {
        // Only the first non-null collection is kept as the default, so later calls do not change
        // what a reset returns to.
        if (defaultSelection == null && collection != null)
        {
            defaultSelection = new ArrayList<Element2>(collection);
        }
        super.setItems(collection);
    }

    public List<Element2> getDefaultSelection()
    {
        return (defaultSelection != null) ? defaultSelection : new ArrayList<Element2>();
    }

    public void storeResponse(List<Element2> items, JSONArray response)
    {
        rawResponse = null;
        try
        {
            // The round trip through text gives rawResponse its own copy of the array. If that
            // fails, rawResponse stays null while the items are still stored.
            rawResponse = (response != null) ? new JSONArray(response.toString()) : null;
        }
        catch (JSONException e)
        {
            MstrLog.ignoreThrowable(e);
        }

        allItems.clear();
        // items must not be null. Storing any non-empty list switches the controller to local
        // filtering.
        allItems.addAll(items);
        // The filtered list is refilled from allItems on every store.
        if (filteredItems == null)
        {
            filteredItems = new ArrayList<Element2>();
        }
        filteredItems.clear();
        filteredItems.addAll(allItems);
    }

    /**
     * Case-insensitive substring match, so "new" matches an item named "New York". Every item must
     * have a non-null name.
     */
    private List<Element2> filterItems(String pattern)
    {
        if (TextUtils.isEmpty(pattern))
        {
            return allItems;
        }
        else
        {
            List<Element2> result = new ArrayList<Element2>();
            for (Element2 item: allItems)
            {
                String itemName = item.getName().toLowerCase();
                String lowerPattern = pattern.toLowerCase();
                if (itemName.contains(lowerPattern))
                {
                    result.add(item);
                }
            }
            return result;
        }
    }

    public void setPagedResults(PagedItems value)
    {
        pagedResults = value;
    }

    public void setResultListener(ResultCallback value)
    {
        resultListener = value;
    }

    public void setTextQueryProvider(QueryProvider provider)
    {
        textQueryProvider = provider;
    }

    public void setSearchText(String value)
    {
        searchText = value;
    }

    public void onSearchTextChanged(String searchPattern)
    {
    }

    /**
     * queryString must not be null. An empty string while a search is pending performs nothing and
     * reports SEARCH_NOT_PERFORMED.
     */
    @Override
    public SearchType search(Activity activity, String queryString)
    {
        onSearchTextChanged(queryString);

        SearchType searchType;

        setSearchText(queryString);
        if (queryString.isEmpty() && isSearchPending())
        {
            setSearchPerformed(false);
            searchType = SearchType.SEARCH_NOT_PERFORMED;
        }
        else
        {
            setSearchPerformed(true);
            String geoQueryString = extractGeoQuery(queryString);
            // With geo search on, "'Paris'" runs a geo search for Paris. Without it, the full
            // string, quotes included, goes to the text search.
            if (getGeoSearch() && geoQueryString != null)
            {
                searchType = SearchType.SEARCH_GEO;
                runGeoSearch(activity, geoQueryString);
            }
            else
            {
                searchType = SearchType.SEARCH_TEXT;
                runTextSearch(activity, queryString);
            }
        }
        return searchType;
    }

    private String extractGeoQuery(String queryString)
    {
        // At least two characters are required so a lone quote is not taken as both ends; "''"
        // yields an empty geo pattern.
        if ((queryString != null) && getGeoSearch() && (queryString.length() >= 2) && queryString.charAt(0) == '\'' && queryString.charAt(queryString.length() - 1) == '\'')
        {
            return queryString.substring(1, queryString.length() - 1);
        }
        return null;
    }

    @Override
    public void onPrepare(Activity activity, int index)
    {
        // Index 60 with block size 25 requests block 2. The request may be dropped while that
        // block is pending or while three requests are already running.
        int blockIndex = index / getBlockSize();
        getPagedResults().requestBlock(((MstrApplication) activity.getApplication()), blockIndex, false, resultListener);
    }

    @Override
    public Element2 getItem(int index)
    {
        if (pagedMode)
        {
            if (hasLocalItems())
            {
                return filteredItems.get(index);
            }
            else
            {
                PagedItems list = pagedResults;
                if (list == null) return null;
                int blockSize = getBlockSize();
                // Index 53 with block size 25 reads block 2 at offset 3. The result is null if
                // that block is not held or the offset is past the end of a shorter last block.
                int blockIndex = index / blockSize;
                List<Element2> block = list.getBlock(blockIndex);
                if (block != null)
                {
                    int itemIndex = index % blockSize;
                    if (itemIndex < block.size())
                    {
                        return block.get(itemIndex);
                    }
                }
            }
            return null;
        }
        else
        {
            return (getItems() != null && getItems().size() > index) ? getItems().get(index) : null;
        }
    }

    @Override
    protected String getItemText(Element2 item)
    {
        return (item != null) ? item.getName() : null;
    }

    /**
     * With local items the callback fires at once with no request. Otherwise loadMore fetches
     * every result up to the known total.
     */
    public void load(Activity activity, ResultCallback callback)
    {
        if (getPagedResults() == null)
        {
            setPagedResults(new PagedItems(25, 20));
        }

        if (hasLocalItems())
        {
            if (callback != null) callback.onBlockLoaded(getPagedResults());
        }
        else
        {
            getPagedResults().loadMore((MstrApplication) activity.getApplication(), callback);
        }
    }
}
