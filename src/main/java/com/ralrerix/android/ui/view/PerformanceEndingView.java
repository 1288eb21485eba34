/*
 * On every draw, adds a finished DRAWING record to the shared PerformanceMonitor. Once
 * setEndPD(true) has been called, the next draw also stops the monitor, clears the request so the
 * stop happens only once, and changes the content description to mark that it is done.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import com.ralrerix.android.ui.PerformanceMonitor;

public class PerformanceEndingView extends View
{
    boolean endRequested = false;

    public PerformanceEndingView(Context context)
    {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        PerformanceMonitor monitor = PerformanceMonitor.getInstance();
        monitor.addFinishedRecord(PerformanceMonitor.RecordType.DRAWING, null);
        if (endRequested)
        {
            // force a stop
            monitor.stop();
            endRequested = false;
            this.setContentDescription("PerformanceEndingViewDone!");
        }
    }

    public void setEndPD(boolean isEnd)
    {
        endRequested = isEnd;
    }

}
