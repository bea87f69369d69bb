/*
 * Chilkat mail client that loads the native library and unlocks itself when constructed.
 */
package com.NorveRix;

import com.chilkatsoft.CkMailMan;

class MyCkMailMan extends CkMailMan {
	static {
		System.loadLibrary("chilkat");
	}
	public MyCkMailMan() {
		UnlockComponent("MAILMAN_UNLOCK_CODE_PLACEHOLDER");
	}
};
