/*
 * Tests store links. Market60243.runIntent opens the link for the static store setting; extractId
 * rejects sublinks without a details id; and openLink falls back from the app link to the web
 * link, then to a toast. Because the store field is static, it is reset after every test so one
 * test's setting cannot leak into another.
 */
package com.CyleRia.AghaniMisrya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Market60243Test {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void resetStore() {
        StoreLinkOpener.store = StoreLinkOpener.GOOGLE_PLAY;
    }

    private String openedLink() {
        // getNextStartedActivity removes the intent it returns, so each opened link is seen once;
        // null means nothing was started.
        Intent started = shadowOf(app).getNextStartedActivity();
        return started == null ? null : started.getDataString();
    }

    @Test
    public void runIntentOpensTheStoreTheBuildLinksTo() {
        // The default setting gives a market details link for the app's package.
        new Market60243().runIntent(app);
        assertEquals("market://details?id=com.CyleRia.AghaniMisrya", openedLink());

        // Changing the static setting changes the scheme and form of the link for the same
        // package.
        StoreLinkOpener.store = StoreLinkOpener.AMAZON;
        new Market60243().runIntent(app);
        assertEquals("amzn://apps/com.CyleRia.AghaniMisrya", openedLink());
    }

    @Test
    public void aSublinkWithoutAnIdHasNoId() {
        // A developer sublink lacks the details prefix, and a details sublink lacks "id=", so both
        // give an empty id.
        assertEquals("", StoreLinkOpener.extractId("developer?name=CyleRia"));
        assertEquals("", StoreLinkOpener.extractId("details?name=x"));
    }

    @Test
    public void openLinkFallsBackToTheWebLinkThenToTheToast() {
        // With checkActivities on, startActivity throws ActivityNotFoundException for an intent
        // nothing resolves, which exercises openLink's fallback.
        shadowOf(app).checkActivities(true);
        String web = "http://play.google.com/store/apps/details?id=x";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only the web link gets a resolving activity, so the market link fails and the web link
        // opens.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);

        StoreLinkOpener.openLink(app, "market://details?id=x", web);
        assertEquals(web, openedLink());

        // With neither link resolvable nothing is started, and the toast shows the
        // unable_to_open_market_link string.
        StoreLinkOpener.openLink(app, "market://details?id=x", "http://nowhere.example/x");
        assertNull(openedLink());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }
}
