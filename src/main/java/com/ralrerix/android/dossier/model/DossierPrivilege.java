package com.ralrerix.android.dossier.model;

import java.util.List;

/**
 * Class for one privilege
 */

public class DossierPrivilege {

    public int id;
    public String name;
    public String description;
    public List<ProjectBean> projects;

    private boolean isUserLevelAllowed;

    /**
     * Returns false when no project has this id. Only the first project with a matching id counts.
     * projectId must be non-null, because equals is called on it.
     */
    private boolean findPrivilegeForOneProject(String projectId) {
        int index = -1;
        for (int i=0; i<projects.size(); i++) {
            if (projectId.equals(projects.get(i).id)) {
                index = i;
                break;
            }
        }
        return index < 0 ? false : projects.get(index).isAllowed();
    }

    /**
     * Needs projects to be non-null, since it is iterated directly.
     */
    private boolean atLeastOneProjectHasPrivilege() {
        for (ProjectBean projectBean: projects) {
            if (projectBean.isAllowed()) {return true;}
        }
        return false;
    }

    // Without projects, return false; otherwise true if isUserLevelAllowed is true or the specified project has this privilege.
    public boolean hasProjectPrivilege(String projectId) {
        if (projects == null) {return false;}

        // When projects is set, a user-level allowance wins without looking at any project.
        return isUserLevelAllowed || findPrivilegeForOneProject(projectId);
    }

    // check if this privilege is allowed at user level or for at least one project.
    public boolean hasUserPrivilege() {
        // Short-circuits: projects is read only when isUserLevelAllowed is false.
        return isUserLevelAllowed || (projects != null && atLeastOneProjectHasPrivilege());
    }
}
