/*
 * Draws a decimal string as textured glyphs: each character's value picks a cell of the strip,
 * which is scaled and placed one scaled width to the right of the previous one.
 */
package com.teltetro.music.ride;

import com.threed.jpct.FrameBuffer;
import com.threed.jpct.Texture;

/**
 * Draws numbers from a strip of the ten digit glyphs 0 to 9, left to right.
 */
public class DigitDisplay {
    private Texture texture;
    private int digitWidth;
    private int digitHeight;
    private float scale;

    public DigitDisplay(Texture texture, int digitWidth, int digitHeight, float scale) {
        this.texture = texture;
        this.digitWidth = digitWidth;
        this.digitHeight = digitHeight;
        this.scale = scale;
    }

    public void draw(String digits, int x, int y, FrameBuffer frameBuffer) {
        int w = (int)(digitWidth * scale);
        int h = (int)(digitHeight * scale);
        for(int i = 0; i < digits.length(); i++) {
            // For example, digitWidth 16 and scale 2 give cells 32 pixels wide on screen, and "42"
            // copies source x 64 to x, then source x 32 to x + 32.
            int digit = digits.charAt(i) - '0';
            frameBuffer.blit(texture, digit * digitWidth, 0, x + i * w, y,
                    digitWidth, digitHeight, w, h, 15, false);
        }
    }
}
