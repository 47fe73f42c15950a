package gl.hud.widgets;

import android.graphics.Bitmap;

import com.threed.jpct.FrameBuffer;
import com.threed.jpct.Texture;
import com.threed.jpct.TextureManager;

/**
 * Draws a texture's sourceWidth x sourceHeight area, stretched to width x height. The anchor flags
 * say from which screen corner the position counts: 1 from the right, 2 from the bottom, 4 from
 * the left and 8 from the top (the default, 0, is the top left).
 */
public class HudButton implements HudElement {
    private static final int ANCHOR_RIGHT = 1;
    private static final int ANCHOR_BOTTOM = 2;

    private int width;
    private int height;
    private int sourceWidth;
    private int sourceHeight;
    private Texture texture;
    private int anchor;
    private int posX;
    private int posY;
    private int screenX;
    private int screenY;

    public HudButton(int width, int height, int sourceWidth, int sourceHeight, Texture texture, String name) {
        this.width = width;
        this.height = height;
        this.sourceWidth = sourceWidth;
        this.sourceHeight = sourceHeight;
        this.texture = texture;
    }

    /**
     * Registers the bitmap's texture under name and sizes the button as the bitmap.
     */
    public static HudButton fromBitmap(Bitmap bitmap, String name) {
        Texture t = new Texture(bitmap, true);
        TextureManager.getInstance().addTexture(name, t);
        return new HudButton(bitmap.getWidth(), bitmap.getHeight(),
                bitmap.getWidth(), bitmap.getHeight(), t, name);
    }

    public void setAnchor(int anchor) {
        this.anchor = anchor;
    }

    public void setPosition(int x, int y) {
        posX = screenX = x;
        posY = screenY = y;
    }

    public int getHeight() {
        return height;
    }

    /**
     * A point in screen pixels, against where the button was last drawn.
     */
    public boolean contains(int x, int y) {
        return x >= screenX && x < screenX + width && y >= screenY && y < screenY + height;
    }

    @Override
    public void draw(FrameBuffer frameBuffer) {
        screenX = (anchor & ANCHOR_RIGHT) != 0 ? frameBuffer.getWidth() - width - posX : posX;
        screenY = (anchor & ANCHOR_BOTTOM) != 0 ? frameBuffer.getHeight() - height - posY : posY;
        frameBuffer.blit(texture, 0, 0, screenX, screenY, sourceWidth, sourceHeight,
                width, height, 15, false);
    }
}
