package com.adobe.reader;

/**
 * Stand-in for the PDF engine's document view manager: the code only passes it to trimCache.
 */
public class ARDocViewManager {
}
