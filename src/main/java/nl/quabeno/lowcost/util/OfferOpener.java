/*
 * Click listener that opens its URL in whichever app handles ACTION_VIEW, then logs a
 * "clickthrough" event whose value is the URL cut to its first 100 characters, so a 250-character
 * URL logs only characters 0 to 99.
 */
package nl.quabeno.lowcost.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

public class OfferOpener implements View.OnClickListener {

    private Context ctx;
    private String url;

    public OfferOpener(Context ctx, String url) {
        this.ctx = ctx;
        this.url = url;
    }

    public void onClick(View v) {
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        ctx.startActivity(launchBrowser);

            /* Log event */
        AnalyticsHelper.logEvent(ctx, "clickthrough", url.substring(0, Math.min(url.length(), 100)));
    }
}
