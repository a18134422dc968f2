/*
 * Holds one trip row as forty-one text fields, value1 to value41. The array constructor fills
 * value1 to value19 from elements 1 to 19 of a split row and sets value20 to value41 to "0", to be
 * filled later through setters. Each field has a numbered getter and setter and a named get/set
 * pair, and some have one or two extra read-only names; all share the same storage, so a write
 * through any name is seen through every other. No field is parsed or checked, so counts, times
 * and coordinates stay as strings.
 */
package app.models;

public class TripRecord {

    /**
     * Leaves every field null, unlike the array constructor. getValue20 and the rest return null
     * rather than "0" until a setter runs.
     */
    public TripRecord() {
    }

    // parts[0] is not stored; values 20 to 41 start at "0".
    // A short row reads its missing fields as empty.
    public TripRecord(String[] parts) {
        // Null or empty input skips both blocks and leaves every field null. A row of 1 to 19
        // elements is copied into a new 20-element array, so reading parts[1] to parts[19] below
        // cannot throw ArrayIndexOutOfBoundsException, and the caller's array is left unchanged.
        if (parts != null && parts.length > 0 && parts.length < 20) {
            int given = parts.length;
            parts = java.util.Arrays.copyOf(parts, 20);
            // The fill starts at the old length. With 5 elements, indices 5 to 19 become "", so
            // value1 to value4 keep parts[1] to parts[4] and value5 to value19 end up as "".
            java.util.Arrays.fill(parts, given, 20, "");
        }
        // A row of 20 or more elements is used as given: elements past index 19 are dropped, and a
        // null element is stored as null.
        if (parts != null && parts.length > 0) {
            // Element i goes to value i, so the row's column order must match the named accessors
            // below. For example, parts[4] becomes the pickup time and parts[7] the pickup
            // lat,lon.
            setValue1(parts[1]);
            setValue2(parts[2]);
            setValue3(parts[3]);
            setValue4(parts[4]);
            setValue5(parts[5]);
            setValue6(parts[6]);
            setValue7(parts[7]);
            setValue8(parts[8]);
            setValue9(parts[9]);
            setValue10(parts[10]);
            setValue11(parts[11]);
            setValue12(parts[12]);
            setValue13(parts[13]);
            setValue14(parts[14]);
            setValue15(parts[15]);
            setValue16(parts[16]);
            setValue17(parts[17]);
            setValue18(parts[18]);
            setValue19(parts[19]);

            // value20 to value41 hold trip progress that the row never carries. Setting them to
            // "0" means a read before any setter returns "0" rather than null.
            setValue20("0");
            setValue21("0");
            setValue22("0");
            setValue23("0");
            setValue24("0");
            setValue25("0");
            setValue26("0");
            setValue27("0");
            setValue28("0");
            setValue29("0");
            setValue30("0");
            setValue31("0");
            setValue32("0");
            setValue33("0");
            setValue34("0");
            setValue35("0");
            setValue36("0");
            setValue37("0");
            setValue38("0");
            setValue39("0");
            setValue40("0");
            setValue41("0");
        }
    }

    /**
     * One field for each element parts[1] to parts[19], in the same order.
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
    private String value15;
    private String value16;
    private String value17;
    private String value18;
    private String value19;

    /**
     * Fields not taken from the row. The array constructor sets them to "0", and the setters
     * update them as the trip goes on.
     */
    private String value20;
    private String value21;
    private String value22;
    private String value23;
    private String value24;
    private String value25;
    private String value26;
    private String value27;
    private String value28;
    private String value29;
    private String value30;
    private String value31;
    private String value32;
    private String value33;
    private String value34;
    private String value35;
    private String value36;
    private String value37;
    private String value38;
    private String value39;
    private String value40;
    private String value41;

    /**
     * The numbered accessors read and write the same fields as the named ones further down. For
     * example, getValue40 and getRacBToCGoogle both return value40.
     */
    public String getValue40() {
        return value40;
    }

    public void setValue27(String value27) {
        this.value27 = value27;
    }

    public String getValue8() {
        return value8;
    }

    public void setValue28(String value28) {
        this.value28 = value28;
    }

    public String getValue6() {
        return value6;
    }

    public void setValue26(String value26) {
        this.value26 = value26;
    }

    public String getValue10() {
        return value10;
    }

    public void setValue3(String value3) {
        this.value3 = value3;
    }

    public String getValue12() {
        return value12;
    }

    public String getValue1() {
        return value1;
    }

    public String getValue7() {
        return value7;
    }

    public String getValue5() {
        return value5;
    }

    public String getValue4() {
        return value4;
    }

