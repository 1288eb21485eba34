package com.ralrerix.android.answers;

import com.ralrerix.android.document.DossierLink;
import com.ralrerix.android.config.Project;

import java.util.List;

/**
 * A list of AnswerBase entries with its own title and the count of prompts it was loaded with.
 */
public interface EntryList {
     public boolean isEditable();

     public boolean check(EntryList.DoneCallback callback);

     public boolean hasSelection();

     public List<AnswerBase> getPrompts();

     public int getCount();

     public int getPromptCount();

     public String getTitle();

     public void bindStyle(Project project);

     public void bindData(DossierLink link);

     public void clearSelection();

     /**
      * Reports one entry by its position together with its selection state.
      */
     public interface IndexedCallback {
          void onItem(int index, boolean selected);
     }

     public interface DoneCallback {
          void run();
     }
}
