/*
 * Chilkat IMAP client that loads the native library and unlocks itself when constructed.
 */
package com.NorveRix;

import com.chilkatsoft.CkImap;

class MyCkImap extends CkImap {
	static {
		System.loadLibrary("chilkat");
	}
	public MyCkImap() {
		UnlockComponent("IMAP_UNLOCK_CODE_PLACEHOLDER");
	}
}
