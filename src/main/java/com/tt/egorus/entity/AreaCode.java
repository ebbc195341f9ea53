/*
 * Plain data holder for one area code record, with getters and setters and no logic. Its code
 * accessors override those declared by BaseEntity.
 */
package com.tt.egorus.entity;

public class AreaCode extends BaseEntity {
	/**
	 * All fields are boxed types, so each reads as null until set.
	 */
	private Integer id;
    private Integer code;

    private Integer countryCodeId;
    private String explanation;
    private Long prefix;
    private Long beginning;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    @Override
    public Integer getCode() {
        return code;
    }

    @Override
    public void setCode(Integer code) {
        this.code = code;
    }

    public Integer getCountryCodeId() {
        return countryCodeId;
    }

    public void setCountryCodeId(Integer countryCodeId) {
        this.countryCodeId = countryCodeId;
    }

    public String getExplanation() {
        return explanation;
    }

    public void setExplanation(String explanation) {
        this.explanation = explanation;
    }

    public Long getPrefix() {
        return prefix;
    }

    public void setPrefix(Long prefix) {
        this.prefix = prefix;
    }

    public Long getBeginning() {
        return beginning;
    }

    public void setBeginning(Long beginning) {
        this.beginning = beginning;
    }
}
