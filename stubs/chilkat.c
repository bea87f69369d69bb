/* Stand-in for Chilkat's native library: an empty libchilkat.so, so that the
   System.loadLibrary("chilkat") calls find one. The Java classes beside it do the work. */
int chilkat_stand_in;
