/*
 * Keeps a class-wide list of DossierFragment instances as a stack, with the last element on top,
 * and answers page-id queries about it. Every public mutator and query synchronizes on the class,
 * and the private top-fragment check is called only from inside those locked methods. A top
 * fragment that has no document and is not loading counts as a placeholder, and the queries step
 * past it. "0" is returned when no page id applies, which isValidPageId rejects.
 */
package com.ralrerix.android.infrastructure;

import com.ralrerix.android.ui.fragment.DossierFragment;

import java.util.ArrayList;

public class FragmentStack {

    private static ArrayList<DossierFragment> fragments = new ArrayList<>();

    /**
     * Stores the caller's list by reference, so later pushes and removals change that same list.
     */
    public synchronized static void setFragments(final ArrayList<DossierFragment> _fragments) {
        fragments = _fragments;
    }

    public synchronized static String getCurrentPageId() {
        String pageId = "0";
        if (fragments != null) {
            int fSize = fragments.size();
            if (fSize != 0) {
                if (fSize==1) {
                    // With one fragment, returns "0" when it is the placeholder, else that
                    // fragment's id.
                    pageId = isTopFragmentActive() ? "0" : fragments.get(0).getPageId();
                } else {
                    int fragmentCount = FragmentStack.fragments.size();
                    // For [A, B] where B has no document and is not loading, returns A's id;
                    // otherwise returns B's.
                    if (isTopFragmentActive())
                        pageId = fragments.get(fragmentCount - 2).getPageId();
                    else
                        pageId = fragments.get(fragmentCount - 1).getPageId();
                }

            }
        }
        return pageId;
    }

    public synchronized static ArrayList<String> getAllPageIds () {
        ArrayList<String> pageIds = new ArrayList<>();
        if (fragments != null) {
            for (DossierFragment df : fragments)
                pageIds.add(df.getPageId());
        }
        return pageIds;
    }

    /**
     * Returns the top fragment's id only while it is a placeholder; in every other case the result
     * is "0".
     */
    public synchronized static String getTopPageId () {
        String pageId = "0";
        if (fragments != null) {
            if (fragments.size() > 0) {
                if (FragmentStack.isTopFragmentActive())
                    pageId = fragments.get(fragments.size() - 1).getPageId();
            }
        }
        return pageId;
    }

    /**
     * Callers must already have checked that fragments is non-null; an empty list counts as
     * active.
     */
    private static boolean isTopFragmentActive () {
        boolean res = true;
        int length=FragmentStack.fragments.size();

        if (length > 0) {
            DossierFragment topFragment = FragmentStack.fragments.get(length - 1);
            res = !topFragment.hasDocument() && !topFragment.isLoading();
        }

        return res;
    }


    public synchronized static void clearFragments () {
        fragments = new ArrayList<>();
    }

    public synchronized static void pushFragment(final DossierFragment fragment) {
        fragments.add(fragment);
    }

    public synchronized static void removeFragmentAt (int idx) {
        if (idx >= 0) {
            fragments.remove(idx);
        }
    }

    public static boolean isValidPageId (String pageId) {
        return (pageId != null && !"0".equals(pageId) && !pageId.isEmpty());
    }

    public synchronized static void removeFragment(final DossierFragment fragment) {
        // indexOf yields -1 for a fragment not in the list, and removeFragmentAt ignores negative
        // indices.
        int idx = FragmentStack.fragments.indexOf(fragment);
        removeFragmentAt(idx);
    }
}
