/*
 * Turns a display key into a parameter placeholder by lowercasing, trimming, joining words with
 * underscores and stripping accents, e.g. "Größe Datei" becomes "##grosse_datei##".
 */
package com.landetra.testmanagement.util;

import java.text.MessageFormat;
import java.text.Normalizer;

public class ParameterIdentifierUtil {

	public static String create(String key) {
		String identifier = key;

		identifier = identifier.toLowerCase().trim().replaceAll(" +", "_").replaceAll("\\xdf", "ss");
		identifier = Normalizer.normalize(identifier, Normalizer.Form.NFD).replaceAll("[^\\x00-\\x7F]", "");
		
		return MessageFormat.format("##{0}##", identifier);
	}
}
