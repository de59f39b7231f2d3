/*
 * Named constants for EMV tag values, each parsed from a hex string into an EMVMessage when the
 * class initialises. A reverse lookup turns a tag back into a readable name. getTagName builds its
 * lookup table on first use by reflecting over the class's own static fields and keeping those
 * that hold an EMVMessage, so adding a constant here is enough for it to be named in output. The
 * table is keyed on byte contents, so two constants with the same bytes share one entry.
 */
package com.sollemex.emvmanager.models;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;

public class EMVTags
{
	/**
	 * Constants go through the hex-string constructor, so a literal with odd length or non-hex
	 * digits would make class initialisation throw.
	 */
	public static final EMVMessage UNIVERSAL_TAG_FOR_OID = new EMVMessage("06");

	/**
	 * Field order affects nothing except which name getTagName keeps when two constants hold equal
	 * bytes.
	 */
	public static final EMVMessage COUNTRY_CODE = new EMVMessage("41");
	public static final EMVMessage ISSUER_IDENTIFICATION_NUMBER = new EMVMessage("42");

	/**
	 * Single-byte tags take two hex digits, and the resulting EMVMessage has length one.
	 */
	public static final EMVMessage AID_CARD = new EMVMessage("4F");
	public static final EMVMessage APPLICATION_LABEL = new EMVMessage("50");
	public static final EMVMessage PATH = new EMVMessage("51");
	public static final EMVMessage COMMAND_APDU = new EMVMessage("52");
	public static final EMVMessage DISCRETIONARY_DATA_OR_TEMPLATE = new EMVMessage("53");
	public static final EMVMessage APPLICATION_TEMPLATE = new EMVMessage("61");
	public static final EMVMessage FCI_TEMPLATE = new EMVMessage("6F");
	public static final EMVMessage DD_TEMPLATE = new EMVMessage("73");
	public static final EMVMessage DEDICATED_FILE_NAME = new EMVMessage("84");
	public static final EMVMessage SFI = new EMVMessage("88");
	public static final EMVMessage FCI_PROPRIETARY_TEMPLATE = new EMVMessage("A5");

	/**
	 * Two-byte tags. Upper- and lowercase digits parse to the same bytes, so the mixed spelling
	 * across constants has no effect on equality or lookup.
	 */
	public static final EMVMessage ISSUER_URL = new EMVMessage("5F50");
	public static final EMVMessage KERNEL_ID = new EMVMessage("9f2a");
	public static final EMVMessage CARD_TRANSACTION_QUALIFIERS = new EMVMessage("9f6c");

	public static final EMVMessage TRACK_1_DATA = new EMVMessage("56");
	public static final EMVMessage TRACK_2_EQV_DATA = new EMVMessage("57");
	public static final EMVMessage PAN = new EMVMessage("5A");

	public static final EMVMessage RECORD_TEMPLATE = new EMVMessage("70");
	public static final EMVMessage ISSUER_SCRIPT_TEMPLATE_1 = new EMVMessage("71");
	public static final EMVMessage ISSUER_SCRIPT_TEMPLATE_2 = new EMVMessage("72");
	public static final EMVMessage RESPONSE_MESSAGE_TEMPLATE_2 = new EMVMessage("77");
	public static final EMVMessage RESPONSE_MESSAGE_TEMPLATE_1 = new EMVMessage("80");
	public static final EMVMessage AMOUNT_AUTHORISED_BINARY = new EMVMessage("81");
	public static final EMVMessage APPLICATION_INTERCHANGE_PROFILE = new EMVMessage("82");
	public static final EMVMessage COMMAND_TEMPLATE = new EMVMessage("83");
	public static final EMVMessage ISSUER_SCRIPT_COMMAND = new EMVMessage("86");
	public static final EMVMessage APPLICATION_PRIORITY_INDICATOR = new EMVMessage("87");
	public static final EMVMessage AUTHORISATION_CODE = new EMVMessage("89");
	public static final EMVMessage AUTHORISATION_RESPONSE_CODE = new EMVMessage("8A");
	public static final EMVMessage CDOL1 = new EMVMessage("8C");
	public static final EMVMessage CDOL2 = new EMVMessage("8D");
	public static final EMVMessage CVM_LIST = new EMVMessage("8E");
	public static final EMVMessage CA_PUBLIC_KEY_INDEX_CARD = new EMVMessage("8F");
	public static final EMVMessage ISSUER_PUBLIC_KEY_CERT = new EMVMessage("90");
	public static final EMVMessage ISSUER_AUTHENTICATION_DATA = new EMVMessage("91");
	public static final EMVMessage ISSUER_PUBLIC_KEY_REMAINDER = new EMVMessage("92");
	public static final EMVMessage ISSUER_PUBLIC_KEY_EXPONENT = new EMVMessage("9f32");

