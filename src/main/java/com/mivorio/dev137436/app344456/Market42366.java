/*
 * Opens a store page for a link read from string resources, choosing the target through
 * MarketUtils build checks. One branch builds an app-id URI and a web URL. Another asks
 * MarketUtils for a store-specific link. The default branch builds a market-scheme URI plus a web
 * fallback. Every branch that opens something passes both a primary and a fallback address to
 * openMarketLink.
 */
package com.mivorio.dev137436.app344456;

import android.content.Context;
import android.widget.Toast;

public class Market42366 {
  public void runIntent(Context context) {
    String link = context.getApplicationContext().getResources().getString(R.string.Market42366_sublink);
    if (MarketUtils.isAmazonBuild()) {
      String marketId = MarketUtils.getAmazonAppId(link);
      // An empty id shows a short toast instead of opening anything.
      if (marketId.length() > 0) {
        MarketUtils.openMarketLink(context, "amzn://apps/" + marketId, "http://www.amazon.com/gp/mas/dl/" + marketId);
      } else {
        Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
      }
    } else if (MarketUtils.isAlternateStoreBuild()) {
      String alternateLink = MarketUtils.getAlternateStoreLink(context, link);
      // A null or empty alternate link does nothing, and no toast is shown.
      if (alternateLink != null && !alternateLink.equals("")) {
        MarketUtils.openMarketLink(context, alternateLink, alternateLink);
      }
    } else {
      String otherLink;
      // The prefix picks the web path: "details?id=x" goes under store/apps/, "dev?…" does the
      // same over https, and anything else goes under store/.
      if (link.startsWith("details?") || link.startsWith("developer?")) {
        otherLink = "http://play.google.com/store/apps/" + link;
      } else if (link.startsWith("dev?")) {
        otherLink = "https://play.google.com/store/apps/" + link;
      } else {
        otherLink = "http://play.google.com/store/" + link;
      }
      MarketUtils.openMarketLink(context, "market://" + link, otherLink);
    }
  }
}
