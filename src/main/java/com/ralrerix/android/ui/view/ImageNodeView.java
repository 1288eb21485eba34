/*
 * An ImageView that meets the Clearable contract with an empty clearState, since it keeps no state
 * to reset.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.widget.ImageView;

public class ImageNodeView extends ImageView implements Clearable
{
	public ImageNodeView(Context context)
	{
		super(context);
	}

	@Override
	public void clearState()
	{
	}
}
