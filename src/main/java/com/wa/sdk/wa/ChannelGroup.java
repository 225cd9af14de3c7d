package com.wa.sdk.wa;

import com.wa.sdk.pay.model.WASdkPayChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The pay channels the SDK's server offers for one product, in the server's order.
 */
public class ChannelGroup {

    private final List<WASdkPayChannel> channels;

    public ChannelGroup(List<WASdkPayChannel> channels) {
        this.channels = Collections.unmodifiableList(new ArrayList<>(channels));
    }

    /**
     * The channels, never null; the list can't be changed.
     */
    public List<WASdkPayChannel> getChannels() {
        return channels;
    }

    @Override
    public String toString() {
        return "ChannelGroup{" +
                "channels=" + channels +
                '}';
    }
}
