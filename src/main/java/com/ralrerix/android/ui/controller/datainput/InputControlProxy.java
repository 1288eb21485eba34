/*
 * Stands in as the DataInputHost of one InputControl at a time, keeping the control's previous
 * host as a delegate that most calls are forwarded to. setTask swaps the control's inputData to
 * this proxy. beginRequest then shows the control and starts an InputHandler, and endRequest
 * finishes it with onEnter. detachController writes the displayed value back and gives the control
 * its old host again. Instances are shared through a static cache keyed by render style and scope,
 * and render styles 1 to 3 get subclasses.
 */
package com.ralrerix.android.ui.controller.datainput;

import android.graphics.Rect;

import com.ralrerix.android.ui.controller.Commander;

import java.util.HashMap;

import org.json.JSONArray;

public class InputControlProxy implements DataInputHost {

    /**
     * Created on the first getInstance call and shared by every caller; entries are only ever
     * added, so a cached proxy keeps its task and delegate between uses.
     */
    private static HashMap<String, InputControlProxy> instanceCache;
    
    /**
     * The host the current task had before setTask replaced it; the forwarding methods dereference
     * it, so they may only be called while a task is set.
     */
    private DataInputHost delegate;
    private InputControl currentTask;
    private InputHandler currentRequest;
    
    public static InputControlProxy getInstance(int renderStyle) {
        return getInstance(renderStyle, null);
    }
    
    public static InputControlProxy getInstance(int renderStyle, String scopeId) {
        if(instanceCache == null)
            instanceCache = new HashMap<String, InputControlProxy>();
        
        InputControlProxy proxy;
        
        // The key is style and scope joined by a colon, and string concatenation turns a null
        // scope into the text null, so getInstance(2) and getInstance(2, null) share the proxy
        // stored under 2:null.
        String key = String.valueOf(renderStyle);
        key += ":" + scopeId;
        
        if ((proxy = instanceCache.get(key)) == null) {
            // Only a cache miss builds a proxy; any style other than 1, 2 or 3, such as 7, gets a
            // plain proxy stored under its own key.
            switch (renderStyle) {
                case 0:
                    proxy = new InputControlProxy();
                    break;
                case 1:
                    proxy = new TextInputController();
                    break;
                case 2:
                    proxy = new NumberInputController();
                    break;
                case 3:
                    proxy = new TextDisplayController();
                    break;
                default:
                    proxy = new InputControlProxy();
                    break;
            }
            instanceCache.put(key, proxy);
        }
        
        return proxy;
    }
    
    public DataInputHost getDelegate() {
        return delegate;
    }

    public void setDelegate(DataInputHost delegate) {
        this.delegate = delegate;
    }

    /**
     * Does nothing without a task. Otherwise it marks the control visible and lets the delegate
     * attach it, which passes the check in attachController because the control is the current
     * task. It then replaces any earlier request with a fresh InputHandler and refreshes it.
     */
    public void beginRequest(boolean retainCurrent) {

        if(currentTask == null)
            return;
        
        currentTask.onVisibilityChanged(true);
        
        attachController(currentTask);
        
        currentTask.getNativeRenderStyle();
        currentRequest = InputHandler.create(currentTask, this);
        
        currentRequest.refresh();
    }
    
    /**
     * Completes the open request through onEnter and drops it, so a second call without a new
     * beginRequest does not reach onEnter again.
     */
    public void endRequest(boolean save) {
        if(currentTask == null)
            return;
        
        currentTask.getNativeRenderStyle();
        
        if(currentRequest != null) {
            currentRequest.onEnter();
            
            currentRequest = null;
        }
    }
    
    @Override
    public InputControl getEditableController() {
        return currentTask;
    }

    @Override
    public void onEditorDismissed() {
        // The dialog is gone: its request is over and the control is no longer shown in it.
        currentRequest = null;
        if (currentTask != null) {
            currentTask.onVisibilityChanged(false);
        }
    }

    public InputHandler getCurrentRequest() {
        return currentRequest;
    }

    /**
     * Setting the same task again does nothing. When switching, an active previous task has its
     * request ended first. The new control's inputData is saved as the delegate before it is
     * overwritten with this proxy; reversing those two steps would make the proxy delegate to
     * itself.
     */
    public void setTask(InputControl task) {
        if(currentTask != task) {
            if(currentTask != null && currentTask.isActive())
                endRequest(false);
            currentTask = task;
            
            if(currentTask != null) {
                delegate = currentTask.inputData;
                currentTask.inputData = this;
            } else {
                delegate = null;
            }
            
        }
    }
    
    @Override
    public void attachController(InputControl controller) {
        // Calls for any control other than the current task are ignored.
        if(currentTask != controller)
            return;
        
        delegate.attachController(controller);
    }

    @Override
    public void detachController(InputControl controller) {
        if(currentTask != controller)
            return;
        
        if(currentRequest != null) {
            currentRequest = null;
        }
        
        // The displayed value goes through setValue to the delegate while it is still set, and the
        // control gets its original host back before setTask(null) clears the delegate; this order
        // keeps both steps from reaching a null delegate.
        if(controller.getDisplayValue() != null)
            setValue(controller.getDisplayValue());
        
        delegate.detachController(controller);
        controller.inputData = delegate;
        
        setTask(null);
        setDelegate(null);
    }

    @Override
    public int getDataType() {
        return delegate.getDataType();
    }

    @Override
    public String getValue() {
        return delegate.getValue();
    }

    @Override
    public void setValue(String newValue) {
        delegate.setValue(newValue);
    }

    @Override
    public void clearValue() {
        delegate.clearValue();
    }

    @Override
    public String getRawValue() {
        return delegate.getRawValue();
    }

    @Override
    public Rect getBoundsFor(InputControl controller) {
        return delegate.getBoundsFor(controller);
    }

    @Override
    public Rect getBoundsAt(int location, int reason) {
        return null;
    }

    @Override
    public void setRawValue(String rawValue) {
        delegate.setRawValue(rawValue);
    }

    @Override
    public Commander getCommander() {
        return delegate.getCommander();
    }

    @Override
    public String getPlaceholder() {
        return delegate.getPlaceholder();
    }

    @Override
    public boolean isEditing() {
        return delegate.isEditing();
    }

    @Override
    public boolean isModified() {
        return delegate.isModified();
    }
    
    @Override
    public int getDataInputControlRenderStyle() {
        return delegate.getDataInputControlRenderStyle();
    }

	@Override
	public String getFormatString() {
		return null;
	}
	
	@Override
	public int getHorizontalAlignment()
	{
	    return delegate.getHorizontalAlignment();
	}

	@Override
	public float getScaleRatio() {
		return delegate.getScaleRatio();
	}

	@Override
	public float getFontSize() {
		return 0;
	}

	@Override
	public JSONArray getJsonData(String identifier) {
		return null;
	}

	@Override
	public boolean isValid() {
		return false;
	}
}
