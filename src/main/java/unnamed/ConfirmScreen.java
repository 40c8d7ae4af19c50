package unnamed;

import javax.microedition.lcdui.Graphics;

public class ConfirmScreen extends BaseScreen {
   private int returnCode;
   private String message;
   private short confirmId;
   private short cancelId;
   private short helpId;
   private int errorCode;
   private LayoutNode confirmWidget;
   private LayoutNode cancelWidget;

   /**
    * An id of 0 disables that action in handleAction.
    */
   public void init(String message, int returnCode, short confirmId, short cancelId, short helpId) {
      this.message = message;
      this.returnCode = returnCode;
      this.confirmId = confirmId;
      this.cancelId = cancelId;
      this.helpId = helpId;
   }

   public void setErrorCode(int errorCode) {
      this.errorCode = errorCode;
   }

   /**
    * The attributes are set before the widgets are fetched. An error code of 0 shows nothing, and
    * 42 shows "#42".
    */
   public void init() {
      context.setAttribute("{confirm-text}", this.message);
      context.setAttribute("{error-text}", "");
      context.setAttribute("{error-code}", this.errorCode == 0?"":"#" + String.valueOf(this.errorCode));
      this.confirmWidget = ((SoftKeyCanvas)context).getWidgetWithAttributes((short)283);
      this.cancelWidget = ((SoftKeyCanvas)context).getWidgetWithAttributes(this.confirmId);
   }

   public void paint(Graphics graphics) {
      this.confirmWidget.drawWithDefaults(graphics);
      this.cancelWidget.drawWithDefaults(graphics);
   }

   public boolean keyPressed(int keyCode, int gameAction) {
      // The right and back keys answer no. The left key answers yes.
      if(keyCode != context.getRightKey() && keyCode != context.getBackKey()) {
         if(keyCode == context.getLeftKey()) {
            this.handleAction(0, 0, this.cancelId);
            return true;
         } else {
            return false;
         }
      } else {
         this.handleAction(0, 0, this.helpId);
         return true;
      }
   }

   public boolean handleAction(int x, int y, short actionId) {
      // Help is checked first, so if both ids are equal, help wins. Help reports false and cancel
      // reports true.
      if(this.helpId != 0 && actionId == this.helpId) {
         ((SoftKeyCanvas)context).setAttributeAndFlush(this.helpId, Boolean.TRUE);
         motoId.onConfirmResult(this.returnCode, false);
         return true;
      } else if(this.cancelId != 0 && actionId == this.cancelId) {
         ((SoftKeyCanvas)context).setAttributeAndFlush(this.cancelId, Boolean.TRUE);
         motoId.onConfirmResult(this.returnCode, true);
         return true;
      } else {
         return false;
      }
   }

   public boolean isFocusable() {
      return false;
   }
}
