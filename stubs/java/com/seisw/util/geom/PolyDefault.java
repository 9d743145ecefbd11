// Stand-in for GPCJ polygon clipping (com.seisw.util.geom), not the real library: the clipping is
// done with JTS (org.locationtech.jts), x and y are used as plane coordinates.
package com.seisw.util.geom;

import java.util.ArrayList;
import java.util.List;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.geom.Polygonal;

/**
 * Unlike GPCJ, whose PolyDefault reads its points from its first inner polygon, this stub exposes
 * the outer ring of the largest part, without the closing point. add throws IllegalStateException
 * once the object holds a clipping result. A contour with fewer than three distinct points gives
 * an empty area, and a self-crossing contour is repaired with buffer(0) before clipping.
 */
public class PolyDefault implements Poly {
    private static final GeometryFactory FACTORY = new GeometryFactory();
    private final List<Coordinate> points = new ArrayList<>();
    private Geometry area; // polygonal result of an operation, or null while built from points

    public PolyDefault() {
    }

    private PolyDefault(Geometry area) {
        this.area = area;
        Polygon main = null;
        for (int i = 0; i < area.getNumGeometries(); i++) {
            Polygon p = (Polygon) area.getGeometryN(i);
            if (main == null || p.getArea() > main.getArea()) main = p;
        }
        if (main != null) {
            Coordinate[] ring = main.getExteriorRing().getCoordinates();
            for (int i = 0; i < ring.length - 1; i++) points.add(ring[i]);
        }
    }

    public void add(double x, double y) {
        if (area != null) throw new IllegalStateException("points can only be added to a polygon being built");
        points.add(new Coordinate(x, y));
    }

    @Override
    public int getNumPoints() {
        return points.size();
    }

    @Override
    public double getX(int index) {
        return points.get(index).x;
    }

    @Override
    public double getY(int index) {
        return points.get(index).y;
    }

    @Override
    public boolean isEmpty() {
        return geometry().isEmpty();
    }

    @Override
    public int getNumInnerPoly() {
        Geometry g = geometry();
        int contours = 0;
        for (int i = 0; i < g.getNumGeometries(); i++) contours += 1 + ((Polygon) g.getGeometryN(i)).getNumInteriorRing();
        return contours;
    }

    @Override
    public PolyDefault intersection(Poly other) {
        return new PolyDefault(polygonal(geometry().intersection(toGeometry(other))));
    }

    @Override
    public PolyDefault difference(Poly other) {
        return new PolyDefault(polygonal(geometry().difference(toGeometry(other))));
    }

    private Geometry geometry() {
        if (area == null) area = fromPoints(points);
        return area;
    }

    private static Geometry toGeometry(Poly poly) {
        if (poly instanceof PolyDefault) return ((PolyDefault) poly).geometry();
        List<Coordinate> pts = new ArrayList<>();
        for (int i = 0; i < poly.getNumPoints(); i++) pts.add(new Coordinate(poly.getX(i), poly.getY(i)));
        return fromPoints(pts);
    }

    /** A valid polygonal area from a contour (closed or not; self-crossings are resolved). */
    private static Geometry fromPoints(List<Coordinate> pts) {
        List<Coordinate> ring = new ArrayList<>();
        for (Coordinate c : pts) {
            if (ring.isEmpty() || !ring.get(ring.size() - 1).equals2D(c)) ring.add(c);
        }
        if (ring.size() > 1 && ring.get(0).equals2D(ring.get(ring.size() - 1))) ring.remove(ring.size() - 1);
        if (ring.size() < 3) return FACTORY.createMultiPolygon();
        ring.add(ring.get(0));
        Polygon polygon = FACTORY.createPolygon(ring.toArray(new Coordinate[0]));
        return polygonal(polygon.isValid() ? polygon : polygon.buffer(0));
    }

    /** Only the area parts of g (drops the lines and points an operation may leave), as polygons. */
    private static Geometry polygonal(Geometry g) {
        List<Polygon> parts = new ArrayList<>();
        collect(g, parts);
        return FACTORY.createMultiPolygon(parts.toArray(new Polygon[0]));
    }

    private static void collect(Geometry g, List<Polygon> parts) {
        if (g instanceof Polygon) {
            if (!g.isEmpty() && g.getArea() > 0) parts.add((Polygon) g);
        } else if (g instanceof Polygonal || g.getNumGeometries() > 1) {
            for (int i = 0; i < g.getNumGeometries(); i++) collect(g.getGeometryN(i), parts);
        } else if (g.getNumGeometries() == 1 && g.getGeometryN(0) != g) {
            collect(g.getGeometryN(0), parts);
        }
    }
}
