/*
 * Builds the comma-separated option string of property:value pairs from setup parameters. Each
 * parameter name is translated through ApiMeta, and parameters that are absent are skipped. Call
 * create, chain the append methods in the desired order, then call build.
 */
package com.drarara.engine.plugins.melissa;

import com.drarara.engine.extensionpoint.IRowTransformerSetupInfo;

public class OptionBuilder {
  private final StringBuilder options = new StringBuilder();
  private final ApiMeta apiMeta;
  private final IRowTransformerSetupInfo setupInfo;

  private OptionBuilder(ApiMeta apiMeta, IRowTransformerSetupInfo setupInfo) {
    this.apiMeta = apiMeta;
    this.setupInfo = setupInfo;
  }

  public static OptionBuilder create(ApiMeta apiMeta, IRowTransformerSetupInfo setupInfo) {
    return new OptionBuilder(apiMeta, setupInfo);
  }

  /**
   * Appends the raw parameter value in its string form, whatever type it has.
   */
  public OptionBuilder appendStringOption(String parameter) {
    if (setupInfo.containsParameter(parameter)) {
      // A comma is written only before a second or later entry, so the string never starts with
      // one.
      if (options.length() > 0) {
        options.append(',');
      }
      options.append(apiMeta.getParameterProperty(parameter)).append(':').append((Object) setupInfo.getParameter(parameter));
    }
    return this;
  }

  /**
   * Includes the option only when the Boolean is non-null, and renders it as on or off. A true
   * value for a parameter mapped to X becomes X:on.
   */
  public OptionBuilder appendBooleanOption(String parameter) {
    if (setupInfo.getParameterAsBoolean(parameter) != null) {
      if (options.length() > 0) {
        options.append(',');
      }
      options.append(apiMeta.getParameterProperty(parameter)).append(':').append(setupInfo.getParameterAsBoolean(parameter) ? "on" : "off");
    }
    return this;
  }

  /**
   * Returns an empty string when nothing was appended.
   */
  public String build() {
    return options.toString();
  }
}
