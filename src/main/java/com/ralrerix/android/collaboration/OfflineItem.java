package com.ralrerix.android.collaboration;

import com.ralrerix.android.dossier.model.DossierItem;

import java.util.Date;

/**
 * Base for stored offline entries. compareTo orders them by createTime, newest first.
 */
public abstract class OfflineItem implements Comparable {

    protected String title;

    protected String dossierId;

    protected Date createTime;

    protected String projectId;

    protected boolean read = false;

    protected DossierItem dossierModel;

    /**
     * @param dossierId dossier id
     */
    public void setDossierId(String dossierId) {
        this.dossierId = dossierId;
    }

    /**
     * @return dossier id
     */
    public String getDossierId() {
        return dossierId;
    }

    /**
     * @return title
     */
    public String getTitle() {
        return title;
    }

    /**
     * compares this item with another by creation time, newest first
     *
     * @return negative if this item was created later, positive if earlier, 0 for the same time
     */
    @Override
    public int compareTo(Object another) {
        // A null item, or one without createTime, sorts after this one.
        if (another == null) {
            return -1;
        }
        OfflineItem obj = (OfflineItem) another;
        if (obj.getCreateTime() == null) {
            return -1;
        }
        if (createTime == null) {
            return 1;
        }
        // Negated so later times come first: this at 2000 ms against another at 1000 ms gives a
        // negative value.
        return -createTime.compareTo(obj.createTime);
    }

    /**
     * @return project id
     */
    public String getProjectId() {
        return projectId;
    }

    /**
     * @return true/false if the notification had been read
     */
    public boolean isRead() {
        return read;
    }

    /**
     * @param status read status
     */
    public void setRead(boolean status) {
        read = status;
    }

    /**
     * @param projectId project id
     */
    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    /**
     * @return creation time
     */
    public Date getCreateTime() {
        return createTime;
    }

    /**
     * @param createTime creation time
     */
    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    /**
     * @param dossierModel model of this item's dossier
     */
    public void setDossierModel(DossierItem dossierModel) {
        this.dossierModel = dossierModel;
    }
}
