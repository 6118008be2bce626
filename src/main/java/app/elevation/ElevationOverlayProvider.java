/*
 * Tints a background color according to elevation, but only when the theme enables elevation
 * overlays and the color matches the theme surface color with alpha ignored. The elevation is
 * converted from pixels to dp and mapped through a logarithmic curve to an overlay fraction. The
 * overlay colors are then blended onto an opaque copy of the background, and the original alpha is
 * restored on the result.
 */
package app.elevation;

import android.content.Context;
import android.graphics.Color;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.resources.MaterialAttributes;

/**
 * Computes the color of a surface with an overlay whose opacity depends on the elevation of that surface.
 */
public class ElevationOverlayProvider {

    /**
     * Math.round(255 * 0.02) is round(5.1), so the second overlay layer uses an alpha of 5 out of
     * 255.
     */
    private static final int OVERLAY_ALPHA = (int) Math.round(255 * 0.02);

    private final boolean elevationOverlayEnabled;

    private final int elevationOverlayColor;
    private final int overlayColor;
    private final int surfaceColor;
    private final float displayDensity;

    public ElevationOverlayProvider(Context context) {
        this(
                MaterialAttributes.resolveBoolean(context, R.attr.elevationOverlayEnabled, false),
                MaterialColors.getColor(context, R.attr.elevationOverlayColor, Color.TRANSPARENT),
                MaterialColors.getColor(context, R.attr.o, Color.TRANSPARENT),
                MaterialColors.getColor(context, R.attr.colorSurface, Color.TRANSPARENT),
                context.getResources().getDisplayMetrics().density);
    }

    /**
     * Takes already-resolved values, so the colors and density can be supplied without a Context.
     */
    public ElevationOverlayProvider(
            boolean elevationOverlayEnabled,
            @androidx.annotation.ColorInt int elevationOverlayColor,
            @androidx.annotation.ColorInt int overlayColor,
            @androidx.annotation.ColorInt int surfaceColor,
            float displayDensity) {
        this.elevationOverlayEnabled = elevationOverlayEnabled;
        this.elevationOverlayColor = elevationOverlayColor;
        this.overlayColor = overlayColor;
        this.surfaceColor = surfaceColor;
        this.displayDensity = displayDensity;
    }


    /**
     * Forces the input to full alpha before comparing, so a translucent color with the same RGB as
     * surfaceColor still matches it.
     */
    private boolean isSurfaceColor(@androidx.annotation.ColorInt int color) {
        return
                androidx.core.graphics.ColorUtils.setAlphaComponent(color, 255)
                        == surfaceColor;

    }


    /**
     * Returns 0 when the elevation or the density is not positive. Example: 8 px at density 2 is 4
     * dp; ln(5) is about 1.609, so 4.5 × 1.609 + 2 ≈ 9.24, which is returned as 0.0924.
     */
    public float calculateOverlayAlpha(float elevation) {
        if (displayDensity <= 0 || elevation <= 0) {
            return 0;
        }

        float dp = elevation / displayDensity;
        // y = 4.5 * ln(x + 1) + 2, taken as a percentage and capped at 1.
        float alpha = (4.5f * ((float) Math.log1p(dp))) + 2;
        return Math.min(alpha / 100, 1.0f);
    }


    @androidx.annotation.ColorInt
    public int compositeOverlay(@androidx.annotation.ColorInt int backgroundColor, float elevation) {
        float overlayAlphaFraction = calculateOverlayAlpha(elevation);
        int backgroundAlpha = Color.alpha(backgroundColor);
        // Blending happens on an opaque copy so that the background's own alpha does not weaken
        // the overlay; that alpha is put back at the end.
        int backgroundColorOpaque =
                androidx.core.graphics.ColorUtils.setAlphaComponent(backgroundColor, 255);
        int compositeColorOpaque = MaterialColors.layer(backgroundColorOpaque, elevationOverlayColor, overlayAlphaFraction);
        // The second layer is skipped when the elevation yields no overlay or when overlayColor is
        // 0, which is also the Color.TRANSPARENT fallback used when the attribute is missing.
        if (overlayAlphaFraction > 0.0f && overlayColor != 0) {
            int overlayColor = androidx.core.graphics.ColorUtils.setAlphaComponent(this.overlayColor, OVERLAY_ALPHA);
            compositeColorOpaque = MaterialColors.layer(compositeColorOpaque, overlayColor);
        }
        return androidx.core.graphics.ColorUtils.setAlphaComponent(compositeColorOpaque, backgroundAlpha);
    }


    /**
     * Returns the input unchanged when overlays are disabled or the color is not the surface
     * color.
     */
    @androidx.annotation.ColorInt
    public int applyOverlayIfElevated(@androidx.annotation.ColorInt int backgroundColor, float elevation) {
        return elevationOverlayEnabled && isSurfaceColor(backgroundColor)
                ? compositeOverlay(backgroundColor, elevation)
                : backgroundColor;
    }

    public boolean isElevationOverlayEnabled() {
        return elevationOverlayEnabled;
    }
}
