package com.ralrerix.android.ui.model;

/**
 * The prompts a dynamic list shows: all of them, or only those a bound link left unanswered.
 */
public interface DataSource {
    int getVisibleCount();

    DataItem getVisiblePrompt(int position);

    void setUseAllPrompts(boolean value);
}
