/*
 * A serializable, cloneable record for one seat at the card table: a seat index, a display name,
 * an address string that other code uses as the lookup key, and four integer state values. It
 * holds no logic beyond accessors, a reset and a shallow copy.
 */
package com.zalvotra.modealcards.comm.bean;

import java.io.Serializable;

public class Player implements Serializable, Cloneable {

    private int indexPosition;
    private String _name;
    private String _address;
    private int playerPointView;
    private int playVia;
    private int playFlag;
    private int playActive;

    public Player() {

    }

    public Player(int indexPosition, String _name, String _address) {
        this.indexPosition = indexPosition;
        this._name = _name;
        this._address = _address;
    }

    /**
     * Its parameter order differs from the three-argument constructor: the address comes first and
     * the index third, so callers switching between the two must reorder their arguments.
     */
    public Player(String _address, String _name, int indexPosition, int playerPointView, int playVia, int playFlag, int playActive) {
        super();
        this._address = _address;
        this._name = _name;
        this.indexPosition = indexPosition;
        this.playerPointView = playerPointView;
        this.playVia = playVia;
        this.playFlag = playFlag;
        this.playActive = playActive;
    }

    public int getIndexPosition() {
        return indexPosition;
    }

    public void setIndexPosition(int indexPosition) {
        this.indexPosition = indexPosition;
    }

    public String get_name() {
        return _name;
    }

    public void set_name(String _name) {
        this._name = _name;
    }

    public String get_address() {
        return _address;
    }

    public void set_address(String _address) {
        this._address = _address;
    }

    /**
     * Returns every field to its Java default (zero or null) so that one instance can be reused
     * for a different seat without being reallocated.
     */
    public void clear() {
        indexPosition = 0;
        _name = null;
        _address = null;
        playerPointView = 0;
        playVia = 0;
        playFlag = 0;
        playActive = 0;
    }

    public int getPlayerPointView() {
        return playerPointView;
    }

    public void setPlayerPointView(int playerPointView) {
        this.playerPointView = playerPointView;
    }

    public int getPlayVia() {
        return playVia;
    }

    public void setPlayVia(int playVia) {
        this.playVia = playVia;
    }

    public int getPlayFlag() {
        return playFlag;
    }

    public void setPlayFlag(int playFlag) {
        this.playFlag = playFlag;
    }

    public int getPlayActive() {
        return playActive;
    }

    public void setPlayActive(int playActive) {
        this.playActive = playActive;
    }

    @Override
    public Object clone() {
        Player bean = null;
        try {
            bean = (Player) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace(System.err);
        }
        return bean;
    }
}
