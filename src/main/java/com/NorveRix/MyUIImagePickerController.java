/*
 * Plain holder of the fields pictWidth, pictHeight, pictQlty, pictName and a Uri.
 */
package com.NorveRix;

import android.net.Uri;

class MyUIImagePickerController {
	int pictWidth;
	int pictHeight;
	int pictQlty;
	String pictName;
	Uri uri;
}
