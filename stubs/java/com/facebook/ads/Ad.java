/*
 * Stand-in for the Facebook Audience Network SDK (an ad service, not rebuilt here): only the
 * members the app calls. No ad network is reachable, so every ad load answers onError.
 */
package com.facebook.ads;

public interface Ad {
}
