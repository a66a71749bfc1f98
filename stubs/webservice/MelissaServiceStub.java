/*
 * Each response record is computed from its request record alone: Results depends only on whether
 * PostalCode is blank, and FormattedAddress just joins the given fields, whereas the live service
 * checks addresses against its reference data.
 */
package webservice;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Melissa web services doGlobalAddress and doContactVerify, on this machine: each
 * response record is computed from its request record, in order. A blank CustomerID gets the
 * transmission result GE04 and no records.
 *
 * Usage: MelissaServiceStub PORT
 */
public class MelissaServiceStub {
  private static final ObjectMapper MAPPER = new ObjectMapper();

  public static void main(String[] args) throws IOException {
    start(Integer.parseInt(args[0]));
    System.out.println("Service stand-in listening on port " + args[0]);
  }

  /**
   * Starts the stand-in on the loopback address; port 0 takes a free one.
   */
  public static HttpServer start(int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", MelissaServiceStub::handle);
    server.start();
    return server;
  }

  private static void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    boolean global = path.endsWith("doGlobalAddress");
    if (!"POST".equals(exchange.getRequestMethod()) || !(global || path.endsWith("doContactVerify"))) {
      exchange.sendResponseHeaders(404, -1);
      exchange.close();
      return;
    }
    byte[] body = exchange.getRequestBody().readAllBytes();
    System.out.println("Service stand-in request " + path + ": " + new String(body, StandardCharsets.UTF_8));
    Map<String, Object> request = MAPPER.readValue(body, Map.class);
    List<Map<String, Object>> records = new ArrayList<>();
    String transmissionResults = "";
    if (text(request, "CustomerID").isEmpty()) {
      transmissionResults = "GE04";
    } else {
      for (Map<String, String> in : (List<Map<String, String>>) request.get("Records")) {
        records.add(global ? globalRecord(in) : contactRecord(in));
      }
    }
    Map<String, Object> response = new LinkedHashMap<>();
    response.put("TransmissionResults", transmissionResults);
    response.put("TotalRecords", String.valueOf(records.size()));
    response.put("Version", "stub");
    response.put("Records", records);
    byte[] out = MAPPER.writeValueAsBytes(response);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(200, out.length);
    try (OutputStream os = exchange.getResponseBody()) {
      os.write(out);
    }
  }

  private static Map<String, Object> globalRecord(Map<String, String> in) {
    Map<String, Object> out = new LinkedHashMap<>(in);
    out.put("CountryName", in.get("Country"));
    List<String> parts = new ArrayList<>();
    for (int i = 1; i <= 8; i++) {
      parts.add(text(in, "AddressLine" + i));
    }
    parts.add(text(in, "Locality"));
    parts.add(text(in, "AdministrativeArea"));
    parts.add(text(in, "PostalCode"));
    parts.removeIf(String::isEmpty);
    out.put("FormattedAddress", Joiner.on(';').join(parts));
    out.put("Results", text(in, "PostalCode").isEmpty() ? "AE01" : "AV11");
    return out;
  }

  private static Map<String, Object> contactRecord(Map<String, String> in) {
    Map<String, Object> out = new LinkedHashMap<>(in);
    String name = text(in, "FullName");
    if (name.isEmpty()) {
      name = (text(in, "FirstName") + " " + text(in, "LastName")).trim();
    }
    List<String> words = Splitter.on(' ').omitEmptyStrings().splitToList(name);
    out.put("NameFull", name);
    out.put("NameFirst", words.isEmpty() ? "" : words.get(0));
    out.put("NameLast", words.isEmpty() ? "" : words.get(words.size() - 1));
    out.put("CountryName", in.get("Country"));
    out.put("Results", text(in, "PostalCode").isEmpty() ? "AE01" : "AS01");
    return out;
  }

  /**
   * The trimmed value of a field, empty when it is missing.
   */
  private static String text(Map<String, ?> map, String field) {
    Object value = map.get(field);
    return value == null ? "" : value.toString().trim();
  }
}
