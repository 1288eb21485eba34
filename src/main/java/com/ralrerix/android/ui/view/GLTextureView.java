/*
 * A TextureView whose surface lifecycle callbacks go to a RenderSurfaceListener that wraps the
 * same controller, so surface availability and resizing drive the controller's graph rendering.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.view.TextureView;

import com.ralrerix.android.ui.controller.GraphViewController;

public class GLTextureView extends TextureView
{
	protected GraphViewController renderer;

	public GLTextureView(Context context, GraphViewController controller)
	{
		super(context);
		renderer = controller;
		setSurfaceTextureListener(new RenderSurfaceListener(renderer));
		setContentDescription("GLTextureViewer");
	}
}
