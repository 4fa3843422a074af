/*
 * Tests the ranking screen against a RankingServer that each test starts on a free port and
 * reaches through the JVM's http proxy settings, so any plain http host is served by it. post
 * writes each field with writeUTF into a POST body; upload and showRank use it to seed boards and
 * read pages directly. Rank is built with a fixed TelephonyManager device id, and each server
 * round trip is awaited by polling until the latest dialog exists and has closed. SignScoreTest
 * reuses the server field, the hooks and these helpers.
 */
package com.fensanex.soccer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import rankingserver.RankingServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class RankTest {

	/**
	 * Static so SignScoreTest can stop the same server through RankTest.server.
	 */
	static RankingServer server;

	/** The app reaches the ranking server stand-in through the JVM's proxy settings. */
	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port, read back through getPort for the proxy
		// setting.
		server = new RankingServer(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
	}

	@After
	public void stopServer() {
		server.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private static HttpURLConnection post(String call, String... fields) throws IOException {
		// The host name goes to the proxy as part of the request, so the request reaches the local
		// server.
		HttpURLConnection conn = (HttpURLConnection) new URL("http://ranking-server.example/" + call).openConnection();
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		try (DataOutputStream out = new DataOutputStream(conn.getOutputStream())) {
			for (String field : fields) {
				out.writeUTF(field);
			}
		}
		return conn;
	}

	/** An upload from another device, as SignScore sends it. */
	static void upload(String deviceId, String name, int score, int mode, int level) throws IOException {
		// Fields in the order SignScore sends them, with fixed values for the password, model and
		// last field; reading the response completes the request.
		post("SignScore", "password", deviceId, name, "" + score, "model", "" + mode, "" + level, "de")
				.getInputStream().close();
	}

	/** A page of a board, as Rank reads it: device id, name and score for each row. */
	static List<String> showRank(int page, int board) throws IOException {
		List<String> rows = new ArrayList<String>();
		try (DataInputStream in = new DataInputStream(post("ShowRank", "" + page, "" + board).getInputStream())) {
			// A page is always read as 25 rows of three strings; on an empty board they read
			// ERROR, as SignScoreTest shows.
			for (int i = 0; i < 25; i++) {
				rows.add(in.readUTF() + " " + in.readUTF() + " " + in.readUTF());
			}
		}
		return rows;
	}

	static <T extends Activity> T withDeviceId(ActivityController<T> controller, String deviceId) {
		TelephonyManager tm = (TelephonyManager) controller.get().getSystemService(Context.TELEPHONY_SERVICE);
		// The device id is set before setup, so the activity's onCreate already sees it.
		shadowOf(tm).setDeviceId(deviceId);
		return controller.setup().get();
	}

	static void waitForDialog() {
		GameActivityTest.waitFor("the server", () -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			// Null means no dialog yet and keeps waiting; done once the latest dialog has been
			// dismissed.
			return dialog != null && !dialog.isShowing();
		});
	}

	private static Rank openRank() {
		Rank rank = withDeviceId(Robolectric.buildActivity(Rank.class), "me");
		waitForDialog();
		return rank;
	}

	private static void click(Rank rank, int button) {
		rank.findViewById(button).performClick();
		waitForDialog();
	}

	/** rank, name and score of each row shown, with a * on the highlighted one. */
	static List<String> shown(Rank rank) {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = rank.RankInfo.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Map<?, ?> row = (Map<?, ?>) adapter.getItem(i);
			// A fresh row view from the adapter; the background colour 0xFF97C023 marks this
			// device's row.
			ColorDrawable background = (ColorDrawable) adapter.getView(i, null, rank.RankInfo).getBackground();
			rows.add(row.get("rank") + " " + row.get("name") + " " + row.get("score")
					+ (background.getColor() == 0xFF97C023 ? " *" : ""));
		}
		return rows;
	}

	private static CharSequence text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText();
	}

	/** rank, name and score of the rows laid out on screen, which start inside the list, above the buttons. */
	private static List<String> onScreen(Rank rank) {
		// The previous button's parent is the button row, which must start below the list.
		View buttons = (View) rank.findViewById(R.id.previous).getParent();
		assertTrue(rank.RankInfo.getBottom() <= buttons.getTop());
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < rank.RankInfo.getChildCount(); i++) {
			View row = rank.RankInfo.getChildAt(i);
			// A child counts only if it has height and starts inside the list's visible height.
			assertTrue(row.getHeight() > 0 && row.getTop() < rank.RankInfo.getHeight());
			rows.add(text(row, R.id.showrank_rank) + " " + text(row, R.id.showrank_name) + " "
					+ text(row, R.id.showrank_score));
		}
		return rows;
	}

	@Test
	public void boardsListBestFirstPageByPageAndShowMeFindsThisDevice() throws Exception {
		// Thirty scores 0, 10, … 290 on mode 1 level 2, plus this device's 5; d3's 999 on mode 2
		// goes to another board.
		for (int i = 0; i < 30; i++) {
			upload("d" + i, "player" + i, 10 * i, 1, 2);
		}
		upload("me", "Me", 5, 1, 2);
		upload("d3", "player3", 999, 2, 2);
		Rank rank = openRank();
		List<String> page0 = shown(rank);
		assertEquals(25, page0.size());
		// Page 0 holds ranks 1 to 25, scores 290 down to 50.
		assertEquals("1 player29 290", page0.get(0));
		assertEquals("25 player5 50", page0.get(24));
		List<String> seen = onScreen(rank);
		assertFalse(seen.isEmpty());
		// The rows laid out on screen must be the first rows of page 0, in order.
		assertEquals(page0.subList(0, seen.size()), seen);
		assertFalse(rank.findViewById(R.id.previous).isEnabled());
		assertTrue(rank.findViewById(R.id.next).isEnabled());

		rank.findViewById(R.id.next).performClick();
		// Sleeps without idling the looper, so the state is seen while the six rows of page 1 have
		// arrived but the UI has not been updated.
		long end = System.currentTimeMillis() + 20000;
		while (rank.results.size() != 6 && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		// While the next page loads, the list on screen keeps the rows that its ListView counts.
		assertEquals(rank.RankInfo.getCount(), rank.RankInfo.getAdapter().getCount());
		waitForDialog();
		List<String> page1 = shown(rank);
		// Page 1 holds ranks 26 to 31; this device's 5 is rank 30 and highlighted.
		assertEquals("[26 player4 40, 27 player3 30, 28 player2 20, 29 player1 10, 30 Me 5 *, 31 player0 0]",
				page1.toString());
		assertEquals(page1.toString().replace(" *", ""), onScreen(rank).toString());
		assertTrue(rank.findViewById(R.id.previous).isEnabled());
		assertFalse(rank.findViewById(R.id.next).isEnabled());

		click(rank, R.id.previous);
		assertEquals(page0, shown(rank));
		// Show me jumps to the page holding this device, here page 1.
		click(rank, R.id.show_me);
		assertEquals(page1, shown(rank));

		Spinner boards = (Spinner) rank.findViewById(R.id.rank_sensitivity);
		// The second board entry holds only the 999 upload, and this device is not on it.
		boards.setSelection(1);
		waitForDialog();
		assertEquals("[1 player3 999]", shown(rank).toString());
		click(rank, R.id.show_me);
		assertEquals(rank.getString(R.string.rank_nothasme), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anUnreachableServerShowsTheFailureAndDisablesShowMe() {
		// With the server stopped before the screen opens, the first load fails.
		server.stop();
		Rank rank = openRank();
		assertEquals(rank.getString(R.string.submit_toast_fail), ShadowToast.getTextOfLatestToast());
		assertFalse(rank.findViewById(R.id.show_me).isEnabled());
	}
}
