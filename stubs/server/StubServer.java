/*
 * Stand-in for the restaurant's web service and for its network receipt printer, neither of which
 * can be had here.
 *
 * Web service: the app GETs http://{city}.api.example:7003/{city}/ws/{method}?a=1&b=2 (city "lhoba"
 * for login, version, SMS code and agreement, else the shop's city) and reads one JSON object.
 * This server answers every method the app calls from in-memory state seeded from
 * stubs/data.json (loaded fresh on every start), and changes that state as the real service
 * would: confirming, cancelling, ordering, paying, locking coupons, exchanging. It also serves
 * the dish photos (/photo/{dishid}.png, one solid colour each) and the agreement page.
 *
 * Receipt printer (PrinterStub): the app opens a TCP socket to the configured host/port (default
 * 0.0.0.0:30000), writes the Base64 of the print JSON (in the alphabet order of the app's
 * Base64Codec), shuts its output and reads one line:
 * 1 queued, 2 busy, 3 empty, 0 printer error. The stand-in writes each job as a readable
 * receipt-{n}.txt into its receipt folder.
 *
 * Standalone: java -Djdk.net.hosts.file=stubs/hosts -cp <gson jar> stubs/server/StubServer.java
 *             [httpPort=7003] [printerPort=30000] [receiptDir=target/receipts]
 * In-process: StubServer s = StubServer.start(7003, 30000, dir); ... s.stop();
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * All state lives in one Data tree. handle runs every web method inside synchronized(this), and
 * sentCode and release take the same lock, so the methods below read and change Data with no locks
 * of their own; the printer runs on its own thread and shares nothing with Data.
 */
public class StubServer {

	/** Rows per page for every list that takes an offset (page number from 1; 0 = all rows). */
	public static final int PAGE_SIZE = 10;
	public static final int DEFAULT_HTTP_PORT = 7003;
	public static final int DEFAULT_PRINTER_PORT = 30000;
	/** Relative to the working folder, which is the project root (also under surefire). */
	public static final String DATA_FILE = "stubs/data.json";

	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	/**
	 * Dates are kept as text in this form, which sorts the same way as the dates themselves, so
	 * inDate and reservations compare them with String.compareTo.
	 */
	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
	private static final DateTimeFormatter MINUTE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
	private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm");

	/**
	 * Loaded from the seed on start and changed only in memory; nothing is written back, so every
	 * start begins from the same seed.
	 */
	private final Data data;
	/**
	 * Used only to make SMS codes.
	 */
	private final Random random = new Random();
	/**
	 * PNG bytes per dishid, filled the first time photo() draws a dish.
	 */
	private final Map<String, byte[]> photos = new HashMap<String, byte[]>();
	/**
	 * Set by start; printer stays null when the printer port is below 0, which getPrinterPort and
	 * receipts turn into -1 and an empty list.
	 */
	private HttpServer http;
	private PrinterStub printer;

	/**
	 * Only start and loadData create instances; loadData's is a throwaway that exists to reach the
	 * lookup and sum helpers over the freshly bound data.
	 */
	private StubServer(Data data) {
		this.data = data;
	}

	// ------------------------------------------------------------------ start / stop

	/**
	 * Loads stubs/data.json fresh and starts both servers on 127.0.0.1 (or the address in the setting stub.address). Port 0 picks a free port
	 * (see getHttpPort / getPrinterPort); a printerPort below 0 starts no printer.
	 */
	public static StubServer start(int httpPort, int printerPort, File receiptDir) throws IOException {
		// The data is read before any socket opens, so a missing or malformed seed file throws
		// before either port is bound.
		StubServer server = new StubServer(loadData(new File(DATA_FILE)));
		InetAddress local = InetAddress.getByName(System.getProperty("stub.address", "127.0.0.1"));
		server.http = HttpServer.create(new InetSocketAddress(local, httpPort), 50);
		// Every path reaches handle, which does its own routing.
		server.http.createContext("/", server::handle);
		server.http.start();
		if (printerPort >= 0) {
			try {
				server.printer = new PrinterStub(local, printerPort, receiptDir);
			} catch (IOException e) {
				// If the printer port cannot be bound, the web server that already started is
				// stopped before rethrowing, so a failed start holds no port.
				server.http.stop(0);
				throw e;
			}
		}
		return server;
	}

	public void stop() {
		// Closing the printer socket makes its blocked accept throw, which ends the printer
		// thread; http.stop(0) then stops at once without waiting for open exchanges.
		if (printer != null) {
			printer.close();
		}
		if (http != null) {
			http.stop(0);
		}
	}

	public int getHttpPort() {
		// The port actually bound, which differs from the requested one when 0 was given;
		// absoluteUrl builds links with it so they lead back to this instance.
		return http.getAddress().getPort();
	}

	public int getPrinterPort() {
		return printer == null ? -1 : printer.getPort();
	}

	/** Receipt files this instance's printer wrote, oldest first. */
	public List<File> receipts() {
		// written() hands out a copy taken under the printer's lock, so the caller may keep it
		// while jobs arrive.
		return printer == null ? new ArrayList<File>() : printer.written();
	}

	public static void main(String[] args) throws IOException {
		// Arguments are positional and missing ones take the defaults; a non-numeric port makes
		// Integer.parseInt throw before anything starts.
		int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_HTTP_PORT;
		int printerPort = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PRINTER_PORT;
		File receiptDir = new File(args.length > 2 ? args[2] : "target/receipts");
		StubServer server = start(httpPort, printerPort, receiptDir);
		System.out.println("web service stub on http://127.0.0.1:" + server.getHttpPort() + "/{city}/ws/{method}"
				+ ", printer stub on 127.0.0.1:" + server.getPrinterPort()
				+ ", receipts in " + receiptDir.getAbsolutePath());
	}

	// ------------------------------------------------------------------ state

	static class Data {
		/**
		 * menuInfo, appVersion and release read its fields with no null check, so the seed needs
		 * an app object.
		 */
		AppInfo app;
		List<Shop> shops = new ArrayList<Shop>();
		List<User> users = new ArrayList<User>();
		List<Dish> dishes = new ArrayList<Dish>();
		List<Carte> cartes = new ArrayList<Carte>();
		List<Payment> payments = new ArrayList<Payment>();
		List<Reservation> reservations = new ArrayList<Reservation>();
		List<CashCoupon> cashcoupons = new ArrayList<CashCoupon>();
		List<GiftCoupon> giftcoupons = new ArrayList<GiftCoupon>();
		List<Exchange> exchanges = new ArrayList<Exchange>();
	}

	static class AppInfo {
		String agreement, versioncode, url, notes;
	}

	static class Shop {
		String shopid, city, shopname, address, phone;
		/**
		 * calmode selects the rounding in calmode(); usewhole stays 1 when the seed leaves it out,
		 * by the constructor rule noted on Data.
		 */
		int calmode;
		String printoptions;
		int usewhole = 1, rule;
		String cashcouponmax, typeinfo;
		ShopCoupon coupon;
	}

	/** The shop-wide coupon (全场优惠) the pay screen applies by itself. coupontype 0 discount, 1 cash. */
	static class ShopCoupon {
		String couponid, tip;
		int coupontype;
		String discount, cash;
	}

	static class User {
		/**
		 * shopid ties a staff member to exactly one shop, which staff() checks; registrationid is
		 * overwritten by each login that sends one.
		 */
		String userid, passwd, name, nike, shopid, registrationid;
		/** The last SMS code issued, until a reset uses it. */
		transient String validatecode;
	}

	static class Dish {
		String dishid, shopid, dish, type, price, unit, photo;
		int isnumdec, iscoupondish;
		double discount = 1.0;
		String discountprompt;
	}

	static class CarteDish {
		/**
		 * num is text as fmtNum writes it, such as "2" or "1.5".
		 */
		String dishid, num;
	}

	/** One row of a carte: (carteid, addition), addition "0" being the main order. */
	static class Carte {
		/**
		 * status follows statusText: "0" unconfirmed, "1" unpaid, "2" cancelled, "9" paid; orderid
		 * links to a Reservation; totals and amounts are never stored here but worked out from
		 * dishes on every reply.
		 */
		String carteid, addition, shopid, owner, ownerid, room, regcity, people, notes, date, time;
		String waiterid, status, paymode;
		int isconfirm;
		String orderid;
		int isprecarte;
		String mealdate, mealtime, premealdate, premealtime;
		List<CarteDish> dishes = new ArrayList<CarteDish>();
	}

	static class Payment {
		/**
		 * Amounts are one-decimal text from fmt1; paid is what remains after coupons and the
		 * shop's rounding, or the adjusted amount when one was given.
		 */
		String carteid, shopid, paymode, paytime, waiterid;
		String spent, couponamount, cashcouponamount, adjustamount, adjustnote, paid;
	}

	static class Reservation {
		/**
		 * A status above 1 counts as cancelled (cancelOrder sets "2"); confirmed and waiterid are
		 * set together by confirmOrder.
		 */
		String orderid, shopid, ownerid, regcity, name, dinner, seat, room, notes, date, time, status;
		boolean confirmed;
		String waiterid;
	}

	static class CashCoupon {
		/**
		 * used turns true only when paid() counts a locked coupon; the lock fields are transient,
		 * so Gson skips them and every coupon starts unlocked.
		 */
		String passcode, userid, city, shopid, shopname, cashcouponname, cashcoupontype;
		String facevalue, minamount, disp, begindate, enddate, created;
		boolean used;
		/** Set by wsLockCashCoupon: the carte holding this coupon and the amount it will take. */
		transient String lockcarteid, lockamount;
	}

	static class GiftCoupon {
		/**
		 * couponno is matched without regard to case in exchange; exchanged turns true once and
		 * blocks a second exchange.
		 */
		String couponno, shopid, ownerid, dishid;
		boolean exchanged;
	}

	static class Exchange {
		/**
		 * datetime is now()'s fixed-width text, which historyExchange sorts as text.
		 */
		String shopid, ownerid, couponno, notes, datetime, waiterid;
	}

	/**
	 * Group 1 is an optional signed day count, group 2 any text after whitespace, kept as it is:
	 * "today-1 19:30" becomes yesterday's date followed by " 19:30", while "todays" does not match
	 * and stays.
	 */
	private static final Pattern TODAY = Pattern.compile("^today([+-]\\d+)?(\\s.*)?$");

