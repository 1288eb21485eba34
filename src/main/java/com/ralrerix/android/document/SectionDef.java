/*
 * Definition node for a section or info window, parsed from JSON. It holds the name, title and
 * title source, swipe and partial-screen flags, info-window placement, position and mode, and the
 * initial sliding-in size. parseNodeJson runs the base parse first and then overwrites every field
 * it reads, on each call. Callers read the values through the InfoWindow getters; PanelStack, for
 * example, takes its section type from getAnalysisSectionType.
 */
package com.ralrerix.android.document;

import org.json.JSONObject;

import com.ralrerix.android.filter.model.InfoWindow;

class SectionDef extends ColumnSizing implements InfoWindow {
    private String name;
    private String title;
    private String currentPanel;
    private int titleSrc;
    private int analysisSectionType;
    private boolean enableHorizontalSwipe;
    private boolean displayInPartialScreen;
    private boolean isInfoWin;
    private boolean isSetFirstPanel;
    private WindowPlacement infoWinPlacement;
    private WindowPosition infoWinPosition;
    private WindowMode infoWinMode;
    private boolean isNeedTapToCloseInfoWindow;
    private float initialSlidingInWidth;
    private float initialSlidingInHeight;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public int getAnalysisSectionType() {
        return analysisSectionType;
    }

    @Override
    public boolean isEnableHorizontalSwipe() {
        return enableHorizontalSwipe;
    }

    @Override
    public boolean isDisplayInPartialScreen() {
        return displayInPartialScreen;
    }

    @Override
    public boolean isInfoWin() {
        return isInfoWin;
    }

    @Override
    public boolean isSetFirstPanel() {
        return isSetFirstPanel;
    }

    @Override
    public WindowPlacement getPlacement() {
        return infoWinPlacement;
    }

    @Override
    public WindowPosition getPosition() {
        return infoWinPosition;
    }

    @Override
    public WindowMode getMode() {
        return infoWinMode;
    }

    @Override
    public boolean isNeedTapToCloseInfoWindow() {
        return isNeedTapToCloseInfoWindow;
    }

    @Override
    void parseNodeJson(JSONObject json) {
        super.parseNodeJson(json);

        // An absent "n" or "ttl" sets an empty string, because optString defaults to "".
        name = json.optString("n");
        title = json.optString("ttl");
        // Defaults to 1 only when "ttlSrc" is absent; an explicit 0 is kept. getTitleSrc returns
        // this value.
        titleSrc = json.has("ttlSrc") ? json.optInt("ttlSrc") : 1;
        enableHorizontalSwipe = json.optBoolean("sw");
        isInfoWin = json.optBoolean("ifw");
        isSetFirstPanel = json.optBoolean("sfp");
        // Each window enum is mapped from its integer by fromValue, so an absent key passes 0.
        infoWinPlacement = WindowPlacement.fromValue(json.optInt("iwpl"));
        infoWinPosition = WindowPosition.fromValue(json.optInt("iwp"));
        infoWinMode = WindowMode.fromValue(json.optInt("iwm"));
        // An absent "diw" and an explicit false give the same result.
        isNeedTapToCloseInfoWindow = json.has("diw") ? json.optBoolean("diw") : false;
        // Returned by getAnalysisSectionType. PanelStack reads it through its definition, and the value 4 makes
        // PanelStack.isActive true.
        analysisSectionType = json.optInt("psType", 0);
        // Defaults to false when "partialScreen" is absent.
        displayInPartialScreen = json.optBoolean("partialScreen", false);
        /* initial size of a sliding info window */
        initialSlidingInWidth = (float) json.optDouble("sInW", 0);
        initialSlidingInHeight = (float) json.optDouble("sInH", 0);
    }

    @Override
    public int getTitleSrc() {
        return titleSrc;
    }

    /**
     * getInitialSlidingInWidth and getInitialSlidingInHeight return the sliding-in width and height, which are 0 when absent.
     */
    @Override
    public float getInitialSlidingInWidth() {
        return initialSlidingInWidth;
    }

    @Override
    public float getInitialSlidingInHeight() {
        return initialSlidingInHeight;
    }

    /**
     * Stores the argument as the current panel. getTitle still returns the parsed "ttl".
     */
    @Override
    public void setCurrentPanel(String currentPanel) {
        this.currentPanel = currentPanel;
    }
}
