/*
 * Static fields shared app-wide holding promotion text, its URL and an interstitial counter.
 */
package com.galsatix.freecell;

public class PromoHelper {
	public static String PromoText;
	public static String PromoURL;

	public static int InterstitialCounter = 0;
}
