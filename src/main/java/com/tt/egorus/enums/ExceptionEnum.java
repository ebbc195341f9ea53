/*
 * Thirteen bare constants, E0000 to E0012, carrying no fields or behaviour.
 */
package com.tt.egorus.enums;

public enum ExceptionEnum {
    E0000,
    E0001,
    E0002,
    E0003,
    E0004,
    E0005,
    E0006,
    E0007,
    E0008,
    E0009,
    E0010,
    E0011,
    E0012,
}
