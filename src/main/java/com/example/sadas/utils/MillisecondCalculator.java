package com.example.sadas.utils;

import java.util.Locale;

/**
 * Splits a millisecond count into zero-padded hour, minute and second texts. The count is a
 * Number so that callers may set it from an Int or a Long.
 */
public class MillisecondCalculator {
    // When true a started second counts as a whole one; otherwise it is dropped.
    private final boolean roundUpSecond;
    private long millisecond;

    public MillisecondCalculator(boolean roundUpSecond) {
        this.roundUpSecond = roundUpSecond;
    }

    public Number getMillisecond() {
        return millisecond;
    }

    public void setMillisecond(Number millisecond) {
        this.millisecond = Math.max(0, millisecond.longValue());
    }

    private long totalSeconds() {
        return roundUpSecond ? (millisecond + 999) / 1000 : millisecond / 1000;
    }

    public String getHourText() {
        return String.format(Locale.US, "%02d", totalSeconds() / 3600);
    }

    public String getMinuteText() {
        return String.format(Locale.US, "%02d", totalSeconds() % 3600 / 60);
    }

    public String getSecondText() {
        return String.format(Locale.US, "%02d", totalSeconds() % 60);
    }
}
