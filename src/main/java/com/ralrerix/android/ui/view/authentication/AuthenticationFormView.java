/*
 * Builds the configurable login form. bind stores the listener and calls populate, which inflates
 * the layout, styles the logo, title, header, error text, buttons, footer and forgot-password link
 * from the configuration map, and adds one row per parameter to parametersView. The parameter
 * count and screen size then fix the scroll view's or the table's height. OK reads the rows'
 * values through getAuthenticationParameters and passes them to onSubmit, while cancel and a back
 * release call onCancel. Text rows report keyboard state into keyboardShown, so back closes the
 * keyboard before it cancels.
 */
package com.ralrerix.android.ui.view.authentication;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.AuthConfig;
import com.ralrerix.android.resources.DimenRes;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.ViewIds;

import java.util.Map;

public class AuthenticationFormView extends AuthenticationFormBase
{

	/**
	 * Set only by populate, so the parameter getter and setter need bind to have run first.
	 */
	AuthenticationParametersView parametersView;

	/**
	 * Last state reported by the text rows: true on focus, and false on focus loss, Done or back.
	 */
	boolean keyboardShown;

	public AuthenticationFormView(Context context) { super(context); }

    /**
     * True only on a phone under 540 dp tall with three or more parameters; for example, 1280 px
     * at density 2.0 is 640 dp, so that screen is not short.
     */
    private boolean isShortScreenWithItems(Object[] parameters) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();

        // Non-tablet screens lower than 540dp
        return     !MstrApplication.getInstance().isTablet()
                && (((float)displayMetrics.heightPixels / displayMetrics.density) < 540f)

