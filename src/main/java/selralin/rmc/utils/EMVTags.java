/*
 * Holds a catalogue of EMV and ISO 7816 card data-object tags, and turns a few kinds of raw tag
 * values into readable text. getTags builds a fresh ordered map from upper-case hex tag strings to
 * AbstractEMVTag entries. Each entry carries one of the TYPE_ codes, which says how its value
 * should be shown. decode_currency and decode_country cut a numeric code to its last three
 * characters and look it up in a CSV table. decode_AUC expands two space-separated hex bytes into
 * a per-service summary of flag bits. No field holds state: the constants are fixed, the map is
 * rebuilt on each getTags call, and a new CSVParser is made for each lookup.
 */
package selralin.rmc.utils;

import java.util.LinkedHashMap;

/**
 * Every member is static, so the class is used through its name and nothing here needs an
 * instance.
 */
public class EMVTags {

	/**
	 * The TYPE_ codes run from 0 to 9 with no gaps and no repeats. Each entry built in getTags
	 * gets one of them as the second constructor argument, so the table records for each tag which
	 * of these codes applies.
	 */
	public static final int TYPE_RAW = 0;//							No data conversion
	/**
	 * Given to the constructed tags 61, 6F, 70, 71, 72, 73, 77, 83, 86, A5 and BF0C, whose values
	 * hold further tag-length-value objects rather than plain data.
	 */
	public static final int TYPE_TLV = 1;//							TLV to be decoded
	/**
	 * Given only to 9A, 5F24 and 5F25; the transaction time tag 9F21 is left as TYPE_RAW instead.
	 */
	public static final int TYPE_DATE = 2;//						Converted to date
	/**
	 * Given to 50, 5F20, 9F12, 9F1F and 9F20; the extended cardholder name 9F0B stays TYPE_RAW.
	 */
	public static final int TYPE_TEXT = 3;//						Converted to String
	/**
	 * Given to 81, 9F02, 9F03, 9F04 and 9F3A. All five of these entries share the display name
	 * "Amount", so only their descriptions tell them apart.
	 */
	public static final int TYPE_AMOUNT = 4;//						Converted to amount
	/**
	 * 5F2D is the only entry in the table that uses this code.
	 */
	public static final int TYPE_TEXT_LIST = 5;//					Converted to string list
	public static final int TYPE_NUMERIC = 6;//						Converted to number
	/**
	 * Marks values that fit none of the other conversions: the format-1 response 80, the profile
	 * 82, the object lists 8C, 8D, 97 and 9F38, and the signed data tags 93 and 9F4B.
	 */
	public static final int TYPE_OTHER = 7;//						Other format
	/**
	 * Given to 5F28, 5F55, 5F56 and 9F1A; decode_country is the country lookup this class
	 * provides.
	 */
	public static final int TYPE_COUNTRY = 8;//						Convert to country name
	/**
	 * Given to 5F2A, 9F3C and 9F42; decode_currency is the currency lookup this class provides.
	 */
	public static final int TYPE_CURRENCY = 9;//					Convert to currency name
	
	
	/**
	 * Builds and returns a new map on every call. A caller may change its copy without affecting
	 * later results, but each call repeats all of the construction work. Keys are upper-case hex
	 * strings of the tag bytes, such as "5F2A" or "9F02", and lookups must use the same form.
	 * String keys compare case-sensitively, so a search for "9f02" finds nothing.
	 */
	public static LinkedHashMap<String, AbstractEMVTag> getTags() {
		
		// LinkedHashMap keeps insertion order, so iterating the result lists tags in the order of
		// the puts below: 42 first and the 43 to 47 group last. Putting an existing key again
		// would replace its value but keep its original position.
		LinkedHashMap<String, AbstractEMVTag> tags = new LinkedHashMap<String, AbstractEMVTag>();
		// One local is reused for every entry. This works because each put stores the current
		// object before the next statement assigns a new one, so no earlier entry is changed.
		AbstractEMVTag tag = null;
		
		
		// Each entry follows one pattern. The tag literal is upper-cased and passed to the
		// constructor with a TYPE_ code, a short name and a longer description. The same literal,
		// upper-cased again, is used as the map key. For "4f" the key becomes "4F", while
		// all-digit tags such as "42" are unchanged by toUpperCase. The two literals are written
		// separately, so editing one without the other leaves the key differing from the string
		// the entry was built with.
		tag = new AbstractEMVTag("42".toUpperCase(), TYPE_NUMERIC, 		"Issuer Identification Number (IIN)", "The number that identifies the major industry and the card issuer and that forms the first part of the Primary Account Number (PAN)"); 				tags.put("42".toUpperCase(), tag);
		tag = new AbstractEMVTag("4f".toUpperCase(), TYPE_RAW, 			"Application Identifier (AID) - card", "Identifies the application as described in ISO/IEC 7816-5"); 											tags.put("4f".toUpperCase(), tag);
		tag = new AbstractEMVTag("50".toUpperCase(), TYPE_TEXT, 			"Application Label", "Mnemonic associated with the AID according to ISO/IEC 7816-5"); 														tags.put("50".toUpperCase(), tag);
		// The description here is an empty string, as it is for DF60 and 43 to 47; the empty text
		// is passed to the constructor as given.
		tag = new AbstractEMVTag("51".toUpperCase(), TYPE_RAW, 			"ISO-7816 Path", ""); 																											tags.put("51".toUpperCase(), tag);
		tag = new AbstractEMVTag("57".toUpperCase(), TYPE_NUMERIC, 		"Track 2 Equivalent Data", "Contains the data elements of track 2 according to ISO/IEC 7813 excluding start sentinel end sentinel"); 	tags.put("57".toUpperCase(), tag);
		tag = new AbstractEMVTag("5a".toUpperCase(), TYPE_NUMERIC, 		"Application Primary Account Number (PAN)", "Valid cardholder account number"); 																tags.put("5a".toUpperCase(), tag);					
		// From here to 77 the templates are TYPE_TLV. 80, which also carries a response, is
		// TYPE_OTHER, which matches its description of data objects without tags and lengths.
		tag = new AbstractEMVTag("61".toUpperCase(), TYPE_TLV, 			"Application Template", "Contains one or more data objects relevant to an application directory entry according to ISO/IEC 7816-5"); 		tags.put("61".toUpperCase(), tag);
		tag = new AbstractEMVTag("6f".toUpperCase(), TYPE_TLV, 			"File Control Information (FCI) Template", "Identifies the FCI template according to ISO/IEC 7816-4"); 										tags.put("6f".toUpperCase(), tag);
		tag = new AbstractEMVTag("70".toUpperCase(), TYPE_TLV, 			"Record Template (EMV Proprietary)", "Template proprietary to the EMV specification"); 															tags.put("70".toUpperCase(), tag);				
		tag = new AbstractEMVTag("71".toUpperCase(), TYPE_TLV, 			"Issuer Script Template 1", "Contains proprietary issuer data for transmission to the ICC before the second GENERATE AC command"); 				tags.put("71".toUpperCase(), tag);				
		tag = new AbstractEMVTag("72".toUpperCase(), TYPE_TLV, 			"Issuer Script Template 2", "Contains proprietary issuer data for transmission to the ICC after the second GENERATE AC command"); 				tags.put("72".toUpperCase(), tag);								
		tag = new AbstractEMVTag("73".toUpperCase(), TYPE_TLV, 			"Directory Discretionary Template", "Issuer discretionary part of the directory according to ISO/IEC 7816-5"); 									tags.put("73".toUpperCase(), tag);
		tag = new AbstractEMVTag("77".toUpperCase(), TYPE_TLV, 			"Response Message Template Format 2", "Contains the data objects (with tags and lengths) returned by the ICC in response to a command"); 	tags.put("77".toUpperCase(), tag);
		tag = new AbstractEMVTag("80".toUpperCase(), TYPE_OTHER, 		"Response Message Template Format 1", "Contains the data objects (without tags and lengths) returned by the ICC in response to a command"); 	tags.put("80".toUpperCase(), tag);
				
		// The binary amount 81 and its numeric counterpart 9F02 both use TYPE_AMOUNT, even though
		// their value encodings differ.
		tag = new AbstractEMVTag("81".toUpperCase(), TYPE_AMOUNT, 		"Amount", "Authorised (Binary) Authorised amount of the transaction (excluding adjustments)"); 												tags.put("81".toUpperCase(), tag);
		tag = new AbstractEMVTag("82".toUpperCase(), TYPE_OTHER, 		"Application Interchange Profile", "Indicates the capabilities of the card to support specific functions in the application"); 					tags.put("82".toUpperCase(), tag);
		tag = new AbstractEMVTag("83".toUpperCase(), TYPE_TLV, 			"Command Template", "Identifies the data field of a command message");   																			tags.put("83".toUpperCase(), tag);
		tag = new AbstractEMVTag("84".toUpperCase(), TYPE_RAW, 			"Dedicated File (DF) Name", "Identifies the name of the DF as described in ISO/IEC 7816-4"); 														tags.put("84".toUpperCase(), tag);
		tag = new AbstractEMVTag("86".toUpperCase(), TYPE_TLV, 			"Issuer Script Command", "Contains a command for transmission to the ICC"); 																		tags.put("86".toUpperCase(), tag);						
		tag = new AbstractEMVTag("87".toUpperCase(), TYPE_RAW, 			"Application Priority Indicator", "Indicates the priority of a given application or group of applications in a directory"); 						tags.put("87".toUpperCase(), tag);
		tag = new AbstractEMVTag("88".toUpperCase(), TYPE_RAW, 			"Short File Identifier (SFI)", "Identifies the SFI to be used in the commands related to a given AEF or DDF. The SFI data object is a binary field with the three high order bits set to zero"); tags.put("88".toUpperCase(), tag);
		tag = new AbstractEMVTag("89".toUpperCase(), TYPE_RAW, 			"Authorisation Code", "Value generated by the authorisation authority for an approved transaction"); 												tags.put("89".toUpperCase(), tag);
		tag = new AbstractEMVTag("8a".toUpperCase(), TYPE_RAW, 			"Authorisation Response Code", "Code that defines the disposition of a message"); 																	tags.put("8a".toUpperCase(), tag);
		tag = new AbstractEMVTag("8c".toUpperCase(), TYPE_OTHER, 			"Card Risk Management Data Object List 1 (CDOL1)", "List of data objects (tag and length) to be passed to the ICC in the first GENERATE AC command"); 	tags.put("8c".toUpperCase(), tag);
		tag = new AbstractEMVTag("8d".toUpperCase(), TYPE_OTHER, 			"Card Risk Management Data Object List 2 (CDOL2)", "List of data objects (tag and length) to be passed to the ICC in the second GENERATE AC command"); 	tags.put("8d".toUpperCase(), tag);
		tag = new AbstractEMVTag("8e".toUpperCase(), TYPE_RAW, 			"Cardholder Verification Method (CVM) List", "Identifies a method of verification of the cardholder supported by the application"); 					tags.put("8e".toUpperCase(), tag);
		tag = new AbstractEMVTag("8f".toUpperCase(), TYPE_NUMERIC, 		"Certification Authority Public Key Index - card", "Identifies the certification authority’s public key in conjunction with the RID"); 			tags.put("8f".toUpperCase(), tag);
		tag = new AbstractEMVTag("90".toUpperCase(), TYPE_NUMERIC, 		"Issuer Public Key Certificate", "Issuer public key certified by a certification authority"); 														tags.put("90".toUpperCase(), tag);
		tag = new AbstractEMVTag("91".toUpperCase(), TYPE_RAW, 			"Issuer Authentication Data", "Data sent to the ICC for online issuer authentication"); 															tags.put("91".toUpperCase(), tag);
		tag = new AbstractEMVTag("92".toUpperCase(), TYPE_NUMERIC, 		"Issuer Public Key Remainder", "Remaining digits of the Issuer Public Key Modulus"); 																tags.put("92".toUpperCase(), tag);
		tag = new AbstractEMVTag("93".toUpperCase(), TYPE_OTHER, 			"Signed Static Application Data", "Digital signature on critical application parameters for SDA"); 													tags.put("93".toUpperCase(), tag);
		tag = new AbstractEMVTag("94".toUpperCase(), TYPE_RAW, 			"Application File Locator (AFL)", "Indicates the location (SFI range of records) of the AEFs related to a given application"); 						tags.put("94".toUpperCase(), tag);
		tag = new AbstractEMVTag("95".toUpperCase(), TYPE_RAW, 			"Terminal Verification Results (TVR)", "Status of the different functions as seen from the terminal"); 												tags.put("95".toUpperCase(), tag);
		tag = new AbstractEMVTag("97".toUpperCase(), TYPE_OTHER, 			"Transaction Certificate Data Object List (TDOL)", "List of data objects (tag and length) to be used by the terminal in generating the TC Hash Value"); tags.put("97".toUpperCase(), tag);
		tag = new AbstractEMVTag("98".toUpperCase(), TYPE_RAW, 			"Transaction Certificate (TC) Hash Value", "Result of a hash function specified in Book 2 Annex B3.1"); 												tags.put("98".toUpperCase(), tag);
		tag = new AbstractEMVTag("99".toUpperCase(), TYPE_RAW, 			"Transaction Personal Identification Number (PIN) Data", "Data entered by the cardholder for the purpose of the PIN verification"); 				tags.put("99".toUpperCase(), tag);
		// One of the three TYPE_DATE entries, alongside 5F24 and 5F25 further down.
		tag = new AbstractEMVTag("9a".toUpperCase(), TYPE_DATE, 			"Transaction Date", "Local date that the transaction was authorised"); 																				tags.put("9a".toUpperCase(), tag);
		tag = new AbstractEMVTag("9b".toUpperCase(), TYPE_RAW, 			"Transaction Status Information", "Indicates the functions performed in a transaction"); 															tags.put("9b".toUpperCase(), tag);
		tag = new AbstractEMVTag("9c".toUpperCase(), TYPE_RAW, 			"Transaction Type", "Indicates the type of financial transaction represented by the first two digits of ISO 8583:1987 Processing Code"); 				tags.put("9c".toUpperCase(), tag);
		tag = new AbstractEMVTag("9d".toUpperCase(), TYPE_RAW, 			"Directory Definition File (DDF) Name", "Identifies the name of a DF associated with a directory"); 													tags.put("9d".toUpperCase(), tag);
		// A5 is TLV, so its content is meant to be treated as nested objects rather than shown as
		// a value.
		tag = new AbstractEMVTag("a5".toUpperCase(), TYPE_TLV, 			"File Control Information (FCI) Proprietary Template", "Identifies the data object proprietary to this specification in the FCI template according to ISO/IEC 7816-4"); tags.put("a5".toUpperCase(), tag);
		// From here on most codes are two-byte tags written as four hex digits. The key length
		// therefore separates one-byte tags (two characters, such as "9A") from two-byte ones
		// (four characters, such as "5F20").
		tag = new AbstractEMVTag("5f20".toUpperCase(), TYPE_TEXT, 			"Cardholder Name", "Indicates cardholder name according to ISO 7813"); 																				tags.put("5f20".toUpperCase(), tag);
		tag = new AbstractEMVTag("5f24".toUpperCase(), TYPE_DATE, 			"Application Expiration Date", "Date after which application expires"); 																			tags.put("5f24".toUpperCase(), tag);
		tag = new AbstractEMVTag("5f25".toUpperCase(), TYPE_DATE, 			"Application Effective Date", "Date from which the application may be used"); 																		tags.put("5f25".toUpperCase(), tag);
		// When passed to decode_country, a value of this tag longer than three characters keeps
		// only its last three before the search.
		tag = new AbstractEMVTag("5f28".toUpperCase(), TYPE_COUNTRY, 			"Issuer Country Code", "Indicates the country of the issuer according to ISO 3166"); 																tags.put("5f28".toUpperCase(), tag);
		// When passed to decode_currency, a value of this tag longer than three characters keeps
		// only its last three before the table search.
		tag = new AbstractEMVTag("5f2a".toUpperCase(), TYPE_CURRENCY, 		"Transaction Currency Code", "Indicates the currency code of the transaction according to ISO 4217"); 												tags.put("5f2a".toUpperCase(), tag);
		tag = new AbstractEMVTag("5f2d".toUpperCase(), TYPE_TEXT_LIST, 		"Language Preference", "1–4 languages stored in order of preference each represented by 2 alphabetical characters according to ISO 639");			tags.put("5f2d".toUpperCase(), tag);
		tag = new AbstractEMVTag("5f30".toUpperCase(), TYPE_RAW, 			"Service Code", "Service code as defined in ISO/IEC 7813 for track 1 and track 2"); 																tags.put("5f30".toUpperCase(), tag);
		tag = new AbstractEMVTag("5f34".toUpperCase(), TYPE_RAW, 			"Application Primary Account Number (PAN) Sequence Number", "Identifies and differentiates cards with the same PAN"); 								tags.put("5f34".toUpperCase(), tag);
		tag = new AbstractEMVTag("5f36".toUpperCase(), TYPE_RAW, 			"Transaction Currency Exponent", "Indicates the implied position of the decimal point from the right of the transaction amount represented according to ISO 4217"); tags.put("5f36".toUpperCase(), tag);
		tag = new AbstractEMVTag("5f50".toUpperCase(), TYPE_RAW, 			"Issuer URL", "The URL provides the location of the Issuer’s Library Server on the Internet"); 									tags.put("5f50".toUpperCase(), tag);
		tag = new AbstractEMVTag("5f53".toUpperCase(), TYPE_RAW, 			"International Bank Account Number (IBAN)", "Uniquely identifies the account of a customer at a financial institution as defined in ISO 13616");  		tags.put("5f53".toUpperCase(), tag);
		tag = new AbstractEMVTag("5f54".toUpperCase(), TYPE_RAW, 			"Bank Identifier Code (BIC)", "Uniquely identifies a bank as defined in ISO 9362"); 												tags.put("5f54".toUpperCase(), tag);
		tag = new AbstractEMVTag("5f55".toUpperCase(), TYPE_COUNTRY, 		"Issuer Country Code (alpha2 format)", "Indicates the country of the issuer as defined in ISO 3166 (using a 2 character alphabetic code)"); 			tags.put("5f55".toUpperCase(), tag);
		tag = new AbstractEMVTag("5f56".toUpperCase(), TYPE_COUNTRY, 		"Issuer Country Code (alpha3 format)", "Indicates the country of the issuer as defined in ISO 3166 (using a 3 character alphabetic code)"); 			tags.put("5f56".toUpperCase(), tag);
		tag = new AbstractEMVTag("9f01".toUpperCase(), TYPE_RAW, 			"Acquirer Identifier", "Uniquely identifies the acquirer within each payment system"); 															tags.put("9f01".toUpperCase(), tag);
		tag = new AbstractEMVTag("9f02".toUpperCase(), TYPE_AMOUNT, 			"Amount", "Authorised (Numeric) Authorised amount of the transaction (excluding adjustments)"); 													tags.put("9f02".toUpperCase(), tag);
		tag = new AbstractEMVTag("9f03".toUpperCase(), TYPE_AMOUNT, 			"Amount", "Other (Numeric) Secondary amount associated with the transaction representing a cashback amount"); 									tags.put("9f03".toUpperCase(), tag);
		tag = new AbstractEMVTag("9f04".toUpperCase(), TYPE_AMOUNT, 			"Amount", "Other (Binary) Secondary amount associated with the transaction representing a cashback amount"); 									tags.put("9f04".toUpperCase(), tag);
		tag = new AbstractEMVTag("9f05".toUpperCase(), TYPE_RAW, 			"Application Discretionary Data", "Issuer or payment system specified data relating to the application"); 											tags.put("9f05".toUpperCase(), tag);
		tag = new AbstractEMVTag("9f06".toUpperCase(), TYPE_RAW, 			"Application Identifier (AID) - terminal", "Identifies the application as described in ISO/IEC 7816-5"); 											tags.put("9f06".toUpperCase(), tag);
		tag = new AbstractEMVTag("9f07".toUpperCase(), TYPE_RAW, 			"Application Usage Control", "Indicates issuer’s specified restrictions on the geographic usage and services allowed for the application"); 		tags.put("9f07".toUpperCase(), tag);
		tag = new AbstractEMVTag("9f08".toUpperCase(), TYPE_RAW, 			"Application Version Number - card", "Version number assigned by the payment system for the application"); 										tags.put("9f08".toUpperCase(), tag);
		tag = new AbstractEMVTag("9f09".toUpperCase(), TYPE_RAW, 			"Application Version Number - terminal", "Version number assigned by the payment system for the application");										tags.put("9f09".toUpperCase(), tag);
		tag = new AbstractEMVTag("9f0b".toUpperCase(), TYPE_RAW, 			"Cardholder Name Extended", "Indicates the whole cardholder name when greater than 26 characters using the same coding convention as in ISO 7813"); 					tags.put("9f0b".toUpperCase(), tag);
		tag = new AbstractEMVTag("9f0d".toUpperCase(), TYPE_RAW, 			"Issuer Action Code - Default", "Specifies the issuer’s conditions that cause a transaction to be rejected if it might have been approved online but the terminal is unable to process the transaction online"); tags.put("9f0d".toUpperCase(), tag);
		tag = new AbstractEMVTag("9f0e".toUpperCase(), TYPE_RAW, 			"Issuer Action Code - Denial", "Specifies the issuer’s conditions that cause the denial of a transaction without attempt to go online"); 			tags.put("9f0e".toUpperCase(), tag);
		tag = new AbstractEMVTag("9f0f".toUpperCase(), TYPE_RAW, 			"Issuer Action Code - Online", "Specifies the issuer’s conditions that cause a transaction to be transmitted online"); 							tags.put("9f0f".toUpperCase(), tag);
		tag = new AbstractEMVTag("9f10".toUpperCase(), TYPE_RAW, 			"Issuer Application Data", "Contains proprietary application data for transmission to the issuer in an online transaction"); 					tags.put("9f10".toUpperCase(), tag);
		tag = new AbstractEMVTag("9f11".toUpperCase(), TYPE_RAW, 			"Issuer Code Table Index", "Indicates the code table according to ISO/IEC 8859 for displaying the Application Preferred Name"); 					tags.put("9f11".toUpperCase(), tag);
		// The preferred name is converted to text, while the code table index 9F11 just above
		// stays raw, so any code-table handling must happen elsewhere.
		tag = new AbstractEMVTag("9f12".toUpperCase(), TYPE_TEXT, 			"Application Preferred Name", "Preferred mnemonic associated with the AID"); 																		tags.put("9f12".toUpperCase(), tag);
		tag = new AbstractEMVTag("9f13".toUpperCase(), TYPE_NUMERIC, 			"Last Online Application Transaction Counter (ATC) Register", "ATC value of the last transaction that went online"); 							tags.put("9f13".toUpperCase(), tag);
		tag = new AbstractEMVTag("9f14".toUpperCase(), TYPE_RAW, 			"Lower Consecutive Offline Limit", "Issuer-specified preference for the maximum number of consecutive offline transactions for this ICC application allowed in a terminal with online capability"); tags.put("9f14".toUpperCase(), tag);
		tag = new AbstractEMVTag("9f15".toUpperCase(), TYPE_RAW, 			"Merchant Category Code", "Classifies the type of business being done by the merchant represented according to ISO 8583:1993 for Card Acceptor Business Code"); tags.put("9f15".toUpperCase(), tag);
		tag = new AbstractEMVTag("9f16".toUpperCase(), TYPE_RAW, 			"Merchant Identifier", "When concatenated with the Acquirer Identifier uniquely identifies a given merchant"); 								tags.put("9f16".toUpperCase(), tag);
		tag = new AbstractEMVTag("9f17".toUpperCase(), TYPE_NUMERIC, 			"Personal Identification Number (PIN) Try Counter", "Number of PIN tries remaining"); 																tags.put("9f17".toUpperCase(), tag);
		tag = new AbstractEMVTag("9f18".toUpperCase(), TYPE_RAW, 			"Issuer Script Identifier", "Identification of the Issuer Script"); 																				tags.put("9f18".toUpperCase(), tag);
		// The terminal country shares TYPE_COUNTRY with the issuer country 5F28, so both go
		// through the same lookup.
		tag = new AbstractEMVTag("9f1a".toUpperCase(), TYPE_COUNTRY, 			"Terminal Country Code", "Indicates the country of the terminal represented according to ISO 3166");												tags.put("9f1a".toUpperCase(), tag);
		tag = new AbstractEMVTag("9f1b".toUpperCase(), TYPE_RAW, 			"Terminal Floor Limit", "Indicates the floor limit in the terminal in conjunction with the AID"); 													tags.put("9f1b".toUpperCase(), tag);
		tag = new AbstractEMVTag("9f1c".toUpperCase(), TYPE_RAW, 			"Terminal Identification", "Designates the unique location of a terminal at a merchant"); 															tags.put("9f1c".toUpperCase(), tag);
		tag = new AbstractEMVTag("9f1d".toUpperCase(), TYPE_RAW, 			"Terminal Risk Management Data", "Application-specific value used by the card for risk management purposes"); 										tags.put("9f1d".toUpperCase(), tag);
		tag = new AbstractEMVTag("9f1e".toUpperCase(), TYPE_RAW, 			"Interface Device (IFD) Serial Number", "Unique and permanent serial number assigned to the IFD by the manufacturer"); 							tags.put("9f1e".toUpperCase(), tag);
		tag = new AbstractEMVTag("9f1f".toUpperCase(), TYPE_TEXT, 			"[Magnetic Stripe] Track 1 Discretionary Data", "Discretionary part of track 1 according to ISO/IEC 7813"); 											tags.put("9f1f".toUpperCase(), tag);
		tag = new AbstractEMVTag("9f20".toUpperCase(), TYPE_TEXT, 			"[Magnetic Stripe] Track 2 Discretionary Data", "Discretionary part of track 2 according to ISO/IEC 7813"); 											tags.put("9f20".toUpperCase(), tag);
		tag = new AbstractEMVTag("9f21".toUpperCase(), TYPE_RAW, 			"Transaction Time (HHMMSS)", "Local time that the transaction was authorised"); 																		tags.put("9f21".toUpperCase(), tag);
		tag = new AbstractEMVTag("9f22".toUpperCase(), TYPE_NUMERIC, 			"Certification Authority Public Key Index - Terminal", "Identifies the certification authority’s public key in conjunction with the RID"); 			tags.put("9f22".toUpperCase(), tag);
		tag = new AbstractEMVTag("9f23".toUpperCase(), TYPE_RAW, 			"Upper Consecutive Offline Limit", "Issuer-specified preference for the maximum number of consecutive offline transactions for this ICC application allowed in a terminal without online capability"); tags.put("9f23".toUpperCase(), tag);
		tag = new AbstractEMVTag("9f26".toUpperCase(), TYPE_RAW, 			"Application Cryptogram", "Cryptogram returned by the ICC in response of the GENERATE AC command"); 													tags.put("9f26".toUpperCase(), tag);
		tag = new AbstractEMVTag("9f27".toUpperCase(), TYPE_RAW, 			"Cryptogram Information Data", "Indicates the type of cryptogram and the actions to be performed by the terminal"); 								tags.put("9f27".toUpperCase(), tag);
		tag = new AbstractEMVTag("9f2d".toUpperCase(), TYPE_RAW, 			"ICC PIN Encipherment Public Key Certificate", "ICC PIN Encipherment Public Key certified by the issuer"); 											tags.put("9f2d".toUpperCase(), tag);
		tag = new AbstractEMVTag("9f2e".toUpperCase(), TYPE_RAW, 			"ICC PIN Encipherment Public Key Exponent", "ICC PIN Encipherment Public Key Exponent used for PIN encipherment"); 									tags.put("9f2e".toUpperCase(), tag);
		tag = new AbstractEMVTag("9f2f".toUpperCase(), TYPE_RAW, 			"ICC PIN Encipherment Public Key Remainder", "Remaining digits of the ICC PIN Encipherment Public Key Modulus"); 									tags.put("9f2f".toUpperCase(), tag);
		tag = new AbstractEMVTag("9f32".toUpperCase(), TYPE_NUMERIC, 			"Issuer Public Key Exponent", "Issuer public key exponent used for the verification of the Signed Static Application Data and the ICC Public Key Certificate"); tags.put("9f32".toUpperCase(), tag);
		tag = new AbstractEMVTag("9f33".toUpperCase(), TYPE_RAW, 			"Terminal Capabilities", "Indicates the card data input CVM and security capabilities of the terminal"); 											tags.put("9f33".toUpperCase(), tag);
		tag = new AbstractEMVTag("9f34".toUpperCase(), TYPE_RAW, 			"Cardholder Verification (CVM) Results", "Indicates the results of the last CVM performed"); 														tags.put("9f34".toUpperCase(), tag);
		tag = new AbstractEMVTag("9f35".toUpperCase(), TYPE_RAW, 			"Terminal Type", "Indicates the environment of the terminal its communications capability and its operational control"); 					tags.put("9f35".toUpperCase(), tag);
		tag = new AbstractEMVTag("9f36".toUpperCase(), TYPE_NUMERIC, 			"Application Transaction Counter (ATC)", "Counter maintained by the application in the ICC (incrementing the ATC is managed by the ICC)"); 		tags.put("9f36".toUpperCase(), tag);
		tag = new AbstractEMVTag("9f37".toUpperCase(), TYPE_NUMERIC, 			"Unpredictable Number", "Value to provide variability and uniqueness to the generation of a cryptogram"); 											tags.put("9f37".toUpperCase(), tag);
		// The PDOL is TYPE_OTHER, like the CDOLs 8C and 8D and the TDOL 97.
		tag = new AbstractEMVTag("9f38".toUpperCase(), TYPE_OTHER, 			"Processing Options Data Object List (PDOL)", "Contains a list of terminal resident data objects (tags and lengths) needed by the ICC in processing the GET PROCESSING OPTIONS command"); 	tags.put("9f38".toUpperCase(), tag);
		tag = new AbstractEMVTag("9f39".toUpperCase(), TYPE_RAW, 			"Point-of-Service (POS) Entry Mode", "Indicates the method by which the PAN was entered according to the first two digits of the ISO 8583:1987 POS Entry Mode");				tags.put("9f39".toUpperCase(), tag);
		tag = new AbstractEMVTag("9f3a".toUpperCase(), TYPE_AMOUNT, 			"Amount", "Reference Currency Authorised amount expressed in the reference currency"); 																			tags.put("9f3a".toUpperCase(), tag);
		tag = new AbstractEMVTag("9f3b".toUpperCase(), TYPE_RAW, 			"Application Reference Currency", "1–4 currency codes used between the terminal and the ICC when the Transaction Currency Code is different from the Application Currency Code; each code is 3 digits according to ISO 4217"); tags.put("9f3b".toUpperCase(), tag);
		tag = new AbstractEMVTag("9f3c".toUpperCase(), TYPE_CURRENCY, 			"Transaction Reference Currency Code", "Code defining the common currency used by the terminal in case the Transaction Currency Code is different from the Application Currency Code"); tags.put("9f3c".toUpperCase(), tag);
		tag = new AbstractEMVTag("9f3d".toUpperCase(), TYPE_RAW, 			"Transaction Reference Currency Exponent", "Indicates the implied position of the decimal point from the right of the transaction amount with the Transaction Reference Currency Code represented according to ISO 4217"); tags.put("9f3d".toUpperCase(), tag);
		tag = new AbstractEMVTag("9f40".toUpperCase(), TYPE_RAW, 			"Additional Terminal Capabilities", "Indicates the data input and output capabilities of the terminal"); 											tags.put("9f40".toUpperCase(), tag);
		tag = new AbstractEMVTag("9f41".toUpperCase(), TYPE_RAW, 			"Transaction Sequence Counter", "Counter maintained by the terminal that is incremented by one for each transaction"); 								tags.put("9f41".toUpperCase(), tag);
		tag = new AbstractEMVTag("9f42".toUpperCase(), TYPE_CURRENCY, 			"Application Currency Code", "Indicates the currency in which the account is managed according to ISO 4217"); 										tags.put("9f42".toUpperCase(), tag);
		tag = new AbstractEMVTag("9f43".toUpperCase(), TYPE_RAW, 			"Application Reference Currency Exponent", "Indicates the implied position of the decimal point from the right of the amount for each of the 1–4 reference currencies represented according to ISO 4217"); tags.put("9f43".toUpperCase(), tag);
		tag = new AbstractEMVTag("9f44".toUpperCase(), TYPE_RAW, 			"Application Currency Exponent", "Indicates the implied position of the decimal point from the right of the amount represented according to ISO 4217"); tags.put("9f44".toUpperCase(), tag);
		tag = new AbstractEMVTag("9f45".toUpperCase(), TYPE_RAW, 			"Data Authentication Code", "An issuer assigned value that is retained by the terminal during the verification process of the Signed Static Application Data"); tags.put("9f45".toUpperCase(), tag);
		tag = new AbstractEMVTag("9f46".toUpperCase(), TYPE_NUMERIC, 			"ICC Public Key Certificate", "ICC Public Key certified by the issuer"); 																				tags.put("9f46".toUpperCase(), tag);
		tag = new AbstractEMVTag("9f47".toUpperCase(), TYPE_NUMERIC, 			"ICC Public Key Exponent", "ICC Public Key Exponent used for the verification of the Signed Dynamic Application Data"); 							tags.put("9f47".toUpperCase(), tag);
		tag = new AbstractEMVTag("9f48".toUpperCase(), TYPE_NUMERIC, 			"ICC Public Key Remainder", "Remaining digits of the ICC Public Key Modulus"); 																		tags.put("9f48".toUpperCase(), tag);
		tag = new AbstractEMVTag("9f49".toUpperCase(), TYPE_RAW, 			"Dynamic Data Authentication Data Object List (DDOL)", "List of data objects (tag and length) to be passed to the ICC in the INTERNAL AUTHENTICATE command"); tags.put("9f49".toUpperCase(), tag);
		tag = new AbstractEMVTag("9f4a".toUpperCase(), TYPE_RAW, 			"Static Data Authentication Tag List", "List of tags of primitive data objects defined in this specification whose value fields are to be included in the Signed Static or Dynamic Application Data"); tags.put("9f4a".toUpperCase(), tag);
		tag = new AbstractEMVTag("9f4b".toUpperCase(), TYPE_OTHER, 			"Signed Dynamic Application Data", "Digital signature on critical application parameters for DDA or CDA"); 										tags.put("9f4b".toUpperCase(), tag);
		tag = new AbstractEMVTag("9f4c".toUpperCase(), TYPE_RAW, 			"ICC Dynamic Number", "Time-variant number generated by the ICC to be captured by the terminal"); 														tags.put("9f4c".toUpperCase(), tag);
		tag = new AbstractEMVTag("9f4d".toUpperCase(), TYPE_RAW, 			"Log Entry", "Provides the SFI of the Transaction Log file and its number of records");  																tags.put("9f4d".toUpperCase(), tag);
		tag = new AbstractEMVTag("9f4e".toUpperCase(), TYPE_RAW, 			"Merchant Name and Location", "Indicates the name and location of the merchant");  																	tags.put("9f4e".toUpperCase(), tag);
		tag = new AbstractEMVTag("9f4f".toUpperCase(), TYPE_RAW, 			"Log Format", "List (in tag and length format) of data objects representing the logged data elements that are passed to the terminal when a transaction log record is read"); tags.put("9f4f".toUpperCase(), tag);
		tag = new AbstractEMVTag("9f66".toUpperCase(), TYPE_RAW, 			"Terminal Transaction Qualifiers", "Provided by the reader in the GPO command and used by the card to determine processing choices based on reader functionality"); tags.put("9f66".toUpperCase(), tag);
		// BF0C is the last TYPE_TLV entry in the list and the only tag here whose code starts with
		// B.
		tag = new AbstractEMVTag("bf0c".toUpperCase(), TYPE_TLV, 			"File Control Information (FCI) Issuer Discretionary Data", "Issuer discretionary part of the FCI (e.g. O/S Manufacturer proprietary data)"); tags.put("bf0c".toUpperCase(), tag);
		// The braces around this put are an ordinary block and change nothing. The statement runs
		// exactly like the unbraced puts, and the same holds for 43 to 47.
		tag = new AbstractEMVTag("df60".toUpperCase(), TYPE_RAW, 			"VISA Log Entry ??", ""); { tags.put("df60".toUpperCase(), tag); }
		// 9F52 is put after DF60 rather than among the other 9F tags, so it also comes after DF60
		// when the map is iterated.
		tag = new AbstractEMVTag("9f52".toUpperCase(), TYPE_RAW, 			"Upper Cumulative Domestic Offline Transaction Amount", "Issuer specified data element indicating the required maximum cumulative offline amount allowed for the application before the transaction goes online."); tags.put("9f52".toUpperCase(), tag);
		tag = new AbstractEMVTag("9f65".toUpperCase(), TYPE_RAW, 			"Maximum length of data field in command message", "Global Platform"); tags.put("9f65".toUpperCase(), tag);
		tag = new AbstractEMVTag("9f6e".toUpperCase(), TYPE_RAW, 			"Application production life cycle data", "Global Platform"); tags.put("9f6e".toUpperCase(), tag);
		
			
		// ISO 7816 interindustry tags
		tag = new AbstractEMVTag("43".toUpperCase(), TYPE_RAW, 			"ISO 7816 Card Service", ""); { tags.put("43".toUpperCase(), tag); }
		// Like 43 just above, the entries 44 to 47 are TYPE_RAW with empty descriptions, and they
		// end the map's iteration order.
		tag = new AbstractEMVTag("44".toUpperCase(), TYPE_RAW, 			"ISO 7816 Initial Access Data", ""); 	{ tags.put("44".toUpperCase(), tag); }
		tag = new AbstractEMVTag("45".toUpperCase(), TYPE_RAW, 			"ISO 7816 Card Issuer Data", ""); 		{ tags.put("45".toUpperCase(), tag); }
		tag = new AbstractEMVTag("46".toUpperCase(), TYPE_RAW, 			"ISO 7816 Pre Issuing", ""); 			{ tags.put("46".toUpperCase(), tag); }
		tag = new AbstractEMVTag("47".toUpperCase(), TYPE_RAW, 			"ISO 7816 Card Capabilities", ""); 		{ tags.put("47".toUpperCase(), tag); }
				

		// The map is returned unwrapped, so callers can add, replace or remove entries in their
		// own copy.
		return tags;
	}

	
	/* 
	 * TAG VALUE DECODING METHODS
	 */
	public static String decode_currency(String val) {		
		// Keeps only the last three characters of a longer value, so "0123" becomes "123". A value
		// of three or fewer characters is searched as is, and a null value throws
		// NullPointerException here.
		if (val.length() > 3 ) val = val.substring(val.length()-3, val.length());
		// A new CSVParser is built on every call from this relative path to the ISO 4217 table,
		// and nothing is cached between calls.
		CSVParser parser = new CSVParser("ressources/iso4217.csv");
		// Searches for the trimmed code with 0 as the second argument. The code below treats null
		// as no match and otherwise reads the returned row by column index.
		String[] result = parser.searchFor(val, 0);
		// A null result yields "Unknown". Otherwise the text is column 1 followed by column 2 in
		// parentheses: a row {"123", "Name", "ABC"} gives "Name (ABC)". The row must have at least
		// three cells, or the indexing throws.
		return (result == null)?"Unknown":result[1] + " ("+result[2]+")" ;	
	}

