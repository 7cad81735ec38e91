/* Stand-in for the Google Maps SDK (not served by any registry): a camera move, worked out against a map. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
    abstract CameraPosition apply(GoogleMap map);
}
