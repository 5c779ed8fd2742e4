package com.solbera.model.domain;

import java.io.Serializable;

/**
 * An age (time since an event) as a count of one {@link AgeUnit}, e.g. 3 DAY.
 */
public class Age implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int value;

	private final AgeUnit unit;

	public Age(int value, AgeUnit unit) {
		this.value = value;
		this.unit = unit;
	}

	public int getValue() {
		return value;
	}

	public AgeUnit getUnit() {
		return unit;
	}

	@Override
	public String toString() {
		return "Age{ value = " + value + ", unit = " + unit + '}';
	}
}
