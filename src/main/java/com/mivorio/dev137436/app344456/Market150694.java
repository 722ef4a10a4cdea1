/*
 * Opens this app's store page from a link string kept in resources, choosing the store by build
 * type and showing a toast when the store-specific build finds no app id.
 */
package com.mivorio.dev137436.app344456;

import android.content.Context;
import android.widget.Toast;

public class Market150694 {
    public void runIntent(Context context) {
        String storeLink = context.getApplicationContext().getResources().getString(R.string.Market150694_sublink);
        if (MarketUtils.isAmazonBuild()) {
            String id = MarketUtils.getAmazonAppId(storeLink);
            if (id.length() > 0) {
                MarketUtils.openMarketLink(context, "amzn://apps/" + id, "http://www.amazon.com/gp/mas/dl/" + id);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketUtils.isAlternateStoreBuild()) {
            String link = MarketUtils.getAlternateStoreLink(context, storeLink);
            if (link != null && !link.equals("")) {
                MarketUtils.openMarketLink(context, link, link);
            }
        } else {
            MarketUtils.openMarketLink(context, "market://" + storeLink, (storeLink.startsWith("details?") || storeLink.startsWith("developer?")) ? "http://play.google.com/store/apps/" + storeLink : storeLink.startsWith("dev?") ? "https://play.google.com/store/apps/" + storeLink : "http://play.google.com/store/" + storeLink);
        }
    }
}
