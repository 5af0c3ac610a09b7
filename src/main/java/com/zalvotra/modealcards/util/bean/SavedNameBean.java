/*
 * Holds play statistics for one name: an id, a display name, win and play counts, and a long
 * lastPlayed value, all set through the constructor or the setters. clear() puts every field back
 * to null or 0. clone() returns a shallow copy typed as Object, so callers must cast it back to
 * SavedNameBean.
 */
package com.zalvotra.modealcards.util.bean;

import java.io.Serializable;

public class SavedNameBean implements Serializable, Cloneable {

    private String id;
    private String name;
    private int noOfWin;
    private int noOfPlay;
    /**
     * Stored as a long; this class sets no unit for it, and clear() resets it to 0.
     */
    private long lastPlayed;

    public SavedNameBean(String id, String name, int noOfWin, int noOfPlay, long lastPlayed) {
        this.id = id;
        this.name = name;
        this.noOfWin = noOfWin;
        this.noOfPlay = noOfPlay;
        this.lastPlayed = lastPlayed;
    }

    public void clear() {
        id = null;
        name = null;
        noOfWin = 0;
        noOfPlay = 0;
        lastPlayed = 0;
    }

    /**
     * Since the class implements Cloneable, super.clone copies all five fields and shares the two
     * String references. The catch only prints the trace and leaves the result null.
     */
    @Override
    public Object clone() {
        SavedNameBean o = null;
        try {
            o = (SavedNameBean) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace(System.err);

        }
        return o;
    }

    //=============================getter/setter=======================================
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getNoOfWin() {
        return noOfWin;
    }

    public void setNoOfWin(int noOfWin) {
        this.noOfWin = noOfWin;
    }

    public int getNoOfPlay() {
        return noOfPlay;
    }

    public void setNoOfPlay(int noOfPlay) {
        this.noOfPlay = noOfPlay;
    }

    public long getLastPlayed() {
        return lastPlayed;
    }

    public void setLastPlayed(long lastPlayed) {
        this.lastPlayed = lastPlayed;
    }
}
