package com.brarelix.digipaslevelconsolidated;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

/**
 * The classic Bluetooth (RFCOMM) link of ConnectionActivity. (Its behaviour comes with the classic Bluetooth issue.)
 */
public class BluetoothChatService {
    private final Handler handler;
    private int state = 0;

    public BluetoothChatService(Context context, Handler handler) {
        this.handler = handler;
    }

    public synchronized int getState() {
        return state;
    }

    public synchronized void start() {
    }

    public synchronized void stop() {
    }

    public synchronized void connect(BluetoothDevice device, boolean secure) {
    }

    public void write(int command) {
    }
}
