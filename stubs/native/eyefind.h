/*
 * Stand-in eye finding shared by the native stand-ins libBISPLIrisSdk and libTalvadorSDK (the
 * scanner maker's libraries are not to be had): finds the dark pupil disc and the iris edge around
 * it in a grey image, one byte a pixel, and scores how sharp and clear the eye is.
 */
#ifndef EYEFIND_H
#define EYEFIND_H

#include <math.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
	int pr, px, py;    /* pupil radius and centre */
	int ir, ix, iy;    /* iris radius and centre */
	int sharpness;     /* steepest step of the pupil edge, 50 for a one pixel step, 0..99 */
	int contrast;      /* twice the grey difference of sclera and pupil, 0..510 */
	int edges;         /* iris edge rays that agree with the found radius */
} eye_t;

static int eye_at(const unsigned char *g, int w, int h, int x, int y)
{
	if (x < 0 || y < 0 || x >= w || y >= h)
		return -1;
	return g[y * w + x];
}

/* grey at distance t from (cx, cy) along the unit direction (dx, dy), -1 outside the image */
static int eye_ray(const unsigned char *g, int w, int h, int cx, int cy, double dx, double dy, int t)
{
	return eye_at(g, w, h, (int) lround(cx + dx * t), (int) lround(cy + dy * t));
}

static int eye_cmp(const void *a, const void *b)
{
	return *(const int *) a - *(const int *) b;
}

/* mean grey of the rays' samples from t0 to t1, or -1 when none lies inside */
static int eye_ring_mean(const unsigned char *g, int w, int h, int cx, int cy, int t0, int t1)
{
	long sum = 0, n = 0;
	for (int a = 0; a < 16; a++) {
		double ang = a * M_PI / 8;
		for (int t = t0; t <= t1; t++) {
			int v = eye_ray(g, w, h, cx, cy, cos(ang), sin(ang), t);
			if (v >= 0) {
				sum += v;
				n++;
			}
		}
	}
	return n ? (int) (sum / n) : -1;
}

/*
 * Radii are in pixels of g. min_contrast is the least grey step that counts as an edge.
 * Returns 1 and fills eye when a pupil with an iris around it is found, else 0 and zeros.
 */
static int find_eye(const unsigned char *g, int w, int h, int pupil_min, int pupil_max,
		int iris_min, int iris_max, int min_contrast, eye_t *eye)
{
	memset(eye, 0, sizeof(*eye));
	long n = (long) w * h, sum = 0;
	int lo = 255;
	for (long i = 0; i < n; i++) {
		sum += g[i];
		if (g[i] < lo)
			lo = g[i];
	}
	int mean = (int) (sum / n);
	if (mean - lo < min_contrast)
		return 0;

	/* pupil: the dark pixels, gathered around their centroid */
	int dark = lo + (mean - lo) / 3;
	double cx = w / 2.0, cy = h / 2.0, reach = w + h;
	long count = 0;
	for (int pass = 0; pass < 3; pass++) {
		double sx = 0, sy = 0;
		count = 0;
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				if (g[y * w + x] < dark && (x - cx) * (x - cx) + (y - cy) * (y - cy) <= reach * reach) {
					sx += x;
					sy += y;
					count++;
				}
		if (count == 0)
			return 0;
		cx = sx / count;
		cy = sy / count;
		reach = 1.5 * sqrt(count / M_PI) + 2;
	}
	int px = (int) lround(cx), py = (int) lround(cy);
	int pr = (int) lround(sqrt(count / M_PI));
	if (pr < pupil_min || pr > pupil_max)
		return 0;

	/* pupil edge: its steepest step against the step from pupil to iris */
	int pupil = eye_ring_mean(g, w, h, px, py, 0, pr / 2);
	int iris = eye_ring_mean(g, w, h, px, py, pr + 3, pr + 3 + pr / 2);
	if (pupil < 0 || iris - pupil < min_contrast)
		return 0;
	double steep = 0;
	for (int a = 0; a < 8; a++) {
		double ang = a * M_PI / 4, best = 0;
		for (int t = pr / 2; t <= pr + pr / 2; t++) {
			int v0 = eye_ray(g, w, h, px, py, cos(ang), sin(ang), t - 1);
			int v1 = eye_ray(g, w, h, px, py, cos(ang), sin(ang), t + 1);
			if (v0 >= 0 && v1 >= 0 && (v1 - v0) / 2.0 > best)
				best = (v1 - v0) / 2.0;
		}
		steep += best / 8;
	}
	int sharpness = (int) (100 * steep / (iris - pupil));

	/* iris edge: the steepest dark to light step on rays to the left and right, clear of the lids */
	int right[5], left[5], nr = 0, nl = 0;
	int from = iris_min > pr + 2 ? iris_min : pr + 2;
	for (int a = -2; a <= 2; a++) {
		for (int side = 0; side < 2; side++) {
			double ang = a * M_PI / 12 + side * M_PI;
			int best = 0, at = 0, last = 0;
			for (int t = from; t <= iris_max; t++) {
				int v0 = eye_ray(g, w, h, px, py, cos(ang), sin(ang), t - 2);
				int v1 = eye_ray(g, w, h, px, py, cos(ang), sin(ang), t + 2);
				if (v0 >= 0 && v1 >= 0 && v1 - v0 > best) {
					best = v1 - v0;
					at = last = t;
				} else if (v0 >= 0 && v1 >= 0 && v1 - v0 == best && last == t - 1) {
					last = t;
				}
			}
			/* the middle of an equally steep run */
			at = (at + last + 1) / 2;
			if (best >= min_contrast) {
				if (side == 0)
					right[nr++] = at;
				else
					left[nl++] = at;
			}
		}
	}
	if (nr < 3 || nl < 3)
		return 0;
	qsort(right, nr, sizeof(int), eye_cmp);
	qsort(left, nl, sizeof(int), eye_cmp);
	int rr = right[nr / 2], rl = left[nl / 2];
	int ir = (rr + rl) / 2;
	int edges = 0;
	for (int i = 0; i < nr; i++)
		edges += abs(right[i] - rr) * 10 <= rr;
	for (int i = 0; i < nl; i++)
		edges += abs(left[i] - rl) * 10 <= rl;
	int sclera = eye_ring_mean(g, w, h, px + (rr - rl) / 2, py, ir + 4, ir + 8);

	eye->pr = pr;
	eye->px = px;
	eye->py = py;
	eye->ir = ir;
	eye->ix = px + (rr - rl) / 2;
	eye->iy = py;
	eye->sharpness = sharpness > 99 ? 99 : sharpness;
	eye->contrast = sclera > pupil ? 2 * (sclera - pupil) : 0;
	eye->edges = edges;
	return 1;
}

/* grey of an ARGB pixel */
static unsigned char eye_grey(int argb)
{
	return (unsigned char) ((((argb >> 16) & 0xff) + 2 * ((argb >> 8) & 0xff) + (argb & 0xff)) / 4);
}

#endif
