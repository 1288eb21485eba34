package com.ralrerix.android.dossier.model;

/**
 * Class for one project's info
 */

public class ProjectBean {

    public String id;
    /**
     * This class has no setter for this flag; it is read through isAllowed().
     */
    private boolean isAllowed;

    public boolean isAllowed() {
        return isAllowed;
    }
}