	public static final EMVMessage ICC_PUBLIC_KEY_CERT = new EMVMessage("9F46");
	public static final EMVMessage ICC_PUBLIC_KEY_EXPONENT = new EMVMessage("9F47");
	public static final EMVMessage ICC_PUBLIC_KEY_REMAINDER = new EMVMessage("9F48");

	public static final EMVMessage DDOL = new EMVMessage("9f49");
	public static final EMVMessage STATIC_DATA_AUTHENTICATION_TAG_LIST = new EMVMessage("9f4a");
	public static final EMVMessage SIGNED_STATIC_APP_DATA = new EMVMessage("93");

	public static final EMVMessage APPLICATION_FILE_LOCATOR = new EMVMessage("94");
	public static final EMVMessage TERMINAL_VERIFICATION_RESULTS = new EMVMessage("95");
	public static final EMVMessage TDOL = new EMVMessage("97");
	public static final EMVMessage TRANSACTION_DATE = new EMVMessage("9A");
	public static final EMVMessage TC_HASH_VALUE = new EMVMessage("98");
	public static final EMVMessage TRANSACTION_PIN_DATA = new EMVMessage("99");
	public static final EMVMessage TRANSACTION_STATUS_INFORMATION = new EMVMessage("9B");
	public static final EMVMessage DDF_NAME = new EMVMessage("9D");

	public static final EMVMessage APPLICATION_PREFERRED_NAME = new EMVMessage("9f12");
	public static final EMVMessage ISSUER_APPLICATION_DATA = new EMVMessage("9f10");
	public static final EMVMessage PAN_SEQUENCE_NUMBER = new EMVMessage("5F34");
	public static final EMVMessage APPLICATION_TRANSACTION_COUNTER = new EMVMessage("9f36");
	public static final EMVMessage APPLICATION_CRYPTOGRAM = new EMVMessage("9f26");
	public static final EMVMessage TRACK1_DISC_DATA = new EMVMessage("9f1f");
	public static final EMVMessage CRYPTOGRAM_INFORMATION_DATA = new EMVMessage("9f27");

	public static final EMVMessage SIGNED_DYNAMIC_APP_DATA = new EMVMessage("9f4b");

	public static final EMVMessage CARD_AUTH_REL_DATA = new EMVMessage("9f69");

	public static final EMVMessage APPLICATION_USAGE_CONTROL = new EMVMessage("9f07");
	public static final EMVMessage APPLICATION_VERSION_NUMBER_CARD = new EMVMessage("9f08");
	public static final EMVMessage ISSUER_CODE_TABLE_INDEX = new EMVMessage("9f11");
	public static final EMVMessage ISSUER_ACTION_CODE_DEFAULT = new EMVMessage("9f0d");
	public static final EMVMessage ISSUER_ACTION_CODE_DENIAL = new EMVMessage("9f0e");
	public static final EMVMessage ISSUER_ACTION_CODE_ONLINE = new EMVMessage("9f0f");
	public static final EMVMessage APPLICATION_CURRENCY_CODE = new EMVMessage("9f42");

	public static final EMVMessage CVC3_TRACK1 = new EMVMessage("9f60");
	public static final EMVMessage CVC3_TRACK2 = new EMVMessage("9f61");
	public static final EMVMessage PCVC3_TRACK1 = new EMVMessage("9f62");
	public static final EMVMessage PUNATC_TRACK1 = new EMVMessage("9f63");
	public static final EMVMessage NATC_TRACK1 = new EMVMessage("9f64");
	public static final EMVMessage PCVC3_TRACK2 = new EMVMessage("9f65");
	/**
	 * Same bytes as TERMINAL_TRANSACTION_QUALIFIERS below, so getTagName reports only one of the
	 * two names for this value.
	 */
	public static final EMVMessage PUNATC_TRACK2 = new EMVMessage("9f66");
	public static final EMVMessage NATC_TRACK2 = new EMVMessage("9f67");
	public static final EMVMessage TRACK2_DATA = new EMVMessage("9f6b");

