/*
 * A serializable, cloneable holder that ties an integer card key to two file-name strings, with a
 * reset and a shallow copy.
 */
package com.zalvotra.modealcards.util.bean;

import java.io.Serializable;

/**
 * Links a card key to the drawable names of its zoom image and its medium image.
 */
public class CardFileNameBean implements Serializable, Cloneable {
	private int key;
	private String fileName;
	private String mFileName;

	public CardFileNameBean() {
	}

	public CardFileNameBean(int key, String fileName, String mFileName) {
		this.key = key;
		this.fileName = fileName;
		this.mFileName = mFileName;
	}

	public int getKey() {
		return key;
	}

	public void setKey(int key) {
		this.key = key;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getmFileName() {
		return mFileName;
	}

	public void setmFileName(String mFileName) {
		this.mFileName = mFileName;
	}

	/**
	 * Puts every field back to the state the no-argument constructor leaves: key 0 and both names
	 * null.
	 */
	public void clear() {
		key = 0;
		fileName = null;
		mFileName = null;
	}

	/**
	 * A field-by-field copy from Object.clone; the strings are shared, which is harmless because
	 * strings cannot change.
	 */
	@Override
	public Object clone() {
		CardFileNameBean o = null;
		try {
			// call clone in Object.
			o = (CardFileNameBean) super.clone();

		} catch (CloneNotSupportedException e) {
			// Object.clone throws this only for classes that are not Cloneable, and this class is,
			// so null is returned only in that case.
			e.printStackTrace(System.err);
		}
		return o;
	}
}
