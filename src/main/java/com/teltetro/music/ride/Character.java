package com.teltetro.music.ride;

import com.threed.jpct.Object3D;
import com.threed.jpct.SimpleVector;

/**
 * The player's ship. It rides the track at the play time, steers sideways within the lanes and
 * jumps along an arc. y grows downwards, as in the engine, so the ship rises as its y falls.
 */
public class Character {
    private static final float MAX_X = 2.5f;
    private static final int JUMP_TIME = 800;
    private static final float JUMP_HEIGHT = 3.0f;
    private static final float CAMERA_OFFSET = 4.0f;

    private Object3D model;
    private SimpleVector position = new SimpleVector();
    private float timeScale;
    private float height;
    private float pitch;
    private boolean steering;
    private float steerStartX;
    private boolean jumping;
    private int jumpStart;
    private float jumpHeight;

    private void apply() {
        position.y = height - jumpHeight;
        model.clearTranslation();
        model.translate(position);
        model.clearRotation();
        model.rotateX(pitch);
    }

    public void setModel(Object3D model) {
        this.model = model;
    }

    public Object3D getModel() {
        return model;
    }

    /**
     * The live position, which follows the ship.
     */
    public SimpleVector getPosition() {
        return position;
    }

    public void setTimeScale(float timeScale) {
        this.timeScale = timeScale;
    }

    /**
     * t is the play time in ms; a running jump lifts the ship by a sine arc over JUMP_TIME.
     */
    public void setTime(int t) {
        position.z = -t * timeScale;
        jumpHeight = 0;
        if(jumping) {
            int dt = t - jumpStart;
            if(dt >= JUMP_TIME) {
                jumping = false;
            } else if(dt > 0) {
                jumpHeight = JUMP_HEIGHT * (float)Math.sin(Math.PI * dt / JUMP_TIME);
            }
        }
        apply();
    }

    public void setPosition(float x, float y, float z) {
        position.x = x;
        position.z = z;
        height = y;
        apply();
    }

    public void setHeight(float y) {
        height = y;
        apply();
    }

    public void setPitch(float angle) {
        pitch = angle;
        apply();
    }

    public float getX() {
        return position.x;
    }

    public void setX(float x) {
        position.x = x;
        apply();
    }

    /**
     * dx is the finger's drag since it landed; the ship goes to its x at that moment plus dx.
     */
    public void steerTo(float dx) {
        if(!steering) {
            steering = true;
            steerStartX = position.x;
        }
        setX(Math.max(-MAX_X, Math.min(MAX_X, steerStartX + dx)));
    }

    public void stopSteering() {
        steering = false;
    }

    /**
     * startTime may be below 0 when the jump starts in the play's first moments.
     */
    public void jump(int startTime) {
        if(!jumping) {
            jumping = true;
            jumpStart = startTime;
        }
    }

    /**
     * The gem is caught when it is within a lane's reach in x, close in height and lies in the
     * stretch of z that the ship covered in this frame, etime world units.
     */
    public boolean collides(RingState note, float etime) {
        SimpleVector p = note.position;
        return Math.abs(p.x - position.x) < 1.5f && Math.abs(p.y - position.y) < 1.0f
                && p.z <= position.z + etime && p.z >= position.z;
    }

    /**
     * The largest height the camera may keep above the ship; it grows with a jump.
     */
    public float getCameraOffset() {
        return CAMERA_OFFSET + jumpHeight;
    }
}
