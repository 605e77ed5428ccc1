/*
 * Checks the dotted-version comparison, and how AppVersionChecker rates the installed version
 * against the latest version in the server settings, reporting a status through its listener.
 */
package jp.gartador.tokaijikou.network.client;

import static jp.gartador.tokaijikou.network.client.AppVersionChecker.isVersionAtLeast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.gartador.tokaijikou.RootActivityImpl;
import jp.gartador.tokaijikou.model.AppSettings;
import stub.AppServer;
import stub.Host;

@RunWith(RobolectricTestRunner.class)
public class AppVersionCheckerTest {

    @Test
    public void comparesDottedVersions() {
        // Parts compare as numbers, not text, so 1.10 is past 1.9. A version with a part missing
        // is below the longer one when the rest are equal, as 1.2 is below 1.2.1. An empty or null
        // version fails against 1.0.
        assertTrue(isVersionAtLeast("1.2", "1.2"));
        assertTrue(isVersionAtLeast("1.10", "1.9"));
        assertFalse(isVersionAtLeast("1.9", "1.10"));
        assertTrue(isVersionAtLeast("2.0", "1.9.9"));
        assertFalse(isVersionAtLeast("1.2", "1.2.1"));
        assertTrue(isVersionAtLeast("1.2.1", "1.2"));
        assertFalse(isVersionAtLeast("", "1.0"));
        assertFalse(isVersionAtLeast(null, "1.0"));
    }

    @Test
    public void checkVersionAgainstServerSettings() throws Exception {
        AppServer.start(8443);
        RootActivityImpl activity = Robolectric.buildActivity(RootActivityImpl.class).setup().get();
        // Waits until the activity has loaded settings from the stub server, whose latest version
        // is 1.0.0.
        assertTrue(Host.await(() -> activity.appVersionInfo.getLatestVersion().equals("1.0.0"), 15000));
        // 9 marks that the listener has not run yet.
        final int[] result = {9};
        AppVersionChecker checker = new AppVersionChecker(activity);
        checker.setListener(status -> result[0] = status);
        String[] latest = {"1.0.0", "1.0.1", "0.9.9", "1.0", "", "error"};
        // The installed version is 1.0.0. An equal, older (0.9.9) or shorter but equal (1.0)
        // latest version gives 0, a newer 1.0.1 gives 1, an empty one gives -1 and the text
        // "error" gives 0.
        int[] expected = {0, 1, 0, 0, -1, 0};
        for (int i = 0; i < latest.length; i++) {
            // The first round uses the settings loaded from the server; each later round swaps in
            // settings parsed from a one-field document.
            if (i > 0) activity.appVersionInfo = settings(latest[i]);
            checker.checkVersion(activity);
            assertEquals(latest[i], expected[i], result[0]);
        }
        // currentVersion holds the installed version.
        assertEquals("1.0.0", checker.currentVersion);
    }

    private static AppSettings settings(String latestVersion) throws Exception {
        AppSettings settings = new AppSettings();
        settings.parseXml("<response><settings><resource><latest_version>" + latestVersion
                + "</latest_version></resource></settings></response>");
        return settings;
    }
}
