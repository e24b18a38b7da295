package com.cysarel.appsecurity.helper;

import android.content.Context;

import com.cysarel.appsecurity.Interfaces.IMqtt;
import com.cysarel.appsecurity.model.IotHub;
import com.cysarel.appsecurity.security.SecurityService;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * One MQTT connection to the broker of an IotHub. The hub's state goes to the listener as
 * "pending" while connecting, "connected", "disconnected" when the line drops, or "error" with
 * the reason; received and delivered messages are passed on with the hub.
 */
public class MqttHelper {

    public MqttAsyncClient mqttAndroidClient;

    private IMqtt mListener;
    private IotHub mHub;
    private Context mContext;
    private SecurityService.SecurityServiceInterface mSecurity;

    public void setListener(IMqtt listener) {
        mListener = listener;
    }

    /**
     * Creates the client for the hub's broker, named after the signed-in guard, and connects.
     */
    public void initialiseForUser(Context context, IotHub hub, SecurityService.SecurityServiceInterface security) {
        mContext = context;
        mHub = hub;
        mSecurity = security;

        String clientId = mSecurity.getLoggedOnUser().getId() + "-" + hub.getId() + "-" + System.currentTimeMillis();
        try {
            mqttAndroidClient = new MqttAsyncClient("tcp://" + hub.getHost() + ":" + hub.getPort(), clientId, new MemoryPersistence());
        } catch (MqttException | IllegalArgumentException e) {
            connectionChanged("error", message(e));
            return;
        }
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
                IMqtt listener = mListener;
                if (listener != null && token.getTopics() != null && token.getTopics().length > 0) {
                    String sent = "";
                    try {
                        if (token.getMessage() != null) sent = new String(token.getMessage().getPayload());
                    } catch (MqttException ignored) {
                    }
                    listener.onMessageSent(mHub, token.getTopics()[0], sent);
                }
            }
        });
        connect();
    }

    /**
     * Connects (or reconnects) the client made by initialiseForUser.
     */
    public void connect() {
        if (mqttAndroidClient == null || mqttAndroidClient.isConnected())
            return;

        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(true);
        if (!mHub.getUsername().equals("")) {
            options.setUserName(mHub.getUsername());
            options.setPassword(mHub.getPassword().toCharArray());
        }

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
                mqttAndroidClient.disconnect().waitForCompletion(1000);
            mqttAndroidClient.close();
        } catch (MqttException ignored) {
        }
    }

    private void connectionChanged(String state, String errorMessage) {
        IMqtt listener = mListener;
        if (listener != null)
            listener.onConnectionChanged(mHub, state, errorMessage);
    }

    private static String message(Throwable e) {
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }
}
