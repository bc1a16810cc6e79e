package com.mivorio.dev137436.app220709;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Store links: which store this build is for, and opening a link in it.
 */
public final class MarketLinks {

	/** Set by a build for the Amazon store. */
	static boolean amazonMarket = false;
	/** A build for another store sets its link format, with %s for the sublink. */
	static String customMarketFormat = "";

	static boolean isAmazonMarket() {
		return amazonMarket;
	}

	/** The ASIN after "asin=" in the sublink, or "" when it has none. */
	static String extractAsin(String link) {
		int start = link.indexOf("asin=");
		if (start < 0) {
			return "";
		}
		int end = link.indexOf('&', start);
		return link.substring(start + 5, end < 0 ? link.length() : end);
	}

	static boolean isCustomMarket() {
		return customMarketFormat.length() > 0;
	}

	static String getCustomMarketLink(Context context, String link) {
		return String.format(customMarketFormat, link);
	}

	/**
	 * Opens uri, else fallback; a toast tells when neither opens.
	 */
	static void openMarketLink(Context context, String uri, String fallback) {
		if (!open(context, uri) && !open(context, fallback)) {
			Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
		}
	}

	private static boolean open(Context context, String uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}
}
