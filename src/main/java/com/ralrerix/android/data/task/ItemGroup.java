/*
 * Holds a name and an ordered list of Param items; toString yields the name, and getItems returns
 * the list field itself, so callers that add to it change the group.
 */
package com.ralrerix.android.data.task;

import java.util.ArrayList;
import java.util.List;

public class ItemGroup {
    private String name;
    private List<Param> items = new ArrayList<Param>();

    public ItemGroup(String name) {
        this.name = name;
    }

    public void addItem(Param param) {
        items.add(param);
    }

    @Override
    public String toString() {
        return name;
    }

    public List<Param> getItems() {
        return items;
    }
}
