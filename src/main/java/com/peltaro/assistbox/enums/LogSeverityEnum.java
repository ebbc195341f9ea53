package com.peltaro.assistbox.enums;

/**
 * A record is sent when LogService's level is at least the severity's level, so the more verbose
 * a severity is, the higher its number.
 */
public enum LogSeverityEnum {
    TRACE(6),
    DEBUG(5),
    INFO(4),
    WARN(3),
    ERROR(2),
    CRITICAL(1);

    private final Integer level;

    LogSeverityEnum(Integer level) {
        this.level = level;
    }

    public Integer getLevel() {
        return level;
    }
}
