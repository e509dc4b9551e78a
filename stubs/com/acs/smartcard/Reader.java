/*
 * Stand-in for the ACS smart-card reader library's Reader (a device, not rebuilt here): one slot,
 * opened on a USB device the app has permission for. The host side puts a StandInCard into the
 * reader attached as a device name, or takes it out; open readers on that device then tell their
 * state-change listener. transmit hands each APDU to the card.
 */
package com.acs.smartcard;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Reader {
    public static final int CARD_UNKNOWN = 0;
    public static final int CARD_ABSENT = 1;
    public static final int CARD_PRESENT = 2;

    public interface OnStateChangeListener {
        void onStateChange(int slotNum, int prevState, int currState);
    }

    private static final Map<String, StandInCard> CARDS = new ConcurrentHashMap<>();
    private static final List<Reader> OPEN_READERS = new CopyOnWriteArrayList<>();

    private final UsbManager manager;
    private volatile UsbDevice device;
    private volatile OnStateChangeListener listener;

    public Reader(UsbManager manager) {
        this.manager = manager;
    }

    /** Host side: puts card into the reader on deviceName. */
    public static void insertCard(String deviceName, StandInCard card) {
        int prev = CARDS.put(deviceName, card) == null ? CARD_ABSENT : CARD_PRESENT;
        notifyReaders(deviceName, prev, CARD_PRESENT);
    }

    /** Host side: takes the card out of the reader on deviceName. */
    public static void removeCard(String deviceName) {
        if (CARDS.remove(deviceName) != null) {
            notifyReaders(deviceName, CARD_PRESENT, CARD_ABSENT);
        }
    }

    private static void notifyReaders(String deviceName, int prev, int curr) {
        for (Reader reader : OPEN_READERS) {
            UsbDevice opened = reader.device;
            OnStateChangeListener l = reader.listener;
            if (opened != null && l != null && opened.getDeviceName().equals(deviceName)) {
                l.onStateChange(0, prev, curr);
            }
        }
    }

    public void open(UsbDevice device) {
        if (device == null) {
            throw new IllegalArgumentException("device is null");
        }
        if (!manager.hasPermission(device)) {
            throw new SecurityException("No USB permission for " + device.getDeviceName());
        }
        this.device = device;
        OPEN_READERS.add(this);
    }

    public void close() {
        OPEN_READERS.remove(this);
        device = null;
    }

    public boolean isOpened() {
        return device != null;
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        this.listener = listener;
    }

    public int getState(int slot) {
        return card(slot) == null ? CARD_ABSENT : CARD_PRESENT;
    }

    /** Powers the card and returns its answer to reset. */
    public byte[] power(int slot, int action) {
        return presentCard(slot).answerToReset();
    }

    /** The card speaks T=1 (2) when asked for it, else T=0 (1). */
    public int setProtocol(int slot, int preferredProtocols) {
        presentCard(slot);
        return (preferredProtocols & 2) != 0 ? 2 : 1;
    }

    public int transmit(int slot, byte[] sendBuffer, int sendBufferLength, byte[] recvBuffer,
            int recvBufferLength) {
        byte[] response = presentCard(slot).transmit(Arrays.copyOf(sendBuffer, sendBufferLength));
        if (response.length > recvBufferLength) {
            throw new IllegalArgumentException("Receive buffer too small");
        }
        System.arraycopy(response, 0, recvBuffer, 0, response.length);
        return response.length;
    }

    private StandInCard card(int slot) {
        UsbDevice opened = device;
        if (opened == null) {
            throw new IllegalStateException("Reader is not opened");
        }
        if (slot != 0) {
            throw new IllegalArgumentException("No slot " + slot);
        }
        return CARDS.get(opened.getDeviceName());
    }

    private StandInCard presentCard(int slot) {
        StandInCard card = card(slot);
        if (card == null) {
            throw new IllegalStateException("No card in slot " + slot);
        }
        return card;
    }
}
