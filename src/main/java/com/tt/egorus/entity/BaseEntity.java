/*
 * Base for entities that carry an Integer code, which is null until set.
 */
package com.tt.egorus.entity;

public class BaseEntity {
    private Integer code;

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }
}
