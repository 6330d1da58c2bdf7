package ru.veldatia.tomochat

import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.concurrent.FutureTask

/**
 * Draws the camera through OpenGL ES 2 (EGL14/GLES20) on its own thread.
 *
 * The camera renders into [getCameraSurface], a SurfaceTexture on an external OES texture whose
 * buffer has the capture size. Every camera frame is drawn to the preview surface and, while an
 * encoder surface is set, to the MediaRecorder's input surface too. In cover mode (fullscreen) the
 * frame fills each target keeping the aspect of the display-oriented image; otherwise it is drawn
 * whole.
 */
class CameraGlRenderer(private var bufferW: Int, private var bufferH: Int) {

    companion object {
        private const val VERTEX_SHADER = """
            uniform mat4 uTexMatrix;
            uniform vec2 uScale;
            attribute vec4 aPosition;
            attribute vec2 aTexCoord;
            varying vec2 vTexCoord;
            void main() {
                gl_Position = aPosition;
                vTexCoord = (uTexMatrix * vec4(0.5 + (aTexCoord - 0.5) * uScale, 0.0, 1.0)).xy;
            }
        """
        private const val FRAGMENT_SHADER = """
            #extension GL_OES_EGL_image_external : require
            precision mediump float;
            varying vec2 vTexCoord;
            uniform samplerExternalOES sTexture;
            void main() { gl_FragColor = texture2D(sTexture, vTexCoord); }
        """
        // A full-target quad as a triangle strip: x, y, then u, v.
        private val QUAD = floatArrayOf(
            -1f, -1f, 0f, 0f,
             1f, -1f, 1f, 0f,
            -1f,  1f, 0f, 1f,
             1f,  1f, 1f, 1f)
    }

    // ── GL thread ────────────────────────────────────────────────────────────────
    private val thread  = HandlerThread("CameraGl").apply { start() }
    private val handler = Handler(thread.looper)

    // ── EGL ──────────────────────────────────────────────────────────────────────
    private var display: EGLDisplay? = null
    private var config:  EGLConfig?  = null
    private var context: EGLContext? = null
    /** 1×1 pbuffer that keeps the context current while no target surface exists */
    private var pbuffer: EGLSurface? = null
    private var previewEgl: EGLSurface? = null
    private var encoderEgl: EGLSurface? = null
    private var previewSurface: Surface? = null

    // ── GL objects ───────────────────────────────────────────────────────────────
    private var program = 0
    private var textureId = 0
    private val quad: FloatBuffer = ByteBuffer.allocateDirect(QUAD.size * Float.SIZE_BYTES)
        .order(ByteOrder.nativeOrder()).asFloatBuffer().apply { put(QUAD); position(0) }
    private val texMatrix = FloatArray(16)

    // ── Camera input ─────────────────────────────────────────────────────────────
    private lateinit var cameraTexture: SurfaceTexture
    private lateinit var cameraSurface: Surface

    // ── Geometry / first frame (read on the GL thread) ───────────────────────────
    @Volatile private var cover  = false
    @Volatile private var imageW = 0
    @Volatile private var imageH = 0
    @Volatile private var onFirstFrame: (() -> Unit)? = null
    private var firstFrameDrawn = false

    init { onGl { setUp() } }

    /** Called once, on the GL thread, after the first camera frame is drawn. */
    fun setOnFirstFrame(callback: () -> Unit) { onFirstFrame = callback }

    /** Sets the camera input buffer to the capture size. */
    fun setBufferSize(w: Int, h: Int) = onGl {
        bufferW = w; bufferH = h
        cameraTexture.setDefaultBufferSize(w, h)
    }

    /** Cover mode fills each target with the display-oriented image ([imageW]×[imageH]). */
    fun setCover(cover: Boolean, imageW: Int, imageH: Int) {
        this.imageW = imageW; this.imageH = imageH
        this.cover  = cover
    }

    /** Draws to [surface] from now on, in place of any previous preview surface. */
    fun setPreviewSurface(surface: Surface) = onGl {
        previewEgl?.let { EGL14.eglDestroySurface(display, it) }
        previewEgl = null
        previewSurface?.takeIf { it !== surface }?.release()
        previewSurface = surface
        previewEgl = windowSurface(surface)
    }

    /** The surface the camera renders into. */
    fun getCameraSurface(): Surface = cameraSurface

    /** Also draws every frame to [surface] (the encoder's input), or stops that when null. */
    fun setEncoderSurface(surface: Surface?) = onGl {
        encoderEgl?.let {
            EGL14.eglMakeCurrent(display, pbuffer, pbuffer, context)
            EGL14.eglDestroySurface(display, it)
        }
        encoderEgl = surface?.let { windowSurface(it) }
    }

