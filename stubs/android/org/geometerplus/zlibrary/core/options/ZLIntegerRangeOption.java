// Stand-in for the reading engine's integer option with a range (kept in memory).
package org.geometerplus.zlibrary.core.options;

public final class ZLIntegerRangeOption {
	public final int MinValue;
	public final int MaxValue;
	private final int myDefaultValue;
	private int myValue;

	public ZLIntegerRangeOption(int minValue, int maxValue, int defaultValue) {
		MinValue = minValue;
		MaxValue = maxValue;
		myDefaultValue = defaultValue;
		myValue = defaultValue;
	}

	public int getValue() {
		return myValue;
	}

	public int getDefaultValue() {
		return myDefaultValue;
	}

	public void setValue(int value) {
		myValue = Math.max(MinValue, Math.min(MaxValue, value));
	}
}
