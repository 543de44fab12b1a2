/*
 * Radio button that can tint itself with colors derived from the current theme. The constructor
 * wraps the context in a theme overlay and applies an explicit button tint from the styleable's
 * first attribute when one is set. It also reads the use-theme-colors flag from the second
 * attribute. When the view is attached with that flag set and no tint present, the theme-based
 * tint list is built once, cached in tintList and applied. Turning the flag off removes any button
 * tint.
 */
package app.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.QuariMex.tokappschool.R;

import app.colors.Colors;
import app.compat.CompoundButtons;
import app.overlay.ThemeOverlays;
import app.resources.ColorResources;
import app.styleable.Styleables;
import app.theme.ThemedAttributes;

public final class MaterialRadioButton extends AppCompatRadioButton {

    // Order: enabled+checked, enabled+unchecked, disabled+checked, disabled+unchecked
    public static final int[][] STATE_LIST = {{android.R.attr.state_enabled, android.R.attr.state_checked}, {android.R.attr.state_enabled, -android.R.attr.state_checked}, {-android.R.attr.state_enabled, android.R.attr.state_checked}, {-android.R.attr.state_enabled, -android.R.attr.state_checked}};
    /**
     * Built lazily from theme colors and then reused, so later theme changes do not rebuild it.
     */
    public ColorStateList tintList;
    public boolean useMaterialThemeColors;

    public MaterialRadioButton(Context context, AttributeSet attributeSet) {
        // The context is wrapped before super so that the default style overlay applies to the
        // inflated view.
        super(ThemeOverlays.wrap(context, attributeSet, R.attr.radioButtonStyle, R.style.Widget_MaterialComponents_CompoundButton_RadioButton), attributeSet);
        TypedArray attributes = ThemedAttributes.obtain(getContext(), attributeSet, Styleables.RADIO_BUTTON, R.attr.radioButtonStyle, R.style.Widget_MaterialComponents_CompoundButton_RadioButton);
        // Index 0 is the explicit tint attribute and index 1 the flag, following the order of
        // Styleables.RADIO_BUTTON.
        if (attributes.hasValue(0)) {
            CompoundButtons.Tint.setButtonTintList(this, ColorResources.getColorStateList(getContext(), attributes, 0));
        }
        this.useMaterialThemeColors = attributes.getBoolean(1, false);
        // The TypedArray is recycled after both reads; reading it later is not allowed.
        attributes.recycle();
    }

    private ColorStateList getMaterialThemeColorsTintList() {
        if (this.tintList == null) {
            int activatedColor = Colors.resolve(this, R.attr.colorControlActivated);
            int onSurfaceColor = Colors.resolve(this, R.attr.colorOnSurface);
            int surfaceColor = Colors.resolve(this, R.attr.colorSurface);
            // Each color matches the STATE_LIST row in the same position: colorControlActivated
            // with 1.0 for enabled checked, colorOnSurface with 0.54 for enabled unchecked, and
            // colorOnSurface with 0.38 for both disabled rows, so disabled buttons look the same
            // whether checked or not, all against colorSurface.
            this.tintList = new ColorStateList(STATE_LIST, new int[]{Colors.layer(1.0f, surfaceColor, activatedColor), Colors.layer(0.54f, surfaceColor, onSurfaceColor), Colors.layer(0.38f, surfaceColor, onSurfaceColor), Colors.layer(0.38f, surfaceColor, onSurfaceColor)});
        }
        return this.tintList;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The null check lets an explicit tint from XML or code take precedence over the theme
        // colors.
        if (this.useMaterialThemeColors && CompoundButtons.Tint.getButtonTintList(this) == null) {
            setUseMaterialThemeColors(true);
        }
    }

    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        this.useMaterialThemeColors = useMaterialThemeColors;
        if (useMaterialThemeColors) {
            CompoundButtons.Tint.setButtonTintList(this, getMaterialThemeColorsTintList());
        } else {
            // Passing false clears every button tint, including one set from XML.
            CompoundButtons.Tint.setButtonTintList(this, null);
        }
    }

}
