/*
 * Stand-in for vtm's TessJNI, the polygon tessellator whose body is native code in vtm's vtm-jni
 * library, which no registry serves for this JVM. It tessellates nothing: tesselate() fails, so a
 * mesh layer has no triangles to hand to the GL renderer, which draws nothing here anyway.
 */
package org.oscim.utils;

public class TessJNI {

    public TessJNI() {
    }

    public TessJNI(int bucketSize) {
    }

    public void dispose() {
    }

    public void addContour2D(float[] points) {
    }

    public void addContour2D(float[] points, int offset, int length) {
    }

    public void addContour2D(int[] index, float[] contour) {
    }

    public void addContour2D(int[] index, float[] contour, int idxStart, int idxEnd) {
    }

    public boolean tesselate() {
        return false;
    }

    public boolean tesselate(int windingRule, int elementType) {
        return false;
    }

    public int getVertexCount() {
        return 0;
    }

    public int getElementCount() {
        return 0;
    }

    public void getVertices(float[] out, int offset, int length) {
    }

    public void getVertices(short[] out, int offset, int length, float scale) {
    }

    public void getElements(int[] out, int offset, int length) {
    }

    public void getElements(short[] out, int offset, int length) {
    }

    public void getVertexIndices(int[] out, int offset, int length) {
    }

    public void getElementsWithInputVertexIds(short[] dst, int dstOffset, int offset, int length) {
    }
}
