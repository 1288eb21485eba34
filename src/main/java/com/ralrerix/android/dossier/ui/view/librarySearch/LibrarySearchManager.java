/*
 * Holds, as one shared instance, an index built from navigation items and turns a query into
 * ranked SearchModel results. setItems runs buildItems, which must come before search. buildItems
 * clears the previous state and collects root items of types 1 to 3. It groups type 8 items by
 * key, and records each TYPE_LIST item as a key/subtitle pair in one of three maps keyed by its
 * root parent, adding item orders into root orders. search lowercases the query words, makes one
 * model per parent item, attaches units from those maps with highlight ranges, and sorts by
 * weight. Recent searches are kept in a list loaded from RecentDossierCache.
 */
package com.ralrerix.android.dossier.ui.view.librarySearch;

import android.util.Pair;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.cache.RecentDossierCache;
import com.ralrerix.android.dossier.model.NavigationItem;
import com.ralrerix.android.dossier.search.model.CertifiedInfo;
import com.ralrerix.android.dossier.search.model.Index;
import com.ralrerix.android.dossier.search.model.Owner;
import com.ralrerix.android.dossier.search.model.SearchModel;
import com.ralrerix.android.dossier.search.model.Unit;
import com.ralrerix.android.utils.StyleUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class LibrarySearchManager {
  /**
   * Root items returned by buildItems, sorted by order with the highest first; search reads them.
   */
  ArrayList<NavigationItem> items = new ArrayList<>();
  RecentDossierCache.RecentSearchList recentSearches = new RecentDossierCache
      .RecentSearchList();
  /**
   * Pairs from type 6 items, keyed by keyOf of their root parent and created lazily by getMap;
   * pageUnits holds type 7 and defaultUnits every other type.
   */
  private HashMap<String, ArrayList<Pair<String, String>>>
      dossierUnits;
  private HashMap<String, ArrayList<Pair<String, String>>>
      pageUnits;
  private HashMap<String, ArrayList<Pair<String, String>>>
      defaultUnits;
  ArrayList<NavigationItem> extraItems = new ArrayList<>();
  /**
   * Type 8 items grouped by their key; the LinkedHashMap keeps groups in the order first met while
   * walking extraItems by descending order.
   */
  LinkedHashMap<String, ArrayList<NavigationItem>>
      groupedItems = new LinkedHashMap<>();
  /**
   * Lowercased query words, filled by parseSearchTerms and read by highlightUnits, so search must
   * parse before it highlights.
   */
  private ArrayList<String> searchTerms = new ArrayList<>();

  public static synchronized LibrarySearchManager getInstance() {
    return instance;
  }

  static LibrarySearchManager instance = new LibrarySearchManager();

  /**
   * Orders each group by owner name, ignoring case, replacing the order-based sequence the items
   * were inserted in.
   */
  private void sortGroups() {
    for (ArrayList<NavigationItem> sortedGroup : groupedItems.values()) {
      Collections.sort(sortedGroup, new Comparator<NavigationItem>() {

        @Override
        public int compare(NavigationItem navigationItem,
                           NavigationItem t1) {
          return navigationItem.getOwnerName().compareToIgnoreCase
              (t1.getOwnerName());
        }
      });
    }
  }

  public void addRecentSearch(SearchModel model) {
    this.recentSearches.add(model);
  }

  public void setItems(ArrayList<NavigationItem> items) {
    this.items = buildItems(items);
  }

  public LinkedList<SearchModel> getRecentSearches() {
    return this.recentSearches;
  }

  /**
   * Returns null, not an empty array, when there are no recent searches.
   */
  public SearchModel[] getRecentSearchArray() {
    int size = this.recentSearches.size();
    if (size > 0) {
      return this.recentSearches.toArray(new SearchModel[size]);
    } else {
      return null;
    }
  }

  /**
   * The list is always cleared; it is refilled only when the cache is enabled, otherwise it stays
   * empty.
   */
  public void refreshRecentSearches() {
    if (this.recentSearches == null) {
      this.recentSearches = new RecentDossierCache.RecentSearchList();
    }
    this.recentSearches.clear();

    if (RecentDossierCache.getInstance().isCacheEnabled()) {
      this.recentSearches.addAll(RecentDossierCache.getInstance()
          .loadRecent(MstrApplication.getInstance().getServerInfo()));
    }
  }

  // Walks up the parent chain to the top-level item (type 1).
  private NavigationItem getRootParent(NavigationItem item) {
    // Needs every parent chain to reach a type 1 item; a null parent on the way ends in a
    // NullPointerException.
    while (item.getType() != 1) {
      item = item.getParent();
    }
    return item;
  }

  public List<SearchModel> search(String term) {
    if ((this.items == null || this.items.isEmpty()) &&
        (this.groupedItems == null || this.groupedItems.isEmpty())) {
      return Collections.emptyList();
    }
    parseSearchTerms(term);

    List<SearchModel> results = new ArrayList<>();
    Map<NavigationItem, SearchModel> target = new HashMap<>();
    // Each grouped item maps to its direct parent. The first item creates the parent's model with
    // its own order, and later ones only raise the weight to the larger order, so orders 5 and 9
    // under one parent give 9.
    for (ArrayList<NavigationItem> sortedGroup : this.groupedItems.values()) {
      for (int i = 0; i < sortedGroup.size(); i++) {
        NavigationItem parent = sortedGroup.get(i).getParent();
        if (target.containsKey(parent)) {
          SearchModel known = target.get(parent);
          known.setWeight(Math.max(known.getWeight(), sortedGroup.get(i).getOrder()));
          continue;
        }
        SearchModel model = toSearchModel(parent);
        model.setWeight(sortedGroup.get(i).getOrder());
        results.add(model);
        target.put(parent,model);
      }
    }
    // Type 1 items not yet modelled are added with their order as weight. Types 2 and 3 add their
    // order to their root's model, so a root at 10 with a page of order 4 reaches 14, and they add
    // a unit. Other types are skipped.
    for (NavigationItem item : this.items) {
      switch (item.getType()) {
        case 1:
          if (target.containsKey(item)) {
            break;
          }
          SearchModel model = toSearchModel(item);
          results.add(model);
          target.put(item, model);
          break;
        case 2:
        case 3:
          NavigationItem parent = getRootParent(item);
          SearchModel pageModel;
          if (target.containsKey(parent)) {
            pageModel = target.get(parent);
          } else {
            pageModel = toSearchModel(parent);
            results.add(pageModel);
            target.put(parent, pageModel);
          }
          pageModel.setWeight(pageModel.getWeight() + item.getOrder());
          pageModel.getUnits()
              .add(new Unit(item.getKey(),
                  item.getCategory(),
                  item.getType() == 3
                      ? 14097
                      : 14096,
                  item.getSubtitle() != null
                      ? item.getSubtitle()
                      : ""));
          break;
      }
    }
    // Units from the three maps are attached before highlighting, so their names are highlighted
    // along with the units added above.
    for (Map.Entry<NavigationItem, SearchModel> pairEntry : target.entrySet()) {

      addUnitsFor(pairEntry.getKey(), pairEntry.getValue());
      highlightUnits(pairEntry.getValue());

    }

    // sort

    sort(results);
    return results;
  }

  /**
   * Higher weight first; Collections.sort is stable, so equal weights keep the order in which
   * models were added.
   */
  private void sort(List<SearchModel> results) {
    Collections
        .sort(results, new Comparator<SearchModel>() {
          @Override
          public int compare(SearchModel searchModel,
                             SearchModel t1) {
            return t1.getWeight() - searchModel.getWeight();
          }
        });
  }

  public void clearRecentSearches() {
    this.recentSearches.clear();
  }

  /**
   * dateAdded receives the icon URL and dateViewed receives getViewDate. A null value in either
   * becomes an empty string.
   */
  public static SearchModel toSearchModel(NavigationItem
                                              item) {

    SearchModel model = new SearchModel(
        item.getCategory(),
        item.getKey(),
        item.getDossierKey(),
        "",
        item.getType(),
        0,
        "",
        item.getPath(),
        0,
        "",
        item.getGroupName() != null
            ? item.getGroupName()
            : "",
        0,
        item.getLabel(),
        new Owner("", item.getOwnerId()
        ),
        new CertifiedInfo(item.isSelected(), "", null));
    // Starts the weight at the item's order, which search later raises or adds to.
    model.setWeight(item.getOrder());
    model.setDateAdded(item.getIconUrl() != null
        ? item.getIconUrl()
        : "");
    model.setDateViewed(item.getViewDate() != null
        ? item.getViewDate()
        : "");
    model.setRsdByOuter(item.isFavorite());

    return model;
  }

  private void sortByOrderDesc(ArrayList<NavigationItem>
                                   navigationItems) {
    Collections.sort(navigationItems, new
        Comparator<NavigationItem>() {
          @Override
          public int compare(NavigationItem navigationItem,
                             NavigationItem t1) {
            // Negating the difference puts the higher order first.
            return -(navigationItem.getOrder() - t1.getOrder());
          }
        });
  }

  /**
   * Uses the same delimiters as LibrarySearchFilter.splitWords, drops empty pieces and lowercases
   * the rest, so "Sales, Q3" gives sales and q3; term must not be null.
   */
  private void parseSearchTerms(String term) {
    this.searchTerms.clear();
    String[] terms = term.split("[\\s\\p{Punct}$+=<>~^]+");
    for (String singleTerm : terms) {
      String trimmed = singleTerm.trim();
      if (trimmed.isEmpty()) {
        continue;
      }
      this.searchTerms.add(trimmed.toLowerCase());
    }
  }

  private void highlightUnits(SearchModel model) {
    String lower;
    int index;
    for (Unit unit : model.getUnits()) {
      lower = unit.getName().toLowerCase();
      for (String searchTerm : this.searchTerms) {
// Do substring until all occurrences have been found
        index = lower.indexOf(searchTerm);
        // Each search resumes after the end of the last match, so overlapping occurrences are
        // skipped. A range [start, end) is recorded only at the start of the name or after a
        // character StyleUtils.isPunctuation accepts, so "sales" in "Sales" gives Index(0, 5).
        while (index >= 0) {
          if (index == 0 ||
              StyleUtils.isPunctuation(lower.charAt(index - 1))) {
            unit.getHighlights()
                .add(new Index(index,
                    index + searchTerm.length()));
          }
          index = lower.indexOf(searchTerm,
              index + searchTerm.length());
        }
      }
    }
  }

  private void accumulateWeight(NavigationItem item,
                                ArrayList<NavigationItem> rootMenuItems) {
    // A type 8 item whose parent is a root item takes on the parent's order as well; this runs
    // after extraItems were sorted, so that sort used the earlier orders.
    if (item.getType() == 8) {
      if (rootMenuItems.contains(item.getParent())) {
        item.setOrder(item.getOrder() + item.getParent().getOrder());
      }
    }
    if (NavigationItem.TYPE_LIST.contains(item.getType())) {
      NavigationItem parent = getRootParent(item);
      // A root not yet collected starts from 0 before the child's order is added; buildItems adds
      // it to the list right after, so later children add on top. A root at 2 that is already
      // listed, with a child of order 5, ends at 7.
      if (!rootMenuItems.contains(parent)) {
        parent.setOrder(0);
      }
      parent.setOrder(parent.getOrder() + item.getOrder());
    }
  }

  private void addUnitsFor(NavigationItem item, SearchModel model) {
    String key = keyOf(item);
    // Type 7 pairs become unit type 12, type 6 pairs unit type 4, and pairs in the default map
    // unit type 14098.
    addUnits(key, 7, 12, model);
    addUnits(key, 6,
        4, model);
    addUnits(key,
        5, 14098, model);
  }


  private void addUnits(String key, int type, int unitType,
                        SearchModel model) {

    List<Pair<String, String>> page = getMap(type).get
        (key);
    if (page != null) {
      for (Pair<String, String> pair : page) {
        String pageName = pair.second != null ? pair.second : "";
        boolean isContained = false;
        // For unit types 4 and 12, a pair whose first value already names a unit is skipped, and
        // otherwise its subtitle is dropped; other unit types always add the pair with its
        // subtitle or "".
        switch (unitType) {
          case 4:
          case 12:
            for (Unit unit : model.getUnits()) {
              if (Objects.equals(unit.getName(), pair.first)) {
                isContained = true;
              }
            }
            if (isContained) {
              continue;
            }
            pageName = "";
            break;
        }
        model.getUnits()
            .add(new Unit(pair.first,
                "", unitType, pageName));
      }
    }
  }

  public ArrayList<NavigationItem>
  buildItems(ArrayList<NavigationItem> items) {
    // Clears the maps and groups first, so a null input leaves them empty and returns null.
    clearCollections();
    if (items == null) {
      return null;
    }
    ArrayList<NavigationItem> rootMenuItems = new ArrayList<>();
    for (int i = 0; i < items.size(); i++) {

      if (items.get(i).getType() == 1
          || items.get(i).getType() == 2
          || items.get(i).getType() == 3) {
        rootMenuItems.add(items.get(i));
      }
      if (items.get(i).getType() == 8) {
        this.extraItems.add(items.get(i));
      }
    }

    for (int i = 0; i < items.size(); i++) {
      if (NavigationItem.TYPE_LIST.contains(items.get(i)
          .getType())) {
        // Order is added only when the pair is new, so a repeated key under the same root counts
        // once.
        if (addPair(getMap(items.get(i).getType()), items.get(i))) {
          accumulateWeight(items.get(i), rootMenuItems);
        }
        // Runs after accumulateWeight, so a root first seen here has just been reset and given
        // this child's order.
        addIfAbsent(getRootParent(items.get(i)), rootMenuItems);
      }
    }

    sortByOrderDesc(this.extraItems);
    for (int i = 0; i < this.extraItems.size(); i++) {
      if (!this.groupedItems.containsKey(this.extraItems.get(i)
          .getKey())) {
        this.groupedItems.put(this.extraItems.get(i)
            .getKey(), new ArrayList<NavigationItem>());
      }
      this.groupedItems.get(this.extraItems.get(i).getKey())
          .add(this.extraItems.get(i));
      accumulateWeight(this.extraItems.get(i), rootMenuItems);
    }
    sortGroups();
    sortByOrderDesc(rootMenuItems);
    return rootMenuItems;
  }

  public void clearCollections() {
    // Empties the maps and groups but keeps them allocated; items, searchTerms and recent searches
    // are left as they are.
    if (this.pageUnits != null && !this.pageUnits.isEmpty()) {
      this.pageUnits.clear();
    }
    if (this.dossierUnits != null && !this.dossierUnits.isEmpty()) {
      this.dossierUnits.clear();
    }
    if (this.defaultUnits != null && !this.defaultUnits.isEmpty()) {
      this.defaultUnits.clear();
    }
    if (this.groupedItems != null && !this.groupedItems.isEmpty()) {
      this.groupedItems.clear();
    }
    if (this.extraItems != null && !this.extraItems.isEmpty()) {
      this.extraItems.clear();
    }
  }

  public HashMap<String, ArrayList<Pair<String, String>>>
  getMap(int type) {

    switch (type) {
      case 6:
        if (this.dossierUnits == null) {
          this.dossierUnits = new HashMap<>();
        }
        return this.dossierUnits;
      case 7:
        if (this.pageUnits == null) {
          this.pageUnits = new HashMap<>();
        }
        return this.pageUnits;
      default:
        if (this.defaultUnits == null) {
          this.defaultUnits = new HashMap<>();
        }
        return this.defaultUnits;
    }

  }

  private boolean addPair(HashMap<String,
      ArrayList<Pair<String, String>>> units,
                          NavigationItem pageItem) {
    String key = keyOf(getRootParent(pageItem));
    if (units.containsKey(key)) {
      if (!hasFirst(units.get(key), pageItem.getKey())) {
        units.get(key)
            .add(new Pair<>(pageItem.getKey(), pageItem
                .getSubtitle()));

        return true;
      } else {
        return false;
      }
    } else {
      ArrayList<Pair<String, String>>
          pairs = new ArrayList<>();
      pairs.add(new Pair<String, String>(pageItem.getKey(),
          pageItem.getSubtitle()));
      units.put(key, pairs);
      return true;
    }

  }

  private static boolean hasFirst(List<Pair<String, String>> pairs, String first) {
    for (Pair<String, String> pair : pairs) {
      if (Objects.equals(pair.first, first)) {
        return true;
      }
    }
    return false;
  }

  public String keyOf(NavigationItem parent) {
    // Plain string concatenation, so title Sales and subtitle Q3 give "SalesQ3", and a null
    // subtitle adds the text "null".
    return parent.getTitle() + parent.getSubtitle();
  }

  public void addIfAbsent(NavigationItem item, ArrayList<NavigationItem>
      rootMenuItems) {
    if (!rootMenuItems.contains(item)) {
      rootMenuItems.add(item);
    }
  }
}
