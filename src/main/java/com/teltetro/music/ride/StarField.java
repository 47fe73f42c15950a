/*
 * Lines the track with twelve left/right pairs of tall textured blocks during the sections from
 * getRangesType2, using the same section, layout and recycle cycle as the note blocks but with 249
 * spacing and x at ±6.4. The blocks are never rescaled here; instead every block shares one
 * shader, and a render hook on each block writes a scrolling texture offset and one of four pulse
 * values as uniforms just before that block is drawn. updateScales, run from updateSlots on each
 * frame while a section is active, moves the offset and the four values from the level array and
 * the note times.
 */
package com.teltetro.music.ride;

import com.threed.jpct.GLSLShader;
import com.threed.jpct.IRenderHook;
import com.threed.jpct.Object3D;
import com.threed.jpct.World;

import java.util.ArrayList;

public class StarField {

    private RideTrack chart;
    private ArrayList<GridPoint> sections;
    private RingSpec[] leftSlots;
    private RingSpec[] rightSlots;
    private Cursor cursor;
    private int position;
    private boolean active = false;
    private int index = 0;
    private GLSLShader shader;
    /**
     * Texture names handed to blocks in turn, so pair i uses textures[i % 4].
     */
    private static String[] textures = {
        "stars_tx",
        "stars1_tx",
        "stars2_tx",
        "stars3_tx"
    };

    private float[] levels;
    private float[] scales = {1f, 1f, 1f, 1f};
    private float smoothedLevel;
    private float maxLevel;
    private ArrayList<Integer> times;
    private ArrayList<Byte> types;
    private int noteIndex ;
    /**
     * Scroll value passed as textureOffset; it runs from 1 down to 0 and then wraps.
     */
    private float offset;
    int lastTime;

    /**
     * All blocks share the shader, so setting the uniforms before each block's draw is what gives
     * every block its own beta; index here is this hook's scale slot, not the outer section index.
     */
    private class ShaderUniformHook implements IRenderHook {
        private int index;
        ShaderUniformHook(int i) {
            index = i;
        }
        @Override
        public void afterRendering(int i) {
        }
        @Override
        public void beforeRendering(int i) {
            shader.setUniform("textureOffset", offset);
            shader.setUniform("beta", scales[index]);
        }
        @Override
        public void onDispose() {

        }
        @Override
        public boolean repeatRendering() {
            return false;
        }
        @Override
        public void setCurrentObject3D(Object3D object3D) {

        }
        @Override
        public void setCurrentShader(GLSLShader glslShader) {

        }
        @Override
        public void setTransparency(float v) {
        }
    };

    public StarField(SceneAssets sceneAssets, World world,
                     RideTrack track, float[] levels, ArrayList<Integer> times, ArrayList<Byte> types) {
        chart = track;
        leftSlots = new RingSpec[12];
        rightSlots = new RingSpec[12];
        cursor = new Cursor();
        cursor.position = 0;
        position = 0;
        smoothedLevel = 0f;
        this.levels = levels;
        this.times = times;
        this.types = types;
        noteIndex = 0;
        shader = sceneAssets.getShader("AnimatedTextureShader");

        sections = chart.getRangesType2();

        maxLevel = 1.0f;
        for (float level : levels) {
            if (level > maxLevel) {
                maxLevel = level;
            }
        }

        int i = 0;
        int j = 0;
        int k = 0;

        // k picks the scale slot and j the texture; both cycle through 0 to 3, so a block's
        // texture and pulse slot always match.
        for(i = 0; i < 12; i++) {
            leftSlots[i] = new RingSpec();
            leftSlots[i].height = 0;
            leftSlots[i].time = 0;
            Object3D newLeftBlock = sceneAssets.newTallBlock();
            newLeftBlock.setTexture(textures[j]);
            newLeftBlock.setShader(shader);
            newLeftBlock.setRenderHook(new ShaderUniformHook(k));
            newLeftBlock.build();
            leftSlots[i].model = newLeftBlock;
            leftSlots[i].scaleIndex = k;
            world.addObject(newLeftBlock);
            newLeftBlock.setVisibility(false);

            rightSlots[i] = new RingSpec();
            rightSlots[i].height = 0;
            rightSlots[i].time = 0;
            Object3D newRightBlock = sceneAssets.newTallBlock();
            newRightBlock.setTexture(textures[j]);
            newRightBlock.setShader(shader);
            newRightBlock.setRenderHook(new ShaderUniformHook(k));
            newRightBlock.build();
            rightSlots[i].model = newRightBlock;
            rightSlots[i].scaleIndex = k;
            world.addObject(newRightBlock);
            newRightBlock.setVisibility(false);
            k++;
            if (k > 3) {
                k = 0;
            }
            j++;
            if (j >= textures.length) {
                j = 0;
            }
        }

    }

    private void reset() {
        for(int i = 0; i < leftSlots.length; i++) {
            leftSlots[i].model.setVisibility(false);
            rightSlots[i].model.setVisibility(false);
        }
        index++;
        active = false;
    }

