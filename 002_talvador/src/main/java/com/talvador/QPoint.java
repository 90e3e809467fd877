package com.talvador;

/**
 * A point of whole pixels.
 */
public class QPoint
{
    /**
     * fitparabola widens these to double, which loses nothing.
     */
    public int x;
    public int y;
}
