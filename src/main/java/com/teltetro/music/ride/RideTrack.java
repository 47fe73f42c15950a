/*
 * Turns a song's beat times, note strengths and a height profile into a 3D track. setHeights
 * smooths and normalizes the heights. build then marks stretches where heights run well above the
 * mean, splits the rest into ranges of three rotating types, fits a spline through knots derived
 * from the beats, and emits one mesh per segment. The spline gives the base rise and fall, and the
 * smoothed heights add smaller bumps on top. Each mesh row's height and distance are kept, so
 * interpolateHeight and slopeAt can sample the track later while a Cursor moves forward. setScale
 * must come before setHeights, and setHeights before build.
 */
package com.teltetro.music.ride;

import com.threed.jpct.Object3D;

import java.util.ArrayList;

public class RideTrack {
    /**
     * Target peak of the normalized heights; normalize reads it during setHeights.
     */
    private float scale = 100;
    private TrackSegment[] segments;
    private float maxHeight;
    private float meanHeight;
    private float[] rawHeights;
    /**
     * Final height and distance in units of each mesh row, in the same order; a row on the
     * boundary between two segments appears twice with equal distances.
     */
    private float[] heights;
    private int[] distances;
    private float[] smoothedHeights;
    private int textureId;
    private int segmentLength = 1000; // spacing between track segments, in "units"
    private int sliceCount = 20; // number of slices in each track segment
    private float step = 0.03f; // real-unit length of "unit"
    private float[] knotX;
    private float[] knotY;
    private Spline spline;

    /**
     * Scratch arrays for findSpacing: four beat gaps divided by 10, and the beat each gap starts
     * at.
     */
    int[] spacings = new int[4];
    int[] starts = new int[4];
    /**
     * Skips beats at or before after, then gathers the next four non-zero gaps and returns the
     * first one rounded down to a multiple of 10, writing the beat it starts on into
     * cursor.position. Returns -1 when no beat follows after, or when fewer than four non-zero
     * gaps remain. Example: beats 1000 and 1523 give a first gap of 523, stored as 52 and returned
     * as 520, with cursor.position 1000.
     */
    private int findSpacing(ArrayList<Integer> beats, int after, Cursor cursor) {
        int i; // skip past current position and any pre-track beats
        for (i = 0; i < beats.size(); i++)
            if (beats.get(i) > after)
                break;
        if (i == beats.size())
            return -1;
        int k = 0;
        for (; i < beats.size()-1; i++) { // collect the first four non-zero spacings
            int beat = beats.get(i+1) - beats.get(i);
            if (beat != 0) {
                spacings[k] = beat / 10;
                starts[k] = beats.get(i);
                k++;
                if (k == 4)
                    break;
            }
        }
        if (k < 4)
            return -1;
        for (i = 0; i < 3; i++) { // return the first recorded spacing, scaled back up
            int total = 0;
            for (int j = i; j < 4; j++)
                if (spacings[i] == spacings[j])
                    total++;
            if (total > 0) {
                cursor.position = starts[i];
                return spacings[i] * 10;
            }
        }

        return -1;
    }

    /**
     * Splits a gap of total units beginning at start into total/30000 + 1 equal parts and leaves
     * the first 2000 units of each part empty. cursor.position carries the range type 0, 1 or 2
     * from call to call, so types keep rotating across gaps. Example: total 65000 gives 3 parts
     * with sliceLength 21666, and the first range runs from start+2000 to start+21666.
     */
    private void addRanges(int total, int start, Cursor cursor) {
        int type = cursor.position;

        int count = total / 30000 + 1;
        int sliceLength = total / count;
        start += 2000;
        GridPoint rangePoint;
        for (int i = 0; i < count; i++, start += sliceLength) {
            rangePoint = new GridPoint(start, start + sliceLength - 2000);
            switch (type) {
                case 0: rangesType0.add(rangePoint); break;
                case 1: rangesType1.add(rangePoint); break;
                case 2: rangesType2.add(rangePoint); break;
            }
            type++;
            if (type > 2)
                type = 0;
        }

        cursor.position = type;
    }

