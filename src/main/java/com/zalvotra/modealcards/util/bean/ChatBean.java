/*
 * Holds a chat entry's type, message and audio key, set at construction. The audio samples and
 * their two counts are attached afterwards through setters. clear empties the entry, and clone
 * makes a shallow copy.
 */
package com.zalvotra.modealcards.util.bean;

import java.io.Serializable;

/**
 * Chat entry with optional audio samples.
 */
public class ChatBean implements Serializable, Cloneable{
	private int chatType;
	private String chatMessage;
	/**
	 * Null until setChatAudio is called, because the constructor does not set it.
	 */
	private short[] chatAudio;
	private int chatAudioKey;
	private int numberOfShort;
	/**
	 * Held as a long, unlike numberOfShort, which is an int.
	 */
	private long totalOfShort;
	
	public ChatBean(int chatType, String chatMessage, int chatAudioKey){
		this.chatType = chatType;
		this.chatMessage = chatMessage;
		this.chatAudioKey = chatAudioKey;
	}

	public int getChatType() {
		return chatType;
	}

	public String getChatMessage() {
		return chatMessage;
	}

	public short[] getChatAudio() {
		return chatAudio;
	}

	public int getChatAudioKey() {
		return chatAudioKey;
	}

	public int getNumberOfShort() {
		return numberOfShort;
	}

	public long getTotalOfShort() {
		return totalOfShort;
	}

	public void setChatAudio(short[] chatAudio) {
		this.chatAudio = chatAudio;
	}

	public void setNumberOfShort(int numberOfShort) {
		this.numberOfShort = numberOfShort;
	}

	public void setTotalOfShort(long totalOfShort) {
		this.totalOfShort = totalOfShort;
	}
	
	/**
	 * Drops the sample array reference and zeroes both counts along with the message fields.
	 */
	public void clear(){
		chatType = 0;
		chatMessage = null;
		chatAudio = null;
		chatAudioKey = 0;
		numberOfShort = 0;
		totalOfShort = 0;
	}
	
	/**
	 * The copy is shallow, so the clone shares the chatAudio array with the original; writing a
	 * sample through either one changes both.
	 */
	@Override
	public Object clone(){
		ChatBean o = null;
        try {
            // call clone in Object.
            o = (ChatBean) super.clone();

        } catch (CloneNotSupportedException e) {
            e.printStackTrace( System.err );
        }
        return o;
	}
}
