/*
 * Extends MediaPlayer so audio can be played from a byte array. The bytes are written to a
 * temporary file in the cache directory, and that file is deleted on the next byte load or on
 * release.
 */
package com.NorveRix;

import android.media.MediaPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

class MyMediaPlayer extends MediaPlayer {
	private File tmpFile;

	// plays raw bytes by spooling them to a temporary file in the cache dir
	void setDataSource(byte[] Dat) {
		try {
			// Deleting the previous temp file first keeps at most one file per player.
			if (tmpFile != null) {
				tmpFile.delete();
				tmpFile = null;
			}
			tmpFile = File.createTempFile("audio", ".dat", Glb.theApp.getCacheDir());
			FileOutputStream fos = new FileOutputStream(tmpFile);
			fos.write(Dat, 0, Dat.length);
			fos.close();

			FileInputStream fis = new FileInputStream(tmpFile);
			super.setDataSource(fis.getFD());
			fis.close();
		}
		catch (Exception ex) {
			Glb.DLog("[MyMediaPlayer::setDataSource] Can't create temporary file. ERROR: " + ex.getLocalizedMessage());
		}
	}

	public void release() {
		// The player is released before its backing file is deleted.
		super.release();
		if (tmpFile != null) {
			tmpFile.delete();
			tmpFile = null;
		}
	}
}
