// Stand-in for the ad SDK's AdSize: only the banner size that CNDActivity asks for. There is no ad service here.
package com.google.ads;

public class AdSize {
	/**
	 * Carries no dimensions, while the SDK's BANNER is 320 by 50.
	 */
	public static final AdSize BANNER = new AdSize();
}