	public static final EMVMessage PDOL = new EMVMessage("9F38");
	/**
	 * Equal in bytes to PUNATC_TRACK2 above. Which name getTagName returns depends on the order in
	 * which reflection lists the fields, and Java does not specify that order.
	 */
	public static final EMVMessage TERMINAL_TRANSACTION_QUALIFIERS = new EMVMessage("9F66");
	public static final EMVMessage TERMINAL_COUNTRY_CODE = new EMVMessage("9F1A");
	public static final EMVMessage TRANSACTION_CURRENCY_CODE = new EMVMessage("5F2A");
	public static final EMVMessage TRANSACTION_TYPE = new EMVMessage("9C");
	public static final EMVMessage AMOUNT_AUTHORISED_NUMERIC = new EMVMessage("9F02");
	public static final EMVMessage TERMINAL_TYPE = new EMVMessage("9F35");
	public static final EMVMessage TERMINAL_CAPABILITIES = new EMVMessage("9F33");
	public static final EMVMessage ADDITIONAL_TERMINAL_CAPABILITIES = new EMVMessage("9F40");
	public static final EMVMessage DS_REQUESTED_OPERATOR_ID = new EMVMessage("9F5C");
	public static final EMVMessage DS_UNPREDICTABLE_NUMBER = new EMVMessage("9F7F");
	public static final EMVMessage MERCHANT_NAME_AND_LOCATION = new EMVMessage("9F4E");
	public static final EMVMessage AMOUNT_OTHER_NUMERIC = new EMVMessage("9F03");
	public static final EMVMessage UNPREDICTABLE_NUMBER = new EMVMessage("9F37");

	public static final EMVMessage CARDHOLDER_NAME = new EMVMessage("5F20");
	public static final EMVMessage APP_EXPIRATION_DATE = new EMVMessage("5F24");
	public static final EMVMessage APP_EFFECTIVE_DATE = new EMVMessage("5F25");
	public static final EMVMessage ISSUER_COUNTRY_CODE = new EMVMessage("5F28");
	public static final EMVMessage LANGUAGE_PREFERENCE = new EMVMessage("5F2D");
	public static final EMVMessage SERVICE_CODE = new EMVMessage("5F30");
	public static final EMVMessage TRANSACTION_CURRENCY_EXP = new EMVMessage("5F36");

	// Tag value -> constant name, filled lazily via reflection
	private static final HashMap<EMVMessage, String> map = new HashMap<>();
	/**
	 * Returns the constant's name followed by the tag in lowercase hex; for example, bytes 5A give
	 * PAN(0x5a). A tag with no constant, such as 01 02, comes back as plain hex 0102, the same
	 * form toString produces.
	 */
	public static String getTagName(EMVMessage tag)
	{
		// Filling runs while the map is empty, so the reflection pass happens on the first call
		// and is skipped once entries exist.
		if (map.isEmpty())
		{
			// getDeclaredFields also returns the private map field itself. It passes the static
			// check but fails the instanceof test below, so it is left out.
			for (Field f : EMVTags.class.getDeclaredFields())
			{
				if (Modifier.isStatic(f.getModifiers()))
				{
					try
					{
						// The field's value, not its name, becomes the key, so lookups match any
						// EMVMessage with the same bytes. A later field with equal bytes replaces
						// the earlier name.
						if (f.get(null) instanceof EMVMessage)
							map.put((EMVMessage)f.get(null), f.getName());
					}
					catch (IllegalAccessException e)
					{
						// A field that cannot be read is reported and skipped, and the rest of the
						// table is still filled.
						e.printStackTrace();
					}
				}
			}
		}
		
		// Keys compare by byte contents through EMVMessage.equals and hashCode, so the caller's
		// tag need not be one of these instances.
		if (map.containsKey(tag))
			return map.get(tag)+"(0x"+tag+")";
		return tag.toString();
	}
}
