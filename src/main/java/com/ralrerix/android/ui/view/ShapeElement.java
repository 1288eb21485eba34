/*
 * Holds one highlight shape as a flat list of double coordinates plus integer type codes, works
 * out its centre, and strokes its outline onto a Canvas. The shape type decides how the list is
 * read: polygon vertex pairs (6), rectangle edges (7), circle (100), a sector between two radii
 * (101), a pie slice (102), and a sector with a copy raised by a height (103). HighLightView calls
 * draw for each element, and getCenter reads the same per-type layouts. equals and hashCode cover
 * every field, the selection flag included.
 */
package com.ralrerix.android.ui.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Base model class for the shape elements of the highlight view.
 */
public class ShapeElement {

    /**
     * Draw type of the shape element; only some draw types are drawn
     */
    private int drawType;
    /**
     * Compared in equals and hashed; the constructor also copies it into drawType, which gates
     * drawing.
     */
    private int fillType;
    /**
     * Only equals and hashCode read this; draw does not use it.
     */
    private int lineType;

    /**
     * color of the shape element.
     */
    private int color;
    /**
     * Whether the shape is selected.
     */
    private boolean selected;
    /**
     * Type of this shape
     */
    protected int shapeType;
    /**
     * Flat list whose layout depends on shapeType; the reference passed to the constructor is kept
     * as is, so later edits to that list by the caller show up here.
     */
    protected ArrayList<Double> coordinates;

    public ShapeElement(ArrayList<Double> coordinate, int shapeType, int fillType, int drawType, int lineType, int color) {
        super();
        this.shapeType = shapeType;
        this.coordinates = coordinate;
        this.lineType = lineType;
        this.fillType = fillType;
        // draw checks drawType, and drawType receives the fillType argument here, so whether a
        // shape is drawn depends on the fillType that was passed.
        this.drawType = this.fillType;
        this.selected = false;
        this.color = color;
    }

    /**
     * Set the selection state of this shape.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Return with the center point of this shape.
     */
    public PointF getCenter() {
        // Shape types with no case below leave the centre at (0,0).
        PointF center = new PointF(0, 0);

        switch(getShapeType()) {
            case 6: {
                // The bounding box starts as the single point of the first vertex and is widened
                // by each later pair.
                RectF rectF = new RectF();
                rectF.left = getCoordinates().get(0).floatValue();
                rectF.top = getCoordinates().get(1).floatValue();
                rectF.right = getCoordinates().get(0).floatValue();
                rectF.bottom = getCoordinates().get(1).floatValue();

                // Loops over whole pairs only, so an odd trailing value is ignored; the result is
                // the box centre, not the polygon centroid. Example: [0,0, 4,2, 2,6] gives a box
                // from (0,0) to (4,6) and a centre of (2,3).
                for (int i = 1; i < getCoordinates().size()/2; i++) {
                    if (getCoordinates().get(i*2).floatValue() > rectF.right) {
                        rectF.right = getCoordinates().get(i*2).floatValue();
                    }
                    if (getCoordinates().get(i*2).floatValue() < rectF.left) {
                        rectF.left = getCoordinates().get(i*2).floatValue();
                    }
                    if (getCoordinates().get(i*2 + 1).floatValue() > rectF.bottom) {
                        rectF.bottom = getCoordinates().get(i*2 + 1).floatValue();
                    }
                    if (getCoordinates().get(i*2 + 1).floatValue() < rectF.top) {
                        rectF.top = getCoordinates().get(i*2 + 1).floatValue();
                    }
                }

                center.x = rectF.centerX();
                center.y = rectF.centerY();
                break;
            }
            case 7: {
                // Values are truncated to int before the centre is taken: [0,0,5,3] gives
                // (2.5,1.5), and [0.6,0,5,3] gives the same, since 0.6 becomes 0.
                RectF rectF = new RectF(getCoordinates().get(0).intValue(), getCoordinates().get(1).intValue(), getCoordinates().get(2).intValue(), getCoordinates().get(3).intValue());
                center.x = rectF.centerX();
                center.y = rectF.centerY();
                break;
            }
            case 100: {
                center.x = getCoordinates().get(0).floatValue();
                center.y = getCoordinates().get(1).floatValue();
                break;
            }
            case 101: {
                // The point lies on the mean radius at the mean angle (radians). Example: centre
                // (10,10), radii 2 and 4, angles 0 and pi/2 give radius 3 at pi/4, so about
                // (12.12, 12.12).
                double averageRadian = (getCoordinates().get(4) + getCoordinates().get(5)) / 2;
                double centerX = ((getCoordinates().get(2) + getCoordinates().get(3)) / 2) * Math.cos(averageRadian);
                double centerY = ((getCoordinates().get(2) + getCoordinates().get(3)) / 2) * Math.sin(averageRadian);

                center.x = getCoordinates().get(0).floatValue() + (float)centerX;
                center.y = getCoordinates().get(1).floatValue() + (float)centerY;
                break;
            }
            case 102: {
                // Uses half the radius at the mean angle; radius 4 with angles 0 and pi gives an
                // offset of 2 at pi/2, so (cx, cy+2).
                double averageRadian = (getCoordinates().get(3) + getCoordinates().get(4)) / 2;
                double centerX = (getCoordinates().get(2) / 2) * Math.cos(averageRadian);
                double centerY = (getCoordinates().get(2) / 2) * Math.sin(averageRadian);

                center.x = getCoordinates().get(0).floatValue() + (float)centerX;
                center.y = getCoordinates().get(1).floatValue() + (float)centerY;
                break;
            }
            case 103: {
                // Returns the stored centre without taking the height at index 5 into account.
                center.x = getCoordinates().get(0).floatValue();
                center.y = getCoordinates().get(1).floatValue();
                break;
            }
        }
        return center;
    }

