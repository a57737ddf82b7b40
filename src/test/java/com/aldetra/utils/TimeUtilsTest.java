package com.aldetra.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TimeUtilsTest {

	@Test
	public void convertsUtcToTheLocalZoneAndShowsNowForAnUnreadableDate() {
		TimeZone timeZone = TimeZone.getDefault();
		try {
			TimeZone.setDefault(TimeZone.getTimeZone("Europe/Kiev"));
			assertEquals("16-12-2026 10:05", TimeUtils.convertDateStringUTCToLocal("2026-12-16T08:05:00"));
			SimpleDateFormat local = new SimpleDateFormat("dd-MM-yyyy HH:mm");
			String before = local.format(new Date());
			String shown = TimeUtils.convertDateStringUTCToLocal("yesterday");
			assertTrue(shown.equals(before) || shown.equals(local.format(new Date())));
		} finally {
			TimeZone.setDefault(timeZone);
		}
	}
}
