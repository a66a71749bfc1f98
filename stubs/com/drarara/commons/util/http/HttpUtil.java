package com.drarara.commons.util.http;

import org.apache.cxf.jaxrs.client.ClientConfiguration;
import org.apache.cxf.jaxrs.client.WebClient;

/**
 * Stand-in for the maker's shared HTTP configuration: it adds nothing and returns the client's
 * own CXF configuration, which honours the JVM's proxy settings.
 */
public class HttpUtil {

  public static ClientConfiguration getClientConfiguration(WebClient client) {
    return WebClient.getConfig(client);
  }
}
