package com.ralrerix.android.cache;

import com.ralrerix.android.filter.model.BaseNode;
import com.ralrerix.android.ui.controller.SectionViewerController;
import com.ralrerix.android.ui.controller.ViewerControllerKind;

/**
 * All four hooks return the SectionViewerController decision unchanged. Pages under a
 * PageDataController therefore render, lay out, show children and refresh exactly as the
 * superclass decides.
 */
public class PageEventController extends SectionViewerController {
    public PageEventController(PageDataController parent) {
        super(parent);
    }

    @Override
    protected boolean shouldRenderNode(ViewerControllerKind controllerKind, BaseNode sender) {
        return super.shouldRenderNode(controllerKind, sender);
    }

    @Override
    protected boolean isLayoutAllowed(ViewerControllerKind controllerKind, BaseNode sender) {
        return super.isLayoutAllowed(controllerKind, sender);
    }

    @Override
    protected boolean isNodeRenderAllowed(ViewerControllerKind controllerKind, BaseNode sender) {
        return super.isNodeRenderAllowed(controllerKind, sender);
    }

    @Override
    protected boolean isNodeAllowed(ViewerControllerKind controllerKind, BaseNode sender) {
        return super.isNodeAllowed(controllerKind, sender);
    }
}
