/*
 * Callbacks tied to a hub: connection state changes, messages received and sent on a topic, and
 * ping status, plus an IotDevice whose topic should run.
 */
package com.cysarel.appsecurity.Interfaces;

import com.cysarel.appsecurity.model.IotDevice;
import com.cysarel.appsecurity.model.IotHub;

public interface IMqtt {
    void onConnectionChanged(IotHub hub,String state, String data);

    void onMessageReceived(IotHub hub,String topic, String data);

    void onExecuteTopic(IotDevice data);

    void onPingPong(IotHub hub,String status);

    void onMessageSent(IotHub hub,String topic, String message);
}
