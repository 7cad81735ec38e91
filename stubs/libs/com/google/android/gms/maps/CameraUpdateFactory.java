/* Stand-in for the Google Maps SDK (not served by any registry): makes camera moves. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                return new CameraPosition(position.target, Math.min(position.zoom, GoogleMap.MAX_ZOOM));
            }
        };
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return newCameraPosition(new CameraPosition(target, zoom));
    }

    /** Centres the bounds and picks the largest zoom at which they fit the view, less the padding. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                double spanX = Projection.worldX(bounds.northeast) - Projection.worldX(bounds.southwest);
                double spanY = Projection.worldY(bounds.southwest) - Projection.worldY(bounds.northeast);
                // A view that has not been laid out counts as one pixel here; the real map throws
                // IllegalStateException when this update is applied before the map has a size.
                double width = Math.max(1, map.getWidth() - 2 * padding);
                double height = Math.max(1, map.getHeight() - 2 * padding);
                double zoom = Math.min(log2(width / Math.max(spanX, 1e-9)), log2(height / Math.max(spanY, 1e-9)));
                float clamped = (float) Math.max(0, Math.min(GoogleMap.MAX_ZOOM, zoom));
                return new CameraPosition(bounds.getCenter(), clamped);
            }
        };
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
