/*
 * Checks mobile-number classification and the splitting of text into sections. It also runs each
 * class's main, which must complete without throwing.
 */
package com.lorleno.core.utils.plain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextUtilsTest {

	@Test
	public void mobileNumbersByPrefix() {
		// A 15-digit number with leading zeros is accepted and a 10-digit one is rejected; getType
		// gives the numeric code that getLBSType maps back to an enum.
		assertTrue(MobileNumberUtils.isMobileNO("008618500000001"));
		assertFalse(MobileNumberUtils.isMobileNO("1850000000"));
		assertEquals(MobileNumberType.CMCC, MobileNumberUtils.getTypeEnum("13800000000"));
		assertEquals(2, MobileNumberUtils.getType("18600000000"));
		assertEquals(MobileNumberType.Telecom, MobileNumberType.getLBSType(MobileNumberUtils.getType("17000000003")));
		// A number whose prefix maps to no type yields null rather than an exception.
		assertNull(MobileNumberUtils.getTypeEnum("12000000000"));
		MobileNumberUtils.main(new String[0]);
	}

	@Test
	public void sectionCutsAfterFullStopElseCommaElseHard() {
		// With a limit of 10, section cuts after a full stop if there is one, else after a comma,
		// else hard at 10 characters. section1 cuts every 4 characters regardless of punctuation.
		assertArrayEquals(new String[] { "一二三四五六七。", "八九十" }, StringSectionUtils.section("一二三四五六七。八九十", 10));
		assertArrayEquals(new String[] { "一二三四五六七，", "八九十" }, StringSectionUtils.section("一二三四五六七，八九十", 10));
		assertArrayEquals(new String[] { "一二三四五六七八九十", "一二" }, StringSectionUtils.section("一二三四五六七八九十一二", 10));
		assertArrayEquals(new String[] { "一二三四", "五六七八", "九" }, StringSectionUtils.section1("一二三四五六七八九", 4));
		// Blank input gives null rather than an empty array.
		assertNull(StringSectionUtils.section(" ", 10));
		StringSectionUtils.main(new String[0]);
	}
}