	/**
	 * Works like decode_currency but against the ISO 3166 table. The value is cut to its last
	 * three characters and searched with 0, and "Unknown" is returned when nothing matches.
	 */
	public static String decode_country(String val) {
		if (val.length() > 3 ) val = val.substring(val.length()-3, val.length());
		CSVParser parser = new CSVParser("ressources/iso3166.csv");
		String[] result = parser.searchFor(val, 0);
		// Only column 1 of the matched row is used, so the row needs just two cells, unlike the
		// currency lookup, which also appends column 2.
		return (result == null)?"Unknown":result[1] ;	
	}

	/**
	 * Reads an Application Usage Control value given as space-separated hex bytes, such as "AB
	 * 80". For each service it reports which of the two flags, D and I, are set, or NA when
	 * neither is. Only the first two tokens are read. Fewer than two tokens throws
	 * ArrayIndexOutOfBoundsException, and a token that is not hex throws NumberFormatException.
	 */
	public static String decode_AUC(String auc){
		
		// Each holds one byte as eight '0' or '1' characters, most significant bit first. Index 0
		// is the bit that the comments below call bit 8, and index 7 is bit 1.
		String mybyte1 = "";
		String mybyte2 = "";
		
		String retval = "";
		
		// Splitting on a single space means a double or leading space produces an empty token,
		// which parseInt rejects. For example, "AB  80" gives "AB", "" and "80", so the second
		// byte fails to parse.
		String temp[] = auc.split(" ");
		
		// Adding 256 before toBinaryString forces a nine-digit result with a leading 1, and
		// substring(1) drops it, leaving the byte zero-padded to eight digits. For "AB": 171 + 256
		// = 427 = 110101011, giving "10101011". The token must stay within 00 to FF for this to
		// hold. "1FF" gives nine digits, and "-1" gives seven, which makes substring(7,8) below
		// throw.
		mybyte1 = Integer.toBinaryString(256 + Integer.parseInt(temp[0],16)).substring(1);
		// Same conversion for the second byte. For "80": 128 + 256 = 384 = 110000000, giving
		// "10000000".
		mybyte2 = Integer.toBinaryString(256 + Integer.parseInt(temp[1],16)).substring(1);
		
		// Each label starts with its heading and gains flags as its bit pair is checked. The five
		// labels are joined only at the end.
		String cash = "Cash : ";
		String goods = "Goods : ";
		String services = "Services : ";
		String ATMs = "ATMs : ";
		String cashback = "Cashback : ";
		
        //Byte 1 Bits 8 - 7
        if (mybyte1.substring(0,1).equalsIgnoreCase("0") && mybyte1.substring(1,2).equalsIgnoreCase("0"))
        	cash += "NA";
    	else {
	        // At least one bit of the pair is 1 here, and the two checks run independently. A pair
	        // of 11 therefore appends both flags, giving "Cash : D I ", while 10 gives only "Cash
	        // : D ".
	        if (mybyte1.substring(0,1).equalsIgnoreCase("1"))
	        	cash += "D ";
	        if (mybyte1.substring(1,2).equalsIgnoreCase("1"))
	        	cash += "I ";        	
    	}

        //Byte 1 Bits 6 - 5
        if (mybyte1.substring(2,3).equalsIgnoreCase("0") && mybyte1.substring(3,4).equalsIgnoreCase("0"))
        	goods += "NA";
    	else {
	        // Bits 6 and 5 follow the same pattern: 10 adds "D ", 01 adds "I " and 11 adds both.
	        // For "AB" these bits are 1 and 0, so goods becomes "Goods : D ".
	        if (mybyte1.substring(2,3).equalsIgnoreCase("1")) 
	        	goods += "D ";
	        if (mybyte1.substring(3,4).equalsIgnoreCase("1"))
	        	goods += "I ";        	
    	}
        
        //Byte 1 Bits 4 - 3
        if (mybyte1.substring(4,5).equalsIgnoreCase("0") && mybyte1.substring(5,6).equalsIgnoreCase("0"))
        	services += "NA";
    	else {
	        // For "AB" bits 4 and 3 are 1 and 0, so services becomes "Services : D ".
	        if (mybyte1.substring(4,5).equalsIgnoreCase("1")) 
	        	services += "D ";
	        if (mybyte1.substring(5,6).equalsIgnoreCase("1"))
	        	services += "I ";        	
    	}        

        //Byte 1 Bits 2 - 1
        if (mybyte1.substring(6,7).equalsIgnoreCase("0") && mybyte1.substring(7,8).equalsIgnoreCase("0"))
        	ATMs += "NA";
    	else {
	        // The ATM pair uses its own labels, Y and Other, instead of D and I. "AB" has bits 2
	        // and 1 both set, giving "ATMs : Y Other ".
	        if (mybyte1.substring(6,7).equalsIgnoreCase("1")) 
	        	ATMs += "Y ";
	        if (mybyte1.substring(7,8).equalsIgnoreCase("1"))
	        	ATMs += "Other ";        	
    	}  
        
        
        //Byte 2 Bits 8 - 7
        if (mybyte2.substring(0,1).equalsIgnoreCase("0") && mybyte2.substring(1,2).equalsIgnoreCase("0"))
        	cashback += "NA";
    	else {
	        // Only bits 8 and 7 of the second byte are examined, and its other six bits do not
	        // affect the result. For "80" bit 8 is 1 and bit 7 is 0, so cashback becomes "Cashback
	        // : D ".
	        if (mybyte2.substring(0,1).equalsIgnoreCase("1"))
	        	cashback += "D ";
	        if (mybyte2.substring(1,2).equalsIgnoreCase("1"))
	        	cashback += "I ";        	
    	} 
 
        // Parts are joined with "| ". Because each flag ends in a space, "AB 80" yields "Cash : D
        // | Goods : D | Services : D | ATMs : Y Other | Cashback : D ", trailing space included.
        // NA has no trailing space, so an all-zero first byte starts "Cash : NA| Goods : NA| ...".
        retval = cash + "| " + goods + "| " + services + "| " + ATMs + "| " + cashback;
		
		return retval;
	}	
}
