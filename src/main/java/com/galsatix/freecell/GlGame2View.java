/*
 * Hosts the game's OpenGL surface and forwards its frame, resize and touch activity to the native
 * calls on j. The constructor installs an inner renderer that resumes native GL when the surface
 * is created and passes a landscape-ordered size on resize. On every frame it first checks the
 * static exit and recreate flags, which are set outside the GL thread, before timestamping and
 * rendering. Touch events become integer codes with pointer coordinates, and Y is shifted when the
 * debug flag is on. A static, cached DisplayMetrics always reports width as the larger side.
 */
package com.galsatix.freecell;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class GlGame2View extends GLSurfaceView {
	
	private static Object lockObject = new Object();
	/**
	 * When debug is true, the renderer reports this fixed 320x240 size instead of the real surface
	 * size, and getEventY shifts touch Y to match.
	 */
	private int debugWidth = 320;
	private int debugHeight = 240;
	private boolean debug = false;
	
	/**
	 * Polled by onDrawFrame on the GL thread; when set, the next frame calls
	 * MainActivity.recreateGl instead of rendering, then clears the flag.
	 */
	public static boolean recreateGl;

	private MyRenderer renderer = null;
	
	public GlGame2View(Context context) {
		super(context);

		renderer = new MyRenderer();
		recreateGl = false;
		
		// GLSurfaceView requires setRenderer before setRenderMode, so this order must stay.
		setRenderer(renderer);
		setDebugFlags(DEBUG_LOG_GL_CALLS);
		// Continuous mode runs onDrawFrame repeatedly, which is what lets the exit and recreate
		// flags be picked up without an explicit requestRender.
		setRenderMode(RENDERMODE_CONTINUOUSLY);
		requestFocus();
		setFocusableInTouchMode(true);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	class MyRenderer implements GLSurfaceView.Renderer {
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			j.native_gl_resume();
		}

		public void onSurfaceChanged(GL10 gl, int width, int height) {
			// Real sizes are saved only here, so realWidth and realHeight stay zero unless debug
			// is on.
			if (debug) {
				realWidth  = width;
				realHeight = height;
				width  = debugWidth;
				height = debugHeight;
			} 
			
			// Swaps so the native side always gets width >= height; for example, 720x1280 is
			// passed as 1280x720.
			if (width < height) {
				int a = height;
				height = width;
				width = a;
			}

			j.native_gl_resize(width, height);
		}

		public void onDrawFrame(GL10 gl) {
			// Exit is checked before recreation and rendering, so a frame that exits does nothing
			// else.
			if (MainActivity.doExitGame) {
				MainActivity.exitGame();
				MainActivity.doExitGame = false;
				return;
			}
			
			if (recreateGl) {
				MainActivity.recreateGl();
				recreateGl = false;
				return;
			}
	
			// Stamped before the enableGLRender check, so lastDraw advances even while rendering
			// is disabled.
			MainActivity.lastDraw = System.currentTimeMillis();
			
			if (MainActivity.enableGLRender)
				j.native_gl_render();
		}
	}	

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		final int action_code = action & MotionEvent.ACTION_MASK;
		int type = -1;

		switch (action_code) {
		case MotionEvent.ACTION_POINTER_DOWN: {
			// The pointer index sits in the action's upper bits; an action of 0x0105 gives index
			// 1.
			final int index = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			j.native_on_touch(32, event.getX(index), getEventY(event.getY(index)));
			return true;
		}

		case MotionEvent.ACTION_POINTER_UP: {
			final int index = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			// Sends 8 when pointer index 0 lifts and 64 otherwise, the same pair ACTION_UP uses
			// below.
			j.native_on_touch(index == 0 ? 8 : 64, event.getX(index), getEventY(event.getY(index)));
			return true;
		}

		case MotionEvent.ACTION_MOVE:
			type = 16;
			final int n = event.getPointerCount();
			if (n <= 0)
				break;
		
			// Each pointer is reported by its id; only ids 0 and 1 are forwarded, with codes 16
			// and 128, and any others are dropped.
			for (int i = 0; i < n; ++i) {
				final int p = event.getPointerId(i);
				if (p == 1)
					j.native_on_touch(128, event.getX(i), getEventY(event.getY(i)));
				else if (p == 0)
					j.native_on_touch(16, event.getX(i), getEventY(event.getY(i)));
			}
			// Returns here so the single-pointer dispatch at the end is not repeated for moves.
			return true;

		case MotionEvent.ACTION_UP:
			type = (event.getPointerId(0) == 0) ? 8 : 64;
			break;

		case MotionEvent.ACTION_DOWN:
			type = 4;
			break;
			
		case MotionEvent.ACTION_CANCEL:
			type = 1;
			break;
			
		case MotionEvent.ACTION_OUTSIDE:
			type = 2;
			break;
		}

		// Unhandled actions leave type at -1, so nothing is sent, yet the event is still consumed.
		if (type > 0)
			j.native_on_touch(type, event.getX(), getEventY(event.getY()));
		
		return true;
	}
	
	private int realWidth;
	private int realHeight;
	
	/**
	 * With debug on and a real height of 480, a touch at y=300 becomes 300 - (480 - 240) = 60.
	 */
	private float getEventY(float y) {
		if (!debug)
			return y;
		
		return y - (realHeight - debugHeight);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private static DisplayMetrics m_DisplayMetrics;
	/**
	 * Filled on the first call and cached in a static field, so later calls ignore the passed
	 * context and return the same object.
	 */
	public static DisplayMetrics getDisplayMetrics(Context activity) {
		if (m_DisplayMetrics == null) {
			m_DisplayMetrics = new DisplayMetrics();
			WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			
			display.getMetrics(m_DisplayMetrics);
			
			int width =  m_DisplayMetrics.widthPixels;
			int height =  m_DisplayMetrics.heightPixels;
			
			// Forces a landscape order regardless of the current rotation, matching
			// onSurfaceChanged.
			m_DisplayMetrics.widthPixels = Math.max(width, height);
			m_DisplayMetrics.heightPixels = Math.min(width, height);
			
			// Height is reduced by 48 pixels on API levels 11 and 12, and by 20 on one specific
			// device model.
			if (Build.VERSION.SDK_INT == 11 || Build.VERSION.SDK_INT == 12)
				m_DisplayMetrics.heightPixels -= 48;
			else if (Build.MODEL.equals("Kindle Fire"))
				m_DisplayMetrics.heightPixels -= 20;
		}
		
		return m_DisplayMetrics;
	}
}
