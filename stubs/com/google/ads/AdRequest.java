// Stand-in for the ad SDK's AdRequest: only what CNDActivity calls on it. There is no ad service here.
package com.google.ads;

public class AdRequest {
	public static final String TEST_EMULATOR = "TEST_EMULATOR";

	/**
	 * The SDK's enum also has INVALID_REQUEST, NETWORK_ERROR and INTERNAL_ERROR.
	 */
	public enum ErrorCode {
		NO_FILL
	}

	public void addTestDevice(String device) {
		// No ad server sees the request, so test devices change nothing.
	}
}
