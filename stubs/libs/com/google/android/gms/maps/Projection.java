/* Stand-in for the Google Maps SDK (not served by any registry): Web Mercator maths for a camera and view size. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private static final double TILE_SIZE = 256.0d;

    private final CameraPosition mCamera;
    private final int mWidth;
    private final int mHeight;

    Projection(CameraPosition camera, int width, int height) {
        mCamera = camera;
        mWidth = width;
        mHeight = height;
    }

    public VisibleRegion getVisibleRegion() {
        LatLng farLeft = fromPixels(-mWidth / 2.0d, -mHeight / 2.0d);
        LatLng farRight = fromPixels(mWidth / 2.0d, -mHeight / 2.0d);
        LatLng nearLeft = fromPixels(-mWidth / 2.0d, mHeight / 2.0d);
        LatLng nearRight = fromPixels(mWidth / 2.0d, mHeight / 2.0d);
        LatLngBounds bounds = new LatLngBounds(nearLeft, farRight);
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
    }

    private LatLng fromPixels(double dx, double dy) {
        // View sizes are in pixels and are set against a 256-unit world with no screen-density
        // scaling, so on dense screens the region comes out wider than on the real map, whose
        // world is measured in dp.
        double scale = Math.pow(2, mCamera.zoom);
        double x = worldX(mCamera.target) + dx / scale;
        double y = worldY(mCamera.target) + dy / scale;
        double lng = x / TILE_SIZE * 360.0d - 180.0d;
        double n = Math.PI * (1 - 2 * y / TILE_SIZE);
        double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new LatLng(lat, lng);
    }

    static double worldX(LatLng point) {
        return (point.longitude + 180.0d) / 360.0d * TILE_SIZE;
    }

    static double worldY(LatLng point) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0d, Math.min(85.0d, point.latitude))));
        return (0.5d - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * TILE_SIZE;
    }
}