                //has more than 2 items
                && parameters.length > 2 ;
    }

    // Tablets with exactly four parameters
    private boolean hasExactlyFourItems(Object[] parameters) {
        return parameters.length == 4 && MstrApplication.getInstance().isTablet();
    }
    
    private boolean hasMoreThanFourItems(Object[] parameters) {
        return parameters.length > 4;
    }

    /**
     * The row passes each focus change, Done action and back press as a shown or hidden flag,
     * which the back-key check uses.
     */
    public void registerKeyboardListener(TextParameterRow row) {
		row.setOnKeyboardStatusListener(new TextParameterRow.OnKeyboardStatusListener() {
			
			@Override
			public void onKeyboardStatusChanged(View view, boolean shown) {
				keyboardShown = shown;
			}
		});
	}
    
    /**
     * The check runs before super passes the event down to the focused field. While a field's
     * keyboard is up, the first back release only closes it and the field reports it hidden; a
     * later release cancels.
     */
    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
    
    	if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
    		if(this.listener != null && !this.keyboardShown) {
    			this.listener.onCancel(this);
    		}
    	}
    	
    	return super.dispatchKeyEventPreIme(event);
    }
    
	@Override
	public Map<String, Object> getAuthenticationParameters() {
		return parametersView.getAuthenticationParametersSelections();
	}

	public AuthenticationParametersView getParametersView() {
		return parametersView;
	}

	@Override
	public void setAuthenticationParameters(Map<String, Object> selections) {
		parametersView.setAuthenticationParametersSelections(selections);
	}

	/**
	 * Colour and font name come from the given section map, and the font is looked up by family
	 * name in normal style.
	 */
	public void applyTextStyle(TextView view, Map data) {
		int color = AuthConfig.getFontColor(data);
		String font = AuthConfig.getFontName(data);

		view.setTextColor(color);
		view.setTypeface(Typeface.create(font, Typeface.NORMAL));
	}

	public void populate(Map<String, Object> metadata) {
		final AuthenticationFormView formView = this;
		// Every AuthConfig lookup below reads this section; the top-level map supplies only name,
		// errorMessage and configuration.
		final Map<String, Object> configuration = (Map) metadata.get("configuration");

        LayoutInflater.from(this.getContext()).inflate(LayoutRes.authentication_view, this);

        ImageView logo = (ImageView) this.findViewById(ViewIds.logo_view);
        int logoImage = AuthConfig.getDrawableId(AuthConfig.getIconImage(configuration));
		logo.setImageResource(logoImage);

		View customView = this.findViewById(ViewIds.custom_authentication_view);
		customView.setBackgroundColor(AuthConfig.getBackgroundColor(configuration));

		String name = (String) metadata.get("name");
		if (name != null) {
			TextView title = (TextView) this.findViewById(ViewIds.title_text);
			title.setText(name);
			applyTextStyle(title, AuthConfig.getTitleSection(configuration));
		}

		TextView info = (TextView) this.findViewById(ViewIds.header_text);
		info.setText(AuthConfig.getHeaderText(configuration));
		applyTextStyle(info, AuthConfig.getHeader(configuration));

		TextView msg = (TextView) this.findViewById(ViewIds.error_message);
		msg.setText((String) metadata.get("errorMessage"));

		// Rows go into this table in configuration order, and its key map is built on the first
		// submit or set call.
		this.parametersView = (AuthenticationParametersView) this.findViewById(ViewIds.custom_login);
		Object[] parameters = AuthConfig.getAuthenticationParameters(configuration);
		for (Object parameterItem : parameters) {
			// Entries that are not maps are skipped, but they still count in the length used by
			// the height rules below.
			if (!(parameterItem instanceof Map))
				continue;

			Map parameter = (Map) parameterItem;

			AuthenticationParameterRow row = null;
			int type = AuthConfig.getType(parameter);

			// Type 0 is a plain text row, 1 a masked text row and 2 a dropdown; any other type
			// leaves row null and adds nothing. The password row extends the text row, so the cast
			// holds.
			switch (type) {
			case 0:
				row = new TextParameterRow(this.getContext());
				registerKeyboardListener((TextParameterRow) row);
				break;
			case 1:
				row = new PasswordParameterRow(this.getContext());
				registerKeyboardListener((TextParameterRow) row);
				break;
			case 2:
				row = new DropdownParameterRow(this.getContext());
				break;
			}

			if (row != null) {
				row.bind(parameter);
				parametersView.addView(row);
			}

		} //end for



        // Any device with five or more parameters fixes the scroll view at the maximum height,
        // rounded to whole pixels: 300.6 px becomes 301.
        if (hasMoreThanFourItems(parameters))
        {
            ScrollView scrollView = (ScrollView) findViewById(ViewIds.scroll_view);
            final float scale = getContext().getResources().getDimension(DimenRes.authentication_parameters_max_height);
            int scrollViewMaxHeight = (int) (scale + 0.5f);
            scrollView.getLayoutParams().height = scrollViewMaxHeight;
        }

        // Tablets with exactly four parameters size the parameter table itself, not the scroll
        // view, to that same height.
        if (hasExactlyFourItems(parameters) ) {
            Resources resx = getContext().getResources();
            final float scale = resx.getDimension(DimenRes.authentication_parameters_max_height);
            int mstrPadding = (int) (scale + 0.5f);
            parametersView.getLayoutParams().height = mstrPadding;
        }

        //This has to take place after the current scroller height attempts.
	    if (isShortScreenWithItems(parameters)) {
            //Set max scroll height
            {
                Resources resx = getContext().getResources();
                float mstrParameterHeight = resx.getDimension(DimenRes.authentication_parameters_item_height);
                float mstrParameterTopPadding = resx.getDimension(DimenRes.authentication_parameters_top_padding);
                float mstrParameterBottomPadding = resx.getDimension(DimenRes.authentication_parameters_bottom_padding);

                // Two and a half rows plus both paddings, rounded by the added 0.5: a 48 px item
                // with 8 px paddings gives 120 + 16 + 0.5 = 136.5, so 136 px. On a short phone
                // with five items, this overwrites the height set above.
                double maxSize = mstrParameterHeight * 2.5 + mstrParameterTopPadding + mstrParameterBottomPadding + 0.5;

                ScrollView scrollView = (ScrollView) findViewById(ViewIds.scroll_view);
                scrollView.getLayoutParams().height = (int) maxSize;
            }
		}


		// The click handler reads the listener when clicked; with no listener the click does
		// nothing.
		Button loginButton = (Button) this.findViewById(ViewIds.ok_button);
		loginButton.setText(AuthConfig.getLoginButtonTitle(configuration));
		applyTextStyle(loginButton, AuthConfig.getLoginButton(configuration));
		loginButton.setEnabled(true);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener == null)
					return;

				Map<String, Object> selections = getAuthenticationParameters();
				listener.onSubmit(formView, selections);
			}
		});

		Button cancelButton = (Button) this.findViewById(ViewIds.cancel_button);
		cancelButton.setText(AuthConfig.getCancelButtonTitle(configuration));
		applyTextStyle(cancelButton, AuthConfig.getCancelButton(configuration));
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener == null)
                {
                    return;
                }

				listener.onCancel(formView);
			}
		});

		TextView footerText = (TextView) this.findViewById(ViewIds.footer_text);
		footerText.setText(AuthConfig.getFooterText(configuration));
		applyTextStyle(footerText, AuthConfig.getFooter(configuration));

		TextView forgotPassword = (TextView) this.findViewById(ViewIds.forget_password);
		// The forgot-password text is styled and filled only when its section differs from the
		// empty map.
		if (!AuthConfig.getForgetPassword(configuration).equals(AuthConfig.EMPTY_MAP))
		{
			applyTextStyle(forgotPassword, AuthConfig.getForgetPassword(configuration));
			forgotPassword.setLinkTextColor(AuthConfig.getForgetPasswordFontColor(configuration));
			Spanned forgotPasswordHtml = Html.fromHtml(AuthConfig.getForgetPasswordText(configuration));
			forgotPassword.setText(forgotPasswordHtml);
			// Linkify runs after the HTML text is set, only when the HTML has no links of its own,
			// and adds links found in the plain text. The movement method makes the links respond
			// to taps.
			if (forgotPasswordHtml.getSpans(0, forgotPasswordHtml.length(), URLSpan.class).length == 0)
				Linkify.addLinks(forgotPassword, Linkify.ALL);
			forgotPassword.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}
	
	/**
	 * Stores the listener read by both buttons and the back key, then builds the view from the
	 * metadata.
	 */
	@Override
    public void bind(Map<String, Object> metadata, AuthenticationFormListener formListener) {
		listener = formListener;
		populate(metadata);
	}

}
