/*
 * Mutable record for one order with sixteen string fields covering contact, address, date, amount,
 * status, notes, two references and a token. It can be built empty, from name, phone and state, or
 * from a row of column strings plus a table name.
 */
package app.models;

public class OrderRecord {

    public String getPhone() {
        return phone;
    }

    public String getNotes() {
        return notes;
    }

    public String getStatus() {
        return status;
    }

    public String getId() {
        return id;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getRef1() {
        return ref1;
    }

    public String getRef2() {
        return ref2;
    }

    public String getAmount() {
        return amount;
    }

    public String getName() {
        return name;
    }

    public String getDate() {
        return date;
    }

    public String getEmail() {
        return email;
    }

    public String getZip() {
        return zip;
    }

    public String getCountry() {
        return country;
    }

    public String getToken() {
        return token;
    }

    /**
     * None of these fields has an initializer, so every getter returns null until a constructor or
     * setter assigns it.
     */
    private String phone, notes, status, id, address, city, state, ref1, ref2, amount, name, date, email, zip, country, token;

    public OrderRecord(){}

    /**
     * Sets only name, phone and state; the other thirteen fields stay null.
     */
    public OrderRecord(String name, String phone, String state){
        this.name = name;
        this.phone = phone;
        this.state = state;
    }

    /**
     * Reads columns by fixed position: 0 id, 1 name, 2 phone, 3 email, 4 address, 5 city, 6 state,
     * 7 zip, 8 country, 9 date, 10 amount, 11 status, 12 notes. The array needs at least 13
     * entries or an ArrayIndexOutOfBoundsException is thrown; extra entries are ignored, and the
     * table argument lands in token.
     */
    public OrderRecord(String[] columns, String table){
        token = table;
        id = columns[0];
        name = columns[1];
        phone = columns[2];
        email = columns[3];
        address = columns[4];
        city = columns[5];
        state = columns[6];
        zip = columns[7];
        country = columns[8];
        date = columns[9];
        amount = columns[10];
        status = columns[11];
        notes = columns[12];
        ref1 = columns[11];
        ref2 = columns[11];
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setRef1(String ref1) {
        this.ref1 = ref1;
    }

    public void setRef2(String ref2) {
        this.ref2 = ref2;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

}
