/*
 * Stand-in for the BluFi client library, which no registry reachable here serves. Written from
 * this project's callers, it does the client's work over Android's BLE API: it opens GATT to the
 * device, finds the BluFi service and its write and notify characteristics, switches
 * notifications on and reports onGattPrepared. It sends each custom message as writes of at most
 * the package length limit and joins notifications back into whole messages. Every GATT event is
 * also handed on to the callback set with setGattCallback.
 *
 * Framing: each write or notification is one header byte, FRAME_MORE or FRAME_LAST, followed by
 * a part of the message; the part with FRAME_LAST ends the message.
 */
package blufi.espressif;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import blufi.espressif.params.BlufiParameter;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Unlike the library client, this one never negotiates security, so messages go out and come in
 * unencrypted. It also never configures Wi-Fi or reports status, version or scan results to the
 * callback.
 */
public class BlufiClient {
    public static final byte FRAME_LAST = 0;
    public static final byte FRAME_MORE = 1;
    /** The payload of one write at the default ATT MTU of 23. */
    public static final int DEFAULT_PACKAGE_LENGTH_LIMIT = 20;
    public static final int CODE_WRITE_DATA_FAILED = 1;

    private final Context mContext;
    private final BluetoothDevice mDevice;
    private BluetoothGattCallback mUserGattCallback;
    private BlufiCallback mUserBlufiCallback;
    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mWriteChar;
    private int mPackageLengthLimit = DEFAULT_PACKAGE_LENGTH_LIMIT;
    private final LinkedList<byte[]> mWriteQueue = new LinkedList<>();
    private boolean mWriting;
    private final ByteArrayOutputStream mReceived = new ByteArrayOutputStream();

    public BlufiClient(Context context, BluetoothDevice device) {
        mContext = context;
        mDevice = device;
    }

    public void setGattCallback(BluetoothGattCallback callback) {
        mUserGattCallback = callback;
    }

    public void setBlufiCallback(BlufiCallback callback) {
        mUserBlufiCallback = callback;
    }

    public void setPostPackageLengthLimit(int lengthLimit) {
        mPackageLengthLimit = lengthLimit;
    }

    public void connect() {
        mGatt = mDevice.connectGatt(mContext, false, new GattCallback(), BluetoothDevice.TRANSPORT_LE);
    }

    /**
     * Queues the message as writes of at most the package length limit; each write goes out once
     * the one before it has completed.
     */
    public synchronized void postCustomData(byte[] data) {
        // The library also reports each post through onPostCustomDataResult; this stub never calls
        // it.
        mWriteQueue.addAll(frames(data, mPackageLengthLimit));
        writeNext();
    }

    public void requestCloseConnection() {
        if (mGatt != null) {
            mGatt.disconnect();
        }
    }

    /**
     * The BluFi version request; only unreachable code calls it, so it sends nothing here.
     */
    public void requestDeviceVersion() {
    }

    public synchronized void close() {
        mWriteQueue.clear();
        if (mGatt != null) {
            mGatt.close();
            mGatt = null;
        }
    }

    /**
     * Splits one message into frames of at most lengthLimit bytes, header byte included.
     */
    public static List<byte[]> frames(byte[] data, int lengthLimit) {
        // This stub puts one header byte on each frame, unlike the BluFi protocol the library
        // speaks. There, frames start with type, frame control, sequence and length bytes and may
        // end in a checksum.
        List<byte[]> frames = new ArrayList<>();
        int partSize = lengthLimit - 1;
        int offset = 0;
        do {
            int size = Math.min(partSize, data.length - offset);
            byte[] frame = new byte[size + 1];
            frame[0] = offset + size < data.length ? FRAME_MORE : FRAME_LAST;
            System.arraycopy(data, offset, frame, 1, size);
            frames.add(frame);
            offset += size;
        } while (offset < data.length);
        return frames;
    }

    private synchronized void writeNext() {
        if (mWriting || mWriteQueue.isEmpty() || mGatt == null || mWriteChar == null) {
            return;
        }
        mWriting = true;
        mWriteChar.setValue(mWriteQueue.poll());
        mWriteChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        if (!mGatt.writeCharacteristic(mWriteChar)) {
            mWriting = false;
            mWriteQueue.clear();
            if (mUserBlufiCallback != null) {
                mUserBlufiCallback.onError(this, CODE_WRITE_DATA_FAILED);
            }
        }
    }

    private void onNotification(byte[] frame) {
        if (frame == null || frame.length == 0) {
            return;
        }
        mReceived.write(frame, 1, frame.length - 1);
        if (frame[0] == FRAME_LAST) {
            byte[] message = mReceived.toByteArray();
            mReceived.reset();
            if (mUserBlufiCallback != null) {
                mUserBlufiCallback.onReceiveCustomData(this, BlufiCallback.STATUS_SUCCESS, message);
            }
        }
    }

    private class GattCallback extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            }
            if (mUserGattCallback != null) {
                mUserGattCallback.onConnectionStateChange(gatt, status, newState);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (mUserGattCallback != null) {
                mUserGattCallback.onServicesDiscovered(gatt, status);
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }
            BluetoothGattService service = gatt.getService(BlufiParameter.UUID_SERVICE);
            BluetoothGattCharacteristic writeChar = null;
            BluetoothGattCharacteristic notifyChar = null;
            if (service != null) {
                writeChar = service.getCharacteristic(BlufiParameter.UUID_WRITE_CHARACTERISTIC);
                notifyChar = service.getCharacteristic(BlufiParameter.UUID_NOTIFICATION_CHARACTERISTIC);
            }
            mWriteChar = writeChar;
            if (notifyChar != null) {
                gatt.setCharacteristicNotification(notifyChar, true);
                BluetoothGattDescriptor descriptor = notifyChar.getDescriptor(BlufiParameter.UUID_NOTIFICATION_DESCRIPTOR);
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                }
            }
            if (mUserBlufiCallback != null) {
                mUserBlufiCallback.onGattPrepared(BlufiClient.this, gatt, service, writeChar, notifyChar);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mPackageLengthLimit = mtu - 3;
            }
            if (mUserGattCallback != null) {
                mUserGattCallback.onMtuChanged(gatt, mtu, status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (mUserGattCallback != null) {
                mUserGattCallback.onCharacteristicWrite(gatt, characteristic, status);
            }
            synchronized (BlufiClient.this) {
                mWriting = false;
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    writeNext();
                } else {
                    mWriteQueue.clear();
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            if (mUserGattCallback != null) {
                mUserGattCallback.onCharacteristicChanged(gatt, characteristic, value);
            }
            if (characteristic.getUuid().equals(BlufiParameter.UUID_NOTIFICATION_CHARACTERISTIC)) {
                onNotification(value);
            }
        }

        /**
         * Platforms before API 33 report notifications here only.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (mUserGattCallback != null) {
                mUserGattCallback.onDescriptorWrite(gatt, descriptor, status);
            }
        }
    }
}