    /**
     * Reads one height index per 100 time units and skips the first twelfth. Where a three-sample
     * average tops 1.5 times the mean, it takes the beat gap after that point from findSpacing. It
     * then halves that gap until it is 400 or less, so 900 becomes 450 and then 225. The marker
     * then covers 35 gaps from the beat, here 7875 units.
     */
    private void addMarkers(ArrayList<Integer> beats) {
        int length;
        Marker marker;

        int i = this.smoothedHeights.length / 12;
        Cursor cursor = new Cursor();
        while (i < this.smoothedHeights.length-3) {
            if ((this.smoothedHeights[i] + this.smoothedHeights[i+1] + this.smoothedHeights[i+2])/3 > meanHeight*1.5f) {
                length = findSpacing(beats, i*100, cursor);
                if (length == -1) {
                    i++;
                    continue;
                }
                while (length > 400)
                    length /= 2;
                marker = new Marker();
                marker.startTime = cursor.position;
                marker.spacing = length;
                marker.length = 35*length;
                markers.add(marker);

                // marker.length/100 is integer division, so a 7875 marker moves the scan to 78*2.5
                // = 195 indices past its start index, before the i++ below. Every later search
                // therefore begins after this marker, which keeps startTime ascending.
                i = (int) (marker.length / 100 * 2.5f) + cursor.position / 100;
            }
            i++;
        }
    }

    /**
     * Knot 0 sits on the first beat with y 1. Each later beat adds a midpoint knot, lowered by
     * half the gap divided by 190, and then a knot on the beat, raised by 0.71 times the note
     * strength. Notes 1, 2 and 3 give strengths 1, 0.7 and 0.4, and any other value keeps the
     * previous strength. Both arrays are sized from notes, so notes needs at least as many entries
     * as beats. Index 0 of the caller's list is overwritten. Example: beats 0 and 380 with note 1
     * give (0,1), (190,-1) and (380,-0.29).
     */
    private void buildKnots(ArrayList<Integer> beats, ArrayList<Byte> notes) {
        notes.set(0, (byte)0);
        int beatCount = notes.size();
        knotX = new float[2*beatCount-1];
        knotY = new float[2*beatCount-1];

        knotX[0] = beats.get(0); knotY[0] = 1;
        int k = 1;
        float strength = 0;
        float height = 0;
        float dx, prevX = knotX[0];
        float y;
        for (int i = 1; i < beats.size(); i++) {
            switch (notes.get(i)) {
                case 1: strength = 1; break;
                case 2: strength = 0.7f; break;
                case 3: strength = 0.4f; break;
            }
            // half the distance to the next beat
            dx = (beats.get(i) - prevX) / 2;
            knotX[k] = prevX + dx;
            // Repeated beat times give dx 0, so their knots keep the current height.
            if (dx > 0) {
                y = dx / 190;
                height -= y;
            }
            knotY[k] = height;
            k++;
            if (dx > 0) {
                y = 0.71f * strength;
                height += y;
            }
            knotX[k] = beats.get(i);
            knotY[k] = height;
            k++;
            prevX = beats.get(i);
        }

        spline = new Spline();
        SplineMath.fitSpline(knotX, knotY, knotY.length, spline);
    }

    /**
     * Five-point moving average written into the caller's array. The two end entries on each side
     * use one-sided weights summing to 5 and 10, so a constant input passes through unchanged.
     * Needs at least four values.
     */
    private void smoothPass(float[] raws, float[] smoothed) {
        int i, N;
        N = raws.length;

        smoothed[0] = (3*raws[0] + 2*raws[1] + raws[2] - raws[3]) / 5;
        smoothed[1] = (4*raws[0] + 3*raws[1] + 2*raws[2] + raws[3]) / 10;
        smoothed[N-2] = (4*raws[N-1] + 3*raws[N-2] + 2*raws[N-3] + raws[N-4]) / 10;
        smoothed[N-1] = (3*raws[N-1] + 2*raws[N-2] + raws[N-3] - raws[N-4]) / 5;

        for (i = 2; i < N-2; i++)
            smoothed[i] = (raws[i-2] + raws[i-1] + raws[i] + raws[i+1] + raws[i+2]) / 5;
    }

    /**
     * Same averaging as smoothPass, but into a new array, so raws is left as it was.
     */
    private float[] smooth(float[] raws) {
        int i, N;
        float[] smoothed = new float[raws.length];
        N = raws.length;

        smoothed[0] = (3*raws[0] + 2*raws[1] + raws[2] - raws[3]) / 5;
        smoothed[1] = (4*raws[0] + 3*raws[1] + 2*raws[2] + raws[3]) / 10;
        smoothed[N-2] = (4*raws[N-1] + 3*raws[N-2] + 2*raws[N-3] + raws[N-4]) / 10;
        smoothed[N-1] = (3*raws[N-1] + 2*raws[N-2] + raws[N-3] - raws[N-4]) / 5;

        for (i = 2; i < N-2; i++)
            smoothed[i] = (raws[i-2] + raws[i-1] + raws[i] + raws[i+1] + raws[i+2]) / 5;
        return smoothed;
    }

