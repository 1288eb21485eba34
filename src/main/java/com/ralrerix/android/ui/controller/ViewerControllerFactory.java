/*
 * Maps a ViewerControllerKind to a new controller instance and records the kind on it with
 * setType; each matched kind gets its own concrete class, and kinds with no case give null. Only
 * the default kind builds its view at once, through onPause, and only when called on the main
 * thread, since Looper.myLooper equals the main looper only there. On any other thread that view
 * is left for a later onPause, such as the one ensureViews makes when a controller has no primary
 * view.
 */
package com.ralrerix.android.ui.controller;

import android.os.Looper;

import com.ralrerix.android.filter.model.BaseNode;

public class ViewerControllerFactory {
    public static ViewController createController(ViewerControllerKind inKind, Commander commander, BaseNode inModel) {
        ViewController result = null;
        switch (inKind) {
            case ViewerControllerLayoutType:
                result = new CacheManagedController(commander, inModel);
                break;
            case ViewerControllerRootViewerContainerType:
                result = new DocumentViewerController(commander, inModel);
                break;
            case ViewerControllerSectionType:
                result = new FlowLayoutController(commander, inModel);
                break;
            case ViewerControllerSubSectionType:
                result = new ReportSectionController(commander, inModel);
                break;
            case ViewerControllerPanelType:
                result = new XmlLayoutController(commander, inModel);
                break;
            case ViewerControllerPanelStackType:
                result = new PanelStackController(commander, inModel);
                break;
            case ViewerControllerTemplateType:
                result = new VisualizationController(commander, inModel);
                break;
            case ViewerControllerLayoutContainerType:
                result = new LayoutController(commander, inModel);
                break;
            case ViewerControllerInfoWindowType:
                result = new InfoWindowViewerController(commander, inModel);
                break;
            case ViewerControllerSelectorType:
                result = new SelectorController(commander, inModel);
                break;
            case ViewerControllerFieldGroupType:
                result = new SectionLayoutController(commander, inModel);
                break;
            case ViewerControllerGroupByType:
                result = new GroupbyController(commander, inModel);
                break;
            case ViewerControllerDefaultType:
                // Reachable here because the constructor is package-private and the factory shares
                // its package.
                result = new DefaultViewerController(commander, inModel);
                // create the view right away when on the main thread
                if (Looper.getMainLooper() == Looper.myLooper()) {
                    result.onPause();
                }
                break;
            default:
                break;
        }

        if (result != null) {
            // Skipped for unmatched kinds, so callers must handle a null result.
            result.setType(inKind);
        }
        return result;
    }
}
