/* Stand-in for the Google Maps SDK (not served by any registry): a marker kept by its map. */
package com.google.android.gms.maps.model;

import java.util.Collection;

/**
 * Marker state kept in a caller-given collection; remove() deletes it from there, and the options'
 * icon is never kept.
 */
public final class Marker {
    private final Collection<Marker> mOwner;
    private LatLng mPosition;
    private final String mTitle;
    private final String mSnippet;
    private boolean mInfoWindowShown;

    public Marker(Collection<Marker> owner, MarkerOptions options) {
        mOwner = owner;
        mPosition = options.mPosition;
        mTitle = options.mTitle;
        mSnippet = options.mSnippet;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public void showInfoWindow() {
        mInfoWindowShown = true;
    }

    public boolean isInfoWindowShown() {
        return mInfoWindowShown;
    }

    public void remove() {
        mOwner.remove(this);
    }
}
