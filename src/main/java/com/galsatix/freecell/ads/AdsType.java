/*
 * Maps stored integer codes to ad setups; only Support6 (value 6) exists, so parse falls back to
 * it, with a warning, for any other value.
 */
package com.galsatix.freecell.ads;

import android.util.Log;

import java.util.Arrays;
import java.util.List;

public class AdsType {
    final public static AdsType Support6 = new AdsType(6);

    private int value;

    public AdsType(int value) {
        this.value = value;
    }

    final public static List<AdsType> getAll() {
        return Arrays.asList(Support6);
    }

    final public static AdsType parse(int value) {
        for (AdsType p : getAll()) {
            if (p.getValue() == value)
                return p;
        }
        Log.w("main", "AdsType not found for " + value);
        return Support6;
    }

    /**
     * Every type, known or not, gets an Ads6Helper; the identity test matches only the shared
     * Support6 instance.
     */
    final public static AdsHelperBase create(AdsType adsType) {
        if(adsType == Support6){
            return new Ads6Helper();
        }else{
            Log.w("main", "Unknown type: " + adsType);
            return new Ads6Helper();
        }
    }

    public int getValue() {
        return value;
    }
}
