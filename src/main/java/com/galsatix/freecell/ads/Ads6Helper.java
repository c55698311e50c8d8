/*
 * Supplies the support-6 configuration to its AdsNHelper parent through overrides: the Support6
 * type, three ad unit ids, the preference key for its rating, and a starting rating.
 */
package com.galsatix.freecell.ads;

import android.util.Log;

import java.util.Arrays;
import java.util.List;

public class Ads6Helper extends AdsNHelper {
    public static final String Ads6CurrentRating = "Ads6CurrentRating";

    private static final String AdsSupport_1 = "ca-app-pub-0000000000000000/0000000004";
    private static final String AdsSupport_2 = "ca-app-pub-0000000000000000/0000000005";
    private static final String AdsSupport_3 = "ca-app-pub-0000000000000000/0000000006";
    /**
     * Ordered AdsSupport_3, AdsSupport_2, AdsSupport_1, so index 0 is AdsSupport_3.
     */
    private static final List<String> CurrentList = Arrays.asList(AdsSupport_3, AdsSupport_2, AdsSupport_1);

    public Ads6Helper() {
        super();
        Log.i("main", "Ads6Helper");
    }

    @Override
    public AdsType getAdsType() {
        return AdsType.Support6;
    }

    @Override
    List<String> getCurrentList() {
        return CurrentList;
    }

    @Override
    String getPrefCurrentRating() {
        return Ads6CurrentRating;
    }

    @Override
    int getStartCurrentRating() {
        // 2 is the last index of the three-entry CurrentList, the slot holding AdsSupport_1.
        return 2;
    }
}
