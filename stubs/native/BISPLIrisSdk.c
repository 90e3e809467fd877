/*
 * Stand-in for libBISPLIrisSdk, the maker's circle detection library behind
 * com.talvador.circledetection.NativeFilterFunc: computes from the pixels it gets, with the eye
 * finding of eyefind.h. Pixels are ARGB ints in row order.
 */
#include <jni.h>
#include <stdint.h>
#include "eyefind.h"

/* radius limits in quarters of a 640 pixel wide frame, as Pupil passes them */
static int pupil_min = 5, pupil_max = 30, iris_min = 30, iris_max = 52;
static int quality_min = 0, quality_max = 0x7fffffff, thresold = 10;

#define GREY_ARGB(v) ((jint) (0xff000000u | ((v) << 16) | ((v) << 8) | (v)))
#define MID_GREY GREY_ARGB(0x80u)

JNIEXPORT jint JNICALL Java_com_talvador_circledetection_NativeFilterFunc_setPupilMinMaxR(JNIEnv *env, jclass cls, jint min, jint max)
{
	pupil_min = min;
	pupil_max = max;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_talvador_circledetection_NativeFilterFunc_setIrisMinMaxR(JNIEnv *env, jclass cls, jint min, jint max)
{
	iris_min = min;
	iris_max = max;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_talvador_circledetection_NativeFilterFunc_setQuality(JNIEnv *env, jclass cls, jint min, jint max)
{
	quality_min = min;
	quality_max = max;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_talvador_circledetection_NativeFilterFunc_setThresold(JNIEnv *env, jclass cls, jint in)
{
	thresold = in;
	return 0;
}

static jintArray new_int_array(JNIEnv *env, const jint *values, jsize n)
{
	jintArray result = (*env)->NewIntArray(env, n);
	if (result != NULL)
		(*env)->SetIntArrayRegion(env, result, 0, n, values);
	return result;
}

/* {pupil r, x, y, iris r, x, y, sharpness}, zeros when there is no eye */
JNIEXPORT jintArray JNICALL Java_com_talvador_circledetection_NativeFilterFunc_findpupil(JNIEnv *env, jclass cls, jintArray src, jint w, jint h, jint thres, jdouble scale)
{
	jint *pixels = (*env)->GetIntArrayElements(env, src, NULL);
	unsigned char *g = malloc((size_t) w * h);
	for (long i = 0; i < (long) w * h; i++)
		g[i] = eye_grey(pixels[i]);
	(*env)->ReleaseIntArrayElements(env, src, pixels, JNI_ABORT);
	double unit = 4.0 * scale * w / 640;
	eye_t e;
	find_eye(g, w, h, (int) (pupil_min * unit), (int) (pupil_max * unit), (int) (iris_min * unit),
			(int) (iris_max * unit), thresold * thres, &e);
	free(g);
	jint out[7] = {e.pr, e.px, e.py, e.ir, e.ix, e.iy, e.sharpness};
	return new_int_array(env, out, 7);
}

/*
 * Copies the box around the iris that Pupil.getMaskPixel computes; with mask, pixels farther
 * from the iris centre than ir + margin become mid grey, and with mask_pupil so do the pupil's.
 * full keeps the whole frame instead of the box.
 */
static jintArray mask(JNIEnv *env, jintArray src, int w, int h, int margin, int px, int py, int pr,
		int ix, int iy, int ir, int masked, int mask_pupil, int full)
{
	int mw = (int) (ir * 0.6), mh = (int) (ir * 0.2);
	int x0 = full ? 0 : ix - ir - mw, y0 = full ? 0 : iy - ir - mh;
	int bw = full ? w : 2 * ir + 2 * mw, bh = full ? h : 2 * ir + 2 * mh;
	long outer = (long) (ir + margin) * (ir + margin), inner = (long) pr * pr;
	jint *pixels = (*env)->GetIntArrayElements(env, src, NULL);
	jint *out = malloc(sizeof(jint) * bw * bh);
	for (int y = 0; y < bh; y++)
		for (int x = 0; x < bw; x++) {
			int sx = x0 + x, sy = y0 + y;
			long di = (long) (sx - ix) * (sx - ix) + (long) (sy - iy) * (sy - iy);
			long dp = (long) (sx - px) * (sx - px) + (long) (sy - py) * (sy - py);
			int outside = sx < 0 || sy < 0 || sx >= w || sy >= h;
			if (outside || (masked && di > outer) || (mask_pupil && dp <= inner))
				out[y * bw + x] = MID_GREY;
			else
				out[y * bw + x] = pixels[sy * w + sx];
		}
	(*env)->ReleaseIntArrayElements(env, src, pixels, JNI_ABORT);
	jintArray result = new_int_array(env, out, bw * bh);
	free(out);
	return result;
}

JNIEXPORT jintArray JNICALL Java_com_talvador_circledetection_NativeFilterFunc_getMask(JNIEnv *env, jclass cls, jintArray src, jint w, jint h, jint margin, jint px, jint py, jint pr, jint ix, jint iy, jint ir)
{
	return mask(env, src, w, h, margin, px, py, pr, ix, iy, ir, 1, 0, 0);
}

JNIEXPORT jintArray JNICALL Java_com_talvador_circledetection_NativeFilterFunc_getMaskK3(JNIEnv *env, jclass cls, jintArray src, jint w, jint h, jint px, jint py, jint pr, jint ix, jint iy, jint ir)
{
	return mask(env, src, w, h, 0, px, py, pr, ix, iy, ir, 0, 0, 0);
}
