package com.drarara.engine.plugins.melissa;

import static com.drarara.engine.plugins.melissa.GlobalAddressVerificationEnricher.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.drarara.engine.MapSetupInfo;
import com.drarara.engine.extensionpoint.IDataRow;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class GlobalAddressVerificationEnricherTest extends ServiceStandInTest {
  private static final Set<String> INPUTS = ImmutableSet.of(IN_ADDRESS_LINE_1, IN_LOCALITY, IN_POSTAL_CODE, IN_COUNTRY);
  private static final Set<String> OUTPUTS = ImmutableSet.of(OUT_RESULTS, OUT_FORMATTED_ADDRESS, OUT_COUNTRY, OUT_TRANSMISSION_RESULT);
  private static final IDataRow BERLIN = row(IN_ADDRESS_LINE_1, "Unter den Linden 77", IN_LOCALITY, "Berlin", IN_POSTAL_CODE, "10117", IN_COUNTRY, "DE");
  private static final IDataRow NO_POSTAL_CODE = row(IN_ADDRESS_LINE_1, "1 Main Street", IN_LOCALITY, "Springfield", IN_COUNTRY, "US");

  private static List<IDataRow> enrich(Map<String, String> parameters, IDataRow... rows) {
    return run(new GlobalAddressVerificationEnricher(), parameters, INPUTS, OUTPUTS, 10, ImmutableList.copyOf(rows));
  }

  @Test
  void enrichesOneRowPerRecordFromTheResponse() {
    List<IDataRow> out = enrich(ImmutableMap.of(PARAM_LICENSE, "key", PARAM_SSL, "false", PARAM_DELIVERY_LINES, "true", PARAM_COUNTRY, "DE"),
        BERLIN, NO_POSTAL_CODE);

    assertEquals(2, out.size());
    assertEquals("AV11", out.get(0).getValueAsString(OUT_RESULTS));
    assertEquals("Unter den Linden 77;Berlin;10117", out.get(0).getValueAsString(OUT_FORMATTED_ADDRESS));
    assertEquals("DE", out.get(0).getValueAsString(OUT_COUNTRY));
    assertEquals("", out.get(0).getValueAsString(OUT_TRANSMISSION_RESULT));
    assertEquals("AE01", out.get(1).getValueAsString(OUT_RESULTS));
    // With no postal code, only the address line and the locality remain to be joined.
    assertEquals("1 Main Street;Springfield", out.get(1).getValueAsString(OUT_FORMATTED_ADDRESS));
    assertEquals("", out.get(1).getValueAsString(OUT_TRANSMISSION_RESULT));
  }

  @Test
  void failureCodesFailTheBatchOnARecordOrTransmissionCode() {
    // The second row comes back as AE01, which starts with the failure code AE, so the batch
    // throws even though the first row passed.
    assertThrows(IllegalStateException.class,
        () -> enrich(ImmutableMap.of(PARAM_LICENSE, "key", PARAM_SSL, "false", PARAM_FAILURE_CODES, "AE"), BERLIN, NO_POSTAL_CODE));
    assertThrows(IllegalStateException.class,
        () -> enrich(ImmutableMap.of(PARAM_LICENSE, "", PARAM_SSL, "false", PARAM_FAILURE_CODES, "GE"), BERLIN));
  }

  @Test
  void resultCodesFailOnATrimmedPrefixOnly() {
    ResultCodeProcessor processor = new ResultCodeProcessor("AE, GE05");
    processor.checkResultCode(null);
    processor.checkResultCode("AV11,GE04");
    // Blank and empty entries in the list match nothing; otherwise an empty prefix would fail
    // every code.
    new ResultCodeProcessor(" ,AE,,").checkResultCode("AV11,GE04");
    // " AE02" is trimmed before matching, so it starts with AE and fails.
    assertThrows(IllegalStateException.class, () -> processor.checkResultCode("AV11, AE02"));
    // An exact code counts as its own prefix.
    assertThrows(IllegalStateException.class, () -> processor.checkResultCode("GE05"));
  }

  @Test
  void optionsFollowSetUpOrderWithUnsetOnesLeftOut() {
    MapSetupInfo setupInfo = new MapSetupInfo(ImmutableMap.of(PARAM_COUNTRY, "DE", PARAM_OUTPUT_SCRIPT, "LATN", PARAM_DELIVERY_LINES, "false"),
        INPUTS, OUTPUTS);
    String options = OptionBuilder.create(new ApiMeta("global"), setupInfo)
        .appendBooleanOption(PARAM_DELIVERY_LINES)
        .appendStringOption(PARAM_LINE_SEPARATOR)
        .appendStringOption(PARAM_OUTPUT_SCRIPT)
        .appendStringOption(PARAM_COUNTRY)
        .build();
    // Options come out in append order rather than setup order, LINE_SEPARATOR is left out because
    // it is unset, and a false boolean becomes "off".
    assertEquals("DeliveryLines:off,OutputScript:LATN,CountryOfOrigin:DE", options);
  }
}
