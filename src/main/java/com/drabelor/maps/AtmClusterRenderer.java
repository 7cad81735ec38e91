package com.drabelor.maps;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

/**
 * Draws a marker for each ATM, titled with its name and its address as the snippet, and a
 * counted bubble for each cluster of ATMs.
 */
public class AtmClusterRenderer extends DefaultClusterRenderer<AtmClusterItem> {

    public AtmClusterRenderer(Context context, GoogleMap map, AtmClusterManager clusterManager) {
        super(context, map, clusterManager);
    }

    @Override
    protected void onBeforeClusterItemRendered(AtmClusterItem item, MarkerOptions markerOptions) {
        super.onBeforeClusterItemRendered(item, markerOptions);
        markerOptions.title(item.getLocation().getName()).snippet(item.getLocation().getAddress());
    }
}
