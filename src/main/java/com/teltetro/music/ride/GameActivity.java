/*
 * Runs one ride through a song. It loads or computes a beat analysis through the native "player"
 * library and turns it into lane notes. It then builds a track whose heights follow per-beat
 * energies and renders it with jPCT on a GLSurfaceView. Loading starts when onSurfaceChanged posts
 * loadSong, which either starts at once or runs the native analysis on a worker thread polled by
 * decodePoller, and ends in startGame, which builds the world, notes, ship, HUD and effects.
 * gameState decides what onDrawFrame does each frame, and renderLock keeps the UI-thread posts and
 * the GL thread from changing the world or player state mid-frame. Note, ship and camera z
 * positions are -0.032 times a song time in ms.
 */
package com.teltetro.music.ride;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.threed.jpct.Config;
import com.threed.jpct.FrameBuffer;
import com.threed.jpct.GLSLShader;
import com.threed.jpct.IRenderHook;
import com.threed.jpct.Light;
import com.threed.jpct.Loader;
import com.threed.jpct.Object3D;
import com.threed.jpct.RGBColor;
import com.threed.jpct.SimpleVector;
import com.threed.jpct.Texture;
import com.threed.jpct.TextureManager;
import com.threed.jpct.World;

import gl.hud.widgets.HudButton;
import gl.hud.widgets.HudElement;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

