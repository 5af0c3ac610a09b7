/*
 * Holds one rent entry: a rent type key, a property-set total and a money value. CardTypeBean
 * keeps these in a list and in a single field and clones them one by one when it is cloned.
 */
package com.zalvotra.modealcards.util.bean;

import java.io.Serializable;

public class RentPropertySetBean implements Serializable, Cloneable{

	private int rentTypeKey;
	private int totalPropSet;
	private int moneyValue;
	
	public RentPropertySetBean(){}
	
	public RentPropertySetBean(int rentTypeKey, int totalPropSet, int moneyValue) {
		this.rentTypeKey = rentTypeKey;
		this.totalPropSet = totalPropSet;
		this.moneyValue = moneyValue;
	}

	public int getRentTypeKey() {
		return rentTypeKey;
	}

	public void setRentTypeKey(int rentTypeKey) {
		this.rentTypeKey = rentTypeKey;
	}

	public int getTotalPropSet() {
		return totalPropSet;
	}

	public void setTotalPropSet(int totalPropSet) {
		this.totalPropSet = totalPropSet;
	}

	public int getMoneyValue() {
		return moneyValue;
	}

	public void setMoneyValue(int moneyValue) {
		this.moneyValue = moneyValue;
	}

	/**
	 * Zeroes all three values.
	 */
	public void clear(){
		rentTypeKey =0;
		totalPropSet =0;
		moneyValue =0;
	}
	
	/**
	 * A shallow copy is fully independent because all three fields are ints, which is what lets
	 * CardTypeBean.clone give each clone its own rent entries.
	 */
	@Override
	public Object clone(){
		RentPropertySetBean rpsb = null;
        try {
            // call clone in Object.
            rpsb = (RentPropertySetBean) super.clone();
            
        } catch (CloneNotSupportedException e) {
            e.printStackTrace( System.err );
        }
        return rpsb;
	}
}
