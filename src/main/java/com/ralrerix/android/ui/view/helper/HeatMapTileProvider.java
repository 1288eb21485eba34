package com.ralrerix.android.ui.view.helper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;

import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * Tiles of the density (heat map) overlay: every point adds a red glow that fades out over
 * RADIUS pixels; overlapping glows add up. Tiles are computed in Web Mercator tile space.
 */
public class HeatMapTileProvider implements TileProvider {

    private static final int TILE_SIZE = 256;
    private static final int RADIUS = 24;

    private List<LatLng> points;
    private int intensity = 1;
    private Projection projection;

    public void setPoints(List<LatLng> points) {
        this.points = points;
    }

    public void setIntensity(int intensity) {
        this.intensity = Math.max(1, intensity);
    }

    /**
     * The map's projection when the overlay is (re)added.
     */
    public void setProjection(Projection projection) {
        this.projection = projection;
    }

    public void release() {
        points = null;
        projection = null;
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        List<LatLng> current = points;
        if (current == null || current.isEmpty()) {
            return NO_TILE;
        }
        double worldSize = TILE_SIZE * Math.pow(2, zoom);
        double originX = (double) x * TILE_SIZE;
        double originY = (double) y * TILE_SIZE;

        Bitmap bitmap = null;
        Canvas canvas = null;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        int alpha = Math.min(255, 60 * intensity);
        for (LatLng point : current) {
            if (point == null) {
                continue;
            }
            double px = (point.longitude + 180.0) / 360.0 * worldSize - originX;
            double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, point.latitude))));
            double py = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize - originY;
            if (px < -RADIUS || px > TILE_SIZE + RADIUS || py < -RADIUS || py > TILE_SIZE + RADIUS) {
                continue;
            }
            if (bitmap == null) {
                bitmap = Bitmap.createBitmap(TILE_SIZE, TILE_SIZE, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(bitmap);
            }
            paint.setShader(new RadialGradient((float) px, (float) py, RADIUS,
                    Color.argb(alpha, 255, 0, 0), Color.argb(0, 255, 0, 0), Shader.TileMode.CLAMP));
            canvas.drawCircle((float) px, (float) py, RADIUS, paint);
        }
        if (bitmap == null) {
            return NO_TILE;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        bitmap.recycle();
        return new Tile(TILE_SIZE, TILE_SIZE, out.toByteArray());
    }
}
