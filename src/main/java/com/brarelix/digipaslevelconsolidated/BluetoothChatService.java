package com.brarelix.digipaslevelconsolidated;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The classic Bluetooth (RFCOMM, serial port profile) link of ConnectionActivity to a DWL3000, DWL3500 or
 * DWL8500 level. It connects to a level, and then reads the level's stream on a thread of
 * its own. It reports to ConnectionActivity's Handler: MESSAGE_STATE_CHANGE (arg1 = the new state, 0 none,
 * 1 listen, 2 connecting, 3 connected), MESSAGE_DEVICE_NAME (bundle DEVICE_NAME), MESSAGE_READ (arg1 = ONE
 * received byte, 0..255, one message per byte), MESSAGE_WRITE (arg1 = the command written) and MESSAGE_TOAST
 * (bundle TOAST) when a connection fails or is lost. On connecting it sets ConnectionActivity.device_model
 * from the level's name (DWL3000-..., DWL3500-..., DWL8500-...).
 *
 * The level answers each command byte (0x91 single, 0x37 dual) with a 10-byte frame that ConnectionActivity
 * decodes. X and Y are the angles plus 90 degrees in the model's unit, little-endian (lowest byte first);
 * flag is 1 when the level stands, else 0:
 * <pre>
 * model  mode    b0    b1 b2 b3 b4    b5 b6 b7 b8    b9     unit of X and Y, offset, bits
 * 3000   single  0x91  X  X  0  flag  0  0  0  0     0      0.01 deg, 9000, 16 (X below 0 in two's complement)
 * 3000   dual    0x37  X  X  Y  Y     0  flag 0  0   0
 * 3500   single  0x91  X  X  X  flag  0  0  0  0     0      0.001 deg, 90000, 17 (bit 16 in bit 0 of the
 * 3500   dual    0x37  X  X  X  Y     Y  Y  0  flag  0        third byte)
 * 8500   single  0x91  X  X  X  X     flag 0 0  0    0      0.000001 deg, 90000000, 32
 * 8500   dual    0x37  X  X  X  X     Y  Y  Y  Y     flag
 * </pre>
 * A 3500 or 8500 made for iOS sends the 32-bit layout of the 8500 with the flag in the header instead:
 * 0x57 stands, 0x67 does not (the flag bytes b5 and b9 are 0). ConnectionActivity marks a 3500 as IOS_Device.
 */
public class BluetoothChatService {
    // The serial port profile
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    private final BluetoothAdapter adapter;
    private final Handler handler;
    private ConnectThread connectThread;
    private ConnectedThread connectedThread;
    private int state = STATE_NONE;

    public BluetoothChatService(Context context, Handler handler) {
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        this.handler = handler;
    }

    private synchronized void setState(int state) {
        this.state = state;
        handler.obtainMessage(ConnectionActivity.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    public synchronized int getState() {
        return state;
    }

    /** Drops any connection and waits for the next one (STATE_LISTEN). */
    public synchronized void start() {
        cancelConnecting();
        cancelConnected();
        setState(STATE_LISTEN);
    }

    /** Connects to the level (secure or not). */
    public synchronized void connect(BluetoothDevice device, boolean secure) {
        if (state == STATE_CONNECTING) cancelConnecting();
        cancelConnected();
        connectThread = new ConnectThread(device, secure);
        connectThread.start();
        setState(STATE_CONNECTING);
    }

    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        cancelConnecting();
        cancelConnected();
        ConnectionActivity.device_model = modelOf(device.getName());
        connectedThread = new ConnectedThread(socket);
        connectedThread.start();

        Message msg = handler.obtainMessage(ConnectionActivity.MESSAGE_DEVICE_NAME);
        Bundle bundle = new Bundle();
        bundle.putString(ConnectionActivity.DEVICE_NAME, device.getName());
        msg.setData(bundle);
        handler.sendMessage(msg);
        setState(STATE_CONNECTED);
    }

    public synchronized void stop() {
        cancelConnecting();
        cancelConnected();
        setState(STATE_NONE);
    }

    /** Writes one command byte to the connected level. */
    public void write(int command) {
        ConnectedThread r;
        synchronized (this) {
            if (state != STATE_CONNECTED) return;
            r = connectedThread;
        }
        r.write(command);
    }

    /** The model in a level's name (DWL3000-..., DWL3500-..., DWL8500-...), 0 for another device. */
    private static int modelOf(String name) {
        for (int model : new int[]{ConnectionActivity.DWL3000, ConnectionActivity.DWL3500, ConnectionActivity.DWL8500}) {
            if (name != null && name.contains("DWL" + model)) return model;
        }
        return 0;
    }

    private void connectionFailed() {
        toast("Unable to connect device");
        start();
    }

    private void connectionLost() {
        toast("Device connection was lost");
        start();
    }

    private void toast(String text) {
        Message msg = handler.obtainMessage(ConnectionActivity.MESSAGE_TOAST);
        Bundle bundle = new Bundle();
        bundle.putString(ConnectionActivity.TOAST, text);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    private void cancelConnecting() {
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
    }

    private void cancelConnected() {
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
    }

    private static void close(BluetoothSocket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Opens the RFCOMM socket to the level. */
    private class ConnectThread extends Thread {
        private final BluetoothDevice device;
        private final boolean secure;
        private BluetoothSocket socket;

        ConnectThread(BluetoothDevice device, boolean secure) {
            this.device = device;
            this.secure = secure;
        }

        @Override
        public void run() {
            adapter.cancelDiscovery();
            try {
                socket = secure ? device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID)
                        : device.createInsecureRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
                socket.connect();
            } catch (IOException e) {
                if (socket != null) close(socket);
                connectionFailed();
                return;
            }
            synchronized (BluetoothChatService.this) {
                connectThread = null;
            }
            connected(socket, device);
        }

        void cancel() {
            if (socket != null) close(socket);
        }
    }

    /** Reads the level's stream byte by byte and writes the commands. */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket socket;
        private InputStream in;
        private OutputStream out;

        ConnectedThread(BluetoothSocket socket) {
            this.socket = socket;
            try {
                in = socket.getInputStream();
                out = socket.getOutputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            try {
                int b;
                while ((b = in.read()) != -1) {
                    handler.obtainMessage(ConnectionActivity.MESSAGE_READ, b, -1).sendToTarget();
                }
            } catch (IOException e) {
                // the stream ended or broke
            }
            synchronized (BluetoothChatService.this) {
                if (connectedThread != this) return;
            }
            connectionLost();
        }

        void write(int command) {
            try {
                out.write(command);
                out.flush();
                handler.obtainMessage(ConnectionActivity.MESSAGE_WRITE, command, -1).sendToTarget();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        void cancel() {
            close(socket);
        }
    }
}
