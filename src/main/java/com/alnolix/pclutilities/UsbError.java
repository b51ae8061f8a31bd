/*
 * Sends each error to the registered listeners synchronously, on the caller's thread, in the order
 * they were added; with no listeners the event is built and discarded.
 */
package com.alnolix.pclutilities;

import android.hardware.usb.UsbDevice;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * USB errors met while probing companions, handed to the registered listeners.
 */
public class UsbError {

    public enum Type { USB_HAS_NOT_PERMISSION, USB_CAN_NOT_READ, USB_NO_RESPONSE, USB_RESPONSE_TOO_LONG }

    public static class Event {
        private final Type mType;
        private final UsbDevice mDevice;
        private final String mMessage;

        public Event(Type type, UsbDevice device, String message) {
            mType = type;
            mDevice = device;
            mMessage = message;
        }

        public Type getType() {
            return mType;
        }

        @Override
        public String toString() {
            // A null device prints as "null" and a null message adds nothing, e.g. "UsbError
            // USB_NO_RESPONSE on null".
            return "UsbError " + mType + " on " + ((mDevice != null) ? mDevice.getDeviceName() : null)
                    + ((mMessage != null) ? ": " + mMessage : "");
        }
    }

    public interface EventListener {
        void onUsbError(Event event);
    }

    /**
     * A CopyOnWriteArrayList lets a listener add or remove listeners during setInfo; the loop
     * walks a snapshot, so a listener removed mid-dispatch still gets that event.
     */
    private final List<EventListener> mListeners = new CopyOnWriteArrayList<EventListener>();

    public void setInfo(Type type, UsbDevice device, String message) {
        Event event = new Event(type, device, message);
        for (EventListener listener : mListeners)
            listener.onUsbError(event);
    }

    /**
     * Adding the same listener twice makes it receive each event twice; each remove call drops one
     * occurrence.
     */
    public void addEventListener(EventListener listener) {
        mListeners.add(listener);
    }

    public void removeEventListener(EventListener listener) {
        mListeners.remove(listener);
    }
}
