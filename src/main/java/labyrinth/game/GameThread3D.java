/*
 * Adds an EGL path to the 2D loop. When the renderer is Renderer3D, draw creates the EGL display,
 * context and window surface on first use on this thread, resets the projection after size changes
 * and swaps buffers each frame. The window surface is dropped once the view's surface is gone and
 * rebuilt on the next draw, which calls renderer.init again. The display and context last until
 * run returns, then are freed on this same thread.
 */
package labyrinth.game;

import android.opengl.GLU;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL11;

/**
 * GameThread2D's loop for GameView3D. Renderer3D is drawn through EGL on the view's surface,
 * made once the surface exists; Renderer2D is drawn on the canvas as in 2D.
 */
class GameThread3D extends GameThread2D {

	// Variables
	private EGL10 egl;
	private EGLDisplay display;
	private EGLConfig config;
	private EGLContext eglContext;
	private EGLSurface eglSurface;
	private GL11 gl;

	// Constructor
	GameThread3D(GameView3D view, GameRenderer renderer) {
		super(view, view.holder, GameView3D.surfaceLock, view.parentActivity, renderer);
	}

	// Public methods
	public void run() {
		// Frees EGL objects only after the loop ends, on the thread whose context they belong to.
		super.run();
		if (display != null) {
			destroySurface();
			egl.eglDestroyContext(display, eglContext);
			egl.eglTerminate(display);
		}
	}

	// Protected methods
	protected void draw() {
		// Renderer2D still draws on the canvas through GameThread2D.draw.
		if (!(renderer instanceof Renderer3D)) {
			super.draw();
			return;
		}
		// The EGL surface is dropped when the view's surface is gone. The next draw that finds a
		// surface builds a new one.
		if (!surfaceExists) {
			destroySurface();
			return;
		}
		surfaceLock.acquireUninterruptibly();
		try {
			if (eglSurface == null) {
				createSurface();
			}
			// Runs after each new EGL surface or setSize. 800 × 480 gives an aspect of 1.667.
			if (sizeChanged) {
				sizeChanged = false;
				// As GameView_notused.onSurfaceChanged: 70° field of view, near 0.01, far 100.
				gl.glViewport(0, 0, width, height);
				gl.glMatrixMode(GL11.GL_PROJECTION);
				gl.glLoadIdentity();
				GLU.gluPerspective(gl, 70.0f, (float) width / height, 0.01f, 100.0f);
			}
			renderer.draw(gl);
			egl.eglSwapBuffers(display, eglSurface);
		} finally {
			surfaceLock.release();
		}
	}

	// Private methods

	/** RGB565 with a 24-bit depth buffer, as GameView_notused asks. */
	private void createSurface() {
		// The display, config and context are made once; later surfaces reuse them.
		if (display == null) {
			egl = (EGL10) EGLContext.getEGL();
			display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
			egl.eglInitialize(display, new int[2]);
			EGLConfig[] configs = new EGLConfig[1];
			// Asks for one config with at least these bit sizes and takes the first match.
			egl.eglChooseConfig(display, new int[] { EGL10.EGL_RED_SIZE, 5,
					EGL10.EGL_GREEN_SIZE, 6, EGL10.EGL_BLUE_SIZE, 5, EGL10.EGL_DEPTH_SIZE, 24,
					EGL10.EGL_NONE }, configs, 1, new int[1]);
			config = configs[0];
			eglContext = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, null);
		}
		// A fresh window surface on the holder each time the view's surface returns.
		eglSurface = egl.eglCreateWindowSurface(display, config, holder, null);
		egl.eglMakeCurrent(display, eglSurface, eglSurface, eglContext);
		gl = (GL11) eglContext.getGL();
		// The GL state is set again for the new surface, and sizeChanged forces the viewport and
		// projection on this draw.
		renderer.init(gl);
		sizeChanged = true;
	}

	private void destroySurface() {
		if (eglSurface != null) {
			// Unbinds the context before destroying the surface it is current on.
			egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE,
					EGL10.EGL_NO_CONTEXT);
			egl.eglDestroySurface(display, eglSurface);
			eglSurface = null;
		}
	}
}
