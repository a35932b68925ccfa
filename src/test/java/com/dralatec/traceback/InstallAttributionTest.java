/*
 * Posts an ad click for an app that is not installed, installs that app through Robolectric's
 * package manager, and sends the host to background and back so that the SDK checks installs. The
 * click is kept in storage under the ad.clicked.package. prefix until that check. At the check the
 * install is reported and the entry removed. Entries past their expiresAt are purged when the SDK
 * starts.
 */
package com.dralatec.traceback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.dralatec.traceback.events.EventReporter;
import com.dralatec.traceback.events.StoreConfig;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A click on an ad for an app that is not installed is kept, and the install reported at
 * the next check with the time since the click; expired entries are purged.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallAttributionTest extends SdkTestSupport {

    private static Map<String, String> kept() {
        return EventReporter.getInstance().getStoreConfig().load("ad.clicked.package.*");
    }

    @Test
    public void installAfterClickIsReportedWithTimeSinceClick() throws Exception {
        startSdk(false);
        // The click is dated 60 s back and the install 45 s after it, so timeAfterClick =
        // firstInstallTime - click time = 45000.
        long clickTime = System.currentTimeMillis() - 60000;
        LocalEventManager.post(LocalEventConsts.EVENT_AD_CLICKED, new JSONObject()
                .put(LocalEventConsts.EVENT_KEY_AD_TYPE, Advertising.AdType.INTERSTITIAL.getValue())
                .put(LocalEventConsts.EVENT_KEY_INTEGRATION, "host")
                .put(LocalEventConsts.EVENT_KEY_CLICK_URL, "market://details?id=com.example.game")
                .put(LocalEventConsts.EVENT_KEY_TIMESTAMP, clickTime));
        idle();
        assertEquals(1, kept().size());

        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = game.packageName;
        game.firstInstallTime = clickTime + 45000;
        shadowOf(host.get().getPackageManager()).installPackage(game);
        // The install check runs on the return to foreground.
        host.pause().stop();
        host.restart().resume();
        idle();

        // Two reports in all: the click and app_installed.
        List<JSONObject> installs = received(2, "app_installed");
        assertEquals(1, installs.size());
        JSONObject install = installs.get(0).getJSONObject("data");
        assertEquals("com.example.game", install.getString(LocalEventConsts.EVENT_KEY_AD_PACKAGE));
        assertEquals(45000, install.getLong("timeAfterClick"));
        assertTrue(kept().isEmpty());
    }

    @Test
    public void expiredClicksArePurgedAtTheCheck() throws Exception {
        StoreConfig storage = new StoreConfig(RuntimeEnvironment.getApplication());
        // Saved before the start: one entry expired a millisecond ago and one expires in 60 s, so
        // only the fresh key survives the start.
        storage.save("ad.clicked.package.com.example.old", "{\"expiresAt\":" + (System.currentTimeMillis() - 1) + "}");
        storage.save("ad.clicked.package.com.example.fresh", "{\"expiresAt\":" + (System.currentTimeMillis() + 60000) + "}");
        startSdk(false);
        assertEquals("[ad.clicked.package.com.example.fresh]", kept().keySet().toString());
    }
}
