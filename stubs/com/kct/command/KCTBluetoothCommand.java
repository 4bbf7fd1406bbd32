// Stand-in for the band vendor's SDK (the band is a device): the parser that turns the band's
// bytes into IReceiveListener.onReceive calls. The stand-in defines its own byte format, the
// frame below, which both directions use: the command packers of BLEBluetoothManager write it,
// and a test playing the band builds its replies with frame(...).
//
// Frame (big-endian, as java.io.DataOutputStream writes it):
//   int requestCode, boolean isOK, int count, then count values, each a tag byte and its payload:
//   'N' null | 'Z' boolean | 'I' int (also for byte and short) | 'J' long | 'F' float | 'D' double
//   'S' String (writeUTF) | 'B' byte[] (int length, bytes) | 'A' int[] (int length, ints)
//   'L' ArrayList (int size, values) | 'M' HashMap (int size, then writeUTF key and value each)
// Decoding gives Integer, Long, Float, Double, Boolean, String, byte[], int[], ArrayList and
// HashMap, the types the callers cast to. Bytes that are not a whole frame give no call.
package com.kct.command;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KCTBluetoothCommand {
    private static final String TAG = "KCTBluetoothCommand";
    private static final KCTBluetoothCommand INSTANCE = new KCTBluetoothCommand();

    public static KCTBluetoothCommand getInstance() {
        return INSTANCE;
    }

    /** Parses a frame from an MTK band (device type 2). */
    public void d2a_MTK_command(byte[] command, IReceiveListener listener) {
        parse(command, listener);
    }

    /** Parses a frame from a BLE band (device type 1). */
    public void d2a_command_Parse(Context context, byte[] command, IReceiveListener listener) {
        parse(command, listener);
    }

    /** Builds a frame: a band reply (requestCode, isOK, obj...) or a command (id, true, args...). */
    public static byte[] frame(int requestCode, boolean isOK, Object... values) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(requestCode);
            out.writeBoolean(isOK);
            out.writeInt(values.length);
            for (Object value : values) {
                write(out, value);
            }
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void parse(byte[] command, IReceiveListener listener) {
        if (command == null || listener == null) {
            return;
        }
        int requestCode;
        boolean isOK;
        Object[] values;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(command));
            requestCode = in.readInt();
            isOK = in.readBoolean();
            values = new Object[in.readInt()];
            for (int i = 0; i < values.length; i++) {
                values[i] = read(in);
            }
            if (in.available() != 0) {
                throw new IOException("trailing bytes");
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "not a frame: " + e);
            return;
        }
        listener.onReceive(requestCode, isOK, values);
    }

    private static void write(DataOutputStream out, Object value) throws IOException {
        if (value == null) {
            out.writeByte('N');
        } else if (value instanceof Boolean) {
            out.writeByte('Z');
            out.writeBoolean((Boolean) value);
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            out.writeByte('I');
            out.writeInt(((Number) value).intValue());
        } else if (value instanceof Long) {
            out.writeByte('J');
            out.writeLong((Long) value);
        } else if (value instanceof Float) {
            out.writeByte('F');
            out.writeFloat((Float) value);
        } else if (value instanceof Double) {
            out.writeByte('D');
            out.writeDouble((Double) value);
        } else if (value instanceof String) {
            out.writeByte('S');
            out.writeUTF((String) value);
        } else if (value instanceof byte[]) {
            byte[] array = (byte[]) value;
            out.writeByte('B');
            out.writeInt(array.length);
            out.write(array);
        } else if (value instanceof int[]) {
            int[] array = (int[]) value;
            out.writeByte('A');
            out.writeInt(array.length);
            for (int item : array) {
                out.writeInt(item);
            }
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            out.writeByte('L');
            out.writeInt(list.size());
            for (Object item : list) {
                write(out, item);
            }
        } else if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            out.writeByte('M');
            out.writeInt(map.size());
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                out.writeUTF(String.valueOf(entry.getKey()));
                write(out, entry.getValue());
            }
        } else {
            throw new IllegalArgumentException("no frame tag for " + value.getClass());
        }
    }

    private static Object read(DataInputStream in) throws IOException {
        int tag = in.readUnsignedByte();
        switch (tag) {
            case 'N':
                return null;
            case 'Z':
                return in.readBoolean();
            case 'I':
                return in.readInt();
            case 'J':
                return in.readLong();
            case 'F':
                return in.readFloat();
            case 'D':
                return in.readDouble();
            case 'S':
                return in.readUTF();
            case 'B': {
                byte[] array = new byte[in.readInt()];
                in.readFully(array);
                return array;
            }
            case 'A': {
                int[] array = new int[in.readInt()];
                for (int i = 0; i < array.length; i++) {
                    array[i] = in.readInt();
                }
                return array;
            }
            case 'L': {
                int size = in.readInt();
                ArrayList<Object> list = new ArrayList<>();
                for (int i = 0; i < size; i++) {
                    list.add(read(in));
                }
                return list;
            }
            case 'M': {
                int size = in.readInt();
                HashMap<String, Object> map = new HashMap<>();
                for (int i = 0; i < size; i++) {
                    String key = in.readUTF();
                    map.put(key, read(in));
                }
                return map;
            }
            default:
                throw new IOException("unknown tag " + tag);
        }
    }
}
