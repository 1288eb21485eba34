/*
 * Passes TextureView surface events to GraphViewController. On availability, if the controller is
 * interactive, it clears that flag and calls release on loadSemaphore. Otherwise, and on every
 * resize, it marks the controller uninitialized and calls doGraphUpdate. Because
 * onSurfaceTextureDestroyed returns false, TextureView leaves releasing the SurfaceTexture to the
 * application.
 */
package com.ralrerix.android.ui.view;

import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.TextureView;

import com.ralrerix.android.ui.controller.GraphViewController;

public class RenderSurfaceListener implements TextureView.SurfaceTextureListener
{
	protected GraphViewController renderController;

	public RenderSurfaceListener(GraphViewController controller)
	{
		renderController = controller;
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height)
	{
		Log.d("GraphPerformanceTest", "onSurfaceTextureAvailable");
		// The updating flag is set before either branch runs, so it is on whether the first render
		// is released or a redraw is started.
		renderController.setGraphUpdating(true);
		if (renderController.isInteractive())
		{
			renderController.setInteractive(false);
			renderController.loadSemaphore.release();
		}
		else
		{
			Log.d("GraphPerformanceTest", "Not for initial rendering");
			renderController.setInitialized(false);
			renderController.doGraphUpdate();
		}
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture st, int width, int height)
	{
		Log.d("GraphPerformanceTest", "onSurfaceTextureSizeChanged");
		renderController.setGraphUpdating(true);
		renderController.setInitialized(false);
		renderController.doGraphUpdate();
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture st)
	{
		return false;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture st)
	{
	}
}
