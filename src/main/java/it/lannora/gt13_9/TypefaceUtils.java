package it.lannora.gt13_9;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Field;

/**
 * Replaces one of Typeface's default fonts (such as "DEFAULT") with a font from assets, so that
 * every view using it draws in that font.
 */
public class TypefaceUtils {

    public static void overrideFont(Context context, String defaultFontNameToOverride, String customFontFileNameInAssets) {
        try {
            // The asset is loaded before any field is touched, so a missing font file changes
            // nothing.
            Typeface customFontTypeface = Typeface.createFromAsset(context.getAssets(), customFontFileNameInAssets);
            // The name must be a static field of Typeface, such as DEFAULT, and null is the target
            // because the field is static.
            Field defaultFontTypefaceField = Typeface.class.getDeclaredField(defaultFontNameToOverride);
            defaultFontTypefaceField.setAccessible(true);
            defaultFontTypefaceField.set(null, customFontTypeface);
        } catch (Exception e) {
            // Any failure leaves the old font in place and is only logged.
            Log.w("TypefaceUtils", "Can not set custom font " + customFontFileNameInAssets + " instead of " + defaultFontNameToOverride);
        }
    }
}
