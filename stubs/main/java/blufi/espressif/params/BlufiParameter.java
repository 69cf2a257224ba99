/*
 * Stand-in for the BluFi client library's parameters, which no registry reachable here serves.
 * Written from this project's callers: the GATT UUIDs of the BluFi service, shared with
 * BlufiConstants.
 */
package blufi.espressif.params;

import com.quatatec.constants.BlufiConstants;

import java.util.UUID;

public class BlufiParameter {
    public static final UUID UUID_SERVICE = BlufiConstants.UUID_SERVICE;
    public static final UUID UUID_WRITE_CHARACTERISTIC = BlufiConstants.UUID_WRITE_CHARACTERISTIC;
    public static final UUID UUID_NOTIFICATION_CHARACTERISTIC = BlufiConstants.UUID_NOTIFICATION_CHARACTERISTIC;
    /** The Client Characteristic Configuration Descriptor that switches notifications on. */
    public static final UUID UUID_NOTIFICATION_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
