/*
 * Lists detail log tags, each with a display name and a numeric id. InitValue marks an unset
 * detail tag, and LogTagResolver turns it into null.
 */
package com.ralrerix.android.utils.logging;

public enum MSTRLogDetailFeature {
    // Feature
    DocumentRender("Document Render", 1), LibraryRefreshed("Library Refreshed", 2),
    CollaConnect("Connect", 3), CollaSendEvent("Message Send", 4), CollaReceiveEvent("Message Received", 5),

    // status
    Unused("Unused", 98), Future_Use("Future Use", 99), Testing("Testing", 100),InitValue("InitValue", 101);

    public String name;
    public int id;

    MSTRLogDetailFeature(final String name, final int id) {
        this.name = name;
        this.id = id;
    }

    /**
     * Returns the display text, e.g. "Document Render"; the built-in name() still returns the
     * constant's identifier.
     */
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        // Example: DocumentRender prints as "[Detail Tag:Document Render ,id:1]".
        return "[Detail Tag:" + this.name + " ,id:" + this.id + "]";
    }
}
