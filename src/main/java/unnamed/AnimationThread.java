/*
 * Runs a frame loop on a thread the constructor starts at once: each pass sleeps for the current
 * delay, calls update on the animator with that delay, and asks the device canvas to repaint. The
 * loop ends when the animator's timeout is zero, when stop interrupts a sleep, or after a
 * throwable is logged through the device.
 */
package unnamed;

import motorola.motoid.MainCanvas;
import motorola.motoid.MotoID;

public class AnimationThread implements Runnable {
	private Thread thread;
	private MainCanvas screen;
	private MotoID device;
	private int frameDelayMillis;
	private BaseScreen animator;

	public AnimationThread(MotoID device, BaseScreen animator, float fps) {
		// A negative rate means seconds per frame: -2 gives 2000 ms, while 25 gives 1000 / 25 = 40
		// ms.
		if (fps == 0.0f) {
			throw new Error("FPS=0");
		}
		this.device = device;
		this.screen = device.getCanvas();
		this.animator = animator;
		this.thread = null;
		if (fps < 0) {
			frameDelayMillis = (int)(1000f * -fps);
		} else {
			frameDelayMillis = (int)(1000f / fps);
		}
		thread = new Thread(this);
		thread.start();
	}

	public void run() {
		long lastTime = System.currentTimeMillis();
		int delay = frameDelayMillis;
		boolean repeat = true;
		boolean stopped = false;
		while(repeat && !stopped) {
			try {
				if (delay > 0) {
					Thread.sleep(delay);
				}
				animator.update(delay);
				screen.requestRepaint();
				long previousTime = lastTime;
				lastTime = System.currentTimeMillis();
				// Time between the ends of two passes, sleep included; with a 40 ms target and a
				// 50 ms pass, the next delay is 40 + (40 - 50) = 30.
				int frameTime = (int)(lastTime - previousTime);
				float timeout = animator.getTimeout();
				if (timeout == 0) {
					repeat = false;
				} else {
					// The next sleep makes up for the time the frame took beyond its delay.
					delay = Math.max(0, delay + (frameDelayMillis - frameTime));
				}
			} catch (InterruptedException ie) {
				repeat = false;
			} catch (Throwable t) {
				device.log(this, "notifier", t);
				stopped = true;
			}
		}
	}

	public void stop() {
		thread.interrupt();
	}

	public boolean isStopped() {
		return (thread == null || !thread.isAlive());
	}
}
