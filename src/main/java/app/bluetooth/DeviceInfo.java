/*
 * Holds one peer entry and converts it to and from a colon-separated record of address, port,
 * name, rank and note, such as "host:0:Phone:-1:Paired". parseRecord fills the fields from such a
 * record. parse also keeps the raw entry and copies the rank and name into clientType and
 * backupFolder.
 */
package app.bluetooth;

import com.evvinia.lib.utility.StringUtil;

public class DeviceInfo {
    public String address = "";
    public String port = "";
    public String name = "";
    public int rank = -1;
    public String note = "";
    public String rawEntry = "";
    public int clientType = -1;
    public String backupFolder = "";

    /**
     * Any value that cannot be parsed, including null or "", yields the given default.
     */
    private int parseIntOrDefault(String value, int unset) {
        try {
            return Integer.parseInt(value);
        } catch (Exception Debug) {
            return unset;
        }
    }

    public String getDisplayName() {
        String value = name;
        if (value == null || value.length() == 0)
            value = address;
        // Falls back to the address when the name is null or empty; the result is trimmed.
        return value.trim();
    }

    public String getLabel() {
        String value = name;
        if (value.length() == 0)
            value = address;
        // With name "Phone" and note "Paired" the label is "Phone (Paired)"; with no name and no
        // note it is just the address.
        if (note != null && note.length() > 0)
            return value + " (" + note + ")";
        return value;
    }

    @Override
    public String toString() {
        return getLabel();
    }

    public String toRecord() {
        return address + ":" + port + ":" + name + ":" + rank + ":" + note;
    }

    public String toShortRecord() {
        return address + ":" + port + ":" + name;
    }

    public void parseRecord(String record) {
        // Clearing first means fields missing from a short record keep their defaults: "host:0"
        // leaves name "" and rank -1. rawEntry, clientType and backupFolder are not touched here.
        this.reset();
        if (record == null)
            record = "";

        String values[] = StringUtil.splitArray(record, ":");
        address = values[0];
        if (values.length >= 2) port = values[1];
        parseIntOrDefault(port, 0);
        if (values.length >= 3) name = values[2];
        // A rank that is not numeric becomes -1.
        if (values.length >= 4) rank = parseIntOrDefault(values[3], -1);
        if (values.length >= 5) note = values[4];
    }

    public void reset() {
        address = "";
        port = "";
        name = "";
        rank = -1;
        note = "";
    }

    /**
     * Like parseRecord, but also keeps the record as given ("" for null), the rank as the peer's
     * client type and the name as the peer's backup folder.
     */
    public void parse(String record) {
        parseRecord(record);
        rawEntry = (record == null) ? "" : record;
        clientType = rank;
        backupFolder = name;
    }

    public String getAddress() {
        return address + ":" + port;
    }

    public void setAddress(String value) {
        parse(value);
    }

    public String getName() {
        return getDisplayName();
    }

    public String getStatus() {
        return getLabel();
    }

}
