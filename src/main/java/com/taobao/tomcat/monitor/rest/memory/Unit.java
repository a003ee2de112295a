/*
 * Maps a case-insensitive unit name to the divisor used to convert byte counts; getEnum returns
 * null when no name matches.
 */
package com.taobao.tomcat.monitor.rest.memory;

/**
 * 不同的输出单位情况下，需要进行转换的碎片长度.<br>
 *
 */
public enum Unit {
    /**
     * GB's 1073741824 still fits in an int.
     */
    BYTE("byte", 1), KB("kb", 1024), MB("mb", 1024 * 1024), GB("gb", 1024 * 1024 * 1024);

    private final String value;
    private final int frag;

    Unit(String value, int frag) {
        this.value = value;
        this.frag = frag;
    }

    public String getValue() {
        return value;
    }

    public int getFrag() {
        return frag;
    }

    public static Unit getEnum(String value) {
        Unit result = null;
        for (Unit unit : Unit.values()) {
            // equalsIgnoreCase(null) is false, so a null value returns null.
            if (unit.getValue().equalsIgnoreCase(value)) {
                result = unit;
                break;
            }
        }

        return result;
    }
}