    public int getShapeType() {
        return shapeType;
    }

    /**
     * Check if this shape is selected.
     */
    public boolean isSelected() {
        return selected;
    }

    /**
     * Method to compare two objects, including the selection status of the shape.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact class, so an instance of a subclass never equals a plain
        // ShapeElement.
        if (o == null || ShapeElement.class != o.getClass()) return false;
        ShapeElement that = (ShapeElement) o;

        if (lineType != that.lineType) return false;
        if (fillType != that.fillType) return false;
        if (drawType != that.drawType) return false;
        if (color != that.color) return false;
        if (selected != that.selected) return false;
        if (shapeType != that.shapeType) return false;
        return Objects.equals(coordinates, that.coordinates);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares; since selected is included, calling
        // setSelected on an element held as a key in a hash-based collection leaves it under the
        // old hash.
        int result = lineType;
        result = 31 * result + fillType;
        result = 31 * result + drawType;
        result = 31 * result + color;
        result = 31 * result + (selected ? 1 : 0);
        result = 31 * result + (coordinates != null ? coordinates.hashCode() : 0);
        result = 31 * result + shapeType;
        return result;
    }

    public ArrayList<Double> getCoordinates() {
        return coordinates;
    }

    /**
     * Draw draws this shape element on the given canvas
     * @param canvas
     */
    public void draw(Canvas canvas) {

        // Only these three drawType codes draw anything; any other code, or a shape type without a
        // case, leaves the canvas untouched.
        if (drawType == 286 || drawType == 259 || drawType == 341) {

            Path path = new Path();
            // A new Paint is made on every draw, and every case strokes a white outline 2 pixels
            // wide.
            Paint paint = new Paint();
            paint.setAntiAlias(true);

            int shapeType = getShapeType();
            ArrayList<Double> coordinates = getCoordinates();
            switch(shapeType) {
                case 6: {
                    // Needs at least two values; the path is closed back to the first vertex, and
                    // an odd trailing value is ignored.
                    int segments = coordinates.size()/2;
                    float startX = coordinates.get(0).floatValue();
                    float startY = coordinates.get(1).floatValue();
                    path.moveTo(startX, startY);
                    for (int i = 1; i < segments; i++) {
                        float endX = coordinates.get(i*2).floatValue();
                        float endY = coordinates.get(i*2 + 1).floatValue();
                        path.lineTo(endX, endY);
                    }
                    path.close();

                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(Color.WHITE);
                    paint.setStrokeWidth(2);
                    canvas.drawPath(path, paint);
                    break;
                }
                case 7: {
                    // Values are read as left, top, right, bottom and truncated to int, as in
                    // getCenter.
                    path.addRect(coordinates.get(0).intValue(), coordinates.get(1).intValue(), coordinates.get(2).intValue(), coordinates.get(3).intValue(), Path.Direction.CCW);

                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(Color.WHITE);
                    paint.setStrokeWidth(2);
                    canvas.drawPath(path, paint);
                    break;
                }
                case 100: {
                    float centerX = coordinates.get(0).floatValue();
                    float centerY = coordinates.get(1).floatValue();
                    float radius = coordinates.get(2).floatValue();
                    path.addCircle(centerX, centerY, radius, Path.Direction.CCW);

                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(Color.WHITE);
                    paint.setStrokeWidth(2);
                    canvas.drawPath(path, paint);

                    // The only use of color: a second, fully opaque ring in the element's RGB,
                    // still stroke style and 2 wide, drawn at radius+2 so it sits just outside the
                    // white circle.
                    paint.setARGB(255, Color.red(color), Color.green(color), Color.blue(color));
                    canvas.drawCircle(centerX, centerY, radius + 2, paint);
                    break;
                }
                case 101: {
                    float centerX = coordinates.get(0).floatValue();
                    float centerY = coordinates.get(1).floatValue();
                    float radius1 = coordinates.get(2).floatValue();
                    float radius2 = coordinates.get(3).floatValue();
                    float angle1 = coordinates.get(4).floatValue();
                    float angle2 = coordinates.get(5).floatValue();

                    // Create the first arc from angle1 to angle2 at radius2
                    RectF rectF = new RectF(centerX - radius2, centerY - radius2, centerX + radius2, centerY + radius2);
                    // Angles are stored in radians and arcTo takes degrees; the sweep is signed,
                    // so angle1 0 and angle2 pi/2 give a start of 0 and a sweep of 90.
                    float startAngleDegrees = (float) Math.toDegrees(angle1);
                    float sweepAngleDegrees = (float) Math.toDegrees(angle2 - angle1);
                    path.arcTo(rectF, startAngleDegrees, sweepAngleDegrees);

                    // Joins the end of the radius2 arc at angle2 to the radius1 circle at the same
                    // angle; the second arc runs back to angle1, and close() adds the remaining
                    // radial edge.
                    float point1X = (float)(centerX + radius1 * Math.cos(angle2));
                    float point1Y = (float)(centerY + radius1 * Math.sin(angle2));
                    path.lineTo(point1X, point1Y);

                    // Create the last arc from angle2 to angle1 at radius1
                    rectF = new RectF(centerX - radius1, centerY - radius1, centerX + radius1, centerY + radius1);
                    startAngleDegrees = (float) Math.toDegrees(angle2);
                    sweepAngleDegrees = (float) Math.toDegrees(angle1 - angle2);
                    path.arcTo(rectF, startAngleDegrees, sweepAngleDegrees);

                    path.close();

                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(Color.WHITE);
                    paint.setStrokeWidth(2);
                    canvas.drawPath(path, paint);
                    break;
                }
                case 102: {
                    float centerX = coordinates.get(0).floatValue();
                    float centerY = coordinates.get(1).floatValue();
                    float radius = coordinates.get(2).floatValue();
                    float angle1 = coordinates.get(3).floatValue();
                    float angle2 = coordinates.get(4).floatValue();
                    // This type needs at least six values in the list, or this read throws
                    // IndexOutOfBoundsException.
                    coordinates.get(5).floatValue();

                    // Create the arc from angle1 to angle2 and close it at the center
                    RectF rectF = new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
                    float startAngleDegrees = (float) Math.toDegrees(angle1);
                    float sweepAngleDegrees = (float) Math.toDegrees(angle2 - angle1);
                    path.arcTo(rectF, startAngleDegrees, sweepAngleDegrees);
                    // Running the arc, then a line to the centre, then close() outlines a pie
                    // slice: both radii and the arc.
                    path.lineTo(centerX, centerY);

                    path.close();

                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(Color.WHITE);
                    paint.setStrokeWidth(2);
                    canvas.drawPath(path, paint);
                    break;
                }
                case 103: {
                    float centerX = coordinates.get(0).floatValue();
                    float centerY = coordinates.get(1).floatValue();
                    float radius = coordinates.get(2).floatValue();
                    float angle1 = coordinates.get(3).floatValue();
                    float angle2 = coordinates.get(4).floatValue();
                    float height = coordinates.get(5).floatValue();
                    // This type needs at least seven values in the list, or this read throws
                    // IndexOutOfBoundsException.
                    coordinates.get(6).floatValue();

                    // Create the lower arc from angle1 to angle2
                    RectF rectF = new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
                    float startAngleDegrees = (float) Math.toDegrees(angle1);
                    float sweepAngleDegrees = (float) Math.toDegrees(angle2 - angle1);
                    path.arcTo(rectF, startAngleDegrees, sweepAngleDegrees);

                    // Create the intermediate line up by the height
                    float point1X = (float)(centerX + radius * Math.cos(angle2));
                    // Height is subtracted from y, and canvas y grows downward, so the upper
                    // outline sits height pixels higher. Example: centre (50,50), radius 10,
                    // angle2 0, height 5 give (60,45).
                    float point1Y = (float)(centerY + radius * Math.sin(angle2) - height);
                    path.lineTo(point1X, point1Y);

                    // Create the upper arc back from angle2 to angle1, shifted up by the height
                    rectF = new RectF(centerX - radius, centerY - height - radius, centerX + radius, centerY - height + radius);
                    // The negated sweep walks the same angles backward, from angle2 to angle1 on
                    // the raised circle, and close() then draws the vertical edge at angle1 back
                    // down to the start of the lower arc.
                    path.arcTo(rectF, (float) Math.toDegrees(angle2), -sweepAngleDegrees);

                    path.close();

                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(Color.WHITE);
                    paint.setStrokeWidth(2);
                    canvas.drawPath(path, paint);
                    break;
                }
            }
        }
    }
}
