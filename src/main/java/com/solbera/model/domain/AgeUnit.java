package com.solbera.model.domain;

/**
 * A unit for a time interval.
 */
public enum AgeUnit {
    /**
     * Declared from shortest to longest unit.
     */
    SECOND, MINUTE, HOUR, DAY, WEEK, MONTH, YEAR
}
