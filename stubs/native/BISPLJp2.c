/*
 * Stand-in for libBISPLJp2, the maker's JPEG 2000 codec library: SDK v1 only loads it, and its
 * encoding is done by the org.openJpeg.OpenJPEGJavaEncoder replacement, so it is empty.
 */
