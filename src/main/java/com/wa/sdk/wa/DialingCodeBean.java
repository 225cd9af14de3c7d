/*
 * Plain holder for one country in a dialing-code list: its display name, two-letter code and
 * international dialling prefix. The two-letter code has no setter, so it keeps the value given to
 * the constructor. The name and prefix can be replaced.
 */
package com.wa.sdk.wa;

public class DialingCodeBean {

    /**
     * 国家名字
     */
    private String name;

    /**
     * 国家两位代码
     */
    private String iso2;

    /**
     * 国际电话区号
     */
    private String dialCode;

    public DialingCodeBean(String name, String iso2, String dialCode) {
        this.name = name;
        this.iso2 = iso2;
        this.dialCode = dialCode;
    }

    public String getName() {
        return name;
    }

    public String getIso2() {
        return iso2;
    }

    public String getDialCode() {
        return dialCode;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDialCode(String dialCode) {
        this.dialCode = dialCode;
    }

    @Override
    public String toString() {
        return "WAIntlDialingCodeBean{" +
                "name='" + name + '\'' +
                ", iso2='" + iso2 + '\'' +
                ", dialCode='" + dialCode + '\'' +
                '}';
    }
}
