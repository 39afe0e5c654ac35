/*
 * Host side (compiled with the tests, on Robolectric's Bluetooth shadows): a stand-in Level Sync (DWL3000,
 * DWL3500 or DWL8500) over classic Bluetooth. A run gives it a name (DWL3000-..., DWL3500-..., DWL8500-...) and
 * an address, pairs it with the phone and/or switches it on in range, where the phone's discovery finds it and
 * it takes the app's RFCOMM connection. Then it hears the command bytes the app writes and answers each mode
 * command (0x91 single, 0x37 dual) with a 10-byte frame of its model and mode, encoded from the tilt and stand
 * flag a run gives it, in the layout that BluetoothChatService's class comment states. Out of range, the
 * connection drops and new ones fail.
 *
 * The phone's side of classic Bluetooth comes with it, as two shadows that a test class names in
 * {@code @Config(shadows = {StandInLevelSync.Radio.class, StandInLevelSync.Link.class})}: Radio (the adapter:
 * paired devices, discovery) and Link (an RFCOMM socket, which connects only to a level in range).
 */
package com.brarelix.digipaslevelconsolidated.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInLevelSync {
    public static final int SINGLE = 0x91;
    public static final int DUAL = 0x37;

    public final BluetoothDevice device;
    private final int model;
    private final List<Integer> heard = new CopyOnWriteArrayList<>();
    private volatile boolean inRange;
    private volatile boolean forIos;
    private volatile double x, y;
    private volatile boolean standing;
    private volatile int answered;
    private InputStream fromApp, appReads;
    private OutputStream toApp;
    private Thread link;

    public StandInLevelSync(String name, String address) {
        model = Integer.parseInt(name.substring(3, 7));
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        radio().levels.add(this);
    }

    /** A 3500 or 8500 made for iOS: 32-bit frames with the stand flag in the header (0x57 / 0x67). */
    public StandInLevelSync madeForIos() {
        if (model == 3000) throw new IllegalArgumentException("No DWL3000 is made for iOS");
        forIos = true;
        return this;
    }

    /** Pairs the level with the phone: it is listed among the paired devices. */
    public StandInLevelSync pair() {
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        return this;
    }

    /** Switches the level on in range: discovery finds it and it takes a connection. */
    public StandInLevelSync putInRange() {
        inRange = true;
        return this;
    }

    /** Switches the level off: the app's connection drops. */
    public synchronized void goOutOfRange() {
        inRange = false;
        if (link != null) {
            link.interrupt();
            try {
                toApp.close();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            link = null;
        }
    }

    /** The tilt in degrees (y is the second axis of dual mode) and whether the level stands. */
    public void tilt(double x, double y, boolean standing) {
        this.x = x;
        this.y = y;
        this.standing = standing;
    }

    /** The command bytes the level heard, in order. */
    public List<Integer> heard() {
        return new ArrayList<>(heard);
    }

    /** True when the level has answered every command the app wrote and the app has read every answer. */
    public synchronized boolean quiet() throws IOException {
        return link == null || (fromApp.available() == 0 && answered == heard.size() && appReads.available() == 0);
    }

    /** Takes the app's connection: answers the commands that come through the socket. */
    private synchronized void accept(BluetoothSocket socket) throws IOException {
        fromApp = shadowOf(socket).getOutputStreamSink();
        toApp = shadowOf(socket).getInputStreamFeeder();
        appReads = socket.getInputStream();
        InputStream in = fromApp;
        OutputStream out = toApp;
        link = new Thread(() -> {
            try {
                int command;
                while ((command = in.read()) != -1) {
                    heard.add(command);
                    if (command == SINGLE || command == DUAL) {
                        out.write(frame(command == DUAL));
                        out.flush();
                    }
                    answered++;
                }
            } catch (IOException e) {
                // out of range, or the app went away
            }
        }, device.getName());
        link.setDaemon(true);
        link.start();
    }

    /** One frame of the current tilt, as BluetoothChatService's class comment lays it out. */
    private byte[] frame(boolean dual) {
        byte[] f = new byte[10];
        int flag = standing ? 1 : 0;
        f[0] = (byte) (forIos ? (standing ? 0x57 : 0x67) : dual ? DUAL : SINGLE);
        if (model == 8500 || forIos) {
            put(f, 1, 4, Math.round(x * 1000000) + 90000000);
            if (dual) put(f, 5, 4, Math.round(y * 1000000) + 90000000);
            if (!forIos) f[dual ? 9 : 5] = (byte) flag;
        } else if (model == 3500) {
            put(f, 1, 3, (Math.round(x * 1000) + 90000) & 0x1FFFF);
            if (dual) put(f, 4, 3, (Math.round(y * 1000) + 90000) & 0x1FFFF);
            f[dual ? 8 : 4] = (byte) flag;
        } else {
            put(f, 1, 2, Math.round(x * 100) + 9000);
            if (dual) put(f, 3, 2, Math.round(y * 100) + 9000);
            f[dual ? 6 : 4] = (byte) flag;
        }
        return f;
    }

    /** Little-endian: the lowest byte first. */
    private static void put(byte[] f, int at, int length, long value) {
        for (int i = 0; i < length; i++) f[at + i] = (byte) (value >> (8 * i));
    }

    private static Radio radio() {
        Object adapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
        if (!(adapter instanceof Radio)) {
            throw new IllegalStateException("Name StandInLevelSync.Radio and .Link in the test's @Config(shadows = ...)");
        }
        return (Radio) adapter;
    }

    /** The phone's Bluetooth adapter: the paired levels, and discovery that finds the levels in range. */
    @Implements(BluetoothAdapter.class)
    public static class Radio extends ShadowBluetoothAdapter {
        private final List<StandInLevelSync> levels = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected Set<BluetoothDevice> getBondedDevices() {
            Set<BluetoothDevice> paired = new HashSet<>();
            for (StandInLevelSync level : levels) {
                if (level.device.getBondState() == BluetoothDevice.BOND_BONDED) paired.add(level.device);
            }
            return paired;
        }

        @Implementation
        @Override
        protected boolean startDiscovery() {
            super.startDiscovery();
            for (StandInLevelSync level : levels) {
                if (level.inRange) {
                    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                            .putExtra(BluetoothDevice.EXTRA_DEVICE, level.device)
                            .putExtra(BluetoothDevice.EXTRA_NAME, level.device.getName()));
                }
            }
            return true;
        }

        private StandInLevelSync inRange(String address) {
            for (StandInLevelSync level : levels) {
                if (level.inRange && level.device.getAddress().equals(address)) return level;
            }
            return null;
        }
    }

    /** An RFCOMM socket of the phone: it connects to a level in range, which then answers through it. */
    @Implements(BluetoothSocket.class)
    public static class Link extends ShadowBluetoothSocket {
        @RealObject
        private BluetoothSocket socket;

        @Implementation
        @Override
        protected void connect() throws IOException {
            StandInLevelSync level = radio().inRange(socket.getRemoteDevice().getAddress());
            if (level == null) throw new IOException("read failed, socket might closed or timeout");
            super.connect();
            level.accept(socket);
        }
    }
}
