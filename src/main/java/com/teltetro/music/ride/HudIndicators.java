/*
 * Draws a HUD column: a scaled bar texture with six icons stacked on it. The constructor computes
 * the scaled sizes and each slot's screen y once; setOrder fills slotOrder, and draw blits, for
 * each slot, the icon whose index that slot holds, read from a vertical strip of 32-pixel rows.
 */
package com.teltetro.music.ride;

import com.threed.jpct.FrameBuffer;
import com.threed.jpct.Texture;

import gl.hud.widgets.HudElement;

public class HudIndicators implements HudElement {
	
	private int iconWidth;
	private int iconHeight;
	private int barWidth;
	private int barHeight;
	private int originX;
	private int originY;

    private Texture iconTexture;
	private Texture barTexture;

    /**
     * Slot i shows icon slotOrder[i]; a value of -1 leaves that slot empty.
     */
    private int[] slotOrder = {3,1,2,0,5,4};

    private int[] iconSourceY;
    private int[] iconDestY;

	
	public HudIndicators(int posX, int posY, float scale, Texture bar, Texture icons) {

        float baseWidth = 40;
        float baseHeight = 225;
        barWidth = (int)(baseWidth * scale);
		barHeight = (int)(baseHeight * scale);
		
		barTexture = bar;
        iconTexture = icons;
		
		originX = posX;
		originY = posY;

        iconSourceY = new int[6];
        iconDestY = new int[6];


		iconWidth = barWidth;
		iconHeight = (int)(32 * scale);
        int iconSpace = (int)(35 * scale);
			
        // At scale 1 the icons start 10px below the origin, sit 35px apart and are 32px tall. Icon
        // i is read from y = 32*i in the icon texture, a vertical strip.
        int iconRow = originY + (int)(10 * scale);
        // For example, at scale 2 with posY 100 the icons are 64px tall and 70px apart, the first
        // lands at y 120 and icon 5 at 70*5 + 120 = 470.
        for( int i = 0; i < 6; i ++ ) {
            int sourceY = i*32;
            int y = iconSpace * i + iconRow;
            iconSourceY[i] = sourceY;
            iconDestY[i] = y;
        }

	}
	
	@Override
	public void draw(FrameBuffer frameBuffer)
	{
		frameBuffer.blit(barTexture, 0, 0, originX,  originY, 40, 225, barWidth, barHeight, 15, false);

        for( int slot = 0; slot < 6; slot ++ ) {
            int color = slotOrder[slot];
            if( color != -1 ) {

                // The source rectangle is always 40x32 in texture pixels; only the destination
                // size follows the scale.
                frameBuffer.blit(iconTexture, 0, iconSourceY[color], originX, iconDestY[slot], 40, 32, iconWidth, iconHeight, 15, false);
            }
        }

	}

    public void setOrder(int[] order, int start) {
        int color = start;
        // Copies six entries starting at order[start] and wrapping past index 5, so start 4 gives
        // order[4], order[5], order[0] to order[3]; start must be 0 to 5 and order must hold six
        // entries.
        for( int i = 0; i < 6; i ++ ) {
            slotOrder[i] = order[color];
            color ++;
            if( color > 5 ) {
                color = 0;
            }
        }
    }

}
