package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

public abstract class ThemeUtils {

    // Attributes to read theme/style from the XML layout definition
    public static final int[] THEME_ATTRS = {
        android.R.attr.theme,
        R.attr.theme
    };

    public static final int[] STYLE_ATTRS = {
        R.attr.materialThemeOverlay
    };

    /**
     * Resolves the theme ID from the theme attributes found in the specified attribute set.
     * Prioritizes the android theme attribute over the second theme attribute.
     *
     * @param context  The context for obtaining styled attributes
     * @param attrs    The attribute set to read theme/style from
     * @return The resolved style resource ID, or 0 if not found
     */
    public static int resolveThemeStyleId(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, THEME_ATTRS);
        // Index 0 is android.R.attr.theme and index 1 is R.attr.theme, so reordering THEME_ATTRS would
        // swap which one wins below.
        int themeId = ta.getResourceId(0, 0);
        int styleId = ta.getResourceId(1, 0);
        // Both IDs are read before recycle, because the TypedArray must not be used after it is
        // recycled.
        ta.recycle();
        
        // Prioritize theme over style
        return (themeId != 0) ? themeId : styleId;
    }

    /**
     * Reads the style resource ID from the specified attribute set.
     *
     * @param context      The context for obtaining styled attributes
     * @param attrs        The attribute set containing style information
     * @param defStyleAttr The default style attribute resource
     * @param defStyleRes  The default style resource
     * @return The style resource ID, or 0 if not found
     */
    public static int readStyleResourceId(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Unlike the theme lookup, this one falls back to defStyleAttr and then defStyleRes when
        // attrs does not set the value.
        TypedArray ta = context.obtainStyledAttributes(attrs, STYLE_ATTRS, defStyleAttr, defStyleRes);
        int styleId = ta.getResourceId(0, 0);
        ta.recycle();
        return styleId;
    }

    /**
     * Wraps the given context with the specified style if not already applied.
     * This method checks if the context already has the required style applied
     * to avoid unnecessary wrapping.
     *
     * @param baseContext  The base context to wrap
     * @param attrs        The attribute set containing style information
     * @param defStyleAttr The default style attribute resource
     * @param defStyleRes  The default style resource
     * @return A wrapped context with the style applied, or the original context if no style is needed
     */
    public static Context wrapWithStyle(Context baseContext, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        int styleId = readStyleResourceId(baseContext, attrs, defStyleAttr, defStyleRes);
        // A base that is already a ContextThemeWrapper whose theme equals styleId is reused, so repeated calls don't
        // stack identical wrappers.
        boolean styleAlreadyApplied = (baseContext instanceof ContextThemeWrapper)
                && ((ContextThemeWrapper) baseContext).getThemeResId() == styleId;

        // A styleId of 0 means no style was found, so the base context is returned unchanged.
        if (styleId != 0 && !styleAlreadyApplied) {
            Context wrappedContext = new ContextThemeWrapper(baseContext, styleId);
            // Theme attrs are read against baseContext and then forced onto the wrapper's theme,
            // overriding values that came from styleId.
            int themeId = resolveThemeStyleId(baseContext, attrs);
            if (themeId != 0) {
                wrappedContext.getTheme().applyStyle(themeId, true);
            }
            return wrappedContext;
        }
        return baseContext;
    }
}
