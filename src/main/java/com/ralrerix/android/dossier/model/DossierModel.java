/*
 * Supplies a fixed, ordered list of tutorial pages built once in the constructor, each a map of
 * title, description and image resource ids, and read back by index.
 */
package com.ralrerix.android.dossier.model;

import com.ralrerix.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DossierModel {
    List<Map<String, ?>> pages = new ArrayList<Map<String, ?>>();

    /**
     * The page order follows the add order: the first dossier page, then the bookmarks page, then
     * the second and third dossier pages.
     */
    public DossierModel ( ) {

        pages.add(createPage(R.string.TUTORIALS_DOSSIER_TITLE_1,R.string.TUTORIALS_DOSSIER_DESCRIPTION_1, R.drawable.dossier_tutorial_pic_1));
        pages.add(createPage(R.string.BOOKMARKS,R.string.TUTORIALS_BOOKMARKS_DESCRIPTION,R.drawable.dossier_bookmark_tutorial));
        pages.add(createPage(R.string.TUTORIALS_DOSSIER_TITLE_2,R.string.TUTORIALS_DOSSIER_DESCRIPTION_2, R.drawable.dossier_tutorial_pic_2));
        pages.add(createPage(R.string.TUTORIALS_DOSSIER_TITLE_3,R.string.TUTORIALS_DOSSIER_DESCRIPTION_3, R.drawable.dossier_tutorial_pic_3));


    }
    public int getPageCount() {
        return pages.size();
    }
    /**
     * Returns the page at the given index, or null for a negative or out-of-range index. The cast
     * holds because createPage builds every page as a HashMap.
     */
    public HashMap getPage(int position) {
        if(position >= 0 && position < pages.size()) {
            return (HashMap) pages.get(position);
        }
        return null;
    }

    private HashMap createPage(int title, int description, int imageId) {
        HashMap page = new HashMap();
        page.put("image",imageId);
        page.put("title",title);
        page.put("description",description);

        return page;
    }


}
