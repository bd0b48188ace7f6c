/*
 * Checks the native dialog flow. The engine sets title, text and buttons through separate
 * handleCommand calls and then shows the dialog. The button or list item the user picks is
 * reported back as a 0-based index in sending order. Up to three buttons fill the positive,
 * negative and neutral slots in turn. Four or more become a list, whose title joins the title and
 * the text.
 */
package com.galbetra.androidengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Native dialogs: title 97, text 96, buttons 95, shown by 94; the pressed button goes to nativeDialogButton. */
@RunWith(RobolectricTestRunner.class)
public class DialogTest
{
	@Rule
	public EngineOutput engine = new EngineOutput();

	@Before
	public void start()
	{
		// This static field outlives a single test in the same process, so it is reset before each
		// launch.
		CitrusAndroidActivity.keyboardEditText = null;
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.pelbera.SemaSV");
		Robolectric.buildActivity(CitrusAndroidActivity.class, launch).setup();
		// Drops output from the launch, so has() sees only what the dialogs send.
		engine.clear();
	}

	/** Title and text come as new String objects, as strings made by the engine over JNI do. */
	private static AlertDialog show(String title, String text, String... buttons)
	{
		JavaCallbacks.handleCommand(97, new String(title), 0);
		JavaCallbacks.handleCommand(96, new String(text), 0);
		for (String button : buttons)
			JavaCallbacks.handleCommand(95, button, 0);
		JavaCallbacks.handleCommand(94, null, 0);
		// The dialog is only checked after the main looper has run what command 94 queued.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	@Test
	public void dialogShowsTitleTextButtonsAndReportsThePressedOne()
	{
		AlertDialog dialog = show("Save?", "Unsaved changes", "Yes", "No", "Later");
		assertEquals("Save?", shadowOf(dialog).getTitle().toString());
		assertEquals("Unsaved changes", shadowOf(dialog).getMessage().toString());
		assertEquals("Yes", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("No", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		assertEquals("Later", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());

		// Neutral is the third button sent, so it is reported as index 2.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(engine.has("nativeDialogButton 2"));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void moreThanThreeButtonsBecomeAListUnderOneTitle()
	{
		AlertDialog first = show("Pick", "one colour", "Red", "Green", "Blue", "Grey");
		// With four buttons, title and text share the title, joined by a newline.
		assertEquals("Pick\none colour", shadowOf(first).getTitle().toString());
		assertArrayEquals(new CharSequence[]{"Red", "Green", "Blue", "Grey"}, shadowOf(first).getItems());
		// Item 3 is the fourth entry, Grey, and is reported as 3.
		shadowOf(first).clickOnItem(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(engine.has("nativeDialogButton 3"));

		// the next dialog is built anew; an empty title is left out
		AlertDialog second = show("", "one size", "S", "M", "L", "XL");
		assertNotSame(first, second);
		// With an empty title, only the text remains, with no leading newline.
		assertEquals("one size", shadowOf(second).getTitle().toString());
	}
}