    /**
     * Scales values so maxHeight maps to scale; with scale 100 and maxHeight 0.4, a value of 0.2
     * becomes 50. Each result is summed into meanHeight, which becomes their average.
     */
    private float[] normalize(float[] smoothed) {
        float[] normalized = new float[smoothed.length];
        for (int i = 0; i < smoothed.length; i++) {
            normalized[i] = smoothed[i] / maxHeight * scale;
            meanHeight += normalized[i];
        }
        meanHeight /= smoothed.length;
        return normalized;
    }

    private ArrayList<Marker> markers = new ArrayList<>();
    /**
     * Ranges go only where no marker lies: before the first marker, between markers, and after the
     * last one up to length. One Cursor keeps the range type rotating across all these gaps.
     */
    private void buildRanges(int length) {
        Cursor cursor = new Cursor();
        Marker marker;
        int position = 0;

        if (markers.size() == 0)
            addRanges(length, 0, cursor);
        else {
            // This relies on markers being in ascending startTime order, which addMarkers
            // produces.
            for (int i = 0; i < markers.size(); i++) {
                marker = markers.get(i);
                addRanges(marker.startTime - position, position, cursor);
                position = marker.startTime + marker.length;
            }
            addRanges(length - position, position, cursor);
        }
    }

    /**
     * One sample per 100 units; a time past the end reads the last sample, e.g. time 123456 with
     * 1000 samples reads index 999.
     */
    private float heightAt(int time) {
        int index = time / 100;
        if (index >= smoothedHeights.length)
            index = smoothedHeights.length - 1;
        return smoothedHeights[index];
    }
    /**
     * The swap after each pass leaves the newest result in initialPass. Counting the smooth in
     * setHeights, the heights get five passes before normalize.
     */
    private void smoothHeights() {
        float initialPass[], secondaryPass[], temp[];
        initialPass = smooth(this.rawHeights);
        secondaryPass = new float[this.rawHeights.length];
        for (int i = 0; i < 3; i++) {
            smoothPass(initialPass, secondaryPass);
            temp = secondaryPass;
            secondaryPass = initialPass;
            initialPass = temp;
        }

        this.smoothedHeights = normalize(initialPass);
    }

    private ArrayList<GridPoint> rangesType0 = new ArrayList<>();
    private ArrayList<GridPoint> rangesType1 = new ArrayList<>();
    private ArrayList<GridPoint> rangesType2 = new ArrayList<>();

    /**
     * The getters return the track's own lists, so callers see and can change them directly.
     */
    public ArrayList<GridPoint> getRangesType0() {
        return rangesType0;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }
    public void setSliceCount(int sliceCount) {
        this.sliceCount = sliceCount;
    }
    /**
     * Needs setHeights first. With the defaults, length 5500 gives 6 segments. Each has 21 rows of
     * two vertices, 50 units apart, which is 1.5 real units in z (1000*0.03/20), so a segment
     * spans 30 real units.
     */
    public void build(ArrayList<Integer> beats, ArrayList<Byte> notes, int length) {
        int segments = length / segmentLength + 1;
        float segmentOffset = segmentLength*step / sliceCount;
        // This local hides the field: it holds the real-unit length, while this.segmentLength
        // stays in units.
        float segmentLength = this.segmentLength * step;
        int sliceLength = this.segmentLength / sliceCount;
        float textureStep = 1f/sliceCount;

        addMarkers(beats);
        buildRanges(length);
        buildKnots(beats, notes);

        this.segments = new TrackSegment[segments];
        heights = new float[segments * (sliceCount+1)];
        distances = new int[segments * (sliceCount+1)];
        int heightsIndex = 0, distancesIndex;
        int vIndex, tIndex, iIndex;
        float height, base = 0;
        for (int i = 0; i < segments; i++) {
            // two vertices per slice: left (x = -5) and right (x = 5)
            float[] vertices = new float[(sliceCount+1)*3*2];
            int[] indices = new int[sliceCount*3*2];
            float[] textureUV = new float[(sliceCount+1)*2*2];
            vIndex = tIndex = iIndex = 0;

            float z = -i*segmentLength;
            for (int j = 0; j < sliceCount+1; j++) {
                float y = 0;

                // The last row of one segment and the first row of the next share this distance.
                distancesIndex = i*this.segmentLength + j*sliceLength;

                y = SplineMath.evaluate(spline, distancesIndex);
                // A NaN from the spline keeps the last good base, which starts at 0.
                if (!Float.isNaN(y))
                    base = y;

                height = heightAt(distancesIndex);
                // The music adds a fifth of the normalized height, so a value of 100 lifts the
                // spline base by 20.
                height = height / 5 + base;
                heights[heightsIndex] = height;
                distances[heightsIndex++] = distancesIndex;

                vertices[vIndex++] = -5;
                vertices[vIndex++] = height;
                // z falls as distance grows, so the track runs toward negative z.
                vertices[vIndex++] = z-j*segmentOffset;

                vertices[vIndex++] = 5;
                vertices[vIndex++] = height;
                vertices[vIndex++] = z-j*segmentOffset;

                textureUV[tIndex++] = 0;
                // v goes from 0 on the first row to 1 on the last, so the texture stretches over
                // one segment.
                textureUV[tIndex++] = j*textureStep;

                textureUV[tIndex++] = 1;
                textureUV[tIndex++] = j*textureStep;
            }
            // Each slice becomes two triangles: vertices 2j and 2j+1 form row j, and 2j+2 and 2j+3
            // form row j+1.
            for (int j = 0; j < sliceCount; j++) {
                indices[iIndex++] = 2 * j;
                indices[iIndex++] = 2 * j + 2;
                indices[iIndex++] = 2 * j + 1;

                indices[iIndex++] = 2 * j + 1;
                indices[iIndex++] = 2 * j + 2;
                indices[iIndex++] = 2 * j + 3;
            }

            this.segments[i] = new TrackSegment();
            this.segments[i].mesh = new Object3D(vertices, textureUV, indices, textureId);
            if (GameConfig.maskHookEnabled)
                this.segments[i].mesh.setRenderHook(GameConfig.colorMaskHook);
            this.segments[i].mesh.build();
            // Start distance in units, equal to the distance of the segment's first row.
            this.segments[i].offset = i*this.segmentLength;
        }
    }

