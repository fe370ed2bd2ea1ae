package com.garrorel.android.internal;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

/**
 * Utility methods to support the UI themes.
 */
final class ThemeUtils {
    /**
     * Sets the background drawable of a specified view.
     * @param view the view to set the background drawable on.
     * @param drawable a drawable to set to the view as the background.
     */
    static void setBackground(View view, Drawable drawable) {
        // The deprecated setter is used on every version; it takes a null drawable to clear the
        // background.
        view.setBackgroundDrawable(drawable);
    }

    /**
     * Applies text appearance deferencing theme attribute resource(type=ResourceType.STYLE).
     */
    static void applyTextAppearance(TextView view, int textAppearanceAttr) {
        TypedValue textValue = new TypedValue();
        view.getContext().getTheme().resolveAttribute(textAppearanceAttr, textValue, true);
        // Only a reference to a style can be applied. Any other type, including an attribute the
        // theme does not define, leaves the view unchanged.
        if (textValue.type == TypedValue.TYPE_REFERENCE) {
            // The one-argument setTextAppearance exists only from API 23; older versions need the
            // Context overload.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                view.setTextAppearance(textValue.resourceId);
            } else {
                view.setTextAppearance(view.getContext(), textValue.resourceId);
            }
        }
    }

    /**
     * Deferences theme attribute resource(type=ResourceType.ID).
     * @param context the context to be used to obtain a theme
     * @param attrId the identifier of a resource from the Theme
     * @param def default value to return if no id is defined
     * @return identifier of a resource from the Theme
     */
    static int resolveResourceId(Context context, int attrId, int def) {
        TypedValue valueId = new TypedValue();
        context.getTheme().resolveAttribute(attrId, valueId, true);
        // Valid resource ids are positive, and an unresolved attribute leaves resourceId at 0, so
        // def is returned in that case.
        return valueId.resourceId > 0 ? valueId.resourceId : def;
    }

    /**
     * Deferences theme attribute resource(type=ResourceType.DIMENSION).
     * @param context the context to be used to obtain a theme
     * @param attrId the desired attribute identifier
     * @param def default value to return if no id is defined
     * @return resolved dimension value or default value
     */
    static float resolveDimension(Context context, int attrId, float def) {
        TypedValue valueId = new TypedValue();
        context.getTheme().resolveAttribute(attrId, valueId, true);
        // getDimension converts dp or sp values to pixels with the display metrics; for example,
        // 16dp at density 2.0 gives 32.0f. Values of any other type return def.
        if (valueId.type == TypedValue.TYPE_DIMENSION) {
            return valueId.getDimension(context.getResources().getDisplayMetrics());
        }
        return def;
    }
}
