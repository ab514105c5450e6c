package com.syvaria.mms;

import android.content.Context;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

/**
 * Makes the phone numbers, links and mail addresses in a message text clickable, in the given
 * colour.
 */
public class SmsContentMatcher {

    public static void matchSmsContent(Context context, TextView textView, String text, int color) {
        SpannableString content = new SpannableString(text == null ? "" : text);
        Linkify.addLinks(content, Linkify.PHONE_NUMBERS | Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
        textView.setLinkTextColor(color);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(content);
    }
}