    /**
     * Smooths the input once and records its peak for normalize, then smoothHeights applies the
     * rest. scale must already be set, and the input needs at least four values.
     */
    public void setHeights(float[] heights) {
        this.rawHeights = smooth(heights);

        maxHeight = 0;
        for (float value : this.rawHeights)
            if (value > maxHeight)
                maxHeight = value;
        smoothHeights();
    }

    /**
     * Linear interpolation between the two rows around time. The scan resumes at cursor.position
     * and only moves forward, so calls sharing a Cursor need non-decreasing times. Times at or
     * before the first row give the first height, and reaching the last row gives the last height.
     * Example: rows at 100 and 150 with heights 2 and 4 give 2.8 at time 120.
     */
    public float interpolateHeight(int time, Cursor cursor) {
        int rangeA = -1, rangeB = -1, i;
        float value;

        for (i = cursor.position; i < distances.length && distances[i] < time; i++);
        rangeB = i;
        cursor.position = i;

        if (rangeB == 0)
            return heights[0];
        else if (rangeB >= heights.length-1)
            return heights[heights.length-1];
        // Duplicate boundary rows have equal distances, so stepping back avoids dividing by zero.
        rangeA = rangeB-1;
        while (distances[rangeB] - distances[rangeA] == 0 && rangeA > 0) // pick smallest non-zero range within bounds
            rangeA--;

        value = heights[rangeA] + (heights[rangeB]-heights[rangeA]) / (distances[rangeB]-distances[rangeA]) * (time-distances[rangeA]);
        return value;
    }

    /**
     * Finds the rows around time in the same way as interpolateHeight and moves the same cursor.
     * Returns atan(dy/dx) times -90/pi, so a rise of one height per unit gives -22.5 and a fall
     * gives a positive value.
     */
    public float slopeAt(int time, Cursor cursor) {
        int rangeA = -1, rangeB = -1, i;
        float dx, dy;

        for (i = cursor.position; i < distances.length && distances[i] < time; i++);
        rangeB = i;
        cursor.position = i;

        // Before the start and at the end the height is held, so the track is level there.
        if (rangeB == 0)
            return 0;
        else if (rangeB >= heights.length-1)
            return 0;
        rangeA = rangeB-1;
        while (distances[rangeB] - distances[rangeA] == 0 && rangeA > 0) // pick smallest non-zero range within bounds
            rangeA--;

        dx = distances[rangeB] - distances[rangeA];
        // Reached only when every row back to index 0 has the same distance as rangeB.
        if (dx == 0)
            return 0;
        dy = heights[rangeB] - heights[rangeA];
        return (float) ((float)Math.atan(dy/dx) * -90 / Math.PI);
    }

    public ArrayList<GridPoint> getRangesType2() {
        return rangesType2;
    }

    public void setStep(float step) {
        this.step = step;
    }

    public void setSegmentLength(int segmentLength) {
        this.segmentLength = segmentLength;
    }

    public ArrayList<GridPoint> getRangesType1() {
        return rangesType1;
    }

    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    public int getSegmentLength() {
        return segmentLength;
    }

    public TrackSegment[] getSegments() {
        return segments;
    }

    public ArrayList<Marker> getMarkers() {
        return markers;
    }
}
