/*
 * Supplies PlayerScreenTest with row 3, the name Audio520512 and the asset title Collection Tone,
 * so its inherited tests run for this screen.
 */
package com.mivorio.dev455392.app959679;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio520512Test extends PlayerScreenTest {
    @Override
    int launcherRow() {
        return 3;
    }

    @Override
    String name() {
        return "Audio520512";
    }

    @Override
    String assetTitle() {
        return "Collection Tone";
    }
}
