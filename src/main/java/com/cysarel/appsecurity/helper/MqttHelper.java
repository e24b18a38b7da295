/*
 * Holds one MQTT client for an IotHub. initialiseForUser creates the client with its callback and
 * connects; connect can be called again to reconnect, and disconnect closes the connection and
 * releases the Android service binding. State changes and incoming messages are forwarded to the
 * optional IMqtt listener, tagged with the hub. Each callback copies the listener into a local
 * variable and skips the call when it is null.
 */
package com.cysarel.appsecurity.helper;

import android.content.Context;

import com.cysarel.appsecurity.Interfaces.IMqtt;
import com.cysarel.appsecurity.model.IotHub;
import com.cysarel.appsecurity.security.SecurityService;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * One MQTT connection to the broker of an IotHub. The hub's state goes to the listener as
 * "pending" while connecting, "connected", "disconnected" when the line drops, or "error" with
 * the reason; received messages are passed on with the hub. The client runs in Paho's MqttService,
 * which the app binds as Android does.
 */
public class MqttHelper {

    /**
     * Null until initialiseForUser runs; connect and disconnect do nothing while it is null.
     */
    public MqttAndroidClient mqttAndroidClient;

    private IMqtt mListener;
    /**
     * Set by initialiseForUser. connect reads its credentials and every report carries it.
     */
    private IotHub mHub;

    public void setListener(IMqtt listener) {
        mListener = listener;
    }

    /**
     * Creates the client for the hub's broker, named after the signed-in guard, and connects.
     */
    public void initialiseForUser(Context context, IotHub hub, SecurityService.SecurityServiceInterface security) {
        mHub = hub;

        // The time suffix gives each initialisation its own client id, for example guard u1 on hub
        // h2 at time 1000 gives u1-h2-1000.
        String clientId = security.getLoggedOnUser().getId() + "-" + hub.getId() + "-" + System.currentTimeMillis();
        // MemoryPersistence keeps in-flight message state in memory only.
        mqttAndroidClient = new MqttAndroidClient(context, "tcp://" + hub.getHost() + ":" + hub.getPort(), clientId, new MemoryPersistence());
        mqttAndroidClient.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
                connectionChanged("disconnected", "");
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                IMqtt listener = mListener;
                if (listener != null)
                    listener.onMessageReceived(mHub, topic, new String(message.getPayload()));
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        connect();
    }

    /**
     * Connects (or reconnects) the client made by initialiseForUser.
     */
    public void connect() {
        // Skips when the client is not initialised or is already connected.
        if (mqttAndroidClient == null || mqttAndroidClient.isConnected())
            return;

        MqttConnectOptions options = new MqttConnectOptions();
        // With a clean session, the broker keeps no subscriptions between connections.
        options.setCleanSession(true);
        // An empty username connects without credentials; a non-empty one also sends the password.
        if (!mHub.getUsername().equals("")) {
            options.setUserName(mHub.getUsername());
            options.setPassword(mHub.getPassword().toCharArray());
        }

        // pending is reported before the attempt, and the outcome follows later in the action
        // listener.
        connectionChanged("pending", "");
        try {
            mqttAndroidClient.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    connectionChanged("connected", "");
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    connectionChanged("error", message(exception));
                }
            });
        } catch (MqttException e) {
            connectionChanged("error", message(e));
        }
    }

    public void disconnect() {
        if (mqttAndroidClient == null)
            return;
        try {
            if (mqttAndroidClient.isConnected())
                mqttAndroidClient.disconnect();
            // Releases the service binding even when the client is already disconnected; MQTT
            // exceptions here are ignored.
            mqttAndroidClient.unregisterResources();
        } catch (MqttException ignored) {
        }
    }

    private void connectionChanged(String state, String errorMessage) {
        IMqtt listener = mListener;
        if (listener != null)
            listener.onConnectionChanged(mHub, state, errorMessage);
    }

    private static String message(Throwable e) {
        // Falls back to toString when the exception carries no message.
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }
}