    /** Frees the GL context and its surfaces, then ends the GL thread. */
    fun release() {
        onGl {
            cameraTexture.setOnFrameAvailableListener(null)
            EGL14.eglMakeCurrent(display, pbuffer, pbuffer, context)
            GLES20.glDeleteProgram(program)
            GLES20.glDeleteTextures(1, intArrayOf(textureId), 0)
            cameraSurface.release()
            cameraTexture.release()
            for (s in listOfNotNull(previewEgl, encoderEgl, pbuffer)) EGL14.eglDestroySurface(display, s)
            previewEgl = null; encoderEgl = null; pbuffer = null
            previewSurface?.release()
            previewSurface = null
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
            EGL14.eglDestroyContext(display, context)
            EGL14.eglReleaseThread()
            EGL14.eglTerminate(display)
        }
        thread.quitSafely()
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // ── GL thread internals
    // ─────────────────────────────────────────────────────────────────────────────

    /** Runs [block] on the GL thread and waits for it; its exception is rethrown here. */
    private fun <T> onGl(block: () -> T): T {
        if (Thread.currentThread() === thread) return block()
        val task = FutureTask(block)
        handler.post(task)
        try {
            return task.get()
        } catch (e: java.util.concurrent.ExecutionException) {
            throw e.cause ?: e
        }
    }

    private fun setUp() {
        val dpy = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        val version = IntArray(2)
        check(EGL14.eglInitialize(dpy, version, 0, version, 1)) { "eglInitialize failed" }
        display = dpy
        val configs = arrayOfNulls<EGLConfig>(1)
        val count = IntArray(1)
        // Recordable, so the encoder's input surface accepts this config.
        val attribs = intArrayOf(
            EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGLExt.EGL_RECORDABLE_ANDROID, EGL14.EGL_TRUE,
            EGL14.EGL_NONE)
        check(EGL14.eglChooseConfig(dpy, attribs, 0, configs, 0, 1, count, 0) && count[0] > 0) { "no EGL config" }
        config  = configs[0]
        context = EGL14.eglCreateContext(dpy, config, EGL14.EGL_NO_CONTEXT,
            intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0)
        pbuffer = EGL14.eglCreatePbufferSurface(dpy, config,
            intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE), 0)
        check(EGL14.eglMakeCurrent(dpy, pbuffer, pbuffer, context)) { "eglMakeCurrent failed" }

        program = linkProgram()
        val tex = IntArray(1)
        GLES20.glGenTextures(1, tex, 0)
        textureId = tex[0]
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)

        cameraTexture = SurfaceTexture(textureId)
        cameraTexture.setDefaultBufferSize(bufferW, bufferH)
        cameraTexture.setOnFrameAvailableListener({ drawFrame() }, handler)
        cameraSurface = Surface(cameraTexture)
    }

    private fun linkProgram(): Int {
        val prog = GLES20.glCreateProgram()
        for ((type, source) in listOf(GLES20.GL_VERTEX_SHADER to VERTEX_SHADER, GLES20.GL_FRAGMENT_SHADER to FRAGMENT_SHADER)) {
            val shader = GLES20.glCreateShader(type)
            GLES20.glShaderSource(shader, source.trimIndent())
            GLES20.glCompileShader(shader)
            val ok = IntArray(1)
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, ok, 0)
            check(ok[0] != 0) { "shader: ${GLES20.glGetShaderInfoLog(shader)}" }
            GLES20.glAttachShader(prog, shader)
            GLES20.glDeleteShader(shader)
        }
        GLES20.glLinkProgram(prog)
        val ok = IntArray(1)
        GLES20.glGetProgramiv(prog, GLES20.GL_LINK_STATUS, ok, 0)
        check(ok[0] != 0) { "program: ${GLES20.glGetProgramInfoLog(prog)}" }
        return prog
    }

    private fun windowSurface(surface: Surface): EGLSurface =
        EGL14.eglCreateWindowSurface(display, config, surface, intArrayOf(EGL14.EGL_NONE), 0)

    /** Latches the new camera frame and draws it to the preview, then to the encoder if set. */
    private fun drawFrame() {
        // The frame is latched even with no preview surface yet, so the camera's queue keeps moving.
        val preview = previewEgl
        EGL14.eglMakeCurrent(display, preview ?: pbuffer, preview ?: pbuffer, context)
        cameraTexture.updateTexImage()
        if (preview == null) return
        cameraTexture.getTransformMatrix(texMatrix)
        drawTo(preview)
        encoderEgl?.let { enc ->
            EGL14.eglMakeCurrent(display, enc, enc, context)
            drawTo(enc)
            // The encoder takes the camera's timestamp as the frame's presentation time.
            EGLExt.eglPresentationTimeANDROID(display, enc, cameraTexture.timestamp)
            EGL14.eglSwapBuffers(display, enc)
        }
        EGL14.eglSwapBuffers(display, preview)
        if (!firstFrameDrawn) {
            firstFrameDrawn = true
            onFirstFrame?.invoke()
        }
    }

    /** Draws the current frame over the whole of [target], cropped to fill it in cover mode. */
    private fun drawTo(target: EGLSurface) {
        val size = IntArray(2)
        EGL14.eglQuerySurface(display, target, EGL14.EGL_WIDTH, size, 0)
        EGL14.eglQuerySurface(display, target, EGL14.EGL_HEIGHT, size, 1)
        var sx = 1f
        var sy = 1f
        if (cover && imageW > 0 && imageH > 0 && size[0] > 0 && size[1] > 0) {
            // Only the middle part of the image that has the target's aspect is sampled. For
            // example, a 1080×1920 image on a 1080×2400 view keeps 80% of its width.
            val imageAspect  = imageW.toFloat() / imageH
            val targetAspect = size[0].toFloat() / size[1]
            if (imageAspect > targetAspect) sx = targetAspect / imageAspect else sy = imageAspect / targetAspect
        }
        GLES20.glViewport(0, 0, size[0], size[1])
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        GLES20.glUseProgram(program)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sTexture"), 0)
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0)
        GLES20.glUniform2f(GLES20.glGetUniformLocation(program, "uScale"), sx, sy)
        val position = GLES20.glGetAttribLocation(program, "aPosition")
        val texCoord = GLES20.glGetAttribLocation(program, "aTexCoord")
        quad.position(0)
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad)
        quad.position(2)
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, quad)
        GLES20.glEnableVertexAttribArray(position)
        GLES20.glEnableVertexAttribArray(texCoord)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(position)
        GLES20.glDisableVertexAttribArray(texCoord)
    }
}
