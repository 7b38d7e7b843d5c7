/*
 * Sends a batch of log messages as one JSON POST to a fixed URL over a TLS 1.2 context, optionally
 * through a proxy with username and password. For each call, sendLogMessages builds a fresh HTTP
 * client with getHttpClient and fills the request in configurePostMethod. It then executes the
 * request and closes the client. The messages are serialized with underscore field names and
 * placed under a "records" key.
 */
package com.dalverix.connectors.appenders.core;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

public class LogClient {

    private final String logServiceUrl;
    private final String userAgent;
    private final Gson gson;
    private final ProxyConfiguration proxyConfiguration;

    LogClient(String logServiceUrl, String userAgent) {
        this(logServiceUrl, userAgent, null);
    }

    public LogClient(String logServiceUrl, String userAgent, ProxyConfiguration proxyConfiguration) {
        this.logServiceUrl = logServiceUrl;
        this.userAgent = userAgent;
        this.proxyConfiguration = proxyConfiguration;
        // LOWER_CASE_WITH_UNDERSCORES writes a field named timeStamp as time_stamp in the JSON.
        this.gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
    }

    public void sendLogMessages(Collection<LogMessage> messages) {
        // Try-with-resources closes the client after every call, so no connection carries over
        // from one batch to the next.
        try (CloseableHttpClient httpClient = getHttpClient()) {
            HttpPost httpPost = new HttpPost(logServiceUrl);
            configurePostMethod(messages, httpPost);
            // The response is neither read nor checked. Any exception from building the client,
            // serializing or sending is caught and dropped, so callers get no signal that a batch
            // was lost.
            httpClient.execute(httpPost);
        } catch (Exception e) {
            // No Op
        }
    }

    private CloseableHttpClient getHttpClient() throws KeyManagementException, NoSuchAlgorithmException {
        HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();

        // Credentials are registered only when both username and password are non-empty; with a
        // proxy but no credentials, requests pass through it without authentication. The AuthScope
        // ties them to the proxy's host and port.
        if (proxyConfiguration != null &&
                StringUtils.isNotEmpty(proxyConfiguration.getUsername()) &&
                StringUtils.isNotEmpty(proxyConfiguration.getPassword())) {
            CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
            credentialsProvider.setCredentials(
                    new AuthScope(
                            proxyConfiguration.getHost(),
                            proxyConfiguration.getPort()
                    ),
                    new UsernamePasswordCredentials(
                            proxyConfiguration.getUsername(),
                            proxyConfiguration.getPassword()
                    )
            );
            httpClientBuilder = httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
        }

        httpClientBuilder.setSSLContext(getSSLConfig());
        return httpClientBuilder.build();
    }

    private SSLContext getSSLConfig() throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
        // Null arguments make init use the platform's default key managers, trust managers and
        // random source.
        sslContext.init(null, null, null);
        return sslContext;
    }

    private void configurePostMethod(Collection<LogMessage> messages, HttpPost httpPost) {
        String json = toJson(messages);

        // The charset is set on the entity itself, because the Content-type header below names no
        // charset.
        StringEntity entity = new StringEntity(json, StandardCharsets.UTF_8);
        httpPost.setEntity(entity);
        httpPost.setHeader("Accept", "application/json");
        httpPost.setHeader("Content-type", "application/json");
        httpPost.setHeader("User-Agent", userAgent);

        // The proxy route is set on each request through RequestConfig, while the proxy
        // credentials live on the client.
        if (proxyConfiguration != null) {
            HttpHost proxyHttpHost = new HttpHost(proxyConfiguration.getHost(), proxyConfiguration.getPort());
            RequestConfig proxyRequestConfig = RequestConfig.custom().setProxy(proxyHttpHost).build();
            httpPost.setConfig(proxyRequestConfig);
        }
    }

    private String toJson(Collection<LogMessage> messages) {
        JsonElement je = gson.toJsonTree(messages);
        // Two messages produce a body of the form {"records":[{...},{...}]}.
        JsonObject jo = new JsonObject();
        jo.add("records", je);
        return jo.toString();
    }
}
