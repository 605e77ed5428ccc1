package jp.gartador.tokaijikou.network.client;

import static jp.gartador.tokaijikou.network.client.AppVersionChecker.isVersionAtLeast;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AppVersionCheckerTest {

    @Test
    public void comparesDottedVersions() {
        assertTrue(isVersionAtLeast("1.2", "1.2"));
        assertTrue(isVersionAtLeast("1.10", "1.9"));
        assertFalse(isVersionAtLeast("1.9", "1.10"));
        assertTrue(isVersionAtLeast("2.0", "1.9.9"));
        assertFalse(isVersionAtLeast("1.2", "1.2.1"));
        assertTrue(isVersionAtLeast("1.2.1", "1.2"));
        assertFalse(isVersionAtLeast("", "1.0"));
        assertFalse(isVersionAtLeast(null, "1.0"));
    }
}
