/*
 * Checks, for a layout, a string, an id and a style, that the id from com.selbero.azimov.R equals
 * the app's R id and names the expected entry in the app's resources.
 */
package com.selbero.bcliquor;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The framework's R keeps its numbers: each resource the project defines under one of its names has that id in the
 * built resource table, the same as in the app's R.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcePinningTest {

	@Test
	public void frameworkIdsNameTheProjectsResources() {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		assertPinned(res, com.selbero.azimov.R.layout.loader_layout, R.layout.loader_layout, "loader_layout");
		assertPinned(res, com.selbero.azimov.R.string.app_name, R.string.app_name, "app_name");
		assertPinned(res, com.selbero.azimov.R.id.container, R.id.container, "container");
		assertPinned(res, com.selbero.azimov.R.style.Theme_AzimovTheme, R.style.Theme_AzimovTheme, "Theme.AzimovTheme");
	}

	private static void assertPinned(Resources res, int frameworkId, int appId, String name) {
		// getResourceEntryName throws Resources.NotFoundException if the id is not in the table at
		// all.
		assertEquals(name, res.getResourceEntryName(frameworkId));
		// Equal ids mean that code using either R reaches the same resource.
		assertEquals(frameworkId, appId);
	}
}
