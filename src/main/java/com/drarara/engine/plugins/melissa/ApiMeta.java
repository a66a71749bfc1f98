/*
 * Loads three property resources from this class's package, named inputs_, outputs_ and params_
 * followed by the given suffix. Each one becomes a two-way map, so names can be looked up in both
 * directions. A property key is what the getters call the request, response or parameter property.
 * The value is the plugin-side field or parameter name. The maps are built once in the constructor
 * and never change afterwards.
 */
package com.drarara.engine.plugins.melissa;

import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Class loading the metadata used to call the Melissa API.
 */
public class ApiMeta {
	private final Map<String, String> inputMap;
	private final Map<String, String> outputMap;
	private final Map<String, String> requestMap;
	private final Map<String, String> responseMap;
	private final Map<String, String> paramMap;
	private final Map<String, String> optionMap;

	public ApiMeta(String suffix) {
		try {
			Properties p = new Properties();
			// A resource name without a leading slash is resolved relative to this class's
			// package.
			try (InputStream in = ApiMeta.class.getResourceAsStream("inputs_" + suffix + ".properties")) {
				p.load(in);
			}
			// Properties is a Map of Object to Object, which is why the raw cast is needed.
			// ImmutableBiMap rejects two keys that share one value, so every plugin name must map
			// back to exactly one property.
			BiMap<String, String> biMap = (BiMap) ImmutableBiMap.copyOf(p);
			inputMap = biMap;
			// The inverse is a view of the same bimap and answers lookups from plugin name to
			// property.
			requestMap = biMap.inverse();
			p = new Properties();
			try (InputStream in = ApiMeta.class.getResourceAsStream("outputs_" + suffix + ".properties")) {
				p.load(in);
			}
			biMap = (BiMap) ImmutableBiMap.copyOf(p);
			outputMap = biMap;
			responseMap = biMap.inverse();
			p = new Properties();
			try (InputStream in = ApiMeta.class.getResourceAsStream("params_" + suffix + ".properties")) {
				p.load(in);
			}
			biMap = (BiMap) ImmutableBiMap.copyOf(p);
			paramMap = biMap;
			optionMap = biMap.inverse();
		} catch (IOException e) {
			// The checked IOException is wrapped so the constructor can be called from a static
			// field initializer.
			throw new IllegalStateException(e);
		}
	}

	public Set<String> getAllParameterProperties() {
		return paramMap.keySet();
	}

	public Set<String> getAllRequestProperties() {
		return inputMap.keySet();
	}

	public Set<String> getAllResponseProperties() {
		return outputMap.keySet();
	}

	/**
	 * Returns null when the property key is not in the params file. The same holds for each lookup
	 * below.
	 */
	public String getParameter(String optionProperty) {
		return paramMap.get(optionProperty);
	}

	public String getParameterProperty(String parameter) {
		return optionMap.get(parameter);
	}

	public String getResponseProperty(String pluginOutput) {
		return responseMap.get(pluginOutput);
	}

	public String getPluginOutput(String responseProperty) {
		return outputMap.get(responseProperty);
	}

	public String getRequestProperty(String pluginInput) {
		return requestMap.get(pluginInput);
	}

	public String getPluginInput(String requestProperty) {
		return inputMap.get(requestProperty);
	}
}
