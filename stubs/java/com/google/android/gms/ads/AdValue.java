// Stand-in for the Google Mobile Ads SDK (not served): what a shown ad earned.
package com.google.android.gms.ads;

public class AdValue {
	private final String currencyCode;
	private final long valueMicros;

	public AdValue(String currencyCode, long valueMicros) {
		this.currencyCode = currencyCode;
		this.valueMicros = valueMicros;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public long getValueMicros() {
		return valueMicros;
	}
}
