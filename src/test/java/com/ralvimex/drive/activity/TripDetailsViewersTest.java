/*
 * Checks the two trip-detail screens against JSON passed in the "TripDetails" intent extra. Each
 * case builds a fresh activity through open, then reads back TextViews, section visibility and
 * list sizes. The job type in the JSON decides which section each screen fills. A screen started
 * without the extra is expected to finish at once.
 */
package com.ralvimex.drive.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvimex.drive.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TripDetailsViewersTest {

    /**
     * Three employee entries separated by semicolons, with fields separated by tildes. The last
     * entry ends in an empty field, and the EMS screen is expected to list all three as rows.
     */
    private static final String EMS = "{\"JobType\":\"EMS\",\"TripCode\":\"T900\",\"ShiftTime\":\"22:00\",\"shiftType\":\"Login\","
            + "\"facilityName\":\"Tech Park\",\"EmpDetails\":\"Asha~E1~a~b~c~F;Vikram~E2~a~b~c~M;Ravi~E3~a~b~c~\"}";
    /**
     * Built from EMS: the job type becomes "plannedtrip" and two fields are spliced in before the
     * closing brace. The replace of "}" touches only that brace because EMS holds no other.
     */
    private static final String PLANNED = EMS.replace("\"EMS\"", "\"plannedtrip\"")
            .replace("}", ",\"SeatingCapacity\":\"4\",\"SpecialNeed\":\"Wheelchair\"}");
    private static final String RAC = "{\"JobType\":\"RAC\",\"PickupTime\":\"09:30\",\"TripType\":\"Local\","
            + "\"PickupAddress\":\"MG Road\",\"DropOffAddress\":\"Airport\"}";

    /**
     * Leaves the extra out entirely when details is null, which is how the closing case is driven.
     * setup() carries the activity through its start-up callbacks, so its views are filled before
     * the asserts run.
     */
    private <T extends Activity> T open(Class<T> viewer, String details) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), viewer);
        if (details != null) {
            intent.putExtra("TripDetails", details);
        }
        return Robolectric.buildActivity(viewer, intent).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void emsDetailsListTheEmployeesAndRacDetailsTheRoute() {
        DriveTripDetails ems = open(DriveTripDetails.class, EMS);
        assertEquals("T900", text(ems, R.id.txt_tripcode));
        // The same class hides the RAC section for an EMS job and, below, the EMS section for a
        // RAC job.
        assertEquals(View.GONE, ems.findViewById(R.id.LL_RACDetails).getVisibility());
        assertEquals(3, ((RecyclerView) ems.findViewById(R.id.recycler_view)).getAdapter().getItemCount());

        DriveTripDetails rac = open(DriveTripDetails.class, RAC);
        assertEquals(View.GONE, rac.findViewById(R.id.LL_EMSDetails).getVisibility());
        assertEquals("MG Road", text(rac, R.id.txt_startplace));
        assertEquals("Airport", text(rac, R.id.txt_endplace));

        PlannedDriveTripDetails planned = open(PlannedDriveTripDetails.class, PLANNED);
        assertEquals("Tech Park", text(planned, R.id.txt_facility));
        assertEquals("4", text(planned, R.id.Seating_Capacity));
        assertEquals("Wheelchair", text(planned, R.id.special_need));
        // The planned viewer also accepts a RAC job and shows its pickup time.
        PlannedDriveTripDetails plannedRac = open(PlannedDriveTripDetails.class, RAC);
        assertEquals("09:30", text(plannedRac, R.id.txt_pickuptime));
    }

    @Test
    public void aViewerWithoutTripDetailsCloses() {
        assertTrue(open(DriveTripDetails.class, null).isFinishing());
        assertTrue(open(PlannedDriveTripDetails.class, null).isFinishing());
    }
}
