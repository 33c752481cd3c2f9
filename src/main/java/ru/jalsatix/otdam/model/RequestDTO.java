/*
 * Serializable envelope pairing the sending device with a payload of any type T; the whole request
 * serializes only if T is serializable too.
 */
package ru.jalsatix.otdam.model;

import java.io.Serializable;

public class RequestDTO<T> implements Serializable {

    private DeviceDTO device;
    private T payload;

    public DeviceDTO getDevice() {
        return device;
    }

    public void setDevice(DeviceDTO device) {
        this.device = device;
    }

    public T getPayload() {
        return payload;
    }

    public void setPayload(T payload) {
        this.payload = payload;
    }
}
