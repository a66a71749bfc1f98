/*
 * Enriches batches of rows through a remote contact-verify web service: all rows in a batch go out
 * as one POST, and each returned record becomes a new output row. `setUp` must run first. It
 * builds the web client, license key, options, actions and column list that every `transform` call
 * reuses, and `tearDown` closes that client. `transform` builds request records from the mapped
 * inputs and can reject the whole batch through `ResultCodeProcessor` when a configured result
 * code appears. It can also add a formatted address assembled from parts of each response record.
 * A shared row counter can cap how many rows are sent; after the cap, placeholder rows come back
 * and the service is not called.
 */
package com.drarara.engine.plugins.melissa;

import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.drarara.engine.extensionpoint.DataRow;
import com.drarara.engine.extensionpoint.IDataRow;
import com.drarara.engine.extensionpoint.IRowTransformer;
import com.drarara.engine.extensionpoint.IRowTransformerSetupInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.cxf.jaxrs.client.WebClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance keeps its configuration in instance fields between `setUp` and `tearDown`. The only
 * state that `transform` changes is the request counter, which is atomic, so several batches may
 * pass through the same instance.
 */
public class PersonatorConsumerEnricher implements IRowTransformer {

	
	/* Parameters */
	public static final String PARAM_LICENSE = "PARAM_LICENSE";
	/**
	 * Only `setUp` reads these parameter keys. `PARAM_CHECK` through `PARAM_MOVE` build the
	 * Actions value, and the five after them build the Options value, in the order they are
	 * appended there.
	 */
	public static final String PARAM_CHECK = "PARAM_CHECK";
	public static final String PARAM_VERIFY = "PARAM_VERIFY";
	public static final String PARAM_APPEND = "PARAM_APPEND";
	public static final String PARAM_MOVE = "PARAM_MOVE";
	public static final String PARAM_ADV_ADDRESS_COR = "PARAM_ADV_ADDRESS_COR";
	public static final String PARAM_USE_PREF_CITY = "PARAM_USE_PREF_CITY";
	public static final String PARAM_CENTRIC_HINT = "PARAM_CENTRIC_HINT";
	public static final String PARAM_DIACRITICS = "PARAM_DIACRITICS";
	public static final String PARAM_APPEND_OPTION = "PARAM_APPEND_OPTION";
	public static final String PARAM_SSL = "PARAM_SSL";
	public static final String PARAM_RESTRICT_COLUMNS = "PARAM_RESTRICT_COLUMNS";
	public static final String PARAM_FAILURE_CODES = "PARAM_FAILURE_CODES";
	public static final String PARAM_REQUEST_LIMIT = "PARAM_REQUEST_LIMIT";
	
	/* Inputs */
	public static final String IN_FREEFORM = "IN_FREEFORM";
	/**
	 * For each input key mapped during setup, `transform` looks up a request property name in
	 * `API_META`, and the row's value is sent under that name.
	 */
	public static final String IN_FIRSTNAME = "IN_FIRSTNAME";
	public static final String IN_LASTNAME = "IN_LASTNAME";
	public static final String IN_FULLNAME = "IN_FULLNAME";
	public static final String IN_COMPANY_NAME = "IN_COMPANY_NAME";
	public static final String IN_ADDRESS_LINE_1 = "IN_ADDRESS_LINE_1";
	public static final String IN_ADDRESS_LINE_2 = "IN_ADDRESS_LINE_2";
	public static final String IN_CITY = "IN_CITY";
	public static final String IN_STATE = "IN_STATE";
	public static final String IN_POSTAL_CODE = "IN_POSTAL_CODE";
	public static final String IN_COUNTRY = "IN_COUNTRY";
	public static final String IN_LAST_LINE = "IN_LAST_LINE";
	public static final String IN_EMAIL = "IN_EMAIL";
	public static final String IN_PHONE = "IN_PHONE";
	public static final String IN_IP_ADDRESS = "IN_IP_ADDRESS";
	public static final String IN_BIRTH_DAY = "IN_BIRTH_DAY";
	public static final String IN_BIRTH_MONTH = "IN_BIRTH_MONTH";
	public static final String IN_BIRTH_YEAR = "IN_BIRTH_YEAR";
	public static final String IN_FORMAT = "IN_FORMAT";
	public static final String IN_MELISSA_ADDRESS_KEY = "IN_MELISSA_ADDRESS_KEY";
	public static final String IN_RECORD_ID = "N_RECORD_ID";
	public static final String IN_SOCIAL_SECURITY = "N_SOCIAL_SECURITY";
	
