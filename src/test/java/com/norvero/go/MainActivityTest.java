/*
 * Starts the app through Device and checks that the bridge has registered all nine plugin ids;
 * containsAll lets the bridge hold further plugins beside them.
 */
package com.norvero.go;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void bridgeHoldsTheNinePlugins() throws Exception {
        assertTrue(Device.start().plugins().containsAll(Arrays.asList("AppLauncher", "MdBackup", "MdGoogle",
                "MdLock", "MdNotify", "MdPrint", "MdScanner", "MdSecure", "MdUpdate")));
    }
}
