/*
 * Drives the engine's date and time picker commands through JavaCallbacks inside a Robolectric
 * activity. It then checks the DatePicker and TimePicker views that result, their limits, and the
 * values they report back in the captured engine output. Each test first sets how many picker
 * slots exist, then sends each slot's parameters with uploadStrings. It idles the main looper
 * before asserting, so that queued view work has run. Pickers are kept in
 * CitrusAndroidApplication.i.dateTimeViews and attached to the activity's mGLlayout. Removing one
 * empties its slot and detaches the view.
 */
package com.galbetra.androidengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.DatePicker;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DateTimePickerTest
{
	@Rule
	public EngineOutput engine = new EngineOutput();

	private ActivityController<CitrusAndroidActivity> controller;

	@Before
	public void start()
	{
		// Layer mode 0 is set before launch, so adding the first picker needs no rebuild of the GL
		// view; aPickerThatNeedsARebuildIsMadeOnce sets 1 instead.
		CitrusGLSurfaceView.requiredLayerMode = 0;
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.pelbera.SemaSV");
		controller = Robolectric.buildActivity(CitrusAndroidActivity.class, launch).setup();
	}

	private static void idle()
	{
		// Runs whatever the commands queued on the main looper, so views and engine reports exist
		// before the asserts read them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** uploadStrings 136/137/140: slot, left, top, width, height, type, year, month, day, hour, minute, min date, max date. */
	private static int set(int command, int... p)
	{
		// Only the int array carries data here; the strings and other arrays are null. An
		// out-of-range slot also returns 0, so the result alone does not show whether a picker was
		// made.
		int r = JavaCallbacks.uploadStrings(null, 0, command, p, null, null);
		idle();
		return r;
	}

	private static View slot(int i)
	{
		return CitrusAndroidApplication.i.dateTimeViews[i];
	}

	@Test
	public void pickersShowTheDateAndReportChanges()
	{
		// Makes two slots, 0 and 1, which the later commands address by index.
		JavaCallbacks.handleCommand(139, null, 2);
		assertEquals(0, set(136, 0, 30, 40, 0, 0, 0, 2024, 4, 15, -1, -1, 0, 0));
		// Type 1 with hour 9 and minute 30 gives a TimePicker, while type 0 above, with hour and
		// minute -1, gives a DatePicker.
		assertEquals(0, set(137, 1, 30, 300, 0, 0, 1, 2024, 4, 15, 9, 30, 0, 0));

		DatePicker date = (DatePicker) slot(0);
		assertSame(controller.get().mGLlayout, date.getParent());
		assertEquals(30, ((AbsoluteLayout.LayoutParams) date.getLayoutParams()).x);
		assertEquals(2024, date.getYear());
		assertEquals(4, date.getMonth());
		assertEquals(15, date.getDayOfMonth());
		TimePicker time = (TimePicker) slot(1);
		assertEquals(9, time.getHour());
		assertEquals(30, time.getMinute());
		// no size given: the laid-out size goes to the engine
		assertTrue(engine.has("nativeHandleStringsCommand 143 0 | " + date.getWidth() + " | " + date.getHeight()));
		// The size report above only means something if layout produced a real, non-zero width.
		assertTrue(date.getWidth() > 0);

		// DatePicker months count from 0, and the engine gets them counted from 1:
		// updateDate(2025, 0, 2) reaches it as 2025 | 1 | 2.
		date.updateDate(2025, 0, 2);
		assertTrue(engine.has("nativeHandleStringsCommand 141 0 | 2025 | 1 | 2"));
		time.setHour(10);
		assertTrue(engine.has("nativeHandleStringsCommand 142 1 | 10 | 30"));

		// Removes slot 0 only; slot 1 still holds the same TimePicker object afterwards.
		JavaCallbacks.handleCommand(138, null, 0);
		idle();
		assertNull(slot(0));
		assertNull(date.getParent());
		assertSame(time, slot(1));
	}

	@Test
	public void limitsAndPartialUpdates()
	{
		JavaCallbacks.handleCommand(139, null, 1);
		// 2024-01-01 .. 2024-12-31 (seconds)
		set(140, 0, 30, 40, 0, 0, 0, 2024, 4, 15, 0, 0, 1704067200, 1735603200);
		DatePicker date = (DatePicker) slot(0);
		// Limits arrive in seconds and are set in milliseconds: 1704067200 becomes 1704067200000.
		assertEquals(1704067200000L, date.getMinDate());
		assertEquals(1735603200000L, date.getMaxDate());

		// -3 leaves a field as it is: only the date changes, on the same picker and limits
		set(136, 0, -3, -3, -3, -3, -3, 2024, 7, 1, -3, -3, -3, -3);
		assertSame(date, slot(0));
		assertEquals(7, date.getMonth());
		assertEquals(1, date.getDayOfMonth());
		assertEquals(1704067200000L, date.getMinDate());
		// Month 7 in the picker reaches the engine as 8.
		date.updateDate(2024, 7, 2);
		assertTrue(engine.has("nativeHandleStringsCommand 141 0 | 2024 | 8 | 2"));

		// slots out of range are refused
		assertEquals(0, set(136, 1, 0, 0, 0, 0, 0, 2024, 0, 1, 0, 0, 0, 0));
		// Slot 5 lies outside the single slot made by command 139 with 1, so removal returns 0.
		assertEquals(0, JavaCallbacks.handleCommand(138, null, 5));
	}

	@Test
	public void aPickerThatNeedsARebuildIsMadeOnce()
	{
		// the GL view is on top (layer mode 1): the first picker rebuilds the view in mode 0
		CitrusGLSurfaceView.requiredLayerMode = 1;
		// Ending and showing the view again rebuilds it under the new required mode, which the
		// next assert sees as 1.
		controller.get().EndView();
		controller.get().ShowView();
		assertEquals(1, CitrusGLSurfaceView.currentLayerMode);

		JavaCallbacks.handleCommand(139, null, 1);
		set(136, 0, 30, 40, 0, 0, 0, 2024, 4, 15, 0, 0, 0, 0);
		// Adding the first picker switched the view back to mode 0.
		assertEquals(0, CitrusGLSurfaceView.currentLayerMode);

		// Counts DatePicker children to show that the rebuild left exactly one picker in the
		// layout.
		int pickers = 0;
		AbsoluteLayout layout = controller.get().mGLlayout;
		for (int i = 0; i < layout.getChildCount(); i++)
			if (layout.getChildAt(i) instanceof DatePicker)
				pickers++;
		assertEquals(1, pickers);
		DatePicker date = (DatePicker) slot(0);
		assertSame(layout, date.getParent());
		assertEquals(15, date.getDayOfMonth());
		// The picker still reports after the rebuild: month 4 arrives as 5.
		date.updateDate(2024, 4, 16);
		assertTrue(engine.has("nativeHandleStringsCommand 141 0 | 2024 | 5 | 16"));
	}
}
