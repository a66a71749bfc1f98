package com.drarara.engine.plugins.melissa;

import com.google.common.base.Splitter;

public class ResultCodeProcessor {

	private final Iterable<String> errorCodes;
	
	

	public ResultCodeProcessor(String codes) {
		// Codes come from a comma-separated list and are trimmed; empty ones are dropped. Each one
		// acts as a prefix, not as an exact match.
		errorCodes = Splitter.on(',').trimResults().omitEmptyStrings().split(codes);
	}



	/**
	 * A null code string passes. Any trimmed result code that starts with a configured code
	 * throws.
	 */
	public void checkResultCode(String resultCodes) {
		if (resultCodes!=null) {
			
		 Iterable<String> results = Splitter.on(',').trimResults().split(resultCodes);
		  
		 for (String code : results) {
			  for (String errorCode : errorCodes) {
				  if (code.startsWith(errorCode)) {
					  throw new IllegalStateException("Enrichment fails with code " + code);
				  }
			}
		}
		 
		}
	}
}
