package com.mivorio.dev137436.app220709;

import android.content.Context;
import android.widget.Toast;

public class Market41694 {
    public void runIntent(Context ctx) {
        //Get market string
        String lnk = ctx.getApplicationContext().getResources().getString(R.string.Market41694_sublink);
        if (MarketLinks.isAmazonMarket())
        {
            //This is the Amazon only version
            String asin = MarketLinks.extractAsin(lnk);
            // An empty ASIN gives only a toast.
            if (asin.length()>0)
            {
                MarketLinks.openMarketLink(ctx, "amzn://apps/"+asin, "http://www.amazon.com/gp/mas/dl/"+asin);
            }
            else
            {
                Toast.makeText(ctx, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else {
            if (MarketLinks.isCustomMarket()) {
                String newlink = MarketLinks.getCustomMarketLink(ctx, lnk);
                if (newlink != null && !newlink.equals(""))
                    MarketLinks.openMarketLink(ctx, newlink, newlink);
            } else {
                String marketLink = "market://" + lnk;
                String storeLink = "http://play.google.com/store/" + lnk;
                if (lnk.startsWith("details?") || lnk.startsWith("developer?"))
                    storeLink = "http://play.google.com/store/apps/" + lnk;
                else if (lnk.startsWith("dev?"))
                    storeLink = "https://play.google.com/store/apps/" + lnk;
                MarketLinks.openMarketLink(ctx, marketLink, storeLink);
            }
        }
    }
}
