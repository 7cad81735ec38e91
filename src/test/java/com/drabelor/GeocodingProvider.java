package com.drabelor;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stands in for the device's geocoding provider, for every Geocoder: it answers forward and
 * reverse lookups from the addresses the host holds, or fails as an unreachable provider does.
 * Declared for every run in robolectric.properties.
 */
@Implements(Geocoder.class)
public class GeocodingProvider {
    private static final List<Address> sAddresses = new ArrayList<>();
    private static boolean sReachable = true;

    /** An address the provider knows: its first line, city, state, ZIP code and point. */
    public static void add(String street, String city, String state, String zip, double latitude, double longitude) {
        Address address = new Address(Locale.US);
        address.setAddressLine(0, street);
        address.setLocality(city);
        address.setAdminArea(state);
        address.setPostalCode(zip);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        sAddresses.add(address);
    }

    public static void setReachable(boolean reachable) {
        sReachable = reachable;
    }

    @Implementation
    public static boolean isPresent() {
        return true;
    }

    /** The addresses whose street, city or ZIP code the name holds. */
    @Implementation
    public List<Address> getFromLocationName(String name, int maxResults) throws IOException {
        reach();
        List<Address> found = new ArrayList<>();
        String query = name.toLowerCase(Locale.US);
        for (Address address : sAddresses) {
            if (found.size() < maxResults && (query.contains(address.getAddressLine(0).toLowerCase(Locale.US))
                    || query.contains(address.getLocality().toLowerCase(Locale.US)) || query.contains(address.getPostalCode()))) {
                found.add(address);
            }
        }
        return found;
    }

    /** The address nearest the point, within about a kilometre. */
    @Implementation
    public List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        reach();
        Address nearest = null;
        double best = 0.01;
        for (Address address : sAddresses) {
            double distance = Math.hypot(address.getLatitude() - latitude, address.getLongitude() - longitude);
            if (distance < best) {
                best = distance;
                nearest = address;
            }
        }
        List<Address> found = new ArrayList<>();
        if (nearest != null && maxResults > 0) {
            found.add(nearest);
        }
        return found;
    }

    private static void reach() throws IOException {
        if (!sReachable) {
            throw new IOException("The geocoding service can't be reached");
        }
    }

    public static void reset() {
        sAddresses.clear();
        sReachable = true;
    }
}
