/*
 * Inflates the app's custom views inside a launcher activity and checks each one's own behaviour:
 * the sliding panel fades for a fixed time and then hides, the tintable image view applies a
 * colour filter that follows its drawable state, and the detaching recycler view gives up its
 * adapter when it leaves the window. The tests share nothing but the activity they inflate into.
 */
package com.mivorio.dev455392.app959679;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets its own fully set-up
     * launcher activity.
     */
    private final Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    @Test
    public void slidingPanelFadesForItsDurationThenHides() throws Exception {
        SlidingPanel panel = (SlidingPanel) LayoutInflater.from(activity).inflate(R.layout.music_controls, null);
        // The fade animation is a private field, read by reflection; renaming it in SlidingPanel
        // makes this lookup throw NoSuchFieldException.
        Field field = SlidingPanel.class.getDeclaredField("fadeAnimation");
        field.setAccessible(true);
        Animation fade = (Animation) field.get(panel);
        assertEquals(300, fade.getDuration());

        panel.startAnimation(fade);
        // The listener's end callback is called directly instead of letting the animation run, so
        // the result does not depend on animation timing.
        panel.animationListener.onAnimationEnd(fade);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void tintableImageViewTintsForTheDrawableState() {
        View row = LayoutInflater.from(activity).inflate(R.layout.audio_list_row_audio520227, null);
        TintableImageView view = (TintableImageView) row.findViewById(R.id.row_state);
        // Straight from the layout, the view is expected to tint with the primary colour in SRC_IN
        // mode.
        assertEquals(new PorterDuffColorFilter(activity.getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN), view.getColorFilter());

        // Pressed maps to green, and the empty state set matches any state, so it must come last
        // to serve as the default (blue here).
        ColorStateList states = new ColorStateList(new int[][]{{android.R.attr.state_pressed}, {}}, new int[]{Color.GREEN, Color.BLUE});
        view.setImageTintList(states, PorterDuff.Mode.MULTIPLY);
        assertEquals(new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.MULTIPLY), view.getColorFilter());
        view.setPressed(true);
        assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY), view.getColorFilter());

        // A null tint list is expected to remove the filter altogether, whatever mode is passed.
        view.setImageTintList(null, PorterDuff.Mode.SRC_IN);
        assertNull(view.getColorFilter());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterOnDetach() {
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setAdapter(new android.support.v7.widget.RecyclerView.Adapter<android.support.v7.widget.RecyclerView.ViewHolder>() {
            @Override
            public android.support.v7.widget.RecyclerView.ViewHolder onCreateViewHolder(android.view.ViewGroup parent, int type) {
                return new android.support.v7.widget.RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(android.support.v7.widget.RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        // Setting the list as the content view attaches it to the window, which the detach step
        // below needs.
        activity.setContentView(list);
        assertNotNull(list.getAdapter());
        ((android.view.ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }
}
