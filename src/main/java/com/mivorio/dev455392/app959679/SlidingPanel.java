/*
 * A LinearLayout that reads an animation duration from its XML attributes and loads a fade
 * animation when it is built. It also holds a listener that sets the panel GONE when an animation
 * ends. A nested saved-state type can write the panel's visibility into a parcel after the base
 * view state and read it back.
 */
package com.mivorio.dev455392.app959679;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    /**
     * Duration in the units the attribute gives it; 300 is both the field's starting value and the
     * fallback when the attribute is missing.
     */
    private int duration = 300;
    private boolean animating = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Resolves the SlidingPanel styleable with no default style attribute or resource; index 0
        // of that array holds the duration.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        duration = a.getInt(R.styleable.SlidingPanel_duration, 300);
        // The TypedArray must be recycled once read and not used afterwards.
        a.recycle();
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
        fadeAnimation.setDuration(duration);
        fadeAnimation.setAnimationListener(animationListener);
    }

    /**
     * Parcelable state holder; visibility is written after the superclass state, so the parcel
     * order matches the reading constructor.
     */
    static class SavedState extends View.BaseSavedState {
        int visibility;

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        /**
         * Reads in the order writeToParcel wrote: base state first, then visibility.
         */
        private SavedState(Parcel in) {
            super(in);
            visibility = in.readInt();
        }

        /**
         * Parcelable requires this creator so the framework can rebuild SavedState from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    /**
     * When the animation this listener is attached to finishes, the panel becomes GONE and leaves
     * the layout; start and repeat events do nothing.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            setVisibility(GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

}
