package com.adobe.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The progress bar of the library screen: the library's activity bar and each cover's operation
 * progress. Its look (bar or spinner) comes from the layout's style.
 */
public class ProgressBar extends android.widget.ProgressBar
{
    public ProgressBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