    public String getValue19() {
        return value19;
    }

    public String getValue29() {
        return value29;
    }

    public String getValue27() {
        return value27;
    }

    public String getValue28() {
        return value28;
    }

    public String getValue26() {
        return value26;
    }

    public String getValue3() {
        return value3;
    }

    public void setValue32(String value32) {
        this.value32 = value32;
    }

    public void setValue30(String value30) {
        this.value30 = value30;
    }

    /**
     * setValue20 writes the same field as setRacTripStartTime, and either one replaces the "0" the
     * array constructor put there.
     */
    public void setValue20(String value20) {
        this.value20 = value20;
    }

    public void setValue23(String value23) {
        this.value23 = value23;
    }

    public void setValue13(String value13) {
        this.value13 = value13;
    }

    public void setValue14(String value14) {
        this.value14 = value14;
    }

    public void setValue31(String value31) {
        this.value31 = value31;
    }

    public void setValue35(String value35) {
        this.value35 = value35;
    }

    public void setValue33(String value33) {
        this.value33 = value33;
    }

    public void setValue21(String value21) {
        this.value21 = value21;
    }

    public void setValue22(String value22) {
        this.value22 = value22;
    }

    public void setValue24(String value24) {
        this.value24 = value24;
    }

    public String getValue32() {
        return value32;
    }

    public void setValue15(String value15) {
        this.value15 = value15;
    }

    public String getValue30() {
        return value30;
    }

    public String getValue20() {
        return value20;
    }

    public String getValue23() {
        return value23;
    }

    public String getValue13() {
        return value13;
    }

    public void setValue16(String value16) {
        this.value16 = value16;
    }

    public String getValue14() {
        return value14;
    }

    public String getValue31() {
        return value31;
    }

    public String getValue33() {
        return value33;
    }

    public String getValue21() {
        return value21;
    }

    public String getValue35() {
        return value35;
    }

    public String getValue22() {
        return value22;
    }

    public void setValue34(String value34) {
        this.value34 = value34;
    }

    public String getValue24() {
        return value24;
    }

    public String getValue11() {
        return value11;
    }

    public void setValue25(String value25) {
        this.value25 = value25;
    }

    public String getValue37() {
        return value37;
    }

    public void setValue37(String value37) {
        this.value37 = value37;
    }

    public void setValue17(String value17) {
        this.value17 = value17;
    }

    public void setValue9(String value9) {
        this.value9 = value9;
    }

    public String getValue15() {
        return value15;
    }

    public void setValue38(String value38) {
        this.value38 = value38;
    }

    public void setValue36(String value36) {
        this.value36 = value36;
    }

    public String getValue16() {
        return value16;
    }

    public void setValue39(String value39) {
        this.value39 = value39;
    }

    public String getValue38() {
        return value38;
    }

    public String getValue36() {
        return value36;
    }

    public void setValue8(String value8) {
        this.value8 = value8;
    }

    public String getValue34() {
        return value34;
    }

    public void setValue41(String value41) {
        this.value41 = value41;
    }

    public String getValue2() {
        return value2;
    }

    public void setValue4(String value4) {
        this.value4 = value4;
    }

    public String getValue39() {
        return value39;
    }

    public String getValue41() {
        return value41;
    }

    public String getValue9() {
        return value9;
    }

    public String getValue17() {
        return value17;
    }

    public String getValue18() {
        return value18;
    }

    public String getValue25() {
        return value25;
    }

    public void setValue1(String value1) {
        this.value1 = value1;
    }

    public void setValue2(String value2) {
        this.value2 = value2;
    }

    public void setValue5(String value5) {
        this.value5 = value5;
    }

    public void setValue6(String value6) {
        this.value6 = value6;
    }

    public void setValue7(String value7) {
        this.value7 = value7;
    }

    public void setValue10(String value10) {
        this.value10 = value10;
    }

    public void setValue11(String value11) {
        this.value11 = value11;
    }

    public void setValue12(String value12) {
        this.value12 = value12;
    }

    public void setValue18(String value18) {
        this.value18 = value18;
    }

    public void setValue19(String value19) {
        this.value19 = value19;
    }

    public void setValue29(String value29) {
        this.value29 = value29;
    }

    public void setValue40(String value40) {
        this.value40 = value40;
    }

    // The ractripdetails column names, mapped onto value1..41 in column order.
    public String getRacJobNo() {
        // value1 holds parts[1], the job number, which getTripId also returns.
        return value1;
    }

    public void setRacJobNo(String racJobNo) {
        this.value1 = racJobNo;
    }

    public String getRacTripType() {
        return value2;
    }

    public void setRacTripType(String racTripType) {
        this.value2 = racTripType;
    }

