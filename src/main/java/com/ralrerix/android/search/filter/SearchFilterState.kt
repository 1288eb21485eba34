/*
 * Holds search filter selections (document types, owners, a modified-date range, and RSD-only and
 * certified-only flags) and applies them to lists of SearchModel results. Each setter changes the
 * live selection at once. On the first edit of a category it copies that category's earlier value
 * into a matching pending field. hasPendingChanges and getChangeMask compare those copies with the
 * live values. commitPending moves each copy into its live field, and clearPending drops the
 * copies; either call ends an editing round. Sections 0 and 1 index types and owners for the
 * list-style accessors, and filterResults reads only the live values.
 */
package com.ralrerix.android.search.filter

import com.ralrerix.android.MstrApplication
import com.ralrerix.android.adapters.DossierLibraryAdapter
import com.ralrerix.android.dossier.search.model.SearchModel
import com.ralrerix.android.resources.StringResourceIds

class SearchFilterState {
    /**
     * Kept equal to the number of owner pairs whose second is true. Each owner mutator updates it
     * by hand, and commitPending recounts it, so hasSelectedOwners and the labels never walk the
     * list.
     */
    private var selectedOwnerCount = 0
    private var typeFilters: MutableList<MutablePair<String, Boolean>>
    private var ownerFilters: MutableList<MutablePair<String, Boolean>> = mutableListOf()
    /**
     * Long.MIN_VALUE and Long.MAX_VALUE mean an open lower or upper bound. hasDateRange and
     * formatDate treat those exact values as no limit.
     */
    private var dateRange: MutablePair<Long, Long>
    private var rsdOnly: Boolean = false
    private var certifiedOnly: Boolean = false

    /**
     * Tracks names already added so that addOwners keeps one pair per distinct owner.
     */
    private val ownerNames = LinkedHashSet<String>()

    /**
     * These labels name the two type pairs and are matched against SearchModel.isRSD in
     * matchesType. Renaming a pair breaks that match.
     */
    private val documentTypeLabel: String = MstrApplication.getInstance().getString(StringResourceIds.DOCUMENT_TYPE)
    private val dossierTypeLabel: String = MstrApplication.getInstance().getString(StringResourceIds.DOSSIER_TYPE)

    /**
     * A null value means the category has not been edited since the last commit or clear. A
     * non-null value is a deep copy of the pairs as they were before the first edit.
     */
    private var pendingTypes: MutableList<MutablePair<String, Boolean>>? = null
    private var pendingOwners: MutableList<MutablePair<String, Boolean>>? = null
    private var pendingDateRange: MutablePair<Long, Long>? = null
    private var pendingRsdOnly: Boolean? = null
    private var pendingCertifiedOnly: Boolean? = null

    init {
        typeFilters = mutableListOf(
                MutablePair(documentTypeLabel, false),
                MutablePair(dossierTypeLabel, false))
        dateRange = MutablePair(Long.MIN_VALUE, Long.MAX_VALUE)
    }

    private fun addOwners(owners: Iterable<String>) {
        ownerFilters.clear()
        ownerNames.clear()
        selectedOwnerCount = 0
        for (name in owners) {
            if (!ownerNames.contains(name)) {
                ownerNames.add(name)
                ownerFilters.add(MutablePair(name, false))
            }
        }
        // Sorts by String.compareTo, which is case-sensitive and lexical. For example, input b, a,
        // b ends as a, b.
        ownerFilters.sortWith(Comparator { o1, o2 -> o1.first.compareTo(o2.first) })
    }

    private fun snapshotOwners() {
        // Copies every pair so that later in-place edits to ownerFilters do not reach the
        // snapshot.
        pendingOwners = ownerFilters.map { MutablePair(it.first, it.second) }.toMutableList()
    }
    private fun snapshotTypes() {
        pendingTypes = typeFilters.map { MutablePair(it.first, it.second) }.toMutableList()
    }
    private fun snapshotDateRange() {
        pendingDateRange = MutablePair(dateRange.first, dateRange.second)
    }

