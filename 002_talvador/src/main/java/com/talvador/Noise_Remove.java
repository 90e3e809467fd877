package com.talvador;

/**
 * Fits the eyelid curves that Bio.retttkind7 blanks beyond.
 */
public class Noise_Remove
{
    /**
     * @return {a, b, c} of the parabola y = a*x*x + b*x + c through the three points; the points
     * need three different x values
     */
    public double[] fitparabola(QPoint[] points)
    {
        // Uses Lagrange's three-point formula; the three x values should differ, as the doc above
        // says.
        double x0 = points[0].x, x1 = points[1].x, x2 = points[2].x;
        double y0 = points[0].y, y1 = points[1].y, y2 = points[2].y;
        // If two points share an x, d is 0 and the double divisions give infinity or NaN instead
        // of throwing.
        double d = (x0 - x1) * (x0 - x2) * (x1 - x2);
        double a = (x2 * (y1 - y0) + x1 * (y0 - y2) + x0 * (y2 - y1)) / d;
        double b = (x2 * x2 * (y0 - y1) + x1 * x1 * (y2 - y0) + x0 * x0 * (y1 - y2)) / d;
        double c = (x1 * x2 * (x1 - x2) * y0 + x2 * x0 * (x2 - x0) * y1 + x0 * x1 * (x0 - x1) * y2) / d;
        return new double[]{a, b, c};
    }
}
