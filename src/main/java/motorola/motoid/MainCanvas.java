/*
 * Hosts one active screen at a time on a full-screen canvas, held in static fields. setScreen
 * leaves the old screen and initialises and activates the new one; setEngine makes it current and
 * starts an AnimationThread transition when its timeout is non-zero. Key and pointer input go to
 * the current screen, except while paused, when only the quit and resume keys or regions act.
 * Repaints are queued with callSerially and run on the event thread. When the target size from
 * resources differs from the canvas size, content is drawn into a centred off-screen buffer.
 */
package motorola.motoid;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.AnimationThread;
import unnamed.BaseScreen;
import unnamed.LayoutNode;
import unnamed.MemoryMonitor;
import unnamed.SoftKeyCanvas;
import unnamed.HitRegions;
import unnamed.StringResources;
import unnamed.ListScreen;
import unnamed.ProgressScreen;

public final class MainCanvas extends SoftKeyCanvas implements Runnable
{
	private static volatile BaseScreen engine;
	private static boolean initialized;
	private static MotoID midlet;
	private static AnimationThread transition;
	private static LayoutNode softKeyLeft;
	private static LayoutNode softKeyRight;
	private static boolean paused;
	/**
	 * Created once by setOrigin when the target size differs from the canvas; while it is null,
	 * paint draws straight onto the canvas.
	 */
	private static Image buffer = null;
	/**
	 * Half the gap between canvas size and target size on each axis; negative when the target is
	 * larger than the canvas.
	 */
	protected static int offsetX;
	protected static int offsetY;

	private boolean suspended;

	
	/**
	 * Resets all static state, so a new canvas starts with no screen, no transition, not paused
	 * and not yet sized; attributes is an inherited field that receives the default layout
	 * parameters.
	 */
	public MainCanvas (MotoID midlet)
	{
		MainCanvas.midlet = midlet;
		engine = null;
		transition = null;
		initialized = false;
		paused = false;
		suspended = false;
		attributes = new Hashtable();
		LayoutNode.setDefaultParams (attributes);

		BaseScreen.setContext (this);

		setFullScreenMode (true);
	}
	
	public void refresh()
	{
		detectSoftKeys();
		requestRepaint();
	}
	
	public MotoID getMidlet()
	{
		return midlet;
	}
	
	protected void keyPressed (int rawCode)
	{
		if (engine == null)
			return;
		int keyCode = 0;
		int gameAction = -1;
		// Codes in this range skip mapKey. Below 1610547264 the game action is UP, from there up to
		// 1610547329 it is DOWN, and the key code is 0.
		if (1610547200 <= rawCode & rawCode <= 1610547329)
		{
			// remap keys back to old values
			gameAction = rawCode < 1610547264  ? UP : DOWN;
			keyCode = 0;
		}
		else if (rawCode == 16400)
		{
			// ignore this key code
			return;
		}
		else
		{
			// Other codes go through mapKey; getGameAction may throw for codes it does not know,
			// and then -1 is passed on as the game action.
			keyCode = mapKey (rawCode);
			try
			{
				gameAction = getGameAction (rawCode);
			}
			catch (Throwable t)
			{
				gameAction = -1;
			}
		}
		
		// While paused the screen receives nothing, and the raw code is matched against the soft
		// keys: left quits, right or back resumes.
		if (paused)
		{
			if (rawCode == getLeftKey())
			{
				quitApp();
			}
			else if (rawCode == getRightKey() || rawCode == getBackKey())
			{
				resumeGame();
			}
		}
		else
		{
			try
			{
				engine.keyPressed (keyCode, gameAction);
			}
			catch (Throwable t)
			{
				String message = t.getClass().getName();
				if (engine == null)
				{
					midlet.log (this, "failed in keypress event", t);
					midlet.showMessage (
						"keyPressed\n" + message);
				}
				else
				{
					midlet.log (this, "failed in keypress event for " + message, t);
					midlet.showMessage (
						"keyPressed\n" + message
						+ "\n" + t.getMessage());
				}
			}
		}
	}	
          