public class GameActivity extends FragmentActivity implements GLSurfaceView.Renderer,
															PauseDlg.PauseListener{
	static{
		// Loads the native library behind the static native methods below; this runs once, when
		// the class is first used.
		System.loadLibrary("player"); 
	}
	/**
	 * Native analyzer calls. analyzeSong uses them in the order setTempFileName,
	 * setLowPassFilterValue, setBeatDetectionCoef, analyzeFileFromStorage, then startProcessData
	 * on a worker thread while decodePoller reads getDecodeProgress. startGame calls cleanAnalyzer
	 * before reading the result files, and onStop calls abortProcessing.
	 */
	private static native void setTempFileName(String fname);
	private static native int analyzeFileFromStorage(String fname);
	private static native void startProcessData();
	private static native int getDecodeProgress();
	private static native void abortProcessing();
	private static native void cleanAnalyzer();
	private static native void setBeatDetectionCoef(float x);
	private static native void setLowPassFilterValue(float x);

	private boolean vibrationsEnabled;
	private boolean accelerometerEnabled;
	/**
	 * beatSensitivity, accelSensitivity and influenceHeight are read from GameConfig tables by the
	 * saved preference index; the first goes to the native beat detector, the last scales the
	 * track heights.
	 */
	private float beatSensitivity;
	private float accelSensitivity;
	private float influenceHeight;
	private TiltSensor accelerometer;
	/**
	 * A string shorter than three characters is an index into GameConfig's built-in song tables;
	 * anything longer is a file path.
	 */
	private String selectedSong;
	private String songPath;
    /**
     * Last value from getDecodeProgress; the poller only touches the progress bar when the value
     * changes.
     */
    private int decodeProgress = 0;
    private RideTrack trackBuilder = new RideTrack();
    /**
     * Parallel lists filled by buildNoteTypes: entry i is a song time in ms and a lane type 1, 2
     * or 3, and one beat can add up to three entries with the same time.
     */
    private ArrayList<Integer> noteTimes;
    private ArrayList<Byte> noteTypes;
    private ChaseCamera gameCamera;
    private World world;
    private Light light;
    private SimpleVector lightPosition;
    /**
     * Pool of note sprites, sized 20 in onCreate; a sprite left more than 500 ms behind the play
     * time is moved to the next unplaced note.
     */
    private RingState[] noteSprites;
    private SceneAssets modelFactory;
    private Character character;
    /**
     * Length from the trailer of the note file; playback is stopped once the player passes it.
     */
    private int songLength;
    /**
     * Play time in ms used by the frame loop; it grows by the frame step while the MediaPlayer
     * position stands still.
     */
    private int songPosition;
    private GLSurfaceView glView;
    private FrameBuffer frameBuffer;
    /**
     * Index in trackSegments of the next segment to swap into visibleSegments.
     */
    private int nextSegment;
    /**
     * frameCounter counts frames in the current second and secondsElapsed counts finished seconds;
     * both decide when fireworks are cut down.
     */
    private int frameCounter;
    private int secondsElapsed;
    private long lastFpsTime;
    /**
     * Set while onSurfaceChanged rebuilds the frame buffer, so onDrawFrame skips frames in that
     * window.
     */
    private boolean surfaceBusy;
    /**
     * Set by startGame; the next frame compiles the whole track instead of drawing a normal frame.
     */
    private boolean needsPrerender;
    private DigitDisplay scoreDisplay;
    private int screenWidth;
    private int screenHeight;
    /**
     * One float per entry of the .pwr file; used as track heights and handed to the note, wave and
     * star effects.
     */
    private float[] beatEnergies;
    /**
     * Each lookup into trackBuilder passes its own Cursor; noteCursor is reset to 0 in
     * createNoteSprites, the camera and ship cursors in onCreate.
     */
    private Cursor noteCursor;
    private Cursor shipHeightCursor = new Cursor();
    private Cursor cameraCursor = new Cursor();
    private Cursor shipSlopeCursor;
    private SimpleVector characterPosition;
    private ArrayList<HudElement> hudElements;
    private Random random;
    private RelativeLayout rootLayout;
    /**
     * volatile so the GL thread sees the player that loadSong assigns on the UI thread.
     */
    private volatile MediaPlayer player;
    private Vibrator vibrator;
    /**
     * Objects of the optional blur pass: the scene goes into blurTexture1, blurWorld1 draws plane
     * 1 with Orientation 0 into blurTexture2, and blurWorld2 draws plane 2 with Orientation 1 over
     * the finished frame.
     */
    private GLSLShader blurShader;
    private World blurWorld1;
    private World blurWorld2;
    private Object3D blurPlane1;
    private Object3D blurPlane2;
    private Texture blurTexture1;
    private Texture blurTexture2;
    private TouchTracker touchTracker;
  	/**
  	 * Stays true only when the reflective OpenGL ES 2.0 setup in onCreate throws; onSurfaceChanged
  	 * then builds the frame buffer with the GL10 instance.
  	 */
  	private boolean glAvailable = false;
  	private int digitSize;
  	private boolean builtInSong;
  	private String analysisFile;
  	/**
  	 * Written from both threads: 1 before the game is built, 4 while the lights come up, 5 while
  	 * the posted start of playback is pending, 3 while playing, 2 when paused or finished, 6 while
  	 * restarting.
  	 */
  	private int gameState;
  	private Thread analysisThread;
  	private RingManager flowEffect;
  	private NoteField beatEffect;
  	private WaveEffect waveEffect;
  	private StarField sparkEffect;
	private ParticleEmitter fireworks;
  	private String musicDirectory;
	private ScoreCounter scoreCounter;
	private ImageView loadingImage;
	private ProgressBar progressBar;
	private ProgressDialog progressDialog;
	/**
	 * Milliseconds spent in state 4, turned into light levels by advanceStage.
	 */
	private int stageTimer = 0;
	/**
	 * Notes placed since the lanes last rotated; placeNote restarts it when a group of notes ends.
	 */
	private int noteCounter = 0;
	private int noteIndex;
	private int lastNoteTime;
	private int lastSpecialGemTime;
	/**
	 * X of the three lanes; rotated one step left at the start of each note group.
	 */
	private float[] lanePositions = {-3.0f, 0.0f, 3.0f};
	/**
	 * Palette index of each lane, 0 to 5; all start at 0 and move up by one together when a group
	 * ends.
	 */
	private int[] laneIndices = new int[3];
	/**
	 * Overwritten by loadPreferences, whose stored default is false.
	 */
	private boolean jumpyMode = true;
	private HudIndicators indicatorHud;
	private HudButton jumpButton;
	/**
	 * Offset of the firework from the camera point; triggerFirework randomises it and
	 * updateCameraPosition reapplies it each frame.
	 */
	private SimpleVector particleOffset;
	private long lastFrameTime;
	private Handler handler;
	/**
	 * Created fair in onCreate; held by each frame and by the UI-thread code that starts playback.
	 */
	private ReentrantLock renderLock;

    /**
     * trackSegments holds every built segment; visibleSegments is the window of five kept visible.
     */
    private TrackSegment[] trackSegments;
    private TrackSegment[] visibleSegments;

	/**
	 * Builds a key for a song path from its MD5 digest by writing each byte's absolute value in
	 * hex without padding, so byte 0x05 gives "5" and byte -16 gives "10", and the key length
	 * varies.
	 */
	private String md5Hex(String input){ 
		byte[] digest = null; 
		try { 
			MessageDigest md = MessageDigest.getInstance("MD5"); 
			byte[] tmp = input.getBytes(); 
			md.update(tmp, 0, tmp.length); 
			digest = md.digest();
		} catch (Exception e){}
		String md5 = ""; 
		for (byte aDigest : digest) { 
			md5 += Integer.toHexString(Math.abs(aDigest)); 
		} 
		return md5; 
	}
	
	/**
	 * A note is hit when it is visible and the ship collides with it. etime turns the frame's ms
	 * into track distance with the same 0.032 scale as positions, so a 16 ms frame gives 0.512.
	 * Hiding the note keeps it from scoring again before it is recycled.
	 */
	private void checkCollisions(int dt){
		for(int i = 0; i < noteSprites.length; i++){
			float etime = 0.032f * dt;
			if(noteSprites[i] != null && noteSprites[i].model.getVisibility()
					&& character.collides(noteSprites[i], etime)) {
				int type = noteSprites[i].kind;
				noteSprites[i].model.setVisibility(false);
				if(vibrationsEnabled) {
					vibrator.vibrate(50);
				}
				scoreCounter.collect(type);
				triggerFirework(type);
			}	
		}
		// The order indicator is refreshed each frame, hit or not.
		indicatorHud.setOrder(scoreCounter.getOrderKind(), scoreCounter.getOrderCount());
	}
	
	/**
	 * Spin shared by all note sprites, growing with play time.
	 */
	private float rotationAngle;
	
	/**
	 * Spins the notes by the shared angle, 0.003 rad per ms, about 0.05 rad in a 16 ms frame. Then
	 * it recycles sprites more than 500 ms behind the play time, in pool order, while unplaced
	 * notes remain. Each recycled sprite takes the next noteIndex.
	 */
	private void updateSprites(int time, int etime){
		rotationAngle += etime * 0.003f;
		for(int i = 0; i < noteSprites.length; i++){
			if(noteSprites[i] == null) continue;
			noteSprites[i].model.clearRotation();
			noteSprites[i].model.rotateY(rotationAngle);	
		}
		if(noteIndex < noteTimes.size()){
			// notes already passed by are reused for the next ones
			for(int i = 0; i < noteSprites.length; i++){
				// Only the time is checked, so a sprite hidden by a hit is recycled like a missed
				// one; null slots occur when there were fewer notes than sprites.
				if(noteSprites[i] != null && noteSprites[i].time < time - 500){
					placeNote(noteSprites[i], noteIndex);
					noteIndex++;
					if(noteIndex >= noteTimes.size()) break;
				}
			}
		}
	}
	
	private void advanceStage(long step){
		// Ambient light reaches its cap of 100 at 2700 ms and the direct light reaches 255 at 2805
		// ms.
		stageTimer += step;
		int ambient = stageTimer / 27;
		float direct = stageTimer / 11.0f;
		if(ambient > 100) ambient = 100;
		if(direct > 255.0f) direct = 255.0f;
		world.setAmbientLight(ambient, ambient, ambient);
		light.setIntensity(direct, direct, direct);
		if(stageTimer > 3000){
			// The post starts the player on the UI thread; state 5 is set right away so the ramp
			// stops while the post is pending.
			handler.post(new Runnable(){
				@Override
				public void run(){
					// Holding renderLock means a frame never sees state 3 before the player has
					// started.
					renderLock.lock();
					player.start();
					gameState = 3;
					renderLock.unlock();
					stageTimer = 0;
				}
			});
			gameState = 5;
		}
	}
	
	/**
	 * A note's time in ms maps to z = -0.032 * time, so a note at 10000 ms sits at z = -320, 0.45
	 * below the track surface and tilted to the track slope.
	 */
	private void placeNote(RingState note, int idx){
		byte noteType = noteTypes.get(idx);
		int noteTime = noteTimes.get(idx);
		// trackY is the track height at the note's time minus 0.45.
		float trackY = trackBuilder.interpolateHeight(noteTime, noteCursor) - 0.45f;
		float track_slope = trackBuilder.slopeAt(noteTime, noteCursor);
		// A new group rotates the lanes one step: with -3, 0, 3 the next group uses 0, 3, -3.
		if(noteCounter == 0) {
			float t = lanePositions[0];
			lanePositions[0] = lanePositions[1];
			lanePositions[1] = lanePositions[2];
			lanePositions[2] = t;
		}
		noteCounter = noteCounter + 1;
		// When the count passes five on a note whose time differs from the previous note, the
		// colours shift. Each palette index moves up by one and 5 wraps to 0, so 4, 5, 0 becomes
		// 5, 0, 1. This note already takes the new colours, and the next note rotates the lanes.
		// Notes sharing a beat keep one layout.
		if(noteCounter > 5 && noteTime != lastNoteTime) {
			noteCounter = 0;
			laneIndices[0] = laneIndices[0] + 1;
			if(laneIndices[0] > 5) laneIndices[0] = 0; 
			laneIndices[1] = laneIndices[0] + 1;
			if(laneIndices[1] > 5) laneIndices[1] = 0; 
			laneIndices[2] = laneIndices[1] + 1;
			if(laneIndices[2] > 5) laneIndices[2] = 0; 
		}
		// Translation and rotation are cleared so a recycled sprite doesn't keep offsets from its
		// previous note.
		note.model.clearTranslation();
		boolean specialGem = false;
		if(jumpyMode){
			// Every note sharing the time of the last special gem also becomes special; otherwise one
			// in four notes does. Kind 6 never triggers a firework.
			if(lastSpecialGemTime == noteTime || random.nextInt(4) == 0){
				specialGem = true;
				lastSpecialGemTime = noteTime;
			}
		}
		// buildNoteTypes only produces types 1, 2 and 3, which pick lane slot 0, 1 or 2.
		switch(noteType){
		case 1:
			note.position.set(lanePositions[0], trackY, -0.032f * noteTime);
			if(!specialGem){
				note.kind = laneIndices[0];
				note.model.setAdditionalColor(GameConfig.palette[laneIndices[0]]);
			}
			else{
				note.kind = 6;
				note.model.setAdditionalColor(GameConfig.palette[6]);
			}
			break;
		case 2:
			note.position.set(lanePositions[1], trackY, -0.032f * noteTime);
			if(!specialGem){
				note.kind = laneIndices[1];
				note.model.setAdditionalColor(GameConfig.palette[laneIndices[1]]);
			}
			else{
				note.kind = 6;
				note.model.setAdditionalColor(GameConfig.palette[6]);
			}
			break;
		case 3:
			note.position.set(lanePositions[2], trackY, -0.032f * noteTime);
			if(!specialGem){
				note.kind = laneIndices[2];
				note.model.setAdditionalColor(GameConfig.palette[laneIndices[2]]);
			}
			else{
				note.kind = 6;
				note.model.setAdditionalColor(GameConfig.palette[6]);
			}
			break;
		}
		note.model.translate(note.position);
		note.model.clearRotation();
		note.model.rotateX(track_slope);
		// Brings back sprites hidden by an earlier hit.
		note.model.setVisibility(true);
		// updateSprites compares the note's time with the play time to recycle the sprite.
		note.time = noteTime;
		// Lets the next call tell whether it shares this beat.
		lastNoteTime = noteTime;
	}
	
	/**
	 * Layout is a little-endian int count, then count pairs of a little-endian int time in ms and
	 * one flag byte, then a little-endian int song length. The bytes are reversed because
	 * DataInputStream reads big-endian. Returns false when the stream is missing or ends early.
	 */
	private boolean loadNoteTimes(InputStream ins){
		int[] values = null;
		byte[] kind = null;
		try{
			DataInputStream in = new DataInputStream(ins);
			// A negative count throws NegativeArraySizeException, which is reported as a failed
			// read.
			int size = Integer.reverseBytes(in.readInt());
			kind = new byte[size];
			values = new int[size];
			for(int i = 0; i < size; i++){
				values[i] = Integer.reverseBytes(in.readInt());
				kind[i] = in.readByte();
			}
			songLength = Integer.reverseBytes(in.readInt());
		}
		catch(Exception e){
			e.printStackTrace();
			return false;
		}
		finally{
			try{
				ins.close();
			}catch(Exception e){}
		}
		// Only a complete read reaches this point; it replaces noteTimes and noteTypes.
		buildNoteTypes(kind, values);
		return true;
	}
	
	/**
	 * Turns each beat's flag byte into up to three lane notes at that time. Bit 0 gives lane 1 and
	 * bit 6 gives lane 2. Lane 3 comes from bits 5, 4 and 3 all set, or bits 3, 2 and 1 all set,
	 * and is added at most once. For example, 0x4D (bits 6, 3, 2, 0) gives lanes 1 and 2 only, and
	 * 0x0E gives lane 3. A beat that adds nothing leaves previousTime alone, so it can't block the
	 * next one.
	 */
	private void buildNoteTypes(byte[] kinds, int[] times){
		// Starting at -1 also skips beats earlier than 149 ms.
		int previousTime = -1;
		noteTimes = new ArrayList<Integer>();
		noteTypes = new ArrayList<Byte>();
		for(int i = 0; i < kinds.length; i++){
			// beats closer than 150 ms to the last placed note are skipped
			if(times[i] - previousTime < 150) continue;
			byte note = 0; 
			if((kinds[i] & 0x1) == 1 || kinds[i] == 0x7f){
				note |= 1;
				noteTypes.add((byte)1);
				noteTimes.add(times[i]);
			}
			if((kinds[i] & 0x40) == 0x40){
				note |= 2;
				noteTypes.add((byte)2);
				noteTimes.add(times[i]);
			}	
			if((kinds[i] & 0x20) == 0x20 && 
			   (kinds[i] & 0x10) == 0x10 &&
			   (kinds[i] & 0x8) == 0x8){
				note |= 4;
				noteTypes.add((byte)3);
				noteTimes.add(times[i]);
			}
			if((kinds[i] & 0x8) == 0x8 &&
			   (kinds[i] & 0x4) == 0x4 &&
			   (kinds[i] & 0x2) == 0x2 &&
			   (note & 4) != 4){
				note |= 4;
				noteTypes.add((byte)3);
				noteTimes.add(times[i]);
			}
			if(note != 0){
				previousTime = times[i];
			}
		}
	}
	
	/**
	 * Reads the vertex and fragment sources from raw resources into one jPCT shader; the streams
	 * are closed only after both texts are read, and a failed close is ignored.
	 */
	private GLSLShader loadShader(int vp, int fp){
		InputStream vpStream = getApplicationContext().getResources().openRawResource(vp);
		String vp_src = Loader.loadTextFile(vpStream);
		InputStream fpStream = getApplicationContext().getResources().openRawResource(fp);
		String fp_src = Loader.loadTextFile(fpStream);
		GLSLShader m_shader = new GLSLShader(vp_src, fp_src);
		try{
			vpStream.close();
			fpStream.close();
		}
		catch(Exception e){}
		return m_shader;
	}
	
	/**
	 * Keeps five segments visible. A visible segment whose offset lies more than one segment
	 * length plus 500 behind the play time is hidden and replaced by the next built one. With
	 * length 1000 at time 5000, any offset below 3500 is swapped. Nothing changes once all
	 * segments have been shown.
	 */
	private void updateSegments(int posz){
		if(nextSegment >= trackSegments.length) return;
		int earlyz = posz - trackBuilder.getSegmentLength() - 500;
		for(int i = 0; i < visibleSegments.length; i++){
			if(visibleSegments[i].offset < earlyz){
				visibleSegments[i].mesh.setVisibility(false);
				trackSegments[nextSegment].mesh.setVisibility(true);
				visibleSegments[i] = trackSegments[nextSegment];
				nextSegment++;
				if(nextSegment >= trackSegments.length) break;
			}
		}		
	}
	
	/**
	 * A little-endian int count followed by that many little-endian float bit patterns. Returns
	 * false when the stream is missing or ends early.
	 */
	private boolean loadBeatEnergies(InputStream ins){
		try{
			DataInputStream in = new DataInputStream(ins);
			int size = Integer.reverseBytes(in.readInt());
			beatEnergies =  new float[size];
			for(int i = 0; i < size; i++){
				beatEnergies[i] = Float.intBitsToFloat(Integer.reverseBytes(in.readInt()));
			}
		}
		catch(Exception e){
			e.printStackTrace();
			return false;
		}
		finally{
			try{
				ins.close();
			}catch(Exception e){}
		}
		return true;
	}
	
	/**
	 * Runs on the UI thread, posted by the first onSurfaceChanged. Resets per-song counters and
	 * creates the MediaPlayer. A built-in song starts at once. A file looks for its analysis under
	 * the MD5-based name: an existing .bit file leads to the question of whether to recompute,
	 * otherwise analysis runs.
	 */
	private void loadSong(String song){
		songPath = song;
		decodeProgress = 0;
		noteIndex = 0;
		songPosition = 0;
        if(song.length() < 3){
        	builtInSong = true;
        	// The song string is the index into GameConfig.songOggs.
        	player = MediaPlayer.create(this, 
        							    GameConfig.songOggs[Integer.parseInt(song)]);
        	startGame();
        }
        else{
        	builtInSong = false;
        	player = MediaPlayer.create(this, Uri.fromFile(new File(songPath)));
        	String fhash = md5Hex(song);
    		// startGame finds the energies file by swapping this ".bit" ending for "pwr".
    		analysisFile = musicDirectory + "/" + fhash + ".bit";
    		if((new File(analysisFile)).exists()){
    			showRecalcDialog();
    		}
    		else{
    			analyzeSong();
    		}
        }
	}
	
	/**
	 * Starts one burst for a scored kind unless one is already running or the kind is 6. The
	 * random offset spans x -10 to 10, y -6 to -9 and z -30 to -40 from the camera point. Because
	 * updateCameraPosition reapplies the offset each frame, the burst travels with the camera. The
	 * texture is chosen by kind.
	 */
	private void triggerFirework(int type){
		if(fireworks.isEnabled() == true && 
				fireworks.isRunning() == false && type != 6){
			particleOffset.x = -10.0f + 20.0f * random.nextFloat();
			particleOffset.y = -6.0f - random.nextFloat() * 3.0f;
			particleOffset.z = -30.0f - 10.0f * random.nextFloat();
			fireworks.setPosition(characterPosition.x + particleOffset.x, 
					            characterPosition.y + particleOffset.y,
					            characterPosition.z + particleOffset.z);
			fireworks.setTexture(GameConfig.fireworkTextures[type]);
			fireworks.restart();
		}
	}
	
	/**
	 * With tilt steering on, the ship moves sideways by the second orientation value times
	 * sensitivity times frame ms, clamped to ±2.5. For example, 0.2 × 0.01 × 16 moves it 0.032.
	 * Height is the track height at time z minus 0.7, and pitch follows the track slope there.
	 */
	private void updateCharacter(int z, int etime){
		if(accelerometerEnabled){
			float cx = character.getX();
			cx += accelerometer.getOrientation()[1] * accelSensitivity * etime;
			if(cx > 2.5f) cx = 2.5f;
			if(cx < -2.5f) cx = -2.5f;
			character.setX(cx);
		}
		character.setHeight(trackBuilder.interpolateHeight(z, shipHeightCursor) - 0.7f);
		character.setPitch(trackBuilder.slopeAt(z, shipSlopeCursor));
		character.setTime(z);
	}

	/**
	 * Returns null when decoding throws; the stream is closed either way.
	 */
	private Bitmap loadBitmap(int id){
		InputStream is = getResources().openRawResource(id);
		try {
			return BitmapFactory.decodeStream(is);
		}
		catch (Exception e) {
			return null;
		}
		finally {
			try{
				is.close();
			}catch(Exception e){}
		}
	}
	
	/**
	 * Puts the chase point 5.5 units behind the time's z, so 10000 ms gives -320 + 5.5 = -314.5.
	 * Its height is the track height 171 ms earlier (about those 5.5 units at 0.032 per ms) minus
	 * 2.5, with the time clamped at 0. The light sits 2 lower in y, and the firework keeps its
	 * offset from this point.
	 */
	private void updateCameraPosition(int z){
		characterPosition.z = -(z * 0.032f) + 5.5f;
		int cpos = z - 171;
		if(cpos < 0){
			cpos = 0;
		}
		characterPosition.y = trackBuilder.interpolateHeight(cpos, cameraCursor) - 2.5f;
		characterPosition.x = 0;
		gameCamera.setPosition(characterPosition);
		// The camera's allowed offset follows the character's value each frame.
		gameCamera.setMaxOffset(character.getCameraOffset());
		lightPosition.set(characterPosition.x, 
				characterPosition.y - 2.0f, characterPosition.z);
		light.setPosition(lightPosition);
		fireworks.setPosition(characterPosition.x + particleOffset.x, 
        			characterPosition.y + particleOffset.y,
        			characterPosition.z + particleOffset.z);
	}
	
	/**
	 * Runs on the UI thread every 500 ms while the native decoder works. At 98 or more it joins
	 * the analysis thread, which blocks the UI thread until startProcessData returns. It then runs
	 * startGame on a new thread and stops reposting itself; startGame posts its view changes back
	 * through handler.
	 */
	private Runnable decodePoller = new Runnable(){
		@Override
		public void run(){
			int progress = getDecodeProgress();
			if(progress != decodeProgress){
				decodeProgress = progress;
				progressBar.setProgress(decodeProgress);
			}
			if(progress >= 98){
				try {
					analysisThread.join();
				} catch (InterruptedException e) {}
				new Thread(new Runnable(){
					@Override
					public void run(){
						startGame();
					}
				}).start();
			}
			else{
				handler.postDelayed(decodePoller, 500);
			}
		}
	};
	
	/**
	 * No reuses the stored analysis and starts the game; Yes runs the analysis again into the same
	 * file name.
	 */
	private void showRecalcDialog(){
		QuestionDialog yesno = QuestionDialog.newInstance(new QuestionDialog.YesNoListener() {
			@Override
			public void onNo(QuestionDialog dlg) {
				dlg.dismiss();
				startGame();
			}
			@Override
			public void onYes(QuestionDialog dlg) {
				dlg.dismiss();
				analyzeSong();
			}
		}, this);
		yesno.setTitle(getString(R.string.recalc_again));
		yesno.setMessage(getString(R.string.question_recalc_again));
		yesno.show(getSupportFragmentManager(), "question");
	}
	
	/**
	 * Skips notes earlier than 500 ms, then fills the pool with new diamond sprites in note order.
	 * Notes that don't fit wait for updateSprites to recycle a passed sprite. With fewer notes
	 * than sprites, the rest of the pool stays null, and the loops over noteSprites check for
	 * that.
	 */
	private void createNoteSprites(){
		noteCursor.position = 0;
		while(noteIndex < noteTimes.size() &&
				noteTimes.get(noteIndex) < 500) {
			noteIndex++;
		}
		for(int i = 0; i < noteSprites.length && noteIndex < noteTimes.size(); i++){
			Object3D diamond = modelFactory.newDiamond();
			noteSprites[i] = new RingState();
			noteSprites[i].model = diamond;
			world.addObject(diamond);
			placeNote(noteSprites[i], noteIndex);
			noteIndex++;
			if(noteIndex >= noteTimes.size()) break;
		}
	}
	
	/**
	 * Creates two 128 by 128 render textures and two quads spanning -1 to 1 with UVs 0 to 1, both
	 * using the blur shader. TexelSize becomes 2 divided by the screen size, so an 800-wide screen
	 * gives 0.0025.
	 */
	private void setupBlur(){
		blurTexture1 = new Texture(128, 128, 0);
		blurTexture2 = new Texture(128, 128, 0);
		frameBuffer.setVirtualDimensions(screenWidth, screenHeight);
		texelSize[0] = 2.0f / screenWidth;
		texelSize[1] = 2.0f / screenHeight;
		blurTexture1.setMipmap(false);
		blurTexture1.setClamping(true);
		TextureManager.getInstance().addTexture("renderTexture1", blurTexture1);
		blurTexture2.setMipmap(false);
		blurTexture2.setClamping(true);
		TextureManager.getInstance().addTexture("renderTexture2", blurTexture2);
		blurShader = loadShader(R.raw.gaus2_vp, R.raw.gaus2_fp);
		float[] vtc = new float[] { -1, -1, 0, -1, 1, 0, 1, 1, 0, 1, -1, 0 };
		float[] uvar = new float[] { 0, 0, 0, 1, 1, 1, 1, 0 };
		int[] indices = new int[] { 0, 1, 2, 0, 2, 3 };
		blurPlane1 = new Object3D(vtc, uvar, indices, 
				TextureManager.getInstance().getTextureID("renderTexture1"));
		blurPlane1.setCulling(false);
		blurPlane1.translate(0, 0, 8);
		blurPlane1.setLighting(Object3D.LIGHTING_NO_LIGHTS);
		blurPlane1.setShader(blurShader);
		// Both planes share one shader, so each sets its uniforms just before it draws;
		// Orientation is the only value that differs between them.
		blurPlane1.setRenderHook(new IRenderHook(){
			public void afterRendering(int arg0){}
			public void beforeRendering(int arg0) {
				blurShader.setUniform("TexelSize", texelSize);  
				blurShader.setUniform("Orientation", 0);  
				blurShader.setUniform("BlurAmount", blurAmount);   
				blurShader.setUniform("BlurScale", 	blurScale);  
				blurShader.setUniform("BlurStrength", blurStrength); 
			}
			public void onDispose(){}
			public boolean repeatRendering() {return false;}
			public void setCurrentObject3D(Object3D arg0) {}
			public void setCurrentShader(GLSLShader arg0) {}
			public void setTransparency(float arg0) {}
		});
		blurWorld1.addObject(blurPlane1);
		blurWorld1.getCamera().setPosition(0.0f, 0.0f, 3.0f);
		blurWorld1.setAmbientLight(180, 180, 180);
		blurPlane1.setVisibility(true);
		blurPlane1.setTransparency(1);
		blurPlane2 = new Object3D(vtc, uvar, indices, 
				TextureManager.getInstance().getTextureID("renderTexture2"));
		blurPlane2.setCulling(false);
		blurPlane2.translate(0, 0, 8);
		blurPlane2.setLighting(Object3D.LIGHTING_NO_LIGHTS);
		blurPlane2.setShader(blurShader);
		blurPlane2.setTransparency(1);
		blurPlane2.setRenderHook(new IRenderHook(){
			public void afterRendering(int arg0){}
			public void beforeRendering(int arg0) {
				blurShader.setUniform("TexelSize", texelSize);  
				blurShader.setUniform("Orientation", 1);  
				blurShader.setUniform("BlurAmount", blurAmount);   
				blurShader.setUniform("BlurScale", 	blurScale);  
				blurShader.setUniform("BlurStrength", blurStrength); 
			}
			public void onDispose(){}
			public boolean repeatRendering() {return false;}
			public void setCurrentObject3D(Object3D arg0) {}
			public void setCurrentShader(GLSLShader arg0) {}
			public void setTransparency(float arg0) {}
		});
		blurWorld2.addObject(blurPlane2);
		blurWorld2.getCamera().setPosition(0.0f, 0.0f, 3.0f);
		blurWorld2.setAmbientLight(180, 180, 180);
		blurPlane1.setTransparency(15);
		blurPlane2.setTransparency(15);
	}
	
	/**
	 * Transparent black used to clear the blur render targets.
	 */
	RGBColor clearColor = new RGBColor(0, 0, 0, 0);
	
	/**
	 * Uniform values for the blur shader; setupBlur replaces texelSize from the screen size.
	 */
	float[] texelSize = new float[]{0.008f, 0.00125f};
	int blurAmount = 5;
	float blurScale = 2.5f;
	float blurStrength = 0.9f;
	
	/**
	 * The scene starts dark; advanceStage raises the ambient and direct light in state 4.
	 */
	private void setupLight(){
		world.setAmbientLight(0, 0, 0);
		light = new Light(world);
		light.setIntensity(0.0f, 0.0f, 0.0f);
	}
	
	/**
	 * The full-screen image covers the GL view until prerenderTrack removes it. The progress bar
	 * is inflated into rootLayout and pinned to the bottom, then removed when the game switches to
	 * continuous rendering.
	 */
	private void setupLoadingScreen(){
		loadingImage = new ImageView(this);
		rootLayout.addView(loadingImage, new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));
		loadingImage.setImageResource(R.drawable.loading_scrn);
		loadingImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		LayoutInflater inflater = getLayoutInflater();
		View inflated = inflater.inflate(R.layout.progress_bar, rootLayout);
		progressBar = (ProgressBar)inflated.findViewById(R.id.progressBar1);
		RelativeLayout.LayoutParams rp =
				new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
		rp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		progressBar.setLayoutParams(rp);
	}
	
	/**
	 * Runs on the UI thread for a built-in song or a reused analysis, and on a worker thread after
	 * decodePoller, so its view changes go through handler. On the very first run it swaps in the
	 * instructions image and keeps it up for LOADING_TIME ms. An unreadable or empty analysis ends
	 * in an error dialog. Otherwise it builds the world and posts the switch to state 4.
	 */
	private void startGame(){
		boolean firstTime = false;
		final int LOADING_TIME = 4000;
		SharedPreferences pref = getSharedPreferences(
				getString(R.string.SHARED_PREFS_NAME), Context.MODE_PRIVATE);
		if(pref.getBoolean(getString(R.string.INSTRUCTION_WAS_SHOWN_PREFS), false) == false){
			firstTime = true;
			SharedPreferences.Editor e = pref.edit();
			e.putBoolean(getString(R.string.INSTRUCTION_WAS_SHOWN_PREFS), true);
			e.commit();
			handler.post(new Runnable(){
				@Override
				public void run(){
					loadingImage.setImageResource(R.drawable.instrukcja);
				}
			});
		}
		
		InputStream bits = null, power = null;
		if(builtInSong){
			int isong = Integer.parseInt(selectedSong);
			bits = getResources().openRawResource(GameConfig.songBits[isong]);
			power = getResources().openRawResource(GameConfig.songPowers[isong]);
			selectedSong = GameConfig.songTitles[isong];
		}
		else{
			try {
				cleanAnalyzer();
				// Cuts the three-letter extension: "/d/ab.bit" becomes "/d/ab.pwr".
				String ps = analysisFile.substring(0, analysisFile.length() - 3);
				ps += "pwr";
				bits = new FileInputStream(analysisFile);	
				power = new FileInputStream(ps);	
			} catch (Exception e) {}
		}
		
		boolean notesRead = loadNoteTimes(bits);
		if(!loadBeatEnergies(power) || !notesRead || noteTimes.isEmpty()){
			// An analysis that can't be read, or that holds no note to build the track on, ends
			// the game like a song that can't be decoded.
			handler.post(new Runnable(){
				@Override
				public void run(){
					ErrorMessageDlg errDlg = ErrorMessageDlg.newInstance(
							new ErrorMessageDlg.OkListener() {
						@Override
						public void onOk(ErrorMessageDlg dlg) {
							finish();
						}
					}, GameActivity.this);
					errDlg.show(getSupportFragmentManager(), "Error");
					errDlg.setMessage(getString(R.string.error_decode));
				}
			});
			return;
		}
		noteIndex = 0;
		nextSegment = 0;
		needsPrerender = true;
		world = new World();
		blurWorld1 = new World();
		blurWorld2 = new World();
		// Black fog at distance 100.
		world.setFogging(1);
		world.setFogParameters(100.0f, 0.0f, 0.0f, 0.0f);
		fireworks = 
				new ParticleEmitter(100, 4.0f, "firework1_tx", world);

		// The order matters: the track must exist before notes and ship read heights from it, and
		// setupCamera targets the character.
		setupLight();
		setupTrack();
		createNoteSprites();
		createCharacter();
		setupHud();
		setupCamera();

		flowEffect = new 
				RingManager(modelFactory, world, trackBuilder);
		beatEffect = new 
				NoteField(modelFactory, world, trackBuilder, 
						beatEnergies, noteTimes, noteTypes);
		waveEffect = new 
				WaveEffect(modelFactory, world, trackBuilder, 
					beatEnergies, noteTimes, noteTypes);
		sparkEffect = new 
				StarField(modelFactory, world, trackBuilder, 
					beatEnergies, noteTimes, noteTypes);
		
		// Both branches make rendering continuous and set state 4 on the UI thread; the first run
		// only delays that by LOADING_TIME.
		if(firstTime){
			// leave the instructions on screen for a while
			handler.postDelayed(new Runnable(){
				@Override
				public void run(){
					rootLayout.removeView(progressBar);
					glView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
					gameState = 4;
				}
			}, LOADING_TIME);
		}
		else{
			handler.post(new Runnable(){
				@Override
				public void run(){
					rootLayout.removeView(progressBar);
					glView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
					gameState = 4;
				}
			});
		}
		
		// Uses frameBuffer and the screen size set in onSurfaceChanged.
		if(GameConfig.maskHookEnabled) setupBlur();
	}
	
	/**
	 * The starting pose matches updateCameraPosition at time 0: 5.5 units back, at the track
	 * height minus 2.5.
	 */
	private void setupCamera(){
		gameCamera = new ChaseCamera();
		world.setCameraTo(gameCamera);
		gameCamera.lookAt(new SimpleVector(0.0f, 0.3f, -1.0f));
		gameCamera.setSmoothing(0.4f);
		gameCamera.setMaxOffset(4.0f);
		gameCamera.setPosition(0.0f, trackBuilder.interpolateHeight(0, cameraCursor) - 2.5f, 5.5f);
		gameCamera.setFOVLimits(0.1f, 5.0f);
		gameCamera.setFOV(2.8f);
		gameCamera.setTarget(character.getPosition());
	}
	
	/**
	 * Time scale 0.032 matches the track positions, and the starting height matches
	 * updateCharacter at time 0.
	 */
	private void createCharacter(){
		Object3D model = modelFactory.newShip();
		world.addObject(model);
		character = new Character();
		character.setModel(model);
		character.setTimeScale(0.032f);
		character.setHeight(1.0f);
		character.setPosition(0.0f, trackBuilder.interpolateHeight(0, shipHeightCursor) - 0.7f, 0.0f);
		character.setTime(0);
	}
	
	/**
	 * Builds all segments up front from notes, energies and song length, 10 slices and 1000 ms
	 * each. The first five are copied into visibleSegments, which has exactly five slots, and
	 * nextSegment starts after them.
	 */
	private void setupTrack(){
		trackBuilder.setSliceCount(10);
		trackBuilder.setSegmentLength(1000);
		trackBuilder.setStep(0.032f);
		trackBuilder.setScale(influenceHeight);
		trackBuilder.setHeights(beatEnergies);
		trackBuilder.setTextureId(TextureManager.getInstance().getTextureID("track_tx"));
		trackBuilder.build(noteTimes, noteTypes, songLength);
		trackSegments = trackBuilder.getSegments();
		for(int i = 0; i < trackSegments.length; i++){
			trackSegments[i].mesh.setLighting(Object3D.LIGHTING_NO_LIGHTS);
			trackSegments[i].mesh.setCulling(true);
			trackSegments[i].mesh.build();
		}
		for(int i = 0; i < 5; i++){
			visibleSegments[i] = trackSegments[i];
		}
		nextSegment = 5;
	}
	
	/**
	 * Scales the HUD from a 480-pixel-high layout. On a 1080-high screen YRATIO is 2.25, so digits
	 * are 22 px, the score background sits at x 362 and y 112, and the indicators sit 5 px below
	 * that. The jump button is placed 30 px from the left and bottom edges.
	 */
	private void setupHud(){
		TextureManager tmanager = TextureManager.getInstance();
		Texture t = tmanager.getTexture("cyfry_tx");
		float YRATIO = (float)screenHeight / 480.0f;
	    digitSize = (int)(10 * YRATIO);
		scoreDisplay = new DigitDisplay(t, 22, 32, YRATIO);
		int off = (int)(50 * YRATIO);
	    HudButton scorebg = new HudButton((int)(161 * YRATIO), off, 161, 50, 
	    		tmanager.getTexture("score_bg_tx"), "score_bg_tx");
	    scorebg.setAnchor(12);
	    hudElements.add(scorebg);
		indicatorHud = new HudIndicators(0, off + 5, YRATIO,
				tmanager.getTexture("indicator_bg_tx"), tmanager.getTexture("gem_indicator_tx"));
		hudElements.add(indicatorHud);
		if(jumpyMode){
			jumpButton = 
					HudButton.fromBitmap(loadBitmap(R.drawable.jump_btn), "jump_tx");
			int ypos = screenHeight - jumpButton.getHeight() - 30;
			jumpButton.setPosition(30, ypos);
			hudElements.add(jumpButton);
		}
	}
	
	/**
	 * Uses the same score as the HUD: 95000 ms with 340 points gives 950 + 340 = 1290.
	 */
	private void showFinalScore(){
		FinalScoreDlg.newInstance(finalScoreListener, this,
				scoreCounter.time / 100 + scoreCounter.score).show(getSupportFragmentManager(), "final_score");
	}
	
	/**
	 * Adds every segment and shows sparkEffect, then renders one frame so all objects are compiled
	 * and drawn once before play. Afterwards it hides all but the five visible segments and
	 * removes the loading image on the UI thread.
	 */
	private void prerenderTrack(){
		renderLock.lock();
		int n = trackSegments.length;
		for(int i = 0; i < n; i++) world.addObject(trackSegments[i].mesh);
		sparkEffect.setVisible(true);
		frameBuffer.clear();
		world.compileAllObjects();
		world.renderScene(frameBuffer);
		world.draw(frameBuffer);
		sparkEffect.setVisible(false);
		for(TrackSegment ts : trackSegments) ts.mesh.setVisibility(false);
		for(TrackSegment s : visibleSegments) s.mesh.setVisibility(true);
		renderLock.unlock();
		needsPrerender = false;
		handler.post(new Runnable(){
			@Override
			public void run(){
				rootLayout.removeView(loadingImage);
			}
		});
	}
	
	/**
	 * No quits the activity. Yes sets state 6, which keeps onRestart from finishing and makes
	 * onResume drop the GL view, then recreates the activity for another ride.
	 */
	private FinalScoreDlg.ResultListener finalScoreListener = new FinalScoreDlg.ResultListener(){
		@Override
		public void onNo(FinalScoreDlg dlg) {
			dlg.dismiss();
			finish();		
		}
		@Override
		public void onYes(FinalScoreDlg dlg) {
			if(dlg != null){
				dlg.dismiss();
			}
			gameState = 6;
			progressDialog = ProgressDialog.show(GameActivity.this, 
					getString(R.string.loading_data), 
					getString(R.string.please_wait), true);
			onRestartReady();
		}	
	};
	
	/**
	 * Dismisses the dialog shown just before and recreates the activity.
	 */
	private void onRestartReady(){
		progressDialog.dismiss();
		recreate();
	}
		
	/**
	 * The three sensitivity values come from array indices with defaults 3, 1 and 2. The bloom
	 * flag is written to static GameConfig state, so it holds for the whole process.
	 */
	private void loadPreferences(){
		SharedPreferences pref = getSharedPreferences(
				getString(R.string.SHARED_PREFS_NAME), Context.MODE_PRIVATE);
		selectedSong = pref.getString(getString(R.string.SELECTED_SONG_PREFS), "");
		vibrationsEnabled = 
			pref.getBoolean(getString(R.string.ENABLE_VIBRATIONS_PREFS), true);
		accelerometerEnabled = 
			pref.getBoolean(getString(R.string.ENABLE_ACCELEROMETER_PREFS), true);
		accelSensitivity = GameConfig.accelSensitivities[
			pref.getInt(getString(R.string.ACCEL_SENSITIVITY_PREFS), 3)];
		beatSensitivity = GameConfig.beatSensitivities[
			pref.getInt(getString(R.string.BEAT_DETECTION_SENSITIVITY_PREFS), 1)];
		influenceHeight = GameConfig.influenceHeights[
			pref.getInt(getString(R.string.MUSIC_INFLUENCE_HEIGHT_PREFS), 2)];
		GameConfig.maskHookEnabled = 
			pref.getBoolean(getString(R.string.ENABLE_BLOOM_PREFS), false);
		jumpyMode = 
			pref.getBoolean(getString(R.string.JUMPY_MODE_PREFS), false);
	}
	
	/**
	 * Gives the native analyzer the output path, a fixed 0.05 low-pass value and the beat
	 * coefficient, then opens the song. A negative result shows the decode error and finishes the
	 * activity. Otherwise processing runs on analysisThread while decodePoller checks it every 500
	 * ms.
	 */
	private void analyzeSong(){
		setTempFileName(analysisFile);
		final float LOWPASS_CUTOFF = 0.05f;
		setLowPassFilterValue(LOWPASS_CUTOFF);
		setBeatDetectionCoef(beatSensitivity);
		if(analyzeFileFromStorage(songPath) < 0){
			ErrorMessageDlg errDlg = ErrorMessageDlg.newInstance(
					new ErrorMessageDlg.OkListener() {
				@Override
				public void onOk(ErrorMessageDlg dlg) {
					finish();
				}
			}, this);
			errDlg.show(getSupportFragmentManager(), "Error");
			errDlg.setMessage(getString(R.string.error_decode));
			return;
		}
		analysisThread = new Thread(new Runnable(){
			@Override
			public void run(){
				startProcessData();
			}
		});
		analysisThread.start();
		handler.postDelayed(decodePoller, 500);
	}
	
	public GameActivity() {
		// A Handler built here binds to the thread creating the activity, so posts from the GL and
		// worker threads run on the UI thread.
		handler = new Handler();
	}
	
	/**
	 * Called from PauseDlg: dismisses it by tag and resumes play in state 3.
	 */
	@Override
	public void onResumeGame() {
		((PauseDlg)getSupportFragmentManager().findFragmentByTag("pause_dlg")).dismiss();
		player.start();
		gameState = 3;
	}
	
	@Override
	public void onQuit(){
		finish();
	}
	
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        accelerometer = new TiltSensor(this);
        accelerometerEnabled = true;
        // A fair lock hands renderLock over in arrival order, so UI-thread posts get it between
        // frames instead of waiting behind the render loop relocking.
        renderLock = new ReentrantLock(true);
    	glView = new GLSurfaceView(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Asks for an OpenGL ES 2.0 context through reflection. If any step throws, the rest is
		// skipped and glAvailable stays true.
		if(!glAvailable){
			glAvailable = true;
			try{
			    Class<?>[] parameterTypes = new Class[]{int.class};
				Method setEGLContextClientVersion = 
						GLSurfaceView.class.getMethod("setEGLContextClientVersion", parameterTypes);
				// chooseConfig asks for at least 4 bits per colour, 16-bit depth and ES 2.0
				// support. chooseBestConfig then picks, among configs with enough depth and
				// stencil, the one whose RGBA sizes are closest to 4, 4, 4, 0. A 5-6-5-0 config
				// scores 1 + 2 + 1 = 4 and beats an 8-8-8-8 one scoring 20.
				glView.setEGLConfigChooser(new android.opengl.GLSurfaceView.EGLConfigChooser() {
					private int[] m_value;
					protected int m_redSize;
					protected int m_greenSize;
					protected int m_blueSize;
					protected int m_alphaSize;
					protected int m_depthSize;
					protected int m_stencilSize;

					public EGLConfig chooseBestConfig(EGL10 egl, EGLDisplay display,
							EGLConfig[] configs) {
						EGLConfig bestConfig = null;
						// A config must score below 1000 to be chosen at all.
						int minDelta = 1000;
						for (EGLConfig config : configs) {
							int d = findConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
							int s = findConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);
							if ((d >= m_depthSize) && (s >= m_stencilSize)) {
								int r = findConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
								int g = findConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
								int b = findConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
								int a = findConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);
								int delta = Math.abs(r - m_redSize) + Math.abs(g - m_greenSize)
										+ Math.abs(b - m_blueSize) + Math.abs(a - m_alphaSize);
								if (delta < minDelta) {
									minDelta = delta;
									bestConfig = config;
								}
							}
						}
						return bestConfig;
					}

					private int findConfigAttrib(EGL10 egl, EGLDisplay display,
							EGLConfig config, int attribute, int defaultValue) {
						// Returns the default when the attribute query fails.
						if (egl.eglGetConfigAttrib(display, config, attribute, m_value)) {
							return m_value[0];
						}
						return defaultValue;
					}

					@Override
					public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
						m_redSize = 4;
						m_greenSize = 4;
						m_blueSize = 4;
						m_alphaSize = 0;
						m_depthSize = 16;
						m_stencilSize = 0;
						m_value = new int[1];
						int EGL_OPENGL_ES2_BIT = 4;
						int[] configSpec = {
								EGL10.EGL_RED_SIZE, 4,
								EGL10.EGL_GREEN_SIZE, 4,
								EGL10.EGL_BLUE_SIZE, 4,
								EGL10.EGL_ALPHA_SIZE, 0,
								EGL10.EGL_DEPTH_SIZE, 16,
								EGL10.EGL_STENCIL_SIZE, 0,
								EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
								EGL10.EGL_NONE};
						int[] num_config = new int[1];
						// The first call only counts matching configs; the second fills an array
						// of that size.
						egl.eglChooseConfig(display, configSpec, null, 0, num_config);
						int numConfigs = num_config[0];
						if (numConfigs <= 0) {
							throw new IllegalArgumentException("No configs match configSpec");
						}
						EGLConfig[] configs = new EGLConfig[numConfigs];
						egl.eglChooseConfig(display, configSpec, configs, numConfigs, num_config);
						EGLConfig config = chooseBestConfig(egl, display, configs);
						if (config == null) {
							throw new IllegalArgumentException("No config chosen");
						}
						return config;
					}
				});
		        // The chooser and the client version both have to be set before setRenderer below.
		        setEGLContextClientVersion.invoke(glView, 2);
				glAvailable = false;
			}
			catch(NoSuchMethodException e){}
			catch(IllegalArgumentException e) {}
			catch(IllegalAccessException e) {}
			catch(InvocationTargetException e) {}
		}
        glView.setRenderer(this);
        characterPosition = new SimpleVector();
        gameState = 1;
        noteTypes = new ArrayList<Byte>();
        noteTimes = new ArrayList<Integer>();
        noteSprites = new RingState[20];
        noteCursor = new Cursor();
        cameraCursor.position = 0;
        shipHeightCursor.position = 0;
        visibleSegments = new TrackSegment[5];
        // Renders only on request until startGame makes rendering continuous.
        glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        rootLayout = new RelativeLayout(this);
        rootLayout.addView(glView);
        shipSlopeCursor = new Cursor();
        lightPosition = new SimpleVector();
        hudElements = new ArrayList<HudElement>();
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics); 
        touchTracker = new TouchTracker();
        // Touch movement is scaled by 4 / xdpi, so at 320 dpi one pixel counts as 0.0125.
        touchTracker.setScale(1.0f / metrics.xdpi * 4.0f);
        vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
		scoreCounter = new ScoreCounter();
		particleOffset = new SimpleVector(0, 40, 0);
		random = new Random(SystemClock.elapsedRealtime());
		loadPreferences();
		setupLoadingScreen();
		musicDirectory = 
			Environment.getExternalStorageDirectory().getAbsolutePath() + 
			"/MusicRide";
		(new File(musicDirectory)).mkdirs();
        setContentView(rootLayout);
    }
    
	@Override
	protected void onPause() {
		super.onPause();
		glView.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Coming back to a stopped activity ends the ride, except during a restart.
		if(gameState != 6) finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(gameState == 6){
			// During a restart the GL view is taken out instead of resumed.
			rootLayout.removeView(glView);
		}
		else{
			glView.onResume();
		}
	}	
	
	@Override
	protected void onStart() {
		super.onStart();
		if(accelerometerEnabled) accelerometer.start();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if(accelerometerEnabled) accelerometer.stop();
		// Stops any native analysis, releases the player and flushes textures, so the next ride
		// loads them again.
		abortProcessing();
		if(player != null) player.release();
		TextureManager.getInstance().flush();
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		long timeNow = SystemClock.uptimeMillis();
		long stepDt = timeNow - lastFrameTime;
		// Frames closer than 10 ms are skipped without moving lastFrameTime, so the time carries
		// into the next frame; steps above 100 ms are clamped, so a stall moves the game at most
		// 100 ms.
		if(stepDt < 10 || surfaceBusy || gameState == 1) return;
		if(stepDt > 100) stepDt = 100;
		lastFrameTime = SystemClock.uptimeMillis();
		if(needsPrerender){
			prerenderTrack();
			return;
		}
		renderLock.lock();
		if(gameState == 4){
			advanceStage(stepDt);
		}
		// Outside state 3 the scene is posed at time 200, which is what the light ramp in state 4
		// shows.
		int ticktime = 200;
		if(gameState == 3){
			// A player that stopped on its own, or was stopped past songLength, ends the ride and
			// shows the final score.
			if(!player.isPlaying()){
				gameState = 2;
				handler.post(new Runnable(){
					@Override
					public void run(){
						character.getModel().setVisibility(false);
						showFinalScore();
					}
				});
				renderLock.unlock();
				return;
			}
			ticktime = player.getCurrentPosition();
			// Past the analysed length the player is stopped; on the next frame isPlaying is false
			// and the final score is shown.
			if(ticktime > songLength){
				player.stop();
				renderLock.unlock();
				return;
			}
			// the player position is coarse, so advance by the frame time until it moves on
			if(ticktime <= songPosition){
				songPosition += stepDt; 
				ticktime = songPosition;
			}
			else{
				songPosition = ticktime;
			}
			if(fireworks.isEnabled()){
	    		fireworks.advance(
	    				(int)stepDt);
			}
		}
		if(gameState == 3 || gameState == 4){
			// The ship uses the play time minus 50 ms, the same offset onTouchEvent gives a jump.
			updateCharacter(ticktime - 50, (int)stepDt);
			updateCameraPosition(ticktime);
			checkCollisions((int)stepDt);
			updateSprites(ticktime, (int)stepDt);
			updateSegments(ticktime);
			flowEffect.update(ticktime);
			beatEffect.update(ticktime);
			waveEffect.update(ticktime);
			sparkEffect.update(ticktime);
			scoreCounter.time = ticktime;
		}
		// The world is drawn with GameConfig.maskColors set into blurTexture1, then blurWorld1
		// blurs that into blurTexture2; the flag is cleared before the normal scene.
		if(GameConfig.maskHookEnabled){
			GameConfig.maskColors = true;
			frameBuffer.setRenderTarget(blurTexture1);
			frameBuffer.clear(clearColor);
	        world.renderScene(frameBuffer);
	        world.draw(frameBuffer);
			GameConfig.maskColors = false;
			frameBuffer.setRenderTarget(blurTexture2);
			frameBuffer.clear(clearColor);
	        blurWorld1.renderScene(frameBuffer);
	        blurWorld1.draw(frameBuffer);
	        frameBuffer.removeRenderTarget();
		}
        frameBuffer.clear();
        world.renderScene(frameBuffer);
        world.draw(frameBuffer);
        if(GameConfig.maskHookEnabled){
	        blurWorld2.renderScene(frameBuffer);
	        blurWorld2.draw(frameBuffer);
        }
		for(HudElement he : hudElements) he.draw(frameBuffer);
		// Shows the score as six zero-padded digits: time / 100 plus collected points.
		scoreDisplay.draw(
			String.format("%06d", scoreCounter.time / 100 + scoreCounter.score), 
				digitSize, digitSize, frameBuffer);

        frameBuffer.display();
		renderLock.unlock();
        // Once a second, after more than three such checks, a second with fewer than 19 frames
        // halves the firework count, or removes the fireworks once the count is 25 or below.
        if (SystemClock.uptimeMillis() - lastFpsTime > 1000) {
        	lastFpsTime = SystemClock.uptimeMillis();
        	// cut down the fireworks when the frame rate is low
        	if(frameCounter > 0 && secondsElapsed > 3 &&
        			frameCounter < 19 && fireworks.isEnabled()){
        			if(fireworks.getCount() <= 25){
        				fireworks.remove(world);
        			}
        			else{
        				fireworks.setCount(fireworks.getCount() / 2, world);
        			}
        	}
            frameCounter = 0;
            secondsElapsed += 1;
        }
        frameCounter++;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h) {
		// Vertex buffer objects are turned off before any frame buffer is built.
		Config.useVBO = false;
		// Every accepted surface change rebuilds the frame buffer; only the first posts loadSong, so
		// a later one keeps the loaded song going.
		if(surfaceBusy) return;
		surfaceBusy = true;
		renderLock.lock();
		boolean firstSurface = frameBuffer == null;
		if(frameBuffer != null) frameBuffer.dispose();
		screenWidth = w;
		screenHeight = h;
		if (glAvailable) {
			frameBuffer = new FrameBuffer(gl, w, h);
		} else {
			frameBuffer = new FrameBuffer(w, h);
		}
		// Scene assets are rebuilt along with each new frame buffer.
		modelFactory = new SceneAssets(this);
		surfaceBusy = false;
		// Resetting lastFrameTime keeps the first frame after the rebuild from seeing a large
		// step.
		lastFrameTime = SystemClock.uptimeMillis();
		if(firstSurface) handler.post(new Runnable(){
			@Override
			public void run(){
				loadSong(selectedSong);
			}
		});
		renderLock.unlock();
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {}

	@Override
	public boolean onKeyDown(int kcode, KeyEvent event) {
		// Back while playing pauses the player and opens PauseDlg; Back in state 2 resumes play.
		// Any other key goes to the default handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (kcode == KeyEvent.KEYCODE_BACK) {
				if(gameState == 2){
					player.start();
					gameState = 3;
					return true;
				}
				else if(gameState == 3){
					gameState = 2;
					player.pause();
					PauseDlg.newInstance(this, this).show(getSupportFragmentManager(), "pause_dlg");
					return true;
				}
			}
		}
		return super.onKeyDown(kcode, event);
	}
	
	/**
	 * Ignored while loading. In jumpy mode, a press on the jump button jumps at songPosition minus
	 * 50 and is not passed on to steering. Any other touch feeds touchTracker, which steers by the
	 * pointer's horizontal delta, or stops steering when no pointer is active.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent me) {
		if(gameState == 1) return false;
		if(jumpyMode){
			if(me.getActionMasked() == MotionEvent.ACTION_DOWN ||
				me.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN){
				int sub = me.getActionIndex();
				int px = (int)me.getX(sub);
				int py = (int)me.getY(sub);
				if(jumpButton.contains(px, py)){
					character.jump(songPosition - 50);
					return true;
				}
			}
		}
		touchTracker.onTouchEvent(me);
		if(touchTracker.getActivePointerId() == -1){
			character.stopSteering();
		}
		else{
			character.steerTo(
					touchTracker.getDelta().x);				
		}
		return super.onTouchEvent(me);
	}
}
