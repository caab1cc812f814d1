/*
 * Loads a UTF-8 properties file of UI texts from the classpath into one static bundle and looks
 * strings up by key. Helper methods add a group prefix to the key (Gen, Err or Msg) or return
 * dialog captions. Lookups never throw: before a successful load, or for a missing key, they
 * return "?", and only the error caption falls back further to "Error". loadResources must run
 * first for real texts to appear.
 */
package eelk.koguja.lib.util;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Provides startup loading and lookup of application language resources.
 */
public class Resources {
	public static final String CANNOT_LOAD_RESOURCES = "Unable to load resources! Program will shut down immediately.";
	public static final String MISSING_STRING_VALUE = "?";

	private static final String RESOURCES_FILE = "eelk/koguja/lang/koguja_et.properties";
	private static final String DEFAULT_ERROR_CAPTION = "Error";

	public static final Logger logger = LogManager.getLogger(Resources.class);
	private static PropertyResourceBundle resources;

	private static final String ERR_MSG_KEY = "ErrorCaption";
	private static final String INFO_MSG_KEY = "InformationCaption";
	private static final String WARN_MSG_KEY = "WarningCaption";
	private static final String QST_MSG_KEY = "QuestionCaption";
	private static final String GENERAL_STRING = "Gen";
	private static final String ERROR_STRING = "Err";
	private static final String MESSAGE_STRING = "Msg";

	public static boolean loadResources() {
		return loadResources(RESOURCES_FILE);
	}

	public static boolean loadResources(String fileName) {
		try {
			URL url = Util.getResource(fileName);
			// Any failure, including a missing file, is caught below and reported as false,
			// leaving the earlier bundle in place.
			try (InputStreamReader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
				resources = new PropertyResourceBundle(reader);
			}
			return true;
		} catch (Exception ex) {
			iExceptionHandler.handleException(ex, logger, null, "Failed to load resource file {0}", fileName);
		}
		return false;
	}

	public static String getString(String key) {
		// No bundle loaded yet gives the placeholder instead of an exception.
		if (resources == null) {
			return MISSING_STRING_VALUE;
		}
		try {
			return resources.getString(key);
		} catch (MissingResourceException e) {
			return MISSING_STRING_VALUE;
		}
	}

	public static String getGenString(String key) {
		// For example, the key ErrorCaption becomes Gen.ErrorCaption.
		return getString(GENERAL_STRING + '.' + key);
	}

	public static String getErrString(String key) {
		return getString(ERROR_STRING + '.' + key);
	}

	public static String getErrMsgTitle() {
		String result = getGenString(ERR_MSG_KEY);
		// Only the error caption replaces the "?" placeholder; the other captions return it as it
		// is.
		return result.equals(MISSING_STRING_VALUE) ? DEFAULT_ERROR_CAPTION : result;
	}

	public static String getInfoMsgTitle() {
		return getGenString(INFO_MSG_KEY);
	}

	public static String getWarnMsgTitle() {
		return getGenString(WARN_MSG_KEY);
	}

	public static String getQuestMsgTitle() {
		return getGenString(QST_MSG_KEY);
	}

	public static String getMsgString(String key) {
		return getString(MESSAGE_STRING + '.' + key);
	}

	public static ResourceBundle getBundle() {
		// Returns null until a load has succeeded.
		return resources;
	}
}
