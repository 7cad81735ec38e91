/*
 * Groups the result messages for two ATM lookups, a list of locations and a single nearest
 * location. Each lookup has a Completed class carrying its data and a Failed class carrying an int
 * response code. Every class is a small holder that is set once in its constructor and read
 * through one getter.
 */
package com.drabelor.event;

import com.drabelor.data.SFAtmLocation;

import java.util.List;

public class AtmEvents {

    public static class LocationRequestFailed {

        private final int mResponseCode;

        public LocationRequestFailed(int responseCode) {
            mResponseCode = responseCode;
        }

        public int getResponseCode() {
            return this.mResponseCode;
        }
    }

    public static class LocationRequestCompleted {

        /**
         * Holds the caller's list reference as given, so later changes to that list show through
         * getLocations.
         */
        private final List<SFAtmLocation> mLocations;

        public LocationRequestCompleted(List<SFAtmLocation> locations) {
            mLocations = locations;
        }

        public List<SFAtmLocation> getLocations() {
            return this.mLocations;
        }
    }

    public static class NearestLocationRequestFailed {

        private final int mResponseCode;

        public NearestLocationRequestFailed(int responseCode) {
            mResponseCode = responseCode;
        }

        public int getResponseCode() {
            return this.mResponseCode;
        }
    }

    public static class NearestLocationRequestCompleted {

        private final SFAtmLocation mLocation;

        public NearestLocationRequestCompleted(SFAtmLocation location) {
            mLocation = location;
        }

        public SFAtmLocation getLocation() {
            return this.mLocation;
        }
    }
}
