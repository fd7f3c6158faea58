package com.adobe.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stands in for the widget library's progress bar, which the layouts name and which cannot be had here: the
 * library's activity bar and each cover's operation progress, a plain Android ProgressBar whose look (bar or
 * spinner) comes from the layout's style.
 */
public class ProgressBar extends android.widget.ProgressBar
{
    public ProgressBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
