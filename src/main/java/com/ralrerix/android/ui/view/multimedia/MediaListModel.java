/*
 * Turns the rows of a grid data source into media items, one map per row with keys such as
 * media_url, media_title and media_ts. load builds the list, then updateFlags checks that the url,
 * name and modified-time columns are present and whether the source has rows. A column's role
 * comes from its label name, lowercased before comparison, and the cell text becomes the value.
 * The model also holds paging values and the tile layout set by the view, which are only stored
 * and returned here. load must run before getItemCount or getItem, since the list is null until
 * then.
 */
package com.ralrerix.android.ui.view.multimedia;

import com.ralrerix.android.document.FormElement;
import com.ralrerix.android.utils.logging.MstrLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class MediaListModel
{
    private GridModel source;
    /**
     * Built by load and replaced on each call, so earlier items are dropped.
     */
    List<Map<String,String>> items;
    private int startRow = 0;
    private int pageIndex = 0;
    private int pageSize = 100;
    private boolean requiredColumnsFound = false;
    private boolean loaded = false;
    private boolean empty = true;
    /**
     * Set to the source's name when load finds the source not full.
     */
    private String errorMessage;
    
    public MediaListModel(final GridModel gridModel)
    {
        this.source = gridModel;
        this.source.hasMore();
    }
    
    public void load()
    {
        // A source that is full but empty leaves this list empty and skips updateFlags, so loaded
        // and the flags keep their earlier values.
        items = new ArrayList<Map<String,String>>();
        if(!this.source.isFull())
        {
            this.loaded = false;
            this.errorMessage =  this.source.getName();
        }
        else if (this.source.isFull() && !this.source.isEmpty())
        {
            // Every row of the source is converted, not just one page.
            for (int i = 0, rowCount = this.source.getTotalSize(); i < rowCount; i++)
            {
            	Map<String,String> item = buildItem(i);                
                if (item != null) items.add(item);
            }
            
            updateFlags();
        }
    }
    
    /**
     * Sets loaded, then for a full, non-empty source reads the column labels from row 0. Each
     * required role sets one bit: url 1, name 2, modified time 4. Columns url, NAME and
     * mw_modifiedontext give 7 and pass; without a name column the value is 5 and the check fails.
     */
    public void updateFlags()
    {
        this.loaded = true;
        // url, name and modified time columns are required
        int flag = 0;
        if(!source.isEmpty() && source.isFull())
    	{
            int attrCnt = this.source.getCount();
            for(int i = 0; i < attrCnt; i++)
            {
                final FormElement element = this.source.getRowLabel(0, i);
                final String elementName = element.getName().toLowerCase();
                
                	if(elementName.equals("mw_url")||elementName.equals("url"))
                	{
                		flag |= 1;
                	}
                	else if(elementName.equals("mw_name")||elementName.equals("name"))
                	{
                		flag |= 2;
                	}
                	else if(elementName.equals("mw_thumbnailurl")||elementName.equals("mws_thumbnailurl")||elementName.equals("iscollection"))
                	{
                	}
                    else if(elementName.equals("mw_modifiedon")||elementName.equals("mw_modifiedontext"))
                    {
                    	flag |= 4;
                    }
                    else if(elementName.equals("mw_dbiguid")||elementName.equals("mwdbiguid")||elementName.equals("mww_dbiguid")||elementName.equals("mw_dbguid"))
                    {
                    }
                	else if(elementName.equals("mw_description"))
                	{
                	}
            }
            
        	if((flag & 7) == 7)
        	{
        		requiredColumnsFound = true;
        	}
        	else
        	{
        		requiredColumnsFound = false;
        	}
        	
            // empty follows the total row count.
            if(this.source.getTotalSize() == 0)
            {
                empty = true;
            }
            else
            {
                empty = false;
            }
        }
    }
    
    public int getPageSize()
    {
        return pageSize;
    }
    
    public boolean isEmpty()
    {
        return empty;
    }
    
    public boolean isRequiredColumnsFound()
    {
        return requiredColumnsFound;
    }
    
    public String getErrorMessage()
    {
        return errorMessage;
    }
    
    public int getPageIndex()
    {
        return pageIndex;
    }
    
    public int getStartRow()
    {
        return startRow;
    }
    
    public int getItemCount()
    {
        return items.size();
    }
    
    public boolean isLoaded()
    {
        return this.loaded;
    }
    
    public void setPageSize(int size)
    {
        this.pageSize = size;
    }
    
    public void setPageIndex(int index)
    {
        this.pageIndex = index;
    }
    
    public void setStartRow(int startRow)
    {
        this.startRow = startRow;
    }

    // Tile layout chosen by the widget view (DataWidget) and read by its adapter.
    private int columnCount = 1;
    private int rowCount = 1;
    private int itemWidth = 300;
    private int itemHeight = 300;

    public int getColumnCount()
    {
        return columnCount;
    }

    public void setColumnCount(int columnCount)
    {
        this.columnCount = columnCount;
    }

    public int getRowCount()
    {
        return rowCount;
    }

    public void setRowCount(int rowCount)
    {
        this.rowCount = rowCount;
    }

    public void setItemWidth(int itemWidth)
    {
        this.itemWidth = itemWidth;
    }

    public void setItemHeight(int itemHeight)
    {
        this.itemHeight = itemHeight;
    }

    /**
     * Width in pixels of one tile.
     */
    public int getTileSize()
    {
        return itemWidth;
    }
    
    public void onRowChanged(int rowIndex)
    {
        
    }
    
    
    /**
     * Builds one item from a row: columns whose label matches no role are skipped, and each value
     * is the cell view's name. If two columns share a role, the later one wins, except for
     * timestamps as noted below.
     */
    public Map<String,String> buildItem(int rowIndex)
    {
    	Map<String,String> item = new HashMap<String,String>();
        for(int i = 0, count = this.source.getCount(); i < count; ++i)
        {
            final FormElement element = this.source.getRowLabel(rowIndex, i);
            String elementContent = this.source.getCellView(rowIndex, i).getName();
        	final String elementName = element.getName().toLowerCase();
        	
        		if(elementName.equals("mw_url")||elementName.equals("url"))
        		{
        			item.put("media_url",elementContent);
        			
        			// The suffix comes from the URL, not the title: a URL ending in Report.PDF
        			// gives .pdf.
        			String suffix = getFileSuffix(elementContent);
        			item.put("media_suffix",suffix);
        		}
        		else if(elementName.equals("mw_name")||elementName.equals("name"))
        		{
        			item.put("media_title",elementContent);
        		}
        		else if(elementName.equals("mw_thumbnailurl")||elementName.equals("mws_thumbnailurl"))
        		{
        			item.put("media_icon_url",elementContent);
        		}
        		else if(elementName.equals("iscollection"))
        		{
        		}
        		else if(elementName.equals("mw_modifiedon"))
        		{
        			// A non-empty mw_modifiedon always replaces the value, even one taken from
        			// mw_modifiedontext earlier in the row.
        			if(!elementContent.isEmpty())
        			{
        				item.put("media_ts", formatTimestamp(elementContent));
        			}
        		}
        		else if(elementName.equals("mw_modifiedontext"))
        		{
        			// Used only when no timestamp was set yet; an empty one from a failed parse
        			// also counts as set.
        			if(!item.containsKey("media_ts"))
        			{
        				item.put("media_ts", formatTimestamp(elementContent));
        			}
        		}
        		else if(elementName.equals("mw_dbiguid")||elementName.equals("mwdbiguid")||elementName.equals("mww_dbiguid")||elementName.equals("mw_dbguid"))
        		{
        			item.put("media_dbrole",elementContent);
        		}
        		else if(elementName.equals("mw_description"))
        		{
        			item.put("media_details",elementContent);
        		}
        }
        
        // Ensures media_ts is always present, so callers reading it get a string.
        if(item.get("media_ts")==null)
        {
        	item.put("media_ts","");
        }
        return item;
    }
    
    /**
     * Parses a day name, day, month name, year, time and numeric zone with English names, and
     * writes the instant in UTC as yyyy-MM-dd HH:mm:ss.SSS. The milliseconds are always zero
     * because the input has only seconds, and unparsable text yields an empty string.
     */
    private String formatTimestamp(String source)
    {
		SimpleDateFormat sdf1 = new  SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
		SimpleDateFormat sdf2 = new  SimpleDateFormat("EEE,dd MMM yyyy HH:mm:ss ZZZZ", Locale.US);
		
		Date d = new Date();
		try {
			d =  sdf2.parse(source);
		} catch (ParseException e) {
			MstrLog.ignoreThrowable(e);
			return "";
		}

		// Only the output is set to UTC; the input's own zone offset fixes the parsed instant, so
		// 10:00 at +0200 becomes 08:00.
		sdf1.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf1.format(d);
    }
    
    /**
     * Throws for an index outside 0 to getItemCount() - 1.
     */
    public Map<String,String> getItem(int index) 
    {    	
    	return items.get(index);
    }
    
    /**
     * Returns the lowercase suffix with its dot for each listed extension; .htm is tested before
     * .html, but a name ending in .html does not end in .htm, so each gets its own suffix.
     */
    public String getFileSuffix(String filename)
    {
		String name = filename.toLowerCase();
		
		if(name.endsWith(".txt"))
		{
			return ".txt";
		}
		else if(name.endsWith(".csv"))
		{
			return ".csv";
		}
		else if(name.endsWith(".xml"))
		{
			return ".xml";
		}
		else if(name.endsWith(".htm"))
		{
			return ".htm";
		}
		else if(name.endsWith(".html"))
		{
			return ".html";
		}
		else if(name.endsWith(".php"))
		{
			return ".php";
		}
		else if(name.endsWith(".png"))
		{
			return ".png";
		}
		else if(name.endsWith(".gif"))
		{
			return ".gif";
		}
		else if(name.endsWith(".jpg"))
		{
			return ".jpg";
		}
		else if(name.endsWith(".jpeg"))
		{
			return ".jpeg";
		}
		else if(name.endsWith(".bmp"))
		{
			return ".bmp";
		}
		else if(name.endsWith(".mp3"))
		{
			return ".mp3";
		}
		else if(name.endsWith(".wav"))
		{
			return ".wav";
		}
		else if(name.endsWith(".ogg"))
		{
			return ".ogg";
		}
		else if(name.endsWith(".mid"))
		{
			return ".mid";
		}
		else if(name.endsWith(".midi"))
		{
			return ".midi";
		}
		else if(name.endsWith(".amr"))
		{
			return ".amr";
		}
		else if(name.endsWith(".3gp"))
		{
			return ".3gp";
		}
		else if(name.endsWith(".m4a"))
		{
			return ".m4a";
		}
		else if(name.endsWith(".xls"))
		{
			return ".xls";
		}
		else if(name.endsWith(".xlsx"))
		{
			return ".xlsx";
		}
		else if(name.endsWith(".doc"))
		{
			return ".doc";
		}
		else if(name.endsWith(".docx"))
		{
			return ".docx";
		}
		else if(name.endsWith(".ppt"))
		{
			return ".ppt";
		}
		else if(name.endsWith(".pptx"))
		{
			return ".pptx";
		}
		else if(name.endsWith(".pdf"))
		{
			return ".pdf";
		}
		else if(name.endsWith(".epub"))
		{
			return ".epub";
		}
		else if(name.endsWith(".ibooks"))
		{
			return ".ibooks";
		}
		else if(name.endsWith(".key"))
		{
			return ".key";
		}
		else if(name.endsWith(".mp4"))
		{
			return ".mp4";
		}
		else if(name.endsWith(".mov"))
		{
			return ".mov";
		}
		else if(name.endsWith(".m2v"))
		{
			return ".m2v";
		}
		else if(name.endsWith(".m4v"))
		{
			return ".m4v";
		}
		else if(name.endsWith(".flac"))
		{
			return ".flac";
		}
		else
		{
			// Other names fall back to everything from the last dot: data.Tar.GZ gives .gz, and a
			// name with no dot gives an empty string.
			int index = name.lastIndexOf('.');
			if(index != -1)
			{
				return name.substring(index);
			}
			else
			{
				return "";
			}
		}
	}
}
