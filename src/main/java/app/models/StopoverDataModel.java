/*
 * Holds a stopover response as Gson maps it from the keys bookingreferenceid, message and
 * stopovers, the last parsed into a list of Stopover. Responses compare by value across all three
 * fields.
 */
package app.models;

import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;
import kotlin.jvm.internal.Intrinsics;

public final class StopoverDataModel {

    @SerializedName("bookingreferenceid")
    private String bookingReferenceId;

    @SerializedName("message")
    private String message;

    @SerializedName("stopovers")
    private ArrayList<Stopover> stopovers;

    public final ArrayList<Stopover> getStopovers() {
        // Returns the model's own list, not a copy, so changes the caller makes show in this
        // model. The field has no initializer, so it stays null when the JSON has no stopovers
        // key.
        return this.stopovers;
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof StopoverDataModel) {
                StopoverDataModel that = (StopoverDataModel)other;
                // ArrayList.equals compares element by element through Stopover.equals, so the
                // same stops in a different order make two models unequal.
                if (Intrinsics.areEqual(this.bookingReferenceId, that.bookingReferenceId) && Intrinsics.areEqual(this.message, that.message) && Intrinsics.areEqual(this.stopovers, that.stopovers)) {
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
        String field = this.bookingReferenceId;
        // Same 31-based scheme as Stopover.hashCode, with a null field counting as 0. The list's
        // own hashCode folds in each Stopover's hash in order.
        int bookingHash = (field != null ? field.hashCode() : 0) * 31;
        field = this.message;
        int messageHash = (bookingHash + (field != null ? field.hashCode() : 0)) * 31;
        ArrayList<Stopover> list = this.stopovers;
        return messageHash + (list != null ? list.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "StopoverDataModel(bookingId=" + this.bookingReferenceId + ", message=" + this.message + ", stopovers=" + this.stopovers + ")";
    }

    /**
     * Returns the same list reference as getStopovers.
     */
    public final ArrayList<Stopover> getStopoverList() {
        return this.stopovers;
    }
}
