/*
 * Holds one stop on a booking as Gson fills it from the JSON keys address, latitude and longitude,
 * all kept as strings, with value equality over all three fields.
 */
package app.models;

import com.google.gson.annotations.SerializedName;
import kotlin.jvm.internal.Intrinsics;

public final class Stopover {

    @SerializedName("address")
    private String address;

    @SerializedName("latitude")
    private String latitude;

    @SerializedName("longitude")
    private String longitude;

    public final String getAddress() {
        return this.address;
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof Stopover) {
                Stopover that = (Stopover)other;
                // Intrinsics.areEqual treats two nulls as equal, so two stops missing the same
                // fields still compare equal.
                if (Intrinsics.areEqual(this.address, that.address) && Intrinsics.areEqual(this.latitude, that.latitude) && Intrinsics.areEqual(this.longitude, that.longitude)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        String field = this.address;
        // A null field counts as 0, and each step multiplies by 31. With address "a" (hash 97) and
        // both coordinates null, the result is (97*31)*31 = 93217.
        int addressHash = (field != null ? field.hashCode() : 0) * 31;
        field = this.latitude;
        int latitudeHash = (addressHash + (field != null ? field.hashCode() : 0)) * 31;
        field = this.longitude;
        return latitudeHash + (field != null ? field.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "Stopover(address=" + this.address + ", latitude=" + this.latitude + ", longitude=" + this.longitude + ")";
    }
}
