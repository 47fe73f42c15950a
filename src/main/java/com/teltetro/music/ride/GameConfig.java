/*
 * Holds static game settings shared by the rest of the program: a colour palette, texture and
 * raw-resource tables, tuning arrays and a render hook. The song tables songOggs, songBits,
 * songPowers and songTitles are parallel, so one index picks one song's audio, data resources and
 * title; they must keep the same length and order. The render hook reads the mutable maskColors
 * flag on every pass, so changing the flag affects the next frame drawn.
 */
package com.teltetro.music.ride;

import android.opengl.GLES20;

import com.threed.jpct.GLSLShader;
import com.threed.jpct.IRenderHook;
import com.threed.jpct.Object3D;
import com.threed.jpct.RGBColor;

public class GameConfig {
    public static  boolean maskColors = false;
	
	public static  final RGBColor[] palette = {
		new RGBColor(0,20,255),
		new RGBColor(255,0,0),
		new RGBColor(0,255,0),	
		new RGBColor(255,0,255),
		new RGBColor(255,255,0),
        new RGBColor(240,96,0),
        new RGBColor(96,96,96)

	};
	
	public static final String[] fireworkTextures = {
		"firework1_tx",
		"firework2_tx",
		"firework3_tx",
		"firework4_tx",
		"firework5_tx",
		"firework6_tx",
	};
	
	public static final int[] songOggs = {
		R.raw.pixel_my_heart_ogg,
		R.raw.broken_star_ogg,
		R.raw.alpha_ogg,
		R.raw.begining_of_anxiety_ogg,
		R.raw.pixelove_ogg
	};
	
	public static final int[] songBits = {
		R.raw.pixel_my_heart_bit,
		R.raw.broken_star_bit,
		R.raw.alpha_bit,
		R.raw.begining_of_anxiety_bit,
        R.raw.pixelove_bit
	};

    public static final int[] songPowers = {
            R.raw.pixel_my_heart_pwr,
            R.raw.broken_star_pwr,
            R.raw.alpha_pwr,
            R.raw.begining_of_anxiety_pwr,
            R.raw.pixelove_pwr
    };

    public static final String[] songTitles = {
            "LUKHASH - Pixel My Heart",
            "LUKHASH - Broken Star",
            "LUKHASH - ALPHA",
            "LUKHASH - BEGINNING OF ANXIETY",
            "LUKHASH - PIXELOVE"
    };
	
	/**
	 * Indexed by the saved theme id in SceneAssets.loadTextures, so a stored id must stay within
	 * the five entries here.
	 */
	public static final String[] trackTextures = {
		"textures/track_tx.png",
		"textures/tor6_tx.png",
		"textures/tor4_tx.png",
		"textures/tor5_tx.png",
		"textures/tor7_tx.png"

	};

    public static final float[] accelSensitivities = {0.005f, 0.010f, 0.015f, 0.020f, 0.025f, 0.030f};

    public static final float[] influenceHeights = {
            100.0f,
            120.0f,
            150.0f,
            180.0f
    };

    public static final float[] beatSensitivities = {2.7f, 2.2f, 1.8f};
	


    /**
     * Read only when SceneAssets.newShip builds a ship; changing it later does not affect ships
     * already created.
     */
    public static boolean maskHookEnabled = false;
    public static final IRenderHook colorMaskHook = new IRenderHook() {
        public boolean repeatRendering() {return false;}
        public void setCurrentObject3D(Object3D objet) {}
        public void setCurrentShader(GLSLShader shader) {}
        public void beforeRendering(int pass)
        {
            // While maskColors is true, writes to all four colour channels are off for this
            // object's pass; glColorMask does not control depth writes.
            if( maskColors == true ) {
                GLES20.glColorMask(false, false, false, false);
            }
        }
        public void afterRendering(int pass)
        {
            // Re-enables every channel after each pass regardless of the flag, so the mask never
            // carries over to objects drawn later.
            GLES20.glColorMask(true, true, true, true);
        }

        public void setTransparency(float pTransparency) {}
        public void onDispose() {}
    };

}
