/*
 * Stand-in for libTalvadorSDK, the maker's eye finding behind com.example.testimage.arrybyte:
 * computes from the 640x480 grey frame it gets, with the eye finding of eyefind.h.
 */
#include <jni.h>
#include "eyefind.h"

#define W 640
#define H 480

JNIEXPORT jintArray JNICALL Java_com_example_testimage_arrybyte_callso(JNIEnv *env, jclass cls, jbyteArray image)
{
	jbyte *g = (*env)->GetByteArrayElements(env, image, NULL);
	eye_t e;
	/* pupil radius 20..120, iris radius 120..208, edges of 10 grey levels or more */
	find_eye((const unsigned char *) g, W, H, 20, 120, 120, 208, 10, &e);
	(*env)->ReleaseByteArrayElements(env, image, g, JNI_ABORT);
	jint out[9] = {e.pr, e.px, e.py, e.ir, e.ix, e.iy, e.sharpness, e.contrast, e.edges};
	jintArray result = (*env)->NewIntArray(env, 9);
	(*env)->SetIntArrayRegion(env, result, 0, 9, out);
	return result;
}

/* mean grey on the row through the pupil, from distance t0 to t1 on both sides */
static int row_mean(const unsigned char *g, int px, int py, int t0, int t1)
{
	long sum = 0, n = 0;
	for (int t = t0; t <= t1; t++)
		for (int side = -1; side <= 1; side += 2) {
			int v = eye_at(g, W, H, px + side * t, py);
			if (v >= 0) {
				sum += v;
				n++;
			}
		}
	return n ? (int) (sum / n) : 0;
}

/*
 * Where the iris seen in column x ends going up (dir -1) or down (dir 1) from the pupil: the
 * eyelid where it covers the iris, else the iris edge. The search ends half a radius past the iris.
 */
static void lid_point(const unsigned char *g, int px, int py, int pr, int ir, int dx, int dir, int iris, int band, jdouble *out)
{
	int x = px + dx;
	int y = py + dir * ((abs(dx) < pr ? (int) sqrt((double) pr * pr - (double) dx * dx) : 0) + 2);
	int limit = py + dir * (ir + ir / 2);
	while (y != limit) {
		int v = eye_at(g, W, H, x, y + dir);
		if (v < 0 || abs(v - iris) > band)
			break;
		y += dir;
	}
	out[0] = x;
	out[1] = y;
}

JNIEXPORT jdoubleArray JNICALL Java_com_example_testimage_arrybyte_callkind(JNIEnv *env, jclass cls, jbyteArray image, jint px, jint py, jint ir, jint pr)
{
	jbyte *pixels = (*env)->GetByteArrayElements(env, image, NULL);
	const unsigned char *g = (const unsigned char *) pixels;
	int iris = row_mean(g, px, py, pr + 3, ir - 3);
	int band = abs(row_mean(g, px, py, ir + 4, ir + 8) - iris) / 2;
	if (band < 10)
		band = 10;
	jdouble out[12];
	for (int i = 0; i < 3; i++) {
		int dx = (i - 1) * ir * 6 / 10;
		lid_point(g, px, py, pr, ir, dx, -1, iris, band, out + 2 * i);
		lid_point(g, px, py, pr, ir, dx, 1, iris, band, out + 6 + 2 * i);
	}
	(*env)->ReleaseByteArrayElements(env, image, pixels, JNI_ABORT);
	jdoubleArray result = (*env)->NewDoubleArray(env, 12);
	(*env)->SetDoubleArrayRegion(env, result, 0, 12, out);
	return result;
}
