/*
 * Stateless checks and conversions on android.net.Uri values and url strings, used to decide how a
 * link is handled and how it is shown.
 */
package com.mivorio.dev585695.app721998;

import android.net.Uri;

/** Tests and display forms of the links an Html screen handles. */
public final class UriUtils {

    /** The app's own link to one of its screens, e.g. mivorio://Html69491/page2.html. */
    public static boolean isMivorioUri(Uri uri) {
        // The comparison is exact and case-sensitive, so a scheme written as MIVORIO does not
        // match.
        return "mivorio".equals(uri.getScheme());
    }

    /** The link as a reader sees it, with its escapes decoded. */
    public static String getDisplayUrl(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** Text fit for a message: control characters dropped, outer blanks trimmed. */
    public static String formatUrl(String url) {
        // \p{Cntrl} matches ASCII control characters, so tabs and newlines anywhere in the text
        // are removed, not only at the ends.
        return url.replaceAll("\\p{Cntrl}", "").trim();
    }

    /** The number of a tel: link. */
    public static String getPhoneNumber(Uri uri) {
        return uri.getSchemeSpecificPart();
    }

    /** True for content the WebView shows itself rather than another app: files, data, about:. */
    public static boolean isLocalUri(Uri uri) {
        // The list also includes javascript:. A uri with no scheme (null) gives false.
        String scheme = uri.getScheme();
        return "file".equals(scheme) || "content".equals(scheme) || "data".equals(scheme)
                || "about".equals(scheme) || "javascript".equals(scheme);
    }
}
