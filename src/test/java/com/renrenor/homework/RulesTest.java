/*
 * Checks two rules the start relies on: the age test that decides whether a saved session is still
 * used, and JSON conversion of the login response in both directions, including refusal of text
 * that is not JSON.
 */
package com.renrenor.homework;

import com.renrenor.homework.bean.JessonResultBean;
import com.renrenor.homework.tools.DateTool;
import com.renrenor.homework.tools.JsonUtil;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the start and every server call rest on. */
public class RulesTest extends AppTest {
	@Test
	public void savedSessionIsUsedForFifteenDays() {
		// isExceed answers true while the gap is under the limit: 14 days after the save gives
		// true, exactly 15 days gives false, so the fifteenth day already counts as expired.
		long day = 24L * 3600 * 1000, t = System.currentTimeMillis();
		assertTrue(DateTool.isExceed(t, t + 14 * day, 15));
		assertFalse(DateTool.isExceed(t, t + 15 * day, 15));
	}

	@Test
	public void jsonParsesBothWaysAndRefusesBadText() {
		JessonResultBean bean = JsonUtil.parseJson(
				"{\"result\":1,\"data\":{\"loginInfo\":{\"id\":\"t1\",\"userType\":10000}}}", JessonResultBean.class);
		assertEquals(10000, bean.getData().getLoginInfo().getUserType());
		String json = JsonUtil.parseJson(bean, JessonResultBean.class);
		assertEquals("t1", JsonUtil.parseJson(json, JessonResultBean.class).getData().getLoginInfo().getId());
		// Unparsable text yields null rather than an exception, so callers must check for null.
		assertNull(JsonUtil.parseJson("not json", JessonResultBean.class));
	}
}
