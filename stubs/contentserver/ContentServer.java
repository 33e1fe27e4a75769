// Stand-in for the app's content server (not available here): see the class comment below.
package contentserver;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app's content server: a small HTTP server on 127.0.0.1:8765 (the app's
 * server_root is http://localhost:8765/). On start it builds the content database from
 * stubs/contentserver/content.sql (relative to the working directory) with Android's SQLite, so
 * it runs inside the Robolectric JVM. Every answer is computed from that database and the
 * request:
 * <ul>
 * <li>GET|HEAD /xomo/api/&lt;pid&gt;/db/ - the database file (Last-Modified, ETag)</li>
 * <li>GET /xomo/api/&lt;pid&gt;/dblatestversion/ - info.db_version</li>
 * <li>GET /xomo/api/?method=db_size&amp;cid=..&amp;pid=.. - the file size</li>
 * <li>GET /xomo/api/&lt;pid&gt;/dbwithversion/&lt;v&gt;/ - "DO NOTHING" or "FULL DOWNLOAD"</li>
 * <li>GET /app/product_by_sku/&lt;serial&gt; - the product description feed</li>
 * <li>GET /app/product_by_sku/&lt;serial&gt;/inventory/&lt;store&gt;+&lt;store&gt;... - stock per store</li>
 * <li>GET /app/rate/&lt;sku&gt;/&lt;deviceId&gt;/&lt;rating&gt;/&lt;md5(salt+deviceId)&gt; - records a vote</li>
 * <li>GET /app/promotion_by_sku - the promotions feed</li>
 * <li>GET /img/&lt;name&gt;.png - a solid-colour PNG, 400 px square for names ending in "_big",
 * 100 px otherwise</li>
 * </ul>
 */
public class ContentServer {
	public static final int PORT = 8765;
	/** The app's string resources pid and cid. */
	public static final String PID = "bcliquor";
	public static final String CID = "1";
	/** Equals the app's string resource API_rating_salt. */
	public static final String RATING_SALT = "salt-bcliquor";
	public static final String SQL_PATH = "stubs/contentserver/content.sql";

	private static final String API = "/xomo/api/";
	private static final String PRODUCT_FEED = "/app/product_by_sku/";
	private static final String RATE = "/app/rate/";
	private static final String PROMOTIONS = "/app/promotion_by_sku";
	private static final String IMAGES = "/img/";

	private final HttpServer mServer;
	private final File mDbFile;
	private final byte[] mDbBytes;
	private final String mETag;
	private final String mLastModified;
	/** Votes received: product serial to (device id to rating); a device's new vote replaces its old one. */
	private final Map<Integer, Map<String, Float>> mVotes = new HashMap<Integer, Map<String, Float>>();
	/** The requests received, as "METHOD path?query", in order. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	private ContentServer(File workDir) throws IOException {
		workDir.mkdirs();
		mDbFile = new File(workDir, PID + ".db");
		for (String suffix : new String[] { "", "-journal", "-wal", "-shm" }) {
			new File(mDbFile.getPath() + suffix).delete();
		}
		String script = new String(Files.readAllBytes(new File(SQL_PATH).toPath()), StandardCharsets.UTF_8);
		SQLiteDatabase db = SQLiteDatabase.openDatabase(mDbFile.getPath(), null,
				SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		db.beginTransaction();
		try {
			for (String statement : splitStatements(script)) {
				db.execSQL(statement);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
		mDbBytes = Files.readAllBytes(mDbFile.toPath());
		mETag = "\"" + md5Hex(mDbBytes) + "\"";
		mLastModified = DateTimeFormatter.RFC_1123_DATE_TIME
				.format(Instant.ofEpochMilli(mDbFile.lastModified()).atZone(ZoneOffset.UTC));

		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	/**
	 * Builds the content database in workDir and starts serving on port 8765.
	 */
	public static ContentServer start(File workDir) throws IOException {
		return new ContentServer(workDir);
	}

	public void stop() {
		mServer.stop(0);
	}

	/**
	 * Starts the server; args[0] is the work directory (default target/contentserver).
	 */
	public static void main(String[] args) throws IOException {
		start(new File(args.length > 0 ? args[0] : "target/contentserver"));
		System.out.println("Content server on http://localhost:" + PORT + "/");
	}

