/*
 * Builds and opens store links. The static store field picks the store; extractId and resolveLink
 * turn a "details?id=" sublink into a web link for the other store. openLink tries an app link
 * first, then a web link, and shows a toast when neither can be opened.
 */
package com.CyleRia.AghaniMisrya;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens store links for Market60243. Which store this build links to is one static setting;
 * no store is contacted here, the links are only handed to whatever activity can view them.
 */
public class StoreLinkOpener {
    public static final int GOOGLE_PLAY = 0;
    public static final int AMAZON = 1;
    public static final int OTHER = 2;

    // The store this build links to.
    public static int store = GOOGLE_PLAY;
    // Web page of an app in the other store; the app id is appended.
    public static String otherStoreBase = "https://f-droid.org/packages/";

    static boolean isAmazonStore() {
        return store == AMAZON;
    }

    static boolean isOtherStore() {
        return store == OTHER;
    }

    // The app id in a "details?id=..." sublink, or "" when it has none.
    static String extractId(final String sublink) {
        // Example: for "details?id=x&hl=en", "id=" is at 8, the id starts at 11 and '&' is at 12,
        // so the result is "x". Without a '&' the id runs to the end of the sublink.
        final int start = sublink.indexOf("id=");
        // Both checks are needed: a sublink that contains "id=" but does not begin with "details?"
        // also gives "".
        if (!sublink.startsWith("details?") || start < 0) return "";
        final int end = sublink.indexOf('&', start);
        return end < 0 ? sublink.substring(start + 3) : sublink.substring(start + 3, end);
    }

    // The other store's web link for the sublink's app id; null when there is no id.
    static String resolveLink(final Context context, final String sublink) {
        final String id = extractId(sublink);
        // An empty id gives null instead of the bare base, so callers can tell that no link
        // exists.
        return id.length() > 0 ? otherStoreBase + id : null;
    }

    // Opens appUrl, else webUrl; a toast says so when neither can be opened.
    static void openLink(final Context context, final String appUrl, final String webUrl) {
        // The array order gives the app link first. Only ActivityNotFoundException moves on to the
        // next link; any other exception from startActivity propagates.
        for (String url : new String[]{appUrl, webUrl}) {
            try {
                // FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity, such as the
                // application, start the viewer.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            } catch (ActivityNotFoundException e) {
                // Try the next link.
            }
        }
        Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
    }
}
