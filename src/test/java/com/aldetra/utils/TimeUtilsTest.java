package com.aldetra.utils;

import static org.junit.Assert.assertEquals;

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
			String now = new SimpleDateFormat("dd-MM-yyyy HH:mm").format(new Date());
			String shown = TimeUtils.convertDateStringUTCToLocal("yesterday");
			assertEquals(now.substring(0, 13), shown.substring(0, 13));
		} finally {
			TimeZone.setDefault(timeZone);
		}
	}
}
