/*
 * Builds a CXF WebClient for one URL that sends and accepts JSON, serialized by Jackson. The
 * LoggingFeature logs each exchange. The client is passed to HttpUtil.getClientConfiguration
 * before it is returned, and that call's return value is ignored.
 */
package com.drarara.engine.plugins.melissa;

import com.fasterxml.jackson.jakarta.rs.json.JacksonJsonProvider;
import com.drarara.commons.util.http.HttpUtil;

import jakarta.ws.rs.core.MediaType;

import java.util.Collections;

import org.apache.cxf.ext.logging.LoggingFeature;
import org.apache.cxf.jaxrs.client.WebClient;

public class ClientBuilder {


    public static WebClient createWebClient(String url) {
        WebClient c = WebClient.create(url, Collections.singletonList(new JacksonJsonProvider()), Collections.singletonList(new LoggingFeature()), null)
                .accept(MediaType.APPLICATION_JSON_TYPE).type(MediaType.APPLICATION_JSON_TYPE);
        HttpUtil.getClientConfiguration(c);
        return c;

    }

}
