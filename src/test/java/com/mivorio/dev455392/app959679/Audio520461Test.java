/*
 * Supplies PlayerScreenTest with row 2, the name Audio520461 and the asset title Radio Tone, so
 * its inherited tests run for this screen.
 */
package com.mivorio.dev455392.app959679;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio520461Test extends PlayerScreenTest {
    @Override
    int launcherRow() {
        return 2;
    }

    @Override
    String name() {
        return "Audio520461";
    }

    @Override
    String assetTitle() {
        return "Radio Tone";
    }
}