    private val hasSelectedOwners: Boolean
        get() = selectedOwnerCount > 0

    private val hasSelectedTypes: Boolean
        get() = typeFilters.count { it.second } > 0

    private val hasDateRange: Boolean
        get() = dateRange.first != Long.MIN_VALUE || dateRange.second != Long.MAX_VALUE

    private val selectedTypeCount: Int
        get() = typeFilters.count { it.second }

    /**
     * Resets every live selection to none, but leaves any pending snapshots untouched.
     */
    fun setOwners(owners: Iterable<String>) {
        for (type in typeFilters) {
            type.second = false
        }
        ownerFilters.clear()
        ownerNames.clear()
        selectedOwnerCount = 0
        dateRange = MutablePair(Long.MIN_VALUE, Long.MAX_VALUE)
        rsdOnly = false
        certifiedOnly = false

        addOwners(owners)
    }

    fun setCertifiedOnly(value: Boolean) {
        // Records only the value from before the first change, so toggling true and then false
        // compares equal again in hasPendingChanges.
        if (pendingCertifiedOnly == null) {
            pendingCertifiedOnly = certifiedOnly
        }
        certifiedOnly = value
    }

    fun setRsdOnly(value: Boolean) {
        if (pendingRsdOnly == null) {
            pendingRsdOnly = rsdOnly
        }
        rsdOnly = value
    }

    /**
     * For example, 2 of 5 owners selected gives "(2/5)". No selection gives an empty string.
     */
    fun getOwnerCountLabel(): String = if (hasSelectedOwners) "(" + selectedOwnerCount + "/" + ownerFilters.size + ")" else ""
    fun getTypeCountLabel(): String = if (hasSelectedTypes) "(" + typeFilters.count { it.second } + "/" + typeFilters.size + ")" else ""
    fun getSelectedTypes(): List<String> = typeFilters.filter { it.second }.map { it.first }
    fun getDateRange(): Pair<Long, Long> = Pair(dateRange.first, dateRange.second)

    fun hasPendingChanges(): Boolean {
        val types = pendingTypes
        val owners = pendingOwners
        val range = pendingDateRange
        val rsd = pendingRsdOnly
        val certified = pendingCertifiedOnly
        // Relies on the data class equals of MutablePair, so lists compare element by element on
        // both name and flag.
        return !((types == null || types == typeFilters) &&
                (owners == null || owners == ownerFilters) &&
                (range == null || range == dateRange) &&
                (rsd == null || rsd == rsdOnly) &&
                (certified == null || certified == certifiedOnly))
    }

    // Pending not needed
    fun isCertifiedOnly(): Boolean = certifiedOnly

    fun isRsdOnly(): Boolean = rsdOnly

    fun hasActiveFilter(): Boolean = hasSelectedTypes || hasSelectedOwners || hasDateRange || rsdOnly || certifiedOnly

    // the count is >= limit, but there might be values above limit that are selected, but not returned (maybe)
    fun collectSelectedOwners(outList: MutableList<String>, limit: Int): Int {
        outList.clear()
        for (owner in ownerFilters) {
            if (owner.second)
                outList.add(owner.first)
            if (outList.size >= limit)
                break
        }
        return selectedOwnerCount
    }

    fun getItemCount(section: Int): Int {
        return when (section) {
            0 -> typeFilters.size
            1 -> ownerFilters.size
            else -> 0
        }
    }

