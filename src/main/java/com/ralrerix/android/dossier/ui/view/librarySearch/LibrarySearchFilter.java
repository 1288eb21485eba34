/*
 * Turns a typed query into search terms and uses them to filter and rank navigation items through
 * one shared enum instance. The query is split into words on whitespace and punctuation, and each
 * word yields two terms, one BeginsWith and one ContainsWordWithin. filterResults keeps an item as
 * soon as any term matches it. scoreResults adds up every term's weight for an item, adds a fixed
 * bonus for the item's type, and stores the sum with setOrder.
 */
package com.ralrerix.android.dossier.ui.view.librarySearch;

import com.ralrerix.android.dossier.model.NavigationItem;

import java.util.ArrayList;

public enum LibrarySearchFilter {
  INSTANCE;

  /**
   * Build search terms from a string that the user has typed.
   */
  private SearchTerm[] buildTerms(String searchString) {
    // Stays null for a null query, so the caller gets null rather than an empty array.
    SearchTerm[] terms = null;
    if (searchString != null) {
      // Split search terms
      String[] words = splitWords(searchString);

      // Ignore search with empty term
      if (words.length == 0) {
        return null;
      }

      // Construct search terms for each word
      terms = new SearchTerm[words.length * 2];
      for (int idx = 0; idx < words.length; idx++) {
        String word = words[idx];
        terms[idx * 2] = new SearchTerm(word, 3, SearchTerm.MatchMode.BeginsWith);
        terms[idx * 2 + 1] = new SearchTerm(word, 3, SearchTerm.MatchMode.ContainsWordWithin);
      }
    }
    return terms;
  }


  /**
   * Splitting on runs of delimiters leaves an empty first element when the query starts with a
   * delimiter, and an empty query yields one empty element; both are trimmed here. For example " a
   * b" splits to ["", "a", "b"] and returns ["a", "b"], while "" gives start 1 and end 0 and so an
   * empty array.
   */
  public static String[] splitWords(String searchString) {
    String[] words = searchString.split("[\\s\\p{Punct}$+=<>~^]+");
    if (words.length == 0) {
      return words;
    }
    int start = words[0].isEmpty() ? 1 : 0;
    int end = words[words.length - 1].isEmpty() ? words.length - 1 : words.length;
    if (start >= end) {
      return new String[0];
    } else if (start > 0 || end < words.length) {
      String[] split = new String[end - start];
      System.arraycopy(words, start, split, 0, split.length);
      return split;
    } else {
      return words;
    }
  }

  private SearchTerm[] buildTermsWithFull(String searchString) {
    if (searchString != null) {
      // Split search terms
      String[] words = splitWords(searchString);

      // Ignore search with empty term
      if (words.length == 0) {
        return null;
      }

      String[] targets = words;
      // With more than one word the trimmed whole query becomes one more target, so "big data"
      // gives the targets big, data and "big data", and six terms.
      if (words.length > 1) {
          targets = new String[words.length+1];
          System.arraycopy(words,0,targets,0,words.length);
          targets[words.length] = searchString.trim();
      }

      // Construct search terms for each word
      SearchTerm[] terms = new SearchTerm[targets.length * 2];
      for (int idx = 0; idx < targets.length; idx++) {
        String word = targets[idx];
        SearchTerm term1 = new SearchTerm(word, 3, SearchTerm.MatchMode.BeginsWith);
        SearchTerm term2 = new SearchTerm(word, 3, SearchTerm.MatchMode.ContainsWordWithin);
        // The first word's two terms get one extra weight, so it counts for more than later words.
        if (idx == 0) {
            term1.setWeight(term1.getWeight()+1);
            term2.setWeight(term2.getWeight()+1);
        }
        terms[idx * 2] = term1;
        terms[idx * 2 + 1] = term2;
      }
      return terms;
    } else {
      return null;
    }
  }



  /**
   * A null or word-less query leaves terms null, and every item keeps its previous order.
   */
  public void scoreResults(ArrayList<NavigationItem> results, String searchString) {
    SearchTerm[] terms = buildTermsWithFull(searchString);

    // Nothing to score without results or terms
    if (results == null || terms == null) {
      return;
    }

    // Score results by terms
    for (int i = 0; i < results.size(); i++) {
      int weight = 0;
      for (int idx = 0; idx < terms.length; idx++) {
          weight += terms[idx].weightFor(results.get(i));
      }
      weight += weightFor(results.get(i));
      results.get(i).setOrder(weight);
    }
  }

  public ArrayList<NavigationItem> filterResults(ArrayList<NavigationItem> result, String searchString) {
    if (result == null) {
      return result;
    }
    SearchTerm[] terms = buildTerms(searchString);
      // A query with no words returns null, not the input list.
      if (terms == null) {
          return null;
      }
    // Filter result with terms
    ArrayList<NavigationItem> newResult = new ArrayList<>();
    for (int i = 0;i < result.size(); i++) {
      for (SearchTerm term : terms) {
        if (term.matches(result.get(i))) {
          newResult.add(result.get(i));
          break;
        }
      }
    }
    return newResult;
  }

  /**
   * Fixed bonus per item type, added on top of the term weights; types not listed add 0.
   */
  private int weightFor(NavigationItem item) {
    if (item.getType() == 1) {
      return 100;
    } else if (item.getType() == 2
        ||
        item.getType() == 3) {
      return 10;
    } else if (item.getType() == 5) {
      return 3;
    }else if (item.getType()==7||
        item.getType()==6){
      return 1;
    }else if (item.getType()==8){
      return 10;
    }
      else {
      return 0;
    }
  }
}
