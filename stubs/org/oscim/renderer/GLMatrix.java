/*
 * Stand-in for vtm's GLMatrix, whose body is native code in vtm's vtm-jni library, which no
 * registry serves for this JVM. The same 4x4 matrix, column-major as OpenGL reads it, kept in Java:
 * the arithmetic is Android's own android.opengl.Matrix. The map's viewport needs it to project
 * between the screen and the map; drawing with it needs the GL thread, which has no surface here.
 */
package org.oscim.renderer;

import android.opengl.Matrix;

import org.oscim.backend.GLAdapter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class GLMatrix {
    private final float[] m = new float[16];
    private final float[] tmp = new float[16];
    private final float[] vec = new float[8];
    private final FloatBuffer buffer = ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

    public void set(float[] values) {
        System.arraycopy(values, 0, m, 0, 16);
    }

    public void get(float[] values) {
        System.arraycopy(m, 0, values, 0, 16);
    }

    public void copy(GLMatrix other) {
        set(other.m);
    }

    /** projects the point x, y, z of v in place, divided by w */
    public void prj(float[] v) {
        prj3D(v, 0, 1);
    }

    public void prj3D(float[] v, int offset, int count) {
        for (int i = offset; i < offset + count * 3; i += 3)
            project(v[i], v[i + 1], v[i + 2], v, i, 3);
    }

    public void prj2D(float[] v, int offset, int count) {
        prj2D(v, offset, v, offset, count);
    }

    public void prj2D(float[] src, int srcOffset, float[] dst, int dstOffset, int count) {
        for (int i = 0; i < count * 2; i += 2)
            project(src[srcOffset + i], src[srcOffset + i + 1], 0, dst, dstOffset + i, 2);
    }

    private void project(float x, float y, float z, float[] out, int at, int n) {
        vec[0] = x;
        vec[1] = y;
        vec[2] = z;
        vec[3] = 1;
        Matrix.multiplyMV(vec, 4, m, 0, vec, 0);
        for (int i = 0; i < n; i++)
            out[at + i] = vec[4 + i] / vec[7];
    }

    /** this = this * rhs */
    public void multiplyRhs(GLMatrix rhs) {
        Matrix.multiplyMM(tmp, 0, m, 0, rhs.m, 0);
        set(tmp);
    }

    /** this = lhs * this */
    public void multiplyLhs(GLMatrix lhs) {
        Matrix.multiplyMM(tmp, 0, lhs.m, 0, m, 0);
        set(tmp);
    }

    /** this = lhs * rhs */
    public void multiplyMM(GLMatrix lhs, GLMatrix rhs) {
        Matrix.multiplyMM(tmp, 0, lhs.m, 0, rhs.m, 0);
        set(tmp);
    }

    public void transposeM(GLMatrix mat) {
        Matrix.transposeM(tmp, 0, mat.m, 0);
        set(tmp);
    }

    /** a rotation by the angle in degrees around the axis x, y, z */
    public void setRotation(float angle, float x, float y, float z) {
        Matrix.setRotateM(m, 0, angle, x, y, z);
    }

    public void setTranslation(float x, float y, float z) {
        Matrix.setIdentityM(m, 0);
        Matrix.translateM(m, 0, x, y, z);
    }

    public void setScale(float x, float y, float z) {
        Matrix.setIdentityM(m, 0);
        Matrix.scaleM(m, 0, x, y, z);
    }

    /** a translation by tx, ty after a scale of x and y */
    public void setTransScale(float tx, float ty, float scale) {
        setScale(scale, scale, 1);
        m[12] = tx;
        m[13] = ty;
    }

    public void setAsUniform(int location) {
        buffer.clear();
        buffer.put(m).flip();
        GLAdapter.gl.uniformMatrix4fv(location, 1, false, buffer);
    }

    public void setValue(int pos, float value) {
        m[pos] = value;
    }

    /** moves what this matrix draws by delta steps in depth, for the drawing order of layers */
    public void addDepthOffset(int delta) {
        m[14] += m[10] * delta * (1f / 256);
    }

    public void setIdentity() {
        Matrix.setIdentityM(m, 0);
    }

    public static void frustumM(float[] m, int offset, float left, float right, float bottom, float top, float near, float far) {
        Matrix.frustumM(m, offset, left, right, bottom, top, near, far);
    }

    public static boolean invertM(float[] mInv, int mInvOffset, float[] m, int mOffset) {
        return Matrix.invertM(mInv, mInvOffset, m, mOffset);
    }

    public static void lookAt(float[] rm, int rmOffset, float eyeX, float eyeY, float eyeZ, float centerX, float centerY, float centerZ,
                              float upX, float upY, float upZ) {
        Matrix.setLookAtM(rm, rmOffset, eyeX, eyeY, eyeZ, centerX, centerY, centerZ, upX, upY, upZ);
    }

    public static void orthoM(float[] m, int offset, float left, float right, float bottom, float top, float near, float far) {
        Matrix.orthoM(m, offset, left, right, bottom, top, near, far);
    }
}
