/*
 * Pairs a key with a property key.
 */
package com.zalvotra.modealcards.util.bean;

import java.io.Serializable;

public class RentLinkBean implements Serializable,Cloneable{
	private int key;
	private int propertyKey;
	
	public RentLinkBean(){}

	public RentLinkBean(int key, int propertyKey) {
		this.key = key;
		this.propertyKey = propertyKey;
	}


	public int getKey() {
		return key;
	}

	public void setKey(int key) {
		this.key = key;
	}

	public int getPropertyKey() {
		return propertyKey;
	}

	public void setPropertyKey(int propertyKey) {
		this.propertyKey = propertyKey;
	}
	
	/**
	 * Both ints go back to 0.
	 */
	public void clear(){
		propertyKey = 0;
		key = 0;
	}
	
	/**
	 * A shallow copy is complete because both fields are ints.
	 */
	@Override
	public Object clone(){
		RentLinkBean rlb = null;
        try {
            // call clone in Object.
            rlb = (RentLinkBean) super.clone();

        } catch (CloneNotSupportedException e) {
            e.printStackTrace( System.err );
        }
        return rlb;
	}
}