	/* Outputs */
	public static final String OUT_RESULTS = "OUT_RESULTS";
	/**
	 * This output has no response property of its own. `setUp` removes it from the mapped outputs,
	 * and `transform` builds it from the address parts of each record.
	 */
	public static final String OUT_FORMATTED_ADDRESS="OUT_FORMATTED_ADDRESS";
	/**
	 * This value is taken from the batch-level TransmissionResults, so every row of a batch gets
	 * the same value, set after the per-record copy.
	 */
	public static final String OUT_TRANSMISSION_RESULT = "OUT_TRANSMISSION_RESULT";
	public static final String OUT_ADDRESS_EXTRA = "OUT_ADDRESS_EXTRA";
	/**
	 * `getEmptyRows` sets this key to a fixed marker on every placeholder row, even when it was
	 * not mapped.
	 */
	public static final String OUT_ADDRESS_KEY = "OUT_ADDRESS_KEY";
	public static final String OUT_ADDRESS_LINE_1 = "OUT_ADDRESS_LINE_1";
	public static final String OUT_ADDRESS_LINE_2 = "OUT_ADDRESS_LINE_2";
	public static final String OUT_CITY = "OUT_CITY";
	public static final String OUT_COMPANY_NAME = "OUT_COMPANY_NAME";
	public static final String OUT_EMAIL = "OUT_EMAIL";
	public static final String OUT_NAMEFULL = "OUT_NAMEFULL";
	public static final String OUT_PHONE = "OUT_PHONE";
	public static final String OUT_POSTAL_CODE = "OUT_POSTAL_CODE";
	public static final String OUT_STATE = "OUT_STATE";
	public static final String OUT_ADDRESS_TYPE_CODE = "OUT_ADDRESS_TYPE_CODE";
	public static final String OUT_CARRIER_ROUTE = "OUT_CARRIER_ROUTE";
	public static final String OUT_CITY_ABBR = "OUT_CITY_ABBR";
	public static final String OUT_COUNTRY_CODE = "OUT_COUNTRY_CODE";
	public static final String OUT_COUNTRY = "OUT_COUNTRY";
	public static final String OUT_DELIVERY_IND = "OUT_DELIVERY_IND";
	public static final String OUT_DELIVERY_PC_DIGIT = "OUT_DELIVERY_PC_DIGIT";
	public static final String OUT_DELIVERY_PC = "OUT_DELIVERY_PC";
	public static final String OUT_STATE_NAME = "OUT_STATE_NAME";
	public static final String OUT_URBAN_NAME = "OUT_URBAN_NAME";
	public static final String OUT_UTC = "OUT_UTC";
	public static final String OUT_CBSA_CODE = "OUT_CBSA_CODE";
	public static final String OUT_CBSA_DIV_CODE = "OUT_CBSA_DIV_CODE";
	public static final String OUT_CBSA_DIV_LEVEL = "OUT_CBSA_DIV_LEVEL";
	public static final String OUT_CBSA_DIV_TITLE = "OUT_CBSA_DIV_TITLE";
	public static final String OUT_CBSA_LEVEL = "OUT_CBSA_LEVEL";
	public static final String OUT_CBSA_TITLE = "OUT_CBSA_TITLE";
	public static final String OUT_CENSUS_BLOCK = "OUT_CENSUS_BLOCK";
	public static final String OUT_CENSUS_TRACT = "OUT_CENSUS_TRACT";
	public static final String OUT_LATITUDE = "OUT_LATITUDE";
	public static final String OUT_LONGITUDE = "OUT_LONGITUDE";
	public static final String OUT_CONGRESS_DISTRICT = "OUT_CONGRESS_DISTRICT";
	public static final String OUT_COUNTY_FIPS = "OUT_COUNTY_FIPS";
	public static final String OUT_PLACE_CODE = "OUT_PLACE_CODE";
	public static final String OUT_PLACE_NAME = "OUT_PLACE_NAME";
	public static final String OUT_GENDER = "OUT_GENDER";
	public static final String OUT_GENDER2 = "OUT_GENDER2";
	public static final String OUT_NAME_FIRST = "OUT_NAME_FIRST";
	public static final String OUT_NAME_FIRST2 = "OUT_NAME_FIRST2";
	public static final String OUT_NAME_LAST2 = "OUT_NAME_LAST2";
	public static final String OUT_NAME_LAST = "OUT_NAME_LAST";
	public static final String OUT_NAME_MIDDLE2 = "OUT_NAME_MIDDLE2";
	public static final String OUT_NAME_MIDDLE = "OUT_NAME_MIDDLE";
	public static final String OUT_NAME_PREFIX2 = "OUT_NAME_PREFIX2";
	public static final String OUT_NAME_PREFIX = "OUT_NAME_PREFIX";
	public static final String OUT_NAME_SUFFIX2 = "OUT_NAME_SUFFIX2";
	public static final String OUT_NAME_SUFFIX = "OUT_NAME_SUFFIX";
	public static final String OUT_SALUTATION = "OUT_SALUTATION";
	public static final String OUT_ADDR_DELIV_INST = "OUT_ADDR_DELIV_INST";
	public static final String OUT_ADDR_NUMBER = "OUT_ADDR_NUMBER";
	public static final String OUT_ADDR_LOCK_BOX = "OUT_ADDR_LOCK_BOX";
	public static final String OUT_ADDR_POST_DIR = "OUT_ADDR_POST_DIR";
	public static final String OUT_ADDR_PRE_DIR = "OUT_ADDR_PRE_DIR";
	public static final String OUT_ADDR_PRIV_MAIL_NAME = "OUT_ADDR_PRIV_MAIL_NAME";
	public static final String OUT_ADDR_PRIV_MAIL_RANGE = "OUT_ADDR_PRIV_MAIL_RANGE";
	public static final String OUT_ADDR_ROUTE_SERVICE = "OUT_ADDR_ROUTE_SERVICE";
	public static final String OUT_ADDR_ST_NAME = "OUT_ADDR_ST_NAME";
	public static final String OUT_ADDR_ST_SUFFIX = "OUT_ADDR_ST_SUFFIX";
	public static final String OUT_ADDR_SUITE_NAME = "OUT_ADDR_SUITE_NAME";
	public static final String OUT_ADDR_SUITE_NUMBER = "OUT_ADDR_SUITE_NUMBER";
	public static final String OUT_MAIL_DOMAIN_NAME = "OUT_MAIL_DOMAIN_NAME";
	public static final String OUT_MAILBOX_NAME = "OUT_MAILBOX_NAME";
	public static final String OUT_MAIL_TOP_DOMAIN = "OUT_MAIL_TOP_DOMAIN";
	public static final String OUT_PHONE_AREA_CODE = "OUT_PHONE_AREA_CODE";
	public static final String OUT_PHONE_NEW_AREA_CODE = "OUT_PHONE_NEW_AREA_CODE";
	public static final String OUT_PHONE_EXT = "OUT_PHONE_EXT";
	public static final String OUT_PHONE_PREFIX = "OUT_PHONE_PREFIX";
	public static final String OUT_PHONE_SUFFIX = "OUT_PHONE_SUFFIX";
	public static final String OUT_COUNTY_NAME = "OUT_COUNTY_NAME";
	public static final String OUT_CHILDREN_AGE_RANGE = "OUT_CHILDREN_AGE_RANGE";
	public static final String OUT_CREDIT_CARD_USER = "OUT_CREDIT_CARD_USER";
	public static final String OUT_DATE_OF_BIRTH = "OUT_DATE_OF_BIRTH";
	public static final String OUT_DATE_OF_DEATH = "OUT_DATE_OF_DEATH";
	public static final String OUT_DEMOGRAPHICS_GENDER = "OUT_DEMOGRAPHICS_GENDER";
	public static final String OUT_DEMOGRAPHICS_RESULTS = "OUT_DEMOGRAPHICS_RESULTS";
	public static final String OUT_EDUCATION = "OUT_EDUCATION";
	public static final String OUT_ETHNIC_CODE = "OUT_ETHNIC_CODE";
	public static final String OUT_ETHNIC_GROUP = "OUT_ETHNIC_GROUP";
	public static final String OUT_HOUSEHOLD_INCOME = "OUT_HOUSEHOLD_INCOME";
	public static final String OUT_HOUSEHOLD_SIZE = "OUT_HOUSEHOLD_SIZE";
	public static final String OUT_LENGTH_OF_RESIDENCE = "OUT_LENGTH_OF_RESIDENCE";
	public static final String OUT_MARTIAL_STATUS = "OUT_MARTIAL_STATUS";
	public static final String OUT_POLITICAL_PARTY = "OUT_POLITICAL_PARTY";
	public static final String OUT_PRESENCE_OF_CHILDREN = "OUT_PRESENCE_OF_CHILDREN";
	public static final String OUT_PRESENCE_OF_SENIOR = "OUT_PRESENCE_OF_SENIOR";
	public static final String OUT_MOVE_DATE = "OUT_MOVE_DATE";
	public static final String OUT_OCCUPATION = "OUT_OCCUPATION";
	public static final String OUT_OWN_RENT = "OUT_OWN_RENT";
	public static final String OUT_PHONE_COUNTRY_CODE = "OUT_PHONE_COUNTRY_CODE";
	public static final String OUT_PHONE_COUNTRY_NAME = "OUT_PHONE_COUNTRY_NAME";
	
