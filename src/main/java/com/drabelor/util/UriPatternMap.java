package com.drabelor.util;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A data structure for storing an object associated with a URI pattern as a regular expression.
 *
 * @param <T> the type of object to store
 */
public class UriPatternMap<T> {
    /**
     * Insertion order is match priority. Re-putting an existing pattern replaces its value but
     * keeps its original position.
     */
    private Map<String, T> mMap = new LinkedHashMap<String, T>();

    /**
     * Associates a {@code value} with a specified {@code uriPattern} and stores the pair in this
     * map. If the pair is already stored in the map, then the old value is replaced with the new
     * {@code value}. In otherwords, this method will not duplicate the {@code key}, but can
     * duplicate {@code value}.
     *
     * @param uriPattern the pattern the {@link java.util.regex.Pattern.matches} will use to
     *                   determine it a {@link Uri}s path is a match
     * @param value the desired associated value
     * @return the old value if it exists, {@code null} otherwise
     */
    @Nullable
    public T put(@NonNull String uriPattern, @NonNull T value) {
        // Using a LinkedHashMap here so the iterator returns values in the same order they were
        // originally added.
        return mMap.put(uriPattern, value);
    }

    /**
     * Returns the value to which the specified {@link Uri}s path matches, or default value
     * if there is no value. The value is selected by runing through the stored patterns and running
     * a {@link java.util.regex.Pattern.matches} on each until there is a match.
     *
     * @param uri A {@link Uri} to match to a stored pattern
     * @return the value to which the first stored pattern that returned true with a
     *         {@link java.util.regex.Pattern.matches} check of the {@link Uri}s path, or null if
     *         there is no match
     */
    @Nullable
    public T match(@Nullable Uri uri) {
        return match(uri, null);
    }

    /**
     * Returns the value to which the specified {@link Uri}s path matches, or {@code defaultValue} if
     * there is no value. The value is selected by runing through the stored patterns and running
     * a {@link java.util.regex.Pattern.matches} on each until there is a match.
     *
     * @param uri A {@link Uri} to match to a stored pattern
     * @param defaultValue the default value to return
     * @return the value to which the first stored pattern that returned true with a
     *         {@link java.util.regex.Pattern.matches} check of the {@link Uri}s path.
     *         If the {@link Uri} does not contain a path or there is no match,
     *         {@code defaultValue} is returned.
     */
    @Nullable
    public T match(@Nullable Uri uri, @Nullable T defaultValue) {
        if (uri != null) {
            String path = uri.getPath();
            // A null uri, or one with a null or empty path, skips matching and returns
            // defaultValue.
            if (path != null && path.length() > 0) {
                // Paths are lowercased with a fixed locale, so patterns must be written in
                // lowercase or they will never match.
                path = path.toLowerCase(Locale.US);
                Iterator<Map.Entry<String, T>> iterator = mMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, T> entry = iterator.next();
                    // String.matches must match the whole path. "/a/\\d+" matches "/a/12" but not
                    // "/a/12/b". The first matching pattern wins, and the regex is compiled on
                    // every call.
                    if (path.matches(entry.getKey())) {
                        return entry.getValue();
                    }
                }
            }
        }
        return defaultValue;
    }
}
