/*
 * Supplies PlayerScreenTest with row 1, the name Audio520233 and the asset title Evening Tone, so
 * its inherited tests run for this screen.
 */
package com.mivorio.dev455392.app959679;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio520233Test extends PlayerScreenTest {
    @Override
    int launcherRow() {
        return 1;
    }

    @Override
    String name() {
        return "Audio520233";
    }

    @Override
    String assetTitle() {
        return "Evening Tone";
    }
}