	private final Logger logger = LoggerFactory.getLogger(getClass());
	
	/**
	 * This is a private copy of the configured outputs, so removing the formatted-address key does
	 * not change the set held by the setup info.
	 */
	private Set<String> mappedOutputs;
	/**
	 * This set is stored as given and walked once per row, so each request record holds exactly
	 * these inputs.
	 */
	private Set<String> mappedInputs;
	private WebClient client;
	private String licenseKey;
	private String options;
	private String actions;
	/**
	 * Without the restrict parameter, `setUp` replaces this with the response property names of
	 * the mapped outputs.
	 */
	private String columns = "";
	/**
	 * A null value means no result codes are checked, and no response can make `transform` throw
	 * for its codes.
	 */
	private ResultCodeProcessor codeProcessor = null;
	
	private static final String BASE_URL="personator.melissadata.net/v3/WEB/ContactVerify/doContactVerify";
	private static final ApiMeta API_META = new ApiMeta("personator");
	
	/**
	 * A null value means there is no limit. Otherwise it counts rows, not calls.
	 */
	private Integer requestLimit = null;
	private AtomicInteger currentRequestCount = new AtomicInteger(0);
	private boolean formattedAddress = false;
	

	@Override
	public void setUp(IRowTransformerSetupInfo setupInfo) {
		
		// The formatted-address key must leave this set before the default column list is built,
		// so it is never looked up as a response property.
		mappedOutputs = new HashSet<>(setupInfo.getMappedOutputFields());
		if (mappedOutputs.contains(OUT_FORMATTED_ADDRESS)) {
			formattedAddress = true;
			mappedOutputs.remove(OUT_FORMATTED_ADDRESS);
		}
		
		mappedInputs = setupInfo.getMappedInputFields();
		
		// SSL is used when the parameter is absent; only an explicit false switches the scheme to
		// plain HTTP.
		boolean ssl = true;
		if (setupInfo.containsParameter(PARAM_SSL)) {
			ssl = setupInfo.getParameterAsBoolean(PARAM_SSL);
		}
		
		String url;
		if (ssl) {
			url = "https://"+BASE_URL;
		} else {
			url = "http://"+BASE_URL;
		}
	
		
		client =  ClientBuilder.createWebClient(url);
		licenseKey = setupInfo.getParameterAsString(PARAM_LICENSE);
		
		
		options = OptionBuilder.create(API_META, setupInfo)
				.appendBooleanOption(PARAM_ADV_ADDRESS_COR)
				.appendBooleanOption(PARAM_USE_PREF_CITY)
				.appendBooleanOption(PARAM_CENTRIC_HINT)
				.appendStringOption(PARAM_DIACRITICS)
		.appendStringOption(PARAM_APPEND_OPTION).build();
		
		actions = ActionBuilder.create(API_META, setupInfo)
				.appendBoolean(PARAM_CHECK)
				.appendBoolean(PARAM_VERIFY)
				.appendBoolean(PARAM_APPEND)
				.appendBoolean(PARAM_MOVE)
		.build();
		
		// An explicit column list is used exactly as given. Otherwise the response property names
		// of the mapped outputs are joined with commas, skipping any that `API_META` does not
		// know. For example, two known outputs with properties A and B give "A,B" or "B,A",
		// depending on HashSet iteration order.
		boolean defaultcol = true;
		if (setupInfo.containsParameter(PARAM_RESTRICT_COLUMNS)) {
			columns = setupInfo.getParameterAsString(PARAM_RESTRICT_COLUMNS);
			defaultcol = false;
		}
		
		
		if (defaultcol) {
			columns = Joiner.on(",").join(FluentIterable
					.from(mappedOutputs)
					.filter(output->API_META.getResponseProperty(output)!=null)
					.transform(output->API_META.getResponseProperty(output)));
		}
		
		// Without this parameter, `codeProcessor` stays null and result codes are only logged at
		// debug level.
		if (setupInfo.containsParameter(PARAM_FAILURE_CODES)) {
			codeProcessor  = new ResultCodeProcessor(setupInfo.getParameterAsString(PARAM_FAILURE_CODES));
		}
		
		if (setupInfo.containsParameter(PARAM_REQUEST_LIMIT)) {
			requestLimit = setupInfo.getParameterAsInteger(PARAM_REQUEST_LIMIT);
		}
	}

