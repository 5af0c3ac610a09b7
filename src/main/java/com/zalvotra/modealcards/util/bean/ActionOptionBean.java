/*
 * Holds one action option: a code, a string value and a key. The payment adapter stores code 169,
 * the payer flag as the value and the card key as the key.
 */
package com.zalvotra.modealcards.util.bean;

import java.io.Serializable;

public class ActionOptionBean implements Serializable,Cloneable{
	private int actionCode;
	private String actionValue;
	private int actionKey;
	
	public ActionOptionBean(){}
	
	public ActionOptionBean(int actionCode, String actionValue, int actionKey) {
		this.actionCode = actionCode;
		this.actionValue = actionValue;
		this.actionKey = actionKey;
	}
	
	public int getActionCode() {
		return actionCode;
	}
	public void setActionCode(int actionCode) {
		this.actionCode = actionCode;
	}
	public String getActionValue() {
		return actionValue;
	}
	public void setActionValue(String actionValue) {
		this.actionValue = actionValue;
	}
	public int getActionKey() {
		return actionKey;
	}
	public void setActionKey(int actionKey) {
		this.actionKey = actionKey;
	}
	
	/**
	 * Resets every field to 0 or null so the instance can be filled again.
	 */
	public void clear(){
		this.actionCode = 0;
		this.actionValue = null;
		this.actionKey = 0;
	}
	
	/**
	 * The copy is shallow, which is enough here because the fields are ints and an immutable
	 * String. Because the class implements Cloneable, Object.clone does not throw, so the null
	 * return is not reached in practice.
	 */
	@Override
	public ActionOptionBean clone(){
		ActionOptionBean o = null;
        try {
            // call clone in Object.
            o = (ActionOptionBean) super.clone();

        } catch (CloneNotSupportedException e) {
            e.printStackTrace( System.err );
        }
        return o;
	}
}
