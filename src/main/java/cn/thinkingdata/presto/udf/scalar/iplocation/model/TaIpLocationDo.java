package cn.thinkingdata.presto.udf.scalar.iplocation.model;

/**
 * Location of one ip as the locators fill it. Every field starts as an empty string, so a field no
 * locator set is written as empty text, as the country code of an invalid ip is.
 */
public class TaIpLocationDo {
    private String ip = "";
    private String countryCode = "";
    private String country = "";
    private String province = "";
    private String city = "";
    private String isp = "";

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getIsp() {
        return isp;
    }

    public void setIsp(String isp) {
        this.isp = isp;
    }
}