    public String getRacCustomerName() {
        return value3;
    }

    public void setRacCustomerName(String racCustomerName) {
        this.value3 = racCustomerName;
    }

    public String getRacPickupTime() {
        return value4;
    }

    public void setRacPickupTime(String racPickupTime) {
        this.value4 = racPickupTime;
    }

    public String getRacPickupLocation() {
        return value5;
    }

    public void setRacPickupLocation(String racPickupLocation) {
        this.value5 = racPickupLocation;
    }

    public String getRacDropLocation() {
        return value6;
    }

    public void setRacDropLocation(String racDropLocation) {
        this.value6 = racDropLocation;
    }

    /**
     * The pickup and drop coordinates are each one string holding both latitude and longitude, as
     * in the "lat,lon" getJrCrnLatlon returns. Nothing here splits them into numbers.
     */
    public String getRacPickupLatLon() {
        return value7;
    }

    public void setRacPickupLatLon(String racPickupLatLon) {
        this.value7 = racPickupLatLon;
    }

    public String getRacDropLatLon() {
        return value8;
    }

    public void setRacDropLatLon(String racDropLatLon) {
        this.value8 = racDropLatLon;
    }

    public String getRacCustomerMobile() {
        return value9;
    }

    public void setRacCustomerMobile(String racCustomerMobile) {
        this.value9 = racCustomerMobile;
    }

    public String getRacFareParams() {
        return value10;
    }

    public void setRacFareParams(String racFareParams) {
        this.value10 = racFareParams;
    }

    public String getRacBillingType() {
        return value11;
    }

    /**
     * Writing the billing type also changes what getStatus returns, since both use value11.
     */
    public void setRacBillingType(String racBillingType) {
        this.value11 = racBillingType;
    }

    public String getRacGarageLatLon() {
        return value12;
    }

    public void setRacGarageLatLon(String racGarageLatLon) {
        this.value12 = racGarageLatLon;
    }

    /**
     * The three legs A to B, B to C and C to D each have a type and a value in adjacent columns:
     * value13 and value14, value15 and value16, value17 and value18. All six come from the row,
     * not from later setters.
     */
    public String getRacAToBType() {
        return value13;
    }

    public void setRacAToBType(String racAToBType) {
        this.value13 = racAToBType;
    }

    public String getRacAToBValue() {
        return value14;
    }

    public void setRacAToBValue(String racAToBValue) {
        this.value14 = racAToBValue;
    }

    public String getRacBToCType() {
        return value15;
    }

    public void setRacBToCType(String racBToCType) {
        this.value15 = racBToCType;
    }

    public String getRacBToCValue() {
        return value16;
    }

    public void setRacBToCValue(String racBToCValue) {
        this.value16 = racBToCValue;
    }

    public String getRacCToDType() {
        return value17;
    }

    public void setRacCToDType(String racCToDType) {
        this.value17 = racCToDType;
    }

    public String getRacCToDValue() {
        return value18;
    }

    public void setRacCToDValue(String racCToDValue) {
        this.value18 = racCToDValue;
    }

    /**
     * value19 is the last column taken from the row; parts[19] lands here.
     */
    public String getRacServerMessage() {
        return value19;
    }

    public void setRacServerMessage(String racServerMessage) {
        this.value19 = racServerMessage;
    }

    /**
     * From here on, every field starts at "0" from the array constructor. value20 to value23 hold
     * the trip's start and end times and its start and end odometer readings.
     */
    public String getRacTripStartTime() {
        return value20;
    }

    public void setRacTripStartTime(String racTripStartTime) {
        this.value20 = racTripStartTime;
    }

    public String getRacTripEndTime() {
        return value21;
    }

    public void setRacTripEndTime(String racTripEndTime) {
        this.value21 = racTripEndTime;
    }

    public String getRacTripStartOdometer() {
        return value22;
    }

    public void setRacTripStartOdometer(String racTripStartOdometer) {
        this.value22 = racTripStartOdometer;
    }

    public String getRacTripEndOdometer() {
        return value23;
    }

    public void setRacTripEndOdometer(String racTripEndOdometer) {
        this.value23 = racTripEndOdometer;
    }

    /**
     * Points A to D each have a value (value24 to value27), a duration (value28 to value31) and a
     * lat,lon (value32 to value35). Each group runs in the same A, B, C, D order, so point C is
     * always the third field of its group.
     */
    public String getRacAValue() {
        return value24;
    }

    public void setRacAValue(String racAValue) {
        this.value24 = racAValue;
    }

    public String getRacBValue() {
        return value25;
    }

