// Stand-in for the licence library's obfuscator: CNDActivity only builds one. There is no licence server here.
package com.android.vending.licensing;

public class AESObfuscator {
	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