	private void handle(HttpExchange exchange) throws IOException {
		requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
		try {
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith(API)) {
				handleApi(exchange, path.substring(API.length()), exchange.getRequestURI().getQuery());
			} else if (path.startsWith(PRODUCT_FEED)) {
				handleProductFeed(exchange, path.substring(PRODUCT_FEED.length()).split("/"));
			} else if (path.startsWith(RATE)) {
				handleRating(exchange, path.substring(RATE.length()).split("/"));
			} else if (path.equals(PROMOTIONS)) {
				sendText(exchange, HttpURLConnection.HTTP_OK, "application/json", promotions().toString());
			} else if (path.startsWith(IMAGES) && path.endsWith(".png")) {
				sendBytes(exchange, HttpURLConnection.HTTP_OK, "image/png",
						png(path.substring(IMAGES.length(), path.length() - 4)));
			} else {
				sendText(exchange, HttpURLConnection.HTTP_NOT_FOUND, "text/plain", "Not found");
			}
		} catch (Exception e) {
			e.printStackTrace();
			sendText(exchange, HttpURLConnection.HTTP_INTERNAL_ERROR, "text/plain", String.valueOf(e));
		} finally {
			exchange.close();
		}
	}

	private void handleApi(HttpExchange exchange, String rest, String query) throws IOException {
		String[] parts = rest.split("/");
		if (rest.isEmpty()) {
			Map<String, String> params = queryParams(query);
			if ("db_size".equals(params.get("method")) && PID.equals(params.get("pid")) && CID.equals(params.get("cid"))) {
				sendText(exchange, HttpURLConnection.HTTP_OK, "text/plain", String.valueOf(mDbBytes.length));
				return;
			}
		} else if (parts[0].equals(PID) && parts.length == 2 && parts[1].equals("db")) {
			exchange.getResponseHeaders().set("Last-Modified", mLastModified);
			exchange.getResponseHeaders().set("ETag", mETag);
			sendBytes(exchange, HttpURLConnection.HTTP_OK, "application/octet-stream", mDbBytes);
			return;
		} else if (parts[0].equals(PID) && parts.length == 2 && parts[1].equals("dblatestversion")) {
			sendText(exchange, HttpURLConnection.HTTP_OK, "text/plain", String.valueOf(dbVersion()));
			return;
		} else if (parts[0].equals(PID) && parts.length == 3 && parts[1].equals("dbwithversion")) {
			int clientVersion = Integer.parseInt(parts[2]);
			sendText(exchange, HttpURLConnection.HTTP_OK, "text/plain",
					clientVersion >= dbVersion() ? "DO NOTHING" : "FULL DOWNLOAD");
			return;
		}
		sendText(exchange, HttpURLConnection.HTTP_NOT_FOUND, "text/plain", "Not found");
	}

	private int dbVersion() {
		List<String[]> rows = query("SELECT db_version FROM info WHERE serial = 1");
		return rows.isEmpty() ? 0 : Integer.parseInt(rows.get(0)[0]);
	}

	/**
	 * parts: {serial} for the description feed, {serial, "inventory", "12+40+7"} for the stock of
	 * those stores.
	 */
	private void handleProductFeed(HttpExchange exchange, String[] parts) throws IOException, JSONException {
		List<String[]> product = query("SELECT name, flavour, sweetness, locaility, country FROM event_type WHERE serial = ?", parts[0]);
		if (product.isEmpty() || (parts.length != 1 && !(parts.length <= 3 && parts[1].equals("inventory")))) {
			sendText(exchange, HttpURLConnection.HTTP_NOT_FOUND, "text/plain", "Not found");
			return;
		}
		JSONObject json = new JSONObject();
		if (parts.length == 1) {
			String[] row = product.get(0);
			StringBuilder html = new StringBuilder("<p>").append(escapeHtml(row[1])).append("</p>");
			if (row[2] != null) {
				html.append("<p>Sweetness: ").append(escapeHtml(row[2])).append("</p>");
			}
			html.append("<p><i>").append(escapeHtml(row[3] + ", " + row[4])).append("</i></p>");
			JSONObject item = new JSONObject().put("Description", html.toString());
			json.put("products", new JSONArray().put(new JSONObject().put("product", item)));
		} else {
			JSONArray inventory = new JSONArray();
			String stores = parts.length == 3 ? parts[2] : "";
			for (String store : stores.split("\\+")) {
				List<String[]> venue = query("SELECT v.serial, i.quantity FROM venue AS v LEFT JOIN inventory AS i"
						+ " ON i.venue_ref = v.serial AND i.product_serial = ? WHERE v.serial = ?", parts[0], store);
				if (!venue.isEmpty()) {
					String quantity = venue.get(0)[1] == null ? "0" : venue.get(0)[1];
					JSONObject item = new JSONObject().put("StoreID", venue.get(0)[0]).put("Quantity", quantity);
					inventory.put(new JSONObject().put("product", item));
				}
			}
			json.put("inventory", inventory);
		}
		sendText(exchange, HttpURLConnection.HTTP_OK, "application/json", json.toString());
	}

	/**
	 * parts: {sku, deviceId, rating, hash}. The average counts the product's consumer_rating over
	 * consumer_rating_count votes plus the votes received.
	 */
	private void handleRating(HttpExchange exchange, String[] parts) throws IOException, JSONException {
		String error = "";
		double newRating = 0;
		int count = 0;
		List<String[]> product = parts.length == 4
				? query("SELECT serial, consumer_rating, consumer_rating_count FROM event_type WHERE sku = ?", parts[0])
				: new ArrayList<String[]>();
		if (product.isEmpty()) {
			error = "Unknown product";
		} else if (!parts[3].equalsIgnoreCase(md5Hex((RATING_SALT + parts[1]).getBytes(StandardCharsets.UTF_8)))) {
			error = "Invalid hash";
		} else {
			float rating;
			try {
				rating = Float.parseFloat(parts[2].replace(',', '.'));
			} catch (NumberFormatException e) {
				rating = -1;
			}
			if (!(rating >= 0 && rating <= 5)) {
				error = "Invalid rating";
			} else {
				String[] row = product.get(0);
				int serial = Integer.parseInt(row[0]);
				double sum = (row[1] == null ? 0 : Double.parseDouble(row[1])) * (row[2] == null ? 0 : Integer.parseInt(row[2]));
				count = row[2] == null ? 0 : Integer.parseInt(row[2]);
				synchronized (mVotes) {
					Map<String, Float> votes = mVotes.get(serial);
					if (votes == null) {
						votes = new HashMap<String, Float>();
						mVotes.put(serial, votes);
					}
					votes.put(parts[1], rating);
					for (Float vote : votes.values()) {
						sum += vote;
						count++;
					}
				}
				newRating = Math.round(sum / count * 100) / 100.0;
			}
		}
		JSONObject vote = new JSONObject().put("error", error).put("new_rating", newRating).put("count", count);
		sendText(exchange, HttpURLConnection.HTTP_OK, "application/json",
				new JSONObject().put("voteReturn", vote).toString());
	}

	private JSONObject promotions() throws JSONException {
		JSONArray promotions = new JSONArray();
		for (String[] row : query("SELECT serial, name, description, image_url FROM promotion ORDER BY sort_order, serial")) {
			JSONArray skus = new JSONArray();
			for (String[] sku : query("SELECT et.sku FROM promotion_product AS pp JOIN event_type AS et"
					+ " ON et.serial = pp.product_serial WHERE pp.promotion_ref = ? ORDER BY pp.sort_order", row[0])) {
				skus.put(sku[0]);
			}
			JSONObject promotion = new JSONObject().put("id", row[0]).put("name", row[1])
					.put("description", row[2]).put("image_url", row[3]).put("skus", skus);
			promotions.put(new JSONObject().put("promotion", promotion));
		}
		return new JSONObject().put("promotions", promotions);
	}

	/**
	 * Runs a query on a fresh read-only connection and returns every row as strings.
	 */
	private List<String[]> query(String sql, String... args) {
		List<String[]> rows = new ArrayList<String[]>();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(mDbFile.getPath(), null,
				SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		try {
			Cursor cursor = db.rawQuery(sql, args);
			while (cursor.moveToNext()) {
				String[] row = new String[cursor.getColumnCount()];
				for (int i = 0; i < row.length; i++) {
					row[i] = cursor.getString(i);
				}
				rows.add(row);
			}
			cursor.close();
		} finally {
			db.close();
		}
		return rows;
	}

	/**
	 * Splits a script at the semicolons outside quotes, dropping "--" comments.
	 */
	static List<String> splitStatements(String script) {
		List<String> statements = new ArrayList<String>();
		StringBuilder statement = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < script.length(); i++) {
			char c = script.charAt(i);
			if (!quoted && script.startsWith("--", i)) {
				int end = script.indexOf('\n', i);
				i = (end < 0 ? script.length() : end) - 1;
			} else if (!quoted && c == ';') {
				if (statement.toString().trim().length() > 0) {
					statements.add(statement.toString().trim());
				}
				statement.setLength(0);
			} else {
				if (c == '\'') {
					quoted = !quoted;
				}
				statement.append(c);
			}
		}
		if (statement.toString().trim().length() > 0) {
			statements.add(statement.toString().trim());
		}
		return statements;
	}

	private static Map<String, String> queryParams(String query) {
		Map<String, String> params = new HashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(pair.substring(0, eq), pair.substring(eq + 1));
				}
			}
		}
		return params;
	}

	/**
	 * A solid-colour PNG whose colour follows from the name.
	 */
	private static byte[] png(String name) throws IOException {
		int size = name.endsWith("_big") ? 400 : 100;
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(0x202020 | (name.hashCode() & 0xDFDFDF)));
		g.fillRect(0, 0, size, size);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static String escapeHtml(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String md5Hex(byte[] data) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void sendText(HttpExchange exchange, int code, String type, String text) throws IOException {
		sendBytes(exchange, code, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Sends the body with its Content-Length; a HEAD request gets the same headers and no body.
	 */
	private static void sendBytes(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		if ("HEAD".equals(exchange.getRequestMethod())) {
			exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
			exchange.sendResponseHeaders(code, -1);
		} else {
			exchange.sendResponseHeaders(code, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
		}
	}
}
