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
    protected boolean shouldRender(ViewerControllerKind controllerKind, BaseNode sender) {
        return super.shouldRender(controllerKind, sender);
    }

    @Override
    protected boolean shouldLayout(ViewerControllerKind controllerKind, BaseNode sender) {
        return super.shouldLayout(controllerKind, sender);
    }

    @Override
    protected boolean shouldShowChildren(ViewerControllerKind controllerKind, BaseNode sender) {
        return super.shouldShowChildren(controllerKind, sender);
    }

    @Override
    protected boolean shouldRefresh(ViewerControllerKind controllerKind, BaseNode sender) {
        return super.shouldRefresh(controllerKind, sender);
    }
}
