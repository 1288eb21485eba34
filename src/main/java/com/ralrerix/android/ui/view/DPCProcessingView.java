/*
 * Shows a "processing" animation: one spinner bitmap drawn at three horizontal positions,
 * cross-fading from one position to the next, with a gray label centered below. init decodes the
 * bitmap, measures the label and builds a runnable that ticks every 166 ms on a Handler. Each tick
 * advances a six-step phase and, on each wrap, the position index. setVisibility starts or stops
 * the ticks. onDetachedFromWindow removes them, and onAttachedToWindow resumes them while the
 * animating flag is set.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import com.ralrerix.android.resources.DrawableIds;
import com.ralrerix.android.resources.StringResourceIds;

public class DPCProcessingView extends View {
   private Bitmap spinnerBitmap;
   private Paint textPaint;
   private Paint bitmapPaint;
   private Rect textBounds;
   private String label;
   private int spacing;
   /**
    * Distance between neighbouring positions; init sets it to the bitmap width plus 10dp, and
    * onMeasure replaces it so the three positions span the measured width.
    */
   private int frameOffset;
   private Handler handler;
   private Runnable animationRunnable;
   /**
    * phase runs 0..5 within a position, and frameIndex runs 0..2.
    */
   private int phase;
   private int frameIndex;
   private boolean animating;

   public DPCProcessingView(Context context) {
      super(context);
      this.init();
   }

   public DPCProcessingView(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.init();
   }

   public DPCProcessingView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      this.init();
   }

   @Override
   protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      // Cross-fade from the current frame position to the next one.
      this.bitmapPaint.setAlpha(252 - 42 * this.phase);
      canvas.drawBitmap(this.spinnerBitmap, (float)(this.frameIndex * this.frameOffset), 0.0F, this.bitmapPaint);
      this.bitmapPaint.setAlpha(42 * this.phase);
      // The modulo wraps the fade from position 2 back to position 0.
      canvas.drawBitmap(this.spinnerBitmap, (float)((this.frameIndex + 1) % 3 * this.frameOffset), 0.0F, this.bitmapPaint);
      // The baseline is 5 px below the bitmap plus the text height.
      canvas.drawText(this.label, (float)((this.getWidth() - this.textBounds.width()) / 2), (float)(this.spinnerBitmap.getHeight() + this.textBounds.height() + 5), this.textPaint);
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      // Example: a 40 px bitmap with 20 px spacing gives frameOffset 60 and a width of max(160,
      // text width + 10); with a 200 px label the width is 210 and frameOffset becomes 85.
      int width = Math.max(2 * this.frameOffset + this.spinnerBitmap.getWidth(), this.textBounds.width() + 10);
      int height = this.spinnerBitmap.getHeight() + this.textBounds.height() + 15;
      this.setMeasuredDimension(width, height);
      this.frameOffset = (width - this.spinnerBitmap.getWidth()) / 2;
   }

   @Override
   protected void onAttachedToWindow() {
      super.onAttachedToWindow();
      if(this.animating) {
         // Removing first avoids a second tick chain when one is already pending.
         this.handler.removeCallbacks(this.animationRunnable);
         this.handler.postDelayed(this.animationRunnable, 166L);
      }
   }

   @Override
   protected void onDetachedFromWindow() {
      this.handler.removeCallbacks(this.animationRunnable);
      super.onDetachedFromWindow();
   }

   @Override
   public void setVisibility(int visibility) {
      int old = this.getVisibility();
      super.setVisibility(visibility);
      // Only a real change resets the animation, so repeated calls with the same value neither
      // restart nor stop it.
      if(old != visibility) {
         this.handler.removeCallbacks(this.animationRunnable);
         // animating starts false, so ticks begin only after a change to VISIBLE here; any other
         // visibility stops them.
         this.animating = visibility == View.VISIBLE;
         if(visibility == View.VISIBLE) {
            // Restarts at the first position, fully opaque.
            this.phase = 0;
            this.frameIndex = 0;
            this.handler.postDelayed(this.animationRunnable, 166L);
            this.invalidate();
         }

      }
   }

   private void init() {
      DisplayMetrics metrics = this.getResources().getDisplayMetrics();
      this.spinnerBitmap = BitmapFactory.decodeResource(this.getResources(), DrawableIds.mstr_dpc_android_processing_icon);
      this.bitmapPaint = new Paint();
      this.textPaint = new Paint();
      this.textPaint.setColor(Color.GRAY);
      this.textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16.0F, metrics));
      this.label = this.getResources().getString(StringResourceIds.PROCESSING);
      this.textBounds = new Rect();
      this.textPaint.getTextBounds(this.label, 0, this.label.length(), this.textBounds);
      this.spacing = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0F, metrics);
      this.frameOffset = this.spinnerBitmap.getWidth() + this.spacing;
      this.handler = new Handler();
      this.animationRunnable = new Runnable() {
         @Override
         public void run() {
            DPCProcessingView.this.phase = (DPCProcessingView.this.phase + 1) % 6;
            if(DPCProcessingView.this.phase == 0) {
               DPCProcessingView.this.frameIndex = (DPCProcessingView.this.frameIndex + 1) % 3;
            }

            DPCProcessingView.this.invalidate();
            // The tick reposts itself until setVisibility or detaching from the window removes it.
            DPCProcessingView.this.handler.postDelayed(this, 166L);
         }
      };
   }
}
