/*
 * Drives a screen with a title, a collapsed header, an expanded header and an action-bar list,
 * toggled by menuOpen. init fetches the widgets from the shared context and must run before paint
 * or key handling. keyPressed turns keys into command ids and passes them to handleAction.
 * handleAction also takes commands directly and returns false for ids it does not handle.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class MenuState extends BaseScreen {
    private LayoutNode titleItem;
    private LayoutNode closedItem;
    private LayoutNode openItem;
    private LayoutNode listItem;
    private MenuList actionBar;
    private boolean menuOpen;

    public MenuState() {
    }

    public void init() {
        this.titleItem = BaseScreen.context.getWidget((short)258);
        this.closedItem = BaseScreen.context.getWidget((short)259);
        this.openItem = BaseScreen.context.getWidget((short)260);
        this.listItem = BaseScreen.context.getWidgetWithAttributes((short)513);
        this.actionBar = this.listItem.getListBox();
        this.menuOpen = false;
        // When the library reports no tags, the 8193 entry is taken out of the action bar, so it
        // cannot be selected.
        if (BaseScreen.motoId.getLibrary().getTagCount() == 0) {
            this.actionBar.removeItemById((short)8193);
        }

    }

    public void paint(Graphics g) {
        this.titleItem.draw(g);
        if (this.menuOpen) {
            this.openItem.drawWithDefaults(g);
            this.listItem.drawWithDefaults(g);
        } else {
            this.closedItem.drawWithDefaults(g);
        }

    }

    public boolean keyPressed(int keyCode, int gameAction) {
        // While the menu is open, the left key and FIRE, DOWN and UP go to the action bar.
        // Only FIRE or the left key then triggers the selected item.
        if (this.menuOpen && (keyCode == BaseScreen.context.getLeftKey() || gameAction == Canvas.FIRE || gameAction == Canvas.DOWN || gameAction == Canvas.UP)) {
            if (this.actionBar.handleKey(gameAction)) {
                BaseScreen.context.requestRepaint();
            }

            if (gameAction == Canvas.FIRE || keyCode == BaseScreen.context.getLeftKey()) {
                this.handleAction(0, 0, this.actionBar.getSelectedId());
            }

            return true;
        } else if (this.menuOpen && (keyCode == BaseScreen.context.getRightKey() || keyCode == BaseScreen.context.getBackKey())) {
            this.handleAction(0, 0, (short)2570);
            return true;
        } else if (keyCode != BaseScreen.context.getRightKey() && gameAction != Canvas.FIRE) {
            if (keyCode == BaseScreen.context.getLeftKey()) {
                this.handleAction(0, 0, (short)2561);
                return true;
            } else {
                return false;
            }
        } else {
            this.handleAction(0, 0, (short)2563);
            return true;
        }
    }

    public boolean handleAction(int keyCode, int gameAction, short command) {
        // 2569 stands for whichever entry the action bar has selected and is replaced by that
        // entry's id before dispatch.
        if (command == 2569) {
            command = this.actionBar.getSelectedId();
        }

        switch(command) {
        case 2561:
            BaseScreen.context.pulseAttribute((short)2561);
            this.menuOpen = true;
            this.actionBar.resetSelection();
            BaseScreen.context.requestRepaint();
            break;
        case 2563:
            this.startAction((short)2563);
            break;
        case 2570:
            BaseScreen.context.pulseAttribute((short)2570);
            this.menuOpen = false;
            BaseScreen.context.requestRepaint();
            break;
        // Each entry case first makes its entry the selected one, so the bar shows it even when
        // the command came from elsewhere. It then pulses 2569 before acting.
        case 8193:
            this.actionBar.selectById((short)8193);
            BaseScreen.context.pulseAttribute((short)2569);
            BaseScreen.motoId.resumePending();
            break;
        case 8194:
            this.actionBar.selectById((short)8194);
            BaseScreen.context.pulseAttribute((short)2569);
            BaseScreen.motoId.showSettings();
            break;
        case 8195:
            this.actionBar.selectById((short)8195);
            BaseScreen.context.pulseAttribute((short)2569);
            // closeMenu clears attribute 2561 and the open flag but, unlike the 2570 case,
            // requests no repaint.
            this.closeMenu();
            this.finishAction((short)8195);
            break;
        // 31126 is consumed with no effect, so the method still returns true.
        case 31126:
            break;
        default:
            return false;
        }

        return true;
    }

    private void closeMenu() {
        BaseScreen.context.setAttribute((short)2561, null);
        this.menuOpen = false;
    }

    public boolean isFocusable() {
        return true;
    }
}
