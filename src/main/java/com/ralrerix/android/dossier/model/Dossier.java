/*
 * Models a dossier loaded from a compact JSON object. load keeps the raw object, reads the "mid",
 * "n", "cpk" and "pid" strings, and builds one Chapter per entry of "chapters". It then flattens
 * every chapter's pages into a single pages array in chapter order, stamping each page with its
 * position. The current page is picked during that flattening by matching page keys against "cpk";
 * it can also be resolved lazily later, or replaced by setCurrentPage, which writes the new key
 * back into the stored JSON. As an ObjectDescriptor it exposes the dossier id and an optional
 * request listener.
 */
package com.ralrerix.android.dossier.model;

import com.google.common.base.Predicate;

import com.ralrerix.android.request.ObjectDescriptor;
import com.ralrerix.android.request.RequestListener;
import com.ralrerix.android.utils.logging.MstrLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Dossier implements ObjectDescriptor
{
    /**
     * Starts as an empty object so getJson and setCurrentPage work before load. load replaces it
     * with the caller's object itself, so later writes by setCurrentPage change that same
     * instance.
     */
    private JSONObject json = new JSONObject();

    // mid
    private String messageId;

    private String dossierId;

    // cpk
    private String currentPageKey;
    private Page currentPage;

    // pid
    private String projectId;

    // n
    private String name;

    private Chapter[] chapters;
    private Page[] pages;

    private RequestListener callback;

    public Dossier(String dossierId)
    {
        this.dossierId = dossierId;
    }

    /**
     * Null input leaves every field unchanged. optString yields an empty string for missing keys,
     * so currentPageKey is never null after a load and the equals call below cannot fail on it.
     */
    public void load(JSONObject data)
    {
        if (data == null)
        {
            return;
        }

        json = data;
        messageId = data.optString("mid");
        name = data.optString("n");
        currentPageKey = data.optString("cpk");
        projectId = data.optString("pid");

        // load layout
        JSONArray array = data.optJSONArray("chapters");
        // Pages are counted in a first pass so the flat array can be allocated at its exact size
        // before the second pass fills it. For example, chapters holding 2 and 3 pages give 5
        // slots: indices 0-1 come from the first chapter and 2-4 from the second.
        int numberOfPages = 0;
        if (array != null)
        {
            chapters = new Chapter[array.length()];
            for (int i = 0; i < array.length(); i++)
            {
                Chapter chapter = new Chapter();
                chapter.setParent(this);
                chapter.readCompactJson(array.optJSONObject(i));
                chapters[i] = chapter;
                numberOfPages = numberOfPages + (chapter.getPages() != null ? chapter.getPages().length : 0);
            }
        }

        // When no chapter has pages, pages is left as it was, which is null on a fresh object, and
        // getPageCount reports 0.
        if (numberOfPages > 0)
        {
            pages = new Page[numberOfPages];
            int pageIndex = 0;
            for (int i = 0; i < chapters.length; i++)
            {
                Chapter chapter = chapters[i];
                // The null check sits in the loop condition so a chapter without a pages array
                // adds nothing. pageIndex advances together with j, so it stays a global position
                // across chapters.
                for (int j = 0; chapter.getPages() != null && j < chapter.getPages().length; j++, pageIndex++)
                {
                    Page page = chapter.getPages()[j];
                    page.setIndex(pageIndex);
                    pages[pageIndex] = page;
                    // Only the first page whose key matches is taken. currentPage is not cleared
                    // at the start of load, so a page chosen earlier is kept.
                    if (currentPage == null && currentPageKey.equals(page.getPageKey()))
                    {
                        currentPage = page;
                    }
                }
            }
        }
    }

    public String getProjectId()
    {
        return projectId;
    }

    public JSONObject getJson()
    {
        return json;
    }

    public String getDossierId()
    {
        return dossierId;
    }

    public String getMid()
    {
        return messageId;
    }

    public String getName()
    {
        return name;
    }

    public int getPageCount()
    {
        return pages == null ? 0 : pages.length;
    }

    public Chapter[] getChapters()
    {
        return chapters;
    }

    public Page getPage(int index)
    {
        // Negative or out-of-range indices return null instead of throwing; with 5 pages, index 5
        // returns null.
        if (pages == null || index < 0 || index > pages.length - 1)
        {
            return null;
        }
        else
        {
            return pages[index];
        }
    }

    /**
     * Scans in flattened page order and returns the first page the predicate accepts, or null when
     * none matches or no pages are loaded.
     */
    public Page findPage(Predicate<Page> predicate)
    {
        if (pages == null)
        {
            return null;
        }
        for (int i = 0; i < pages.length; ++i)
        {
            if (predicate.apply(pages[i]))
            {
                return pages[i];
            }
        }
        return null;
    }

    public Page findPageByKey(final String key)
    {
        // A null key returns null without scanning, because the predicate calls key.equals.
        if (key == null)
        {
            return null;
        }
        return findPage(new Predicate<Page>()
            {
                @Override
                public boolean apply(Page page)
                {
                    return key.equals(page.getPageKey());
                }
            });
    }

    public Page findPageById(final String id)
    {
        // A null id returns null before scanning, for the same reason as findPageByKey.
        if (id == null)
        {
            return null;
        }
        return findPage(new Predicate<Page>()
            {
                @Override
                public boolean apply(Page page)
                {
                    return id.equals(page.getPageID());
                }
            });
    }

    /**
     * Resolves lazily from the stored key when no page is set yet, and caches the result. It stays
     * null if no page carries that key.
     */
    public Page resolveCurrentPage()
    {
        if (currentPage == null)
        {
            currentPage = findPageByKey(currentPageKey);
        }
        return currentPage;
    }

    public int getCurrentPageIndex()
    {
        resolveCurrentPage();
        // -1 signals that no current page could be resolved.
        return currentPage != null ? currentPage.getIndex() : -1;
    }

    public void setCurrentPage(Page currentPage)
    {
        this.currentPage = currentPage;
        try
        {
            // Update internal json representation with new cpk.
            json.putOpt("cpk", currentPage.getCpk());
        }
        catch (JSONException e)
        {
            // skip
            MstrLog.ignoreThrowable(e);
        }
    }

    public void setCallback(RequestListener callback)
    {
        this.callback = callback;
    }

    @Override
    public int getType()
    {
        return 1;
    }

    @Override
    public RequestListener getCallback()
    {
        return callback;
    }

    @Override
    public String getId()
    {
        return dossierId;
    }
}
