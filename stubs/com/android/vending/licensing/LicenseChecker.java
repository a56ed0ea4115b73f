// Stand-in for the licence library's checker. There is no licence server to ask, so it always refuses.
package com.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
	public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
	}

	public void checkAccess(LicenseCheckerCallback callback) {
		// Answers at once, while the library's checker asks the licence server asynchronously.
		callback.dontAllow();
	}
}
