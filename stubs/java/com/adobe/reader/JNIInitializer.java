package com.adobe.reader;

/**
 * Stand-in for the PDF engine's native-library loader. The stand-in engine (PageView) renders with
 * Apache PDFBox in Java, so there is no native library to load.
 */
public class JNIInitializer {

	public static boolean ensureInit(String libPath) {
		return true;
	}
}