	protected void pointerPressed (int rawX, int rawY)
	{
		if (engine == null)
			return;
		// Hit regions are looked up in buffer coordinates, so the centring offsets are removed
		// first, while handleAction still gets the raw point; with offsetX 32, a tap at x 40 is
		// looked up at x 8.
		short action = HitRegions.getInstance().keyAt (rawX - offsetX, rawY - offsetY);
		
		if (paused)
		{
			if (action == 2565)
			{
				quitApp();
			}
			else if (action == 2566)
			{
				resumeGame();
			}
		}
		else
		{
			try {
			engine.handleAction (rawX, rawY, action);
			}
			catch (Throwable t)
			{
				midlet.log ("this",
						"failed in pointerPress event for " + (engine == null ? null : engine.getClass().getName()),
						t);
				midlet.showMessage (
					"pointerPressed\n" + t.getClass().getName());
			}
		}
	}
	
	public void showNotify()
	{
		// Sizing waits until resources are available; if getResources returns null, it is tried
		// again on the next showNotify.
		if (!initialized)
		{
			// late initialization
			StringResources resources = midlet.getResources();
			if (resources != null)
			{
				// target width and height
				setOrigin (resources.getInt ((short) 17),
					resources.getInt ((short) 18));
				
				initialized = true;
			}
		}
		midlet.restoreFullScreen();
	}
	
	protected void hideNotify()
	{
	}

	/**
	 * Synchronized with finishTransition and isTransitioning so the transition field changes under
	 * one lock; a running transition is stopped before a new one can start.
	 */
	public synchronized void startTransition (float timeout)
	{
		if (isTransitioning())
			finishTransition();
		
		// flush all leftover items from previous sessions or switches
		flush();

		if (engine == null)
			return;
		
		if (timeout != 0)
		{
			transition = new AnimationThread (getMidlet(), 
				engine,
				timeout);
		}
	}

	public synchronized void finishTransition()
	{
		if (transition != null)
		{
			transition.stop();
			
			// we must wait until the threads has quit its run method 
			// => atomized shutdown necessary
			// wait only some 2 seconds to stay safe
			int counter = 0;
			// Polls every 50 ms; the counter passes 40 after the 41st sleep, so the wait lasts at
			// most about 2050 ms, and the reference is then dropped even if the thread is still
			// running.
			while (!transition.isStopped())
			{
				unnamed.MainMidlet.sleep (50l);
				if (++counter > 40)
					break;
			}

			transition = null;
			MemoryMonitor.logMemoryUsage();
		}
	}
	
	public synchronized boolean isTransitioning()
	{
		return transition != null;
	}
	
	protected void paintContent (Graphics g)
	{
		if (engine == null)
		{
			// clean backdrop
			g.setColor (0x00000000);
			g.fillRect (0, 0, g.getClipWidth(), g.getClipHeight());
		}
		else
		{
			if (engine.isActive())
			{
				engine.paint (g);
				// Soft keys are overlaid only on focusable screens while paused; other screens
				// show none, although the keys still quit or resume.
				if (engine.isFocusable() && paused)
				{
					HitRegions.getInstance().clear();
					softKeyLeft.drawWithParams (g, attributes);
					softKeyRight.drawWithParams (g, attributes);
				}
				engine.paintDone();
			}
		}
	}
	
	public void requestRepaint()
	{
		// callSerially runs run() on the event thread, so repaints can be requested from any
		// thread.
		midlet.getDisplay().callSerially (this);
	}
	
	public void run()
	{
		// asynch repaint request
		if (isShown())
		{
			repaint();            
			serviceRepaints();
		}
	}

	public ProgressScreen getProgressScreen()
	{
		return (ProgressScreen) instantiate(ProgressScreen.class);
	}
	
	public ListScreen getListScreen()
	{
		return (ListScreen) instantiate(ListScreen.class);
	}

	/**
	 * Returns the current screen when it is already of the requested class, so getListScreen while
	 * a ListScreen is showing yields that same object; otherwise a new instance is made with the
	 * no-argument constructor, and any failure becomes an Error.
	 */
	public BaseScreen instantiate (Class cls)
	{
		BaseScreen retValue = null;
		if (engine != null && engine.getClass() == cls)
		{
			retValue = engine;
		}
		else
		{
			try
			{
				retValue = (BaseScreen)cls.newInstance();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				throw new Error ("Class " + cls + " unavailable");
			}
			MemoryMonitor.logMemoryUsage();
		}
		
		return retValue;
	}


