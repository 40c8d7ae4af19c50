package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Splash screen class. If the sprite resource is not found the screen will
 * only show the background image and behave like a simple timer. 
 */
public class SplashScreen extends BaseScreen {
    
    private Image background;
    private Image spriteImage;
    private Sprite sprite;
    
    public void init() throws java.io.IOException {
        // Unlike the sprite, the background is not guarded, so a missing background resource makes
        // init throw.
        InputStream backgroundResource = getClass().getResourceAsStream("/9001.res");
        background = Image.createImage(backgroundResource);
        backgroundResource.close();
        createSprite("/9002.res");
    }
    
    /** Create the fallback sprite if the first one could not be loaded. */
    public void ensureSprite() {
        // Loads the fallback only when the primary sprite failed to load.
        if (sprite == null) createSprite("/9003.res");
    }

    /** 
     * Check whether the sprite resource can be read.
     */
    public boolean hasResource() {
        InputStream spriteResource = null;
        boolean retval = false;
        try {
            spriteResource = getClass().getResourceAsStream("/9002.res");
            // A missing resource yields a null stream, so this read throws and the method returns
            // false. Reading one byte proves the resource is readable.
            spriteResource.read();
            retval = true;
        } catch (Throwable th) {
            retval = false;
        } finally {
            if (spriteResource != null) {
                try {
                    spriteResource.close();
                } catch (Throwable th) {}
                spriteResource = null;
            }
        }
        return retval;
    }
    
    /**
     * Create the sprite from the given image resource, which holds four
     * frames stacked vertically, and place it on the configured position.
     */
    private void createSprite(String source) {
        try {
            spriteImage = Image.createImage(source);
            // The image holds four equal frames. For example, a 40 pixel tall image gives 10 pixel
            // frames. The Sprite constructor rejects frame sizes that do not divide the image.
            sprite = new Sprite(spriteImage, spriteImage.getWidth(), 
                spriteImage.getHeight() / 4);
            sprite.setRefPixelPosition(0, 0);
            sprite.setPosition(motoId.getResources().getInt(
                (short) 19), motoId.getResources().getInt(
                (short) 20));
        } catch (Throwable th) {
            // Any failure leaves both fields null, so paint and update skip the sprite.
            spriteImage = null;
            sprite = null;
        }
    }
    
    public void paint(Graphics g) {
        // Without resources the background is centred; otherwise it is drawn at the origin.
        if (motoId.getResources() == null) {
        g.drawImage(background, 
            (context.getWidth() - background.getWidth()) / 2,
            (context.getHeight() - background.getHeight()) / 2, 
            Graphics.LEFT | Graphics.TOP);
        } else {
            g.drawImage(background, 
                    0,
                    0, 
                    Graphics.LEFT | Graphics.TOP);
        }
        if (sprite != null) {
            sprite.paint(g);
        }
    }

    public boolean keyPressed(int keyCode, int gameAction) {
        return false;
    }

    public boolean handleAction(int keyCode, int gameAction, short appCode) {
        return false;
    }
    
    public void update(long deltaTime) {
        if (sprite != null) sprite.nextFrame();
    }
    
    public float getTimeout() {
        return 5.0f;
    }

    public boolean isFocusable() {
        return false;
    }

}
