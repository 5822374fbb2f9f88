/*
 * An ImageView that tints its drawable from a color state list. The list comes from the first
 * TintableImageView styled attribute, as a resource or an inline value, or from setImageTintList.
 * The color for the current drawable state is applied as a color filter with the stored
 * Porter-Duff mode, SRC_IN by default. It is applied again whenever the drawable state changes and
 * the list is stateful.
 */
package com.mivorio.dev455392.app959679;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTint(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTint(context, attrs, defStyle);
    }

    /**
     * Looks up the color for the current drawable state, using 0 (transparent) when no state
     * matches, and sets it as the filter. With no list, any existing filter is kept.
     */
    private void applyTint() {
        if (tintList != null) {
            final int colorForState = tintList.getColorForState(getDrawableState(), 0);
            setColorFilter(colorForState, tintMode);
        }
    }

    private void initTint(Context context, AttributeSet attrs, int style) {
        try {
            if (context != null) {
                // Reads the styleable with style as the default style attribute and no default
                // style resource.
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, style, 0);
                int resourceId = a.getResourceId(R.styleable.TintableImageView_tint, 0);
                // A non-zero resource id is resolved through AppCompatResources. Otherwise the
                // attribute is read as a plain color or list, which is null when the attribute is
                // unset.
                tintList = (resourceId != 0) ? AppCompatResources.getColorStateList(context, resourceId) : a.getColorStateList(R.styleable.TintableImageView_tint);
                a.recycle();
                applyTint();
            }
        } catch (Resources.NotFoundException e) {
            return;
        }
    }

    /**
     * Replaces both the list and the mode. A null list clears any filter. A non-null list applies
     * the current state's color at once and invalidates the view so it redraws.
     */
    public final void setImageTintList(ColorStateList imageList, PorterDuff.Mode mode)
    {
        tintList = imageList;
        tintMode = mode;
        if (tintList != null) {
            final int colorForState = tintList.getColorForState(getDrawableState(), 0);
            super.setColorFilter(colorForState, mode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();
        // Only a stateful list can change color with state, such as pressed or focused, so other
        // lists are not reapplied.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
