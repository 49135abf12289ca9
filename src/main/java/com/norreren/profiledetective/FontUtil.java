package com.norreren.profiledetective;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Field;

/**
 * Puts a font from the assets in place of one of Typeface's static system fonts (such as
 * "MONOSPACE"), so views that use that family show it. Where the runtime refuses, nothing changes.
 */
public class FontUtil {

    public static void setDefaultFont(Context context, String staticTypefaceFieldName, String fontAssetName) {
        try {
            Typeface font = Typeface.createFromAsset(context.getAssets(), fontAssetName);
            Field field = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            field.setAccessible(true);
            field.set(null, font);
        } catch (Exception e) {
            Log.w("FontUtil", "font " + fontAssetName + " not set as " + staticTypefaceFieldName, e);
        }
    }
}
