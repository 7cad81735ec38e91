/*
 * Clusters ATM map items with its own renderer and passes each camera move on to one optional
 * extra listener after clustering has handled it.
 */
package com.drabelor.maps;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.ClusterManager;

public class AtmClusterManager extends ClusterManager<AtmClusterItem> {

    /**
     * Kept so that getMarker asks the same renderer that setRenderer installed.
     */
    private AtmClusterRenderer mRenderer;
    private GoogleMap.OnCameraChangeListener mCameraChangeListener;

    public AtmClusterManager(Context context, GoogleMap map) {
        this(context, map, new MarkerManager(map));
    }

    public AtmClusterManager(Context context, GoogleMap map, MarkerManager markerManager) {
        super(context, map, markerManager);

        // Created after super so the renderer can receive this manager, then installed in place of
        // the default renderer.
        mRenderer = new AtmClusterRenderer(context, map, this);
        setRenderer(mRenderer);
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // Base handling runs first, so the extra listener sees the camera after clustering has
        // reacted to it.
        super.onCameraChange(cameraPosition);

        if(mCameraChangeListener != null) {
            mCameraChangeListener.onCameraChange(cameraPosition);
        }
    }

    public void setOnCameraChangeListener(GoogleMap.OnCameraChangeListener changeListener) {
        // Passing null stops forwarding; this only replaces the stored listener.
        mCameraChangeListener = changeListener;
    }

    @Override
    public void addItem(AtmClusterItem item) {
        super.addItem(item);
    }

    /**
     * Returns whatever marker the installed renderer holds for this ATM.
     */
    public Marker getMarker(AtmClusterItem atm) {
        return mRenderer.getMarker(atm);
    }
}
