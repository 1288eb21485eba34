/*
 * Binds prompt choices, either Element2 objects or plain strings, into checkable rows; the list
 * contents and acceptance state come from the SearchListAdapter base. getView inflates or reuses a
 * row and derives the display name. bindItemView then sets the background, text, checked state and
 * check icon. When isUsingAllItems is true, it also bolds matches of the TextProvider's current
 * text. Single and multiple selection show different icons. Icon colours and row enabling follow
 * whether the network is reachable, and string rows get extra side padding.
 */
package com.ralrerix.android.ui.adapter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.dossier.ui.view.IconFontTextView;
import com.ralrerix.android.document.Element2;
import com.ralrerix.android.resources.ColorRes;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.controller.ItemList;
import com.ralrerix.android.utils.StyleUtils;

public class PromptItemAdapter extends SearchListAdapter {
	/**
	 * Chooses between the checkbox icon and the single check mark; it is read on each bind, so a
	 * change shows only when rows are bound again.
	 */
	boolean multiSelect;
	/**
	 * When true, items are cast to String, otherwise to Element2.
	 */
	boolean stringItems = false;
	TextProvider textProvider;
	Context context;

	public PromptItemAdapter(Context context, ItemList<?> list, boolean multi, boolean stringItems) {
		super((Activity) context, list);
		this.context = context;
		multiSelect = multi;
		this.stringItems = stringItems;
	}

	public void setMultiSelect(boolean multi) {
		multiSelect = multi;
	}

