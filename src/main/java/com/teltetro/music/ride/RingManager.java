package com.teltetro.music.ride;

import com.threed.jpct.Object3D;
import com.threed.jpct.World;

import java.util.ArrayList;

/**
 * Shows the rings of one marker at a time from a fixed pool of 35 sprites, cycling through three
 * textures from one marker to the next.
 */
public class RingManager {
    private RideTrack track;
    private ArrayList<Marker> markers;
    private Object3D[] sprites;
    private Cursor cursor;
    /**
     * Index of the marker that is waiting or shown; it advances only when that marker's rings are
     * hidden.
     */
    private int nextIndex = 0;
    private final String[] textureNames = {"ring1_tx", "ring2_tx", "ring3_tx"};
    private int textureIndex = 0;
    private boolean active = false;

    public RingManager(final SceneAssets assets, World world, RideTrack track){
        this.track = track;
        this.markers = this.track.getMarkers();
        // Reserve 35 sprite slots
        sprites = new Object3D[35];
        cursor = new Cursor();
        cursor.position = 0;
        for(int i = 0; i < sprites.length; i++) {
            sprites[i] = assets.newRing();
            sprites[i].build();
            sprites[i].setVisibility(false);
        }
        world.addObjects(sprites);
    }
    private void hideAll()
    {
        for(Object3D obj : sprites) obj.setVisibility(false);
        nextIndex++;
        active = false;
    }
    private void showRing(Marker marker)
    {
        for(int i = 0; i < sprites.length; i++)
        {
            // Sprite i sits at startTime + i * spacing. With startTime 1000 and spacing 100,
            // sprite 3 is at 1300 and depth -1300 * 0.032 = -41.6.
            final int ringTime = marker.spacing * i + marker.startTime;
            final float h = track.interpolateHeight(ringTime, cursor);

            sprites[i].setVisibility(true);
            sprites[i].clearTranslation();
            sprites[i].setTexture(textureNames[textureIndex]);
            sprites[i].translate(0, h, -ringTime * 0.032f);

        }
        textureIndex++;
        if(textureIndex >= textureNames.length)
            textureIndex = 0;
        active = true;
    }
    public void update(int timeStampMs)
    {
        // Once every marker has been passed, update does nothing.
        if(markers.size() == 0 || nextIndex >= markers.size()) return;
        Marker marker = markers.get(nextIndex);
        // At most one marker is active. The next one is considered only after hideAll advances
        // nextIndex.
        if(!active)
        {
            // Show the next marker's rings once it is less than 3437 ahead
            if(marker.startTime - timeStampMs < 3437)
            {
                showRing(marker);
            }
        }
        else
        {
            // Hide the rings 500 after the end of the marker has been passed
            if(marker.startTime + marker.length + 500 < timeStampMs)
            {
                // With startTime 1000 and length 2000, the rings hide once timeStampMs exceeds
                // 3500.
                hideAll();
            }
        }
    }
}
