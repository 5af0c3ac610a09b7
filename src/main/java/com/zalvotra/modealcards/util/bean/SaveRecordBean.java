/*
 * Holds one saved record: a string key and two int counters, each with a getter and a setter.
 * clear() resets all three fields to null or 0 so the instance can be reused. clone() returns a
 * shallow copy typed as SaveRecordBean, so no cast is needed.
 */
package com.zalvotra.modealcards.util.bean;

import java.io.Serializable;

public class SaveRecordBean implements Serializable, Cloneable {

    private String saveKey;

    private int savePointView;

    private int saveTotalActivePlayer;

    /**
     * The second argument is stored in savePointView even though the parameter is named pointView.
     */
    public SaveRecordBean(String saveKey, int pointView, int saveTotalActivePlayer) {
        this.saveKey = saveKey;
        this.savePointView = pointView;
        this.saveTotalActivePlayer = saveTotalActivePlayer;
    }

    public String getSaveKey() {
        return saveKey;
    }

    public void setSaveKey(String saveKey) {
        this.saveKey = saveKey;
    }

    public int getSavePointView() {
        return savePointView;
    }

    public void setSavePointView(int savePointView) {
        this.savePointView = savePointView;
    }

    public int getSaveTotalActivePlayer() {
        return saveTotalActivePlayer;
    }

    public void setSaveTotalActivePlayer(int saveTotalActivePlayer) {
        this.saveTotalActivePlayer = saveTotalActivePlayer;
    }

    public void clear() {
        saveKey = null;
        savePointView = 0;
        saveTotalActivePlayer = 0;
    }

    /**
     * Object.clone copies the three fields and shares the String reference. Because the class
     * implements Cloneable the catch is not reached; if it were, null would be returned.
     */
    public SaveRecordBean clone() {
        SaveRecordBean o = null;
        try {
            o = (SaveRecordBean) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return o;
    }
}
