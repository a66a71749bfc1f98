/*
 * Collects the API property names of boolean setup parameters that are set to true and joins them
 * with commas. Call create, chain appendBoolean once per parameter, then call build.
 */
package com.drarara.engine.plugins.melissa;

import com.google.common.base.Joiner;
import com.drarara.engine.extensionpoint.IRowTransformerSetupInfo;

import java.util.ArrayList;
import java.util.List;

public class ActionBuilder {
  List<String> actionList = new ArrayList<>();
  private final ApiMeta apiMeta;
  private final IRowTransformerSetupInfo setupInfo;

  private ActionBuilder(ApiMeta apiMeta, IRowTransformerSetupInfo setupInfo) {
    this.apiMeta = apiMeta;
    this.setupInfo = setupInfo;
  }

  public static ActionBuilder create(ApiMeta apiMeta, IRowTransformerSetupInfo setupInfo) {
    return new ActionBuilder(apiMeta, setupInfo);
  }

  public ActionBuilder appendBoolean(String parameter) {
    // The null check must come first because the Boolean is unboxed. A parameter that is absent,
    // null or false adds nothing.
    if(setupInfo.getParameterAsBoolean(parameter) != null && setupInfo.getParameterAsBoolean(parameter)) {

      this.actionList.add(apiMeta.getParameterProperty(parameter));

    }
    return this;
  }

  public String build() {
    // With no true parameters, the result is an empty string.
    return Joiner.on(',').join(actionList);
  }
}
