// Stand-in for GPCJ polygon clipping (com.seisw.util.geom), not the real library.
package com.seisw.util.geom;

/**
 * A polygon area, possibly made of several parts and holes. The points are those of the outer
 * contour of its main (largest) part.
 */
public interface Poly {
    int getNumPoints();

    double getX(int index);

    double getY(int index);

    boolean isEmpty();

    /** Number of inner polygons: each contour of the area, its parts' outlines and their holes. */
    int getNumInnerPoly();

    Poly intersection(Poly other);

    Poly difference(Poly other);
}
