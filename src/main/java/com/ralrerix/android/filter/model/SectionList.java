/*
 * A serializable list of layout containers that can also be searched by key.
 */
package com.ralrerix.android.filter.model;

import java.io.Serializable;
import java.util.List;

public interface SectionList extends Serializable {
     List<ContainerNode> getLayouts();

     ContainerNode findSection(String key);
}
