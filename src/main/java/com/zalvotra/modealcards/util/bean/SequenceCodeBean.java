package com.zalvotra.modealcards.util.bean;

import java.io.Serializable;

/**
 * An outgoing message kept under its sequence code, with the message text and its type (1 for
 * numbered sync messages, 0 for tagged ones).
 */
public class SequenceCodeBean implements Serializable, Cloneable {
	private String seqCode;
	private String message;
	private int type;

	public SequenceCodeBean() {
	}

	public SequenceCodeBean(String seqCode, String message, int type) {
		this.seqCode = seqCode;
		this.message = message;
		this.type = type;
	}

	public String getSeqCode() {
		return seqCode;
	}

	public void setSeqCode(String seqCode) {
		this.seqCode = seqCode;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	@Override
	public Object clone() {
		SequenceCodeBean o = null;
		try {
			// call clone in Object.
			o = (SequenceCodeBean) super.clone();

		} catch (CloneNotSupportedException e) {
			e.printStackTrace(System.err);
		}
		return o;
	}
}
