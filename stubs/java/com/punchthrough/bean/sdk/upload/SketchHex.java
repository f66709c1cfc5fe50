// Replacement for the Bean SDK's SketchHex (not served by the registry): a sketch to program into
// a Bean, made from Intel HEX text.
package com.punchthrough.bean.sdk.upload;

import android.os.Parcel;
import android.os.Parcelable;

import com.punchthrough.bean.sdk.internal.exception.HexParsingException;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.TreeMap;

public abstract class SketchHex implements Parcelable {

    public abstract String sketchName();

    public abstract byte[] bytes();

    /**
     * Parses Intel HEX text; records may stand on their own lines or run together, each starting
     * with ':'. The data records' bytes are joined in address order (with type 02 and 04 records
     * extending the address), reading stops at the end-of-file record, and a malformed record or
     * a bad checksum throws.
     */
    public static SketchHex create(final String sketchName, String hexText) throws HexParsingException {
        String[] records = hexText.trim().split(":", -1);
        if (records.length < 2 || !records[0].trim().isEmpty()) {
            throw new HexParsingException("Intel HEX text must start with ':'");
        }
        TreeMap<Long, byte[]> data = new TreeMap<Long, byte[]>();
        long baseAddress = 0;
        for (int r = 1; r < records.length; r++) {
            byte[] record = parseRecord(records[r].trim(), r);
            int type = record[3] & 0xff;
            byte[] payload = new byte[record[0] & 0xff];
            System.arraycopy(record, 4, payload, 0, payload.length);
            if (type == 0x00) {
                data.put(baseAddress + ((record[1] & 0xff) << 8 | (record[2] & 0xff)), payload);
            } else if (type == 0x01) {
                break;
            } else if (type == 0x02 && payload.length == 2) {
                baseAddress = ((payload[0] & 0xff) << 8 | (payload[1] & 0xff)) * 16L;
            } else if (type == 0x04 && payload.length == 2) {
                baseAddress = ((long) ((payload[0] & 0xff) << 8 | (payload[1] & 0xff))) << 16;
            }
        }
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (Map.Entry<Long, byte[]> entry : data.entrySet()) {
            joined.write(entry.getValue(), 0, entry.getValue().length);
        }
        final byte[] bytes = joined.toByteArray();
        return new SketchHex() {
            @Override
            public String sketchName() {
                return sketchName;
            }

            @Override
            public byte[] bytes() {
                return bytes;
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(sketchName);
                dest.writeByteArray(bytes);
            }
        };
    }

    /** Decodes one record's hex digits and checks its length and checksum. */
    private static byte[] parseRecord(String hex, int number) throws HexParsingException {
        if (hex.length() < 10 || hex.length() % 2 != 0) {
            throw new HexParsingException("Record " + number + " is malformed");
        }
        byte[] record = new byte[hex.length() / 2];
        int sum = 0;
        for (int i = 0; i < record.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new HexParsingException("Record " + number + " has a character that is not hex");
            }
            record[i] = (byte) (high << 4 | low);
            sum += high << 4 | low;
        }
        if (record.length != (record[0] & 0xff) + 5) {
            throw new HexParsingException("Record " + number + " has the wrong length");
        }
        if ((sum & 0xff) != 0) {
            throw new HexParsingException("Record " + number + " has a bad checksum");
        }
        return record;
    }
}