	static Data loadData(File file) throws IOException {
		JsonElement tree;
		// The whole tree is read first so resolveDates can rewrite the date words before Gson
		// binds the classes.
		try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			tree = JsonParser.parseReader(reader);
		}
		Data d = GSON.fromJson(resolveDates(tree), Data.class);
		// Seeded payments carry only mode and time; their sums come from the paid rows.
		StubServer tmp = new StubServer(d);
		for (Payment pay : d.payments) {
			// Only seeded payments with no spent value are filled in; ones that give spent keep
			// all their amounts.
			if (nz(pay.spent).isEmpty()) {
				Shop shop = tmp.shop(pay.shopid);
				double spent = 0;
				for (Carte c : tmp.rowsOf(pay.shopid, pay.carteid)) {
					// Only rows already paid ("9") count toward the sum, at their discounted
					// price.
					if ("9".equals(c.status)) {
						spent += tmp.discountedAmount(c);
					}
				}
				pay.spent = fmt1(spent);
				// paid is spent after the shop's rounding; with no such shop mode 0 applies, plain
				// one-decimal rounding. Example: spent 80.5 in a shop with calmode 2 gives paid
				// "80.0".
				pay.paid = fmt1(calmode(shop == null ? 0 : shop.calmode, spent));
			}
		}
		return d;
	}

	/** Replaces "today", "today+N", "today-N" (optionally followed by " HH:mm") with real dates. */
	private static JsonElement resolveDates(JsonElement e) {
		if (e.isJsonObject()) {
			JsonObject o = e.getAsJsonObject();
			// Walks a copy of the key set while o.add writes each resolved value back under the
			// same key.
			for (String key : new ArrayList<String>(o.keySet())) {
				o.add(key, resolveDates(o.get(key)));
			}
		} else if (e.isJsonArray()) {
			JsonArray a = e.getAsJsonArray();
			for (int i = 0; i < a.size(); i++) {
				a.set(i, resolveDates(a.get(i)));
			}
		} else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
			Matcher m = TODAY.matcher(e.getAsString());
			if (m.matches()) {
				// "+3" gives 3 days ahead, "-2" two days back, and no offset gives today.
				long days = m.group(1) == null ? 0 : Long.parseLong(m.group(1).replace("+", ""));
				// Only a string that matches as a whole changes; "today" inside longer text is
				// left alone.
				return new JsonPrimitive(LocalDate.now().plusDays(days).format(DAY) + nz(m.group(2)));
			}
		}
		return e;
	}

	// ------------------------------------------------------------------ HTTP

	private void handle(HttpExchange ex) throws IOException {
		try {
			// The raw path is split undecoded: "/lhoba/ws/wsMgrLogin" gives ["", "lhoba", "ws",
			// "wsMgrLogin"]; String.split drops trailing empty parts, so a trailing slash still
			// gives four parts, while an extra segment falls through to 404.
			String path = ex.getRequestURI().getRawPath();
			String[] parts = path.split("/");
			if (parts.length == 4 && parts[0].isEmpty() && "ws".equals(parts[2])) {
				Map<String, String> params = parseQuery(ex.getRequestURI().getRawQuery());
				JsonObject reply;
				// One lock around each call keeps concurrent requests from interleaving their
				// changes to Data.
				synchronized (this) {
					try {
						reply = call(parts[1], parts[3], new Params(params));
					} catch (RuntimeException e) {
						// A crash inside a method still answers 200 with result 0; whatever it
						// changed before throwing stays changed.
						e.printStackTrace();
						reply = fail("服务器内部错误：" + e);
					}
				}
				String body = GSON.toJson(reply);
				System.err.println("[stub] " + parts[1] + "/" + parts[3] + " " + params + " -> " + abbreviate(body));
				// Web-service replies are always HTTP 200; success or failure travels in the
				// result field.
				send(ex, 200, "application/json; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/photo/") && path.endsWith(".png")) {
				// "/photo/101.png" asks for dishid "101"; ids not in the dish list get 404.
				byte[] png = photo(path.substring("/photo/".length(), path.length() - ".png".length()));
				if (png == null) {
					send(ex, 404, "text/plain", "no such photo".getBytes(StandardCharsets.UTF_8));
				} else {
					send(ex, 200, "image/png", png);
				}
			} else if (path.startsWith("/download/") && path.endsWith(".apk")) {
				// The body is a short text naming the path, served with the APK content type.
				send(ex, 200, "application/vnd.android.package-archive", ("APK " + path).getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/agreement.html")) {
				send(ex, 200, "text/html; charset=UTF-8", agreementPage().getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
			}
		} finally {
			// Closing in finally ends the exchange even when sending threw.
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		// The length is announced up front, so the body must be exactly that long; a length of 0
		// makes HttpServer use chunked encoding, which the close ends with no data.
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static String abbreviate(String s) {
		// Used only for the log line; replies themselves are never cut.
		return s.length() > 300 ? s.substring(0, 300) + "…" : s;
	}

	/**
	 * The app builds "?a=1&b=2" with every value URL-encoded as UTF-8; '+' is also read as a space.
	 * A '%' not followed by two hex digits stays as it is, bad UTF-8 becomes U+FFFD.
	 */
	static Map<String, String> parseQuery(String raw) {
		// LinkedHashMap keeps the query's order for the log; a repeated key keeps its last value,
		// and a pair without '=' gets "": "a=1&&b" gives {a=1, b=}.
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (raw == null || raw.isEmpty()) {
			return map;
		}
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(decode(key), decode(value));
		}
		return map;
	}

	static String decode(String s) {
		// Bytes are gathered first and turned into text once at the end, so a character whose
		// UTF-8 bytes arrive as separate escapes joins up: "%E4%BD%A0" is three bytes and one
		// character.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '+') {
				out.write(' ');
			} else if (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
				// Taken only when two hex digits follow: "%4" at the end, or "%zz", keeps the '%'
				// as a literal byte through the next branch.
				out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else if (c < 0x100) {
				// The server reads the request line byte by byte, so raw bytes arrive as chars below 0x100.
				out.write(c);
			} else {
				// A character above 0xFF is written as its UTF-8 bytes; codePointAt plus the index
				// step keeps a surrogate pair together.
				int cp = s.codePointAt(i);
				out.writeBytes(new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8));
				i += Character.charCount(cp) - 1;
			}
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static boolean isHex(char c) {
		return Character.digit(c, 16) >= 0;
	}

	/** Request params; a missing value and the literal text "null" both read as "". */
	static class Params {
		final Map<String, String> map;

		Params(Map<String, String> map) {
			this.map = map;
		}

		String get(String key) {
			String v = map.get(key);
			// Values are also trimmed, so " 12 " reads as "12"; has() still reports a key whose
			// value reads as "".
			return v == null || v.equals("null") ? "" : v.trim();
		}

		boolean has(String key) {
			return map.containsKey(key);
		}

		int page() {
			try {
				// A missing or non-numeric offset gives page 0, which page() turns into all rows.
				return Integer.parseInt(get("offset"));
			} catch (NumberFormatException e) {
				return 0;
			}
		}
	}

	JsonObject call(String city, String method, Params p) {
		// city is the first path segment; login, validateCode, menuInfo and appVersion ignore it,
		// and the rest pass it to shopIn or reservationIn, so they only find shops of that city.
		switch (method) {
		case "wsMgrLogin":
			return login(p);
		case "wsMgrValidateCode":
			return validateCode(p);
		case "wsMenuInfo":
			return menuInfo(p);
		case "wsMgrAppVersion":
			return appVersion(p);
		case "wsMgrCarteList":
			return carteList(city, p);
		case "wsMgrHistoryCarte":
			return historyCarte(city, p);
		case "wsMgrCarteInfo":
			return carteInfo(city, p);
		case "wsGetDishesMenu":
			return dishesMenu(city, p);
		case "wsMgrAddDishes":
			return changeDishes(city, p, "点菜成功");
		case "wsMgrChangeCarteInfo":
			return changeDishes(city, p, "修改成功");
		case "wsMgrConfirmCarte":
			return confirmCarte(city, p);
		case "wsMgrCancelCarte":
			return cancelCarte(city, p);
		case "wsMgrCancelAllCarte":
			return cancelAllCarte(city, p);
		case "wsGetPayInfo":
			return payInfo(city, p);
		case "wsGetCarteAmount":
			return carteAmount(city, p);
		case "wsMgrPreparedCarte":
			return preparedCarte(city, p);
		case "wsMgrPrintCarte":
			return printCarte(city, p);
		case "wsMgrGetPrintOptions":
			return printOptions(city, p);
		case "wsMgrOrderList":
			return orderList(city, p);
		case "wsOrderListByWaiter":
			return orderListByWaiter(city, p);
		case "wsMgrHistoryOrder":
			return historyOrder(city, p);
		case "wsMgrConfirmOrder":
			return confirmOrder(city, p);
		case "wsMgrCancelOrderCarte":
			return cancelOrder(city, p);
		case "wsMgrHistoryExchange":
			return historyExchange(city, p);
		case "wsMgrExchange":
			return exchange(city, p);
		case "wsShopPaidSucess":
			return paid(city, p);
		case "wsGetAllUserCouponExt":
			return shopCoupon(city, p, true);
		case "wsGetAllCoupon":
			return shopCoupon(city, p, false);
		case "wsCashCouponSet":
			return cashCouponSet(city, p);
		case "wsCashCouponList":
			return cashCouponList(city, p);
		case "wsMaxCashCouponAmount":
			return maxCashCouponAmount(city, p);
		case "wsLockCashCoupon":
			return lockCashCoupon(city, p);
		default:
			return fail("接口不存在：" + method);
		}
	}

	// ------------------------------------------------------------------ replies

	static JsonObject ok(String info) {
		JsonObject o = new JsonObject();
		// Callers add their own fields to the returned object; carteInfo instead starts from a row
		// and sets result and info on it.
		o.addProperty("result", 1);
		o.addProperty("info", info);
		return o;
	}

	static JsonObject fail(String info) {
		JsonObject o = new JsonObject();
		o.addProperty("result", 0);
		o.addProperty("info", info);
		return o;
	}

	/** A page of rows; an empty page after the first ends paging with result 0. */
	static JsonObject listReply(String key, List<JsonObject> rows, int page) {
		List<JsonObject> slice = page(rows, page);
		// An empty first page is still a success, with an empty array and count "0".
		if (slice.isEmpty() && page > 1) {
			return fail("已没有更多数据");
		}
		JsonObject o = ok("");
		JsonArray array = new JsonArray();
		for (JsonObject row : slice) {
			array.add(row);
		}
		o.add(key, array);
		// count is the number of rows before slicing: with 23 rows, page 3 holds the 21st to 23rd
		// and count is "23", and page 4 fails.
		o.addProperty("count", String.valueOf(rows.size()));
		return o;
	}

	static <T> List<T> page(List<T> rows, int page) {
		if (page <= 0) {
			return rows;
		}
		// Page 2 starts at index 10 and ends before 20.
		int from = (page - 1) * PAGE_SIZE;
		if (from >= rows.size()) {
			return new ArrayList<T>();
		}
		// subList is a view over rows; every caller builds a new list per request, so the view is
		// never kept.
		return rows.subList(from, Math.min(rows.size(), from + PAGE_SIZE));
	}

	// ------------------------------------------------------------------ lookups and sums

	static String nz(String s) {
		return s == null ? "" : s;
	}

	Shop shop(String shopid) {
		// Linear search; the first shop with the id wins.
		for (Shop s : data.shops) {
			if (s.shopid.equals(shopid)) {
				return s;
			}
		}
		return null;
	}

	/** The shop named by shopid, if it is in the city of the URL. */
	Shop shopIn(String city, Params p) {
		// A real shop asked for under another city's host name is reported as missing.
		Shop s = shop(p.get("shopid"));
		return s != null && s.city.equals(city) ? s : null;
	}

	User user(String userid) {
		for (User u : data.users) {
			if (u.userid.equals(userid)) {
				return u;
			}
		}
		return null;
	}

	/** A staff member of the shop, or null. */
	User staff(Shop shop, String userid) {
		User u = user(userid);
		// shop must not be null; callers pass one from shopIn or from shop(r.shopid) after
		// reservationIn found it.
		return u != null && u.shopid.equals(shop.shopid) ? u : null;
	}

	String staffName(String userid) {
		// An unknown id is shown as the id itself, and a missing one as "".
		User u = user(nz(userid));
		return u == null ? nz(userid) : u.name;
	}

	Dish dish(String shopid, String dishid) {
		// Dish ids are unique only within a shop, so lookups always go by shop and id.
		for (Dish d : data.dishes) {
			if (d.shopid.equals(shopid) && d.dishid.equals(dishid)) {
				return d;
			}
		}
		return null;
	}

	Carte carte(String shopid, String carteid, String addition) {
		for (Carte c : data.cartes) {
			// addition is compared as text, the main row being "0".
			if (c.shopid.equals(shopid) && c.carteid.equals(carteid) && c.addition.equals(addition)) {
				return c;
			}
		}
		return null;
	}

	/** All rows of a carte, main first. */
	List<Carte> rowsOf(String shopid, String carteid) {
		List<Carte> rows = new ArrayList<Carte>();
		for (Carte c : data.cartes) {
			if (c.shopid.equals(shopid) && c.carteid.equals(carteid)) {
				rows.add(c);
			}
		}
		// Numeric order, so addition "10" follows "9"; a non-numeric addition sorts as 0.
		rows.sort(Comparator.comparingInt(c -> toInt(c.addition)));
		return rows;
	}

	Reservation reservation(String orderid) {
		for (Reservation r : data.reservations) {
			if (r.orderid.equals(orderid)) {
				return r;
			}
		}
		return null;
	}

	static int toInt(String s) {
		try {
			// Blank, missing or non-numeric text gives 0.
			return Integer.parseInt(nz(s).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static double toDouble(String s, double otherwise) {
		try {
			// otherwise lets callers tell a missing number from zero: paid passes -1 for
			// adjustamount to mean no adjustment, and lets spent fall back to the amount due.
			return Double.parseDouble(nz(s).trim());
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	static double round1(double v) {
		// new BigDecimal(double) takes the exact binary value before rounding half up, so 0.25
		// gives 0.3 while 0.15, stored a hair below, gives 0.1.
		return new BigDecimal(v).setScale(1, RoundingMode.HALF_UP).doubleValue();
	}

	/** One decimal, as the app's own labels show amounts: 81.0, 28.8. */
	static String fmt1(double v) {
		// Always one decimal place: 81 becomes "81.0".
		return new BigDecimal(v).setScale(1, RoundingMode.HALF_UP).toPlainString();
	}

	/** The shop's rounding of a payable amount: 1 round, 2 floor, 3 any first decimal rounds up. */
	static double calmode(int mode, double v) {
		switch (mode) {
		case 1:
			// Half up to a whole number: 80.5 gives 81.
			return Math.round(v);
		case 2:
			// 80.9 gives 80.
			return Math.floor(v);
		case 3:
			// Only the first decimal is looked at: 80.1 gives tenths 801 and rounds up to 81,
			// while 80.05 gives 800 and stays 80; the 1e-9 lifts products v*10 that land just
			// under a whole tenth.
			int tenths = (int) (v * 10 + 1e-9);
			return tenths % 10 != 0 ? Math.floor(v) + 1 : Math.floor(v);
		default:
			// Mode 0 and any unknown mode keep one decimal.
			return round1(v);
		}
	}

	/** Quantity as the app expects it: whole dishes "2", weighed (isnumdec 1) dishes "1.5". */
	static String fmtNum(Dish d, double num) {
		if (d != null && d.isnumdec == 1) {
			// Weighed dishes keep one decimal: 1.25 gives "1.3"; a null dish is treated as a whole
			// one.
			return BigDecimal.valueOf(round1(num)).setScale(1, RoundingMode.HALF_UP).toPlainString();
		}
		// Whole quantities are rounded to an integer: 2.0 gives "2".
		return String.valueOf(Math.round(num));
	}

	double lineAmount(Dish d, CarteDish cd) {
		// Example: 1.5 of a dish priced "38" gives 57.0; an unreadable number counts as 0.
		return round1(toDouble(cd.num, 0) * toDouble(d.price, 0));
	}

	/** A dish line after its own discount, which only coupon dishes (iscoupondish 1) take. */
	double lineDiscounted(Dish d, CarteDish cd) {
		double price = toDouble(d.price, 0);
		// Example: price 38 with discount 0.8 and quantity 2 gives 60.8; a dish with iscoupondish
		// 0 keeps its full price.
		if (d.iscoupondish == 1) {
			price = price * d.discount;
		}
		return round1(toDouble(cd.num, 0) * price);
	}

	/** Item count as the app counts it: whole dishes by quantity, a weighed dish counts once. */
	int total(Carte c) {
		int count = 0;
		for (CarteDish cd : c.dishes) {
			Dish d = dish(c.shopid, cd.dishid);
			double num = toDouble(cd.num, 0);
			if (d != null && d.isnumdec == 1) {
				// Example: 2 of a whole dish and 1.5 of a weighed one count as 3.
				count += num > 0.0001 ? 1 : 0;
			} else {
				count += (int) Math.round(num);
			}
		}
		return count;
	}

	double amount(Carte c) {
		double sum = 0;
		for (CarteDish cd : c.dishes) {
			Dish d = dish(c.shopid, cd.dishid);
			if (d != null) {
				// Rounded after each line so the sum matches adding the shown one-decimal line
				// amounts; lines whose dish is missing are skipped, as in the two sums below.
				sum = round1(sum + lineAmount(d, cd));
			}
		}
		return sum;
	}

	double discountedAmount(Carte c) {
		double sum = 0;
		for (CarteDish cd : c.dishes) {
			Dish d = dish(c.shopid, cd.dishid);
			if (d != null) {
				sum = round1(sum + lineDiscounted(d, cd));
			}
		}
		return sum;
	}

	/** The part of a row that cash coupons may pay for (dishes with iscoupondish 1). */
	double cashCouponAmount(Carte c) {
		double sum = 0;
		for (CarteDish cd : c.dishes) {
			Dish d = dish(c.shopid, cd.dishid);
			if (d != null && d.iscoupondish == 1) {
				sum = round1(sum + lineDiscounted(d, cd));
			}
		}
		return sum;
	}

	static String statusText(String status) {
		// Any other code, blank included, falls to the last text.
		switch (nz(status)) {
		case "0":
			return "未确认";
		case "1":
			return "未支付";
		case "2":
			return "已取消";
		case "9":
			return "已支付";
		default:
			return "无法支付";
		}
	}

	static String payModeText(String mode) {
		// An unknown mode gives "", which paid() takes as invalid.
		switch (nz(mode)) {
		case "0":
			return "支付宝";
		case "1":
			return "微信";
		case "2":
			return "银联";
		case "3":
			return "现金";
		case "4":
			return "银行卡";
		case "5":
			return "POS";
		case "6":
			return "其他";
		default:
			return "";
		}
	}

	static String now() {
		// Minute precision; payments and exchanges store this text.
		return LocalDateTime.now().format(MINUTE);
	}

	static String today() {
		return LocalDate.now().format(DAY);
	}

	// ------------------------------------------------------------------ login and global

	JsonObject login(Params p) {
		// A password is accepted in one of three ways: an SMS code that matches, a registrationid
		// sent without a code, or the stored password; only the last leaves passwd unchanged.
		User u = user(p.get("userid"));
		if (u == null) {
			return fail("用户不存在");
		}
		String code = p.get("validatecode");
		if (!code.isEmpty()) {
			// 忘记密码: the code last sent by SMS sets the new password.
			if (u.validatecode == null || !u.validatecode.equals(code)) {
				return fail("验证码错误");
			}
			if (p.get("passwd").isEmpty()) {
				return fail("请输入密码");
			}
			u.passwd = p.get("passwd");
			// Cleared so each SMS code sets a password once; a second use fails.
			u.validatecode = null;
		} else if (p.has("registrationid")) {
			// 忘记密码 for the phone's own number: the app skips the SMS code and sends the new password.
			if (p.get("passwd").isEmpty()) {
				return fail("请输入密码");
			}
			u.passwd = p.get("passwd");
		} else if (!u.passwd.equals(p.get("passwd"))) {
			// The stored password is compared exactly against the request's value, which
			// Params.get has already trimmed.
			return fail("密码错误");
		}
		if (p.has("registrationid")) {
			// Stored after any branch that succeeded, even as "" when the key is sent empty.
			u.registrationid = p.get("registrationid");
		}
		// The user's shop must exist; shopcity tells the caller which city belongs in later URLs.
		Shop shop = shop(u.shopid);
		JsonObject o = ok("登录成功");
		o.addProperty("userid", u.userid);
		o.addProperty("shopid", u.shopid);
		o.addProperty("shopcity", shop.city);
		o.addProperty("shopname", shop.shopname);
		o.addProperty("name", u.name);
		if (!nz(u.nike).isEmpty()) {
			o.addProperty("nike", u.nike);
		}
		return o;
	}

	JsonObject validateCode(Params p) {
		User u = user(p.get("userid"));
		if (u == null) {
			return fail("该手机号未注册");
		}
		// 4 to 6 digits: nextInt(3) returning 2 gives a 6-digit code; a new request replaces the
		// previous code.
		int digits = 4 + random.nextInt(3);
		StringBuilder code = new StringBuilder();
		for (int i = 0; i < digits; i++) {
			code.append(random.nextInt(10));
		}
		u.validatecode = code.toString();
		// The code reaches no one but this log and sentCode.
		System.err.println("[sms] " + u.userid + ": " + u.validatecode);
		return ok("验证码已发送");
	}

	/** The code last sent by SMS to this phone, as its owner reads it off the message. */
	public synchronized String sentCode(String userid) {
		// The userid must belong to a known user; taking the same lock as handle, this reads the
		// code the last completed wsMgrValidateCode set.
		return user(userid).validatecode;
	}

	JsonObject menuInfo(Params p) {
		// Only type "agreement" is served; anything else fails with an empty info.
		if (!"agreement".equals(p.get("type"))) {
			return fail("");
		}
		JsonObject o = ok("");
		// Replaces the empty info set by ok() with the agreement URL under the lhoba host.
		o.addProperty("info", absoluteUrl("lhoba", nz(data.app.agreement)));
		return o;
	}

	/** The current release: its versionCode, the APK's URL and the release notes. */
	JsonObject appVersion(Params p) {
		// The release notes travel in info.
		JsonObject o = ok(nz(data.app.notes));
		o.addProperty("version", nz(data.app.versioncode));
		o.addProperty("url", absoluteUrl("lhoba", nz(data.app.url)));
		return o;
	}

	/** Publishes a new release, as the service's operators do; wsMgrAppVersion then reports it. */
	public synchronized void release(String versioncode, String notes) {
		// The new url is a relative path; wsMgrAppVersion makes it absolute and handle's
		// /download/ branch serves it.
		data.app.versioncode = versioncode;
		data.app.notes = notes;
		data.app.url = "/download/app-" + versioncode + ".apk";
	}

	/** A path in the data ("/photo/101.png") as a URL of this server under the city's host name. */
	String absoluteUrl(String city, String path) {
		// Anything not starting with "/" is returned as is, which covers full URLs and "".
		if (!path.startsWith("/")) {
			return path;
		}
		// Prefixes the scheme, the city's host name and the port this server actually bound.
		return "http://" + city + ".api.example:" + getHttpPort() + path;
	}

	// ------------------------------------------------------------------ cartes

	JsonObject carteRow(Carte c) {
		// Built fresh on every call: total and amount come from the dishes as they stand.
		JsonObject o = new JsonObject();
		o.addProperty("carteid", c.carteid);
		o.addProperty("addition", c.addition);
		o.addProperty("owner", nz(c.owner));
		o.addProperty("ownerid", nz(c.ownerid));
		o.addProperty("room", nz(c.room));
		o.addProperty("regcity", nz(c.regcity));
		o.addProperty("total", String.valueOf(total(c)));
		o.addProperty("amount", fmt1(amount(c)));
		o.addProperty("people", nz(c.people));
		o.addProperty("notes", nz(c.notes));
		o.addProperty("date", nz(c.date));
		o.addProperty("time", nz(c.time));
		o.addProperty("waiter", staffName(c.waiterid));
		// A carte without a reservation reports orderid "0".
		o.addProperty("orderid", nz(c.orderid).isEmpty() ? "0" : c.orderid);
		o.addProperty("status", nz(c.status));
		o.addProperty("paymode", nz(c.paymode));
		o.addProperty("isconfirm", c.isconfirm);
		o.addProperty("isprecarte", c.isprecarte);
		String mealdate = nz(c.mealdate), mealtime = nz(c.mealtime);
		Reservation r = reservation(nz(c.orderid));
		// The row's own meal date wins; the linked reservation's date and time fill in only when
		// the row has none.
		if (r != null && mealdate.isEmpty()) {
			mealdate = r.date;
			mealtime = r.time;
		}
		o.addProperty("mealdate", mealdate);
		o.addProperty("mealtime", mealtime);
		o.addProperty("premealdate", nz(c.premealdate));
		o.addProperty("premealtime", nz(c.premealtime));
		return o;
	}

	/** Newest carte first, its rows in addition order. */
	List<Carte> sorted(List<Carte> rows) {
		List<Carte> list = new ArrayList<Carte>(rows);
		// Newest means highest carteid, so cartes 12 and 9 list 12 first; negating after widening
		// to long keeps Integer.MIN_VALUE from overflowing.
		list.sort(Comparator.comparingLong((Carte c) -> -(long) toInt(c.carteid))
				.thenComparingInt(c -> toInt(c.addition)));
		return list;
	}

	JsonObject carteList(String city, Params p) {
		Shop shop = shopIn(city, p);
		if (shop == null) {
			return fail("店铺不存在");
		}
		String userid = p.get("userid");
		// An empty isconfirm applies no filter; "0" or "1" keeps only those rows.
		boolean filterConfirm = !p.get("isconfirm").isEmpty();
		int isconfirm = toInt(p.get("isconfirm"));
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (Carte c : sorted(data.cartes)) {
			if (!c.shopid.equals(shop.shopid) || (filterConfirm && c.isconfirm != isconfirm)) {
				continue;
			}
			// Unconfirmed cartes have no waiter yet and are everybody's; confirmed ones are the
			// waiter's who confirmed them.
			boolean mine = userid.isEmpty() || userid.equals(c.waiterid)
					|| (c.isconfirm == 0 && nz(c.waiterid).isEmpty());
			if (mine) {
				rows.add(carteRow(c));
			}
		}
		// Filtering happens before paging, so pages and count cover only the rows this user may
		// see.
		return listReply("cartelist", rows, p.page());
	}

	JsonObject historyCarte(String city, Params p) {
		Shop shop = shopIn(city, p);
		if (shop == null) {
			return fail("店铺不存在");
		}
		String userid = p.get("userid");
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (Carte c : sorted(data.cartes)) {
			// Only confirmed rows appear, cancelled ones included once handled() confirmed them;
			// an empty userid lists everyone's.
			if (c.shopid.equals(shop.shopid) && c.isconfirm == 1
					&& (userid.isEmpty() || userid.equals(c.waiterid))) {
				JsonObject row = carteRow(c);
				// note repeats notes under the key this list uses.
				row.addProperty("note", nz(c.notes));
				rows.add(row);
			}
		}
		return listReply("lists", rows, p.page());
	}

	JsonObject carteInfo(String city, Params p) {
		Shop shop = shopIn(city, p);
		if (shop == null) {
			return fail("店铺不存在");
		}
		Carte c = carte(shop.shopid, p.get("carteid"), p.get("addition"));
		if (c == null) {
			return fail("订单不存在");
		}
		JsonObject o = carteRow(c);
		// result and info are set after the row fields, on the same object.
		o.addProperty("result", 1);
		o.addProperty("info", "");
		o.addProperty("calmode", shop.calmode);
		JsonArray dishes = new JsonArray();
		for (CarteDish cd : c.dishes) {
			Dish d = dish(shop.shopid, cd.dishid);
			// Dishes missing from the menu are left out of dishlist, as they are from the sums.
			if (d == null) {
				continue;
			}
			JsonObject row = new JsonObject();
			row.addProperty("dishid", d.dishid);
			row.addProperty("dish", d.dish);
			row.addProperty("price", d.price);
			row.addProperty("unit", d.unit);
			row.addProperty("num", fmtNum(d, toDouble(cd.num, 0)));
			row.addProperty("isnumdec", d.isnumdec);
			row.addProperty("amount", fmt1(lineAmount(d, cd)));
			dishes.add(row);
		}
		o.add("dishlist", dishes);
		return o;
	}

	JsonObject dishesMenu(String city, Params p) {
		Shop shop = shopIn(city, p);
		if (shop == null) {
			return fail("店铺不存在");
		}
		String type = p.get("type");
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (Dish d : data.dishes) {
			if (!d.shopid.equals(shop.shopid)) {
				continue;
			}
			// type must equal one comma-separated entry: a dish of type "1,3" matches "3" but not
			// "13".
			if (!type.isEmpty() && !List.of(nz(d.type).split(",")).contains(type)) {
				continue;
			}
			JsonObject row = new JsonObject();
			row.addProperty("dishid", d.dishid);
			row.addProperty("dish", d.dish);
			row.addProperty("photo", absoluteUrl(shop.city, nz(d.photo)));
			row.addProperty("price", d.price);
			row.addProperty("unit", d.unit);
			row.addProperty("type", nz(d.type));
			row.addProperty("isnumdec", d.isnumdec);
			row.addProperty("iscoupondish", d.iscoupondish);
			row.addProperty("discount", d.discount);
			row.addProperty("discountprompt", nz(d.discountprompt));
			rows.add(row);
		}
		// Page 0, so the whole menu comes back at once.
		JsonObject o = listReply("lists", rows, 0);
		o.addProperty("typeinfo", nz(shop.typeinfo));
		return o;
	}

	/** wsMgrAddDishes / wsMgrChangeCarteInfo: the whole dish list "id:qty:price,…" replaces the row's. */
	JsonObject changeDishes(String city, Params p, String done) {
		Shop shop = shopIn(city, p);
		if (shop == null) {
			return fail("店铺不存在");
		}
		if (staff(shop, p.get("userid")) == null) {
			return fail("无权操作该店铺的订单");
		}
		Carte c = carte(shop.shopid, p.get("carteid"), p.get("addition"));
		if (c == null) {
			return fail("订单不存在");
		}
		// Only cancelled and paid rows are frozen; unconfirmed and unpaid rows may change.
		if ("2".equals(c.status) || "9".equals(c.status)) {
			return fail("订单" + statusText(c.status) + "，不能修改");
		}
		Map<String, Double> nums = new LinkedHashMap<String, Double>();
		// Example: "101:2:38,205:1.5" asks for 2 of dish 101 and 1.5 of dish 205; anything after
		// the second field is ignored.
		for (String item : p.get("dishes").split(",")) {
			if (item.trim().isEmpty()) {
				continue;
			}
			// Every item is checked before c.dishes changes, so one bad item leaves the row as it
			// was.
			String[] f = item.trim().split(":");
			Dish d = dish(shop.shopid, f[0]);
			if (d == null) {
				return fail("菜品不存在：" + f[0]);
			}
			// A missing or unreadable quantity becomes -1 and fails the check below.
			double num = f.length > 1 ? toDouble(f[1], -1) : -1;
			// Negative quantities always fail, and fractions fail for whole dishes: 1.5 of a dish
			// with isnumdec 0 is refused.
			if (num < 0 || (d.isnumdec == 0 && Math.abs(num - Math.rint(num)) > 0.0001)) {
				return fail(d.dish + "的数量有误：" + (f.length > 1 ? f[1] : ""));
			}
			// Repeats add up: "101:1,101:2" gives 3 of dish 101, kept in the order of first
			// mention.
			nums.merge(d.dishid, num, Double::sum);
		}
		List<CarteDish> dishes = new ArrayList<CarteDish>();
		for (Map.Entry<String, Double> e : nums.entrySet()) {
			// A total of 0 drops the dish, so "101:0" removes it and an empty list empties the
			// row.
			if (e.getValue() > 0.0001) {
				CarteDish cd = new CarteDish();
				cd.dishid = e.getKey();
				cd.num = fmtNum(dish(shop.shopid, e.getKey()), e.getValue());
				dishes.add(cd);
			}
		}
		c.dishes = dishes;
		JsonObject o = ok(done);
		o.addProperty("carteid", c.carteid);
		o.addProperty("addition", c.addition);
		o.addProperty("total", String.valueOf(total(c)));
		o.addProperty("amount", fmt1(amount(c)));
		return o;
	}

	JsonObject confirmCarte(String city, Params p) {
		Shop shop = shopIn(city, p);
		if (shop == null) {
			return fail("店铺不存在");
		}
		User waiter = staff(shop, p.get("userid"));
		if (waiter == null) {
			return fail("无权操作该店铺的订单");
		}
		Carte c = carte(shop.shopid, p.get("carteid"), p.get("addition"));
		if (c == null) {
			return fail("订单不存在");
		}
		// Paid rows may still be confirmed; only cancelled ones are refused.
		if ("2".equals(c.status)) {
			return fail("订单已取消，不能确认");
		}
		// Confirming twice is not an error: the second call changes nothing and answers that the
		// carte is already confirmed.
		String info = c.isconfirm == 1 ? "订单已确认" : "确认成功";
		if (c.isconfirm == 0) {
			c.isconfirm = 1;
			// A waiter already on the row keeps it.
			if (nz(c.waiterid).isEmpty()) {
				c.waiterid = waiter.userid;
			}
			// A row with no status or "0" becomes "1", unpaid, which carteAmount and paid() count.
			if ("0".equals(c.status) || nz(c.status).isEmpty()) {
				c.status = "1";
			}
		}
		JsonObject o = ok(info);
		o.addProperty("carteid", c.carteid);
		o.addProperty("addition", c.addition);
		o.addProperty("isconfirm", c.isconfirm);
		o.addProperty("status", c.status);
		return o;
	}

	JsonObject cancelCarte(String city, Params p) {
		Shop shop = shopIn(city, p);
		if (shop == null) {
			return fail("店铺不存在");
		}
		User waiter = staff(shop, p.get("userid"));
		if (waiter == null) {
			return fail("无权操作该店铺的订单");
		}
		Carte c = carte(shop.shopid, p.get("carteid"), p.get("addition"));
		// ownerid is optional; when sent it must equal the row's.
		if (c == null || (!p.get("ownerid").isEmpty() && !p.get("ownerid").equals(c.ownerid))) {
			return fail("订单不存在");
		}
		if ("9".equals(c.status)) {
			return fail("订单已支付，不能取消");
		}
		if ("2".equals(c.status)) {
			return fail("订单已取消");
		}
		c.status = "2";
		handled(c, waiter);
		for (CashCoupon cc : data.cashcoupons) {
			// A carte's locked coupons are freed only once every row is cancelled; cancelling one
			// addition while another stands keeps them locked.
			if (c.carteid.equals(cc.lockcarteid) && rowsOf(shop.shopid, c.carteid).stream().allMatch(r -> "2".equals(r.status))) {
				cc.lockcarteid = null;
				cc.lockamount = null;
			}
		}
		JsonObject o = ok("取消成功：NO." + shop.shopid + "-" + c.carteid + "-" + c.addition);
		o.addProperty("status", c.status);
		return o;
	}

	/**
	 * A cancelled carte that was still awaiting confirmation counts as handled by whoever cancelled
	 * it: it leaves the unconfirmed list (the app drops the row) and joins that user's list and the
	 * history (the app opens 历史订单 after a cancel), shown as cancelled.
	 */
	static void handled(Carte c, User waiter) {
		if (c.isconfirm == 0) {
			c.isconfirm = 1;
			if (nz(c.waiterid).isEmpty()) {
				c.waiterid = waiter.userid;
			}
		}
	}

	JsonObject cancelAllCarte(String city, Params p) {
		Shop shop = shopIn(city, p);
		if (shop == null) {
			return fail("店铺不存在");
		}
		User waiter = staff(shop, p.get("userid"));
		if (waiter == null) {
			return fail("无权操作该店铺的订单");
		}
		List<Carte> rows = rowsOf(shop.shopid, p.get("carteid"));
		// ownerid is checked against the first row, the one with the lowest addition.
		if (rows.isEmpty() || (!p.get("ownerid").isEmpty() && !p.get("ownerid").equals(rows.get(0).ownerid))) {
			return fail("订单不存在");
		}
		// Checked for every row before any change, so one paid row leaves the whole carte
		// untouched.
		for (Carte c : rows) {
			if ("9".equals(c.status)) {
				return fail("订单已有支付，不能撤单");
			}
		}
		// Rows already cancelled are simply cancelled again.
		for (Carte c : rows) {
			c.status = "2";
			handled(c, waiter);
		}
		// Every coupon lock on the carte is freed.
		for (CashCoupon cc : data.cashcoupons) {
			if (p.get("carteid").equals(cc.lockcarteid)) {
				cc.lockcarteid = null;
				cc.lockamount = null;
			}
		}
		JsonObject o = ok("撤单成功：共" + rows.size() + "张单");
		o.addProperty("status", "2");
		return o;
	}

	JsonObject preparedCarte(String city, Params p) {
		// Needs no userid, unlike the carte changes above.
		Shop shop = shopIn(city, p);
		if (shop == null) {
			return fail("店铺不存在");
		}
		Carte c = carte(shop.shopid, p.get("carteid"), p.get("addition"));
		if (c == null) {
			return fail("订单不存在");
		}
		if ("2".equals(c.status)) {
			return fail("订单已取消");
		}
		c.isprecarte = 1;
		// The first preparation time sticks; later calls set only the flag.
		if (nz(c.premealdate).isEmpty()) {
			c.premealdate = today();
			c.premealtime = LocalDateTime.now().format(CLOCK);
		}
		JsonObject o = ok("备菜成功");
		o.addProperty("isprecarte", 1);
		return o;
	}

	/**
	 * Sums of the carte's unpaid rows (addition "") or of one row: before and after the dishes'
	 * own discounts, and the parts cash coupons may or may not pay for.
	 */
	JsonObject carteAmount(String city, Params p) {
		Shop shop = shopIn(city, p);
		if (shop == null) {
			return fail("店铺不存在");
		}
		List<Carte> rows = new ArrayList<Carte>();
		String addition = p.get("addition");
		// With no addition only unpaid ("1") rows count; unconfirmed and paid ones do not.
		if (addition.isEmpty()) {
			if (rowsOf(shop.shopid, p.get("carteid")).isEmpty()) {
				return fail("订单不存在");
			}
			for (Carte c : rowsOf(shop.shopid, p.get("carteid"))) {
				if ("1".equals(c.status)) {
					rows.add(c);
				}
			}
		} else {
			// A named row counts whatever its status.
			Carte c = carte(shop.shopid, p.get("carteid"), addition);
			if (c == null) {
				return fail("订单不存在");
			}
			rows.add(c);
		}
		double plain = 0, discounted = 0, canCash = 0;
		for (Carte c : rows) {
			plain = round1(plain + amount(c));
			discounted = round1(discounted + discountedAmount(c));
			canCash = round1(canCash + cashCouponAmount(c));
		}
		JsonObject o = ok("");
		o.addProperty("carteid", p.get("carteid"));
		o.addProperty("addition", addition);
		o.addProperty("amountNoDiscount", fmt1(plain));
		o.addProperty("amountDiscount", fmt1(discounted));
		// Every dish counts toward the shop coupon here, so the part it cannot cover is always 0.
		o.addProperty("amountCanCoupon", fmt1(discounted));
		o.addProperty("amountNoCanCoupon", fmt1(0));
		o.addProperty("amountCanCashCoupon", fmt1(canCash));
		// Example: discounted 90.0 with 40.0 on coupon dishes gives 50.0 that cash coupons cannot
		// pay for.
		o.addProperty("amountNoCanCashCoupon", fmt1(round1(discounted - canCash)));
		return o;
	}

	// ------------------------------------------------------------------ paying

	JsonObject paid(String city, Params p) {
		Shop shop = shopIn(city, p);
		if (shop == null) {
			return fail("店铺不存在");
		}
		// Every unpaid row of the carte is paid at once in one Payment, whichever addition the
		// caller was looking at.
		List<Carte> all = rowsOf(shop.shopid, p.get("carteid"));
		if (all.isEmpty()) {
			return fail("订单不存在");
		}
		List<Carte> unpaid = new ArrayList<Carte>();
		for (Carte c : all) {
			if ("1".equals(c.status)) {
				unpaid.add(c);
			}
		}
		if (unpaid.isEmpty()) {
			return fail("该订单没有待支付的账单");
		}
		String mode = p.get("paymode");
		// A blank or unknown paymode fails before anything changes.
		if (payModeText(mode).isEmpty()) {
			return fail("支付方式有误：" + mode);
		}
		double due = 0;
		for (Carte c : unpaid) {
			due = round1(due + discountedAmount(c));
		}
		// spent is the caller's figure; when missing or unreadable it falls back to the discounted
		// sum due.
		double spent = toDouble(p.get("spent"), due);
		// The coupon counts only with couponuse "1", and a negative amount counts as 0.
		double coupon = "1".equals(p.get("couponuse")) ? Math.max(0, toDouble(p.get("couponamount"), 0)) : 0;
		double cash = 0;
		boolean useCash = "1".equals(p.get("usecashcoupon"));
		// Locks on this carte are always released; they are counted and marked used only when
		// usecashcoupon is "1", otherwise the coupons stay unused and free.
		for (CashCoupon cc : data.cashcoupons) {
			if (p.get("carteid").equals(cc.lockcarteid)) {
				if (useCash) {
					// The locked amount, or the face value when no amount was locked.
					cash = round1(cash + toDouble(cc.lockamount, toDouble(cc.facevalue, 0)));
					cc.used = true;
				}
				cc.lockcarteid = null;
				cc.lockamount = null;
			}
		}
		double adjust = toDouble(p.get("adjustamount"), -1);
		// An adjustment of 0 or more replaces the whole calculation; otherwise spent less both
		// coupons, not below 0, goes through the shop's rounding. Example: spent 100.0, coupon
		// 8.5, cash 20.0 with calmode 1 gives 71.5, rounded to 72.0.
		double paid = adjust >= 0 ? adjust : calmode(shop.calmode, Math.max(0, round1(spent - coupon - cash)));
		for (Carte c : unpaid) {
			c.status = "9";
			c.paymode = mode;
		}
		Payment pay = new Payment();
		pay.carteid = p.get("carteid");
		pay.shopid = shop.shopid;
		pay.paymode = mode;
		pay.paytime = now();
		// The waiter of the first unpaid row is recorded as the one who took the money.
		pay.waiterid = unpaid.get(0).waiterid;
		pay.spent = fmt1(spent);
		pay.couponamount = fmt1(coupon);
		pay.cashcouponamount = fmt1(cash);
		pay.adjustamount = adjust >= 0 ? fmt1(adjust) : "";
		pay.adjustnote = p.get("adjustnote");
		pay.paid = fmt1(paid);
		// A later addition paid separately adds a second Payment for the same carte.
		data.payments.add(pay);
		JsonObject o = ok("支付成功");
		o.addProperty("carteid", pay.carteid);
		o.addProperty("paid", pay.paid);
		return o;
	}

	JsonObject payInfo(String city, Params p) {
		Shop shop = shopIn(city, p);
		if (shop == null) {
			return fail("店铺不存在");
		}
		Payment pay = null;
		// The loop keeps going, so the latest payment for the carte is the one shown.
		for (Payment each : data.payments) {
			if (each.shopid.equals(shop.shopid) && each.carteid.equals(p.get("carteid"))) {
				pay = each;
			}
		}
		if (pay == null) {
			// Tells an unknown carte from one that has not been paid.
			return fail(rowsOf(shop.shopid, p.get("carteid")).isEmpty() ? "订单不存在" : "该订单尚未支付");
		}
		StringBuilder text = new StringBuilder();
		text.append("订单号：").append(shop.shopid).append("-").append(pay.carteid).append("\n");
		text.append("支付方式：").append(payModeText(pay.paymode)).append("\n");
		text.append("消费金额：￥").append(pay.spent).append("\n");
		// Coupon lines appear only for amounts above 0, and the adjustment line only when one was
		// made.
		if (toDouble(pay.couponamount, 0) > 0) {
			text.append("优惠券抵扣：￥").append(pay.couponamount).append("\n");
		}
		if (toDouble(pay.cashcouponamount, 0) > 0) {
			text.append("代金券抵扣：￥").append(pay.cashcouponamount).append("\n");
		}
		if (!nz(pay.adjustamount).isEmpty()) {
			text.append("调整金额：￥").append(pay.adjustamount);
			if (!nz(pay.adjustnote).isEmpty()) {
				text.append("（").append(pay.adjustnote).append("）");
			}
			text.append("\n");
		}
		text.append("实收金额：￥").append(pay.paid).append("\n");
		text.append("收款人：").append(staffName(pay.waiterid)).append("\n");
		text.append("支付时间：").append(pay.paytime);
		JsonObject o = ok("");
		o.addProperty("content", text.toString());
		o.addProperty("paymode", pay.paymode);
		o.addProperty("paid", pay.paid);
		return o;
	}

	JsonObject shopCoupon(String city, Params p, boolean forCarte) {
		Shop shop = shopIn(city, p);
		if (shop == null) {
			return fail("店铺不存在");
		}
		// The carte only has to exist; the same shop coupon is offered whatever its contents.
		if (forCarte && rowsOf(shop.shopid, p.get("carteid")).isEmpty()) {
			return fail("订单不存在");
		}
		JsonObject o = ok("");
		ShopCoupon c = shop.coupon;
		// total is "1" when the shop has a coupon, else "0" with nothing more.
		o.addProperty("total", c == null ? "0" : "1");
		if (c != null) {
			if (forCarte) {
				o.addProperty("tip", nz(c.tip));
			}
			o.addProperty("couponid", c.couponid);
			o.addProperty("coupontype", String.valueOf(c.coupontype));
			// A cash coupon (type 1) sends cash; any other type sends discount.
			if (c.coupontype == 1) {
				o.addProperty("cash", nz(c.cash));
			} else {
				o.addProperty("discount", nz(c.discount));
			}
		}
		return o;
	}

	JsonObject cashCouponSet(String city, Params p) {
		Shop shop = shopIn(city, p);
		if (shop == null) {
			return fail("店铺不存在");
		}
		// The same three values are sent both at the top level and nested under cashcouponset.
		JsonObject set = new JsonObject();
		set.addProperty("usewhole", shop.usewhole);
		set.addProperty("rule", shop.rule);
		set.addProperty("maxamount", nz(shop.cashcouponmax));
		JsonObject o = ok("");
		o.addProperty("usewhole", shop.usewhole);
		o.addProperty("rule", shop.rule);
		o.add("cashcouponset", set);
		return o;
	}

	boolean usableAt(CashCoupon cc, String city, String shopid) {
		// A blank shopid or city on either side sets no limit: a coupon with no shop may be used
		// in any shop of its city, and one with no city anywhere.
		if (!shopid.isEmpty() && !nz(cc.shopid).isEmpty() && !cc.shopid.equals(shopid)) {
			return false;
		}
		return city.isEmpty() || nz(cc.city).isEmpty() || cc.city.equals(city);
	}

	boolean inDate(CashCoupon cc) {
		String day = today();
		// Both ends are inclusive: a coupon ending today is still valid.
		return (nz(cc.begindate).isEmpty() || cc.begindate.compareTo(day) <= 0)
				&& (nz(cc.enddate).isEmpty() || cc.enddate.compareTo(day) >= 0);
	}

	/** type 0 (the app's only use): the diner's unused, unlocked, valid coupons; type 1: used ones. */
	JsonObject cashCouponList(String city, Params p) {
		String userid = p.get("userid");
		if (userid.isEmpty()) {
			return fail("缺少顾客手机号");
		}
		String shopid = p.get("shopid");
		// shopid is optional here; when given, it must be a shop in the URL's city.
		if (!shopid.isEmpty() && shopIn(city, p) == null) {
			return fail("店铺不存在");
		}
		boolean used = "1".equals(p.get("type"));
		// amount, when given, hides unused coupons whose minamount is above it: minamount 100 is
		// hidden for amount 80.
		double amount = toDouble(p.get("amount"), -1);
		List<CashCoupon> coupons = new ArrayList<CashCoupon>();
		for (CashCoupon cc : data.cashcoupons) {
			if (!cc.userid.equals(userid) || cc.used != used || !usableAt(cc, city, shopid)) {
				continue;
			}
			// Locked, out-of-date and too-large coupons are hidden only from the unused list; used
			// coupons are listed regardless.
			if (!used && (cc.lockcarteid != null || !inDate(cc)
					|| (amount >= 0 && toDouble(cc.minamount, 0) > amount))) {
				continue;
			}
			coupons.add(cc);
		}
		// Largest face value first, ties by passcode, so pages stay stable between calls.
		coupons.sort(Comparator.comparingDouble((CashCoupon cc) -> -toDouble(cc.facevalue, 0))
				.thenComparing(cc -> cc.passcode));
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (CashCoupon cc : coupons) {
			JsonObject row = new JsonObject();
			row.addProperty("passcode", cc.passcode);
			row.addProperty("begindate", nz(cc.begindate));
			row.addProperty("enddate", nz(cc.enddate));
			row.addProperty("cashcouponname", nz(cc.cashcouponname));
			row.addProperty("cashcoupontype", nz(cc.cashcoupontype));
			row.addProperty("city", nz(cc.city));
			row.addProperty("created", nz(cc.created));
			row.addProperty("disp", nz(cc.disp));
			row.addProperty("facevalue", nz(cc.facevalue));
			row.addProperty("minamount", nz(cc.minamount));
			// nousestatus is "1" for unused coupons.
			row.addProperty("nousestatus", cc.used ? "0" : "1");
			row.addProperty("shopid", nz(cc.shopid));
			row.addProperty("shopname", nz(cc.shopname));
			rows.add(row);
		}
		return listReply("lists", rows, p.page());
	}

	JsonObject maxCashCouponAmount(String city, Params p) {
		Shop shop = shopIn(city, p);
		if (shop == null) {
			return fail("店铺不存在");
		}
		double amount = toDouble(p.get("amount"), -1);
		if (amount < 0) {
			return fail("金额有误");
		}
		// Without a configured maximum the cap is the amount itself: amount 150 with max "50"
		// gives 50.0, and with no max 150.0.
		double cap = toDouble(shop.cashcouponmax, amount);
		JsonObject o = ok("");
		o.addProperty("maxcashcouponamount", fmt1(Math.min(amount, cap)));
		return o;
	}

	/** With passcodes: reserve those coupons for the carte. Without: release the carte's coupons. */
	JsonObject lockCashCoupon(String city, Params p) {
		Shop shop = shopIn(city, p);
		if (shop == null) {
			return fail("店铺不存在");
		}
		String carteid = p.get("carteid");
		if (rowsOf(shop.shopid, carteid).isEmpty()) {
			return fail("订单不存在");
		}
		String passcodes = p.get("passcodes");
		// An empty passcodes frees every lock on the carte and reports how many.
		if (passcodes.isEmpty()) {
			int released = 0;
			for (CashCoupon cc : data.cashcoupons) {
				if (carteid.equals(cc.lockcarteid)) {
					cc.lockcarteid = null;
					cc.lockamount = null;
					released++;
				}
			}
			return ok("已解锁" + released + "张代金券");
		}
		String[] codes = passcodes.split(",");
		// Amounts pair with passcodes by position; a missing one means the face value.
		String[] amounts = p.get("cashcouponamounts").split(",");
		List<CashCoupon> chosen = new ArrayList<CashCoupon>();
		List<String> takes = new ArrayList<String>();
		for (int i = 0; i < codes.length; i++) {
			String code = codes[i].trim();
			CashCoupon cc = null;
			// The whole list is scanned, so if a passcode repeats in the data the last coupon with
			// it is taken.
			for (CashCoupon each : data.cashcoupons) {
				if (each.passcode.equals(code)) {
					cc = each;
				}
			}
			// Every code is checked before any lock changes, so one bad code leaves all locks as
			// they were; each coupon must belong to the userid sent.
			if (cc == null || !cc.userid.equals(p.get("userid"))) {
				return fail("代金券不存在：" + code);
			}
			if (cc.used) {
				return fail("代金券已使用：" + code);
			}
			// A coupon already locked to this same carte may be chosen again.
			if (cc.lockcarteid != null && !cc.lockcarteid.equals(carteid)) {
				return fail("代金券正被其他订单使用：" + code);
			}
			if (!usableAt(cc, city, shop.shopid) || !inDate(cc)) {
				return fail("代金券不能在本店使用：" + code);
			}
			double face = toDouble(cc.facevalue, 0);
			double take = i < amounts.length ? toDouble(amounts[i], face) : face;
			// The amount must be above 0 and at most the face value: 30.0 on a 20.0 coupon fails.
			if (take <= 0 || take > face) {
				return fail("代金券金额有误：" + code);
			}
			chosen.add(cc);
			takes.add(fmt1(take));
		}
		// Old locks of this carte are freed first, so each call replaces the carte's set rather
		// than adding to it; a passcode listed twice ends with its last amount.
		for (CashCoupon cc : data.cashcoupons) {
			if (carteid.equals(cc.lockcarteid)) {
				cc.lockcarteid = null;
				cc.lockamount = null;
			}
		}
		for (int i = 0; i < chosen.size(); i++) {
			chosen.get(i).lockcarteid = carteid;
			chosen.get(i).lockamount = takes.get(i);
		}
		return ok("已锁定" + chosen.size() + "张代金券");
	}

	// ------------------------------------------------------------------ printing

	JsonObject printOptions(String city, Params p) {
		Shop shop = shopIn(city, p);
		if (shop == null) {
			return fail("店铺不存在");
		}
		JsonObject o = ok("");
		// The shop's text is passed through unchanged.
		o.addProperty("printoptions", nz(shop.printoptions));
		return o;
	}

	/**
	 * The position of each flag in fs is the receipt type; render prints type 4 as a kitchen
	 * ticket, without prices or money totals.
	 */
	static final String[] RECEIPT_NAMES = { "客户联", "前台联", "总单", "小单", "厨房单" };

	/**
	 * The print document the app forwards (with userid, username, shopid added) to the printer:
	 * dysj 0 the whole carte (rows not cancelled), 1 the addition; fs the receipt types wanted.
	 */
	JsonObject printCarte(String city, Params p) {
		Shop shop = shopIn(city, p);
		if (shop == null) {
			return fail("店铺不存在");
		}
		Carte asked = carte(shop.shopid, p.get("carteid"), p.get("addition"));
		if (asked == null) {
			return fail("订单不存在");
		}
		// Any dysj other than "1" prints the whole carte.
		boolean whole = !"1".equals(p.get("dysj"));
		List<Carte> rows = new ArrayList<Carte>();
		if (whole) {
			for (Carte c : rowsOf(shop.shopid, asked.carteid)) {
				if (!"2".equals(c.status)) {
					rows.add(c);
				}
			}
		} else {
			rows.add(asked);
		}
		JsonArray receipts = new JsonArray();
		// Example: fs "1,0,1" asks for types 0 and 2; flags after the fifth are ignored, and an
		// empty fs asks for none, which render then turns into one 总单.
		String[] flags = p.get("fs").split(",");
		for (int i = 0; i < RECEIPT_NAMES.length && i < flags.length; i++) {
			if ("1".equals(flags[i].trim())) {
				JsonObject r = new JsonObject();
				r.addProperty("type", i);
				r.addProperty("name", RECEIPT_NAMES[i]);
				receipts.add(r);
			}
		}
		JsonArray dishes = new JsonArray();
		int total = 0;
		double amount = 0, discounted = 0;
		// rowsOf returns rows in addition order, so dishes arrive grouped by addition, which
		// render's group headers rely on.
		for (Carte c : rows) {
			for (CarteDish cd : c.dishes) {
				Dish d = dish(shop.shopid, cd.dishid);
				if (d == null) {
					continue;
				}
				JsonObject row = new JsonObject();
				row.addProperty("addition", c.addition);
				row.addProperty("dishid", d.dishid);
				row.addProperty("dish", d.dish);
				row.addProperty("unit", d.unit);
				row.addProperty("num", fmtNum(d, toDouble(cd.num, 0)));
				row.addProperty("price", d.price);
				row.addProperty("amount", fmt1(lineAmount(d, cd)));
				dishes.add(row);
			}
			total += total(c);
			amount = round1(amount + amount(c));
			discounted = round1(discounted + discountedAmount(c));
		}
		JsonObject o = ok("");
		o.addProperty("shopid", shop.shopid);
		o.addProperty("shopname", shop.shopname);
		o.addProperty("address", nz(shop.address));
		o.addProperty("phone", nz(shop.phone));
		o.addProperty("carteid", asked.carteid);
		o.addProperty("addition", whole ? "" : asked.addition);
		// "shop-carte" for a whole carte, "shop-carte-addition" for one row.
		o.addProperty("no", shop.shopid + "-" + asked.carteid + (whole ? "" : "-" + asked.addition));
		o.addProperty("dysj", whole ? "0" : "1");
		o.addProperty("fs", p.get("fs"));
		o.add("receipts", receipts);
		o.addProperty("owner", nz(asked.owner));
		o.addProperty("ownerid", nz(asked.ownerid));
		o.addProperty("room", nz(asked.room));
		o.addProperty("people", nz(asked.people));
		o.addProperty("notes", nz(asked.notes));
		o.addProperty("date", nz(asked.date));
		o.addProperty("time", nz(asked.time));
		o.addProperty("waiter", staffName(asked.waiterid));
		o.addProperty("status", nz(asked.status));
		o.addProperty("statustext", statusText(asked.status));
		o.addProperty("paymode", nz(asked.paymode));
		o.addProperty("paymodetext", payModeText(asked.paymode));
		o.add("dishes", dishes);
		o.addProperty("total", String.valueOf(total));
		o.addProperty("amount", fmt1(amount));
		o.addProperty("discountamount", fmt1(discounted));
		// payable applies the shop's rounding to the discounted sum, before any coupon.
		o.addProperty("payable", fmt1(calmode(shop.calmode, discounted)));
		for (Payment pay : data.payments) {
			// paid is added only when the asked row is paid, and the latest matching payment wins.
			if (pay.shopid.equals(shop.shopid) && pay.carteid.equals(asked.carteid) && "9".equals(asked.status)) {
				o.addProperty("paid", pay.paid);
			}
		}
		o.addProperty("printtime", now());
		return o;
	}

	// ------------------------------------------------------------------ reservations

	JsonObject reservationRow(Reservation r) {
		JsonObject o = new JsonObject();
		o.addProperty("orderid", r.orderid);
		o.addProperty("ownerid", nz(r.ownerid));
		o.addProperty("regcity", nz(r.regcity));
		o.addProperty("name", nz(r.name));
		o.addProperty("dinner", nz(r.dinner));
		o.addProperty("room", nz(r.room));
		o.addProperty("seat", nz(r.seat));
		o.addProperty("notes", nz(r.notes));
		o.addProperty("date", nz(r.date));
		o.addProperty("time", nz(r.time));
		o.addProperty("status", nz(r.status));
		// waiter is "" until someone confirms.
		o.addProperty("waiter", staffName(r.waiterid));
		return o;
	}

	List<Reservation> reservations(Shop shop, boolean past, int order) {
		String day = today();
		List<Reservation> list = new ArrayList<Reservation>();
		for (Reservation r : data.reservations) {
			// Past means dated before today, so today's reservations count as current; dates
			// compare as text.
			if (r.shopid.equals(shop.shopid) && (r.date.compareTo(day) < 0) == past) {
				list.add(r);
			}
		}
		// Sorted by date and time as text, then by orderid; an order below 0 reverses it, newest
		// first.
		Comparator<Reservation> byTime = Comparator.comparing((Reservation r) -> r.date + " " + r.time)
				.thenComparing(r -> r.orderid);
		list.sort(order >= 0 ? byTime : byTime.reversed());
		return list;
	}

	/** 待确认: the shop's reservations from today on that no one has confirmed yet (cancelled ones show 已取消). */
	JsonObject orderList(String city, Params p) {
		Shop shop = shopIn(city, p);
		if (shop == null) {
			return fail("店铺不存在");
		}
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (Reservation r : reservations(shop, false, 1)) {
			// Cancelled reservations stay here while unconfirmed, showing their status.
			if (!r.confirmed) {
				rows.add(reservationRow(r));
			}
		}
		return listReply("lists", rows, p.page());
	}

	/** 已确认: confirmed reservations from today on, by the waiter who confirmed them (userid "" = all). */
	JsonObject orderListByWaiter(String city, Params p) {
		Shop shop = shopIn(city, p);
		if (shop == null) {
			return fail("店铺不存在");
		}
		String userid = p.get("userid");
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (Reservation r : reservations(shop, false, 1)) {
			// Confirmed reservations stay here even after cancelOrder, showing status "2".
			if (r.confirmed && (userid.isEmpty() || userid.equals(r.waiterid))) {
				rows.add(reservationRow(r));
			}
		}
		return listReply("lists", rows, p.page());
	}

	/** 历史预约: reservations dated before today, newest first. */
	JsonObject historyOrder(String city, Params p) {
		Shop shop = shopIn(city, p);
		if (shop == null) {
			return fail("店铺不存在");
		}
		List<JsonObject> rows = new ArrayList<JsonObject>();
		// Every past reservation, whether confirmed, cancelled or neither.
		for (Reservation r : reservations(shop, true, -1)) {
			rows.add(reservationRow(r));
		}
		return listReply("lists", rows, p.page());
	}

	/** The reservation named by orderid and ownerid, in a shop of the URL's city. */
	Reservation reservationIn(String city, Params p) {
		Reservation r = reservation(p.get("orderid"));
		// ownerid must match exactly, so a request without it finds only reservations with an
		// empty ownerid.
		if (r == null || !r.ownerid.equals(p.get("ownerid"))) {
			return null;
		}
		Shop shop = shop(r.shopid);
		return shop != null && shop.city.equals(city) ? r : null;
	}

	JsonObject confirmOrder(String city, Params p) {
		Reservation r = reservationIn(city, p);
		if (r == null) {
			return fail("预约不存在");
		}
		User waiter = staff(shop(r.shopid), p.get("userid"));
		if (waiter == null) {
			return fail("无权处理该店铺的预约");
		}
		// Checks run in this order, so a cancelled reservation reports cancelled even if someone
		// had confirmed it.
		if (toInt(r.status) > 1) {
			return fail("预约已取消");
		}
		if (r.confirmed) {
			return fail("预约已由" + staffName(r.waiterid) + "确认");
		}
		// room is required, and notes replace the old ones only when sent.
		if (p.get("room").isEmpty()) {
			return fail("请填写座位号");
		}
		r.confirmed = true;
		r.room = p.get("room");
		r.waiterid = waiter.userid;
		if (!p.get("notes").isEmpty()) {
			r.notes = p.get("notes");
		}
		return ok("预约已确认，座位：" + r.room);
	}

	JsonObject cancelOrder(String city, Params p) {
		Reservation r = reservationIn(city, p);
		// shopid is optional; when sent it must be the reservation's shop.
		if (r == null || (!p.get("shopid").isEmpty() && !p.get("shopid").equals(r.shopid))) {
			return fail("预约不存在");
		}
		if (staff(shop(r.shopid), p.get("userid")) == null) {
			return fail("无权处理该店铺的预约");
		}
		if (toInt(r.status) > 1) {
			return fail("预约已取消");
		}
		// Confirmed reservations can be cancelled too; confirmed stays true.
		r.status = "2";
		if (!p.get("notes").isEmpty()) {
			r.notes = p.get("notes");
		}
		return ok("预约已取消");
	}

	// ------------------------------------------------------------------ gift exchange

	JsonObject historyExchange(String city, Params p) {
		Shop shop = shopIn(city, p);
		if (shop == null) {
			return fail("店铺不存在");
		}
		List<Exchange> list = new ArrayList<Exchange>();
		for (Exchange e : data.exchanges) {
			if (e.shopid.equals(shop.shopid)) {
				list.add(e);
			}
		}
		// Newest first by datetime text.
		list.sort(Comparator.comparing((Exchange e) -> e.datetime).reversed());
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (Exchange e : list) {
			JsonObject row = new JsonObject();
			row.addProperty("ownerid", nz(e.ownerid));
			row.addProperty("notes", nz(e.notes));
			row.addProperty("datetime", nz(e.datetime));
			row.addProperty("couponno", nz(e.couponno));
			row.addProperty("waiter", staffName(e.waiterid));
			rows.add(row);
		}
		return listReply("lists", rows, p.page());
	}

	/** 积分换赠菜: the staff (userid) redeems the diner's coupon (couponno) for its gift dish. */
	JsonObject exchange(String city, Params p) {
		Shop shop = shopIn(city, p);
		if (shop == null) {
			return fail("店铺不存在");
		}
		User waiter = staff(shop, p.get("userid"));
		if (waiter == null) {
			return fail("无权操作");
		}
		GiftCoupon g = null;
		for (GiftCoupon each : data.giftcoupons) {
			// Matched without regard to case and only within this shop; if several match, the last
			// one wins.
			if (each.couponno.equalsIgnoreCase(p.get("couponno")) && each.shopid.equals(shop.shopid)) {
				g = each;
			}
		}
		// ownerid is optional; when sent it must be the coupon's owner.
		if (g == null || (!p.get("ownerid").isEmpty() && !p.get("ownerid").equals(g.ownerid))) {
			return fail("兑换券不存在");
		}
		if (g.exchanged) {
			return fail("该兑换券已兑换");
		}
		// A gift dish missing from the menu still lets the exchange go through; the record then
		// names its dishid and the reply's dish is "".
		Dish d = dish(shop.shopid, g.dishid);
		g.exchanged = true;
		Exchange e = new Exchange();
		e.shopid = shop.shopid;
		e.ownerid = g.ownerid;
		e.couponno = g.couponno;
		e.notes = "积分兑换赠菜：" + (d == null ? g.dishid : d.dish);
		e.datetime = now();
		e.waiterid = waiter.userid;
		data.exchanges.add(e);
		JsonObject o = ok("兑换成功，赠送" + (d == null ? g.dishid : d.dish));
		o.addProperty("couponno", g.couponno);
		o.addProperty("ownerid", g.ownerid);
		o.addProperty("dishid", g.dishid);
		o.addProperty("dish", d == null ? "" : d.dish);
		return o;
	}

	// ------------------------------------------------------------------ static content

	/** A solid-colour PNG per dish; the hue steps by the golden ratio so neighbours differ. */
	byte[] photo(String dishid) throws IOException {
		boolean known = false;
		for (Dish d : data.dishes) {
			// Any shop's dish counts; the colour depends only on the id.
			known |= d.dishid.equals(dishid);
		}
		if (!known) {
			return null;
		}
		byte[] png = photos.get(dishid);
		if (png == null) {
			// Example: dishid 101 gives 101 × 0.618… = 62.42, so hue 0.42; an id that is not a
			// number gives hue 0.
			float hue = (float) ((toInt(dishid) * 0.6180339887) % 1.0);
			BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
			int rgb = Color.HSBtoRGB(hue, 0.55f, 0.85f);
			for (int y = 0; y < img.getHeight(); y++) {
				for (int x = 0; x < img.getWidth(); x++) {
					img.setRGB(x, y, rgb);
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			png = out.toByteArray();
			// Cached, so each dish is drawn once and the same bytes are served after.
			photos.put(dishid, png);
		}
		return png;
	}

	static String agreementPage() {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>商户服务协议</title></head><body>"
				+ "<h3>商户服务协议</h3>"
				+ "<p>本协议是商户员工使用本应用处理订单、预约、收款与打印时须遵守的约定。</p>"
				+ "<p>1. 员工账号仅限本人使用，密码请妥善保管。</p>"
				+ "<p>2. 顾客信息仅用于本店服务，不得外传。</p>"
				+ "</body></html>";
	}

	// ------------------------------------------------------------------ receipt printer

	/**
	 * Stand-in for the network receipt printer: one job per connection, Base64 (the app's alphabet)
	 * of the print JSON until the client shuts its output; answers "1" (queued) after writing
	 * receipt-{n}.txt, "3" for an empty job, "0" for one it cannot read.
	 */
	static class PrinterStub implements Runnable {
		final ServerSocket socket;
		final File dir;
		/**
		 * written and next are touched only under this object's lock.
		 */
		private final List<File> written = new ArrayList<File>();
		/**
		 * next only grows, and job skips numbers whose files already exist, so older receipts in
		 * the folder are kept.
		 */
		private int next;
		private final Thread thread;

		PrinterStub(InetAddress address, int port, File dir) throws IOException {
			this.dir = dir;
			socket = new ServerSocket();
			// Set before bind so a restart right after stop can take a port still in TIME_WAIT.
			socket.setReuseAddress(true);
			socket.bind(new InetSocketAddress(address, port), 10);
			thread = new Thread(this, "printer-stub");
			// A daemon thread does not keep the JVM alive on its own.
			thread.setDaemon(true);
			thread.start();
		}

		int getPort() {
			return socket.getLocalPort();
		}

		synchronized List<File> written() {
			return new ArrayList<File>(written);
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}

		@Override
		public void run() {
			// One client at a time: a second connection waits in the backlog until the current job
			// is answered; close() makes accept throw and the loop ends once isClosed is true.
			while (!socket.isClosed()) {
				try (Socket client = socket.accept()) {
					// A client that never shuts its output times out after 10 seconds; that
					// timeout is not a SocketException, so it is logged below and the connection
					// closes without an answer.
					client.setSoTimeout(10000);
					String answer = job(client.getInputStream());
					OutputStream out = client.getOutputStream();
					// One ASCII line: the code and a newline.
					out.write((answer + "\n").getBytes(StandardCharsets.US_ASCII));
					out.flush();
				} catch (SocketException e) {
					// closed by stop(), or the client went away
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		String job(InputStream in) throws IOException {
			// readAllBytes returns only when the client shuts its output or the connection ends.
			String base64 = new String(in.readAllBytes(), StandardCharsets.US_ASCII).trim();
			if (base64.isEmpty()) {
				return "3";
			}
			JsonObject doc;
			try {
				// The MIME decoder skips line breaks and other characters outside the alphabet;
				// malformed Base64 throws IllegalArgumentException, answered below as an
				// unreadable job.
				String text = new String(Base64.getMimeDecoder().decode(standardAlphabet(base64)), StandardCharsets.UTF_8).trim();
				if (text.isEmpty()) {
					return "3";
				}
				// Text that is not a JSON object throws here and also answers "0".
				doc = JsonParser.parseString(text).getAsJsonObject();
			} catch (RuntimeException e) {
				System.err.println("[printer] unreadable job: " + e);
				return "0";
			}
			JsonArray dishes = doc.has("dishes") && doc.get("dishes").isJsonArray()
					? doc.getAsJsonArray("dishes") : new JsonArray();
			// A job with no dish lines is answered as empty and writes no file.
			if (dishes.size() == 0) {
				return "3";
			}
			String receipt = render(doc, dishes);
			// The lock covers choosing the number, writing and adding to written, so receipts()
			// sees a file only once it is complete.
			synchronized (this) {
				Files.createDirectories(dir.toPath());
				File file;
				do {
					file = new File(dir, "receipt-" + (++next) + ".txt");
				} while (file.exists());
				Files.write(file.toPath(), receipt.getBytes(StandardCharsets.UTF_8));
				written.add(file);
				System.err.println("[printer] " + file);
			}
			return "1";
		}

		/** The app's Base64Codec orders the 64 letters its own way; this maps them to standard Base64. */
		static final String APP_ALPHABET = "QWERTYUIOPASDFGHJKLZXCVBNMqwertyuiopasdfghjklzxcvbnm0123456789+/";
		static final String STANDARD_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

		static String standardAlphabet(String appBase64) {
			StringBuilder b = new StringBuilder(appBase64.length());
			for (int i = 0; i < appBase64.length(); i++) {
				char c = appBase64.charAt(i);
				// Each letter of the app's alphabet becomes the standard letter at the same index;
				// '=' padding and line breaks are not in it and pass through.
				int index = APP_ALPHABET.indexOf(c);
				b.append(index < 0 ? c : STANDARD_ALPHABET.charAt(index));
			}
			return b.toString();
		}

		static String s(JsonObject o, String key) {
			JsonElement e = o.get(key);
			// Missing or null keys give "", numbers and strings give their text, arrays and
			// objects their JSON.
			return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
		}

		/** Width on a receipt: CJK and full-width characters take two columns. */
		static int width(String text) {
			int w = 0;
			for (int i = 0; i < text.length(); i++) {
				// Example: "菜品" is 4 columns, "Total" 5.
				w += text.charAt(i) >= 0x1100 ? 2 : 1;
			}
			return w;
		}

		static String left(String text, int cols) {
			StringBuilder b = new StringBuilder(text);
			// Pads to cols but never cuts, so longer text pushes the rest of the line right;
			// right() pads the same way on the left.
			for (int w = width(text); w < cols; w++) {
				b.append(' ');
			}
			return b.toString();
		}

		static String right(String text, int cols) {
			StringBuilder b = new StringBuilder();
			for (int w = width(text); w < cols; w++) {
				b.append(' ');
			}
			return b.append(text).toString();
		}

		/**
		 * 48 columns: the dish column of 20 plus 8, 10 and 10.
		 */
		static final String RULE = "------------------------------------------------\n";

		static String render(JsonObject doc, JsonArray dishes) {
			List<JsonObject> receipts = new ArrayList<JsonObject>();
			if (doc.has("receipts") && doc.get("receipts").isJsonArray()) {
				for (JsonElement e : doc.getAsJsonArray("receipts")) {
					receipts.add(e.getAsJsonObject());
				}
			}
			// A job with no receipts list still prints one 总单 (type 2).
			if (receipts.isEmpty()) {
				JsonObject plain = new JsonObject();
				plain.addProperty("type", 2);
				plain.addProperty("name", "总单");
				receipts.add(plain);
			}
			StringBuilder b = new StringBuilder();
			for (JsonObject receipt : receipts) {
				// Type 4, the kitchen ticket, leaves out the address and all prices and money
				// lines.
				boolean kitchen = "4".equals(s(receipt, "type"));
				b.append("================================================\n");
				b.append(s(doc, "shopname")).append("  【").append(s(receipt, "name")).append("】\n");
				if (!kitchen) {
					b.append(s(doc, "address")).append("  ").append(s(doc, "phone")).append("\n");
				}
				// dysj "0" marks a whole-carte print; otherwise the addition number is printed.
				b.append("单号：NO.").append(s(doc, "no"))
						.append("0".equals(s(doc, "dysj")) ? "（整单）" : "（第" + s(doc, "addition") + "次加菜）").append("\n");
				b.append("桌台：").append(s(doc, "room")).append("    人数：").append(s(doc, "people")).append("\n");
				b.append("顾客：").append(s(doc, "owner")).append(" (").append(s(doc, "ownerid")).append(")\n");
				b.append("下单：").append(s(doc, "date")).append(" ").append(s(doc, "time"))
						.append("    服务员：").append(s(doc, "waiter")).append("\n");
				if (!s(doc, "notes").isEmpty()) {
					b.append("备注：").append(s(doc, "notes")).append("\n");
				}
				b.append(RULE);
				b.append(left("菜品", 20)).append(right("数量", 8));
				if (!kitchen) {
					b.append(right("单价", 10)).append(right("金额", 10));
				}
				b.append("\n");
				String addition = null;
				for (JsonElement e : dishes) {
					JsonObject d = e.getAsJsonObject();
					// Group headers appear only on whole-carte prints, each time the addition
					// changes from the previous dish; dishes out of addition order would repeat a
					// header.
					if ("0".equals(s(doc, "dysj")) && !s(d, "addition").equals(addition)) {
						addition = s(d, "addition");
						b.append("0".equals(addition) ? "[主单]\n" : "[第" + addition + "次加菜]\n");
					}
					b.append(left(s(d, "dish"), 20)).append(right(s(d, "num") + s(d, "unit"), 8));
					if (!kitchen) {
						b.append(right(s(d, "price"), 10)).append(right(s(d, "amount"), 10));
					}
					b.append("\n");
				}
				b.append(RULE);
				b.append("合计：").append(s(doc, "total")).append(" 份");
				if (!kitchen) {
					b.append("    金额：￥").append(s(doc, "amount")).append("\n");
					// Compares the formatted texts, so the discounted line shows only when the two
					// differ.
					if (!s(doc, "discountamount").equals(s(doc, "amount"))) {
						b.append("折后：￥").append(s(doc, "discountamount")).append("\n");
					}
					b.append("应付：￥").append(s(doc, "payable"));
					b.append("    状态：").append(s(doc, "statustext"));
					// The pay mode is shown only on paid prints.
					if (!s(doc, "paymodetext").isEmpty() && "9".equals(s(doc, "status"))) {
						b.append("（").append(s(doc, "paymodetext")).append("）");
					}
					if (!s(doc, "paid").isEmpty()) {
						b.append("\n实收：￥").append(s(doc, "paid"));
					}
				}
				b.append("\n");
				b.append("打印人：").append(s(doc, "username")).append(" (").append(s(doc, "userid")).append(")\n");
				b.append("打印时间：").append(s(doc, "printtime")).append("\n\n");
			}
			return b.toString();
		}
	}
}
