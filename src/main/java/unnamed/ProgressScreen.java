/*
 * Drives a progress screen through stages set by setStage. Stage -1 follows init. Stage 0 animates
 * the footer spinner up to its last frame and shows the data-charges panel when the
 * Warn-Data-Charges property is true or yes. Stage 1 swaps in a second footer widget. Each stage
 * publishes its message as the {progress} attribute and relays out the background, and getTimeout
 * supplies the transition length. The right or back key, or command 2562, sets that attribute and
 * shuts the app down.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public class ProgressScreen extends BaseScreen {

	private int stage;

	private String[] messages;

	private LayoutNode background = null;

	private LayoutNode warning;

	private LayoutNode footer;

	private LayoutNode panel;

	private Sprite spinner;

	private float progressStep;

	private boolean dismissed = false;

	public void init() {
		this.showProgress("");
		this.stage = -1;
		context.getWidgetWithAttributes((short) 282).getHeight();
		MemoryMonitor.logMemoryUsage();
		this.messages = new String[3];
		this.messages[0] = motoId.getText((short) 16387);
		this.messages[1] = motoId.getText((short) 16385);
		this.messages[2] = motoId.getText((short) 16385);
		String chargesWarning = motoId.readProperty("Warn-Data-Charges");
		if (chargesWarning != null
				&& (chargesWarning.equalsIgnoreCase("true") || chargesWarning.equalsIgnoreCase("yes"))) {
			this.panel = context.getWidget((short) 278);
		} else {
			this.panel = null;
		}
		this.background = context.getWidgetWithAttributes((short) 280);
		this.warning = context.getWidget((short) 279);
		this.footer = context.getWidgetWithAttributes((short) 281);
		this.spinner = this.footer.getSprite();
		// Spreads the frames over the record time: with 11 frames and a record time of 5 the step
		// is 10 / 5 = 2.0.
		this.progressStep = (float) (this.spinner.getRawFrameCount() - 1)
				/ motoId.getRecordTime();
	}

	public void tick() {
		try {
			this.showProgress(motoId.getText((short) 16385));
		} catch (Throwable e) {
			e.printStackTrace();
		}
		context.flush();
	}

	public void dismiss() {
		this.dismissed = true;
		context.flush();
	}

	public void paint(Graphics g) {
		this.background.drawWithDefaults(g);
		if (this.stage == 0 && this.panel != null) {
			this.panel.draw(g);
		}
		if (this.dismissed) {
			this.warning.drawWithDefaults(g);
		}
		if (this.footer != null) {
			this.footer.drawWithDefaults(g);
		}
	}

	private void finish() {
		context.setAttributeAndFlush((short) 2562, Boolean.TRUE);
		motoId.shutdown();
	}

	public boolean keyPressed(int keyCode, int gameAction) {
		if (keyCode != context.getRightKey()
				&& keyCode != context.getBackKey()) {
			return false;
		}
		this.finish();
		return true;
	}

	public boolean handleAction(int keyCode, int gameAction, short command) {
		if (command == 2562) {
			this.finish();
			return true;
		}
		return false;
	}

	public void update(long millis) {
		if (this.spinner == null) {
			return;
		}
		if (!context.isShown()) {
			return;
		}
		// In stage 0 the spinner stops on its last frame rather than wrapping.
		if (this.stage == 0 && this.spinner.getFrame() >= this.spinner.getRawFrameCount() - 1) {
			return;
		}
		this.spinner.nextFrame();
	}

	public float getTimeout() {
		if (this.stage == 0) {
			return this.progressStep;
		}
		// Stages 1 and 2 last 5; stage -1 or any other value gives 0.
		return (this.stage == 1 || this.stage == 2) ? 5 : 0;
	}

	public void setStage(int stageNum) {
		this.stage = stageNum;
		try {
			// A stage outside 0 to 2 overflows messages; the exception is swallowed and the stage
			// is still stored.
			this.showProgress(this.messages[stageNum]);
		} catch (Exception e) {
		}
		if (stageNum == 0) {
			context.startTransition(this.getTimeout());
		} else if (stageNum == 1) {
			// Both are cleared first, so if the new widget cannot be loaded, update and paint see
			// null and skip the spinner and footer.
			this.spinner = null;
			this.footer = null;
			try {
				this.footer = context.getWidgetWithAttributes((short) 282);
				this.spinner = this.footer.getSprite();
			} catch (Throwable th) {
			}
			context.startTransition(this.getTimeout());
		}
		context.refresh();
		MemoryMonitor.logMemoryUsage();
	}

	private void showProgress(String text) {
		context.setAttribute("{progress}", text);
		// init calls this before background is assigned, so the null check is needed then.
		if (this.background != null) {
			this.background.relayout(context.getAttributes());
		}
	}

	public boolean isFocusable() {
		return false;
	}

}
