/*
 * Mutable holder for proxy host, port and optional credentials, filled by setters and read by
 * getters with no checks. A port never set stays 0.
 */
package com.dalverix.connectors.appenders.core;

/**
 * The HTTP proxy that LogClient posts through; username and password may be null.
 */
public class ProxyConfiguration {

    private String host;
    private int port;
    private String username;
    private String password;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
