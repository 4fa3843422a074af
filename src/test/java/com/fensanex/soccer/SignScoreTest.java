/*
 * Tests SignScore, which takes bestscore and Game_Mode extras, checks the typed name and uploads
 * the score to the RankingServer that RankTest starts. A RankTest instance is held only to run its
 * start and stop hooks around each test. Refused input shows a notice, animates the name field and
 * opens no dialog. An accepted upload is awaited through the closing dialog, after which its row
 * is read back with RankTest.showRank.
 */
package com.fensanex.soccer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignScoreTest {

	/**
	 * Its hooks set and clear the proxy properties along with the server.
	 */
	private final RankTest server = new RankTest();

	@Before
	public void startServer() throws IOException {
		server.startServer();
	}

	@After
	public void stopServer() {
		server.stopServer();
	}

	private static Intent intent(int bestscore, int mode) {
		return new Intent(RuntimeEnvironment.getApplication(), SignScore.class)
				.putExtra("bestscore", bestscore).putExtra("Game_Mode", mode);
	}

	private static SignScore open(int bestscore, int mode) {
		// Every upload from this helper carries the device id dev-1.
		return RankTest.withDeviceId(Robolectric.buildActivity(SignScore.class, intent(bestscore, mode)), "dev-1");
	}

	private static String submit(SignScore sign, String name) {
		((EditText) sign.findViewById(R.id.submit_score_name)).setText(name);
		sign.findViewById(R.id.signscore_ok).performClick();
		// Returns the notice text, which is empty when the name is accepted.
		return ((TextView) sign.findViewById(R.id.submit_score_notice)).getText().toString();
	}

	@Test
	public void badNamesAndNoScoreAreRefusedBeforeUploading() {
		SignScore sign = open(42, 1);
		EditText name = (EditText) sign.findViewById(R.id.submit_score_name);
		// Blanks only count as no name; a 21-letter name is too long and one with ! is illegal.
		assertEquals(sign.getString(R.string.submit_notice_noname), submit(sign, "   "));
		assertNotNull(name.getAnimation());
		name.clearAnimation();
		assertEquals(sign.getString(R.string.submit_notice_nametoolong), submit(sign, "abcdefghijklmnopqrstu"));
		assertNotNull(name.getAnimation());
		name.clearAnimation();
		assertEquals(sign.getString(R.string.submit_notice_nameillegal), submit(sign, "bad!name"));
		assertNotNull(name.getAnimation());
		name.clearAnimation();
		// A best score of 0 is refused even with a good name, and no dialog means no upload began.
		assertEquals(sign.getString(R.string.submit_notice_score0), submit(open(0, 1), "Alice"));
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void aGoodNameUploadsToItsBoardAndIsKept() throws IOException {
		RuntimeEnvironment.getApplication().getSharedPreferences("settings2", 0).edit().putInt("level", 1).commit();
		SignScore sign = open(42, 2);
		// Spaces around the name are trimmed; letters, digits and underscores pass.
		assertEquals("", submit(sign, " Alice_2 "));
		RankTest.waitForDialog();
		assertEquals(sign.getString(R.string.submit_toast_success), ShadowToast.getTextOfLatestToast());
		assertTrue(sign.isFinishing());
		// Time mode at level 1 lands on board 4, while board 2 stays empty and reads ERROR.
		assertEquals("dev-1 Alice_2 42", RankTest.showRank(0, 4).get(0));
		assertEquals("ERROR ERROR ERROR", RankTest.showRank(0, 2).get(0));
		// The next SignScore screen offers the last accepted name.
		assertEquals("Alice_2", ((EditText) open(42, 2).findViewById(R.id.submit_score_name)).getText().toString());
	}

	@Test
	public void aDeviceWithoutDeviceIdUploadsAndFindsItselfUnderItsAndroidId() throws IOException {
		// No TelephonyManager device id is set here, so the upload and the rank screen use
		// ANDROID_ID a1.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1");
		SignScore sign = Robolectric.buildActivity(SignScore.class, intent(7, 1)).setup().get();
		submit(sign, "Bob");
		RankTest.waitForDialog();
		assertEquals(sign.getString(R.string.submit_toast_success), ShadowToast.getTextOfLatestToast());
		assertEquals("a1 Bob 7", RankTest.showRank(0, 1).get(0));

		Rank rank = Robolectric.buildActivity(Rank.class).setup().get();
		RankTest.waitForDialog();
		rank.findViewById(R.id.show_me).performClick();
		RankTest.waitForDialog();
		// Show me finds the row uploaded under a1 and highlights it.
		assertEquals("[1 Bob 7 *]", RankTest.shown(rank).toString());
	}

	@Test
	public void anUnreachableServerShowsTheFailure() {
		// The static server is stopped before the screen opens, so the upload fails.
		RankTest.server.stop();
		SignScore sign = open(42, 1);
		submit(sign, "Alice");
		RankTest.waitForDialog();
		assertEquals(sign.getString(R.string.submit_toast_fail), ShadowToast.getTextOfLatestToast());
	}
}
