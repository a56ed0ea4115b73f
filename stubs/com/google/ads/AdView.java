// Stand-in for the ad SDK's AdView: an empty view. There is no ad server to ask, so every request
// tells the listener that no ad came, and the view is never ready.
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View implements Ad {
	private AdListener listener;

	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean isReady() {
		return false;
	}

	@Override
	public void loadAd(AdRequest request) {
		if (listener != null) {
			// Fails at once, while the SDK's AdView loads over the network asynchronously.
			listener.onFailedToReceiveAd(this, AdRequest.ErrorCode.NO_FILL);
		}
	}
}
