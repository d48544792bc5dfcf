package com.bradavan.romantoothbrush.beans;

/**
 * One point of a LineView chart: x is the day index, y the hour, value the label ("HH:mm") and
 * ishave whether the user brushed that day.
 */
public class PointData {

    public float x;
    public float y;
    private String value;
    /**
     * Brushing flag for the day at x. It is false unless set.
     */
    private boolean ishave;

    /**
     * Sets the day index and the hour together.
     */
    public void set(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Changes the hour and keeps the day index.
     */
    public void setY(float y) {
        this.y = y;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean ishave() {
        return ishave;
    }

    public void setIshave(boolean ishave) {
        this.ishave = ishave;
    }
}
