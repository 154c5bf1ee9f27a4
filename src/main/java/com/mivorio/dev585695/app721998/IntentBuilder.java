/*
 * Turns a dial number or a link into the Uri handed to another app, through static helpers.
 */
package com.mivorio.dev585695.app721998;

import android.net.Uri;

/** Makes the Uris that an Html screen hands to other apps. The int code is not read. */
public final class IntentBuilder {

    /** A tel: Uri for a dial number. */
    public static Uri buildUri(String number, int code) {
        // The number becomes the opaque part of the Uri and is encoded there.
        return Uri.fromParts("tel", number, null);
    }

    /** The Uri as it is handed on. */
    public static Uri buildUri(Uri uri, int code) {
        return uri;
    }

    /** The Uri in the form another app expects: its scheme in lower case. */
    public static Uri toExternalUri(Uri uri) {
        // "TEL:123" becomes "tel:123"; the rest is unchanged.
        return uri.normalizeScheme();
    }
}
