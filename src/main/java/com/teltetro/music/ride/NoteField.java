/*
 * Drives a pool of eight left/right block pairs placed along the track during the sections from
 * getRangesType0, moving and pulsing them as time advances. update is called with the current
 * time: shortly before a section it lays every pair out ahead at fixed spacing, while the section
 * runs it moves pairs that fell behind to the next spot ahead, and after the section it hides them
 * and moves on to the next one. Block scales come from the level array and the note times and
 * types via updateScales, and each pair picks one of four scales by its scaleIndex.
 */
package com.teltetro.music.ride;

import com.threed.jpct.Object3D;
import com.threed.jpct.World;

import java.util.ArrayList;

public class NoteField {

    private RideTrack chart;
    /**
     * Each GridPoint is used with gridX as the start time and gridY as the end time of a stretch
     * where blocks are shown.
     */
    private ArrayList<GridPoint> sections;
    private RingSpec[] leftSlots;
    private RingSpec[] rightSlots;
    private Cursor cursor;
    /**
     * Track time at which the next pair will be placed; it grows by 437 for every pair placed or
     * skipped.
     */
    private int position;
    private boolean active = false;
    private int index = 0;

    private float[] levels;
    /**
     * scales[0] follows the smoothed level, while scales[1] to scales[3] pulse on note types 1, 2
     * and 3.
     */
    private float[] scales = {1f, 1f, 1f, 1f};
    private float smoothedLevel;
    private float maxLevel;
    private ArrayList<Integer> times;
    private ArrayList<Byte> types;
    private int noteIndex ;
    /**
     * Time of the previous updateScales call; it starts at 0, so the first call's dt is the whole
     * timestamp.
     */
    int lastTime;

    public NoteField(SceneAssets sceneAssets, World world,
                     RideTrack track, float[] levels, ArrayList<Integer> times, ArrayList<Byte> types) {
        chart = track;
        sections = chart.getRangesType0();
        leftSlots = new RingSpec[8];
        rightSlots = new RingSpec[8];
        cursor = new Cursor();
        cursor.position = 0;
        position = 0;
        smoothedLevel = 0f;
        this.levels = levels;
        this.times = times;
        this.types = types;
        noteIndex = 0;

        // Starting from 1.0 keeps the divisor in updateScales at least 1, even for an empty or
        // all-quiet level array.
        maxLevel = 1.0f;
        for (float level : levels) {
            if (level > maxLevel) {
                maxLevel = level;
            }
        }

        int i = 0;
        for(i = 0; i < 8; i++) {
            leftSlots[i] = new RingSpec();
            leftSlots[i].height = 0;
            leftSlots[i].time = 0;
            Object3D newLeftBlock = sceneAssets.newBlock();
            if (GameConfig.maskHookEnabled) {
                newLeftBlock.setRenderHook(GameConfig.colorMaskHook);
            }
            newLeftBlock.build();
            leftSlots[i].model = newLeftBlock;
            // Pairs share the four scales in turn: pairs 0 and 4 use scales[0], pairs 1 and 5 use
            // scales[1], and so on.
            leftSlots[i].scaleIndex = i % 4;
            world.addObject(newLeftBlock);
            newLeftBlock.setVisibility(false);

            rightSlots[i] = new RingSpec();
            rightSlots[i].height = 0;
            rightSlots[i].time = 0;
            Object3D newRightBlock = sceneAssets.newBlock();
            if (GameConfig.maskHookEnabled) {
                newRightBlock.setRenderHook(GameConfig.colorMaskHook);
            }
            newRightBlock.build();
            rightSlots[i].model = newRightBlock;
            rightSlots[i].scaleIndex = i % 4;
            newRightBlock.setVisibility(false);
            world.addObject(newRightBlock);
        }

    }

    private void reset() {
        for(int i = 0; i < leftSlots.length; i++) {
            leftSlots[i].model.setVisibility(false);
            rightSlots[i].model.setVisibility(false);
        }
        active = false;
        index++;
    }

    private void updateSlots(int timestamp, GridPoint section) {
        updateScales(timestamp);
        // Advance existing slots and recycle them if needed
        for(int i = 0; i < leftSlots.length; i++) {
            // A pair more than 500 behind the current time is reused at position: it moves there
            // while position is within gridY and is hidden past it. position advances either way,
            // so the pairs stay 437 apart.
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
                    leftSlots[i].model.translate(-12.0f, v, z);
                    rightSlots[i].time = position;
                    rightSlots[i].height = v;
                    rightSlots[i].model.clearTranslation();
                    rightSlots[i].model.translate(12.0f, v, z);
                }
                position += 437;
            } else {
                // Scale is applied only to pairs that were not moved in this call.
                leftSlots[i].model.setScale(scales[leftSlots[i].scaleIndex]);
                rightSlots[i].model.setScale(scales[rightSlots[i].scaleIndex]);
            }
        }
    }

    private void layoutSlots(GridPoint section) {
        // For gridX 10000 the pairs go to times 10000, 10437 up to 13059, and position ends at
        // 13496; z is time times -0.032, so 10000 sits at z -320, and the height is the track
        // height there plus 10.
        position = section.gridX;
        for(int i = 0; i < leftSlots.length; i++) {
            float v = chart.interpolateHeight(position, cursor) + 10.0f;
            float z = -position * 0.032f;
            leftSlots[i].time = position;
            leftSlots[i].height = v;
            leftSlots[i].model.setVisibility(true);
            leftSlots[i].model.clearTranslation();
            leftSlots[i].model.translate(-12.0f, v, z);
            rightSlots[i].time = position;
            rightSlots[i].height = v;
            rightSlots[i].model.setVisibility(true);
            rightSlots[i].model.clearTranslation();
            rightSlots[i].model.translate(12.0f, v, z);
            position += 437;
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
        // levels holds one sample per 100 time units; beyond its end scales[0] keeps its last
        // value.
        int index = timestamp / 100;
        if(index < levels.length) {
            smoothedLevel = smoothedLevel * 0.7f + levels[index] * 0.3f;
            // A smoothed level of 0 gives 0.75, and a level equal to maxLevel brings the scale
            // toward 1.65.
            scales[0] = 0.75f + smoothedLevel / maxLevel * 0.9f;
        }
        int mask = 0;
        // The scan starts at noteIndex and stops at the first note more than 1000 after timestamp;
        // each note within 100 either side sets the bit for its type and increments noteIndex.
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
            scales[1] = 1f;
        }
        if ((mask & 2) == 2) {
            scales[2] = 1f;
        }
        if ((mask & 4) == 4) {
            scales[3] = 1f;
        }
        // After a pulse to 1, each scale falls 0.002 per time unit and reaches its 0.75 floor 125
        // units later; the second check also catches a large dt that overshoots the floor.
        int dt = timestamp - lastTime;
        lastTime = timestamp;
        for (int i = 1; i < 4; ++i) {
            if (scales[i] > 0.75f) {
                scales[i] -= 0.002f * dt;
            } else {
                scales[i] = 0.75f;
            }
            if (scales[i] < 0.75f) {
                scales[i] = 0.75f;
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
            // A running section is dropped 500 after gridY, the same lag that is used for
            // recycling pairs.
            if(section.gridY + 500 < timestamp) {
                reset();
            } else {
                updateSlots(timestamp, section);
            }
        } else {
            // Layout starts once the section start is less than 3437 ahead, a little under the
            // 3496 that the eight pairs span.
            if(section.gridX - timestamp < 3437) {
                layoutSlots(section);
            }
        }
    }
}
