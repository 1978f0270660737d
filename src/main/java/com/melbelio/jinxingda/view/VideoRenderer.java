/*
 * Draws the most recent frame on a GLSurfaceView as one texture stretched over the whole viewport,
 * using OpenGL ES 2. setFrame, called from another thread, stores the bitmap and a fresh flag
 * under the object lock and requests a render. onDrawFrame uploads the bitmap only when it is
 * fresh; otherwise it redraws the texture already uploaded.
 */
package com.melbelio.jinxingda.view;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/** Draws the latest video frame that StreamController hands it as a full-surface texture. */
public class VideoRenderer implements GLSurfaceView.Renderer {
    /**
     * Four vertices of x, y, u, v, so 16 bytes per vertex. Corner (-1,-1) takes texture (0,1), a
     * vertical flip that puts the bitmap's top row, uploaded at v 0, at the top of the screen. The
     * order bottom-left, bottom-right, top-left, top-right suits a triangle strip.
     */
    private static final float[] QUAD = {-1, -1, 0, 1, 1, -1, 1, 1, -1, 1, 0, 0, 1, 1, 1, 0};
    private final GLSurfaceView surface;
    private final FloatBuffer quad;
    private Bitmap frame;
    private boolean fresh;
    private int program;
    private int texture;

    public VideoRenderer(GLSurfaceView surface) {
        this.surface = surface;
        // GLSurfaceView needs the client version set before a renderer is attached to it.
        surface.setEGLContextClientVersion(2);
        // Vertex arrays passed straight to GL must be direct buffers in native byte order.
        quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        quad.put(QUAD).position(0);
    }

    /** Called from the stream thread with each decoded frame. */
    public synchronized void setFrame(Bitmap bitmap) {
        frame = bitmap;
        fresh = true;
        surface.requestRender();
    }

    public synchronized void release() {
        frame = null;
        fresh = false;
    }

    private static int shader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER,
                "attribute vec4 p; attribute vec2 t; varying vec2 v; void main() { gl_Position = p; v = t; }"));
        GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER,
                "precision mediump float; varying vec2 v; uniform sampler2D s;"
                        + " void main() { gl_FragColor = texture2D(s, v); }"));
        GLES20.glLinkProgram(program);
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        texture = ids[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        // Linear filtering without mipmaps, together with edge clamping, lets frames of any size
        // form a complete texture in ES 2, not only power-of-two sizes.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        synchronized (this) {
            // A new surface has lost the old texture, so a frame already held is marked fresh to
            // be uploaded again.
            fresh = frame != null;
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        synchronized (this) {
            // With no frame, or after release, the surface stays cleared to black.
            if (frame == null) {
                return;
            }
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            if (fresh) {
                // Uploading inside the lock keeps setFrame from swapping the bitmap mid-upload.
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, frame, 0);
                fresh = false;
            }
        }
        GLES20.glUseProgram(program);
        int position = GLES20.glGetAttribLocation(program, "p");
        int coord = GLES20.glGetAttribLocation(program, "t");
        // Positions start at float 0 and texture coordinates at float 2 of the same buffer, both
        // with the 16-byte stride.
        quad.position(0);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad);
        quad.position(2);
        GLES20.glVertexAttribPointer(coord, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glEnableVertexAttribArray(coord);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }
}
