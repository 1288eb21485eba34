/*
 * Renders a Dossier page held by a PageDataController session, which also serves as the Commander
 * controller, and reacts to page requests and orientation changes. setSession must be called
 * first. rebuildView then clears the view, creates a PageEventController as presenter and,
 * depending on GridController.skipDuplicateFetch, loads either the first report found in the
 * page's current layout into a screen-sized default viewer or the whole document. Render-phase
 * callbacks attach the rendered view at phase 2. At phase 100 they drop the presenter, release the
 * load semaphore taken before loading, re-enable the host and hide its overlay. Request callbacks
 * show that overlay with progress, rebuild on success and show an error dialog on failure.
 */
package com.ralrerix.android.dossier.ui.fragment;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.ralrerix.android.cache.PageDataController;
import com.ralrerix.android.cache.PageEventController;
import com.ralrerix.android.request.BaseRequestTask;
import com.ralrerix.android.request.RequestListener;
import com.ralrerix.android.filter.model.BaseNode;
import com.ralrerix.android.filter.model.ContainerNode;
import com.ralrerix.android.filter.model.ContentNode;
import com.ralrerix.android.filter.model.DocumentSettings;
import com.ralrerix.android.filter.model.NodeContainer;
import com.ralrerix.android.filter.model.ReportState;
import com.ralrerix.android.dossier.model.Page;
import com.ralrerix.android.infrastructure.ErrorDialogs;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.DefaultViewerController;
import com.ralrerix.android.ui.controller.DocumentViewerController;
import com.ralrerix.android.ui.controller.GridController;
import com.ralrerix.android.ui.controller.SectionViewerController;
import com.ralrerix.android.ui.controller.ViewController;
import com.ralrerix.android.ui.controller.ViewerControllerFactory;
import com.ralrerix.android.ui.controller.ViewerControllerKind;
import com.ralrerix.android.ui.fragment.DossierFragment;
import com.ralrerix.android.utils.StyleUtils;

import java.util.List;

