package com.ralrerix.android.dossier.ui.view.export;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.view.SharePopupWindow;

/**
 * The PDF export panel of the share popup (dossier_share.xml, pdf_download_view). It keeps the PDF
 * options (saved between uses), shows whether an export can start, and starts it through the
 * activity that shows the popup.
 */
public class PDFExportView extends LinearLayout implements View.OnClickListener {

    private static final String PREFS_NAME = "pdf_export_options";

    private final PdfOptions options = new PdfOptions();
    private final Button exportButton;
    private SharePopupWindow attachPop;
    private boolean exportEnabled = true;
    private boolean viewOnly;
    private int gridCount = -1;
    private int vizCount = -1;
    private int nonVizCount = -1;

    public PDFExportView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        exportButton = new Button(context);
        exportButton.setId(ViewIds.pdf_export_button);
        exportButton.setText(StringResourceIds.EXPORT_PDF_DOCUMENT);
        exportButton.setOnClickListener(this);
        addView(exportButton, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        loadOptions();
    }

    public void setAttachPop(SharePopupWindow pop) {
        attachPop = pop;
    }

    public PdfOptions getOptions() {
        return options;
    }

    /**
     * viewOnly: the dossier can't be viewed here (the export still runs on the server); the counts
     * are the grids, visualizations and other items of the dossier, -1 when unknown.
     */
    public void setExportState(boolean viewOnly, int gridCount, int vizCount, int nonVizCount) {
        this.viewOnly = viewOnly;
        this.gridCount = gridCount;
        this.vizCount = vizCount;
        this.nonVizCount = nonVizCount;
        options.setDossier(!viewOnly);
        if (gridCount == 0) {
            options.setGrid(0);
        }
        updateButton();
    }

    public void setExportEnabled(boolean enabled) {
        exportEnabled = enabled;
        updateButton();
    }

    private void updateButton() {
        exportButton.setEnabled(exportEnabled);
    }

    /** Keeps the chosen options for the next export. */
    public void saveOptions() {
        getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putInt("page", options.getPage())
                .putInt("contents", options.getContents())
                .putInt("grid", options.getGrid())
                .putInt("orientation", options.getOrientation())
                .putInt("filterSummary", options.getFilterSummary())
                .putBoolean("repeatColumns", options.getRepeatColumns())
                .putBoolean("showHeaders", options.getShowHeaders())
                .putBoolean("showPageNums", options.getShowPageNums())
                .putBoolean("includeToC", options.getIncludeToC())
                .apply();
    }

    private void loadOptions() {
        SharedPreferences prefs = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        options.setPage(prefs.getInt("page", options.getPage()));
        options.setContents(prefs.getInt("contents", options.getContents()));
        options.setGrid(prefs.getInt("grid", options.getGrid()));
        options.setOrientation(prefs.getInt("orientation", options.getOrientation()));
        options.setFilterSummary(prefs.getInt("filterSummary", options.getFilterSummary()));
        options.setRepeatColumns(prefs.getBoolean("repeatColumns", options.getRepeatColumns()));
        options.setShowHeaders(prefs.getBoolean("showHeaders", options.getShowHeaders()));
        options.setShowPageNums(prefs.getBoolean("showPageNums", options.getShowPageNums()));
        options.setIncludeToC(prefs.getBoolean("includeToC", options.getIncludeToC()));
    }

    @Override
    public void onClick(View v) {
        Activity activity = attachPop != null ? attachPop.activity : null;
        saveOptions();
        if (activity instanceof DossierLibraryActivity) {
            ((DossierLibraryActivity) activity).exportDossier(this, options);
        } else if (activity instanceof DocumentViewerActivity) {
            ((DocumentViewerActivity) activity).shareExport(this, options);
        }
    }
}
