/*
 * Holds one shift's fourteen text values in fields value1 to value14. Each field has a numbered
 * getter and setter and a named pair, and both write the same field, so a change made through
 * either name is seen through both. initialize starts a shift: it stores the id, start km and
 * start time, then puts "0" in every total. Nothing here parses or adds numbers, so the totals
 * stay as whatever strings callers store.
 */
package app.models;

/** One row of the shiftdetails table: the driver's current shift, where it started and its job totals. */
public class ShiftBean {


    /**
     * value10 is the field that getEmsDuration and setEmsDuration use, so writing it here changes
     * what the named getter returns.
     */
    public void setValue10(String value10) {
        this.value10 = value10;
    }

    public String getValue10() {
        return value10;
    }

    public String getValue4() {
        return value4;
    }

    // Sets the first three values and resets the rest to "0".
    public void initialize(String shiftId,String shiftStartKm,String shiftStartTime){
        // The three arguments are stored unchecked, so a null id, start km or start time stays
        // null.
        this.value1 = shiftId;
        this.value2 = shiftStartKm;
        this.value3 = shiftStartTime;
        // The reset covers value4 to value14 through their setters. Calling initialize on a bean
        // left over from an earlier shift clears all its counts, km, durations and reject counts.
        setValue4("0");
        setValue5("0");
        setValue6("0");
        setValue7("0");
        setValue8("0");
        setValue9("0");
        setValue10("0");
        setValue11("0");
        setValue12("0");
        setValue13("0");
        setValue14("0");
    }

    public String getValue7() {
        return value7;
    }

    public void setValue4(String value4) {
        this.value4 = value4;
    }

    public void setValue7(String value7) {
        this.value7 = value7;
    }


    public String getValue13() {
        return value13;
    }

    public void setValue1(String value1) {
        this.value1 = value1;
    }

    public void setValue13(String value13) {
        this.value13 = value13;
    }

    public String getValue11() {
        return value11;
    }

    public void setValue2(String value2) {
        this.value2 = value2;
    }

    public void setValue5(String value5) {
        this.value5 = value5;
    }

    public String getValue5() {
        return value5;
    }

    public void setValue8(String value8) {
        this.value8 = value8;
    }

    public String getValue8() {
        return value8;
    }

    public void setValue3(String value3) {
        this.value3 = value3;
    }

    public void setValue14(String value14) {
        this.value14 = value14;
    }

    public void setValue12(String value12) {
        this.value12 = value12;
    }

    public void setValue6(String value6) {
        this.value6 = value6;
    }

    public void setValue9(String value9) {
        this.value9 = value9;
    }

    public void setValue11(String value11) {
        this.value11 = value11;
    }

    public String getValue14() {
        return value14;
    }

    public String getValue1() {
        return value1;
    }

    /**
     * Every field is null until initialize or a setter fills it. Counts, km and durations are held
     * as text such as "0", so a caller must parse them before doing arithmetic and write the
     * result back as a string.
     */
    private String value1;
    private String value2;
    private String value3;
    private String value4;
    private String value5;
    private String value6;
    private String value7;
    private String value8;
    private String value9;
    private String value10;
    private String value11;
    private String value12;
    private String value13;
    private String value14;

    public String getValue2() {
        return value2;
    }

    public String getValue3() {
        return value3;
    }

    public String getValue12() {
        return value12;
    }

    public String getValue6() {
        return value6;
    }

    public String getValue9() {
        return value9;
    }

    // The shiftdetails column names, mapped onto value1..14 in column order.
    public String getShiftId() {
        return value1;
    }

    public void setShiftId(String shiftId) {
        this.value1 = shiftId;
    }

    /**
     * Start km and start time are set together by initialize. Nothing here changes them again
     * unless a caller uses these setters.
     */
    public String getShiftStartKm() {
        return value2;
    }

    public void setShiftStartKm(String shiftStartKm) {
        this.value2 = shiftStartKm;
    }

    public String getShiftStartTime() {
        return value3;
    }

    public void setShiftStartTime(String shiftStartTime) {
        this.value3 = shiftStartTime;
    }

    /**
     * The totals come in three groups of three, each in EMS, RAC, taxi order: job counts in value4
     * to value6, km in value7 to value9 and durations in value10 to value12.
     */
    public String getEmsJobCount() {
        return value4;
    }

    public void setEmsJobCount(String emsJobCount) {
        this.value4 = emsJobCount;
    }

    public String getRacJobCount() {
        return value5;
    }

    public void setRacJobCount(String racJobCount) {
        this.value5 = racJobCount;
    }

    public String getTaxiJobCount() {
        return value6;
    }

    public void setTaxiJobCount(String taxiJobCount) {
        this.value6 = taxiJobCount;
    }

    public String getEmsJobKm() {
        return value7;
    }

    public void setEmsJobKm(String emsJobKm) {
        this.value7 = emsJobKm;
    }

    public String getRacJobKm() {
        return value8;
    }

    public void setRacJobKm(String racJobKm) {
        this.value8 = racJobKm;
    }

    public String getTaxiJobKm() {
        return value9;
    }

    public void setTaxiJobKm(String taxiJobKm) {
        this.value9 = taxiJobKm;
    }

    public String getEmsDuration() {
        return value10;
    }

    public void setEmsDuration(String emsDuration) {
        this.value10 = emsDuration;
    }

    public String getRacDuration() {
        return value11;
    }

    public void setRacDuration(String racDuration) {
        this.value11 = racDuration;
    }

    public String getTaxiDuration() {
        return value12;
    }

    public void setTaxiDuration(String taxiDuration) {
        this.value12 = taxiDuration;
    }

    /**
     * Reject counts exist for EMS in value13 and RAC in value14; there is no taxi reject field.
     */
    public String getEmsRejectCount() {
        return value13;
    }

    public void setEmsRejectCount(String emsRejectCount) {
        this.value13 = emsRejectCount;
    }

    public String getRacRejectCount() {
        return value14;
    }

    public void setRacRejectCount(String racRejectCount) {
        this.value14 = racRejectCount;
    }
}
