/*
 * Plain holder of a path and a dateTaken date, with no behavior.
 */
package com.NorveRix;

import java.util.Date;

class MyPict
{
	String path;
	Date dateTaken;
}