	public void setEngine (BaseScreen engine)
	{
		MainCanvas.engine = engine;
		if (engine != null)
		{
			startTransition (engine.getTimeout());
		}
	}

	public boolean setScreen (BaseScreen forwardTo, boolean replaceCurrent)
	{
		boolean retValue = false;
		// Passing the current screen skips onLeave and keeps it as the engine.
		if (engine != null && engine != forwardTo)
		{
			// previous state model
			finishTransition();
			// The old screen is left and detached before the new one initialises.
			engine.onLeave();
			engine = null;
		}
		clearAttributes();
		MemoryMonitor.logMemoryUsage();

		try
		{
			forwardTo.init();
			if (forwardTo.isFocusable())
			{
				// TODO refactor into another method
				softKeyLeft = getWidget ((short) 274);
				softKeyRight = getWidget ((short) 275);
			}
			forwardTo.markActive();
			forwardTo.refresh();
			// Set once init, markActive and refresh all succeed, even when replaceCurrent is
			// false; in that case a different old screen has already been left and the engine
			// stays null.
			retValue = true;
			MemoryMonitor.logMemoryUsage();
			if (replaceCurrent)
				setEngine (forwardTo);
		}
		catch (Exception ex)
		{
			// log the handling in any case
			midlet.log (this, "init failed " + forwardTo.getClass().getName(), ex);
			
			// IllegalArgumentException is reported only as a memory message; any other exception
			// goes to showFatal.
			if (ex instanceof IllegalArgumentException)
			{
				midlet.showMessage ("Out of Memory");
			}
			else
			{
				midlet.showFatal ("InitError\n"
							+ forwardTo.getClass().getName()
							+ "\n" + ex);
			}
		}
		MemoryMonitor.logMemoryUsage();
		return retValue;
	}

	
	public void pauseGame()
	{
		paused = true;
		requestRepaint();
	}
	
	public void quitApp()
	{
		pulseAttribute ((short) 2565);
		midlet.destroyApp (true);
	}
	
	public void resumeGame()
	{
		pulseAttribute ((short) 2566);
		paused = false;
		requestRepaint();
	}
	
	public int getScreenWidth()
	{
		return originX;
	}
	
	public int getScreenHeight()
	{
		return originY;
	}
		
	protected void paint (Graphics g)
	{
		if (suspended)
			return;

		// needs clean backdrop now for transparency objects
		HitRegions.getInstance().clear();

		if (buffer == null)
		{
			paintContent (g);
		}
		else
		{
			int realWidth = getWidth();
			int realHeight = getHeight();
			g.setColor (0x00000000);
			// Border strips are one pixel wider than the offset and overlap the image edge by one
			// pixel; for example, with a 240-wide canvas and offset 32 they cover 0–32 and 207
			// onwards, and parts past the canvas are clipped.
			if (offsetX > 0)
			{
				g.fillRect (0, 0, offsetX+1, realHeight);
				g.fillRect (realWidth-offsetX-1, 0, realWidth, realHeight);
			}
			if (offsetY > 0)
			{
				g.fillRect (0, 0, realWidth, offsetY+1);
				g.fillRect (0, realHeight-offsetY-1, realWidth, realHeight);
			}
			paintContent (buffer.getGraphics());
			g.setClip (offsetX, offsetY, getScreenWidth(), getScreenHeight());
			g.drawImage (buffer, offsetX, offsetY, Graphics.LEFT | Graphics.TOP);
			g.setClip (0, 0, realWidth, realHeight);
		}
	}

	protected void setOrigin (int width, int height)
	{
		super.setOrigin (width, height);
		// A 240x320 canvas with a 176x208 target gives offsets 32 and 56 and a 176x208 buffer; a
		// later call with another size keeps the first buffer.
		offsetX = (getWidth() - width) / 2;
		offsetY = (getHeight() - height) / 2;
		if (offsetX != 0 || offsetY != 0)
		{
			if (buffer == null)
				buffer = Image.createImage (width, height);
		}
	}
	
	public boolean isOffscreen()
	{
		// True when the target is larger than the canvas on either axis, so part of the content
		// falls outside it.
		return offsetX < 0 || offsetY < 0;
	}
	

	public void suspendPaint()
	{
		suspended = true;
	}
	
	public void resumePaint()
	{
		suspended = false;
	}

}
