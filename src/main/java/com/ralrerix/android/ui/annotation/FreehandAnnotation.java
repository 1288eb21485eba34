/*
 * Records a freehand stroke as a Path, adding one point per moveTo or lineTo. Hit testing samples
 * the path at a fixed arc-length interval and checks whether any sample lies within the touch
 * radius.
 */
package com.ralrerix.android.ui.annotation;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import com.ralrerix.android.R;

public class FreehandAnnotation extends ViewHost {

    private List<PointF> sampledPoints;
    private List<PointF> recordedPoints = new ArrayList<PointF>();
    private Path path = new Path();

    public FreehandAnnotation(FreehandDrawing host) {
        super(host.getView());
    }

    public void draw(Canvas canvas, Paint paint) {
        canvas.drawPath(path, paint);
    }

    public void lineTo(PointF touched) {
        path.lineTo(touched.x, touched.y);
        recordedPoints.add(touched);
    }

    public void moveTo(PointF touched) {
        path.moveTo(touched.x, touched.y);
        recordedPoints.add(touched);
    }

    public void offset(float dx, float dy) {
        path.offset(dx, dy);
    }

    private List<PointF> samplePath() {
        // Samples are taken every path_point_interval pixels along the path, starting at 0.
        // Example: a length of 95 with an interval of 20 gives 5 samples, at 0, 20, 40, 60 and 80;
        // the end past the last step is not sampled.
        int interval = resources.getDimensionPixelSize(R.dimen.path_point_interval);
        sampledPoints = new ArrayList<PointF>();
        PathMeasure measure = new PathMeasure(path, false);
        float length = measure.getLength();
        float[] point = new float[2];
        for (float i = 0; i <= length; i += interval) {
            measure.getPosTan(i, point, null);
            sampledPoints.add(new PointF(point[0], point[1]));
        }

        return sampledPoints;
    }

    public boolean isTouched(PointF touchPos) {
        int touchTarget = resources.getDimensionPixelSize(R.dimen.touch_target_size);
        // The radius is touch_target_size, so a touch counts when it lands that close to any
        // sample.
        return findNearestSample(touchPos, touchTarget) != null;
    }

    public RectF getPathBounds() {
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        return bounds;
    }

    public PointF findNearestSample(PointF center, float radius) {
        // The samples are rebuilt on every call, so they follow any offset applied to the path.
        // The first sample within radius, in order along the path, is returned, and squared
        // distances avoid a square root.
        List<PointF> sampledPoints = samplePath();
        for (PointF point : sampledPoints) {
            double squaredDistance =
                    Math.pow(center.x - point.x, 2) + Math.pow(center.y - point.y, 2);
            if (squaredDistance <= Math.pow(radius, 2)) {
                return point;
            }
        }
        return null;
    }
}