    fun getChangeMask(): Int {
        // Counts each category as active using the snapshot when it differs from the live value,
        // otherwise the live value. The result is a count from 0 to 5, not a bit mask. For
        // example, one type selected plus certifiedOnly gives 2.
        val anyTypeChanges = if (pendingTypes == null || pendingTypes == typeFilters) selectedTypeCount > 0 else pendingTypes!!.count { it.second } > 0
        val anyOwnerChanges = if (pendingOwners == null || pendingOwners == ownerFilters) selectedOwnerCount > 0 else pendingOwners!!.count { it.second } > 0
        val anyDateChanges = if (pendingDateRange == null || pendingDateRange == dateRange) hasDateRange else (pendingDateRange!!.first != Long.MIN_VALUE || pendingDateRange!!.second != Long.MAX_VALUE)
        val anyRsdOnly = if (pendingRsdOnly == null || pendingRsdOnly == rsdOnly) rsdOnly else pendingRsdOnly!!
        val anyCertifiedOnly = if (pendingCertifiedOnly == null || pendingCertifiedOnly == certifiedOnly) certifiedOnly else pendingCertifiedOnly!!

        return mutableListOf(anyTypeChanges, anyOwnerChanges, anyDateChanges, anyRsdOnly, anyCertifiedOnly)
                .map { if (it) 1 else 0 }
                .sum()
    }

    fun commitPending() {
        // Each non-null snapshot replaces its live field and is then cleared. This makes the
        // values captured before the first edit the current ones again.
        pendingTypes?.run {
            typeFilters = this
            pendingTypes = null
        }

        pendingOwners?.run {
            ownerFilters = this
            // Recounts because the snapshot's selections differ from what the counter tracked.
            selectedOwnerCount = ownerFilters.count { it.second }
            pendingOwners = null
        }

        pendingDateRange?.run {
            dateRange = this
            pendingDateRange = null
        }

        pendingRsdOnly?.run {
            rsdOnly = this
            pendingRsdOnly = null
        }

        pendingCertifiedOnly?.run {
            certifiedOnly = this
            pendingCertifiedOnly = null
        }
    }

    fun setAllOwners(selected: Boolean): Boolean {
        // Returns false without snapshotting when every owner already matches selected, so a no-op
        // leaves no pending change.
        if (selected && selectedOwnerCount < ownerFilters.size || !selected && selectedOwnerCount > 0) {
            if (pendingOwners == null)
                snapshotOwners()

            for (owner in ownerFilters) {
                owner.second = selected
            }

            // Sets the counter directly because the loop above set every pair.
            selectedOwnerCount = if (selected) ownerFilters.size else 0

            return true
        }
        return false
    }


    fun setAllTypes(selected: Boolean): Boolean {
        // Did any change at all from no selection (which is basically same as selecting all)
        if (selected && selectedTypeCount < typeFilters.size || !selected && selectedTypeCount > 0) {
            if (pendingTypes == null)
                snapshotTypes()

            for (type in typeFilters)
                type.second = selected

            return true
        }
        return false
    }

    fun setTypeSelected(type: String, selected: Boolean) {
        // Unknown type names are ignored, as are calls that do not change the flag, so neither
        // creates a snapshot.
        val pair = typeFilters.firstOrNull { it.first == type }
        if (pair != null && pair.second != selected) {
            if (pendingTypes == null)
                snapshotTypes()
            pair.second = selected
        }
    }

    fun setOwnerSelected(owner: String, selected: Boolean) {
        for (selectableOwner in ownerFilters) {
            if (selectableOwner.first == owner) {
                if (selectableOwner.second != selected) {
                    if (pendingOwners == null)
                        snapshotOwners()

                    selectableOwner.second = selected;
                    selectedOwnerCount += if (selected) 1 else -1
                }
                // Owner names are unique after addOwners, so the first match is the only one.
                break
            }
        }
    }

    fun isAllSelected(section: Int): Boolean {
        return when (section) {
            0 -> selectedTypeCount == typeFilters.size
            1 -> selectedOwnerCount == ownerFilters.size
            else -> false
        }
    }

    fun setDateRange(min: Long, max: Long) {
        // Snapshots even when min and max are unchanged. hasPendingChanges still reports no change
        // because the pairs compare equal.
        if (pendingDateRange == null)
            snapshotDateRange()
        dateRange.first = min
        dateRange.second = max
    }

    fun clearPending() {
        pendingTypes = null
        pendingOwners = null
        pendingDateRange = null
        pendingRsdOnly = null
        pendingCertifiedOnly = null
    }

