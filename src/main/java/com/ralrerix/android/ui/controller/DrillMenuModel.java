/*
 * Builds a drill menu from a list of DrillInfo entries and exposes it as flat rows with child
 * entries for a list-style view. Construction copies the input and calls groupItems once. That
 * call puts every non-null item into a group keyed by set name. It also puts each high-importance,
 * medium-importance or within item into one of five typed lists, then caches the list sizes and
 * sorts everything. Row indexes come first as one row per typed-list item, in the order up, down,
 * template, across, other, and then one row per group. getRowType, getChild and getSubRowCount map
 * rows through the cached counts, which are set only during construction.
 */
package com.ralrerix.android.ui.controller;

import com.ralrerix.android.document.DrillInfo;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class DrillMenuModel {
   /**
    * The typed lists hold only items that passed the filter in groupItems. The same item also sits
    * in its group, so it can appear both as a leading row and as a group child.
    */
   private List<DrillInfo> drillUpItems = new ArrayList<>();
   private List<DrillInfo> drillDownItems = new ArrayList<>();
   private List<DrillInfo> drillTemplateItems = new ArrayList<>();
   private List<DrillInfo> drillAcrossItems = new ArrayList<>();
   private List<DrillInfo> otherDrillItems = new ArrayList<>();
   /**
    * Copy of the constructor input. It stays null when the input is null, and then no rows exist.
    */
   private List<DrillInfo> allItems;
   /**
    * One group per distinct set name, with null and empty names merged. After arrangeGroups, named
    * groups are in case-insensitive name order and the unnamed group, if any, comes last.
    */
   private List<DrillMenuModel.DrillGroup> groups = new ArrayList<>();
   /**
    * Cached sizes of the typed lists, set at the end of groupItems. Row numbers are mapped through
    * these counts, not through the lists themselves.
    */
   private int drillUpCount = 0;
   private int drillDownCount = 0;
   private int drillTemplateCount = 0;
   private int drillAcrossCount = 0;
   private int otherDrillCount = 0;
   private int groupCount = 0;

   /**
    * A null list skips grouping, so every count stays zero, getRowCount returns 0 and every row is
    * invalid.
    */
   public DrillMenuModel(List<DrillInfo> drillInfos, boolean flag) {
      if (drillInfos != null) {
         this.allItems = new ArrayList<>(drillInfos);
         this.groupItems(this.allItems);
      }
   }

   /**
    * Number of single-item rows before the first group row. Subtracting it from a group row gives
    * that group's index in groups.
    */
   private int getLeadingItemCount() {
      return this.getItemCount();
   }

   /**
    * An item row (types 1 to 5) always has exactly one child, the item itself. A group row has one
    * child per item in its group, and an invalid row has 0.
    */
   public int getSubRowCount(int row) {
      if (!this.isValidRow(row)) {
         return 0;
      } else {
         int count = 0;
         switch(this.getRowType(row)) {
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
            count = 1;
            break;
         case 6:
            count = this.groups.get(row - this.getLeadingItemCount()).getItemCount();
            break;
         default:
            break;
         }

         return count;
      }
   }

   /**
    * Gives "" for item rows and invalid rows, and also for the unnamed group, so "" alone does not
    * identify the row kind.
    */
   public String getGroupName(int row) {
      if (!this.isValidRow(row)) {
         return "";
      } else {
         return this.getRowType(row) == 6 ? this.groups.get(row - this.getLeadingItemCount()).getGroupName() : "";
      }
   }

   public int getRowCount() {
      return this.getItemCount() + this.groupCount;
   }

   /**
    * The child must lie in [0, getSubRowCount(row)), so only child 0 is valid on an item row.
    */
   public boolean isChildValid(int row, int child) {
      return !this.isValidRow(row) ? false : (child < 0 ? false : child < this.getSubRowCount(row));
   }

   public boolean isValidRow(int row) {
      boolean valid;
      if (row >= 0 && row < this.getRowCount()) {
         valid = true;
      } else {
         valid = false;
      }

      return valid;
   }

   // Row types: 1 drill up, 2 drill down, 3 drill template, 4 drill across, 5 other, 6 group; 0 for an invalid row.
   public int getRowType(int row) {
      if (!this.isValidRow(row)) {
         return 0;
      } else {
         // Types come from cumulative counts. With 2 up, 1 down, 0 template, 1 across, 0 other and
         // 2 groups, rows 0 and 1 are type 1 and row 2 is type 2. Row 3 is type 4 because 3 < 4,
         // and rows 4 and 5 are type 6.
         if (row < this.drillUpCount) {
            return 1;
         } else if (row < this.drillUpCount + this.drillDownCount) {
            return 2;
         } else if (row < this.drillUpCount + this.drillDownCount + this.drillTemplateCount) {
            return 3;
         } else if (row < this.drillUpCount + this.drillDownCount + this.drillTemplateCount + this.drillAcrossCount) {
            return 4;
         } else {
            return row < this.drillUpCount + this.drillDownCount + this.drillTemplateCount + this.drillAcrossCount + this.otherDrillCount ? 5 : 6;
         }
      }
   }

   /**
    * Up, down and template rows are drillable, while across and other rows are not. A group row is
    * drillable when at least one of its items has an up, down or template type.
    */
   public boolean isDrillable(int row) {
      if (!this.isValidRow(row)) {
         return false;
      } else {
         int rowType = this.getRowType(row);
         if (rowType == 1 || rowType == 2 || rowType == 3) {
            return true;
         }

         if (rowType != 6) {
            return false;
         }

         List<DrillInfo> items = this.groups.get(row - this.getLeadingItemCount()).getItems();
         if (items != null) {
            for (int index = 0; index < items.size(); ++index) {
               DrillInfo.DrillType type = items.get(index).getDrillType();
               if (type == DrillInfo.DrillType.DssDrillUp || type == DrillInfo.DrillType.DssDrillDown || type == DrillInfo.DrillType.DssDrillTemplate) {
                  return true;
               }
            }
         }

         return false;
      }
   }

   /**
    * Counts template items as well as up and down ones.
    */
   public boolean hasDrillUpOrDown() {
      return this.drillUpCount + this.drillDownCount + this.drillTemplateCount > 0;
   }

   /**
    * Orders items by ascending drill type value, then by ascending importance value within each
    * run of equal type, then by name ignoring case within each run of equal type and importance.
    * Each pass sorts only contiguous runs left by the previous pass, so earlier keys stay in
    * order. Example: (type, importance, name) entries (2,1,b), (1,0,x), (2,1,A), (2,0,c) become
    * (1,0,x), (2,0,c), (2,1,A), (2,1,b).
    */
   private void sortItemsByPriority(List<DrillInfo> items) {
      if (items != null) {
         if (items.size() > 1) {
            Collections.sort(items, new Comparator<DrillInfo>() {
               public int compare(DrillInfo first, DrillInfo second) {
                  return first.getDrillType().getValue() - second.getDrillType().getValue();
               }
            });
            DrillInfo[] sorted = new DrillInfo[items.size()];

            int end;
            for(end = 0; end < items.size(); ++end) {
               sorted[end] = items.get(end);
            }

            int index;
            int start;
            for(start = 0; start < sorted.length - 1; start = end) {
               // The loop body is empty. It advances end to the first index whose type differs
               // from sorted[start], so [start, end) is one run and the outer loop resumes at end.
               for(end = start + 1; end < sorted.length && sorted[start].getDrillType().getValue() == sorted[end].getDrillType().getValue(); ++end) {
               }

               Arrays.sort(sorted, start, end, new Comparator<DrillInfo>() {
                  public int compare(DrillInfo first, DrillInfo second) {
                     return first.getDrillImportance().getValue() - second.getDrillImportance().getValue();
                  }
               });
            }

            // Runs here need both type and importance equal. Because the array is already ordered
            // by both keys, these runs are contiguous.
            for(start = 0; start < sorted.length - 1; start = end) {
               for(end = start + 1; end < sorted.length && sorted[start].getDrillType().getValue() == sorted[end].getDrillType().getValue() && sorted[start].getDrillImportance().getValue() == sorted[end].getDrillImportance().getValue(); ++end) {
               }

               Arrays.sort(sorted, start, end, new Comparator<DrillInfo>() {
                  public int compare(DrillInfo first, DrillInfo second) {
                     return first.getName().compareToIgnoreCase(second.getName());
                  }
               });
            }

            // Writing back in place reorders the caller's own list, here the unnamed group's
            // items.
            for(index = 0; index < items.size(); ++index) {
               items.set(index, sorted[index]);
            }
         }

      }
   }

   /**
    * Returns "" for an invalid child and also for a null item.
    */
   public String getChildName(int row, int child) {
      if (!this.isChildValid(row, child)) {
         return "";
      } else {
         DrillInfo drillInfo = this.getChild(row, child);
         String name;
         if (drillInfo != null) {
            name = drillInfo.getName();
         } else {
            name = "";
         }

         return name;
      }
   }

   /**
    * Item rows give 2, group rows give 1 and invalid children give 0. These codes are separate
    * from the row types.
    */
   public int getChildType(int row, int child) {
      if (!this.isChildValid(row, child)) {
         return 0;
      } else {
         int childType = 0;
         switch(this.getRowType(row)) {
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
            childType = 2;
            break;
         case 6:
            childType = 1;
            break;
         default:
            break;
         }

         return childType;
      }
   }

   public int getItemCount() {
      return this.drillUpCount + this.drillDownCount + this.drillTemplateCount + this.drillAcrossCount + this.otherDrillCount;
   }

   /**
    * A null list counts as size 0.
    */
   private static int sizeOf(List<?> list) {
      int size;
      if (list == null) {
         size = 0;
      } else {
         size = list.size();
      }

      return size;
   }

   /**
    * Group lookup is a linear scan, so groups stay in first-seen order until arrangeGroups
    * reorders them. Items that fail the importance filter reach the menu only as children of their
    * group.
    */
   private void groupItems(List<DrillInfo> items) {
      for(int index = 0; items != null && index < items.size(); ++index) {
         DrillInfo item = items.get(index);
         if (item != null) {
            String setName = item.getSetName();
            DrillMenuModel.DrillGroup group = null;

            for (DrillMenuModel.DrillGroup candidate : this.groups) {
               if (isSameGroup(setName, candidate.getGroupName())) {
                  group = candidate;
                  break;
               }
            }

            if (group == null) {
               group = new DrillMenuModel.DrillGroup(setName);
               this.groups.add(group);
            }

            group.addItem(item);
            // Only high or medium importance, or within, gives an item a leading row. Any other
            // importance leaves it reachable only through its group.
            if (item.getDrillImportance() == DrillInfo.DrillImportance.DssDrillImportanceHigh || item.getDrillImportance() == DrillInfo.DrillImportance.DssDrillImportanceMedium || item.isWithin()) {
               switch(item.getDrillType()) {
               case DssDrillUp:
                  this.drillUpItems.add(item);
                  break;
               case DssDrillDown:
                  this.drillDownItems.add(item);
                  break;
               case DssDrillTemplate:
                  this.drillTemplateItems.add(item);
                  break;
               case DssDrillAcross:
                  // Drill-across items that belong to a named set are only listed under their group
                  if (item.isWithin() || item.getSetName() == null || item.getSetName().length() == 0) {
                     this.drillAcrossItems.add(item);
                  }
                  break;
               // Any drill type not matched above goes to the other list.
               default:
                  this.otherDrillItems.add(item);
               }
            }
         }
      }

      // Counts are taken before sorting. Sorting keeps list sizes unchanged, so the counts still
      // match the lists that getChild indexes.
      this.drillUpCount = sizeOf(this.drillUpItems);
      this.drillDownCount = sizeOf(this.drillDownItems);
      this.drillTemplateCount = sizeOf(this.drillTemplateItems);
      this.drillAcrossCount = sizeOf(this.drillAcrossItems);
      this.otherDrillCount = sizeOf(this.otherDrillItems);
      this.groupCount = sizeOf(this.groups);
      // Each typed list except the other list holds a single drill type, so importance and name
      // alone order them.
      this.sortByImportanceAndName(this.drillUpItems);
      this.sortByImportanceAndName(this.drillDownItems);
      this.sortByImportanceAndName(this.drillTemplateItems);
      this.sortByImportanceAndName(this.drillAcrossItems);
      this.sortByImportanceAndName(this.otherDrillItems);
      this.arrangeGroups(this.groups);
   }

   /**
    * For item rows, child can only be 0, and subtracting the preceding counts turns the flat row
    * into a list index. For example, row 3 with 2 up, 1 down and 0 template becomes index 0 in
    * drillAcrossItems. Group rows use child as the index within the group.
    */
   public DrillInfo getChild(int row, int child) {
      if (!this.isChildValid(row, child)) {
         return null;
      } else {
         switch(this.getRowType(row)) {
         case 1:
            return this.drillUpItems.get(row);
         case 2:
            return this.drillDownItems.get(row - this.drillUpCount);
         case 3:
            return this.drillTemplateItems.get(row - this.drillUpCount - this.drillDownCount);
         case 4:
            return this.drillAcrossItems.get(row - this.drillUpCount - this.drillDownCount - this.drillTemplateCount);
         case 5:
            return this.otherDrillItems.get(row - this.drillUpCount - this.drillDownCount - this.drillTemplateCount - this.drillAcrossCount);
         case 6:
            return this.groups.get(row - this.getLeadingItemCount()).getItem(child);
         default:
            return null;
         }
      }
   }

   /**
    * Fixed values, independent of the items held.
    */
   public int getViewTypeCount() {
      return 3;
   }

   public int getMaxViewType() {
      return 7;
   }

   /**
    * Treats null and "" as the same name, so items without a set name share one group. Any other
    * names must match exactly, case included. Each isEmpty call runs only when the opposite side
    * is null, so it is never made on a null reference.
    */
   private static boolean isSameGroup(String first, String second) {
      boolean same;
      if (!Objects.equals(first, second) && (first != null || !second.isEmpty()) && (second != null || !first.isEmpty())) {
         same = false;
      } else {
         same = true;
      }

      return same;
   }

   /**
    * Sorts by ascending importance value, then by name ignoring case within each run of equal
    * importance. Drill type is not considered. Example: (importance, name) entries (1,b), (0,z),
    * (1,A) become (0,z), (1,A), (1,b).
    */
   private void sortByImportanceAndName(List<DrillInfo> items) {
      if (items != null) {
         if (items.size() > 1) {
            DrillInfo[] sorted = new DrillInfo[items.size()];

            int next;
            int start;
            int end;
            for(next = 0; next < items.size(); ++next) {
               sorted[next] = items.get(next);
            }

            Arrays.sort(sorted, 0, sorted.length, new Comparator<DrillInfo>() {
               public int compare(DrillInfo first, DrillInfo second) {
                  return first.getDrillImportance().getValue() - second.getDrillImportance().getValue();
               }
            });

            for(start = 0; start < sorted.length - 1; start = next) {
               // The loop body is empty. It stops end at the first index whose importance differs
               // from sorted[start], and next = end below moves start past the run.
               for(end = start + 1; end < sorted.length && sorted[end].getDrillImportance().getValue() == sorted[start].getDrillImportance().getValue(); ++end) {
               }

               Arrays.sort(sorted, start, end, new Comparator<DrillInfo>() {
                  public int compare(DrillInfo first, DrillInfo second) {
                     return first.getName().compareToIgnoreCase(second.getName());
                  }
               });
               next = end;
            }

            for(end = 0; end < items.size(); ++end) {
               items.set(end, sorted[end]);
            }
         }

      }
   }

   /**
    * Sorts the named groups by name ignoring case and orders each one's items by importance and
    * name. The unnamed group's items are ordered by type, importance and name, and the group is
    * moved to the end.
    */
   private void arrangeGroups(List<DrillMenuModel.DrillGroup> groupList) {
      if (groupList != null) {
         if (groupList.size() > 0) {
            DrillMenuModel.DrillGroup unnamedGroup = null;

            // The group without a name is taken out, sorted separately and appended last
            for (int index = 0; index < groupList.size(); ++index) {
               String name = groupList.get(index).getGroupName();
               if (name == null || name.length() == 0) {
                  unnamedGroup = groupList.get(index);
                  // Removing and breaking is enough because isSameGroup merges null and empty
                  // names, so at most one unnamed group exists.
                  groupList.remove(unnamedGroup);
                  break;
               }
            }

            if (groupList.size() > 1) {
               Collections.sort(groupList, new Comparator<DrillMenuModel.DrillGroup>() {
                  public int compare(DrillMenuModel.DrillGroup first, DrillMenuModel.DrillGroup second) {
                     // The remaining names are non-empty, and getGroupName never returns null, so
                     // compareToIgnoreCase gets a non-null argument.
                     return first.getGroupName().compareToIgnoreCase(second.getGroupName());
                  }
               });
            }

            for(int index = 0; index < groupList.size(); ++index) {
               this.sortByImportanceAndName(groupList.get(index).getItems());
            }

            if (unnamedGroup != null && unnamedGroup.getItemCount() > 1) {
               // Only the unnamed group is ordered by drill type first. Named groups ignore type
               // when sorting.
               this.sortItemsByPriority(unnamedGroup.getItems());
            }

            if (unnamedGroup != null) {
               groupList.add(unnamedGroup);
            }
         }

      }
   }

   /**
    * A bucket of items that share a set name. addItem drops null items, and getItems returns the
    * live list, so sorting that list reorders the group itself.
    */
   private static class DrillGroup {
      List<DrillInfo> items;
      String groupName;

      DrillGroup(String groupName) {
         this.items = new ArrayList<>();
         this.groupName = groupName;
      }

      public void addItem(DrillInfo item) {
         if (item != null) {
            this.items.add(item);
         }
      }

      /**
       * A null name is reported as "", which is the value isSameGroup and arrangeGroups compare
       * against.
       */
      public String getGroupName() {
         String name;
         if (this.groupName == null) {
            name = "";
         } else {
            name = this.groupName;
         }

         return name;
      }

      public int getItemCount() {
         return this.items.size();
      }

      public DrillInfo getItem(int index) {
         return this.items.get(index);
      }

      public List<DrillInfo> getItems() {
         return this.items;
      }
   }
}
