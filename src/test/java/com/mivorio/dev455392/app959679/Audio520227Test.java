/*
 * Supplies PlayerScreenTest with row 0, the name Audio520227 and the asset title Morning Tone, so
 * its inherited tests run for this screen.
 */
package com.mivorio.dev455392.app959679;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio520227Test extends PlayerScreenTest {
    @Override
    int launcherRow() {
        return 0;
    }

    @Override
    String name() {
        return "Audio520227";
    }

    @Override
    String assetTitle() {
        return "Morning Tone";
    }
}
