/*
 * Tests loading the language resources and the key prefixes and fallbacks of Resources.
 */
package eelk.koguja.lib.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ResourcesTest {

	@BeforeEach
	void loadRealResources() {
		assertTrue(Resources.loadResources());
	}

	@Test
	void looksUpPresentAndMissingKeys() {
		assertEquals("Perekonnanimi", Resources.getString("VPersonSearchAdvanced.lblSurename"));
		assertEquals(Resources.MISSING_STRING_VALUE, Resources.getString("No.Such.Key"));
	}

	@Test
	void prefixesTheKeyByGroup() {
		assertEquals("Mees", Resources.getGenString("Male"));
		// No Err. or Msg. keys exist, so a wrong prefix (such as Gen.) would find Gen.Male.
		assertEquals(Resources.MISSING_STRING_VALUE, Resources.getErrString("Male"));
		assertEquals(Resources.MISSING_STRING_VALUE, Resources.getMsgString("Male"));
	}

	@Test
	void errorTitleFallsBackToErrorWhenTheCaptionIsMissing() {
		assertEquals("Viga", Resources.getErrMsgTitle());
		try {
			assertTrue(Resources.loadResources("eelk/koguja/lang/koguja_no_captions.properties"));
			assertEquals("Error", Resources.getErrMsgTitle());
			// The other captions have no fallback.
			assertEquals(Resources.MISSING_STRING_VALUE, Resources.getInfoMsgTitle());
		} finally {
			assertTrue(Resources.loadResources());
		}
	}
}