    /**
     * Returns the live pair, not a copy. Setting its second directly skips both the snapshot and
     * selectedOwnerCount. Sections other than 0 and 1 get a fresh placeholder pair.
     */
    fun getItem(section: Int, index: Int): MutablePair<String, Boolean> {
        return when (section) {
            0 -> typeFilters[index]
            1 -> ownerFilters[index]
            else -> MutablePair("", false)
        }
    }

    private fun matchesOwner(model: SearchModel): Boolean  {
        if (!hasSelectedOwners) {
            return true // no selection is pass-all
        }
        // Matches the model's owner name exactly against the pair labels filled by setOwners.
        return ownerFilters.any { it.first == model.owner.name && it.second }
    }

    private fun matchesType(model: SearchModel): Boolean {
        if (!hasSelectedTypes) {
            return true // no selection is pass-all
        }
        val type = if (model.isRSD) documentTypeLabel else dossierTypeLabel
        val selectedType = typeFilters.firstOrNull { it.first == type }
        return selectedType?.second ?: false
    }

    private fun formatDate(value: Long): String? {
        if (value != Long.MIN_VALUE && value != Long.MAX_VALUE) {
            // Keeps the text before the first 'T', so bounds compare by date only. A 'T' at index
            // 0 or no 'T' leaves the string whole.
            var date = DossierLibraryAdapter.dateParser.format(value)
            val timeIndex = date.indexOf('T')
            if(timeIndex > 0) {
                date = date.substring(0, timeIndex)
            }
            return date
        }
        return null
    }

    fun filterResults(results: List<SearchModel>): List<SearchModel> {
        // Returns the same list instance when nothing is active. Otherwise it returns a new
        // filtered list.
        if (!hasActiveFilter()) {
            return results
        }

        // The bounds are formatted once here rather than for each model.
        val minDate = formatDate(dateRange.first)
        val maxDate = formatDate(dateRange.second)

        return results.filter { model -> 
            matchesType(model) && matchesOwner(model) && matchesDateRange(model, minDate, maxDate) && matchesCertified(model)
        }
    }

    private fun matchesDateRange(model: SearchModel, minDate: String?, maxDate: String?): Boolean {
        // Models pass when no range is set or their dateModified is empty. Otherwise the model's
        // date is cut to each bound's length and compared as strings, which assumes the same
        // sortable format. A dateModified shorter than a bound makes substring throw.
        return !(hasDateRange && model.dateModified.isNotEmpty()) || (
            (minDate == null || minDate <= model.dateModified.substring(0, minDate.length))
            && (maxDate == null || model.dateModified.substring(0, maxDate.length) <= maxDate)
        )
    }

    private fun matchesCertified(model: SearchModel): Boolean {
        return !certifiedOnly || model.isCertified()
    }

    fun isNoneSelected(section: Int): Boolean = when (section) {
        0 -> selectedTypeCount == 0
        1 -> selectedOwnerCount == 0
        else -> false
    }

    fun clearSelections() {
        // Snapshots only categories that hold a selection, so clearing an already empty state
        // records no pending change.
        if (pendingTypes == null && hasSelectedTypes)  {
            snapshotTypes()
        }
        for (type in typeFilters) {
            type.second = false
        }

        if (pendingOwners == null && hasSelectedOwners)  {
            snapshotOwners()
        }
        for (selectableOwner in ownerFilters) {
            selectableOwner.second = false
        }
        selectedOwnerCount = 0

        if (pendingDateRange == null && hasDateRange) {
            snapshotDateRange()
        }
        // Replaces the pair rather than resetting it in place, so the snapshot taken just above
        // stays separate.
        dateRange = MutablePair(Long.MIN_VALUE, Long.MAX_VALUE)

        if (pendingRsdOnly == null && rsdOnly) {
            pendingRsdOnly = rsdOnly
        }
        rsdOnly = false

        if (pendingCertifiedOnly == null && certifiedOnly) {
            pendingCertifiedOnly = certifiedOnly
        }
        certifiedOnly = false
    }
}
