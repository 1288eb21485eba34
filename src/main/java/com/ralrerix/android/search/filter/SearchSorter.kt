/*
 * Keeps one process-wide sort code, reorders search results by it, and produces the field label
 * and direction label shown for it. `sortResults`, `getSortLabel` and `getSortOrderLabel` all read
 * the same `AtomicInteger`, so a change made through `getSortOrder` affects all three. For server
 * searches, codes 5, 6, 9 and 10 are treated as relevancy by both sorting and labelling. Each
 * comparator casts both arguments to `SearchModel` and compares one field; descending variants
 * swap the arguments.
 */
package com.ralrerix.android.search.filter

import android.content.Context
import com.ralrerix.android.dossier.search.model.SearchModel
import com.ralrerix.android.resources.StringResourceIds
import java.util.concurrent.atomic.AtomicInteger

object SearchSorter {
    // Sort codes: 1 relevancy, 3/4 name ascending/descending, 5/6 date added descending/ascending,
    // 7/8 date modified descending/ascending, 9/10 date viewed descending/ascending
    private val sortOrder = AtomicInteger(1)

    /**
     * Returns the shared counter itself, not a copy, so setting it changes the order used by every
     * later call.
     */
    fun getSortOrder(): AtomicInteger = sortOrder

    fun resetSortOrder() {
        sortOrder.set(1)
    }

    /**
     * The code is read once, so a concurrent change cannot mix two orders within one call. Codes 1
     * and 2, and any code not listed, return the input unchanged; otherwise `sortedWith` returns a
     * new, stably sorted list. Example: a server search with code 9 becomes code 1, and the list
     * keeps its incoming order.
     */
    fun sortResults(results: List<SearchModel>, searchFromServer: Boolean): List<SearchModel> {
        var searchResults = results
        var sort = sortOrder.get()
        // Server-side searching falls back to relevancy for the date added and date viewed orders
        if (searchFromServer && when (sort) {
                5, 6, 9, 10 -> true
                else -> false
            }) {
            sort = 1
        }
        when (sort) {
            3 -> searchResults = searchResults.sortedWith(NameAscComparator())
            4 -> searchResults = searchResults.sortedWith(NameDescComparator())
            5 -> searchResults = searchResults.sortedWith(DateAddedDescComparator())
            6 -> searchResults = searchResults.sortedWith(DateAddedComparator())
            7 -> searchResults = searchResults.sortedWith(DateModifiedDescComparator())
            8 -> searchResults = searchResults.sortedWith(DateModifiedComparator())
            9 -> searchResults = searchResults.sortedWith(DateViewedDescComparator())
            10 -> searchResults = searchResults.sortedWith(DateViewedComparator())
        }
        return searchResults
    }

    /**
     * Codes 7 and 8 still report date modified on server searches, because `sortResults` sorts
     * them there too. Codes outside the listed ones yield an empty string.
     */
    fun getSortLabel(searchFromServer: Boolean, context: Context): String {
        return when (sortOrder.get()) {
            3, 4 -> context.getString(StringResourceIds.LIBRARY_SEARCH_SORT_BY_NAME)
            5, 6 -> if (!searchFromServer)
                context.getString(StringResourceIds.LIBRARY_SEARCH_SORT_BY_ADDED_TIME)
            else
                context.getString(StringResourceIds.LIBRARY_SEARCH_SORT_BY_RELEVANCY)
            7, 8 ->
                context.getString(StringResourceIds.LIBRARY_SEARCH_SORT_BY_UPDATED_TIME)
            9, 10 -> if (!searchFromServer)
                context.getString(StringResourceIds.LIBRARY_SEARCH_SORT_BY_VIEWED_TIME)
            else
                context.getString(StringResourceIds.LIBRARY_SEARCH_SORT_BY_RELEVANCY)
            1 -> context.getString(StringResourceIds.LIBRARY_SEARCH_SORT_BY_RELEVANCY)
            else -> ""
        }
    }

    /**
     * Code 10 on a local search gives ascending, but on a server search it gives descending,
     * matching the relevancy fallback. Codes 1, 5, 7 and 9, and unknown codes, all fall to
     * descending.
     */
    fun getSortOrderLabel(searchFromServer: Boolean, context: Context): String {
        return when (sortOrder.get()) {
            3 -> context.getString(StringResourceIds.a_to_z_order)
            4 -> context.getString(StringResourceIds.z_to_a_order)
            6, 10 -> if (!searchFromServer)
                context.getString(StringResourceIds.ascending_order)
            else
                context.getString(StringResourceIds.descending_order)
            8 ->
                context.getString(StringResourceIds.ascending_order)
            else -> context.getString(StringResourceIds.descending_order)
        }
    }


    /**
     * An element that is not a `SearchModel` throws `ClassCastException`. `compareValues` orders a
     * null field before any non-null one.
     */
    @Suppress("UNCHECKED_CAST")
    class NameAscComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            return compareValues((o1 as SearchModel).name, (o2 as SearchModel).name)
        }
    }

    /**
     * Swapping the arguments reverses the order, so null names sort last here; the descending date
     * comparators below work the same way.
     */
    @Suppress("UNCHECKED_CAST")
    class NameDescComparator<T> : Comparator<T> {

        override fun compare(o1: T, o2: T): Int {
            return compareValues((o2 as SearchModel).name, (o1 as SearchModel).name)
        }
    }

    @Suppress("UNCHECKED_CAST")
    class DateAddedComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            return compareValues((o1 as SearchModel).dateAdded, (o2 as SearchModel).dateAdded)
        }
    }

    @Suppress("UNCHECKED_CAST")
    class DateAddedDescComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            return compareValues((o2 as SearchModel).dateAdded, (o1 as SearchModel).dateAdded)
        }
    }

    @Suppress("UNCHECKED_CAST")
    class DateViewedComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            return compareValues((o1 as SearchModel).dateViewed, (o2 as SearchModel).dateViewed)
        }
    }

    @Suppress("UNCHECKED_CAST")
    class DateViewedDescComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            return compareValues((o2 as SearchModel).dateViewed, (o1 as SearchModel).dateViewed)
        }
    }

    @Suppress("UNCHECKED_CAST")
    class DateModifiedComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            return compareValues((o1 as SearchModel).dateModified, (o2 as SearchModel).dateModified)
        }
    }

    @Suppress("UNCHECKED_CAST")
    class DateModifiedDescComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            return compareValues((o2 as SearchModel).dateModified, (o1 as SearchModel).dateModified)
        }
    }
}
