package com.ralrerix.android.ui.view.helper;

import static java.lang.Math.PI;
import static java.lang.Math.atan;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.floor;
import static java.lang.Math.log;
import static java.lang.Math.pow;
import static java.lang.Math.sin;
import static java.lang.Math.sinh;
import static java.lang.Math.sqrt;
import static java.lang.Math.tan;
import static java.lang.Math.toRadians;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

/**
 * View helper for the map layer view class
 */
public class GeoMath
{
    /**
     * Multiplying a haversine angle in radians by these radii gives distance in miles or
     * kilometres.
     */
    private static int EARTH_RADIUS_MILES = 3959;
    private static int EARTH_RADIUS_KM = 6371;

    /**
     * Convert geographic coordinates to pixel position within a map tile.
     *
     * @param latLng the geopoint
     * @param zoom   the map zoom level for the tile
     *
     * @return the pixel position within tile
     */
    public static Point toPixelPoint(LatLng latLng, int zoom)
    {
        Point retval = new Point();
        // The output is a tile index, not a pixel position: the fraction of the world multiplied
        // by 2^zoom, then floored. For example, at zoom 1 (0, 0) gives (1, 1). zoom must stay
        // below 31 or 1 << zoom overflows int.
        retval.x = (int) (floor((latLng.longitude + 180.0) / 360.0 * (1 << zoom)));
        retval.y = (int) (floor((1.0 - log(tan(toRadians(latLng.latitude)) + 1.0 / cos(toRadians(latLng.latitude))) / PI) / 2.0 * (1 << zoom)));

        return retval;
    }

    /**
     * Convert tile index to coordinate within the grid.
     *
     * @param tileCoord the tile index (x or y coordinate) in the grid
     * @param zoom      the current map zoom level
     *
     * @return the computed coordinate
     */
    public static double tileToLongitude(int tileCoord, int zoom)
    {
        // Tile 0 gives -180 and tile 2^zoom gives 180, the western edge of each tile.
        return (((double) tileCoord / pow(2.0, zoom)) * 360.0) - 180.0;
    }

    /**
     * Convert tile index to coordinate within the grid.
     *
     * @param tileCoord the tile index (x or y coordinate) in the grid
     * @param zoom      the current map zoom level
     *
     * @return the computed coordinate
     */
    public static double tileToLatitude(int tileCoord, int zoom)
    {
        // Inverse of the y formula above. Tile 0 at zoom 0 gives about 85.05 degrees, the northern
        // edge.
        return Math.toDegrees(atan(sinh(PI - (2 * PI * tileCoord) / pow(2, zoom))));
    }

    /**
     * Compute the angle of points on the sphere. The angle is computed using the haversine
     * formula.
     *
     * @param startPoint the start point
     * @param endPoint   the end point
     *
     * @return the computed angle
     */
    private static double haversineAngle(LatLng startPoint, LatLng endPoint)
    {
        double deltaLat = Math.toRadians(endPoint.latitude - startPoint.latitude);
        double deltaLon = Math.toRadians(endPoint.longitude - startPoint.longitude);

        double angle = sin(deltaLat / 2) * sin(deltaLat / 2) + (cos(toRadians(startPoint.latitude)) * cos(
                    toRadians(endPoint.latitude)) * sin(deltaLon / 2) * sin(deltaLon / 2));
        // The atan2 form gives the central angle in radians, from 0 to π.
        angle = 2 * atan2(sqrt(angle), sqrt(1 - angle));

        return (angle);
    }

    /**
     * Compute distance between two points, using the haversine formula and Earth's
     * radius.
     *
     * @param startPoint the start point
     * @param endPoint   the end point
     *
     * @return the computed distance in miles.
     */
    public static double distanceMiles(LatLng startPoint, LatLng endPoint)
    {
        double distance = haversineAngle(startPoint, endPoint);

        return distance *= EARTH_RADIUS_MILES;
    }

    /**
     * Compute distance between two points, using the haversine formula and Earth's
     * radius.
     *
     * @param startPoint the start point
     * @param endPoint   the end point
     *
     * @return the computed distance in kilometers.
     */
    public static double distanceKm(LatLng startPoint, LatLng endPoint)
    {
        double distance = haversineAngle(startPoint, endPoint);

        return distance *= EARTH_RADIUS_KM;
    }

