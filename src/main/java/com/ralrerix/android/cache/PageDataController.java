package com.ralrerix.android.cache;

import java.util.HashMap;

import org.json.JSONObject;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrerix.android.request.RequestListener;
import com.ralrerix.android.request.BaseRequestTask;
import com.ralrerix.android.config.Project;
import com.ralrerix.android.filter.model.DocumentSettings.DocOrientation;
import com.ralrerix.android.dossier.model.Page;
import com.ralrerix.android.dossier.ui.fragment.DossierViewerFragment;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.controller.Commander;

/**
 * Loads data for one Page and loads the JSON result into that model. It forwards every request
 * callback to an optional delegate; with no delegate, callbacks are dropped.
 */
public class PageDataController extends Commander implements RequestListener {
    private AppCompatActivity activity;
    private FilterPageController layoutController;
    private Page model;
    private RequestQueue pageLoader;
    private int orientation;
    private DossierViewerFragment fragment;
    private RequestListener delegate;
    private Project gridDefinition;

    /**
     * Registers this controller as the model's callback, so the model must be non-null.
     */
    public PageDataController(AppCompatActivity activity, Project gridDefinition, Page model) {
        this.activity = activity;
        this.gridDefinition = gridDefinition;
        this.model = model;
        this.setActivity(activity);
        model.setCallback(this);
    }

    /**
     * Created once on first use and bound to this controller's model.
     */
    public FilterPageController getLayoutController() {
        if (layoutController != null) {
            return layoutController;
        }
        layoutController = new FilterPageController(this, this.getModel().getDataItem());
        layoutController.setPageModel(model);
        return layoutController;
    }

    public Page getModel() {
        return model;
    }

    /**
     * Does nothing until setPageLoader has been called. It records the current orientation, which
     * setFragment later passes on, and sends the orientation and the available screen size with
     * the page request.
     */
    public void requestPageData() {
        if (pageLoader == null) {
            return;
        }
        pageLoader.setProject(this.gridDefinition);
        orientation = activity.getResources().getConfiguration().orientation;
        pageLoader.enqueue(this.model, new HashMap<String, Object>() {{
            put("executionOrientation", orientation);
            put("availableWidth", ScreenUtils.getAvailableWidth(activity));
            put("availableHeight", ScreenUtils.getAvailableHeight(activity));
        }});
    }

    public void setCallback(RequestListener loadingDelegate) {
        this.delegate = loadingDelegate;
    }

    @Override
    public AppCompatActivity getActivity() {
        return this.activity;
    }

    @Override
    public DossierViewerFragment getFragment() {
        return this.fragment;
    }

    /**
     * Only a JSONObject result counts as success. The model is loaded and the fragment updated
     * before the delegate hears of it. Any other result is turned into a failure.
     */
    @Override
    public void onRequestSucceeded(BaseRequestTask request, Object result) {
        if (result instanceof JSONObject) {
            JSONObject resultJSON = (JSONObject) result;
            (this.model).loadPageData(resultJSON);
            if (fragment != null) {
                fragment.setPendingDocumentId(this.model.getDocumentInfo());
            }

            if (delegate != null) {
                this.delegate.onRequestSucceeded(request, resultJSON);
            }
        } else {
            onRequestFailed(request, new InfrastructureException("Dossier page data error"));
        }
    }

    @Override
    public void onRequestEnd(BaseRequestTask requestTask) {
        if (this.delegate != null) {
            this.delegate.onRequestEnd(requestTask);
        }
    }

    @Override
    public void onRequestFailed(BaseRequestTask request, InfrastructureException e) {
        if (this.delegate != null) {
            this.delegate.onRequestFailed(request, e);
        }
    }

    @Override
    public void onRequestStart(BaseRequestTask request) {
        if (this.delegate != null) {
            this.delegate.onRequestStart(request);
        }
    }

    @Override
    public void onRequestProgress(BaseRequestTask request, long now, long total) {
        if (this.delegate != null) {
            this.delegate.onRequestProgress(request, now, total);
        }
    }

    /**
     * Uses the orientation recorded by the last requestPageData. Before any request this is the
     * field default of 0.
     */
    public void setFragment(DossierViewerFragment fragment) {
        this.fragment = fragment;
        this.setDossierFragment(fragment);
        if (fragment != null) {
            fragment.setDocOrientation(DocOrientation.fromValue(orientation));
        }
    }

    public void setPageLoader(RequestQueue pageLoader) {
        this.pageLoader = pageLoader;
    }
}
