/*
 * Lists the log features a class or method can be tagged with through MSTRLogInclude, each
 * carrying a display name and a numeric id. Feature ids run from 1 to 48 without gaps, and the
 * status values use 98 to 101. InitValue is the unset marker that LogTagResolver converts to null,
 * so it never appears as a resolved tag.
 */
package com.ralrerix.android.utils.logging;

public enum MSTRLogFeature {
    // Feature
    Reconcile("Reconcile", 1), Preload_PreCache("Preload/Pre-Cache", 2), BackgroundSync("Background Sync", 3),
    RSDExecution("Report/RWD Execution", 4), GridSort("Grid Sort", 5), ChangeSelector("Change Selector", 6),
    ChangeGroupBy("Change GroupBy", 7), ChangeLayout("Change Layout", 8), SwitchPanel("Switch Panel", 9),
    Drill("Drill", 10), Rotation("Rotation", 11), PressBack("Press Back", 12), LinkDrill("Link Drill", 13),
    TransactionAction("Transaction Action", 14), OfflineTransaction("Offline Transaction", 15),
    PushNotification("Push Notification", 16), Login("Login", 17), MobileConfiguration("Mobile Configuration", 18),
    ExternalUrl("External Url", 19), FolderBrowsing("Folder Browsing", 20), MemoryGovernor("Memory Governor", 21),
    NetworkMonitor("Network Monitor", 22), DSSController("Client Backend: DSSController", 23),
    BackendCache("Client Backend Cache", 24), JSInterface("JS Interface", 25), LibraryPage("Library Page", 26),
    LibrarySortAndFilter("Library Sort and Filter", 27), LibrarySwitchFolder("Library Switch Folder", 28),
    LibrarySearch("Library Search", 29), LibraryReset("Library Reset", 30),
    OpenInfoWindow("Open Info Window", 31),Collaboration("Collaboration", 32),
    WebView_PreCache_PreWarm("Web View Pre-Cache/Pre-Warm", 33), DossierExecution("Dossier Execution", 34),
    Export_PDF_MSTR("Export PDF/MSTR File", 35), Performance("MSTR Performance", 36),

    GraphSelection("Graph Selection", 37), GridOutline("Grid Outline", 38), GridSelection("Grid Selection", 39),
    VizSort("Viz Sort", 40), MultiDocSelection("Multi Doc Selection", 41),
    TransactionDataChange("Transaction Data Change", 42), TransactionMarkRow("Transaction Mark Row", 43),

    //security
    Privilege("Privilege",44),


    URL_API("URL API", 45),
    PhotoUploader("Photo Uploader", 46),
    //share dossier & rsd
    ShareDossier("Share Dossier/RSD", 47),
    Authentication("Authentication", 48),

    // status
    Unused("Unused", 98), Future_Use("Future Use", 99), Testing("Testing", 100),InitValue("InitValue", 101);

    /**
     * Display text, e.g. "Preload/Pre-Cache" for Preload_PreCache; this field does not change what
     * the built-in name() returns.
     */
    public String name;
    public int id;

    MSTRLogFeature(final String name, final int id) {
        this.name = name;
        this.id = id;
    }

    /**
     * Returns the display text rather than the constant's identifier, which name() still provides.
     */
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        // Example: Drill prints as "[Log Tag:Drill ,id:10]", which shows both the display name and
        // the id.
        return "[Log Tag:" + this.name + " ,id:" + this.id + "]";
    }
}
