/*
 * Shows two informational texts, loaded from string resources as HTML, and sends taps on their
 * links to a registered listener instead of letting the links open themselves. After inflation,
 * onFinishInflate finds each text view by id and skips any that the layout lacks. It passes the
 * HTML to setTextViewHTML, which parses it and has makeLinkClickable swap each URL span for a
 * clickable span that reports the URL to OnLinkClickListener.
 */
package ch.lorleto.cr7_01.library;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.lorleto.cr7_01.R;

public class LibraryInfoView extends LinearLayout
{
    private TextView _signInTextView;
    private TextView _learnMoreTextView;

    /**
     * Read when a link is tapped, not when the spans are built, so a listener set after inflation
     * still receives clicks; while it is null, taps do nothing.
     */
    private OnLinkClickListener _onLinkClickListener;

    public LibraryInfoView(Context context)
    {
        super(context);
    }

    public LibraryInfoView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    public LibraryInfoView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public void setOnLinkClickListener(OnLinkClickListener listener)
    {
        _onLinkClickListener = listener;
    }

    protected void onFinishInflate()
    {
        _signInTextView = (TextView) findViewById(R.id.sign_in_textview);
        if (_signInTextView != null)
        {
            // The movement method dispatches touches to clickable spans; without it, taps on the
            // links would never reach onClick.
            _signInTextView.setMovementMethod(LinkMovementMethod.getInstance());
            String signInHTML = getResources().getString(R.string.sign_in_informative_text);
            setTextViewHTML(_signInTextView, signInHTML);
        }

        _learnMoreTextView = (TextView) findViewById(R.id.learn_more_textview);
        if (_learnMoreTextView != null)
        {
            _learnMoreTextView.setMovementMethod(LinkMovementMethod.getInstance());
            String learnMoreHTML = getResources().getString(R.string.learn_more_informative_text);
            setTextViewHTML(_learnMoreTextView, learnMoreHTML);
        }
    }

    protected void setTextViewHTML(TextView textView, String html)
    {
        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        // Html.fromHtml turns each anchor into a URLSpan, and the search covers the whole text, so
        // every link is replaced.
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);

        for (URLSpan span : urls)
        {
            makeLinkClickable(strBuilder, span);
        }
        textView.setText(strBuilder);
    }

    protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span)
    {
        // Start, end and flags are read before removeSpan, because a removed span no longer has a
        // position in the builder.
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);

        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan()
        {
            public void onClick(View view)
            {
                if (_onLinkClickListener != null)
                    _onLinkClickListener.onClick(span.getURL());
            }
            public void updateDrawState(TextPaint ds)
            {// override updateDrawState
                super.updateDrawState(ds);
                // super applies the default link styling, including the underline, and then only
                // the underline is turned off, so the link colour stays.
                ds.setUnderlineText(false);
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

    public static interface OnLinkClickListener
    {
        public void onClick(String url);
    }
}
