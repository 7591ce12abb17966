/*
 * Turns an HTML string into styled text whose links open only after the user confirms in a dialog.
 * List markup is first rewritten as bulleted paragraphs, and the result is parsed with
 * Html.fromHtml. Each URLSpan is then swapped for a ClickableSpan over the same range, and that
 * span shows a ConfirmDialogFragment through the given ScreenActivity.
 */
package com.belsavik.mobilebenefits.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;

import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.dialog.ConfirmDialogFragment;
import com.belsavik.mobilebenefits.pfa.R;

public class HtmlLinkifier {

    /**
     * Replaces the links in the html with spans that ask for confirmation before opening them.
     */
    public static CharSequence linkifyHtml(String html, ScreenActivity activity) {
        Spanned text = Html.fromHtml(convertListToParagraphs(html), Html.FROM_HTML_MODE_COMPACT);
        // Copied into a mutable builder because the loop must remove and add spans, which the
        // parsed Spanned does not allow.
        final SpannableStringBuilder builder = new SpannableStringBuilder(text);
        URLSpan[] currentSpans = builder.getSpans(0, text.length(), URLSpan.class);
        for (final URLSpan link : currentSpans) {
            final int start = builder.getSpanStart(link);
            final int end = builder.getSpanEnd(link);
            final int flags = builder.getSpanFlags(link);
            ClickableSpan clickableSpan = new ClickableSpan() {

                @Override
                public void onClick(View view) {
                    ConfirmDialogFragment dialog = new ConfirmDialogFragment();
                    final Uri uri = Uri.parse(link.getURL());
                    final String linkString = builder.subSequence(start,end).toString();
                    final Context context = view.getContext();
                    final Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                    // The positive action dismisses the dialog and only then starts an ACTION_VIEW
                    // intent for the link's URL. The link's visible text, read from the builder at
                    // click time, is passed as the first argument.
                    dialog.initialize(linkString, context.getString(R.string.externallink_dialogmessage),
                        (DialogInterface dialogInterface, int which) -> {
                            dialogInterface.dismiss();
                            context.startActivity(intent);
                        }, context.getString(android.R.string.ok), context.getString(android.R.string.cancel));
                    activity.showDialogFragment(dialog);
                }
            };
            // Removing the URLSpan means its own click handling, which opens the URL directly, no
            // longer runs alongside the confirmation span.
            builder.removeSpan(link);
            builder.setSpan(clickableSpan, start, end, flags);
        }
        return builder;
    }

    /**
     * Turns list items into bulleted paragraphs.
     */
    public static String convertListToParagraphs(String html) {
        String bullet =  "\t" +"\u2022"+" ";
        // Matches only tags written back to back, so whitespace between them leaves the markup
        // unchanged. For example, <ul><li>A</li><li>B</li></ul> becomes <p>\t• A</p><p>\t• B</p>.
        return html.replace("<ul>"+"<li>", "<p>" + bullet)
                .replace("</li>"+"<li>","</p>"+ "<p>" + bullet)
                .replace("</li>"+"</ul>","</p>");
    }
}
