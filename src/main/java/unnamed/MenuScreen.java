package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/*
 * Main menu screen.
 */
public class MenuScreen extends BaseScreen {

	/* (non-Javadoc)
	 * @see unnamed.BaseScreen#init()
	 */
	public void init() {
		// reset state variables
		this.itemShown = false;

		// find components
		this.titleView = context.getWidget((short) 289);
		// One view per itemCommands entry, at the same index that activate() receives. Slot 4 is
		// looked up, but activate(4) opens the home page instead of showing it.
		this.itemViews = new LayoutNode[itemCommands.length];
		for (int i = 0; i < itemCommands.length; i++) {
			this.itemViews[i] = context.getWidgetWithAttributes(itemCommands[i]);
		}
		this.menuView = context.getWidgetWithAttributes((short) 514);
		this.controller = this.menuView.getListBox();

		// update item list
		if (!motoId.getResources().getBoolean((short) 39)) {
			// Without this access the list loses the 8213 item, but handleAction still maps 8213
			// to view 3.
			this.controller.removeItemById((short) 8213);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see unnamed.BaseScreen#paint(javax.microedition.lcdui.Graphics)
	 */
	public void paint(Graphics g) {
		// draw title
		this.titleView.drawWithDefaults(g);

		// selectedIndex is only meaningful while itemShown is true.
		if (this.itemShown) {
			// draw content view
			this.itemViews[this.selectedIndex].draw(g);
		} else {
			this.menuView.drawWithDefaults(g);
		}
	}

	/* (non-Javadoc)
	 * @see unnamed.BaseScreen#isFocusable()
	 */
	public boolean isFocusable() {
		return false;
	}
	
	/* (non-Javadoc)
	 * @see unnamed.BaseScreen#keyPressed(int, int)
	 */
	public boolean keyPressed(int code, int game) {
		// check for secret command
		if (code == keySequence[keyIndex]) {
			// The sequence must be typed with no other key in between. A mismatch restarts it, and
			// the mismatched key is not rechecked as a first key.
			if (++keyIndex >= keySequence.length) {
				keyIndex = 0;
				// The key sequence and the corner gesture open the same screen through id 0x7997.
				return handleAction(0, 0, (short) 0x7997);
			}
		} else {
			keyIndex = 0;
		}

		// The right soft key and the back key both act as back, whether or not an item view is
		// open.
		if (code == context.getRightKey() || code == context.getBackKey()) {
			// handle soft right
			return handleAction(0, 0, (short) 0x0A08);

		} else if (!this.itemShown && (code == context.getLeftKey()
				|| game == Canvas.DOWN || game == Canvas.UP
				|| game == Canvas.FIRE)) {
			// update selection
			if (this.controller.handleKey(game))
				context.refresh();

			// check action
			if (code == context.getLeftKey() || game == Canvas.FIRE)
				this.handleAction(0, 0, this.controller.getSelectedId());

			// Navigation and selection keys are consumed only while the list is shown; with an
			// item view open they fall through to false.
			return true;
		}

		return false;
	}
	
	/**
	 * Activates item view (or opens the home page for index 4)
	 * @param index item index
	 */
	private void activate(int index) {
		// update choose button
		context.pulseAttribute((short) 0x0A09);

		// check item
		if (index == 4) {
			// try to open the home page
			String locator = motoId.getRegistrar().getUpgradeRequestUrl();
			// On failure the menu stays as it is and a warning handles the rest.
			if (motoId.openUrl(locator, (short) 0, 3)) {
				// hide menu
				hideMenu();
			} else {
				motoId.showWarning(motoId.getText((short)16656), 0, 3);
			}
			
		} else {
			// activate item
			this.itemShown = true;
			this.selectedIndex = index;
		}
		
		// apply changes
		context.flush();

		// repaint
		context.refresh();
	}

	/**
	 * Hides the menu
	 */
	private void hideMenu() {
		this.itemShown = false;
		
		// apply changes
		context.flush();

		// repaint
		context.refresh();
	}

	/**
	 * @see unnamed.BaseScreen#handleAction(int, int, short)
	 */
	public boolean handleAction(int x, int y, short id) {
		// translate id
		if (id == ((short) 0x0A09))
			id = this.controller.getSelectedId();

		// After translation the choose button acts as whichever list item is selected.
		switch (id) {
		case (short) 0x0A08: // back
			// update back button
			context.pulseAttribute((short) 0x0A08);

			// cancel current item or exit menu
			if (this.itemShown) {
				this.hideMenu();
			} else {
				// exit to home screen
				motoId.showList();
			}
			break;
		case 8209:
			// update choose button item
			this.controller.selectById((short) 8209);
			
			// activate item view
			this.activate(0);
			break;
		case 8210:
			// update choose button item
			this.controller.selectById((short) 8210);

			// activate item view
			this.activate(1);
			break;
		case 8211:
			// update choose button item
			this.controller.selectById((short) 8211);

			// activate item view
			this.activate(2);
			break;
		// 8212 passes index 4, which activate() treats as the home page rather than an item view.
		case 8212:
			// update choose button item
			this.controller.selectById((short) 8212);

			// open home page
			this.activate(4);
			break;
		case 8213:
			// update choose button item
			this.controller.selectById((short) 8213);

			// activate item view
			this.activate(3);
			break;
		case (short) 0x7997: // secret key combination
			SystemInfoScreen sis = (SystemInfoScreen) context.instantiate(SystemInfoScreen.class);
			context.setScreen(sis, true);
			break;
		// Any other id is treated as a tap at (x, y). Corners hit in order 0, 1, 2, 3 open the
		// system info screen; a central tap or a wrong corner resets the count.
		default:
			// taps inside the central area reset the corner sequence
			if (x >= 50 && x < context.getWidth() - 50
					&& y >= 50 && y < context.getHeight() - 50) {

				// reset corner counter
				this.edgeHits = 0;

				return false;
			}

			// get corner identifier (two bits)
			int corner = 0;
			if (x >= context.getWidth() - 50) {
				// Bit 1 is the right band and bit 2 the bottom band, so a border tap in neither
				// band counts as corner 0, top-left.
				corner ^= 1;
			}
			if (y >= context.getHeight() - 50) {
				corner ^= 2;
			}

			// corners have to be hit in order 0, 1, 2, 3
			if (corner < 0 || corner != this.edgeHits) {
				// not the expected corner
				// reset corner counter
				this.edgeHits = 0;

				return false;
			}

			// hit the expected corner, check the count of hits
			++this.edgeHits;
			// The required order is top-left, top-right, bottom-left, bottom-right.
			if (this.edgeHits >= 4) {
				// reset corner counter
				this.edgeHits = 0;
				
				// open info screen
				return handleAction(0, 0, (short) 0x7997);
			}

			return false;
		}

		// Every recognised id is reported as handled.
		return true;
	}

	/** Activated menu item (internal) */
	private boolean itemShown;
	
	/** Activated menu item index */
	private int selectedIndex;
	
	/** Position in the secret key sequence */
	private int keyIndex;
	
	/** Corner hits */
	private int edgeHits;

	/** Title view */
	private LayoutNode titleView;

	/** Menu view */
	private LayoutNode menuView;

	/** Item views as collection to hold them all */
	private LayoutNode[] itemViews;
	
	/** Controller element of menuView component */
	private MenuList controller;

	/** Keycode sequence of the secret command */
	private static final int[] keySequence = new int[] { Canvas.KEY_STAR, Canvas.KEY_NUM1, Canvas.KEY_NUM3,
		Canvas.KEY_NUM7, Canvas.KEY_NUM9, Canvas.KEY_STAR };

	/** Helper collection of item commands */
	private static final short[] itemCommands = new short[] { 290, 291,
		292, 294, 290 };
}
