/*
 * Records one player card: card key, owner position and type, card type and type key, selected
 * key, number, property position, a payment-by value and pay-to and pay-from addresses. The
 * payment adapter looks one up by key, sets paymentBy to 1 and copies cardKey and paymentBy into
 * an ActionOptionBean. clear zeroes every field, and clone copies them.
 */
package com.zalvotra.modealcards.util.bean;

import java.io.Serializable;

public class PlayerCardBean implements Serializable, Cloneable {
	private int cardKey = 0;
	private int playerType = 0;
	private int cardType = 0;
	private String payToPlayerAddress;
	private String payFromPlayerAddress;

	private int playerPosition;
	private int cardTypeKey;
	private int cardSelectedKey;
	private int number;
	/**
	 * Starts at 0. The payment adapter sets it to 1 before recording the card as selected.
	 */
	private int paymentBy;
	private int propertyPosition;

	public PlayerCardBean() {
	}

	/**
	 * paymentBy and the two addresses are not constructor parameters, so paymentBy stays 0 and
	 * both addresses stay null until their setters are called.
	 */
	public PlayerCardBean(int cardKey, int playerPosition, int playerType,
			int cardType, int cardTypeKey, int cardSelectedKey, int number,
			int propertyPosition) {
		this.cardKey = cardKey;
		this.playerPosition = playerPosition;
		this.playerType = playerType;
		this.cardType = cardType;
		this.cardTypeKey = cardTypeKey;
		this.cardSelectedKey = cardSelectedKey;
		this.number = number;
		this.propertyPosition = propertyPosition;
	}

	public int getCardKey() {
		return cardKey;
	}

	public void setCardKey(int cardKey) {
		this.cardKey = cardKey;
	}

	public int getPlayerPosition() {
		return playerPosition;
	}

	public void setPlayerPosition(int playerPosition) {
		this.playerPosition = playerPosition;
	}

	public int getPlayerType() {
		return playerType;
	}

	public void setPlayerType(int playerType) {
		this.playerType = playerType;
	}

	public int getCardType() {
		return cardType;
	}

	public void setCardType(int cardType) {
		this.cardType = cardType;
	}

	public int getCardTypeKey() {
		return cardTypeKey;
	}

	public void setCardTypeKey(int cardTypeKey) {
		this.cardTypeKey = cardTypeKey;
	}

	public int getCardSelectedKey() {
		return cardSelectedKey;
	}

	public void setCardSelectedKey(int cardSelectedKey) {
		this.cardSelectedKey = cardSelectedKey;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public int getPaymentBy() {
		return paymentBy;
	}

	public void setPaymentBy(int paymentBy) {
		this.paymentBy = paymentBy;
	}

	public int getPropertyPosition() {
		return propertyPosition;
	}

	public void setPropertyPosition(int propertyPosition) {
		this.propertyPosition = propertyPosition;
	}

	public String getPayToPlayerAddress() {
		return payToPlayerAddress;
	}

	public void setPayToPlayerAddress(String payToPlayerAddress) {
		this.payToPlayerAddress = payToPlayerAddress;
	}

	public String getPayFromPlayerAddress() {
		return payFromPlayerAddress;
	}

	public void setPayFromPlayerAddress(String payFromPlayerAddress) {
		this.payFromPlayerAddress = payFromPlayerAddress;
	}

	/**
	 * Covers all eleven fields, including paymentBy and both addresses, so a reused instance
	 * carries nothing over.
	 */
	public void clear() {
		cardKey = 0;
		playerPosition = 0;
		playerType = 0;
		cardType = 0;
		cardTypeKey = 0;
		cardSelectedKey = 0;
		number = 0;
		propertyPosition = 0;
		paymentBy = 0;
		payToPlayerAddress = null;
		payFromPlayerAddress = null;
	}

	/**
	 * A shallow copy gives a fully independent object because every field is a primitive or an
	 * immutable String.
	 */
	@Override
	public Object clone() {
		PlayerCardBean o = null;
		try {
			// call clone in Object.
			o = (PlayerCardBean) super.clone();

		} catch (CloneNotSupportedException e) {
			e.printStackTrace(System.err);
		}
		return o;
	}
}
