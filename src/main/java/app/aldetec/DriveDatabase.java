/*
 * Stores a driving app's shift totals, current and planned trip masters, per-employee pickup rows,
 * rental job details and an outgoing message queue in one local SQLite database. The constructor
 * opens a single writable handle in mSQL1, and nearly all reads and writes go through it. Most
 * public operations come in pairs: a plain method, and an Async wrapper that runs a private or
 * public worker on an AsyncTask background thread and hands (success, result) to a ResultCallback
 * on the main thread. The shift, trip-master and planned-master tables are kept as upserts that
 * read the lowest-id row first and then update or insert. RAWDATA works as a queue: insertRawData
 * appends, readRawData takes the highest PRIORITY and then the oldest Id, and deleteRawData
 * removes a row by id. If inserting or reading the queue fails, a SendLogData job is enqueued that
 * waits for a network connection.
 */
package app.aldetec;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.ralvimex.drive.geofence.GeofenceData;
import com.ralvimex.drive.workmanager.SendLogData;

import app.models.ShiftBean;
import app.models.OrderRecord;
import app.models.PaymentOrder;
import app.models.PaymentRequest;
import app.models.RawDataRecord;
import app.models.TripRecord;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * SQLiteOpenHelper for the database file "Aldetec" at schema version 1. Any version mismatch drops
 * and recreates every table, so stored data does not survive a schema change.
 */
public class DriveDatabase extends SQLiteOpenHelper {

    /**
     * success is true when the background query threw no RuntimeException. result can be null both
     * when a read found no row and when the query failed, so check success to tell the two apart.
     */
    public interface ResultCallback<T> {
        void onResult(boolean success, T result);
    }

    /**
     * Shared writable handle. It is set in the constructor and set again by open().
     * subtractRacField and setRacFieldRaw are the only methods that check it for null; the others
     * use it directly.
     */
    private SQLiteDatabase mSQL1;

    /**
     * Supplies the current trip id to readGeofenceForEmp and buildGeofencesAsync, the shift id for
     * failure logs, and the log packet format. It is built after the database is opened, so it
     * stays null if getWritableDatabase throws in the constructor.
     */
    private ServerMessageBuilder mServerMessageBuilder;