    /**
     * Finds the geopoints that lie inside the polygon
     *
     * @param points  the set of coordinates
     * @param polygon the boundary polygon
     *
     * @return the indices of the points inside the polygon, or null if there are no points
     */
    public static List<Integer> findPointsInPolygon(List<LatLng> points, com.google.android.gms.maps.model.Polygon polygon)
    {
        if (points == null || points.size() == 0)
        {
            return (null);
        }

        List<LatLng> polyPoints = polygon.getPoints();
        List<Integer> outpoints = new ArrayList<Integer>();

        // The returned indices count every entry of points, including nulls, so they stay aligned
        // with the input list. Empty input returns null; no hits returns an empty list.
        int pointIndex = -1;
        int nvert = polyPoints.size();

        for (LatLng geopoint : points)
        {
            pointIndex++;

            if (geopoint == null)
            {
                continue;
            }

            boolean c = false;

            for (int i = 0, j2 = nvert - 1; i < nvert; j2 = i++)
            {
                LatLng bbPointBegin = polyPoints.get(i);
                LatLng bbPointEnd = polyPoints.get(j2);

                // Ray casting: toggle on each edge crossed left of the point
                if ((bbPointBegin.latitude < geopoint.latitude && bbPointEnd.latitude >= geopoint.latitude)
                        || (bbPointEnd.latitude < geopoint.latitude && bbPointBegin.latitude >= geopoint.latitude))
                {
                    if (bbPointBegin.longitude + (bbPointEnd.longitude - bbPointBegin.longitude) * (geopoint.latitude - bbPointBegin.latitude) / (bbPointEnd.latitude - bbPointBegin.latitude) < geopoint.longitude)
                    {
                        c = !c;
                    }
                }
            }

            if (c)
            {
                outpoints.add(pointIndex);
            }
        }

        return (outpoints);
    }

    public static List<Integer> findPointsInCircle(List<LatLng> points, com.google.android.gms.maps.model.Circle circle)
    {
        // If there are no points, then we can't find any in the circle. Return null.
        if (points == null || points.size() == 0)
        {
            return (null);
        }

        // Otherwise create the return value
        List<Integer> outpoints = new ArrayList<Integer>();
        // The circle value from getRadius() is divided by 1000 and compared inclusively against the
        // distance in kilometres.
        double radiusKm = circle.getRadius() / 1000.0;
        int pointIndex = -1;

        // For each point, check to see if it intersects the circle
        for (LatLng point : points)
        {
            pointIndex++;

            if (point == null)
            {
                continue;
            }

            double distanceKm = GeoMath.distanceKm(circle.getCenter(), point);

            if (distanceKm <= radiusKm)
            {
                outpoints.add(pointIndex);
            }
        }

        return (outpoints);
    }

    public static LatLngBounds boundsOf(List<LatLng> points)
    {

        // Can't compute a null or empty point list
        if (points == null || points.size() == 0)
        {
            return (defaultBounds());
        }

        // Initialize lat/lon and bounds
        double maxLat = -85;
        double minLat = 85;
        double maxLon = -180.;
        double minLon = 180.;
        int size = points.size();

        for (int i = 0; i < size; i++)
        {
            if (points.get(i) == null)
            {
                continue;
            }

            // Compute max/min lat/lon
            LatLng point = points.get(i);
            double lat = point.latitude;
            double lon = point.longitude;

            if (lat > maxLat)
            {
                maxLat = lat;
            }

            if (lat < minLat)
            {
                minLat = lat;
            }

            if (lon > maxLon)
            {
                maxLon = lon;
            }

            if (lon < minLon)
            {
                minLon = lon;
            }
        }

        return (buildBounds(minLat, minLon, maxLat, maxLon));
    }

    private static LatLngBounds buildBounds(double minLat,
                                            double minLon,
                                            double maxLat,
                                            double maxLon)
    {
        // Build easternmost, westernmost, southernmost, and northernmost geopoints
        LatLng northeast = new LatLng(maxLat, maxLon);
        LatLng northwest = new LatLng(maxLat, minLon);
        LatLng southeast = new LatLng(minLat, maxLon);
        LatLng southwest = new LatLng(minLat, minLon);

        // Build a builder for the new bounds, and build bounds
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(northeast);
        builder.include(northwest);
        builder.include(southeast);
        builder.include(southwest);

        LatLngBounds bounds = builder.build();

        // Add 0.5 buffers to the bounds and return it
        builder.include(new LatLng(bounds.northeast.latitude + 0.50, bounds.northeast.longitude + 0.50));
        builder.include(new LatLng(bounds.southwest.latitude - 0.50, bounds.southwest.longitude - 0.50));

        return (builder.build());
    }

    /**
     * @return the default bounds.
     */
    public static LatLngBounds defaultBounds()
    {
        // Returned for a null or empty point list.
        LatLng sw = new LatLng(25, -125);
        LatLng ne = new LatLng(50, -75);
        LatLngBounds mapBounds = new LatLngBounds(sw, ne);

        return (mapBounds);
    }
}
