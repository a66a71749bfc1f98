/*
 * Enriches batches of data rows by posting them to the Melissa Global Address web service. setUp
 * runs once and must precede transform. It reads the mapped fields, chooses http or https, builds
 * the client, and prepares the option string, an optional result-code checker and an optional row
 * limit. transform sends one request per batch, with one record per row tagged by a random ID. It
 * then maps each returned record, in the same position, onto a new row of output fields. tearDown
 * closes the client. API_META is static and shared by every instance.
 */
package com.drarara.engine.plugins.melissa;

import com.drarara.engine.extensionpoint.DataRow;
import com.drarara.engine.extensionpoint.IDataRow;
import com.drarara.engine.extensionpoint.IRowTransformer;
import com.drarara.engine.extensionpoint.IRowTransformerSetupInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.cxf.jaxrs.client.WebClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlobalAddressVerificationEnricher implements IRowTransformer {

  /**
   * Setup parameter names. The ones passed to OptionBuilder are translated through the params
   * mapping of API_META.
   */
  public static final String PARAM_DELIVERY_LINES = "PARAM_DELIVERY_LINES";
  public static final String PARAM_LICENSE = "PARAM_LICENSE";
  public static final String PARAM_LINE_SEPARATOR = "PARAM_LINE_SEPARATOR";
  public static final String PARAM_OUTPUT_SCRIPT = "PARAM_OUTPUT_SCRIPT";
  public static final String PARAM_COUNTRY = "PARAM_COUNTRY";
  public static final String PARAM_SSL = "PARAM_SSL";
  public static final String PARAM_FAILURE_CODES = "PARAM_FAILURE_CODES";
  public static final String PARAM_REQUEST_LIMIT = "PARAM_REQUEST_LIMIT";


  /**
   * Input field names. For each mapped one, API_META supplies the request property it is sent
   * under.
   */
  public static final String IN_ADDRESS_LINE_1 = "IN_ADDRESS_LINE_1";
  public static final String IN_ADDRESS_LINE_2 = "IN_ADDRESS_LINE_2";
  public static final String IN_DOUBLE_DEP_LOC = "IN_DOUBLE_DEP_LOC";
  public static final String IN_DEP_LOC = "IN_DEP_LOC";
  public static final String IN_LOCALITY = "IN_LOCALITY";
  public static final String IN_SUB_ADMIN_AREA = "IN_SUB_ADMIN_AREA";
  public static final String IN_ADMIN_AREA = "IN_ADMIN_AREA";
  public static final String IN_SUB_NAT_AREA = "IN_SUB_NAT_AREA";
  public static final String IN_ADDRESS_LINE_3 = "IN_ADDRESS_LINE_3";
  public static final String IN_ADDRESS_LINE_4 = "IN_ADDRESS_LINE_4";
  public static final String IN_ADDRESS_LINE_5 = "IN_ADDRESS_LINE_5";
  public static final String IN_ADDRESS_LINE_6 = "IN_ADDRESS_LINE_6";
  public static final String IN_ADDRESS_LINE_7 = "IN_ADDRESS_LINE_7";
  public static final String IN_ADDRESS_LINE_8 = "IN_ADDRESS_LINE_8";
  public static final String IN_POSTAL_CODE = "IN_POSTAL_CODE";
  public static final String IN_COUNTRY = "IN_COUNTRY";

  /**
   * Output field names, each filled from the response property that API_META maps it to.
   * OUT_TRANSMISSION_RESULT and OUT_ADDRESS_KEY are also set directly by this class.
   */
  public static final String OUT_RESULTS = "OUT_RESULTS";
  public static final String OUT_FORMATTED_ADDRESS = "OUT_FORMATTED_ADDRESS";
  public static final String OUT_TRANSMISSION_RESULT = "OUT_TRANSMISSION_RESULT";
  public static final String OUT_ADDRESS_KEY = "OUT_ADDRESS_KEY";
  public static final String OUT_ADDRESS_LINE_1 = "OUT_ADDRESS_LINE_1";
  public static final String OUT_ADDRESS_LINE_2 = "OUT_ADDRESS_LINE_2";
  public static final String OUT_LATITUDE = "OUT_LATITUDE";
  public static final String OUT_LONGITUDE = "OUT_LONGITUDE";
  public static final String OUT_ADDRESS_LINE_3 = "OUT_ADDRESS_LINE_3";
  public static final String OUT_ADDRESS_LINE_4 = "OUT_ADDRESS_LINE_4";
  public static final String OUT_ADDRESS_LINE_5 = "OUT_ADDRESS_LINE_5";
  public static final String OUT_ADDRESS_LINE_6 = "OUT_ADDRESS_LINE_6";
  public static final String OUT_ADDRESS_LINE_7 = "OUT_ADDRESS_LINE_7";
  public static final String OUT_ADDRESS_LINE_8 = "OUT_ADDRESS_LINE_8";
  public static final String OUT_ORGANISATION = "OUT_ORGANISATION";
  public static final String OUT_SUB_PREMISE = "OUT_SUB_PREMISE";
  public static final String OUT_DOUBLE_DEP_LOC = "OUT_DOUBLE_DEP_LOC";
  public static final String OUT_DEP_LOC = "OUT_DEP_LOC";
  public static final String OUT_LOCALITY = "OUT_LOCALITY";
  public static final String OUT_SUB_ADMIN_AREA = "OUT_SUB_ADMIN_AREA";
  public static final String OUT_ADMIN_AREA = "OUT_ADMIN_AREA";
  public static final String OUT_POSTAL_CODE = "OUT_POSTAL_CODE";
  public static final String OUT_ADDRESS_TYPE = "OUT_ADDRESS_TYPE";
  public static final String OUT_SUB_NAT_AREA = "OUT_SUB_NAT_AREA";
  public static final String OUT_COUNTRY = "OUT_COUNTRY";
  public static final String OUT_COUNTRY_ISO3166_A2 = "OUT_COUNTRY_ISO3166_A2";
  public static final String OUT_COUNTRY_ISO3166_A3 = "OUT_COUNTRY_ISO3166_A3";
  public static final String OUT_COUNTRY_ISO3166_NUM = "OUT_COUNTRY_ISO3166_NUM";
  public static final String OUT_THOROUGHFARE = "OUT_THOROUGHFARE";
  public static final String OUT_THOROUGHFARE_PRE = "OUT_THOROUGHFARE_PRE";
  public static final String OUT_THOROUGHFARE_LEAD = "OUT_THOROUGHFARE_LEAD";
  public static final String OUT_THOROUGHFARE_NAME = "OUT_THOROUGHFARE_NAME";
  public static final String OUT_THOROUGHFARE_TRAIL = "OUT_THOROUGHFARE_TRAIL";
  public static final String OUT_THOROUGHFARE_POST = "OUT_THOROUGHFARE_POST";
  public static final String OUT_DEP_THOROUGHFARE = "OUT_DEP_THOROUGHFARE";
  public static final String OUT_DEP_THOROUGHFARE_PRE = "OUT_DEP_THOROUGHFARE_PRE";
  public static final String OUT_DEP_THOROUGHFARE_LEAD = "OUT_DEP_THOROUGHFARE_LEAD";
  public static final String OUT_DEP_THOROUGHFARE_NAME = "OUT_DEP_THOROUGHFARE_NAME";
  public static final String OUT_DEP_THOROUGHFARE_TRAIL = "OUT_DEP_THOROUGHFARE_TRAIL";
  public static final String OUT_DEP_THOROUGHFARE_POST = "OUT_DEP_THOROUGHFARE_POST";
  public static final String OUT_BUILDING = "OUT_BUILDING";
  public static final String OUT_PREMISES_TYPE = "OUT_PREMISES_TYPE";
  public static final String OUT_PREMISES_NUMBER = "OUT_PREMISES_NUMBER";
  public static final String OUT_SUB_PREMISES_TYPE = "OUT_SUB_PREMISES_TYPE";
  public static final String OUT_SUB_PREMISES_NUMBER = "OUT_SUB_PREMISES_NUMBER";
  public static final String OUT_POSTBOX = "OUT_POSTBOX";

  private final Logger logger = LoggerFactory.getLogger(getClass());

  private Set<String> mappedOutputs;
  private Set<String> mappedInputs;

  private WebClient client;
  private String licenseKey;
  private String options;
  /**
   * Stays null unless PARAM_FAILURE_CODES is given, and in that case no result codes are checked.
   */
  private ResultCodeProcessor codeProcessor = null;

  private static final String BASE_URL = "address.melissadata.net/V3/WEB/GlobalAddress/doGlobalAddress";
  /**
   * Loaded once when the class initializes, from the resource files with the suffix global. A
   * failed load makes class initialization fail.
   */
  private static final ApiMeta API_META = new ApiMeta("global");

  /**
   * Null means no limit is enforced.
   */
  private Integer requestLimit = null;
  /**
   * Counts rows, not HTTP calls, over the transformer's whole life. AtomicInteger keeps the count
   * correct if batches run concurrently.
   */
  private AtomicInteger currentRequestCount = new AtomicInteger(0);


  @Override
  public void setUp(IRowTransformerSetupInfo setupInfo) {
    mappedOutputs = setupInfo.getMappedOutputFields();
    mappedInputs = setupInfo.getMappedInputFields();

    String url;
    // HTTPS is the default, and only an explicit PARAM_SSL value can switch to plain HTTP.
    boolean ssl = true;

    if(setupInfo.containsParameter(PARAM_SSL)) {
      ssl = setupInfo.getParameterAsBoolean(PARAM_SSL);
    }
    if(ssl) {
      url = "https://" + BASE_URL;
    } else {
      url = "http://" + BASE_URL;
    }

    client = ClientBuilder.createWebClient(url);
    licenseKey = setupInfo.getParameterAsString(PARAM_LICENSE);

    // The option string follows the order of these calls and skips absent parameters. For example,
    // with delivery lines true and only a country set, it reads "p1:on,p2:value", where p1 and p2
    // are the mapped property names.
    options = OptionBuilder.create(API_META, setupInfo)
                          .appendBooleanOption(PARAM_DELIVERY_LINES)
                          .appendStringOption(PARAM_LINE_SEPARATOR)
                          .appendStringOption(PARAM_OUTPUT_SCRIPT)
                          .appendStringOption(PARAM_COUNTRY)
                          .build();



    if(setupInfo.containsParameter(PARAM_FAILURE_CODES)) {
      codeProcessor = new ResultCodeProcessor(setupInfo.getParameterAsString(PARAM_FAILURE_CODES));
    }

    if (setupInfo.containsParameter(PARAM_REQUEST_LIMIT)) {
      requestLimit = setupInfo.getParameterAsInteger(PARAM_REQUEST_LIMIT);
    }
  }

  /**
   * When a limit is set, getAndAdd returns the count before this batch, so a batch may cross the
   * limit and still be sent. With a limit of 100 and batches of 60, the first batch sees 0 and is
   * sent, and the second sees 60 and is sent, bringing the count to 120. The third sees 120 and
   * gets placeholder rows. Skipped batches still add to the counter. With no limit, the counter is
   * never touched.
   */
  @Override
  public List<IDataRow> transform(List<IDataRow> dataRowsBatch) {
    // check request limit
    if(this.requestLimit != null && currentRequestCount.getAndAdd(dataRowsBatch.size()) >= requestLimit) {
        // return request limit exceeded
      return getEmptyRows(dataRowsBatch);
    } else {
      Map<String, Object> globalRequest = new HashMap<>();
      globalRequest.put("TransmissionReference", "");
      // The license key is sent as the customer ID on every request.
      globalRequest.put("CustomerID", licenseKey);
      globalRequest.put("Options", options);

      // Holds one ID per row, in row order, so the response order can be verified later.
      List<String> ids = new ArrayList<>();
      List<Map<String, String>> requests = new ArrayList<>();
      globalRequest.put("Records", requests);
      for (IDataRow iDataRow : dataRowsBatch) {
        // A fresh UUID per row ties each returned record back to its request position.
        String uuid = UUID.randomUUID().toString();
        ids.add(uuid);
        Map<String, String> req = new HashMap<>();
        requests.add(req);

        req.put("RecordID", uuid);
        // Each mapped input is copied into the record under its request property name.
        for (String input : mappedInputs) {
          req.put(API_META.getRequestProperty(input), iDataRow.getValueAsString(input));
        }
      }
      if (logger.isTraceEnabled()) {
        logger.trace("Melissa Request: {}", requests);
      }

      // Jackson serializes the map as the JSON body, and the JSON reply is parsed back into a
      // plain Map.
      Map<String, Object> responseMap = client.post(globalRequest, Map.class);

      if(logger.isDebugEnabled()) {
        logger.debug("Response: TotalRecords {}, TransmissionResults: {}, ServiceVersion: {}", responseMap.get("TotalRecords"), responseMap.get("TransmissionResults"), responseMap.get("Version"));
      }

      // The transmission-wide code is checked before any record, so a rejected batch is never
      // mapped.
      if(codeProcessor != null) {
        codeProcessor.checkResultCode((String) responseMap.get("TransmissionResults"));
      }

      List<IDataRow> responseRows = new ArrayList<>();
      // Jackson yields each record as a map from response property names to values.
      List<Map<String, Object>> results = (List<Map<String, Object>>) responseMap.get("Records");
      if (logger.isTraceEnabled()) {
        logger.trace("Melissa Response: {}", results);
      }
      // Records are matched to rows by position, not by looking up their IDs.
      for (int i = 0; i < results.size(); i++) {
        Map<String, Object> res = results.get(i);

        if(codeProcessor != null) {
          // Each record's own result codes are checked as well.
          codeProcessor.checkResultCode((String) res.get("Results"));
        }

        String id = (String) res.get("RecordID");
        // The check fails as soon as the record at position i does not carry the ID generated for
        // row i.
        if (!ids.get(i).equals(id)) {
          throw new IllegalStateException("Response are not given in the expected order");
        }
        DataRow dataRow = new DataRow();
        responseRows.add(dataRow);

        // An output whose response property is missing from the record is set to null.
        for (String mappedOutput : mappedOutputs) {
          dataRow.setValue(mappedOutput, res.get(API_META.getResponseProperty(mappedOutput)));
        }
        // The transmission result is sent once per response, so every row gets the same value.
        if (mappedOutputs.contains(OUT_TRANSMISSION_RESULT)) {
          dataRow.setValue(OUT_TRANSMISSION_RESULT, responseMap.get("TransmissionResults"));
        }

      }
      return responseRows;
    }
  }

  /**
   * Builds one placeholder row per input row, with every mapped output set to an empty string.
   * OUT_ADDRESS_KEY is set to PASSTHROUGH even when it is not mapped. The limit message is logged
   * once per skipped batch.
   */
  private List<IDataRow> getEmptyRows(List<IDataRow> req) {
    List<IDataRow> rows = new ArrayList<>();

    for(int i = 0; i < req.size(); i++) {
      DataRow row = new DataRow();

      for(String mappedOutput: mappedOutputs) {
        row.setValue(mappedOutput, "");
      }
      row.setValue(OUT_ADDRESS_KEY, "PASSTHROUGH");
      rows.add(row);
    }
    logger.info("Request limit exceeded");
    return rows;
  }

  /**
   * Relies on setUp having created the client.
   */
  @Override
  public void tearDown() {
    client.close();
  }


}
