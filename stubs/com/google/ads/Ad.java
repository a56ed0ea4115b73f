// Stand-in for the ad SDK's Ad: only what CNDActivity calls on it. There is no ad service here.
package com.google.ads;

/**
 * The SDK's Ad also declares setAdListener and stopLoading.
 */
public interface Ad {
	boolean isReady();

	void loadAd(AdRequest request);
}
