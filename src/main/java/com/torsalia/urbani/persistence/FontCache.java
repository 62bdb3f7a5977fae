/*
 * Keeps loaded Typefaces in a static map keyed by file name under the fonts asset folder. getFont
 * returns a cached entry, or loads and stores one on a miss; cacheFonts preloads every listed
 * asset file.
 */
package com.torsalia.urbani.persistence;

import android.graphics.Typeface;

import com.torsalia.urbani.Application;

import java.io.IOException;
import java.util.HashMap;

public final class FontCache {

    private static HashMap<String, Typeface> fonts = new HashMap<>();

    public static Typeface getFont(String name) {
        Typeface typeFace = fonts.get(name);
        if (typeFace == null) {
            typeFace = loadFont(name);
        }
        return typeFace;
    }

    private static Typeface loadFont(String name) {
        Typeface typeFace = Typeface.createFromAsset(Application.getContext().getAssets(), "fonts/" + name);
        fonts.put(name, typeFace);
        return typeFace;
    }

    public static void cacheFonts() {
        String[] fontList;
        try {
            fontList = Application.getContext().getAssets().list("fonts");
        } catch (IOException e) {
            // If the asset folder cannot be listed, nothing is preloaded and fonts still load on
            // demand through getFont.
            return;
        }
        if (fontList.length > 0) {
            for (String fontName : fontList) {
                loadFont(fontName);
            }
        }
    }

}