public class DossierViewerFragment extends DossierFragment implements SectionViewerController.RenderPhaseListener,
        RequestListener {
    /**
     * Last orientation seen, first taken in onAttach; new configurations are compared with it so
     * only an actual change triggers a re-layout.
     */
    private int orientation;

    private PageDataController session;

    private Activity getHostActivity() {
        FragmentActivity activity = this.getActivity();
        if (null == activity) {
            // Falls back to the session's activity so that overlay and enabling calls still reach
            // a host after this fragment is detached.
            activity = null == session ? null : session.getActivity();
        }
        return activity;
    }

    private void applyOrientation(int newOrientation) {
        if (newOrientation != orientation) {
            orientation = newOrientation;
            setDocOrientation(DocumentSettings.DocOrientation.fromValue(orientation));

            Commander commander = session;
            if (null != commander) {
                final DocumentViewerController documentViewer = commander.getDocumentController();
                if (null != documentViewer) {
                    // The refresh waits until the document view has been laid out, so the tooltip
                    // and panel work with the sizes of the new orientation.
                    documentViewer.runAfterLayout(new Runnable() {
                        @Override
                        public void run() {
                            documentViewer.getDocumentView().setSizeChangedBeforeRunnable(true);
                            documentViewer.hideGraphTooltip();
                            documentViewer.refreshPanelView();
                            documentViewer.runWhenLaidOut(null);
                        }
                    });
                }
            }
        }
    }

    public void rebuildView() {
        if (getActivity() != null && getActivity().isFinishing()) return;

        clearView();

        // Needs setSession to have been called; with a null session this line fails.
        final Page page = session.getModel();

        // Both load paths share the semaphore, the overlay and the phase-100 handling; they differ
        // in what they load and in how the view is attached.
        if (GridController.skipDuplicateFetch) {
            setController((Commander) session);
            presenter = new PageEventController(session);
            final DefaultViewerController viewer = (DefaultViewerController) ViewerControllerFactory.createController(
                    ViewerControllerKind.ViewerControllerDefaultType, getController(), null);
            // The viewer's content area spans the full screen width and height, converted for that
            // viewer.
            viewer.setContentRect(computeBounds(viewer));
            presenter.setRenderPhaseListener(new SectionViewerController.RenderPhaseListener() {
                @Override
                public void onDocumentRenderPhase(final int phase) {
                    // Phases that arrive after the presenter is ready are ignored.
                    if (presenter.isReady()) {
                        return;
                    }
                    switch (phase) {
                        case 2:
                            if (getPendingCount() > 0) {
                                refreshViewHelperView();
                            }
                            // Only the first child of the default viewer is shown in this
                            // fragment.
                            final List<ViewController> children = viewer.getChildren();
                            if (children.size() > 0) {
                                final ViewController chapterContainer = children.get(0);
                                final View chapterView = (View) chapterContainer.getPrimaryView();
                                // A view can have only one parent, so it is detached from any
                                // earlier parent before attachView.
                                if (chapterView.getParent() != null) {
                                    ((ViewGroup) chapterView.getParent()).removeView(chapterView);
                                }
                                attachView(chapterView);
                            }
                            break;
                        case 100:
                            // Ends the load by releasing the semaphore taken before loadNode, so a
                            // load that never reaches phase 100 keeps the semaphore held.
                            presenter = null;
                            releaseLoadSemaphore();

                            final Activity activity = getHostActivity();
                            if (activity != null) {
                                Commander.setHostEnabled(activity, true);
                                Commander.hideOverlay(activity);
                            }
                            break;
                    }
                }
            });
            presenter.setLayoutController(viewer);

            // Taken before loading starts; phase 100 of the render listener releases it.
            acquireLoadSemaphore();
            // findFirstPage gives null when the current layout holds no report.
            presenter.loadNode(findFirstPage(page.getPageData()));
        } else {
            setController((Commander) session);
            presenter = new PageEventController(session);
            presenter.setRenderPhaseListener(this);

            acquireLoadSemaphore();
            // Loads the whole page data, and phases are reported to this fragment's
            // onDocumentRenderPhase.
            presenter.loadDocument(page.getPageData());
        }
    }

    @Override
    public DocumentSettings getDocument() {
        // Null until a session that has a model is set.
        if (session != null) {
            if (session.getModel() != null) {
                return session.getModel().getPageData();
            }
        }
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        applyOrientation(newConfig.orientation);
    }

    @Override
    public void onDocumentRenderPhase(final int phase) {
        if (presenter.isReady()) {
            return;
        }
        switch (phase) {
            case 2:
                if (getPendingCount() > 0) {
                    refreshViewHelperView();
                }
                // On the whole-document path the presenter's root container view is attached
                // directly.
                attachView((View) presenter.getRootContainer().getPrimaryView());
                break;
            case 100:
                presenter = null;
                releaseLoadSemaphore();

                final Activity activity = getHostActivity();
                if (activity != null) {
                    Commander.setHostEnabled(activity, true);
                    Commander.hideOverlay(activity);
                }
                break;
        }
    }

    private ReportState findFirstPage(DocumentSettings data) {
        ReportState result = null;
        if (data != null) {
            // Only the section of the current layout is searched. For example, if its first
            // section holds no report and its second does, the first report of the second section
            // is returned.
            ContainerNode root = data.getData().findSection(data.getCurrentLayoutKey());
            for (int i = 0; i < root.getSections().size(); i++) {
                final ContentNode node = root.getSections().get(i);
                result = findPageInGroup(node);
                if (result != null) {
                    break;
                }
            }
        }
        return result;
    }

    public void setSession(PageDataController session) {
        this.session = session;
        setController((Commander) session);
    }

    private RectF computeBounds(ViewController viewer) {
        RectF frame = new RectF();
        FragmentActivity activity = getActivity();
        int height = ScreenUtils.getScreenHeight(activity, true);
        // Left and top stay 0, so the rectangle starts at the origin.
        frame.right = StyleUtils.pxToDpScaled(ScreenUtils.getScreenWidth(activity), viewer);
        frame.bottom = StyleUtils.pxToDpScaled(height, viewer);
        return frame;
    }

    /**
     * Searches depth-first in child order, finishing a container before its later siblings, so
     * children [container holding report R1, report R2] give R1.
     */
    private ReportState findPageInGroup(NodeContainer group) {
        if (group == null || group.getChildren() == null)
            return null;
        for (int i = 0; i < group.getChildren().size(); i++) {
            BaseNode node = group.getChildren().get(i);
            if (node instanceof ReportState) {
                return (ReportState) node;
            } else {
                if (node instanceof NodeContainer) {
                    ReportState result = findPageInGroup((NodeContainer) node);
                    if (result != null) {
                        return result;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Seeds the orientation so the first configuration change is compared with the value at
        // attach time.
        orientation = activity.getResources().getConfiguration().orientation;
    }

    @Override
    public void onRequestStart(BaseRequestTask request) {
        // Uses getHostActivity so the overlay still appears while the fragment is detached.
        final Activity activity = getHostActivity();
        if (activity != null) {
            // Commands stay disabled until phase 100 of rendering calls setHostEnabled(activity, true).
            Commander.setHostEnabled(activity, false);
            Commander.showOverlay(activity, Commander.DisableType.EnumDisableTypeExecuteDocument);
        }
    }

    @Override
    public void onRequestSucceeded(BaseRequestTask request, Object result) {
        final Activity activity = getActivity();
        if (activity != null) {
            // runOnUiThread keeps the rebuild on the main thread whichever thread delivers the
            // callback; nothing is rebuilt once the fragment has no activity.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    rebuildView();
                }
            });
        }
    }

    @Override
    public void onRequestFailed(BaseRequestTask request, final InfrastructureException error) {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Shows the message carried by the exception; getActivity is read again when
                    // the runnable runs.
                    ErrorDialogs.showErrorDialog(getActivity(), error.errorMessage, null);
                }
            });
        }
    }

    @Override
    public void onRequestEnd(BaseRequestTask request) {
        //Do nothing here
    }

    @Override
    public void onRequestProgress(BaseRequestTask request, long soFar, long total) {
        final Activity activity = getHostActivity();
        if (activity != null) {
            // Percent done, computed in long before narrowing to int: 512 of 2048 gives 25, and a
            // total of 0 throws ArithmeticException.
            int value = (int) (soFar * 100 / total);
            Commander.updateOverlayProgress(activity, value);
        }
    }
}
