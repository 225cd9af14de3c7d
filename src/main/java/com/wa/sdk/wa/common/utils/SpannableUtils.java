package com.wa.sdk.wa.common.utils;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

/**
 * Builds a styled text for a TextView in a chain:
 * {@code SpannableUtils.with(textView, text).setClick(part, span).setColor(part, color).complete()}.
 * Each style applies to every occurrence of its part in the text; nothing is shown until
 * complete().
 */
public class SpannableUtils {

    private final TextView mTextView;
    private final String mText;
    private final SpannableString mSpannable;
    private boolean mHasClick = false;

    private SpannableUtils(TextView textView, String text) {
        mTextView = textView;
        mText = text == null ? "" : text;
        mSpannable = new SpannableString(mText);
    }

    /**
     * Starts a chain for the text that complete() puts on the view. A null text counts as empty.
     */
    public static SpannableUtils with(TextView textView, String text) {
        return new SpannableUtils(textView, text);
    }

    /**
     * Makes every occurrence of the part clickable; the span also decides how the part is drawn.
     * A null or empty part, or a null span, is ignored.
     */
    public SpannableUtils setClick(String part, ClickableSpan span) {
        if (span == null || TextUtils.isEmpty(part)) {
            return this;
        }
        int start = mText.indexOf(part);
        boolean first = true;
        while (start >= 0) {
            // One span object can only cover one range, so later occurrences get a wrapper that
            // forwards to it.
            ClickableSpan target = first ? span : new ForwardingClickableSpan(span);
            mSpannable.setSpan(target, start, start + part.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mHasClick = true;
            first = false;
            start = mText.indexOf(part, start + part.length());
        }
        return this;
    }

    /**
     * Draws every occurrence of the part in the colour. A null or empty part is ignored.
     */
    public SpannableUtils setColor(String part, int color) {
        if (TextUtils.isEmpty(part)) {
            return this;
        }
        int start = mText.indexOf(part);
        while (start >= 0) {
            mSpannable.setSpan(new ForegroundColorSpan(color), start, start + part.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            start = mText.indexOf(part, start + part.length());
        }
        return this;
    }

    /**
     * Puts the styled text on the view. With a clickable part the view gets a link movement
     * method, so taps reach the spans, and no highlight on press.
     */
    public void complete() {
        if (mTextView == null) {
            return;
        }
        if (mHasClick) {
            mTextView.setMovementMethod(LinkMovementMethod.getInstance());
            mTextView.setHighlightColor(Color.TRANSPARENT);
        }
        mTextView.setText(mSpannable);
    }

    private static class ForwardingClickableSpan extends ClickableSpan {
        private final ClickableSpan mTarget;

        ForwardingClickableSpan(ClickableSpan target) {
            mTarget = target;
        }

        @Override
        public void onClick(View widget) {
            mTarget.onClick(widget);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            mTarget.updateDrawState(ds);
        }
    }
}
