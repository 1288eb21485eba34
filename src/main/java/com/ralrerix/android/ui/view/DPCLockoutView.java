/*
 * Draws a lockout countdown: a thin outer ring, a thicker progress arc that grows clockwise from
 * the top as time passes, the remaining seconds with a unit, and a fixed label to the right. init
 * sets up all paints, rectangles and the fixed measured size once from the display density, and
 * builds a runnable that ticks on the Handler every 100 ms. startCountdown sets the end time and
 * total. Each tick recomputes the remaining time from the wall clock, updates the value text and
 * redraws. When the time runs out the ticks stop and the completion listener is notified.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

public class DPCLockoutView extends View {
   /**
    * Zero until the first tick, which makes onDraw sweep the full 360 degrees before any countdown
    * runs.
    */
   private long remainingMillis;
   private long totalMillis = 100000L;
   /**
    * Absolute wall-clock time in milliseconds, compared against System.currentTimeMillis.
    */
   private long endTime;
   /**
    * width and height are set once in init, and onMeasure reports them whatever the parent's
    * constraints.
    */
   private int width;
   private int height;
   private Paint backgroundPaint;
   private RectF backgroundRect;
   private Paint progressPaint;
   private RectF progressRect;
   private Paint valueTextPaint;
   private Paint unitTextPaint;
   private Paint labelTextPaint;
   private Rect valueBounds;
   private Rect unitBounds;
   private Rect labelBounds;
   private String unitText = "secs";
   private String valueText = "4.2";
   private String labelText = "remain before re-entering password";
   private Handler handler;
   private LockoutCompletionListener completionListener;
   private Runnable countdownRunnable;

   public DPCLockoutView(Context context) {
      super(context);
      this.init();
   }

   public DPCLockoutView(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.init();
   }

   public DPCLockoutView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      this.init();
   }

   @Override
   protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      // The sweep is the elapsed fraction of the total: with a total of 10000 and 2500 remaining
      // it is 0.75 * 360 = 270 degrees, starting at -90, the top.
      float i = (float)(this.totalMillis - this.remainingMillis) / (float)this.totalMillis * 360.0F;
      canvas.drawArc(this.progressRect, -90.0F, i, false, this.progressPaint);
      canvas.drawArc(this.backgroundRect, -90.0F, 360.0F, false, this.backgroundPaint);
      // valueBounds and unitBounds were measured once in init from the initial strings, so later
      // value texts are placed using those widths.
      int w = this.unitBounds.width() + this.valueBounds.width();
      // Centers value plus unit horizontally in the square ring area, whose side is height; the
      // baseline sits a quarter of the value height below the middle.
      float valueLeft = 0.5F * (float)this.height - (float)w * 0.5F;
      float y = 0.5F * (float)this.height + (float)this.valueBounds.height() * 0.25F;
      float unitLeft = valueLeft + (float)this.valueBounds.width() + 5.0F;
      // The label starts 5 px right of the ring area, which is why width adds the label width plus
      // 5.
      float labelLeft = (float)(this.height + 5);
      canvas.drawText(this.valueText, valueLeft, y, this.valueTextPaint);
      canvas.drawText(this.unitText, unitLeft, y, this.unitTextPaint);
      canvas.drawText(this.labelText, labelLeft, y, this.labelTextPaint);
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      this.setMeasuredDimension(this.width, this.height);
   }

   public void setDPCLockoutCompletionListener(DPCLockoutView.LockoutCompletionListener completionListener) {
      this.completionListener = completionListener;
   }

   private void init() {
      DisplayMetrics metrics = this.getResources().getDisplayMetrics();
      // Example at density 2: widthDp 4 and heightDp 160. The outer ring
      // spans 4..172, the progress arc 8..168, height is 176, and width is 176 + label width + 5.
      int widthDp = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.0F, metrics);
      // The progress arc's diameter is forty times the value in widthDp.
      int heightDp = 20 * (2 * widthDp);
      this.backgroundPaint = new Paint();
      this.backgroundPaint.setColor(-15368453);
      this.backgroundPaint.setStyle(Paint.Style.STROKE);
      this.backgroundPaint.setStrokeWidth((float)widthDp);
      // Copies the color and style, then doubles the stroke so the progress arc is thicker than
      // the outer ring.
      this.progressPaint = new Paint(this.backgroundPaint);
      this.progressPaint.setStrokeWidth((float)(2 * widthDp));
      this.valueTextPaint = new Paint();
      this.valueTextPaint.setColor(Color.BLACK);
      this.valueTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18.0F, metrics));
      this.unitTextPaint = new Paint(this.valueTextPaint);
      this.unitTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10.0F, metrics));
      this.labelTextPaint = new Paint(this.valueTextPaint);
      this.labelTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14.0F, metrics));
      this.valueBounds = new Rect();
      this.valueTextPaint.getTextBounds(this.valueText, 0, this.valueText.length(), this.valueBounds);
      this.unitBounds = new Rect();
      this.unitTextPaint.getTextBounds(this.unitText, 0, this.unitText.length(), this.unitBounds);
      this.labelBounds = new Rect();
      this.labelTextPaint.getTextBounds(this.labelText, 0, this.labelText.length(), this.labelBounds);
      this.backgroundRect = new RectF((float)widthDp, (float)widthDp, (float)(widthDp + heightDp + 2 * widthDp), (float)(widthDp + heightDp + 2 * widthDp));
      this.progressRect = new RectF((float)(2 * widthDp), (float)(2 * widthDp), (float)(2 * widthDp + heightDp), (float)(2 * widthDp + heightDp));
      this.height = widthDp + heightDp + (int)Math.floor((float)(2 * widthDp) * 1.5F);
      this.width = this.height + this.labelBounds.width() + 5;
      // The Handler binds to the looper of the thread that constructs the view, so ticks run
      // there.
      this.handler = new Handler();
      this.countdownRunnable = new Runnable() {
         @Override
         public void run() {
            // Recomputing from the clock, rather than subtracting 100 each tick, keeps the shown
            // time right even when a tick runs late.
            DPCLockoutView.this.remainingMillis = DPCLockoutView.this.endTime - System.currentTimeMillis();
            if(DPCLockoutView.this.remainingMillis <= 0L) {
               // Clamping to zero makes onDraw show the full arc; the runnable is not reposted on
               // this path, so the countdown ends here.
               DPCLockoutView.this.valueText = "0.0";
               DPCLockoutView.this.remainingMillis = 0L;
               if(DPCLockoutView.this.completionListener != null) {
                  DPCLockoutView.this.completionListener.onLockoutComplete();
               }
            } else {
               // One decimal place, e.g. 4230 ms remaining shows "4.2"; the next tick is scheduled
               // only while time remains.
               DPCLockoutView.this.valueText = String.format("%.1f", new Object[]{Float.valueOf((float)DPCLockoutView.this.remainingMillis / 1000.0F)});
               DPCLockoutView.this.handler.postDelayed(DPCLockoutView.this.countdownRunnable, 100L);
            }

            DPCLockoutView.this.invalidate();
         }
      };
   }

   public void startCountdown(long endTime, long totalMillis) {
      this.endTime = endTime;
      this.totalMillis = totalMillis;
      // Removing any pending tick first keeps a restart from running two tick chains at once.
      this.handler.removeCallbacks(this.countdownRunnable);
      // Nothing is posted when the end time has passed or the total is not positive, so then
      // neither the text nor the listener is touched.
      if(System.currentTimeMillis() < endTime && totalMillis > 0L) {
         this.handler.post(this.countdownRunnable);
      }

   }

   public interface LockoutCompletionListener {
      void onLockoutComplete();
   }
}
