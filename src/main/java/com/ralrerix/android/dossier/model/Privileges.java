package com.ralrerix.android.dossier.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for the privileges validation check
 */

public class Privileges {

    public List<DossierPrivilege> privileges;

    /**
     * Starts empty, so callers can add without a null check.
     */
    public Privileges() {
        privileges = new ArrayList<DossierPrivilege>();
    }
}
