/*
 * Describes one loaded document as a whole: its definition and watermark JSON, the DocumentModel
 * and SectionList, the owning project, its prompts, its cache information and its display flags.
 * parseJson fills it from JSON. The setters then let callers attach a project, prompts, a report
 * ID, a message ID, a current layout key and page-unit keys. Two nested enums name the zoom mode
 * and the page orientation, and only the orientation maps to and from integer codes.
 */
package com.ralrerix.android.filter.model;

import com.ralrerix.android.document.ClientInfo;
import com.ralrerix.android.answers.EntryList;
import com.ralrerix.android.config.Project;
import com.ralrerix.android.utils.ReportRefresher;

import java.io.Serializable;
import java.util.List;

import org.json.JSONObject;

public interface DocumentSettings extends Serializable {
     SectionList getData();

     DocZoomType getZoomType();

     void parseJson(JSONObject json);

     JSONObject getDefJson();

     JSONObject getWaterMarkJson();

     ReportRefresher getModelManager();

     DocumentModel getDefinition();

     Project getProject();

     EntryList getPrompts();

     String getUpdatedGBKey();

     ClientInfo getCacheInfo();

     List<String> getPuKeys();

     String getCurrentLayoutKey();

     String getDocName();

     String getKey();

     String getLabel();

     String getMessageID();

     int getAutoRefreshFrequency();

     boolean isFullScreen();

     boolean isShowActionBarToggle();

     boolean isFromCache();

     boolean isVIDashboard();

     boolean isSaved();

     boolean isEnablePinchZoom();

     boolean canReplayManipulation();

     boolean isReport();

     boolean isEmpty();

     void setProject(Project project);

     void setPrompts(EntryList prompts);

     void setReportID(String reportID);

     void addPuKey(String key);

     void setCanReplayManipulation(boolean canReplayManipulation);

     void setMessageID(String messageID);

     void setReport(boolean isReport);

     void setCurrentLayoutKey(String currentLayoutKey);

     /**
      * Unlike DocOrientation it has no explicit code, so a constant is identified only by itself
      * or its ordinal.
      */
     public static enum DocZoomType {
          EnumRWDocZoomTypeFixed,
          EnumRWDocZoomTypeFitWidth,
          EnumRWDocZoomTypeFitPage;

          private DocZoomType() {
          }
     }

     public static enum DocOrientation {
          EnumRWDocOrientationTypePortrait(1),
          EnumRWDocOrientationTypeLandscape(2),
          EnumRWDocOrientationTypeBoth(3);

          private int value;

          /**
           * Scans values() for the constant whose code matches. For example, 2 gives
           * EnumRWDocOrientationTypeLandscape, while any code outside 1 to 3, such as 0, returns
           * null, so callers must check for null.
           */
          public static DocOrientation fromValue(int value) {
               DocOrientation[] source = values();

               for(int i = 0; source != null && i < source.length; ++i) {
                    if (source[i].getValue() == value) {
                         return source[i];
                    }
               }

               return null;
          }

          public int getValue() {
               return this.value;
          }

          private DocOrientation(int value) {
               this.value = value;
          }
     }
}
