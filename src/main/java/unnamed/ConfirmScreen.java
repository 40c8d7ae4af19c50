/*
 * Yes/no confirmation screen drawn from two layout widgets: a text box and a configurable button
 * bar. init with arguments must run first to store the message, return code and button ids. The
 * no-argument init then publishes the message and optional error code as context attributes and
 * looks up the widgets that paint draws. Key presses and widget actions both end in handleAction,
 * which flags the chosen button in the context and reports the answer, with the stored return
 * code, through onConfirmResult.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ConfirmScreen extends BaseScreen {
   private int returnCode;
   private String message;
   private short buttonBarId;
   private short yesId;
   private short noId;
   private int errorCode;
   private LayoutNode textBox;
   private LayoutNode buttonBar;

   public void init(String message, int returnCode, short buttonBarId, short yesId, short noId) {
      this.message = message;
      this.returnCode = returnCode;
      this.buttonBarId = buttonBarId;
      this.yesId = yesId;
      this.noId = noId;
   }

   public void setErrorCode(int errorCode) {
      this.errorCode = errorCode;
   }

   public void init() {
      context.setAttribute("{confirm-text}", this.message);
      context.setAttribute("{error-text}", "");
      // A zero error code shows as empty text, and any other code is prefixed with '#', so 42
      // becomes "#42".
      context.setAttribute("{error-code}", this.errorCode == 0?"":"#" + String.valueOf(this.errorCode));
      this.textBox = context.getWidgetWithAttributes((short)283);
      // paint draws the two widgets looked up here, so this init must run before the first paint.
      this.buttonBar = context.getWidgetWithAttributes(this.buttonBarId);
   }

   public void paint(Graphics graphics) {
      this.textBox.drawWithDefaults(graphics);
      this.buttonBar.drawWithDefaults(graphics);
   }

   public boolean keyPressed(int keyCode, int gameAction) {
      // The right and back keys answer no. The left key answers yes.
      if(keyCode != context.getRightKey() && keyCode != context.getBackKey()) {
         if(keyCode == context.getLeftKey()) {
            this.handleAction(0, 0, this.yesId);
            return true;
         } else {
            // Any other key is not consumed and is left for the caller.
            return false;
         }
      } else {
         this.handleAction(0, 0, this.noId);
         return true;
      }
   }

   public boolean handleAction(int x, int y, short actionId) {
      // No is checked first, so if both ids are equal, no wins. No reports false and yes reports
      // true.
      if(this.noId != 0 && actionId == this.noId) {
         context.setAttributeAndFlush(this.noId, Boolean.TRUE);
         motoId.onConfirmResult(this.returnCode, false);
         return true;
      } else if(this.yesId != 0 && actionId == this.yesId) {
         context.setAttributeAndFlush(this.yesId, Boolean.TRUE);
         motoId.onConfirmResult(this.returnCode, true);
         return true;
      } else {
         // An id of 0 never matches, so a button left unset with 0 cannot trigger a result.
         return false;
      }
   }

   public boolean isFocusable() {
      return false;
   }
}
