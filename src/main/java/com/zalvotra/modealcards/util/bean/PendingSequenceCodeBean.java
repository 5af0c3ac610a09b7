/*
 * Groups a sequence count, a sequence code string and a player address string, with clear to reset
 * them and clone to copy them.
 */
package com.zalvotra.modealcards.util.bean;

import java.io.Serializable;

public class PendingSequenceCodeBean implements Serializable, Cloneable {
	private int seqCount;
	private String seqCode;
	private String playerAddress;

	public PendingSequenceCodeBean() {
	}

	public PendingSequenceCodeBean(int seqCount, String seqCode,
			String playerAddress) {
		this.seqCount = seqCount;
		this.seqCode = seqCode;
		this.playerAddress = playerAddress;
	}

	public int getSeqCount() {
		return seqCount;
	}

	public void setSeqCount(int seqCount) {
		this.seqCount = seqCount;
	}

	public String getSeqCode() {
		return seqCode;
	}

	public void setSeqCode(String seqCode) {
		this.seqCode = seqCode;
	}

	public String getPlayerAddress() {
		return playerAddress;
	}

	public void setPlayerAddress(String playerAddress) {
		this.playerAddress = playerAddress;
	}

	/**
	 * The count goes back to 0 and both strings to null.
	 */
	public void clear() {
		seqCount = 0;
		seqCode = null;
		playerAddress = null;
	}

	/**
	 * A shallow copy is independent here because the fields are an int and immutable Strings. If
	 * clone were unsupported, the method would return null after printing the stack trace.
	 */
	@Override
	public Object clone() {
		PendingSequenceCodeBean o = null;
		try {
			// call clone in Object.
			o = (PendingSequenceCodeBean) super.clone();

		} catch (CloneNotSupportedException e) {
			e.printStackTrace(System.err);
		}
		return o;
	}
}
