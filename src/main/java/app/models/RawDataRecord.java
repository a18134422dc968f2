package app.models;

/** One row of the outbound packet queue (DriveDatabase table RAWDATA). */
public class RawDataRecord {

    private String id;
    private String cmdStr;
    private String status;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** The queued packet, as stored in the CMDSTR column. */
    public String getPayload() {
        return cmdStr;
    }

    public void setCmdStr(String cmdStr) {
        this.cmdStr = cmdStr;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
