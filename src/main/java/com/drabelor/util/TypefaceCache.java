package com.drabelor.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads each font from assets/fonts once and keeps it, since every Typeface created from an asset
 * holds its own copy of the font.
 */
public class TypefaceCache {
    private static final Map<String, Typeface> sTypefaces = new HashMap<String, Typeface>();

    private TypefaceCache() {
    }

    /**
     * Throws RuntimeException when no font of that name is in assets/fonts.
     */
    public static synchronized Typeface get(Context context, String name) {
        Typeface typeface = sTypefaces.get(name);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/" + name);
            sTypefaces.put(name, typeface);
        }
        return typeface;
    }
}
