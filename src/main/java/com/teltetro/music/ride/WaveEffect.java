package com.teltetro.music.ride;

import com.threed.jpct.GLSLShader;
import com.threed.jpct.Object3D;
import com.threed.jpct.World;

import java.util.ArrayList;

/**
 * Like NoteField, but with a pool of 8 beat planes across the track on type-1 sections, each
 * taking the colour-plane textures in turn. Their shared brightness shader follows the music's
 * level and flashes on notes.
 */
public class WaveEffect {

    private RideTrack chart;
    private ArrayList<GridPoint> sections;
    private RingSpec[] slots;
    private Cursor cursor;
    private int position;
    private boolean active = false;
    private int index = 0;
    private GLSLShader shader;
    private static String[] textures = {
        "color_plane1_tx",
        "color_plane2_tx",
        "color_plane3_tx",
        "color_plane4_tx",
        "color_plane5_tx",
        "color_plane7_tx"
    };

    private float[] levels;
    private float smoothedLevel;
    private float maxLevel;
    private float flash;
    private ArrayList<Integer> times;
    private int noteIndex;
    int lastTime;

    public WaveEffect(SceneAssets sceneAssets, World world,
                      RideTrack track, float[] levels, ArrayList<Integer> times, ArrayList<Byte> types) {
        chart = track;
        sections = chart.getRangesType1();
        slots = new RingSpec[8];
        cursor = new Cursor();
        this.levels = levels;
        this.times = times;
        shader = sceneAssets.getShader("BrightnessShader");

        maxLevel = 1.0f;
        for (float level : levels) {
            if (level > maxLevel) {
                maxLevel = level;
            }
        }

        for(int i = 0; i < slots.length; i++) {
            slots[i] = new RingSpec();
            Object3D plane = sceneAssets.newBeatPlane();
            plane.setTexture(textures[i % textures.length]);
            plane.setShader(shader);
            if (GameConfig.maskHookEnabled) {
                plane.setRenderHook(GameConfig.colorMaskHook);
            }
            plane.build();
            slots[i].model = plane;
            world.addObject(plane);
            plane.setVisibility(false);
        }
    }

    private void reset() {
        for(RingSpec slot : slots) {
            slot.model.setVisibility(false);
        }
        active = false;
        index++;
    }

    private void place(RingSpec slot) {
        float v = chart.interpolateHeight(position, cursor) + 10.0f;
        slot.time = position;
        slot.model.clearTranslation();
        slot.model.translate(0.0f, v, -position * 0.032f);
        position += 437;
    }

    private void updateSlots(int timestamp, GridPoint section) {
        updateBrightness(timestamp);
        // A plane more than 500 ms behind moves ahead, or is hidden past the section end.
        for(RingSpec slot : slots) {
            if(slot.time + 500 < timestamp) {
                if(position > section.gridY) {
                    slot.model.setVisibility(false);
                    position += 437;
                } else {
                    place(slot);
                }
            }
        }
    }

    private void layoutSlots(GridPoint section) {
        position = section.gridX;
        for(RingSpec slot : slots) {
            slot.model.setVisibility(true);
            place(slot);
        }
        active = true;
    }

    /**
     * levels holds one value per 100 ms. A note within 100 ms flashes the planes to full; the
     * flash fades by 0.002 per ms.
     */
    private void updateBrightness(int timestamp) {
        int i = timestamp / 100;
        if(i < levels.length) {
            smoothedLevel = smoothedLevel * 0.7f + levels[i] * 0.3f;
        }
        flash -= 0.002f * (timestamp - lastTime);
        lastTime = timestamp;
        while(noteIndex < times.size() && times.get(noteIndex) <= timestamp + 100) {
            if(times.get(noteIndex) >= timestamp - 100) {
                flash = 0.5f;
            }
            noteIndex++;
        }
        if(flash < 0) flash = 0;
        shader.setUniform("brightness", 0.5f + smoothedLevel / maxLevel * 0.5f + flash);
    }

    /**
     * Sections are handled in order. Layout starts under 3437 ms before gridX, and the planes are
     * hidden 500 ms after gridY.
     */
    public void update(int timestamp) {
        if(index >= sections.size()) {
            return;
        }
        GridPoint section = sections.get(index);
        if(active) {
            if(section.gridY + 500 < timestamp) {
                reset();
            } else {
                updateSlots(timestamp, section);
            }
        } else if(section.gridX - timestamp < 3437) {
            layoutSlots(section);
        }
    }
}
