package com.drarara.engine.plugins.melissa;

import static com.drarara.engine.plugins.melissa.PersonatorConsumerEnricher.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.drarara.engine.MapSetupInfo;
import com.drarara.engine.extensionpoint.IDataRow;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class PersonatorConsumerEnricherTest extends ServiceStandInTest {
  private static final Set<String> INPUTS = ImmutableSet.of(IN_FIRSTNAME, IN_LASTNAME, IN_FULLNAME, IN_ADDRESS_LINE_1,
      IN_ADDRESS_LINE_2, IN_CITY, IN_STATE, IN_POSTAL_CODE, IN_COUNTRY);
  private static final Set<String> OUTPUTS = ImmutableSet.of(OUT_RESULTS, OUT_NAMEFULL, OUT_NAME_FIRST, OUT_NAME_LAST,
      OUT_COUNTRY, OUT_TRANSMISSION_RESULT, OUT_FORMATTED_ADDRESS);
  private static final IDataRow ADA = row(IN_FIRSTNAME, "Ada", IN_LASTNAME, "Lovelace", IN_ADDRESS_LINE_1, "1 Main St",
      IN_ADDRESS_LINE_2, "Apt 4", IN_CITY, "Springfield", IN_STATE, "IL", IN_POSTAL_CODE, "62701", IN_COUNTRY, "US");
  /**
   * This row gives only a full name, and its second address line is blank, so it must be dropped
   * from the formatted address.
   */
  private static final IDataRow ALAN = row(IN_FULLNAME, "Alan Mathison Turing", IN_ADDRESS_LINE_1, "22 Oak Ave",
      IN_ADDRESS_LINE_2, " ", IN_CITY, "Boston", IN_STATE, "MA", IN_POSTAL_CODE, "02101", IN_COUNTRY, "US");

  private static List<IDataRow> enrich(Map<String, String> parameters, int batchSize, IDataRow... rows) {
    return run(new PersonatorConsumerEnricher(), parameters, INPUTS, OUTPUTS, batchSize, ImmutableList.copyOf(rows));
  }

  @Test
  void enrichesRowsWithMappedOutputsTransmissionResultAndFormattedAddress() {
    List<IDataRow> out = enrich(ImmutableMap.of(PARAM_LICENSE, "key", PARAM_SSL, "false", PARAM_CHECK, "true",
        PARAM_VERIFY, "true", PARAM_ADV_ADDRESS_COR, "true", PARAM_DIACRITICS, "auto"), 10, ADA, ALAN);

    assertEquals(2, out.size());
    assertEquals("AS01", out.get(0).getValueAsString(OUT_RESULTS));
    assertEquals("Ada Lovelace", out.get(0).getValueAsString(OUT_NAMEFULL));
    assertEquals("Lovelace", out.get(0).getValueAsString(OUT_NAME_LAST));
    assertEquals("US", out.get(0).getValueAsString(OUT_COUNTRY));
    assertEquals("", out.get(0).getValueAsString(OUT_TRANSMISSION_RESULT));
    assertEquals("Apt 4, 1 Main St, Springfield, IL 62701", out.get(0).getValueAsString(OUT_FORMATTED_ADDRESS));
    assertEquals("Alan", out.get(1).getValueAsString(OUT_NAME_FIRST));
    assertEquals("Turing", out.get(1).getValueAsString(OUT_NAME_LAST));
    // The blank second address line leaves no empty ", " slot.
    assertEquals("22 Oak Ave, Boston, MA 02101", out.get(1).getValueAsString(OUT_FORMATTED_ADDRESS));
  }

  @Test
  void batchesAfterTheRequestLimitGetPlaceholderRows() {
    // A batch size of 2 splits the four rows into two batches; with a request limit of 2, only the
    // first batch gets real results.
    List<IDataRow> out = enrich(ImmutableMap.of(PARAM_LICENSE, "key", PARAM_SSL, "false", PARAM_REQUEST_LIMIT, "2"), 2,
        ADA, ALAN, ADA, ALAN);

    assertEquals(4, out.size());
    assertEquals("AS01", out.get(1).getValueAsString(OUT_RESULTS));
    for (IDataRow placeholder : out.subList(2, 4)) {
      assertEquals("", placeholder.getValueAsString(OUT_RESULTS));
      assertEquals("", placeholder.getValueAsString(OUT_FORMATTED_ADDRESS));
      // Placeholder rows leave the other outputs empty but carry PASSTHROUGH as their address key.
      assertEquals("PASSTHROUGH", placeholder.getValueAsString(OUT_ADDRESS_KEY));
    }
  }

  @Test
  void actionsAreTheTrueOnesInOrderAppended() {
    ApiMeta apiMeta = new ApiMeta("personator");
    MapSetupInfo setupInfo = new MapSetupInfo(ImmutableMap.of(PARAM_CHECK, "true", PARAM_VERIFY, "false", PARAM_MOVE, "true"),
        INPUTS, OUTPUTS);
    // Only parameters set to true are added, in the order they are appended; APPEND is unset and
    // VERIFY is false, so neither appears.
    assertEquals("Check,Move", ActionBuilder.create(apiMeta, setupInfo)
        .appendBoolean(PARAM_CHECK).appendBoolean(PARAM_VERIFY).appendBoolean(PARAM_APPEND).appendBoolean(PARAM_MOVE).build());
    // With no parameters at all, the action list is the empty string, not null.
    assertEquals("", ActionBuilder.create(apiMeta, new MapSetupInfo(ImmutableMap.of(), INPUTS, OUTPUTS))
        .appendBoolean(PARAM_CHECK).appendBoolean(PARAM_MOVE).build());
  }
}