	/**
	 * @param textProvider the textProvider to set
	 */
	public void setTextProvider(TextProvider textProvider) {
		this.textProvider = textProvider;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	protected Drawable createItemBackground() {
		int rippleColor = context.getResources().getColor(ColorRes.detail_filter_panel_pressed_background_color);

		StateListDrawable backgroundDrawable = new StateListDrawable();
		ColorDrawable colorDrawable = new ColorDrawable(rippleColor);
		ColorDrawable transparentDrawable = new ColorDrawable(Color.TRANSPARENT);
		backgroundDrawable.addState(new int[] { android.R.attr.state_checked }, colorDrawable);
		backgroundDrawable.addState(new int[] { android.R.attr.state_pressed }, colorDrawable);
		backgroundDrawable.addState(new int[] { android.R.attr.state_selected }, colorDrawable);
		backgroundDrawable.addState(new int[] {}, transparentDrawable);

		// Lollipop and later get a ripple in the pressed colour over a transparent layer with no
		// mask. Older versions use the state list, where the empty state set is added last: a
		// StateListDrawable picks the first matching entry, and an empty set matches every state.
		return ScreenUtils.isLollipopOrLater() ? new RippleDrawable(ColorStateList.valueOf(rippleColor), transparentDrawable, null) : backgroundDrawable;
	}

	@Override
	public int getCount() {
		return super.getCount();
	}

	@Override
	public Object getItem(int pos) {
		return super.getItem(pos);
	}

	@Override
	public View getView(int position, View itemView, ViewGroup parent) {
		if (itemView == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			itemView = vi.inflate(LayoutRes.prompt_sub_panel_element_item, parent, false);
		}

		boolean isElementAccepted = isItemAccepted(position);
		// A null item shows as an empty name, which then hides the check icon layout.
		String elementName = ((getItem(position) == null) ? "" : (!stringItems) ? ((Element2) getItem(position)).getName() : (String) getItem(position));
		bindItemView(itemView, elementName, isElementAccepted);
		applyItemPadding(itemView);

		return itemView;
	}

	@Override
	public boolean isEnabled(int position) {
		// Every row is disabled while the network is unreachable, whatever its position.
		return MstrApplication.getInstance().isNetworkReachable();
	}

	private void applyItemPadding(View itemView) {
		// Only string rows get 32dp left and right padding, converted to pixels through the
		// context; the row's top and bottom padding are kept.
		if (stringItems) {
			float dpLeftRightPadding = 32.0F;
			int leftPaddingPx = StyleUtils.roundDpToPx(dpLeftRightPadding, context);
			int rightPaddingPx = StyleUtils.roundDpToPx(dpLeftRightPadding, context);
			itemView.setPadding(leftPaddingPx, itemView.getPaddingTop(), rightPaddingPx, itemView.getPaddingBottom());
		}
	}

	private void updateCheckIcon(View itemView, boolean elementAccepted, boolean noData) {
		View iconLayout = itemView.findViewById(ViewIds.prompt_ae_panel_item_check_icon_layout);
		// A recycled row may have had this layout hidden, so it is made visible again whenever
		// there is a name.
		iconLayout.setVisibility(noData ? View.GONE : View.VISIBLE);
		if (noData) {
			return;
		}

		boolean networkReachable = MstrApplication.getInstance().isNetworkReachable();

		// Both icons get their visibility on every bind, so a recycled row shows the right one
		// after multiSelect changes.
		if (multiSelect) {
			itemView.findViewById(ViewIds.prompt_ae_panel_multiple_check).setVisibility(View.VISIBLE);
			itemView.findViewById(ViewIds.prompt_ae_panel_single_check).setVisibility(View.GONE);
			IconFontTextView icon = (IconFontTextView) itemView.findViewById(ViewIds.prompt_ae_panel_multiple_check);

			icon.setText(context.getResources().getString(elementAccepted ? StringResourceIds.checkbox_checked_icon : StringResourceIds.checkbox_unchecked_icon));

			// Offline, the checkbox takes the hint colour whatever its state; online, an accepted
			// item takes the primary theme colour and any other the unselected colour.
			icon.setTextColor(context.getResources().getColor(
					networkReachable ? elementAccepted ? ColorRes.color_primary_theme : ColorRes.library_checkbox_unSelected_color : ColorRes.color_hint));
		} else {
			itemView.findViewById(ViewIds.prompt_ae_panel_single_check).setVisibility(View.VISIBLE);
			itemView.findViewById(ViewIds.prompt_ae_panel_multiple_check).setVisibility(View.GONE);
			IconFontTextView icon = (IconFontTextView) itemView.findViewById(ViewIds.prompt_ae_panel_single_check);

			icon.setText(context.getResources().getString(StringResourceIds.check_icon_text));

			// INVISIBLE keeps the mark's space on rows that are not accepted, and the colour is
			// set only when the mark shows.
			icon.setVisibility(elementAccepted ? View.VISIBLE : View.INVISIBLE);

			if (icon.getVisibility() == View.VISIBLE) {
				icon.setTextColor(context.getResources().getColor(networkReachable ? ColorRes.menu_icon_text_color_normal : ColorRes.color_hint));
			}
		}
	}

	protected void bindItemView(View itemView, String elementName, boolean isElementAccepted) {
		itemView.setBackground(createItemBackground());
		CheckedTextView itemTextView = (CheckedTextView) itemView.findViewById(ViewIds.prompt_ae_panel_item_text);
		itemTextView.setText(elementName);
		itemTextView.setChecked(isElementAccepted);
		updateCheckIcon(itemView, isElementAccepted, TextUtils.isEmpty(elementName));

		if (isUsingAllItems()) {
			// This replaces the plain text just set with a copy carrying bold spans.
			highlightMatches(itemTextView, elementName);
		}
	}

	/**
	 * Bolds every case-insensitive occurrence of the provider's current text.
	 */
	private void highlightMatches(TextView textView, String entry) {
		// Without a provider, the plain text set by bindItemView stays.
		if (textProvider == null) {
			return;
		}

		SpannableStringBuilder spanText = new SpannableStringBuilder(entry);
		String currentText = textProvider.getCurrentText();

		// Each new search starts at the end of the previous match, so matches never overlap. For
		// the entry "Banana" and the text "an", the search finds 1 and then 3, bolding 1 to 3 and
		// 3 to 5; the next search, from 5, returns -1.
		if (currentText != null && !currentText.equals("")) {
			int start = entry.toLowerCase().indexOf(currentText.toLowerCase());
			while (start != -1) {
				int end = start + currentText.length();

				spanText.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				start = entry.toLowerCase().indexOf(currentText.toLowerCase(), end);
			}
		}
		textView.setText(spanText);
	}

	/**
	 * Supplies the text whose occurrences highlightMatches bolds; null or empty text bolds
	 * nothing.
	 */
	public interface TextProvider {
		public String getCurrentText();
	}

}
