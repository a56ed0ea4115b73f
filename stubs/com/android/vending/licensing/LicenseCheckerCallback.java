// Stand-in for the licence library's callback: the answers CNDActivity implements. There is no licence server here.
package com.android.vending.licensing;

public interface LicenseCheckerCallback {
	/**
	 * Empty here, while the library's enum lists its application error codes.
	 */
	enum ApplicationErrorCode {
	}

	void allow();

	void dontAllow();

	void applicationError(ApplicationErrorCode errorCode);
}
