/*
 * A LinearLayout whose measured width and height can be capped at fixed pixel values. onMeasure
 * replaces the size in the incoming measure spec with the stored value and keeps the spec's mode.
 * For example, an AT_MOST 800 height spec with a maxHeight of 300 becomes AT_MOST 300, while a
 * value of 0 or less leaves the spec unchanged. The setters only store the value, so the change
 * applies on the next measure pass.
 */
package com.ralrerix.android.dossier.search.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

class HeightSpecifiedLinearLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {
  private var maxWidth = 0
  private var maxHeight = 0
  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    val modifiedHeightMeasureSpec = if (maxHeight > 0) MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.getMode(heightMeasureSpec)) else heightMeasureSpec
    val modifiedWidthMeasureSpec = if (maxWidth > 0) MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.getMode(widthMeasureSpec)) else widthMeasureSpec
    super.onMeasure(modifiedWidthMeasureSpec, modifiedHeightMeasureSpec)
  }

  fun setMaxHeight(maxHeight: Int) {
    this.maxHeight = maxHeight
  }

  fun setMaxWidth(maxWidth: Int) {
    this.maxWidth = maxWidth
  }
}
