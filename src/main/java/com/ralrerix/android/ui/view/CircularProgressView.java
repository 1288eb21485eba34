/*
 * Shows an indeterminate circular progress ring by hosting a CircularProgressDrawable and drawing
 * it into a square centered in the padded area. The constructor builds the drawable with a 3dp
 * stroke and a color taken from android:textColor when given, otherwise from the loading color
 * resource. Attaching to a window and visibility changes start or stop the drawable. The view
 * registers as the drawable's callback so the drawable's invalidations redraw this view.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import com.ralrerix.android.resources.ColorRes;
import com.ralrerix.android.utils.StyleUtils;

public class CircularProgressView extends View {
   private CircularProgressDrawable progressDrawable;

   public CircularProgressView(Context pContext) {
      this(pContext, (AttributeSet)null);
   }

   public CircularProgressView(Context pContext, AttributeSet pAttrs) {
      this(pContext, pAttrs, 0);
   }

   /**
    * The drawable is assigned last, so a visibility callback that arrives before that finds it
    * null and is skipped.
    */
   public CircularProgressView(Context pContext, AttributeSet pAttrs, int pDefStyle) {
      super(pContext, pAttrs, pDefStyle);
      int color = pContext.getResources().getColor(ColorRes.groupby_loading_color);
      float width = StyleUtils.dpToPxValue(3.0F, this.getContext());
      if(pAttrs != null) {
         // Only index 0 is read; if the attribute is absent, the resource color stays.
         TypedArray arr = pContext.obtainStyledAttributes(pAttrs, new int[]{android.R.attr.textColor});
         color = arr.getColor(0, color);
         arr.recycle();
      }

      this.progressDrawable = new CircularProgressDrawable(color, width);
      // Works together with verifyDrawable below; without both, the drawable's invalidate requests
      // would not redraw this view.
      this.progressDrawable.setCallback(this);
   }

   private void updateAnimationState() {
      // INVISIBLE and GONE both stop the animation.
      if(this.getVisibility() == View.VISIBLE) {
         this.progressDrawable.start();
      } else {
         this.progressDrawable.stop();
      }

   }

   @Override
   public void draw(Canvas canvas) {
      super.draw(canvas);
      int left = this.getPaddingLeft();
      int top = this.getPaddingTop();
      int availW = this.getWidth() - this.getPaddingLeft() - this.getPaddingRight();
      int availH = this.getHeight() - this.getPaddingTop() - this.getPaddingBottom();
      // Example: a 200 by 100 padded area gives size 100 and shifts left by 50.
      int size = Math.min(availW, availH);
      // Center a square drawable inside the padded area.
      if(availW > availH) {
         left += (availW - availH) / 2;
      } else if(availH > availW) {
         top += (availH - availW) / 2;
      }

      this.progressDrawable.setBounds(left, top, left + size, top + size);
      this.progressDrawable.draw(canvas);
   }

   public int getCircleColor() {
      // Returns 0 when the drawable has not been created yet.
      return this.progressDrawable != null?this.progressDrawable.getColor():0;
   }

   public float getCircleWidth() {
      return this.progressDrawable != null?this.progressDrawable.getStrokeWidth():0.0F;
   }

   @Override
   protected void onAttachedToWindow() {
      super.onAttachedToWindow();
      this.updateAnimationState();
   }

   @Override
   protected void onVisibilityChanged(View pChangedView, int pVisibility) {
      super.onVisibilityChanged(pChangedView, pVisibility);
      if(this.progressDrawable != null) {
         this.updateAnimationState();
      }
   }

   public void setCircleColor(int pColor) {
      // Redraws only when the color really changes.
      if(this.progressDrawable != null && this.progressDrawable.getColor() != pColor) {
         this.progressDrawable.setColor(pColor);
         this.invalidate();
      }

   }

   public void setCircleWidth(int pWidth) {
      // The int width is compared as a float, so passing the current width causes no redraw.
      if(this.progressDrawable != null && this.progressDrawable.getStrokeWidth() != (float)pWidth) {
         this.progressDrawable.setStrokeWidth(pWidth);
         this.invalidate();
      }

   }

   @Override
   protected boolean verifyDrawable(Drawable drawable) {
      return drawable == this.progressDrawable || super.verifyDrawable(drawable);
   }
}
