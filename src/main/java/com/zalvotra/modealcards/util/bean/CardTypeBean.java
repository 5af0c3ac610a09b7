/*
 * Describes a card type: key, money value, name, rent type key, default key and rent data. The
 * rent data is a list of RentPropertySetBean, a single RentPropertySetBean and an
 * Integer-to-Integer map. clear nulls all of these. clone copies the list and the single rent bean
 * element by element, but the map is shared between the original and the clone.
 */
package com.zalvotra.modealcards.util.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CardTypeBean implements Serializable,Cloneable{
	private int key;
	private int moneyValue;
	private String cardName;
	private int rentTypeKey;
	private int defaultKey;
	/**
	 * Only this class assigns this list and the single rent bean below; their setters are private
	 * and used only by clone.
	 */
	private List<RentPropertySetBean> rentPropertySetBeanList;
	private HashMap<Integer, Integer> rentWildcardTypeBeanList;
	private RentPropertySetBean rentPropertySetBean;

	public CardTypeBean(){}
	
	public CardTypeBean(int key, int moneyValue, String cardName, int rentTypeKey, int defaultKey) {
		this.key = key;
		this.moneyValue = moneyValue;
		this.cardName = cardName;
		this.rentTypeKey = rentTypeKey;
		this.defaultKey = defaultKey;
	}
	
	public int getKey() {
		return key;
	}
	public void setKey(int key) {
		this.key = key;
	}
	public int getMoneyValue() {
		return moneyValue;
	}
	public void setMoneyValue(int moneyValue) {
		this.moneyValue = moneyValue;
	}
	public String getCardName() {
		return cardName;
	}
	public void setCardName(String cardName) {
		this.cardName = cardName;
	}
	public int getRentTypeKey() {
		return rentTypeKey;
	}
	public void setRentTypeKey(int rentTypeKey) {
		this.rentTypeKey = rentTypeKey;
	}
	public int getDefaultKey() {
		return defaultKey;
	}
	public void setDefaultKey(int defaultKey) {
		this.defaultKey = defaultKey;
	}

	/**
	 * Private so that only clone can install the copied list.
	 */
	private void setRentPropertySetBeanList(List<RentPropertySetBean> rentPropertySetBeanList) {
		this.rentPropertySetBeanList = rentPropertySetBeanList;
	}

	private void setRentPropertySetBean(RentPropertySetBean rentPropertySetBean) {
		this.rentPropertySetBean = rentPropertySetBean;
	}

	public HashMap<Integer, Integer> getRentWildcardTypeBeanList() {
		return rentWildcardTypeBeanList;
	}

	public void setRentWildcardTypeBeanList(
			HashMap<Integer, Integer> rentWildcardTypeBeanList) {
		this.rentWildcardTypeBeanList = rentWildcardTypeBeanList;
	}
	
	/**
	 * Formats the key, money value and name, for example key 5, money 3 and name "Park" give "key
	 * 5 moneyValue 3 cardName Park".
	 */
	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append("key ").append(key).append(" moneyValue ").append(moneyValue).append(" cardName ").append(cardName);
		String s = sb.toString();
		sb.delete(0, sb.length());
		return s;
	}
	
	/**
	 * Nulls all three rent references along with the scalar fields.
	 */
	public void clear(){
		key = 0;
		moneyValue = 0;
		cardName = null;
		rentTypeKey = 0;
		defaultKey = 0;
		rentPropertySetBeanList = null;
		rentPropertySetBean = null;
		rentWildcardTypeBeanList = null;
	}
	
	@Override
	public Object clone(){
		CardTypeBean ctb = null;
        try {
            // call clone in Object.
            ctb = (CardTypeBean) super.clone();
            
            if(this.rentPropertySetBeanList != null){
            	// The new list is sized to the source, and each element is cloned, so later edits
            	// to the clone's rent entries leave the original unchanged.
            	List<RentPropertySetBean> imageList = new ArrayList<RentPropertySetBean>(this.rentPropertySetBeanList.size());
            	for (RentPropertySetBean e : this.rentPropertySetBeanList)
            		imageList.add((RentPropertySetBean)e.clone());
            	ctb.setRentPropertySetBeanList(imageList);
            }
            
            if(this.rentPropertySetBean != null){
            	ctb.setRentPropertySetBean((RentPropertySetBean)this.rentPropertySetBean.clone());
            }
            
            // super.clone already copied this map reference, so this call leaves the clone
            // pointing at the same HashMap; a put or remove on either object is visible through
            // both.
            if(this.rentWildcardTypeBeanList != null){
            	ctb.setRentWildcardTypeBeanList(this.rentWildcardTypeBeanList);
            }
            
        } catch (CloneNotSupportedException e) {
            e.printStackTrace( System.err );
        }
        return ctb;
	}
}
