package com.drabelor.maps;

import com.drabelor.data.SFAtmLocation;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * An ATM as an item of the map's clusters, placed at the ATM's position.
 */
public class AtmClusterItem implements ClusterItem {
    private final SFAtmLocation mLocation;
    private final LatLng mPosition;

    public AtmClusterItem(SFAtmLocation location) {
        mLocation = location;
        mPosition = new LatLng(location.getLatitude(), location.getLongitude());
    }

    public SFAtmLocation getLocation() {
        return mLocation;
    }

    @Override
    public LatLng getPosition() {
        return mPosition;
    }
}
