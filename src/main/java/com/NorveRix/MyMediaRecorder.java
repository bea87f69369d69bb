/*
 * MediaRecorder that carries an extra fileName field alongside the recorder.
 */
package com.NorveRix;

import android.media.MediaRecorder;

class MyMediaRecorder extends MediaRecorder
{
	String fileName;
}