    public void setRacBValue(String racBValue) {
        this.value25 = racBValue;
    }

    public String getRacCValue() {
        return value26;
    }

    public void setRacCValue(String racCValue) {
        this.value26 = racCValue;
    }

    public String getRacDValue() {
        return value27;
    }

    public void setRacDValue(String racDValue) {
        this.value27 = racDValue;
    }

    public String getRacADuration() {
        return value28;
    }

    public void setRacADuration(String racADuration) {
        this.value28 = racADuration;
    }

    public String getRacBDuration() {
        return value29;
    }

    public void setRacBDuration(String racBDuration) {
        this.value29 = racBDuration;
    }

    public String getRacCDuration() {
        return value30;
    }

    public void setRacCDuration(String racCDuration) {
        this.value30 = racCDuration;
    }

    public String getRacDDuration() {
        return value31;
    }

    public void setRacDDuration(String racDDuration) {
        this.value31 = racDDuration;
    }

    public String getRacALatLon() {
        return value32;
    }

    public void setRacALatLon(String racALatLon) {
        this.value32 = racALatLon;
    }

    public String getRacBLatLon() {
        return value33;
    }

    public void setRacBLatLon(String racBLatLon) {
        this.value33 = racBLatLon;
    }

    public String getRacCLatLon() {
        return value34;
    }

    public void setRacCLatLon(String racCLatLon) {
        this.value34 = racCLatLon;
    }

    public String getRacDLatLon() {
        return value35;
    }

    public void setRacDLatLon(String racDLatLon) {
        this.value35 = racDLatLon;
    }

    /**
     * Leg durations (value36 to value38) and leg Google values (value39 to value41) follow the
     * same A to B, B to C, C to D order as the leg types and values taken from the row.
     */
    public String getRacAToBDuration() {
        return value36;
    }

    public void setRacAToBDuration(String racAToBDuration) {
        this.value36 = racAToBDuration;
    }

    public String getRacBToCDuration() {
        return value37;
    }

    public void setRacBToCDuration(String racBToCDuration) {
        this.value37 = racBToCDuration;
    }

    public String getRacCToDDuration() {
        return value38;
    }

    public void setRacCToDDuration(String racCToDDuration) {
        this.value38 = racCToDDuration;
    }

    public String getRacAToBGoogle() {
        return value39;
    }

    public void setRacAToBGoogle(String racAToBGoogle) {
        this.value39 = racAToBGoogle;
    }

    public String getRacBToCGoogle() {
        return value40;
    }

    public void setRacBToCGoogle(String racBToCGoogle) {
        this.value40 = racBToCGoogle;
    }

    public String getRacCToDGoogle() {
        return value41;
    }

    public void setRacCToDGoogle(String racCToDGoogle) {
        this.value41 = racCToDGoogle;
    }

    // The names the RAC screens read the same columns by.
    public String getTripId() { return value1; }
    /**
     * Every name in this group is read-only. Updates go through the numbered or rac-named setters,
     * and the new value shows here at once.
     */
    public String getTripType() { return value2; }
    public String getCustomeName() { return value3; }
    /**
     * getPickUpDate and getPickupTime both return value4, the single pickup time string, whole and
     * unchanged.
     */
    public String getPickUpDate() { return value4; }
    public String getPickupTime() { return value4; }
    /**
     * getPickUpLoc and getStartPlace both return value5, the pickup location; getEndPlace returns
     * value6, the drop location.
     */
    public String getPickUpLoc() { return value5; }
    public String getStartPlace() { return value5; }
    public String getEndPlace() { return value6; }
    /** The pickup's "lat,lon" (what navigation and the distance lookup need). */
    public String getJrCrnLatlon() { return value7; }
    /**
     * getPickupAddress returns value7, the same string as getJrCrnLatlon and getRacPickupLatLon.
     */
    public String getPickupAddress() { return value7; }
    public String getCustomerMobile() { return value9; }
    /** The billing type; "1" is a trip paid in advance. */
    public String getStatus() { return value11; }
    /**
     * getPickupType and getMeterType both return value13, the A to B leg type that getRacAToBType
     * also reads.
     */
    public String getPickupType() { return value13; }
    public String getMeterType() { return value13; }
    /**
     * getBtocType returns value15, the B to C leg type that getRacBToCType also reads.
     */
    public String getBtocType() { return value15; }
    /**
     * getMapProvider and getDistanceProvider both return value17, the C to D leg type that
     * getRacCToDType also reads. No name in this group reads value8, value10, value12, value14,
     * value16 or any field from value18 onward.
     */
    public String getMapProvider() { return value17; }
    public String getDistanceProvider() { return value17; }
}
