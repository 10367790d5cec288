/*
 * Opens a store link built from the Market60243_sublink string resource, choosing the Amazon,
 * other-store or Google Play route from StoreLinkOpener's checks. Each route passes openLink two
 * addresses, an app-scheme form first where one exists.
 */
package com.CyleRia.AghaniMisrya;

import android.content.Context;
import android.widget.Toast;

public class Market60243 {
	public void runIntent(Context context) {
        final String url_after_base = context.getApplicationContext().getResources().getString(R.string.Market60243_sublink);
        
        if (StoreLinkOpener.isAmazonStore()) {
            String amazonId = StoreLinkOpener.extractId(url_after_base);
            // An empty extracted id means no Amazon link can be built, so a short toast is shown
            // instead.
            if (amazonId.length() > 0) {
                String amazonUrl = "http://www.amazon.com/gp/mas/dl/" + amazonId;
                String amazonProtocolUrl = "amzn://apps/" + amazonId;
                StoreLinkOpener.openLink(context, amazonProtocolUrl, amazonUrl);
            } else {
                Toast.makeText(context, 
                              R.string.unable_to_open_market_link,
                              Toast.LENGTH_SHORT).show();
            }
        } else if (StoreLinkOpener.isOtherStore()) {
            String webUrl = StoreLinkOpener.resolveLink(context, url_after_base);
            // A null or empty resolved link opens nothing and shows no message.
            if (webUrl != null && !webUrl.equals("")) {
                StoreLinkOpener.openLink(context, webUrl, webUrl);
            }
        } else {
            String marketBase = "http://play.google.com/store/";
            if (url_after_base.startsWith("details?") ||
                url_after_base.startsWith("developer?")) {
                marketBase += "apps/";
            }

			final String marketUrl = marketBase + url_after_base;
			StoreLinkOpener.openLink(context, "market://" + url_after_base, marketUrl);
        }
	}
}