    /**
     * The super call passes no cursor factory. The first getWritableDatabase call creates the file
     * and runs onCreate, or runs onUpgrade/onDowngrade when the stored version differs from 1. Any
     * exception is printed and swallowed, which leaves the fields null.
     */
    public DriveDatabase(Context context) {
        super(context, "Aldetec", null, 1);
        try {
            mSQL1 = getWritableDatabase();
            mServerMessageBuilder = new ServerMessageBuilder(context);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }


    /**
     * Deletes the queue row with the given Id. Any count other than one (for example, an id that
     * was already deleted) raises an SQLException that is caught at once and printed. Callers
     * therefore cannot tell a missed delete from a successful one.
     */
    private void deleteRawData(String strID) {
        try {
            int count = mSQL1.delete("RAWDATA", "id = ?", new String[]{String.valueOf(strID)});
            if (count != 1) {
                throw new SQLException();
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Returns null when plannedemstripmaster is empty. Otherwise it copies the lowest-id row into
     * a PaymentOrder. The column-to-setter pairing here is the same as the getter-to-column
     * pairing in savePlannedTripMaster, so a saved object reads back field for field.
     */
    private PaymentOrder readPlannedTripMaster() {
        PaymentOrder data = new PaymentOrder();
        String select_shiftdetails = "SELECT * FROM plannedemstripmaster ORDER BY id LIMIT 1";
        Cursor cursor = mSQL1.rawQuery(select_shiftdetails, null);
        try {
            // Returning here still runs the finally block, so the cursor is closed on the empty
            // path too.
            if (cursor.getCount() <= 0) {
                return null;
            }

            cursor.moveToFirst();
            data.setAccountId(cursor.getString(cursor.getColumnIndex("TRIPCODE")));
            data.setClientId(cursor.getString(cursor.getColumnIndex("EMSSHIFTTYPE")));//Shift Type
            data.setBankId(cursor.getString(cursor.getColumnIndex("EMSSHIFTTIME")));//Shift Time
            data.setReference(cursor.getString(cursor.getColumnIndex("TRIPSTARTTIME")));
            data.setFee(cursor.getString(cursor.getColumnIndex("TRIPENDTIME")));
            data.setReturnUrl(cursor.getString(cursor.getColumnIndex("TRIPSTARTKM")));
            data.setTax(cursor.getString(cursor.getColumnIndex("TRIPENDKM")));
            data.setAmount(cursor.getString(cursor.getColumnIndex("STARTLATITUDE")));
            data.setTotal(cursor.getString(cursor.getColumnIndex("STARTLONGITUDE")));
            data.setCredit(cursor.getString(cursor.getColumnIndex("ENDLATITUDE")));
            data.setDebit(cursor.getString(cursor.getColumnIndex("ENDLONGITUDE")));
            data.setAdjustment(cursor.getString(cursor.getColumnIndex("FIRSTPICKUPLAT")));
            data.setRounding(cursor.getString(cursor.getColumnIndex("FIRSTPICKUPLON")));
            data.setBalance(cursor.getString(cursor.getColumnIndex("NOSHOW")));
            data.setDiscount(cursor.getString(cursor.getColumnIndex("LOGIN")));
            data.setSurcharge(cursor.getString(cursor.getColumnIndex("LOGOUT")));
            data.setDeposit(cursor.getString(cursor.getColumnIndex("CANCEL")));
            data.setRefund(cursor.getString(cursor.getColumnIndex("JOBKM")));
            data.setChargeback(cursor.getString(cursor.getColumnIndex("FIRSTPICKUPAUTO")));
            data.setToken(cursor.getString(cursor.getColumnIndex("SEATINGCAPACITY")));
            data.setNonce(cursor.getString(cursor.getColumnIndex("SPECIALNEED")));

        } finally {
            cursor.close();
        }

        return data;
    }


    /**
     * Looks up the rental job by RACJOBNO and returns the lowest-id match, or null when there is
     * none. The pairing of columns to setters is the same one saveRacTripDetails uses to write, so
     * values round-trip unchanged.
     */
    private TripRecord readRacTripDetails(String strRacJobNo) {
        TripRecord data = new TripRecord();

        String select_shiftdetails = "SELECT * FROM ractripdetails WHERE RACJOBNO=? ORDER BY id LIMIT 1";
        Cursor cursor = mSQL1.rawQuery(select_shiftdetails, new String[]{String.valueOf(strRacJobNo)});
        try {
            if (cursor.getCount() <= 0) {
                return null;
            }

            cursor.moveToFirst();
            data.setRacJobNo(cursor.getString(cursor.getColumnIndex("RACJOBNO")));
            data.setRacTripType(cursor.getString(cursor.getColumnIndex("RACTRIPTYPE")));
            data.setRacCustomerName(cursor.getString(cursor.getColumnIndex("RACCUSTOMERNAME")));
            data.setRacPickupTime(cursor.getString(cursor.getColumnIndex("RACPICKUPTIME")));
            data.setRacPickupLocation(cursor.getString(cursor.getColumnIndex("RACPICKUPLOCATION")));
            data.setRacDropLocation(cursor.getString(cursor.getColumnIndex("RACDROPLOCATION")));
            data.setRacPickupLatLon(cursor.getString(cursor.getColumnIndex("RACPICKUPLATLON")));
            data.setRacDropLatLon(cursor.getString(cursor.getColumnIndex("RACDROPLATLON")));
            data.setRacCustomerMobile(cursor.getString(cursor.getColumnIndex("RACCUSTOMERMOBILE")));
            data.setRacFareParams(cursor.getString(cursor.getColumnIndex("RACFAREPARAMS")));
            data.setRacBillingType(cursor.getString(cursor.getColumnIndex("RACBILLINGTYPE")));
            data.setRacGarageLatLon(cursor.getString(cursor.getColumnIndex("RACGARAGELATLON")));
            data.setRacAToBType(cursor.getString(cursor.getColumnIndex("RACATOBTYPE")));
            data.setRacAToBValue(cursor.getString(cursor.getColumnIndex("RACATOBVALUE")));
            data.setRacBToCType(cursor.getString(cursor.getColumnIndex("RACBTOCTYPE")));
            data.setRacBToCValue(cursor.getString(cursor.getColumnIndex("RACBTOCVALUE")));
            data.setRacCToDType(cursor.getString(cursor.getColumnIndex("RACCTODTYPE")));
            data.setRacCToDValue(cursor.getString(cursor.getColumnIndex("RACCTODVALUE")));
            data.setRacServerMessage(cursor.getString(cursor.getColumnIndex("RACSERVERMESSAGE")));
            data.setRacTripStartTime(cursor.getString(cursor.getColumnIndex("RACTRIPSTARTTIME")));
            data.setRacTripEndTime(cursor.getString(cursor.getColumnIndex("RACTRIPENDTIME")));
            data.setRacTripStartOdometer(cursor.getString(cursor.getColumnIndex("RACTRIPSTARTODOMETER")));
            data.setRacTripEndOdometer(cursor.getString(cursor.getColumnIndex("RACTRIPENDODOMETER")));

            data.setRacAValue(cursor.getString(cursor.getColumnIndex("RACAVALUE")));
            data.setRacBValue(cursor.getString(cursor.getColumnIndex("RACBVALUE")));
            data.setRacCValue(cursor.getString(cursor.getColumnIndex("RACCVALUE")));
            data.setRacDValue(cursor.getString(cursor.getColumnIndex("RACDVALUE")));

            data.setRacADuration(cursor.getString(cursor.getColumnIndex("RACADURATION")));
            data.setRacBDuration(cursor.getString(cursor.getColumnIndex("RACBDURATION")));
            data.setRacCDuration(cursor.getString(cursor.getColumnIndex("RACCDURATION")));
            data.setRacDDuration(cursor.getString(cursor.getColumnIndex("RACDDURATION")));

            data.setRacALatLon(cursor.getString(cursor.getColumnIndex("RACALATLON")));
            data.setRacBLatLon(cursor.getString(cursor.getColumnIndex("RACBLATLON")));
            data.setRacCLatLon(cursor.getString(cursor.getColumnIndex("RACCLATLON")));
            data.setRacDLatLon(cursor.getString(cursor.getColumnIndex("RACDLATLON")));

            data.setRacAToBDuration(cursor.getString(cursor.getColumnIndex("RACATOBDURATION")));
            data.setRacBToCDuration(cursor.getString(cursor.getColumnIndex("RACBTOCDURATION")));
            data.setRacCToDDuration(cursor.getString(cursor.getColumnIndex("RACCTODDURATION")));

            data.setRacAToBGoogle(cursor.getString(cursor.getColumnIndex("RACATOBGOOGLE")));
            data.setRacBToCGoogle(cursor.getString(cursor.getColumnIndex("RACBTOCGOOGLE")));
            data.setRacCToDGoogle(cursor.getString(cursor.getColumnIndex("RACCTODGOOGLE")));

        } finally {
            cursor.close();
        }

        return data;
    }

    /**
     * Returns the lowest-id shiftdetails row, or null when the table is empty. setRacJobKm reads
     * the column RACJOBTKM, which is the same column name that onCreate declares and
     * saveShiftDetails writes.
     */
    private ShiftBean readShiftDetails() {
        ShiftBean data = new ShiftBean();

        String select_shiftdetails = "SELECT * FROM shiftdetails ORDER BY id LIMIT 1";
        Cursor cursor = mSQL1.rawQuery(select_shiftdetails, null);
        try {
            if (cursor.getCount() <= 0) {
                return null;
            }

            cursor.moveToFirst();
            data.setShiftId(cursor.getString(cursor.getColumnIndex("SHIFTID")));
            data.setShiftStartKm(cursor.getString(cursor.getColumnIndex("SHIFTSTARTKM")));
            data.setShiftStartTime(cursor.getString(cursor.getColumnIndex("SHIFTSTARTTIME")));
            data.setEmsJobCount(cursor.getString(cursor.getColumnIndex("EMSJOBCOUNT")));
            data.setRacJobCount(cursor.getString(cursor.getColumnIndex("RACJOBCOUNT")));
            data.setTaxiJobCount(cursor.getString(cursor.getColumnIndex("TAXIJOBCOUNT")));
            data.setEmsJobKm(cursor.getString(cursor.getColumnIndex("EMSJOBKM")));
            data.setRacJobKm(cursor.getString(cursor.getColumnIndex("RACJOBTKM")));
            data.setTaxiJobKm(cursor.getString(cursor.getColumnIndex("TAXIJOBKM")));
            data.setEmsDuration(cursor.getString(cursor.getColumnIndex("EMSDURATION")));
            data.setRacDuration(cursor.getString(cursor.getColumnIndex("RACDURATION")));
            data.setTaxiDuration(cursor.getString(cursor.getColumnIndex("TAXIDURATION")));
            data.setEmsRejectCount(cursor.getString(cursor.getColumnIndex("EMSREJECTCOUNT")));
            data.setRacRejectCount(cursor.getString(cursor.getColumnIndex("RACREJECTCOUNT")));

        } finally {
            cursor.close();
        }

        return data;
    }

    /**
     * Appends one queue row, stamped with currentTimestamp and STATUS "0". PRIORITY is stored as
     * text because the column is TEXT, and this decides the order in which readRawData hands rows
     * out.
     */
    private void insertRawData(String strCmdStr, String strPriorityStatus) {
        try {
            ContentValues initialValues = new ContentValues();
            initialValues.put("CMDSTR", strCmdStr);
            initialValues.put("DATETIME", currentTimestamp());
            initialValues.put("STATUS", "0");
            initialValues.put("PRIORITY", strPriorityStatus);
            // SQLiteDatabase.insert reports SQL errors by returning -1 rather than throwing. The
            // catch block below therefore runs only for other exceptions thrown on this path.
            mSQL1.insert("RAWDATA", null, initialValues);
        } catch (Exception e) {
            e.printStackTrace();
            // On failure, the packet and the exception text are wrapped by buildNetworkMessage
            // under the "SUNMOBILELOGS" type, together with the shift id. They are handed to a
            // one-time SendLogData job that WorkManager starts only once the device has a network
            // connection.
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();
            String strMessage = "PollingInsertIssue__packet:" + strCmdStr + "_Exception:" + e.getMessage();
            Data dataTmp = new Data.Builder()
                    .putString("Packet", mServerMessageBuilder.buildNetworkMessage("SUNMOBILELOGS", strMessage))
                    .putString("ShiftId", mServerMessageBuilder.getShiftId())
                    .build();

            WorkManager workManager = WorkManager.getInstance();
            OneTimeWorkRequest sendLogDataRequest = new OneTimeWorkRequest.Builder(SendLogData.class)
                    .setInputData(dataTmp)
                    .setConstraints(constraints)
                    .build();

            workManager.enqueue(sendLogDataRequest);
        }
    }


    /**
     * The filter is EMPID alone, so every emstripdetails row for that employee gets the new
     * LOGOUTOTP and STATUS, whatever its TRIPCODE.
     */
    private void updateEmpStatus(String strEmpID, String strTripEndOtp, String strStatus) {
        try {
            ContentValues initialValues = new ContentValues();
            initialValues.put("LOGOUTOTP", strTripEndOtp);
            initialValues.put("STATUS", strStatus);
            mSQL1.update("emstripdetails", initialValues, "EMPID = ?", new String[]{String.valueOf(strEmpID)});
        } catch (Exception e) {
            e.printStackTrace();

        }
    }


    /**
     * Upsert keyed on RACJOBNO. The lookup cursor is opened first, then the full set of values is
     * built, then the method either updates all rows with that job number or inserts a new row.
     * Errors, including insertOrThrow failures, are printed, and the cursor is closed after the
     * catch.
     */
    private void saveRacTripDetails(TripRecord data) {
        String select_shiftdetails = "SELECT * FROM ractripdetails WHERE RACJOBNO=? ORDER BY id LIMIT 1";
        Cursor cursor = mSQL1.rawQuery(select_shiftdetails, new String[]{String.valueOf(data.getRacJobNo())});
        try {

            ContentValues initialValues = new ContentValues();
            initialValues.put("RACJOBNO", data.getRacJobNo());
            initialValues.put("RACTRIPTYPE", data.getRacTripType());
            initialValues.put("RACCUSTOMERNAME", data.getRacCustomerName());
            initialValues.put("RACPICKUPTIME", data.getRacPickupTime());
            initialValues.put("RACPICKUPLOCATION", data.getRacPickupLocation());
            initialValues.put("RACDROPLOCATION", data.getRacDropLocation());
            initialValues.put("RACPICKUPLATLON", data.getRacPickupLatLon());
            initialValues.put("RACDROPLATLON", data.getRacDropLatLon());
            initialValues.put("RACCUSTOMERMOBILE", data.getRacCustomerMobile());
            initialValues.put("RACFAREPARAMS", data.getRacFareParams());
            initialValues.put("RACBILLINGTYPE", data.getRacBillingType());
            initialValues.put("RACGARAGELATLON", data.getRacGarageLatLon());
            initialValues.put("RACATOBTYPE", data.getRacAToBType());
            initialValues.put("RACATOBVALUE", data.getRacAToBValue());
            initialValues.put("RACBTOCTYPE", data.getRacBToCType());
            initialValues.put("RACBTOCVALUE", data.getRacBToCValue());
            initialValues.put("RACCTODTYPE", data.getRacCToDType());
            initialValues.put("RACCTODVALUE", data.getRacCToDValue());
            initialValues.put("RACSERVERMESSAGE", data.getRacServerMessage());

            initialValues.put("RACTRIPSTARTTIME", data.getRacTripStartTime());
            initialValues.put("RACTRIPENDTIME", data.getRacTripEndTime());
            initialValues.put("RACTRIPSTARTODOMETER", data.getRacTripStartOdometer());
            initialValues.put("RACTRIPENDODOMETER", data.getRacTripEndOdometer());

            initialValues.put("RACAVALUE", data.getRacAValue());
            initialValues.put("RACBVALUE", data.getRacBValue());
            initialValues.put("RACCVALUE", data.getRacCValue());
            initialValues.put("RACDVALUE", data.getRacDValue());

            initialValues.put("RACADURATION", data.getRacADuration());
            initialValues.put("RACBDURATION", data.getRacBDuration());
            initialValues.put("RACCDURATION", data.getRacCDuration());
            initialValues.put("RACDDURATION", data.getRacDDuration());

            initialValues.put("RACALATLON", data.getRacALatLon());
            initialValues.put("RACBLATLON", data.getRacBLatLon());
            initialValues.put("RACCLATLON", data.getRacCLatLon());
            initialValues.put("RACDLATLON", data.getRacDLatLon());

            initialValues.put("RACATOBDURATION", data.getRacAToBDuration());
            initialValues.put("RACBTOCDURATION", data.getRacBToCDuration());
            initialValues.put("RACCTODDURATION", data.getRacCToDDuration());

            initialValues.put("RACATOBGOOGLE", data.getRacAToBGoogle());
            initialValues.put("RACBTOCGOOGLE", data.getRacBToCGoogle());
            initialValues.put("RACCTODGOOGLE", data.getRacCToDGoogle());

            // Example: saving job "J7" twice inserts on the first call and updates on the second,
            // so the table ends up holding one "J7" row with the latest values.
            if (cursor.getCount() > 0) {
                mSQL1.update("ractripdetails", initialValues, "RACJOBNO = ?", new String[]{String.valueOf(data.getRacJobNo())});
            } else {
                mSQL1.insertOrThrow("ractripdetails", null, initialValues);
            }

        } catch (Exception e) {
            e.printStackTrace();

        }
        cursor.close();
    }

    /**
     * Same lookup and mapping as readPlannedTripMaster, but for emstripmaster. That table has no
     * SEATINGCAPACITY or SPECIALNEED columns, so setToken and setNonce are never called here.
     */
    private PaymentRequest readEmsTripMaster() {
        PaymentRequest data = new PaymentRequest();
        String select_shiftdetails = "SELECT * FROM emstripmaster ORDER BY id LIMIT 1";
        Cursor cursor = mSQL1.rawQuery(select_shiftdetails, null);

        try {

            if (cursor.getCount() <= 0) {
                return null;
            }


            cursor.moveToFirst();
            data.setAccountId(cursor.getString(cursor.getColumnIndex("TRIPCODE")));
            data.setClientId(cursor.getString(cursor.getColumnIndex("EMSSHIFTTYPE")));//Shift Type
            data.setBankId(cursor.getString(cursor.getColumnIndex("EMSSHIFTTIME")));//Shift Time
            data.setReference(cursor.getString(cursor.getColumnIndex("TRIPSTARTTIME")));
            data.setFee(cursor.getString(cursor.getColumnIndex("TRIPENDTIME")));
            data.setReturnUrl(cursor.getString(cursor.getColumnIndex("TRIPSTARTKM")));
            data.setTax(cursor.getString(cursor.getColumnIndex("TRIPENDKM")));
            data.setAmount(cursor.getString(cursor.getColumnIndex("STARTLATITUDE")));
            data.setTotal(cursor.getString(cursor.getColumnIndex("STARTLONGITUDE")));
            data.setCredit(cursor.getString(cursor.getColumnIndex("ENDLATITUDE")));
            data.setDebit(cursor.getString(cursor.getColumnIndex("ENDLONGITUDE")));
            data.setAdjustment(cursor.getString(cursor.getColumnIndex("FIRSTPICKUPLAT")));
            data.setRounding(cursor.getString(cursor.getColumnIndex("FIRSTPICKUPLON")));
            data.setBalance(cursor.getString(cursor.getColumnIndex("NOSHOW")));
            data.setDiscount(cursor.getString(cursor.getColumnIndex("LOGIN")));
            data.setSurcharge(cursor.getString(cursor.getColumnIndex("LOGOUT")));
            data.setDeposit(cursor.getString(cursor.getColumnIndex("CANCEL")));
            data.setRefund(cursor.getString(cursor.getColumnIndex("JOBKM")));
            data.setChargeback(cursor.getString(cursor.getColumnIndex("FIRSTPICKUPAUTO")));

        } finally {
            cursor.close();
        }

        return data;
    }

    //Create Dynamic geofencing
    private HashMap<String, GeofenceData> buildGeofences(String strTripCode, String[] tripDetailsList) {
        // Keys are an id plus a suffix, and each key also becomes the GeofenceData's first
        // argument. Indexes [1] to [4] of tripDetailsList are always read, and [5] only when the
        // trip has employee rows. A shorter array throws ArrayIndexOutOfBoundsException, which
        // AsyncQueryTask reports as a failure.
        HashMap<String, GeofenceData> listWithCustomGeofenceTransitions = new HashMap<>();
        // SEQUENCENO is a TEXT column, so rows come back in text order: "10" sorts before "2".
        String select_emstripdetails = "SELECT * FROM emstripdetails WHERE TRIPCODE=? ORDER BY SEQUENCENO";
        Cursor cursor = mSQL1.rawQuery(select_emstripdetails, new String[]{String.valueOf(strTripCode)});
        try {
            // entry built from the trip details themselves, keyed with suffix 3
            listWithCustomGeofenceTransitions.put(tripDetailsList[1] + "|3", new GeofenceData(tripDetailsList[1] + "|3", tripDetailsList[2], tripDetailsList[3], tripDetailsList[4]));
            // The "|3" entry is added before the row count is checked, so a trip with no employees
            // still yields a map with that one entry. Example: two employees with [5] equal to "0"
            // give three keys; with any other [5] they give five. A repeated EMPID overwrites its
            // earlier entries, so the last row in sequence order wins.
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    while (cursor.isAfterLast() == false) {
                        // suffix 1 entry for every employee of the trip
                        listWithCustomGeofenceTransitions.put(cursor.getString(cursor.getColumnIndex("EMPID")) + "|1", new GeofenceData(cursor.getString(cursor.getColumnIndex("EMPID")) + "|1", cursor.getString(cursor.getColumnIndex("LAT")), cursor.getString(cursor.getColumnIndex("LON")), tripDetailsList[4]));
                        // suffix 2 entry only when tripDetailsList[5] is not "0"
                        if (!tripDetailsList[5].equals("0")) {
                            listWithCustomGeofenceTransitions.put(cursor.getString(cursor.getColumnIndex("EMPID")) + "|2", new GeofenceData(cursor.getString(cursor.getColumnIndex("EMPID")) + "|2", cursor.getString(cursor.getColumnIndex("LAT")), cursor.getString(cursor.getColumnIndex("LON")), tripDetailsList[5]));
                        }
                        cursor.moveToNext();
                    }
                }
            }
        } finally {

            cursor.close();

        }
        return listWithCustomGeofenceTransitions;
    }

    /**
     * Uses the device's local time. Locale.ENGLISH keeps the digits ASCII, and the fixed-width
     * pattern means the text sorts in time order and is readable by SQLite's JulianDay.
     */
    private String currentTimestamp() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
    }

    /**
     * Returns null when the queue is empty. PRIORITY is text, so sorting is by characters, not by
     * number: with priorities "9" and "10", "9" comes first because '9' sorts after '1'. Rows with
     * equal priority come out by ascending Id, oldest first.
     */
    private RawDataRecord readRawData() {
        RawDataRecord rawDataRecord = new RawDataRecord();
        String select_rawdata = "SELECT * FROM RAWDATA ORDER BY PRIORITY DESC , Id LIMIT 1";
        Cursor cursor = mSQL1.rawQuery(select_rawdata, null);
        try {
            if (cursor.getCount() <= 0) {
                return null;
            }

            cursor.moveToFirst();
            rawDataRecord.setCmdStr(cursor.getString(cursor.getColumnIndex("CMDSTR")));
            rawDataRecord.setId(cursor.getString(cursor.getColumnIndex("Id")));
            rawDataRecord.setStatus(cursor.getString(cursor.getColumnIndex("STATUS")));
            return rawDataRecord;

        } catch (Exception e) {
            // Any exception while reading the row is reported through a SendLogData job that waits
            // for a network connection, tagged with the current shift id.
            WorkManager workManager = WorkManager.getInstance();
            OneTimeWorkRequest sendLogDataRequest;
            Data data = new Data.Builder()
                    .putString("Packet", mServerMessageBuilder.buildNetworkMessage("SUNMOBILELOGS", "Selectrawdata_" + e.getMessage()))
                    .putString("ShiftId", mServerMessageBuilder.getShiftId())
                    .build();

            sendLogDataRequest = new OneTimeWorkRequest.Builder(SendLogData.class)
                    .setInputData(data)
                    .setConstraints(new Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build())
                    .build();
            workManager.enqueue(sendLogDataRequest);
            // the record is handed back as far as it was filled
            return rawDataRecord;
        } finally {
            cursor.close();
        }
    }

    /**
     * When the queue is empty the callback gets success true with a null record, which is distinct
     * from a failure.
     */
    public void getRawDataAsync(ResultCallback<RawDataRecord> callback) {
        try {
            new AsyncQueryTask<RawDataRecord>(callback) {
                @Override
                protected RawDataRecord runQuery() {
                    return readRawData();
                }
            }.execute();
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Delivers the planned trip master, or null with success true when the table is empty.
     */
    public void getPlannedTripAsync(ResultCallback<PaymentOrder> callback) {
        try {
            new AsyncQueryTask<PaymentOrder>(callback) {
                @Override
                protected PaymentOrder runQuery() {
                    return readPlannedTripMaster();
                }
            }.execute();
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Reports success even when no row matched, because deleteRawData catches its own failure.
     */
    public void deleteRawDataAsync(final String strID, ResultCallback<Void> callback) {

        try {
            new AsyncQueryTask<Void>(callback) {
                @Override
                protected Void runQuery() {
                    deleteRawData(strID);
                    return null;
                }
            }.execute();
        } catch (Exception e) {
            e.printStackTrace();

        }

    }


    /**
     * strRacJobNo is captured at call time and looked up on the background thread.
     */
    public void getRacTripDetailsAsync(final String strRacJobNo, ResultCallback<TripRecord> callback) {
        try {
            new AsyncQueryTask<TripRecord>(callback) {
                @Override
                protected TripRecord runQuery() {
                    return readRacTripDetails(strRacJobNo);
                }
            }.execute();
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /** Opens the database again (after a close). */
    public void open() {
        // Returns the helper's cached database if it is still open, or opens it again after
        // close().
        mSQL1 = getWritableDatabase();
    }

    /**
     * Clears every rental job row at once. Ids may be reused afterwards, because this table's
     * primary key has no AUTOINCREMENT.
     */
    public void deleteRacTripDetails() {
        mSQL1.execSQL("delete from ractripdetails");
    }


    /**
     * Clears all shift rows. The next saveShiftDetails call then takes its insert path.
     */
    public void deleteShiftDetails() {
        mSQL1.execSQL("delete from shiftdetails");
    }


    /**
     * Runs arbitrary SQL text and returns a two-slot list. Slot 0 holds the result cursor,
     * positioned on its first row, when the query returns rows, and null otherwise. Slot 1 holds a
     * one-column "message" cursor with "Success" or the exception message. Example: a SELECT on an
     * empty table gives [null, "Success"]. The caller owns and closes whichever cursors it gets
     * back.
     */
    public ArrayList<Cursor> runRawQuery(String strQuery) {


        SQLiteDatabase db = getWritableDatabase();

        String[] columns = new String[]{"message"};
        ArrayList<Cursor> alc = new ArrayList<Cursor>(2);
        MatrixCursor messageCursor = new MatrixCursor(columns);
        alc.add(null);
        alc.add(null);


        try {

            Cursor c = db.rawQuery(strQuery, null);

            messageCursor.addRow(new Object[]{"Success"});
            alc.set(1, messageCursor);

            if (c != null && c.getCount() > 0) {
                alc.set(0, c);
                c.moveToFirst();
            } else if (c != null) {
                // A query with no rows has its cursor closed here, because slot 0 stays null and
                // the cursor would otherwise be unreachable.
                c.close();
            }
            return alc;
        } catch (SQLException sqlEx) {
            Log.d("printing exception", sqlEx.getMessage());

            messageCursor.addRow(new Object[]{"" + sqlEx.getMessage()});
            alc.set(1, messageCursor);
        } catch (Exception ex) {
            Log.d("printing exception", ex.getMessage());

            messageCursor.addRow(new Object[]{"" + ex.getMessage()});
            alc.set(1, messageCursor);
        }

        return alc;

    }

    /**
     * Counts rows across all trips, not just the current one.
     */
    public long countEmsTripDetails() {
        return DatabaseUtils.queryNumEntries(this.getReadableDatabase(), "emstripdetails");
    }

    /**
     * Inserts the employee row only when none exists for this TRIPCODE (token) and EMPID (id)
     * pair. An existing row is left untouched. The getter-to-column pairing is the same one
     * readEmsTripDetails uses in reverse.
     */
    public void insertEmsTripDetailIfAbsent(OrderRecord data) {
        String select_emstripdetails = "SELECT * FROM emstripdetails WHERE TRIPCODE=? AND EMPID=?";
        Cursor cursor = mSQL1.rawQuery(select_emstripdetails, new String[]{String.valueOf(data.getToken()), String.valueOf(data.getId())});
        try {

            if (cursor.getCount() == 0) {
                ContentValues initialValues = new ContentValues();
                initialValues.put("EMPID", data.getId());
                initialValues.put("TRIPCODE", data.getToken());
                initialValues.put("NAME", data.getName());
                initialValues.put("ADDRESS", data.getPhone());
                initialValues.put("PROGRAM", data.getEmail());
                initialValues.put("LAT", data.getAddress());
                initialValues.put("LON", data.getCity());
                initialValues.put("GENDER", data.getState());
                initialValues.put("SEQUENCENO", data.getZip());
                initialValues.put("STATUS", data.getCountry());
                initialValues.put("PICKUPTIME", data.getDate());
                initialValues.put("MOBILENO", data.getAmount());
                initialValues.put("EMPCODE", data.getStatus());
                // Semicolons are removed from the notes before they are stored as DEVICETOKEN. If
                // getNotes returns null, the resulting NullPointerException is caught below and no
                // row is inserted.
                initialValues.put("DEVICETOKEN", data.getNotes().replace(";", ""));
                initialValues.put("LOGINOTP", data.getRef1());
                initialValues.put("LOGOUTOTP", data.getRef2());

                mSQL1.insertOrThrow("emstripdetails", null, initialValues);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        cursor.close();
    }

    /**
     * Unlike most of the other wrappers, this one does not catch exceptions thrown while starting
     * the task.
     */
    public void getShiftDetailsAsync(ResultCallback<ShiftBean> callback) {
        new AsyncQueryTask<ShiftBean>(callback) {
            @Override
            protected ShiftBean runQuery() {
                return readShiftDetails();
            }
        }.execute();
    }

    public void insertEmsTripDetailAsync(final OrderRecord data, ResultCallback<Void> callback) {
        try {
            new AsyncQueryTask<Void>(callback) {
                @Override
                protected Void runQuery() {
                    // Runs the insert-if-absent path. Because that method swallows its own errors,
                    // the callback reports success whether or not a row was added.
                    insertEmsTripDetailIfAbsent(data);
                    return null;
                }
            }.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * strKeyName is used as the column name. An unknown column makes update throw, and the
     * exception is printed. Every row with this EMPID is changed, across all trips.
     */
    public void updateEmsTripDetailField(String strKeyName, String strValue, String strEmpId) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues initialValues = new ContentValues();
            initialValues.put(strKeyName, strValue);
            db.update("emstripdetails", initialValues, "EMPID = ?", new String[]{strEmpId});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void updateEmpStatusAsync(final String strEmpID, final String strTripEndOtp, final String strStatus, ResultCallback<Void> callback) {
        try {
            new AsyncQueryTask<Void>(callback) {
                @Override
                protected Void runQuery() {
                    // The worker swallows its exceptions, so the callback's success flag is always
                    // true here.
                    updateEmpStatus(strEmpID, strTripEndOtp, strStatus);
                    return null;
                }
            }.execute();
        } catch (Exception e) {
            e.printStackTrace();

        }
    }


    // inserts the employee row unless it is present and reports the outcome as text
    public String insertEmsTripDetailReport(OrderRecord data) {
        // Example results for id "E1" and token "T9": "success:E1_T9" after an insert,
        // "alreadyexistE1_T9" when the pair is present, and "databaserror:" followed by the
        // message and "E1_T9" when the insert or a getter throws. Each path closes the cursor
        // exactly once.
        String select_emstripdetails = "SELECT * FROM emstripdetails WHERE TRIPCODE=? AND EMPID=?";
        Cursor cursor = mSQL1.rawQuery(select_emstripdetails, new String[]{String.valueOf(data.getToken()), String.valueOf(data.getId())});
        try {
            if (cursor.getCount() == 0) {
                ContentValues initialValues = new ContentValues();
                initialValues.put("EMPID", data.getId());
                initialValues.put("TRIPCODE", data.getToken());
                initialValues.put("NAME", data.getName());
                initialValues.put("ADDRESS", data.getPhone());
                initialValues.put("PROGRAM", data.getEmail());
                initialValues.put("LAT", data.getAddress());
                initialValues.put("LON", data.getCity());
                initialValues.put("GENDER", data.getState());
                initialValues.put("SEQUENCENO", data.getZip());
                initialValues.put("STATUS", data.getCountry());
                initialValues.put("PICKUPTIME", data.getDate());
                initialValues.put("MOBILENO", data.getAmount());
                initialValues.put("EMPCODE", data.getStatus());
                initialValues.put("DEVICETOKEN", data.getNotes().replace(";", ""));
                initialValues.put("LOGINOTP", data.getRef1());
                initialValues.put("LOGOUTOTP", data.getRef2());
                mSQL1.insertOrThrow("emstripdetails", null, initialValues);
            } else {
                cursor.close();
                return "alreadyexist" + data.getId() + "_" + data.getToken();
            }

        } catch (Exception e) {
            e.printStackTrace();
            cursor.close();
            return "databaserror:" + e.getMessage() + data.getId() + "_" + data.getToken();
        }
        cursor.close();
        return "success:" + data.getId() + "_" + data.getToken();
    }

    /**
     * The assignment is built as text, so the values of strJobNo and strValue become SQL
     * expressions; they may be literals or column names. Example: "120" and "100" set the column
     * to 20. The row is matched by strTripId, which is bound as a parameter. The string passed to
     * logSqlStatement is for the log only and is never executed.
     */
    public void subtractRacField(final String strKeyName, final String strValue, final String strJobNo, final String strTripId) {
        String[] strArgs = {strTripId};
        String str = "UPDATE ractripdetails SET " + strKeyName + " = " + strJobNo + "-" + strValue + " WHERE RACJOBNO = " + strTripId;
        logSqlStatement(str);
        if (mSQL1 != null) {
            mSQL1.execSQL("UPDATE ractripdetails SET " + strKeyName + " = " + strJobNo + " - " + strValue + " WHERE RACJOBNO = ?", strArgs);
        }
    }

    public void saveEmsTripMasterAsync(final PaymentRequest data, ResultCallback<Void> callback) {
        try {
            new AsyncQueryTask<Void>(callback) {
                @Override
                protected Void runQuery() {
                    // Shares the same serial background queue as the other wrappers, so a read
                    // submitted after this save sees its result.
                    saveEmsTripMaster(data);
                    return null;
                }
            }.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Upsert of the single trip-master row. The mapping mirrors readEmsTripMaster, and
     * insertOrThrow failures are caught and printed.
     */
    public void saveEmsTripMaster(PaymentRequest emsTripMasterData) {
        String select_shiftdetails = "SELECT * FROM emstripmaster ORDER BY id LIMIT 1";
        Cursor cursor = mSQL1.rawQuery(select_shiftdetails, null);
        try {

            ContentValues initialValues = new ContentValues();
            initialValues.put("TRIPCODE", emsTripMasterData.getAccountId());
            initialValues.put("EMSSHIFTTYPE", emsTripMasterData.getClientId());
            initialValues.put("EMSSHIFTTIME", emsTripMasterData.getBankId());
            initialValues.put("TRIPSTARTTIME", emsTripMasterData.getReference());
            initialValues.put("TRIPENDTIME", emsTripMasterData.getFee());
            initialValues.put("TRIPSTARTKM", emsTripMasterData.getReturnUrl());
            initialValues.put("TRIPENDKM", emsTripMasterData.getTax());
            initialValues.put("STARTLATITUDE", emsTripMasterData.getAmount());
            initialValues.put("STARTLONGITUDE", emsTripMasterData.getTotal());
            initialValues.put("ENDLATITUDE", emsTripMasterData.getCredit());
            initialValues.put("ENDLONGITUDE", emsTripMasterData.getDebit());
            initialValues.put("FIRSTPICKUPLAT", emsTripMasterData.getAdjustment());
            initialValues.put("FIRSTPICKUPLON", emsTripMasterData.getRounding());
            initialValues.put("NOSHOW", emsTripMasterData.getBalance());
            initialValues.put("LOGIN", emsTripMasterData.getDiscount());
            initialValues.put("LOGOUT", emsTripMasterData.getSurcharge());
            initialValues.put("CANCEL", emsTripMasterData.getDeposit());
            initialValues.put("JOBKM", emsTripMasterData.getRefund());
            initialValues.put("FIRSTPICKUPAUTO", emsTripMasterData.getChargeback());

            if (cursor.getCount() > 0) {
                // The table holds the one trip under way (it is inserted only when empty), so its row
                // takes the new trip's values whatever trip code it held.
                mSQL1.update("emstripmaster", initialValues, null, null);
            } else {
                mSQL1.insertOrThrow("emstripmaster", null, initialValues);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        cursor.close();
    }

    /**
     * strStartTime and strEndTime are written into the SQL text, so pass column names such as
     * RACTRIPSTARTTIME or quoted literals. The difference in days is converted to minutes and
     * truncated by the integer cast. Example: 0.0625 days times 24 times 60 gives 90. If either
     * side is text JulianDay cannot parse, the result is NULL and the column is set to NULL.
     */
    public void updateRacDurationMinutes(final String columnName, String strStartTime, String strEndTime, final String strJobNo) {
        String[] TripJobNo = {strJobNo};

        String str = "UPDATE ractripdetails SET " + columnName + "=Cast((JulianDay(" + strEndTime + ") - JulianDay(" + strStartTime + ")) * 24 * 60 As Integer) WHERE RACJOBNO = ?";
        logSqlStatement(str);
        mSQL1.execSQL(str, TripJobNo);
    }

    public void setRacFieldRaw(final String strKeyName, final String strValue, final String strJobNo) {
        // The value and the job number are both bound as parameters. Only the column name
        // strKeyName is written into the SQL text.
        String[] args = {strValue, strJobNo};
        if (mSQL1 != null) {
            mSQL1.execSQL("UPDATE ractripdetails SET " + strKeyName + " =  + ? WHERE RACJOBNO = ?", args);
        }
    }

    public void insertRawDataAsync(final String strCmdStr, final String strPriorityStatus, ResultCallback<Void> callback) {
        try {
            new AsyncQueryTask<Void>(callback) {
                @Override
                protected Void runQuery() {
                    // Failures inside insertRawData are logged through WorkManager rather than
                    // thrown, so the callback sees success.
                    insertRawData(strCmdStr, strPriorityStatus);
                    return null;
                }
            }.execute();
        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    /**
     * Adds strValue to the column's current value using SQLite arithmetic. Example: the stored
     * text "3" plus "2" gives 5, which the TEXT column stores as "5". Non-numeric text counts as
     * 0, and a NULL column stays NULL. Only the row with the matching SHIFTID changes.
     */
    public void addShiftCounter(final String strKeyName, final String strValue, final String strShiftId) {
        String[] args = {strValue, strShiftId};
        mSQL1.execSQL("UPDATE shiftdetails SET " + strKeyName + " = " + strKeyName + " + ? WHERE SHIFTID = ?", args);
    }


    /**
     * Upsert for the planned master. It writes SEATINGCAPACITY and SPECIALNEED as well, which is
     * the main difference from saveEmsTripMaster.
     */
    public void savePlannedTripMaster(PaymentOrder emsTripMasterData) {
        String select_shiftdetails = "SELECT * FROM plannedemstripmaster ORDER BY id LIMIT 1";
        Cursor cursor = mSQL1.rawQuery(select_shiftdetails, null);
        try {
            ContentValues initialValues = new ContentValues();
            initialValues.put("TRIPCODE", emsTripMasterData.getAccountId());
            initialValues.put("EMSSHIFTTYPE", emsTripMasterData.getClientId());
            initialValues.put("EMSSHIFTTIME", emsTripMasterData.getBankId());
            initialValues.put("TRIPSTARTTIME", emsTripMasterData.getReference());
            initialValues.put("TRIPENDTIME", emsTripMasterData.getFee());
            initialValues.put("TRIPSTARTKM", emsTripMasterData.getReturnUrl());
            initialValues.put("TRIPENDKM", emsTripMasterData.getTax());
            initialValues.put("STARTLATITUDE", emsTripMasterData.getAmount());
            initialValues.put("STARTLONGITUDE", emsTripMasterData.getTotal());
            initialValues.put("ENDLATITUDE", emsTripMasterData.getCredit());
            initialValues.put("ENDLONGITUDE", emsTripMasterData.getDebit());
            initialValues.put("FIRSTPICKUPLAT", emsTripMasterData.getAdjustment());
            initialValues.put("FIRSTPICKUPLON", emsTripMasterData.getRounding());
            initialValues.put("NOSHOW", emsTripMasterData.getBalance());
            initialValues.put("LOGIN", emsTripMasterData.getDiscount());
            initialValues.put("LOGOUT", emsTripMasterData.getSurcharge());
            initialValues.put("CANCEL", emsTripMasterData.getDeposit());
            initialValues.put("JOBKM", emsTripMasterData.getRefund());
            initialValues.put("FIRSTPICKUPAUTO", emsTripMasterData.getChargeback());
            initialValues.put("SEATINGCAPACITY", emsTripMasterData.getToken());
            initialValues.put("SPECIALNEED", emsTripMasterData.getNonce());

            // The update has no WHERE clause, so when a row exists it is overwritten with the new
            // values whatever trip code it held.
            if (cursor.getCount() > 0) {
                mSQL1.update("plannedemstripmaster", initialValues, null, null);
            } else {
                mSQL1.insertOrThrow("plannedemstripmaster", null, initialValues);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        cursor.close();
    }


    public void savePlannedTripMasterAsync(final PaymentOrder data, ResultCallback<Void> callback) {
        try {
            new AsyncQueryTask<Void>(callback) {
                @Override
                protected Void runQuery() {
                    savePlannedTripMaster(data);
                    return null;
                }
            }.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This wrapper does not catch exceptions from starting the task; saveRacTripDetails handles
     * its own errors inside the task.
     */
    public void saveRacTripDetailsAsync(final TripRecord racTripData, ResultCallback<Void> callback) {
        new AsyncQueryTask<Void>(callback) {
            @Override
            protected Void runQuery() {
                saveRacTripDetails(racTripData);
                return null;
            }
        }.execute();
    }


    /**
     * Changes only the emstripmaster row whose TRIPCODE matches. When the code does not match, no
     * row is changed and no error is raised.
     */
    public void updateEmsTripMasterField(String strKeyName, String strValue, String strTripCode) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues initialValues = new ContentValues();
            initialValues.put(strKeyName, strValue);
            db.update("emstripmaster", initialValues, "TRIPCODE = ?", new String[]{strTripCode});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The insert path runs only when the table is empty. When a row exists, the update targets
     * data's SHIFTID, so a different id matches no row and nothing is stored.
     */
    public void saveShiftDetails(ShiftBean data) {

        String select_shiftdetails = "SELECT * FROM shiftdetails ORDER BY id LIMIT 1";
        Cursor cursor = mSQL1.rawQuery(select_shiftdetails, null);
        try {

            ContentValues initialValues = new ContentValues();
            initialValues.put("SHIFTID", data.getShiftId());
            initialValues.put("SHIFTSTARTKM", data.getShiftStartKm());
            initialValues.put("SHIFTSTARTTIME", data.getShiftStartTime());
            initialValues.put("EMSJOBCOUNT", data.getEmsJobCount());
            initialValues.put("RACJOBCOUNT", data.getRacJobCount());
            initialValues.put("TAXIJOBCOUNT", data.getTaxiJobCount());
            initialValues.put("EMSJOBKM", data.getEmsJobKm());
            initialValues.put("RACJOBTKM", data.getRacJobKm());
            initialValues.put("TAXIJOBKM", data.getTaxiJobKm());
            initialValues.put("EMSDURATION", data.getEmsDuration());
            initialValues.put("RACDURATION", data.getRacDuration());
            initialValues.put("TAXIDURATION", data.getTaxiDuration());
            initialValues.put("EMSREJECTCOUNT", data.getEmsRejectCount());
            initialValues.put("RACREJECTCOUNT", data.getRacRejectCount());

            // Example: with an empty table, saving shift "S1" inserts it; saving "S1" again
            // updates that row.
            if (cursor.getCount() > 0) {
                mSQL1.update("shiftdetails", initialValues, "SHIFTID = ?", new String[]{String.valueOf(data.getShiftId())});
            } else {
                mSQL1.insertOrThrow("shiftdetails", null, initialValues);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        cursor.close();
    }

    public void saveShiftDetailsAsync(final ShiftBean data, ResultCallback<Void> callback) {
        new AsyncQueryTask<Void>(callback) {
            @Override
            protected Void runQuery() {
                saveShiftDetails(data);
                return null;
            }
        }.execute();
    }


    /**
     * Base class for every Async wrapper. runQuery runs on a background thread, and onPostExecute
     * passes the outcome to the callback on the main thread. AsyncTask.execute uses a single
     * serial executor, so the tasks started by these wrappers run one at a time, in the order they
     * were started.
     */
    private static abstract class AsyncQueryTask<T> extends AsyncTask<Void, Void, T> {
        private ResultCallback<T> callback;
        /**
         * Set on the background thread and read in onPostExecute. AsyncTask guarantees the first
         * step finishes before the second runs, so the value is visible there.
         */
        private RuntimeException error;

        private AsyncQueryTask(ResultCallback<T> callback) {
            this.callback = callback;
        }

        @Override
        protected T doInBackground(Void... params) {
            try {
                // Only RuntimeException is caught, and it becomes a null result with success
                // false. Errors propagate and end the task without calling the callback.
                return runQuery();
            } catch (RuntimeException e) {
                this.error = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(T result) {
            callback.onResult(this.error == null, result);
        }

        protected abstract T runQuery();
    }

    /**
     * Logs at error level under a fixed tag, so statements show up even when the log is filtered
     * to errors only.
     */
    void logSqlStatement(String stmt) {

        String logmsg = "SQL QUERY STMT";
        Log.e(logmsg, stmt);

    }

    /**
     * Returns an empty list, never null, when the trip has no employee rows. The list is ordered
     * by SEQUENCENO as text, and each row is mapped back through the setters that mirror
     * insertEmsTripDetailIfAbsent.
     */
    public List<OrderRecord> readEmsTripDetails(String strTripCode) {
        List<OrderRecord> emsTripDetails = new ArrayList<OrderRecord>();

        String select_emstripdetails = "SELECT * FROM emstripdetails WHERE TRIPCODE=? ORDER BY SEQUENCENO";
        Cursor cursor = mSQL1.rawQuery(select_emstripdetails, new String[]{String.valueOf(strTripCode)});
        try {

            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    while (cursor.isAfterLast() == false) {
                        OrderRecord data = new OrderRecord();

                        data.setToken(cursor.getString(cursor.getColumnIndex("TRIPCODE")));
                        data.setId(cursor.getString(cursor.getColumnIndex("EMPID")));
                        data.setName(cursor.getString(cursor.getColumnIndex("NAME")));
                        data.setPhone(cursor.getString(cursor.getColumnIndex("ADDRESS")));
                        data.setEmail(cursor.getString(cursor.getColumnIndex("PROGRAM")));
                        data.setAddress(cursor.getString(cursor.getColumnIndex("LAT")));
                        data.setCity(cursor.getString(cursor.getColumnIndex("LON")));
                        data.setState(cursor.getString(cursor.getColumnIndex("GENDER")));
                        data.setZip(cursor.getString(cursor.getColumnIndex("SEQUENCENO")));
                        data.setCountry(cursor.getString(cursor.getColumnIndex("STATUS")));
                        data.setDate(cursor.getString(cursor.getColumnIndex("PICKUPTIME")));
                        data.setAmount(cursor.getString(cursor.getColumnIndex("MOBILENO")));
                        data.setStatus(cursor.getString(cursor.getColumnIndex("EMPCODE")));
                        data.setNotes(cursor.getString(cursor.getColumnIndex("DEVICETOKEN")));
                        data.setRef1(cursor.getString(cursor.getColumnIndex("LOGINOTP")));
                        data.setRef2(cursor.getString(cursor.getColumnIndex("LOGOUTOTP")));

                        emsTripDetails.add(data);

                        cursor.moveToNext();
                    }
                }
            }
        } finally {
            cursor.close();
        }

        return emsTripDetails;
    }

    /**
     * The trip code comes from mServerMessageBuilder at call time. Unlike the keys in
     * buildGeofences, the GeofenceData id is the bare EMPID with no suffix, and its fourth
     * argument is "0". Returns null when the employee is not on the current trip.
     */
    public GeofenceData readGeofenceForEmp(String strEmpId) {
        GeofenceData emsTripDetails;

        String select_emstripdetails = "SELECT * FROM emstripdetails WHERE TRIPCODE=?" + " AND EMPID=?"
                + " ORDER BY SEQUENCENO";
        Cursor cursor = mSQL1.rawQuery(select_emstripdetails, new String[]{String.valueOf(mServerMessageBuilder.getTripId()), String.valueOf(strEmpId)});
        try {
            if (cursor.getCount() <= 0) {
                return null;
            }
            cursor.moveToFirst();


            emsTripDetails = new GeofenceData(cursor.getString(cursor.getColumnIndex("EMPID")), cursor.getString(cursor.getColumnIndex("LAT")), cursor.getString(cursor.getColumnIndex("LON")), "0");
        } finally {
            cursor.close();
        }

        return emsTripDetails;
    }

    /**
     * Delivers an empty list rather than null when nothing matches, so the result only needs a
     * null check on failure.
     */
    public void readEmsTripDetailsAsync(final String strTripCode, ResultCallback<List<OrderRecord>> callback) {
        try {
            new AsyncQueryTask<List<OrderRecord>>(callback) {
                @Override
                protected List<OrderRecord> runQuery() {
                    return readEmsTripDetails(strTripCode);
                }
            }.execute();
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Delivers null with success true when emstripmaster has no row.
     */
    public void readEmsTripMasterAsync(ResultCallback<PaymentRequest> callback) {
        try {
            new AsyncQueryTask<PaymentRequest>(callback) {
                @Override
                protected PaymentRequest runQuery() {
                    return readEmsTripMaster();
                }
            }.execute();
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Creates all seven tables. Every column apart from Id is TEXT, so numbers are compared as
     * text unless SQL arithmetic converts them. emstripdetails and RAWDATA use AUTOINCREMENT, so
     * their ids are never reused after deletes; the other tables may reuse ids. Errors are printed
     * and swallowed.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS shiftdetails(Id INTEGER PRIMARY KEY,SHIFTID TEXT,SHIFTSTARTKM TEXT,SHIFTSTARTTIME TEXT,EMSJOBCOUNT TEXT,RACJOBCOUNT TEXT,TAXIJOBCOUNT TEXT,EMSJOBKM TEXT,RACJOBTKM TEXT,TAXIJOBKM TEXT,EMSDURATION TEXT,RACDURATION TEXT,TAXIDURATION TEXT,EMSREJECTCOUNT TEXT,RACREJECTCOUNT TEXT)");
            db.execSQL("CREATE TABLE IF NOT EXISTS emstripdetails(Id INTEGER PRIMARY KEY AUTOINCREMENT,EMPID TEXT,TRIPCODE TEXT,NAME TEXT,ADDRESS TEXT,PROGRAM TEXT,LAT TEXT,LON TEXT,GENDER TEXT,SEQUENCENO TEXT,STATUS TEXT,PICKUPTIME TEXT,MOBILENO TEXT,EMPCODE TEXT,DEVICETOKEN TEXT,LOGINOTP TEXT,LOGOUTOTP TEXT)");
            db.execSQL("CREATE TABLE IF NOT EXISTS emstripmaster(Id INTEGER PRIMARY KEY,TRIPCODE TEXT,EMSSHIFTTYPE TEXT,EMSSHIFTTIME TEXT,TRIPSTARTTIME TEXT,TRIPENDTIME TEXT,TRIPSTARTKM TEXT,TRIPENDKM TEXT,STARTLATITUDE TEXT,STARTLONGITUDE TEXT,ENDLATITUDE TEXT,ENDLONGITUDE TEXT,FIRSTPICKUPLAT TEXT,FIRSTPICKUPLON TEXT,NOSHOW TEXT,LOGIN TEXT,LOGOUT TEXT,CANCEL TEXT,JOBKM TEXT,FIRSTPICKUPAUTO TEXT)");
            db.execSQL("CREATE TABLE IF NOT EXISTS plannedemstripmaster(Id INTEGER PRIMARY KEY,TRIPCODE TEXT,EMSSHIFTTYPE TEXT,EMSSHIFTTIME TEXT,TRIPSTARTTIME TEXT,TRIPENDTIME TEXT,TRIPSTARTKM TEXT,TRIPENDKM TEXT,STARTLATITUDE TEXT,STARTLONGITUDE TEXT,ENDLATITUDE TEXT,ENDLONGITUDE TEXT,FIRSTPICKUPLAT TEXT,FIRSTPICKUPLON TEXT,NOSHOW TEXT,LOGIN TEXT,LOGOUT TEXT,CANCEL TEXT,JOBKM TEXT,FIRSTPICKUPAUTO TEXT,SEATINGCAPACITY TEXT,SPECIALNEED TEXT)");
            db.execSQL("CREATE TABLE IF NOT EXISTS pollingdata(Id INTEGER PRIMARY KEY,Latitude TEXT,Longitude TEXT,Speed TEXT,TrackTime TEXT,Direction TEXT,Gpsvalid TEXT,DeviceStatus TEXT,BatteryLevel TEXT,GpsOdometer TEXT,LOCATIONPROVIDER TEXT,Accuracy TEXT,BatteryConnected TEXT,MinUpdateTime TEXT,SHIFTID TEXT,FirmwareVersion TEXT,UnitNo TEXT)");
            db.execSQL("CREATE TABLE IF NOT EXISTS RAWDATA(Id INTEGER PRIMARY KEY AUTOINCREMENT,CMDSTR TEXT,DATETIME TEXT,STATUS TEXT,PRIORITY TEXT)");
            db.execSQL("CREATE TABLE IF NOT EXISTS ractripdetails(Id INTEGER PRIMARY KEY,RACJOBNO TEXT,RACTRIPTYPE TEXT,RACCUSTOMERNAME TEXT,RACPICKUPTIME TEXT,RACPICKUPLOCATION TEXT,RACDROPLOCATION TEXT,RACPICKUPLATLON TEXT,RACDROPLATLON TEXT,RACCUSTOMERMOBILE TEXT,RACFAREPARAMS TEXT,RACBILLINGTYPE TEXT,RACGARAGELATLON TEXT,RACATOBTYPE TEXT,RACATOBVALUE TEXT,RACBTOCTYPE TEXT,RACBTOCVALUE TEXT,RACCTODTYPE TEXT,RACCTODVALUE TEXT,RACSERVERMESSAGE TEXT,RACTRIPSTARTTIME TEXT,RACTRIPENDTIME TEXT,RACTRIPSTARTODOMETER TEXT,RACTRIPENDODOMETER TEXT,RACAVALUE TEXT,RACBVALUE TEXT,RACCVALUE TEXT,RACDVALUE TEXT,RACADURATION TEXT,RACBDURATION TEXT,RACCDURATION TEXT,RACDDURATION TEXT,RACALATLON TEXT,RACBLATLON TEXT,RACCLATLON TEXT,RACDLATLON TEXT,RACATOBDURATION TEXT,RACBTOCDURATION TEXT,RACCTODDURATION TEXT,RACATOBGOOGLE TEXT,RACBTOCGOOGLE TEXT,RACCTODGOOGLE TEXT)");
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Runs when the stored version is higher than 1. It drops every table, discarding all rows,
     * and recreates the schema through onCreate.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        try {
            db.execSQL("DROP TABLE IF EXISTS shiftdetails");
            db.execSQL("DROP TABLE IF EXISTS emstripdetails");
            db.execSQL("DROP TABLE IF EXISTS emstripmaster");
            db.execSQL("DROP TABLE IF EXISTS plannedemstripmaster");
            db.execSQL("DROP TABLE IF EXISTS pollingdata");
            db.execSQL("DROP TABLE IF EXISTS RAWDATA");
            db.execSQL("DROP TABLE IF EXISTS ractripdetails");
            onCreate(db);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Same drop-and-recreate as onDowngrade, for a stored version lower than the one passed to the
     * constructor, so an upgrade keeps no data.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        try {
            db.execSQL("DROP TABLE IF EXISTS shiftdetails");
            db.execSQL("DROP TABLE IF EXISTS emstripdetails");
            db.execSQL("DROP TABLE IF EXISTS emstripmaster");
            db.execSQL("DROP TABLE IF EXISTS plannedemstripmaster");
            db.execSQL("DROP TABLE IF EXISTS pollingdata");
            db.execSQL("DROP TABLE IF EXISTS RAWDATA");
            db.execSQL("DROP TABLE IF EXISTS ractripdetails");
            onCreate(db);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Checks across all trips, not only the current one, and closes the cursor before returning.
     */
    public boolean hasEmsTripDetailsForEmp(String strEmpId) {
        String selectQuery = "select * from emstripdetails where EMPID = ?";
        Cursor cursor = mSQL1.rawQuery(selectQuery, new String[]{String.valueOf(strEmpId)});
        boolean exists = cursor.getCount() > 0;
        cursor.close();
        return exists;
    }

    /**
     * Removes every employee row of the given trip. The trip code is bound as a parameter.
     */
    public void deleteEmsTripDetailsByTrip(String strTripId) {
        String stmt = "delete from emstripdetails where TRIPCODE=?";

        mSQL1.execSQL(stmt, new Object[]{String.valueOf(strTripId)});
    }

    /**
     * The trip code is read from mServerMessageBuilder when the task runs on the background
     * thread, not when this method is called.
     */
    public void buildGeofencesAsync(final String[] tripDetailsList, ResultCallback<HashMap<String, GeofenceData>> callback) {
        try {
            new AsyncQueryTask<HashMap<String, GeofenceData>>(callback) {
                @Override
                protected HashMap<String, GeofenceData> runQuery() {
                    return buildGeofences(mServerMessageBuilder.getTripId(), tripDetailsList);
                }
            }.execute();
        } catch (Exception e) {
            e.printStackTrace();

        }


    }

    /**
     * Clears the current trip master, so the next saveEmsTripMaster inserts instead of updating.
     */
    public void deleteEmsTripMaster() {
        try {
            mSQL1.execSQL("delete from emstripmaster");
        } catch (Exception e) {
            e.printStackTrace();

        }

    }


    /**
     * Joins the trip's EMPIDs in SEQUENCENO text order, each followed by "~". Example: E1 and E2
     * give "E1~E2~", and a trip with no rows gives "".
     */
    public String buildEmpIdList(String strTripCode) {
        StringBuilder temp = new StringBuilder();

        String select_emstripdetails = "SELECT * FROM emstripdetails WHERE TRIPCODE=? ORDER BY SEQUENCENO";
        Cursor cursor = mSQL1.rawQuery(select_emstripdetails, new String[]{String.valueOf(strTripCode)});
        try {

            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    while (cursor.isAfterLast() == false) {
                        temp.append(cursor.getString(cursor.getColumnIndex("EMPID")));
                        temp.append("~");
                        cursor.moveToNext();
                    }
                }
            }
        } finally {
            cursor.close();
        }

        return temp.toString();
    }


    /**
     * Clears the planned trip master, so readPlannedTripMaster returns null until the next
     * savePlannedTripMaster.
     */
    public void deletePlannedTripMaster() {
        mSQL1.execSQL("delete from plannedemstripmaster");
    }


}