	@Override
	public List<IDataRow> transform(List<IDataRow> dataRowsBatch) {
		// `getAndAdd` compares the count from before this batch with the limit and then adds the
		// batch size, even when placeholders are returned. With a limit of 100 and batches of 60,
		// the first batch sees 0 and the second sees 60, so both are sent. The third sees 120 and
		// gets placeholder rows.
		if (requestLimit!=null) {
			if (currentRequestCount.getAndAdd(dataRowsBatch.size())>=requestLimit) {
				return getEmptyRows(dataRowsBatch);
			}
		}
		
		// These fields are the same for every batch. Records is put in as a list reference, so the
		// per-row records added below end up in the posted body.
		Map<String, Object> globalRequest = new HashMap<String, Object>();
		globalRequest.put("TransmissionReference", "");
		globalRequest.put("Actions", actions);
		globalRequest.put("Columns", columns);
		globalRequest.put("CustomerID", licenseKey);
		globalRequest.put("Options", options);
		
		List<Map<String, String>> requests = new ArrayList<Map<String,String>>();
		globalRequest.put("Records", requests);
		
		// There is one request record per input row, in batch order. The output rows later follow
		// the order of the returned Records list, with no id matching.
		for (IDataRow inputRow : dataRowsBatch) {
			Map<String, String> req = new HashMap<String,String>();
			requests.add(req);
			for (String input : mappedInputs) {
				req.put(API_META.getRequestProperty(input), inputRow.getValueAsString(input));
			}
		}
		
		if (logger.isTraceEnabled()) {
			logger.trace("Melissa Request: {}", requests);
		}
		
		// The client converts the body map and reads the response back as a map. Keys such as
		// Records and TransmissionResults come from the service.
		Map<String,Object> responseMap = client.post(globalRequest, Map.class);
		
		if (logger.isDebugEnabled()) {
			logger.debug("Response: TotalRecords {}, TransmissionResults: {}, ServiceVersion: {}", 
					responseMap.get("TotalRecords"), 
					responseMap.get("TransmissionResults"), 
					responseMap.get("Version"));
		}
		
		// The batch-level codes are checked before any row is built, so a match throws and no rows
		// of this batch are returned.
		if (codeProcessor!=null) {
			codeProcessor.checkResultCode((String) responseMap.get("TransmissionResults"));
		}
		
		
		 List<IDataRow> responseRows = new ArrayList<>();
		 List<Map<String,Object>> results = (List) responseMap.get("Records");
		 
		 if (logger.isTraceEnabled()) {
				logger.trace("Melissa Response: {}", results);
		}
		 
		 // Per-record codes are checked in order. One match throws `IllegalStateException` and
		 // discards the rows already built for this batch.
		 for (int i = 0 ; i < results.size(); i++) {
			 Map<String, Object> res = results.get(i);
			 
			 if (codeProcessor!=null) {
				codeProcessor.checkResultCode((String) res.get("Results"));
			 }
			 
			 DataRow dataRow = new DataRow();
			 responseRows.add(dataRow);
			 // Each mapped output takes the value of its response property from this record,
			 // copied as returned and not converted to a string.
			 for (String mappedOutput : mappedOutputs) {
				dataRow.setValue(mappedOutput, res.get(API_META.getResponseProperty(mappedOutput)));
			}
			 
			 if (mappedOutputs.contains(OUT_TRANSMISSION_RESULT)) {
				 dataRow.setValue(OUT_TRANSMISSION_RESULT , responseMap.get("TransmissionResults"));
			 }
			 // The parts are joined in the order line 2, line 1, city, state, postal code. State
			 // is followed by a space, so it sits next to the postal code. Blank or missing parts
			 // are skipped with their separator, and the separator after the last part is dropped.
			 if (formattedAddress) {
				    StringBuilder builder = new StringBuilder();
					appendFormattedAddressAttributeValue (builder, "AddressLine2", res, ", ");
					appendFormattedAddressAttributeValue (builder, "AddressLine1", res, ", ");
					appendFormattedAddressAttributeValue (builder, "City", res, ", ");
					appendFormattedAddressAttributeValue (builder, "State", res, " ");
					appendFormattedAddressAttributeValue (builder, "PostalCode", res, ", ");
					// Only the separator after the last kept part has to go. For example, city X,
					// state CA and no postal code build "X, CA ", which trims to "X, CA".
					String fa = CharMatcher.anyOf(", ").trimTrailingFrom(builder);
					// When no address part had text, the output is null rather than an empty
					// string.
					dataRow.setValue(OUT_FORMATTED_ADDRESS, Strings.isNullOrEmpty(fa)?null:fa);
				}
				
		 }
		 
		 
		 
		
		return responseRows;
	}

	
	/**
	 * Builds one placeholder row per input row so the batch keeps its size. Every mapped output,
	 * and the formatted address when enabled, is set to an empty string. The info message is
	 * logged once per skipped batch, not once per row.
	 */
	private List<IDataRow> getEmptyRows(List<IDataRow> req){
		List<IDataRow> rows = new ArrayList<>();
		for (int i = 0 ; i < req.size();i++) {
			DataRow row = new DataRow();
			if (formattedAddress) {
				row.setValue(OUT_FORMATTED_ADDRESS, "");
			}
			for (String mappedOutput:mappedOutputs) {
				row.setValue(mappedOutput, "");
			}
			row.setValue(OUT_ADDRESS_KEY, "PASSTHROUGH");
			rows.add(row);
		}
		
		logger.info("Request limit exceeded");
		return rows;
	}

	

	
	/**
	 * Null values and values that are blank after trimming add nothing, not even their separator.
	 * Non-string values are turned into text with `String.valueOf` before trimming.
	 */
	private void appendFormattedAddressAttributeValue(StringBuilder builder, String attribute, Map<String, Object> res, String separator) {
		Object val = res.get(attribute);
		if (val != null) {
			String text = String.valueOf(val).trim();
			if (!Strings.isNullOrEmpty(text)) {
				builder.append(text).append(separator);
			}
		}
	}


	

	@Override
	public void tearDown() {
		// This closes the client created in `setUp`, so `transform` must not be called after
		// `tearDown`.
		client.close();
	}

}
