/*
 * Opens a store page named by a string resource, choosing an Amazon, custom or Play Store link
 * through MarketLinks. It passes an app URI and a web fallback to openMarketLink.
 */
package com.mivorio.dev137436.app220709;

import android.content.Context;
import android.widget.Toast;

/**
 * Open an item in one or more markets.
 */

public class Market207304 {

public void runIntent(final Context context)
{
Context appContext = context.getApplicationContext();


String link = appContext.getResources().getString(R.string.Market207304_sublink);

if (MarketLinks.isAmazonMarket())	// Amazon
{
	String slug = MarketLinks.extractAsin(link);
	// An empty ASIN shows a toast instead of opening anything.
	if (slug.length() > 0)
	{
		String uri = "amzn://apps/" + slug;
		String fallback = "http://www.amazon.com/gp/mas/dl/" + slug;
		MarketLinks.openMarketLink(context, uri, fallback);
	}
	else
	{
		Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
	}
}
else if (MarketLinks.isCustomMarket())
{
	String slug = MarketLinks.getCustomMarketLink(context, link);

	// A null or empty custom link does nothing, without a toast.
	if (slug != null && !slug.equals(""))
	{
		MarketLinks.openMarketLink(context, slug, slug);
	}
}
else	// Play Store
{
	String uri = "market://" + link;

	String fallback = "http://play.google.com/store/";
	if (link.startsWith("details?") || link.startsWith("developer?"))
		fallback += "apps/" + link;
	else if (link.startsWith("dev?"))
		fallback = "https://play.google.com/store/apps/" + link;
	else
		fallback += link;

	MarketLinks.openMarketLink(context, uri, fallback);
}

}
}
