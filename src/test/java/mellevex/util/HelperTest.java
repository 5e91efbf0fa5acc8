package mellevex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class HelperTest {

	@Test
	public void containsOnlyHonoursRanges() {
		// the websocket listener's check of an IPv4 address
		assertTrue(Helper.containsOnly("127.0.0.1", "0..9."));
		assertFalse(Helper.containsOnly("::1", "0..9."));
		assertFalse(Helper.containsOnly("10.0.0.1a", "0..9."));
		// the range bounds are included; a lone '.' or a short "a.." is a plain character
		assertTrue(Helper.containsOnly("azAZ_", "a..zA..Z_"));
		assertFalse(Helper.containsOnly("b", "a.."));
		assertTrue(Helper.containsOnly("a.", "a.."));
		assertFalse(Helper.containsOnly(null, "0..9"));
	}

	@Test
	public void toJSONQuotesForAScriptBlock() {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("s", "a\"b'c\\d\ne</script>");
		map.put("n", 3);
		map.put("b", Boolean.TRUE);
		map.put("x", null);
		map.put("k\"", new String[] { "u", null });
		assertEquals("{\"s\":\"a\\\"b\\'c\\\\d\\ne<\\/script>\",\"n\":3,\"b\":true,\"x\":null,\"k\\\"\":[\"u\",null]}",
				JSHelper.toJSON(map));
		// a char separator stays a one-character string, not a number
		assertEquals("\",\"", JSHelper.toJSON(','));
		assertEquals("\"\\u2028\\u0001\"", JSHelper.toJSON("\u2028\u0001"));
		assertEquals("null", JSHelper.toJSON(null));
	}
}
