/*
 * Holds a player's id, win count, play count and last-played time, with clear and a shallow clone.
 */
package com.zalvotra.modealcards.util.bean;

import java.io.Serializable;
import java.util.Date;

public class PlayerInfoBean implements Serializable,Cloneable{
	private String playerId;
	private int numberOfWin;
	private int numberOfPlay;
	/**
	 * Date is mutable, and both the constructor and the setter keep the caller's object rather
	 * than a copy of it.
	 */
	private Date lastPlayed;
	
	public PlayerInfoBean(){}
	
	public PlayerInfoBean(String playerId, int numberOfWin, int numberOfPlay,
			Date lastPlayed) {
		this.playerId = playerId;
		this.numberOfWin = numberOfWin;
		this.numberOfPlay = numberOfPlay;
		this.lastPlayed = lastPlayed;
	}
	public String getPlayerId() {
		return playerId;
	}
	public void setPlayerId(String playerId) {
		this.playerId = playerId;
	}
	public int getNumberOfWin() {
		return numberOfWin;
	}
	public void setNumberOfWin(int numberOfWin) {
		this.numberOfWin = numberOfWin;
	}
	public int getNumberOfPlay() {
		return numberOfPlay;
	}
	public void setNumberOfPlay(int numberOfPlay) {
		this.numberOfPlay = numberOfPlay;
	}
	public Date getLastPlayed() {
		return lastPlayed;
	}
	public void setLastPlayed(Date lastPlayed) {
		this.lastPlayed = lastPlayed;
	}
	
	public void clear(){
		playerId = null;
		numberOfWin = 0;
		numberOfPlay = 0;
		lastPlayed = null;
	}
	
	/**
	 * The clone shares the lastPlayed Date object, so calling setTime on one instance's date
	 * changes the other's too.
	 */
	@Override
	public Object clone(){
		PlayerInfoBean o = null;
        try {
            // call clone in Object.
            o = (PlayerInfoBean) super.clone();

        } catch (CloneNotSupportedException e) {
            e.printStackTrace( System.err );
        }
        return o;
	}
}
