// Stand-in for Facebook Audience Network (not served): an ad, as its listener names it.
package com.facebook.ads;

public interface Ad {
}
