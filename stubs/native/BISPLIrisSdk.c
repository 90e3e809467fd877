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

JNIEXPORT jintArray JNICALL Java_com_talvador_circledetection_NativeFilterFunc_getMaskMatch(JNIEnv *env, jclass cls, jintArray src, jint w, jint h, jint margin, jint px, jint py, jint pr, jint ix, jint iy, jint ir)
{
	return mask(env, src, w, h, margin, px, py, pr, ix, iy, ir, 1, 1, 1);
}

JNIEXPORT jintArray JNICALL Java_com_talvador_circledetection_NativeFilterFunc_getMaskK3(JNIEnv *env, jclass cls, jintArray src, jint w, jint h, jint px, jint py, jint pr, jint ix, jint iy, jint ir)
{
	return mask(env, src, w, h, 0, px, py, pr, ix, iy, ir, 0, 0, 0);
}

/* one grey byte a pixel to opaque ARGB */
JNIEXPORT jintArray JNICALL Java_com_talvador_circledetection_NativeFilterFunc_getBitmap(JNIEnv *env, jclass cls, jbyteArray src, jint width, jint height)
{
	jbyte *grey = (*env)->GetByteArrayElements(env, src, NULL);
	jint *out = malloc(sizeof(jint) * width * height);
	for (long i = 0; i < (long) width * height; i++)
		out[i] = GREY_ARGB((uint32_t) (unsigned char) grey[i]);
	(*env)->ReleaseByteArrayElements(env, src, grey, JNI_ABORT);
	jintArray result = new_int_array(env, out, width * height);
	free(out);
	return result;
}

/*
 * {focus, 1 when it lies within the range setQuality set, else 0}: the focus is the mean squared
 * grey gradient over the pixels whose gradient reaches the threshold, 0 for a flat image.
 */
JNIEXPORT jintArray JNICALL Java_com_talvador_circledetection_NativeFilterFunc_imageQuality(JNIEnv *env, jclass cls, jintArray src, jint width, jint height)
{
	jint *pixels = (*env)->GetIntArrayElements(env, src, NULL);
	double sum = 0;
	long n = 0;
	for (int y = 1; y < height - 1; y++)
		for (int x = 1; x < width - 1; x++) {
			int gx = (eye_grey(pixels[y * width + x + 1]) - eye_grey(pixels[y * width + x - 1])) / 2;
			int gy = (eye_grey(pixels[(y + 1) * width + x]) - eye_grey(pixels[(y - 1) * width + x])) / 2;
			int g2 = gx * gx + gy * gy;
			if (g2 >= thresold * thresold && g2 > 0) {
				sum += g2;
				n++;
			}
		}
	(*env)->ReleaseIntArrayElements(env, src, pixels, JNI_ABORT);
	jint out[2];
	out[0] = n ? (jint) (sum / n) : 0;
	out[1] = out[0] >= quality_min && out[0] <= quality_max;
	return new_int_array(env, out, 2);
}

static jint clamp_channel(jint v)
{
	return v < 0 ? 0 : v > 262143 ? 262143 : v;
}

/* YUV420SP (a Y plane, then V,U pairs for each 2x2 block) to ARGB ints, as Pupil's Java path does */
JNIEXPORT void JNICALL Java_com_talvador_circledetection_NativeFilterFunc_nYuv420spToRgb(JNIEnv *env, jclass cls, jobject rgbi, jobject yuvBuffer, jint width, jint height)
{
	jint *rgb = (*env)->GetDirectBufferAddress(env, rgbi);
	const unsigned char *yuv = (*env)->GetDirectBufferAddress(env, yuvBuffer);
	int frame = width * height;
	for (int i = 0; i < height; i++) {
		int uvp = frame + (i >> 1) * width, u = 0, v = 0;
		for (int j = 0; j < width; j++) {
			int y = yuv[i * width + j] - 16;
			if (y < 0)
				y = 0;
			if ((j & 1) == 0) {
				v = yuv[uvp++] - 128;
				u = yuv[uvp++] - 128;
			}
			jint y1192 = 1192 * y;
			jint r = clamp_channel(y1192 + 1634 * v);
			jint g = clamp_channel(y1192 - 833 * v - 400 * u);
			jint b = clamp_channel(y1192 + 2066 * u);
			rgb[i * width + j] = (jint) (0xff000000u | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff));
		}
	}
}
