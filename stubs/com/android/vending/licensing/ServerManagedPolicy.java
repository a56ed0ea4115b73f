// Stand-in for the licence library's policy: CNDActivity only builds one. There is no licence server here.
package com.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {
	/**
	 * Keeps nothing, while the library's policy stores licence answers in preferences.
	 */
	public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
	}
}
