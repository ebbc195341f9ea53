package com.tt.egorus.entity;

/**
 * A country and its calling code, e.g. code 90 for Turkey.
 */
public class CountryCode extends BaseEntity {
    private Integer id;
    private String name;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
