package com.renrenor.homework;

import android.content.Intent;

import com.renrenor.homework.activity.StartActivity2;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertNotNull;

public class StartTest extends AppTest {
	@Test
	public void firstStartShowsPrivacyDialog() throws Exception {
		StartActivity2 a = start(StartActivity2.class, new Intent());
		assertNotNull(ShadowDialog.getLatestDialog());
	}
}
