/*
 * A read-only record of one hub, built from a database snapshot. The snapshot's key becomes the
 * id, and its children give the broker's host, port and credentials. There are no setters, so a
 * changed hub needs a new snapshot.
 */
package com.cysarel.appsecurity.model;

import com.google.firebase.database.DataSnapshot;

/**
 * Hub record read from iot/hubs/{id}: the MQTT broker its devices are reached through.
 */
public class IotHub {

    private String id;
    private String host;
    private int port;
    private String username;
    private String password;

    public String getId() {
        return id;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public IotHub(DataSnapshot snapshot) {
        this.id = snapshot.getKey();
        this.host = ModelHelper.getString(snapshot, "host");
        // The third argument, 1883, is the standard port for MQTT without TLS.
        this.port = ModelHelper.getInt(snapshot, "port", 1883);
        this.username = ModelHelper.getString(snapshot, "username");
        this.password = ModelHelper.getString(snapshot, "password");
    }
}
