package com.drarara.engine;

import com.drarara.engine.extensionpoint.DataRow;
import com.drarara.engine.extensionpoint.IDataRow;
import com.drarara.engine.extensionpoint.IRowTransformer;
import com.drarara.engine.extensionpoint.IRowTransformerSetupInfo;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.FileReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

/**
 * Stand-in for the data engine's part in a run: loads a row transformer, sets it up, sends the
 * rows of a CSV file through it in batches, prints every output row, then tears it down.
 *
 * Usage: Engine TRANSFORMER_CLASS PARAMS_FILE ROWS_CSV OUTPUT_FIELDS BATCH_SIZE
 */
public class Engine {

  public static void main(String[] args) throws Exception {
    if (args.length != 5) {
      System.err.println("Usage: Engine TRANSFORMER_CLASS PARAMS_FILE ROWS_CSV OUTPUT_FIELDS BATCH_SIZE");
      System.exit(2);
    }
    Properties parameters = new Properties();
    try (Reader reader = new FileReader(args[1], StandardCharsets.UTF_8)) {
      parameters.load(reader);
    }
    // Plain CSV: the header names the mapped input fields; values hold no commas.
    List<String> lines = Files.readAllLines(Paths.get(args[2]), StandardCharsets.UTF_8);
    List<String> header = Splitter.on(',').trimResults().splitToList(lines.get(0));
    List<IDataRow> rows = new ArrayList<>();
    for (String line : Iterables.skip(lines, 1)) {
      if (!line.isBlank()) {
        List<String> values = Splitter.on(',').trimResults().splitToList(line);
        DataRow row = new DataRow();
        for (int i = 0; i < header.size(); i++) {
          row.setValue(header.get(i), i < values.size() ? values.get(i) : null);
        }
        rows.add(row);
      }
    }
    MapSetupInfo setupInfo = new MapSetupInfo(Maps.fromProperties(parameters), ImmutableSet.copyOf(header),
        ImmutableSet.copyOf(Splitter.on(',').trimResults().omitEmptyStrings().split(args[3])));
    try {
      IRowTransformer transformer = (IRowTransformer) Class.forName(args[0]).getDeclaredConstructor().newInstance();
      run(transformer, setupInfo, rows, Integer.parseInt(args[4]), System.out::println);
    } catch (Exception e) {
      System.err.println("Transformer failed: " + e);
      System.exit(1);
    }
  }

  /**
   * Sets the transformer up, hands each output row of each batch on, then tears it down.
   */
  public static void run(IRowTransformer transformer, IRowTransformerSetupInfo setupInfo, List<IDataRow> rows,
      int batchSize, Consumer<IDataRow> output) {
    transformer.setUp(setupInfo);
    for (List<IDataRow> batch : Lists.partition(rows, batchSize)) {
      transformer.transform(batch).forEach(output);
    }
    transformer.tearDown();
  }
}
