/*
 * Checks the on-screen text field. uploadStrings command 98 with {maxLength, flags, uid} builds a
 * CitrusEditText, keeps it in the static keyboardEditText and adds it to mGLlayout. handleCommand
 * then drives it: 100 to 106 set its look, 112 closes it, 156 clears it, 151 and 152 set and read
 * the cursor, 174 to 176 cut, copy and paste, and 92 changes the length limit. Each change reaches
 * the engine as "nativeSetKeyboardText text code uid": -1 while editing, and 1, 2, 3 or 99 when
 * the field ends. The commands queue their work on the main looper, so each test calls idle before
 * checking. start resets the static and the look and clears the log, and closeField closes the
 * field after each test.
 */
package com.galbetra.androidengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.AbsoluteLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The keyboard text field the engine opens with uploadStrings 98 and drives with handleCommand. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardTest
{
	/**
	 * Flag bits of the second open value, as these tests use them.
	 */
	private static final int SHOW_TEXT = 0x2, MULTI_LINE = 0x8, NUMBER = 0x800, SECURE = 0x8000, SELECT_ALL = 0x20000;

	@Rule
	public EngineOutput engine = new EngineOutput();

	private ActivityController<CitrusAndroidActivity> controller;
	private CitrusAndroidActivity activity;

	@Before
	public void start()
	{
		CitrusAndroidActivity.keyboardEditText = null; // a field of an earlier activity stays in the static
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.pelbera.SemaSV");
		controller = Robolectric.buildActivity(CitrusAndroidActivity.class, launch).setup();
		activity = controller.get();
		// Default look: no offsets, white text on black, font size -1. The log is cleared
		// afterwards, so each test sees only its own output.
		setLook(0, 0, 0, 0, 0xffffffff, 0xff000000, -1);
		idle();
		engine.clear();
	}

	@After
	public void closeField()
	{
		// Closes any open field so keyboardEditText does not carry into the next test.
		JavaCallbacks.handleCommand(112, null, 0);
		idle();
	}

	/**
	 * Runs the work the commands queued on the main thread, so the field exists or has changed
	 * before the asserts.
	 */
	private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	/** Offsets top, bottom, left, right, colours fg, bg and font size, as the engine sets them. */
	private static void setLook(int... values)
	{
		// Value c goes to command 100 + c: setLook(20, 40, 10, 30, ...) sends 20 to 100, 40 to
		// 101, 10 to 102, 30 to 103, then the colours to 104 and 105 and the font size to 106.
		// Each must return 1.
		for (int c = 0; c < values.length; c++)
			assertEquals(1, JavaCallbacks.handleCommand(100 + c, null, values[c]));
	}

	private static CitrusAndroidActivity.CitrusEditText open(String text, int maxLength, int flags, int uid)
	{
		assertEquals(1, JavaCallbacks.uploadStrings(new String[]{text}, 0, 98, new int[]{maxLength, flags, uid}, null, null));
		idle();
		// Null if the field was not built or has already closed.
		return CitrusAndroidActivity.keyboardEditText;
	}

	private static InputConnection ime(CitrusAndroidActivity.CitrusEditText field)
	{
		// Each call makes a new input connection, as a keyboard would use to type.
		return field.onCreateInputConnection(new EditorInfo());
	}

	private static String text(CitrusAndroidActivity.CitrusEditText field) { return field.getText().toString(); }

	@Test
	public void typedTextAndDoneReachTheEngine()
	{
		CitrusAndroidActivity.CitrusEditText field = open("hi", 511, SHOW_TEXT, 7);
		assertSame(activity.mGLlayout, field.getParent());
		assertEquals("hi", text(field));
		// Opening reports the initial text at once with code -1 and the uid.
		assertTrue(engine.has("nativeSetKeyboardText hi -1 7"));

		ime(field).commitText(" there", 1);
		assertTrue(engine.has("nativeSetKeyboardText hi there -1 7"));

		ime(field).performEditorAction(EditorInfo.IME_ACTION_DONE);
		// Done ends the field with code 1, takes it off the layout and clears the static.
		assertTrue(engine.has("nativeSetKeyboardText hi there 1 7"));
		assertNull(field.getParent());
		assertNull(CitrusAndroidActivity.keyboardEditText);
	}

	@Test
	public void openFieldComesBackWithItsTextWhenTheAppReturns()
	{
		open("keep me", 511, SHOW_TEXT, 12);
		// A pause and resume must leave the same field on the layout and still reporting.
		controller.pause().resume();
		idle();
		CitrusAndroidActivity.CitrusEditText field = CitrusAndroidActivity.keyboardEditText;
		assertSame(activity.mGLlayout, field.getParent());
		ime(field).commitText("!", 1);
		assertTrue(engine.has("nativeSetKeyboardText keep me! -1 12"));

		// After a full stop and restart, the field is back on the layout with the text typed
		// before.
		controller.pause().stop().restart().start().resume();
		idle();
		assertSame(activity.mGLlayout, CitrusAndroidActivity.keyboardEditText.getParent());
		assertEquals("keep me!", text(CitrusAndroidActivity.keyboardEditText));
	}

	@Test
	public void lineModeDecidesNewlinesAndEnterWhileBackEndsEither()
	{
		// single line: newlines reach the engine as spaces, Enter ends the field with 3
		CitrusAndroidActivity.CitrusEditText single = open("a\nb\n", 511, SHOW_TEXT, 8);
		assertTrue(engine.has("nativeSetKeyboardText a b -1 8"));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// Enter in a single-line field ends it with code 3.
		assertTrue(engine.has("nativeSetKeyboardText a b 3 8"));
		assertNull(single.getParent());

		// multi-line: newlines kept, Enter does not end it; Back (before the IME) ends it with 2
		CitrusAndroidActivity.CitrusEditText multi = open("a\nb", 511, SHOW_TEXT | MULTI_LINE, 9);
		assertTrue(engine.has("nativeSetKeyboardText a\nb -1 9"));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertSame(multi, CitrusAndroidActivity.keyboardEditText);
		// Back is delivered before the keyboard handles it, and ends even a multi-line field with
		// code 2.
		activity.getWindow().getDecorView().dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(engine.has("nativeSetKeyboardText " + text(multi) + " 2 9"));
		assertNull(multi.getParent());
	}

	@Test
	public void flagsShapeTheField()
	{
		CitrusAndroidActivity.CitrusEditText secure = open("pw", 511, SHOW_TEXT | SECURE, 1);
		// SECURE gives a password field without suggestions, and the text is shown masked.
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, secure.getInputType());
		assertTrue(secure.getTransformationMethod() instanceof PasswordTransformationMethod);

		// a new field replaces the open one, which hands its text over with 99
		CitrusAndroidActivity.CitrusEditText number = open("42", 511, SHOW_TEXT | NUMBER | SELECT_ALL, 2);
		assertTrue(engine.has("nativeSetKeyboardText pw 99 1"));
		assertNull(secure.getParent());
		assertEquals(InputType.TYPE_CLASS_NUMBER, number.getInputType());
		// SELECT_ALL selects the whole text: 0 to 2 for "42".
		assertEquals(0, number.getSelectionStart());
		assertEquals(2, number.getSelectionEnd());

		// without SHOW_TEXT only the keyboard shows: the field is transparent, under the GL view
		CitrusAndroidActivity.CitrusEditText hidden = open("h", 511, 0, 3);
		assertEquals(0, hidden.getCurrentTextColor());
		// Without SHOW_TEXT the text colour is 0 and the field is child 0, drawn before the GL
		// view above it.
		assertSame(hidden, activity.mGLlayout.getChildAt(0));
	}

	@Test
	public void maxLengthLimitsTypedAndSentText()
	{
		open("abcdef", 3, SHOW_TEXT, 5);
		// Starting text longer than the limit is cut to it: "abcdef" with 3 becomes "abc".
		assertTrue(engine.has("nativeSetKeyboardText abc -1 5"));

		CitrusAndroidActivity.CitrusEditText field = open("", 4, SHOW_TEXT, 5);
		ime(field).commitText("wxyz12", 1);
		assertEquals("wxyz", text(field));
		// Command 92 raises the limit from 4 to 6, so only two of the four typed characters fit.
		JavaCallbacks.handleCommand(92, null, 6);
		ime(field).commitText("1234", 1);
		assertEquals("wxyz12", text(field));
		assertTrue(engine.has("nativeSetKeyboardText wxyz12 -1 5"));
	}

	@Test
	public void clearAndCancelReachTheEngine()
	{
		CitrusAndroidActivity.CitrusEditText field = open("bye", 511, SHOW_TEXT, 6);
		JavaCallbacks.handleCommand(156, null, 0);
		idle();
		assertEquals("", text(field));
		// Clearing reports the empty text with -1, so two spaces separate the command name from
		// the code.
		assertTrue(engine.has("nativeSetKeyboardText  -1 6"));

		assertEquals(1, JavaCallbacks.handleCommand(112, null, 0));
		idle();
		// Close returns 1 and ends the field with code 99.
		assertTrue(engine.has("nativeSetKeyboardText  99 6"));
		assertNull(field.getParent());
		assertNull(CitrusAndroidActivity.keyboardEditText);

		// a cancel before the field is built: it is never built
		JavaCallbacks.uploadStrings(new String[]{"never"}, 0, 98, new int[]{511, SHOW_TEXT, 11}, null, null);
		// The close runs before idle, so the queued open is dropped: no field is built and "never"
		// never reaches the engine.
		JavaCallbacks.handleCommand(112, null, 0);
		idle();
		assertNull(CitrusAndroidActivity.keyboardEditText);
		assertFalse(engine.text().contains("never"));
	}

	@Test
	public void clipboardAndCursorCommands()
	{
		ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
		CitrusAndroidActivity.CitrusEditText field = open("", 511, SHOW_TEXT, 4);

		// paste into an empty field: the clip becomes the text, cursor at its end
		clipboard.setPrimaryClip(ClipData.newPlainText("t", "hello"));
		JavaCallbacks.handleCommand(176, null, 0);
		idle();
		assertEquals("hello", text(field));
		// Command 152 returns the cursor, here 5, at the end of "hello".
		assertEquals(5, JavaCallbacks.handleCommand(152, null, 0));

		// paste at the cursor: inserted there, cursor just after the clip
		JavaCallbacks.handleCommand(151, null, 2);
		idle();
		assertEquals(2, JavaCallbacks.handleCommand(152, null, 0));
		clipboard.setPrimaryClip(ClipData.newPlainText("t", "XY"));
		JavaCallbacks.handleCommand(176, null, 0);
		idle();
		assertEquals("heXYllo", text(field));
		assertEquals(4, JavaCallbacks.handleCommand(152, null, 0));
		assertTrue(engine.has("nativeSetKeyboardText heXYllo -1 4"));

		// cursor positions are clamped into the text
		JavaCallbacks.handleCommand(151, null, 100);
		idle();
		assertEquals(7, JavaCallbacks.handleCommand(152, null, 0));
		JavaCallbacks.handleCommand(151, null, -3);
		idle();
		assertEquals(0, JavaCallbacks.handleCommand(152, null, 0));

		// copy and cut take the whole text; cut empties the field
		JavaCallbacks.handleCommand(175, null, 0);
		idle();
		assertEquals("heXYllo", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("heXYllo", text(field));
		clipboard.setPrimaryClip(ClipData.newPlainText("t", "z"));
		JavaCallbacks.handleCommand(174, null, 0);
		idle();
		assertEquals("heXYllo", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("", text(field));
		assertTrue(engine.has("nativeSetKeyboardText  -1 4"));
	}

	@Test
	public void coloursFontSizeAndOffsetsPlaceTheField()
	{
		try
		{
			setLook(20, 40, 10, 30, 0xff112233, 0xff445566, 30);
			CitrusAndroidActivity.CitrusEditText field = open("c", 511, SHOW_TEXT, 3);
			assertEquals(0xff112233, field.getCurrentTextColor());
			assertEquals(0xff445566, ((ColorDrawable) field.getBackground()).getColor());
			assertEquals(30f, field.getTextSize(), 0.01f);

			DisplayMetrics screen = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(screen);
			AbsoluteLayout.LayoutParams at = (AbsoluteLayout.LayoutParams) field.getLayoutParams();
			assertEquals(10, at.x);
			assertEquals(20, at.y);
			// The field starts at the left and top offsets, and its size is the screen minus both
			// offsets on each axis: width minus 30 and 10, height minus 40 and 20.
			assertEquals(screen.widthPixels - 30 - 10, at.width);
			assertEquals(screen.heightPixels - 40 - 20, at.height);
		}
		finally
		{
			// Puts back the defaults start sets, even when an assertion above fails.
			setLook(0, 0, 0, 0, 0xffffffff, 0xff000000, -1);
		}
	}
}
