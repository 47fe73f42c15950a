/*
 * Runs a burst of additively blended textured quads: count clones of one template quad are added
 * to the world and parented to a root object, so setPosition moves the whole burst. randomize
 * gives each particle a random direction, lifetime and fade point and starts a run; advance then
 * moves and fades the particles each frame until their life ends, and stops the run once the
 * elapsed time passes duration. restart replays the burst from the root with the same directions
 * and lifetimes.
 */
package com.teltetro.music.ride;

import android.os.SystemClock;

import com.threed.jpct.Object3D;
import com.threed.jpct.SimpleVector;
import com.threed.jpct.TextureManager;
import com.threed.jpct.World;

import java.util.Random;

public class ParticleEmitter {

    /**
     * Per-particle state; age, life and fadeStart use the same units as the delta passed to
     * advance.
     */
    class Particle {
        public Object3D sprite;
        public SimpleVector velocity;
        public int life;
        public int age;
        public int fadeStart;
        public float fadeRate;
        public Particle () {
            velocity = new SimpleVector();
        }
    }

    private Object3D template;
    private Particle[] particles;
    private int count;
    private Object3D root;
    private boolean enabled;
    private float minSpeed;
    private float maxSpeed;
    private int minLife;
    private int lifeRange;
    /**
     * Fraction of a particle's life after which fading begins; 0.7 means the last 30%.
     */
    private float fadeStart;
    /**
     * Texture name applied to the sprites by restart; setTexture only stores it.
     */
    private String texture;
    private int duration;
    private boolean running;
    private int elapsed;
    /**
     * Reused for each particle's step, so advance allocates no vectors.
     */
    private SimpleVector scratch = new SimpleVector();

    public ParticleEmitter(int count, float texScale, String texture_, World world) {

        createQuad(texture_);
        particles = new Particle[count];
        root = new Object3D(1);
        this.count = count;
        enabled = true;
        minSpeed = 0.015f;
        maxSpeed = 0.015f;
        minLife = 500;
        lifeRange = 500;
        fadeStart = 0.7f;
        texture = texture_;
        for(int i = 0; i < this.count; i++) {
            particles[i] = new Particle();
            particles[i].sprite = template.cloneObject();
            world.addObject(particles[i].sprite);
            root.addChild(particles[i].sprite);
        }
        randomize();

    }

    private void createQuad(String texture) {

        // A 2 by 2 square in the XY plane centred on the origin, split into two triangles that
        // share vertices 0 and 2.
        float[] vertices = {
            -1f, -1f,  0f,
            -1f,  1f,  0f,
             1f,  1f,  0f,
             1f, -1f,  0f
        };

        float[] uvs = {
             0f, 0f,
             0f, 1f,
             1f, 1f,
             1f, 0f,
        };

        int[] indices = {
             0, 2, 1,
             0, 3, 2
        };

        TextureManager tm = TextureManager.getInstance();
        template = new Object3D(vertices, uvs, indices, tm.getTextureID(texture));
        template.setTransparencyMode(Object3D.TRANSPARENCY_MODE_ADD);
        template.setTransparency(15);

    }

    public int getCount() {
        return count;
    }

    public void setPosition(float x, float y, float z) {
        root.clearTranslation();
        root.translate(x, y, z);
    }

    public void advance(int delta) {
        // elapsed is checked before it grows, so the step that carries it past duration still runs
        // and the next call only clears running.
        if(elapsed > duration) {
            running = false;
            return;
        }
        elapsed += delta;
        for(int i = 0; i < count; i++) {
            if(particles[i].sprite.getVisibility()) {
                particles[i].age += delta;
                if(particles[i].age > particles[i].life) {
                    particles[i].sprite.setVisibility(false);
                } else {
                    // t climbs from 0 toward 15 over the fade span, so the transparency |15 - 2t|
                    // falls to 0 at its midpoint and rises back to 15; e.g. life 800 fades from
                    // age 560 with fadeRate 1/16, and age 640 gives t 5 and transparency 5.
                    if(particles[i].age > particles[i].fadeStart) {
                        int t = (int) ((particles[i].age - particles[i].fadeStart) * particles[i].fadeRate);
                        particles[i].sprite.setTransparency(Math.abs(15 - (t * 2)));
                    }
                    scratch.set(particles[i].velocity);
                    scratch.scalarMul(delta);
                    particles[i].sprite.translate(scratch);
                }
            }
        }
    }

    public void setCount(int count_, World world_) {
        // Sprites from count_ up to the old count leave the world; later loops cover only the
        // first count_ particles.
        for(int i = count_; i < count; i++) {
            world_.removeObject(particles[i].sprite);
        }
        count = count_;
    }

    public void remove(World world) {
        for(int i = 0; i < count; i++) {
            world.removeObject(particles[i].sprite);
        }
        enabled = false;
    }

    public void setTexture(String texture_) {
        texture = texture_;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isRunning() {
        return running;
    }
    public void randomize() {
        // Seeded from the uptime clock, so each call gives a different pattern.
        Random random = new Random(SystemClock.elapsedRealtime());
        float r = maxSpeed - minSpeed;
        // With the default lifeRange of 500, duration is 3200.
        duration = lifeRange + 2700;
        for(int i = 0; i < count; i++) {
            // t1 sets the elevation and t2 the heading, giving a unit direction that is then
            // scaled to a speed between minSpeed and maxSpeed.
            float t1 = (float) (random.nextFloat() * Math.PI * 2d);
            float t2 = (float) (random.nextFloat() * Math.PI * 2d);
            float ct1 = (float) Math.cos(t1);
            particles[i].velocity.y = (float) Math.sin(t1);
            particles[i].velocity.x = (float) (ct1 * Math.sin(t2));
            particles[i].velocity.z = (float) (ct1 * Math.cos(t2));
            float s = minSpeed + random.nextFloat() * r;
            particles[i].velocity.scalarMul(s);
            // nextInt(lifeRange) gives 0 to lifeRange - 1, so lives run from 500 to 999 by
            // default.
            particles[i].life = minLife + random.nextInt(lifeRange);
            particles[i].age = 0;
            particles[i].sprite.setVisibility(true);
            particles[i].sprite.clearTranslation();
            // rotateZ adds to the sprite's existing rotation, which clearTranslation leaves
            // untouched.
            particles[i].sprite.rotateZ(random.nextFloat() * (float) Math.PI * 2f);
            particles[i].fadeStart = (int) (particles[i].life * fadeStart);
            // Spreads 15 transparency steps over the fade span: fadeRate is 15 divided by (life -
            // fadeStart).
            particles[i].fadeRate = 1.0f / ((particles[i].life - particles[i].fadeStart) / 15.0f);
            particles[i].sprite.setTransparency(0);
        }
        running = true;
        elapsed = 0;
    }

    public void restart() {
        // Each particle keeps its velocity, life and fade values; only position, age, texture and
        // transparency are reset.
        running = true;
        elapsed = 0;
        for (int i = 0; i < count; i++) {
            particles[i].sprite.setVisibility(true);
            particles[i].sprite.setTransparency(15);
            particles[i].sprite.setTexture(texture);
            particles[i].sprite.clearTranslation();
            particles[i].age = 0;
        }
    }

}
