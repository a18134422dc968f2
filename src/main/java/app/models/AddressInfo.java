/*
 * Holds a postal address as three mutable strings (zip, street, city), each starting empty, so
 * getters return "" rather than null until a setter stores something else.
 */
package app.models;

public class AddressInfo {

    private String zip = "";
    private String street = "";
    private String city = "";

    public String getZip() {
        return zip;
    }

    public String getStreet() {
        return street;
    }

    public String getCity() {
        return city;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setCity(String city) {
        this.city = city;
    }
}