    private void updateSlots(int timestamp, GridPoint section) {
        updateScales(timestamp);
        // Advance existing slots and recycle them if needed
        for(int i = 0; i < leftSlots.length; i++) {
            // A pair more than 500 behind the current time moves to position while position is
            // still within gridY and is hidden otherwise; position grows by 249 either way.
            if(leftSlots[i].time + 500 < timestamp) {
                if(position > section.gridY) {
                    leftSlots[i].model.setVisibility(false);
                    rightSlots[i].model.setVisibility(false);
                } else {
                    float v   = chart.interpolateHeight(position, cursor) + 10.0f;
                    float z = -position * 0.032f;
                    leftSlots[i].time = position;
                    leftSlots[i].height = v;
                    leftSlots[i].model.clearTranslation();
                    leftSlots[i].model.translate(-6.4f, v, z);
                    rightSlots[i].time = position;
                    rightSlots[i].height = v;
                    rightSlots[i].model.clearTranslation();
                    rightSlots[i].model.translate(6.4f, v, z);
                }
                position += 249;
            }
        }
    }

    private void layoutSlots(GridPoint section) {
        // For gridX 5000 the twelve pairs land at 5000, 5249 up to 7739, and position ends at
        // 7988; the 3437 lead used in update is larger than this 2988 span.
        position = section.gridX;
        for(int i = 0; i < leftSlots.length; i++) {
            float v = chart.interpolateHeight(position, cursor) + 10.0f;
            float z = -position * 0.032f;
            leftSlots[i].time = position;
            leftSlots[i].height = v;
            leftSlots[i].model.setVisibility(true);
            leftSlots[i].model.clearTranslation();
            leftSlots[i].model.translate(-6.4f, v, z);
            rightSlots[i].time = position;
            rightSlots[i].height = v;
            rightSlots[i].model.setVisibility(true);
            rightSlots[i].model.clearTranslation();
            rightSlots[i].model.translate(6.4f, v, z);
            position += 249;
        }
        active = true;
    }

    private int abs(int i) {
        if(i <= 0) {
            return -i;
        }
        return i;
    }

    private void updateScales(int timestamp) {
        // One level sample per 100 time units; beta for slot 0 runs from 0.5 at silence toward 2.0
        // at the loudest sample, since maxLevel is at least 1 and at least every sample.
        int index = timestamp / 100;
        if(index < levels.length) {
            smoothedLevel = smoothedLevel * 0.7f + levels[index] * 0.3f;
            scales[0] = 0.5f + smoothedLevel / maxLevel * 1.5f;
        }
        int mask = 0;
        // Notes more than 1000 ahead end the scan; each note within 100 of timestamp sets the bit
        // for its type and increments noteIndex.
        for (int i = noteIndex; i < times.size(); ++i) {
            if (times.get(i) > timestamp+1000) {
                break;
            }
            if (abs(times.get(i)-timestamp) <= 100) {
                int type = types.get(i);
                switch (type) {
                    case 1:
                        mask = mask | 1;
                        break;
                    case 2:
                        mask = mask | 2;
                        break;
                    case 3:
                        mask = mask | 4;
                        break;
                }
                ++noteIndex;
            }
        }
        if ((mask & 1) == 1) {
            scales[1] = 1.5f;
        }
        if ((mask & 2) == 2) {
            scales[2] = 1.5f;
        }
        if ((mask & 4) == 4) {
            scales[3] = 1.5f;
        }
        int dt = timestamp - lastTime;
        // Scrolls 0.001 per time unit and wraps to 1 below 0, which gives one cycle per 1000
        // units.
        offset -= 0.001f * dt;
        if (offset < 0) { offset = 1f; }
        lastTime = timestamp;
        // A pulsed slot falls from 1.5 to its 0.5 floor in 500 units at 0.002 per unit; the second
        // check catches a large dt that overshoots the floor.
        for (int i = 1; i < 4; ++i) {
            if (scales[i] > 0.5f) {
                scales[i] -= 0.002f * dt;
            } else {
                scales[i] = 0.5f;
            }
            if (scales[i] < 0.5f) {
                scales[i] = 0.5f;
            }
        }
    }

    public void update(int timestamp) {
        if(sections.size() == 0) {
            return;
        }
        if(index >= sections.size()) {
            return;
        }
        GridPoint section = sections.get(index);
        if(active) {
            // The section is dropped 500 after its end, the same lag that is used for recycling
            // pairs.
            if(section.gridY + 500 < timestamp) {
                reset();
            } else {
                updateSlots(timestamp, section);
            }
        } else {
            if(section.gridX - timestamp < 3437) {
                layoutSlots(section);
            }
        }
    }
    /**
     * update sets visibility to true only in layoutSlots, so pairs hidden here in the middle of a
     * section stay hidden until the next section is laid out.
     */
    public void setVisible(boolean state) {
        for(int i = 0; i < leftSlots.length; i++) {
            leftSlots[i].model.setVisibility(state);
            rightSlots[i].model.setVisibility(state);
        }
    }

}
