/*
 * Tests a navigation item's key against one lowercased query under a match mode and carries a
 * weight used for ranking. matches compares the trimmed, lowercased key by prefix, by substring,
 * or through findOccurrence with separator-preceded occurrences. matchesWordStart is the same
 * except that Contains mode requires an occurrence after a non-separator. weightFor pays the
 * weight only when matchesWordStart holds. The query is lowercased once in the constructor, so a
 * null string fails there.
 */
package com.ralrerix.android.dossier.ui.view.librarySearch;

import com.ralrerix.android.dossier.model.NavigationItem;
import com.ralrerix.android.utils.StyleUtils;

public class SearchTerm {
    public enum MatchMode{
        BeginsWith,
        ContainsWordWithin,
        Contains
    }
    private String query;
    private int weight;

    MatchMode mode = MatchMode.Contains;

    public SearchTerm(String str, int weight, MatchMode mode){
        this.query = str.toLowerCase();
        this.weight = weight;
        this.mode = mode;
    }

    public int getWeight(){
        return weight;
    }

    public boolean matches(NavigationItem item){
        if(item == null || item.getKey() == null || query == null) return false;
        String word = item.getKey().trim().toLowerCase();
        if(mode == MatchMode.BeginsWith){
            return word.startsWith(query);
        }else if(mode == MatchMode.ContainsWordWithin){
            return containsWithinWord(word, query);
        }else if(mode == MatchMode.Contains){
            return word.contains(query);
        }
        return false;
    }

    /**
     * In Contains mode this asks for a hit preceded by a non-separator character, so a hit only at
     * index 0 does not count.
     */
    public boolean matchesWordStart(NavigationItem item){
        if(item == null || item.getKey() == null || query == null) return false;
        String word = item.getKey().trim().toLowerCase();
        if(mode == MatchMode.BeginsWith){
            return word.startsWith(query);
        }else if(mode == MatchMode.ContainsWordWithin){
            return containsWithinWord(word, query);
        }else if(mode == MatchMode.Contains){
            return containsAtWordStart(word, query);
        }
        return false;
    }

    public void setWeight(int weight){ this.weight = weight; }

    /**
     * Example: with weight 5 an item that passes matchesWordStart scores 5, and any other item
     * scores 0.
     */
    int weightFor(NavigationItem item) { return matchesWordStart(item) ? weight : 0; }

    private static boolean containsAtWordStart(String key, String q) {
        return findOccurrence(false, key, q);
    }

    // true if an occurrence of q after the first character is preceded by a
    // separator (outer) or by a non-separator (!outer)
    private static boolean findOccurrence(boolean outer, String key, String q) {
        // The search starts at index 1, so an occurrence at the very start of the key is never
        // tested. Each later search jumps past the last hit by the query length, or by 1 for an
        // empty query, so overlapping hits are skipped. The loop ends when indexOf returns -1. For
        // example, with key "abab" and query "ab", the hit at 2 is preceded by 'b'.
        int k = 1;
        int firstIdx = key.indexOf(q, k);
        if (firstIdx > 0) {
            boolean isSeparator = StyleUtils.isPunctuation(key.substring(0, firstIdx).toCharArray()[firstIdx - 1]);
            if( (outer && isSeparator) || (!outer && !isSeparator)) {
                return true;
            }
        }
        while (firstIdx >= 0 && firstIdx < key.length()) {
            firstIdx = key.indexOf(q, firstIdx + Math.max(1, q.length()));
            if (firstIdx > 0) {
                if( (outer && StyleUtils.isPunctuation(key.toCharArray()[firstIdx - 1])) ||
                        (!outer && !StyleUtils.isPunctuation(key.toCharArray()[firstIdx - 1])) )
                    return true;
            }
        }
        return false;
    }

    private static boolean containsWithinWord(String key, String q) {
        return findOccurrence(true, key, q);
    }

}
