// Stand-in for the game's ranking server that Rank and SignScore call: ShowRank, ShowMe and
// SignScore, in their DataOutputStream.writeUTF protocol. Scores are kept in memory, one row per
// device id and board, best first.
// Start: java stubs/rankingserver/RankingServer.java [port]   (default port 8080, loopback only)
// The app reaches it through the JVM's -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.
package rankingserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RankingServer {

	static final int STEP = 25;
	static final int MAX_RANK = 1000;
	static final int NOT_RANKED = -1;
	static final int OUT_OF_MAX = -2;

	private static class Row {
		final String deviceId;
		String name;
		int score;

		Row(String deviceId) {
			this.deviceId = deviceId;
		}
	}

	private final HttpServer server;
	private final Map<Integer, List<Row>> boards = new HashMap<Integer, List<Row>>();

	public RankingServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		DataInputStream in = new DataInputStream(exchange.getRequestBody());
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		int status = 200;
		try {
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/ShowRank")) {
				showRank(Integer.parseInt(in.readUTF()), Integer.parseInt(in.readUTF()), out);
			} else if (path.equals("/ShowMe")) {
				out.writeUTF(String.valueOf(showMe(in.readUTF(), Integer.parseInt(in.readUTF()))));
			} else if (path.equals("/SignScore")) {
				signScore(in);
			} else {
				status = 404;
			}
		} catch (IOException | RuntimeException e) {
			status = 400;
		}
		exchange.sendResponseHeaders(status, body.size() == 0 ? -1 : body.size());
		try (OutputStream response = exchange.getResponseBody()) {
			response.write(body.toByteArray());
		}
	}

	/** The 25 rows of a page as device id, name and score; rows past the end are "ERROR". */
	private synchronized void showRank(int page, int board, DataOutputStream out) throws IOException {
		List<Row> rows = board(board);
		for (int i = page * STEP; i < (page + 1) * STEP; i++) {
			if (i >= 0 && i < rows.size()) {
				out.writeUTF(rows.get(i).deviceId);
				out.writeUTF(rows.get(i).name);
				out.writeUTF(String.valueOf(rows.get(i).score));
			} else {
				out.writeUTF("ERROR");
				out.writeUTF("ERROR");
				out.writeUTF("ERROR");
			}
		}
	}

	/** The device's 0-based rank on the board. */
	private synchronized int showMe(String deviceId, int board) {
		List<Row> rows = board(board);
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).deviceId.equals(deviceId)) {
				return i < MAX_RANK ? i : OUT_OF_MAX;
			}
		}
		return NOT_RANKED;
	}

	/**
	 * Reads password, device id, name, score, model, game mode, level and country. Mode m goes to
	 * board m at level 2, 2 + m at level 1 and 4 + m at level 3, the boards that Rank shows.
	 */
	private synchronized void signScore(DataInputStream in) throws IOException {
		in.readUTF();
		String deviceId = in.readUTF();
		String name = in.readUTF();
		int score = Integer.parseInt(in.readUTF());
		in.readUTF();
		int mode = Integer.parseInt(in.readUTF());
		int level = Integer.parseInt(in.readUTF());
		in.readUTF();
		if (mode < 1 || mode > 2 || level < 1 || level > 3) {
			throw new IOException("no board for mode " + mode + " at level " + level);
		}
		List<Row> rows = board(level == 2 ? mode : level == 1 ? 2 + mode : 4 + mode);
		Row row = null;
		for (Row r : rows) {
			if (r.deviceId.equals(deviceId)) {
				row = r;
			}
		}
		if (row == null) {
			row = new Row(deviceId);
			rows.add(row);
		}
		row.name = name;
		row.score = Math.max(row.score, score);
		rows.sort((a, b) -> Integer.compare(b.score, a.score));
	}

	private List<Row> board(int board) {
		return boards.computeIfAbsent(board, b -> new ArrayList<Row>());
	}

	public static void main(String[] args) throws IOException {
		RankingServer server = new RankingServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Ranking server listening on 127.0.0.1:" + server.getPort());
	}
}
