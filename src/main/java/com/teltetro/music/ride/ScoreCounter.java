package com.teltetro.music.ride;

/**
 * Points for caught gems, and the last six colours caught for the HUD bar.
 */
public class ScoreCounter {
    public int score;
    /**
     * Play time in ms; the screen shows time / 100 + score.
     */
    public int time;
    private int[] order = {-1, -1, -1, -1, -1, -1};
    private int orderCount;

    /**
     * Kinds 0 to 5 are colour gems and add 10; kind 6, the grey gem, takes 50 away, never below 0,
     * and does not enter the bar.
     */
    public void collect(int kind) {
        if(kind == 6) {
            score = Math.max(0, score - 50);
            return;
        }
        score += 10;
        order[orderCount] = kind;
        orderCount = (orderCount + 1) % order.length;
    }

    /**
     * Ring of six kinds, -1 in a slot not yet filled.
     */
    public int[] getOrderKind() {
        return order;
    }

    /**
     * Slot of the oldest colour in the ring, the next one to be overwritten.
     */
    public int getOrderCount() {
        return orderCount;
    }
}
