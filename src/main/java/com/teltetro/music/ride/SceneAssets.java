/*
 * Loads the scene's resources once at construction: textures into the global TextureManager, three
 * GLSL shaders into a name map, and template meshes read from 3DS raw resources or built in code.
 * Callers get new objects through the new methods, most of which clone a template so each copy can
 * be placed on its own, while newShip parses its mesh again on every call. loadTextures must run
 * first, because the ring plane looks up the ring3_tx texture id and the models set textures by
 * name, which need them already registered.
 */
package com.teltetro.music.ride;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.threed.jpct.GLSLShader;
import com.threed.jpct.Loader;
import com.threed.jpct.Object3D;
import com.threed.jpct.Texture;
import com.threed.jpct.TextureManager;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class SceneAssets {
	private Context context = null;
	
	private Map<String, GLSLShader> shaders = null;
	
	private Object3D blockModel = null; 
	private Object3D tallBlockModel = null; 
	private Object3D diamondModel = null;
    private Object3D beatPlaneModel = null; 
	private Object3D ringPlane = null;
	

	
	public SceneAssets(Context context) {
		this.context = context;
		shaders = new HashMap<String,GLSLShader>();
		loadTextures();
		loadShaders();
		loadRingPlane();
		loadBlockModel();
        loadBeatPlaneModel();
		loadDiamondModel();
        loadTallBlockModel();
	}
	
	/**
	 * Reads both shader sources as text and builds the shader from them; closing the streams
	 * afterward ignores any error.
	 */
	private GLSLShader loadShader(int idVertex, int idFragment) {
		InputStream vs = context.getResources().openRawResource(idVertex);	
		String vertexShader = Loader.loadTextFile(vs);
        InputStream fs = context.getResources().openRawResource(idFragment);
        String fragmentShader = Loader.loadTextFile(fs);
		GLSLShader shader = new GLSLShader(vertexShader, fragmentShader);
        try {
        	vs.close();
        	fs.close();
        } catch (Exception e) {}
        return shader;
	}
	
	/**
	 * Returns null when the asset cannot be opened or decoded, after printing the stack trace; the
	 * stream is closed on both paths.
	 */
	private Bitmap loadBitmap(String fileName) {
			Bitmap result = null;
    		InputStream stream = null;
    		try {
    			stream = context.getAssets().open(fileName);
    			result = BitmapFactory.decodeStream(stream);       		
    		} catch (Exception ex) {
    			ex.printStackTrace();
    		} finally {
    			if( stream != null ) {
    				try {
    					stream.close();
    				} catch (Exception e) {
    				}
    			} 
    		}
    		return result;
    }

	
	private void loadBlockModel() {
		InputStream is = null;
		Object3D[] objectSet = null;
		try {
			is = context.getResources().openRawResource(R.raw.block);
			// The second argument is the scale applied while loading: 0.40 here, 0.15 for the tall
			// block, 0.11 for the diamond, 0.3 for the beat plane and 0.06 for the ship.
			objectSet = Loader.load3DS(is,0.40f);
			is.close();
		} catch (Exception ex) {
		}
		// Only the first object in the 3DS file is kept as the template.
		blockModel = objectSet[0];
        blockModel.setTexture("building_tx");
		blockModel.setLighting(Object3D.LIGHTING_NO_LIGHTS);
	}

    private void loadTallBlockModel() {
		InputStream is = null;
		Object3D[] objectSet = null;
		try {
			is = context.getResources().openRawResource(R.raw.tall_block);
			objectSet = Loader.load3DS(is,0.15f);
			is.close();
		} catch (Exception ex) {
		}
		tallBlockModel = objectSet[0];
        tallBlockModel.setCulling(true);
        tallBlockModel.setTexture("stars_tx");
        tallBlockModel.setLighting(Object3D.LIGHTING_NO_LIGHTS);
        // Additive mode with level 12 draws this mesh see-through.
        tallBlockModel.setTransparencyMode(Object3D.TRANSPARENCY_MODE_ADD);
        tallBlockModel.setTransparency(12);
	}
	
	private void loadDiamondModel() {
		InputStream is = null;
		Object3D[] objectSet = null;
		try {
			is = context.getResources().openRawResource(R.raw.diamond);
			objectSet = Loader.load3DS(is,0.11f);
			is.close();
		} catch (Exception ex) {
		}
		Object3D diamond = objectSet[0];
		diamond.setLighting(0);
		// The value -1 turns transparency off, so diamonds render opaque.
		diamond.setTransparency(-1);
		
		diamondModel = diamond;
	}

    private void loadBeatPlaneModel(){
		InputStream is = null;
		Object3D[] objectSet = null;
		try {
			is = context.getResources().openRawResource(R.raw.beat_plane);
			objectSet = Loader.load3DS(is,0.3f);
			is.close();
		} catch (Exception ex) {
		}
		beatPlaneModel = objectSet[0];
        beatPlaneModel.setLighting(Object3D.LIGHTING_NO_LIGHTS);
        beatPlaneModel.setShader(null);
        beatPlaneModel.setTransparency(-1);

	}
	
	/**
	 * Builds a 16x16 quad in the XY plane centred on the origin, with UVs covering the whole
	 * texture once; both triangles, 0-2-1 and 0-3-2, wind the same way.
	 */
	private void loadRingPlane() {
		float side = 8f;
		
		float[] plane = {
				-side, -side, 0,
				-side, side, 0,
				side, side, 0,
				side, -side, 0 
				};
		
		float[] uv = {
				0,0,
				0,1,
				1,1,
				1,0
		};
		
		int[] indices = {
					0,2,1,
					0,3,2
		};
		
		TextureManager tm = TextureManager.getInstance();
		ringPlane = new Object3D(plane, uv, indices, tm.getTextureID("ring3_tx"));
		ringPlane.setTransparencyMode(Object3D.TRANSPARENCY_MODE_ADD);
		ringPlane.setTransparency(8);
	}
	
	private void loadShaders() {
		GLSLShader shader = loadShader(R.raw.brightness_vp, R.raw.brightness_fp);
        // These names are the only keys; getShader returns null for any other, and newDiamond
        // relies on the exact key "Simple".
        shaders.put("BrightnessShader", shader);
        shader = loadShader(R.raw.animated_texture_vp, R.raw.animated_texture_fp);
        shaders.put("AnimatedTextureShader", shader);
        shader = loadShader(R.raw.simple_vp,R.raw.simple_fp);
        shaders.put("Simple",shader);
	}
	
	public GLSLShader getShader(String shaderName) {
		return shaders.get(shaderName);
	}
	
	
	
	public Object3D newBlock() {
		return blockModel.cloneObject();
	}

    public Object3D newTallBlock() {
        return tallBlockModel.cloneObject();
    }
	
	/**
	 * Every clone gets the same shared "Simple" shader instance, set on the clone itself.
	 */
	public Object3D newDiamond() {
		Object3D diamond = diamondModel.cloneObject();
		diamond.setShader(shaders.get("Simple"));
		return diamond;
	}

    public Object3D newBeatPlane() {
        return beatPlaneModel.cloneObject();
    }
	
	public Object3D newRing() {
		return ringPlane.cloneObject();
	}
	
	/**
	 * Reads and parses the ship resource anew on every call instead of cloning a template; the
	 * colour-mask hook is attached only if maskHookEnabled is true at that moment.
	 */
	public Object3D newShip() {
		InputStream is = null;
		Object3D[] objectSet = null;
		try {
			is = context.getResources().openRawResource(R.raw.ship);
			objectSet = Loader.load3DS(is,0.06f);
			is.close();
		} catch (Exception ex) {
		}
		Object3D ship = objectSet[0];
		ship.setLighting(0);
		ship.setTexture("ship_tx");
		ship.setTransparency(-1);
        if( GameConfig.maskHookEnabled ) {
            ship.setRenderHook(GameConfig.colorMaskHook);
        }
		return ship;
	}
	
	public void loadTextures() {
		String[] texNames = {
				"ship_tx",
				"ring1_tx",
				"ring2_tx",
				"ring3_tx",
                "building_tx",
                "color_plane1_tx",
                "color_plane2_tx",
                "color_plane3_tx",
                "color_plane4_tx",
                "color_plane5_tx",
                "color_plane7_tx",
                "stars_tx",
                "stars1_tx",
                "stars2_tx",
                "stars3_tx",
                "cyfry_tx",
                "score_bg_tx",
                "gem_indicator_tx",
                "indicator_bg_tx",
				"firework1_tx",
				"firework2_tx",
				"firework3_tx",
				"firework4_tx",
				"firework5_tx",
				"firework6_tx"
				
		};
		TextureManager tm = TextureManager.getInstance();
		// Each name maps to textures/<name>.png in the assets and is registered under the bare
		// name, which is what setTexture and getTextureID look up.
		for( String name : texNames ) {
			Bitmap bm = loadBitmap("textures/" + name + ".png");
			Texture tex = new Texture(bm, true);
			tex.setFiltering(true);
			tm.addTexture(name, tex);
		}
		SharedPreferences pref = context.getSharedPreferences(context.getString(R.string.SHARED_PREFS_NAME), Context.MODE_PRIVATE);
		// The saved theme id, 0 when nothing is stored, picks the track image, registered under
		// the fixed name track_tx so other code need not know the theme; id 2, for example, loads
		// textures/tor4_tx.png.
		int themeId = pref.getInt(context.getString(R.string.SELECTED_THEME_PREFS), 0);
		Bitmap bm = loadBitmap(GameConfig.trackTextures[themeId]);
		Texture tex = new Texture(bm, true);
		tex.setFiltering(true);
		tm.addTexture("track_tx", tex);
	}
	

}
