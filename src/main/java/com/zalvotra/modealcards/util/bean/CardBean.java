/*
 * Identifies a card by key, type, type-card key and index position, with an optional CardTypeBean
 * that carries its money value. clone copies the type bean too, so changes to a clone's type bean
 * do not reach the original.
 */
package com.zalvotra.modealcards.util.bean;

import java.io.Serializable;

public class CardBean implements Serializable, Cloneable {
	private CardTypeBean cardTypeBean;
	private int key ;
	private int type;
	private int typeCardKey;
	/**
	 * No constructor or setter in this class assigns indexPosition; only clear resets it.
	 */
	private int indexPosition;
	
	public CardBean(){}

	/**
	 * This constructor leaves cardTypeBean null; callers that read
	 * getCardTypeBean().getMoneyValue() need it set first.
	 */
	public CardBean(int key, int type, int typeCardKey) {
		this.key = key;
		this.type = type;
		this.typeCardKey = typeCardKey;
	}
	

	public int getKey() {
		return key;
	}

	public void setKey(int key) {
		this.key = key;
	}
	
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getTypeCardKey() {
		return typeCardKey;
	}

	public void setTypeCardKey(int typeCardKey) {
		this.typeCardKey = typeCardKey;
	}

	public CardTypeBean getCardTypeBean() {
		return cardTypeBean;
	}

	public void setCardTypeBean(CardTypeBean cardTypeBean) {
		this.cardTypeBean = cardTypeBean;
	}
	
	public int getIndexPosition() {
		return indexPosition;
	}

	public void clear(){
		key = 0 ;
		type = 0;
		typeCardKey = 0;
		cardTypeBean = null;
		indexPosition = 0;
	}
	
	/**
	 * If cardTypeBean is null, the clone keeps null; otherwise it gets its own CardTypeBean copy.
	 */
	@Override
	public Object clone(){
		CardBean cb = null;
        try {
            // call clone in Object.
            cb = (CardBean) super.clone();
            if(this.cardTypeBean != null){
            	cb.setCardTypeBean((CardTypeBean)this.cardTypeBean.clone());
            }           
        } catch (CloneNotSupportedException e) {
            e.printStackTrace( System.err );
        }
        return cb;
	}
}
