/*
 * Checks fixed values of the doShareDate constants and how UMengException reports its code and
 * message.
 */
package org.caldeTix.Date;

import static org.junit.Assert.assertEquals;

import com.umeng.api.exp.UMengException;

import org.junit.Test;

public class PublicCodeTest {
	@SuppressWarnings("deprecation")
	@Test
	public void dateConstantsAndExceptionCodes() {
		// getYear counts from 1900, so this asserts that FOREVER_DATE falls in the year 11899.
		assertEquals(11899 - 1900, doShareDate.FOREVER_DATE.getYear());
		assertEquals(doShareDate.FOREVER_DATE.getTime(), doShareDate.FOREVER_DATE_MILLISECONDS);
		// 86400000 is 24 × 60 × 60 × 1000 milliseconds.
		assertEquals(86400000L, doShareDate.ONE_DAY);
		UMengException error = new UMengException(404, "gone");
		assertEquals(404 + "gone", error.getErrorCode() + error.getMessage());
		// Built from a message and a cause, the exception reports code 5000 rather than the
		// cause's 404.
		assertEquals(5000, new UMengException("x", error).getErrorCode());
	}
}
