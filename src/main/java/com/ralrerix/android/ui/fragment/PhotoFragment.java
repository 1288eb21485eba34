/*
 * Shows one full-screen image with its description, and finishes the hosting activity when the
 * image or its background is tapped. The path and description come from the arguments that
 * newInstance sets. The image is taken from the bundled images when one exists at that path.
 * Otherwise it is requested from the render manager when that is enabled, or loaded by
 * ImageLoader2. The loader downscales to the screen size and drives the progress bar.
 */
package com.ralrerix.android.ui.fragment;

import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ralrerix.android.R;
import com.ralrerix.android.infrastructure.ImageLoader2;
import com.ralrerix.android.infrastructure.ImageResource;
import com.ralrerix.android.infrastructure.RenderManager;
import com.ralrerix.android.ui.view.multimedia.ImageViewLoader;
import com.ralrerix.android.utils.FileUtils;

public class PhotoFragment extends Fragment implements View.OnClickListener
{
	public static PhotoFragment newInstance(String path, String desc)
	{
		PhotoFragment frag = new PhotoFragment();
		Bundle args = new Bundle();
		args.putString("path", path);
		args.putString("description", desc);
		frag.setArguments(args);
		return frag;
	}

    /**
     * Returns the display size in pixels, used as the bounds the loader downscales to.
     */
    private Point getScreenSize()
	{
		Point size = new Point();
		getActivity().getWindowManager().getDefaultDisplay().getSize(size);
		return size;
	}

	@Override
	public void onClick(View view)
	{
		if (getActivity() != null)
		{
			getActivity().finish();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View frag = inflater.inflate(R.layout.photo_viewer_item, container, false);
		ImageView iv = (ImageView) frag.findViewById(R.id.image);
		iv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		frag.setOnClickListener(this);
		iv.setOnClickListener(this);
		TextView tv = (TextView) frag.findViewById(R.id.desc);
		tv.setText(getArguments().getString("description"));

		Point size = getScreenSize();
		ImageViewLoader loader = new ImageViewLoader(iv, getActivity(), size.x, size.y);
		loader.setDownscale(true);
		loader.setProgressBar((ProgressBar) frag.findViewById(R.id.progress_bar));
		Drawable localBitmap = FileUtils.loadSdkBundleImage(getArguments().getString("path"));
		if (localBitmap != null)
		{
			// Treats the bundled drawable as a BitmapDrawable; the cast throws for any other
			// drawable type.
			loader.showBitmap(((BitmapDrawable) localBitmap).getBitmap());
		}
		else
		{
			if (RenderManager.enabled)
			{
				ImageResource ir = new ImageResource(getArguments().getString("path"), null);
				RenderManager.getInstance().requestRender(ir, loader);
			}
			else
			{
				new ImageLoader2(getArguments().getString("path"), loader).startLoad();
			}
		}
		return frag;
	}
}
