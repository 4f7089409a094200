/*
 * Hands a web address to whichever activity handles a view intent, started through the caller's
 * own context.
 */
package com.jalbevo.filecutmerge.io;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class BrowserUtils {
    // Opens the address in the device's browser.
    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
