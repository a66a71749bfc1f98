package com.drarara.engine.plugins.melissa;

import com.drarara.engine.Engine;
import com.drarara.engine.MapSetupInfo;
import com.drarara.engine.extensionpoint.DataRow;
import com.drarara.engine.extensionpoint.IDataRow;
import com.drarara.engine.extensionpoint.IRowTransformer;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import webservice.MelissaServiceStub;

/**
 * Starts the service stand-in on a free port and points the JVM's proxy settings at it, then runs a
 * transformer through the start.
 */
abstract class ServiceStandInTest {
  private static HttpServer server;

  @BeforeAll
  static void startServiceStandIn() throws IOException {
    // Port 0 lets the system choose a free port, which is then read back from the server's
    // address.
    server = MelissaServiceStub.start(0);
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
  }

  @AfterAll
  static void stopServiceStandIn() {
    server.stop(0);
  }

  static List<IDataRow> run(IRowTransformer transformer, Map<String, String> parameters, Set<String> inputs,
      Set<String> outputs, int batchSize, List<IDataRow> rows) {
    List<IDataRow> out = new ArrayList<>();
    // The output rows are collected in the order the engine hands them on, batch by batch, which
    // is the order the tests index into.
    Engine.run(transformer, new MapSetupInfo(parameters, inputs, outputs), rows, batchSize, out::add);
    return out;
  }

  /**
   * The arguments alternate between field and value; an odd count throws
   * ArrayIndexOutOfBoundsException when it reads the missing last value.
   */
  static IDataRow row(String... fieldsAndValues) {
    DataRow row = new DataRow();
    for (int i = 0; i < fieldsAndValues.length; i += 2) {
      row.setValue(fieldsAndValues[i], fieldsAndValues[i + 1]);
    }
    return row;
  }
}
