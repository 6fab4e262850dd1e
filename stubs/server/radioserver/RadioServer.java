// Stand-in for the app's remote backend (api, secure, img, chat and private servers): an in-memory
// HTTP server on one base URL, with its fixed data in radio-seed.json. Sends no mail: codes are printed.
package radioserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Every request goes through handle. Images, streams and uploaded files are served directly.
 * Everything else goes to api while this object's lock is held, so the maps below change one
 * request at a time. Nothing is persisted.
 */
public class RadioServer implements HttpHandler {

	/**
	 * Built once from the seed and returned as is by get_config.php; its channel ids also drive
	 * count.
	 */
	public final JSONObject config;
	public final List<JSONObject> news = new ArrayList<>();
	/**
	 * Keyed by the uuid parameter; each record holds every parameter of each update_device or
	 * update_token call, merged over earlier ones.
	 */
	public final Map<String, JSONObject> devices = new HashMap<>();
	public final Map<String, Set<Integer>> favorites = new HashMap<>();
	/**
	 * Channel id to device id to the millisecond time of that device's latest play call.
	 */
	public final Map<Integer, Map<String, Long>> plays = new HashMap<>();
	/**
	 * Pending signup or login tokens, each with email, action S or L, four-digit code and device;
	 * one is removed only when its code validates.
	 */
	public final Map<String, JSONObject> tokens = new HashMap<>();
	/**
	 * User id to account record; insertion order is signup order, which listFollows keeps. Deleted
	 * accounts stay here with status deleted.
	 */
	public final Map<String, JSONObject> users = new LinkedHashMap<>();
	/**
	 * Follower id to the ids it follows; followers of someone are found by scanning every set.
	 */
	public final Map<String, Set<String>> follows = new HashMap<>();
	/**
	 * Channel id to its messages, whose id is always their index plus one.
	 */
	public final Map<Integer, List<JSONObject>> wall = new HashMap<>();
	public final List<JSONObject> reports = new ArrayList<>();
	public final List<JSONObject> privates = new ArrayList<>();
	/**
	 * User id to the highest private message id already returned by read.
	 */
	public final Map<String, Integer> readPointers = new HashMap<>();
	public final Map<String, Set<String>> blocks = new HashMap<>();
	/**
	 * Senders in this set get err 4 from post; no endpoint adds to it.
	 */
	public final Set<String> blacklist = new HashSet<>();
	public final Map<String, byte[]> files = new HashMap<>();

	private final Map<String, String> mails = new HashMap<>();
	private final List<String> forbidden = new ArrayList<>();
	private final Random random = new Random();
	private final HttpServer server;
	/**
	 * A cached pool gives each request its own thread, so endless stream replies do not hold up
	 * API calls.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final String base;
	private final byte[] png;

	/**
	 * Port 0 lets the system pick a free port, read back through baseUrl; checked errors are
	 * rethrown unchecked.
	 */
	public static RadioServer start() {
		try {
			return new RadioServer(0);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Takes an optional port argument, else a free one, and prints the base URL.
	 */
	public static void main(String[] args) throws Exception {
		System.out.println(new RadioServer(args.length > 0 ? Integer.parseInt(args[0]) : 0).baseUrl());
	}

	private RadioServer(int port) throws Exception {
		// Bound to the loopback address, so only this machine can connect.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		// Uses the bound port, not the requested one, so port 0 still gives a usable URL; it must
		// be set before absolute runs below.
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		// One 64 by 64 single-colour PNG, made once and served for every img/ path.
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(new Color(0x3F7FBF));
		g.fillRect(0, 0, 64, 64);
		g.dispose();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bos);
		png = bos.toByteArray();

		// The seed resource must exist and hold countries, channels and news arrays, or
		// construction throws.
		InputStream in = RadioServer.class.getResourceAsStream("/radio-seed.json");
		JSONObject seed = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
		in.close();
		config = new JSONObject().put("status", "OK");
		for (String k : new String[] {"app", "continents", "countries", "categories", "channels", "languages"}) {
			if (seed.has(k)) config.put(k, seed.get(k));
		}
		absolute(config.getJSONArray("countries"), "news_icon");
		absolute(config.getJSONArray("channels"), "url");
		JSONArray posts = seed.getJSONArray("news");
		absolute(posts, "img");
		for (int i = 0; i < posts.length(); i++) {
			// News ids are 1-based positions in the seed array.
			news.add(posts.getJSONObject(i).put("id", i + 1));
		}
		JSONArray fb = seed.optJSONArray("forbidden");
		for (int i = 0; fb != null && i < fb.length(); i++) {
			forbidden.add(fb.getString(i).toLowerCase());
		}
		// One handler serves every path; the context and executor must be set before start.
		server.createContext("/", this);
		server.setExecutor(executor);
		server.start();
	}

	public String baseUrl() {
		return base;
	}

	public void stop() {
		server.stop(0);
		// shutdownNow interrupts worker threads, which ends stream loops waiting in sleep.
		executor.shutdownNow();
	}

	/**
	 * Returns the code last mailed to exactly this email string, or null; locked because mail
	 * writes under the api lock.
	 */
	public synchronized String lastMail(String email) {
		return mails.get(email);
	}

	/**
	 * Prefixes base to relative values: img/a.png becomes base plus img/a.png. Empty, missing and
	 * http values are left alone.
	 */
	private void absolute(JSONArray array, String key) throws Exception {
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.getJSONObject(i);
			String v = o.optString(key, "");
			if (v.length() > 0 && !v.startsWith("http")) o.put(key, base + v);
		}
	}

	// HTTP

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			// Drops the leading slash, so /get_config.php becomes get_config.php.
			String path = ex.getRequestURI().getPath().substring(1);
			byte[] body = readAll(ex.getRequestBody());
			if (path.startsWith("img/")) {
				send(ex, 200, "image/png", png);
			} else if (path.startsWith("stream/")) {
				stream(ex);
			} else if (path.startsWith("private/")) {
				byte[] f;
				synchronized (this) {
					// substring(8) skips "private/", leaving the stored file name.
					f = files.get(path.substring(8));
				}
				// A name ending .jpg goes out as JPEG, any other as MP4 audio; unknown names get
				// an empty 404.
				send(ex, f == null ? 404 : 200, path.endsWith(".jpg") ? "image/jpeg" : "audio/mp4", f == null ? new byte[0] : f);
			} else {
				Map<String, String> q = new HashMap<>();
				// Query parameters go in first, so body fields with the same name replace them.
				form(q, ex.getRequestURI().getRawQuery());
				String ct = ex.getRequestHeaders().getFirst("Content-Type");
				byte[] file = null;
				if (ct != null && ct.startsWith("multipart/form-data")) {
					// The boundary is the header text after boundary=, with quotes removed.
					file = multipart(q, body, ct.substring(ct.indexOf("boundary=") + 9).replace("\"", ""));
				} else {
					form(q, new String(body, StandardCharsets.UTF_8));
				}
				JSONObject r;
				synchronized (this) {
					// Every API state change happens under this lock, as does the file lookup
					// above.
					r = api(path, q, file);
				}
				// Unknown paths make api return null and so give an empty 404.
				if (r == null) send(ex, 404, "text/plain", new byte[0]);
				else send(ex, 200, "application/json; charset=utf-8", r.toString().getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			// Any failure, such as a non-numeric channel in add_like or a missing JSON key,
			// becomes an empty 500.
			e.printStackTrace();
			send(ex, 500, "text/plain", new byte[0]);
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		// Said back, else the JDK client keeps for reuse a connection this server closes.
		if ("close".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Connection"))) ex.getResponseHeaders().set("Connection", "close");
		// For HttpServer a length of -1 means no body, so empty replies send none.
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		OutputStream os = ex.getResponseBody();
		os.write(data);
		os.close();
	}

	// A live stream: 16 KB a second until the listener hangs up.
	private static void stream(HttpExchange ex) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
		// Length 0 makes the reply chunked with no fixed length.
		ex.sendResponseHeaders(200, 0);
		try (OutputStream os = ex.getResponseBody()) {
			// Writes 4096 zero bytes every 250 ms until a write fails because the listener left or
			// stop interrupts the sleep; either way the handler ends quietly.
			while (true) {
				os.write(new byte[4096]);
				os.flush();
				Thread.sleep(250);
			}
		} catch (Exception e) {
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
		return bos.toByteArray();
	}

	/**
	 * Decodes URL-encoded pairs into q, turning plus into space; pairs without = or with an empty
	 * name are skipped, later duplicates win, and null or empty input adds nothing.
	 */
	private static void form(Map<String, String> q, String s) throws Exception {
		if (s == null || s.length() == 0) return;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
		}
	}

	/** Puts the text parts into q and returns the bytes of the "file" part. */
	private static byte[] multipart(Map<String, String> q, byte[] body, String boundary) {
		// Each part starts after "--" plus the boundary and a CRLF, and its value ends two bytes
		// before the next separator, dropping that CRLF.
		byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] file = null;
		int pos = indexOf(body, sep, 0);
		while (pos >= 0) {
			// With boundary B, the part "--B\r\n...name=\"a\"\r\n\r\nhi\r\n--B" gives len = next
			// minus 2 minus (hEnd plus 4) = 2, so q gets a=hi.
			int start = pos + sep.length + 2;
			int next = indexOf(body, sep, start);
			// The closing --B-- has no later separator, so the loop stops there.
			if (next < 0) break;
			int hEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			String headers = new String(body, start, hEnd - start, StandardCharsets.ISO_8859_1);
			int n = headers.indexOf("name=\"") + 6;
			String name = headers.substring(n, headers.indexOf('"', n));
			int len = next - 2 - (hEnd + 4);
			if (name.equals("file")) {
				file = new byte[len];
				System.arraycopy(body, hEnd + 4, file, 0, len);
			} else {
				q.put(name, new String(body, hEnd + 4, len, StandardCharsets.UTF_8));
			}
			pos = next;
		}
		return file;
	}

	/**
	 * Plain search for b in a from index from; -1 when absent or when b is longer than the rest of
	 * a.
	 */
	private static int indexOf(byte[] a, byte[] b, int from) {
		outer:
		for (int i = from; i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++) {
				if (a[i + j] != b[j]) continue outer;
			}
			return i;
		}
		return -1;
	}

	// API

	private JSONObject api(String path, Map<String, String> q, byte[] file) throws Exception {
		// The uuid parameter is the device id for devices, likes and plays, and the acting user id
		// for chat, reports, private messages and blocks.
		String d = p(q, "uuid");
		switch (path) {
			case "get_config.php": return config;
			case "update_device.php": return device(d, q);
			case "update_token.php": return device(d, q);
			// A missing or non-numeric channel throws here, giving 500.
			case "add_like.php": favs(d).add(Integer.parseInt(p(q, "channel"))); return ok();
			case "delete_like.php": favs(d).remove(Integer.parseInt(p(q, "channel"))); return ok();
			case "update_likes.php": return updateLikes(d, p(q, "channels"));
			case "get_news.php": return getNews(p(q, "country"), p(q, "lang"));
			case "signup.php": return mailCode(d, p(q, "email").trim(), "S");
			case "login.php": return mailCode(d, p(q, "email").trim(), "L");
			case "resend_code.php": return resendCode(p(q, "token"));
			case "validate_email.php": return validateEmail(p(q, "token"), p(q, "code"));
			case "relogin.php": return relogin(p(q, "user"));
			// No session is kept; logout only checks that a user was given.
			case "logout.php": return p(q, "user").length() > 0 ? ok() : err(0);
			case "delete_account.php": return deleteAccount(p(q, "user"));
			case "update_profile.php": return updateProfile(q);
			case "get_profile.php": return getProfile(p(q, "user"), p(q, "profile"));
			case "follow.php": return follow(p(q, "user"), p(q, "profile"), true);
			case "unfollow.php": return follow(p(q, "user"), p(q, "profile"), false);
			case "list_follows.php": return listFollows(p(q, "user"), p(q, "profile"), true);
			case "list_followers.php": return listFollows(p(q, "user"), p(q, "profile"), false);
			// Missing or bad numbers read as 0, so channel 0 works like any other.
			case "get": return wallGet(num(q, "ch"), num(q, "id"));
			case "send": return wallSend(d, num(q, "ch"), q);
			case "report": return report(d, q);
			case "count": return count();
			case "play": return play(d, num(q, "ch"));
			case "read": return read(d, num(q, "id"));
			case "last": return last(d);
			case "post": return post(d, q, 1, null);
			case "post_img": return post(d, q, 2, file);
			case "post_snd": return post(d, q, 3, file);
			case "block": return block(d, p(q, "user"), true);
			case "unblock": return block(d, p(q, "user"), false);
		}
		return null;
	}

	private static String p(Map<String, String> q, String k) {
		String v = q.get(k);
		return v == null ? "" : v;
	}

	/**
	 * Surrounding spaces are ignored; missing or non-numeric values give 0.
	 */
	private static int num(Map<String, String> q, String k) {
		try {
			return Integer.parseInt(p(q, k).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static JSONObject ok() throws Exception {
		return new JSONObject().put("status", "OK");
	}

	private static JSONObject err(int code) throws Exception {
		return new JSONObject().put("status", "ERR").put("code", code);
	}

	private static long now() {
		return System.currentTimeMillis();
	}

	private static String date(long ms) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(new Date(ms));
	}

	/**
	 * Null for unknown, deleted or banned users.
	 */
	private JSONObject activeUser(String uuid) {
		JSONObject u = users.get(uuid);
		return u != null && u.optString("status").equals("active") ? u : null;
	}

	/**
	 * Matches ignoring case; deleted accounts have no email left, so their address can sign up
	 * again.
	 */
	private JSONObject userByEmail(String email) {
		for (JSONObject u : users.values()) {
			if (email.equalsIgnoreCase(u.optString("email"))) return u;
		}
		return null;
	}

	// Devices, likes, news

	private JSONObject device(String d, Map<String, String> q) throws Exception {
		// Created on first use; the uuid itself is stored as a field too.
		JSONObject dev = devices.get(d);
		if (dev == null) devices.put(d, dev = new JSONObject());
		for (Map.Entry<String, String> e : q.entrySet()) dev.put(e.getKey(), e.getValue());
		return ok();
	}

	private Set<Integer> favs(String d) {
		Set<Integer> s = favorites.get(d);
		if (s == null) favorites.put(d, s = new LinkedHashSet<>());
		return s;
	}

	private JSONObject updateLikes(String d, String channels) throws Exception {
		// Replaces the whole set: [{"id":3},{"id":7}] leaves exactly 3 and 7, and an empty
		// parameter clears all likes.
		JSONArray a = new JSONArray(channels.length() > 0 ? channels : "[]");
		Set<Integer> s = favs(d);
		s.clear();
		for (int i = 0; i < a.length(); i++) s.add(a.getJSONObject(i).getInt("id"));
		return ok();
	}

	private JSONObject getNews(String country, String lang) throws Exception {
		JSONArray a = new JSONArray();
		for (JSONObject n : news) {
			// Both fields must match exactly; a missing parameter matches only posts lacking that
			// field.
			if (n.optString("country").equals(country) && n.optString("lang").equals(lang)) a.put(n);
		}
		return ok().put("posts", a);
	}

	// Accounts

	private JSONObject mailCode(String d, String email, String action) throws Exception {
		// err 1 for a malformed address; err 2 when signing up with a known email or logging in
		// with an unknown one.
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return err(1);
		JSONObject u = userByEmail(email);
		if (action.equals("S") ? u != null : u == null) return err(2);
		String token = UUID.randomUUID().toString();
		// Zero-padded to four digits: 42 becomes 0042.
		String code = String.format("%04d", random.nextInt(10000));
		// Earlier tokens for the same email stay valid.
		tokens.put(token, new JSONObject().put("email", email).put("action", action).put("code", code).put("device", d));
		mail(email, code);
		return ok().put("token", token);
	}

	private void mail(String email, String code) {
		mails.put(email, code);
		System.out.println("MAIL to " + email + ": code " + code);
	}

	private JSONObject resendCode(String token) throws Exception {
		JSONObject t = tokens.get(token);
		// Resends the same code, not a new one.
		if (t == null) return err(1);
		mail(t.getString("email"), t.getString("code"));
		return ok();
	}

	private JSONObject validateEmail(String token, String code) throws Exception {
		JSONObject t = tokens.get(token);
		// A wrong code leaves the token usable; a right one, compared after trimming, consumes it.
		if (t == null || !t.getString("code").equals(code.trim())) return err(1);
		tokens.remove(token);
		String email = t.getString("email");
		JSONObject u = userByEmail(email);
		// A new email gets an account here, whichever action started it, with empty profile fields
		// and default avatar and colour.
		if (u == null) {
			String id = UUID.randomUUID().toString();
			u = new JSONObject().put("uuid", id).put("email", email).put("name", "").put("avatar", "0").put("color", "E45757")
					.put("gender", "").put("birthday", "0000-00-00").put("country", "").put("city", "").put("intro", "")
					.put("date_first", date(now())).put("status", "active").put("changes", new JSONArray());
			users.put(id, u);
		}
		u.put("date_last", date(now()));
		return ok().put("user", userJson(u));
	}

	private JSONObject relogin(String uuid) throws Exception {
		JSONObject u = users.get(uuid);
		// err 1 unknown, 2 deleted, 3 banned.
		if (u == null) return err(1);
		if (u.getString("status").equals("deleted")) return err(2);
		if (u.getString("status").equals("banned")) return err(3);
		u.put("date_last", date(now()));
		return ok().put("user", userJson(u));
	}

	private JSONObject deleteAccount(String uuid) throws Exception {
		// An unknown non-empty id still gets OK.
		if (uuid.length() == 0) return err(0);
		JSONObject u = users.get(uuid);
		if (u != null) {
			// The record stays, but loses its email and every follow link in both directions.
			u.put("status", "deleted").remove("email");
			follows.remove(uuid);
			for (Set<String> s : follows.values()) s.remove(uuid);
		}
		return ok();
	}

	/**
	 * Public profile fields; email, status and change times never go out through userJson.
	 */
	private static final String[] USER_KEYS = {"uuid", "name", "avatar", "color", "gender", "birthday", "country", "city", "intro"};

	private static JSONObject userJson(JSONObject u) throws Exception {
		JSONObject o = new JSONObject();
		for (String k : USER_KEYS) o.put(k, u.optString(k));
		return o;
	}

	private JSONObject updateProfile(Map<String, String> q) throws Exception {
		JSONObject u = activeUser(p(q, "user"));
		if (u == null) return err(0);
		String name = p(q, "name").trim();
		for (String f : forbidden) {
			if (name.toLowerCase().contains(f)) return err(1);
		}
		for (JSONObject o : users.values()) {
			// err 2 if another account that is not deleted already has this name, ignoring case.
			if (o != u && !o.getString("status").equals("deleted") && o.getString("name").equalsIgnoreCase(name)) return err(2);
		}
		JSONArray changes = u.getJSONArray("changes");
		// Setting the first name is free; later renames are logged, and a fourth within 24 hours
		// (86400000 ms) gets err 3. Old entries are ignored, never removed.
		if (u.getString("name").length() > 0 && !u.getString("name").equals(name)) {
			int n = 0;
			for (int i = 0; i < changes.length(); i++) {
				if (changes.getLong(i) > now() - 86400000L) n++;
			}
			if (n >= 3) return err(3);
			changes.put(now());
		}
		// Every field but uuid is overwritten, so one left out of the request becomes empty.
		for (String k : USER_KEYS) {
			if (!k.equals("uuid")) u.put(k, k.equals("name") ? name : p(q, k));
		}
		return ok();
	}

	// Profiles

	private int countFollowers(String uuid) {
		// Counts each set holding the id, including sets of banned users.
		int n = 0;
		for (Set<String> s : follows.values()) {
			if (s.contains(uuid)) n++;
		}
		return n;
	}

	private JSONObject profileJson(JSONObject u, String viewer) throws Exception {
		String uuid = u.getString("uuid");
		Set<String> f = follows.get(uuid);
		Set<String> vf = follows.get(viewer);
		// nb_follows counts every id in the own set, active or not; following tells whether the
		// viewer follows this user.
		return userJson(u).put("date_first", u.getString("date_first")).put("date_last", u.getString("date_last"))
				.put("nb_follows", f == null ? 0 : f.size()).put("nb_followers", countFollowers(uuid))
				.put("following", vf != null && vf.contains(uuid));
	}

	private JSONObject getProfile(String viewer, String profile) throws Exception {
		JSONObject u = activeUser(profile);
		return u == null ? err(1) : ok().put("user", profileJson(u, viewer));
	}

	private JSONObject follow(String user, String profile, boolean add) throws Exception {
		// err 1 when the actor is not active, the profile id is unknown or both are the same; the
		// target may be deleted or banned. Repeated follows or unfollows still return OK.
		if (activeUser(user) == null || users.get(profile) == null || user.equals(profile)) return err(1);
		Set<String> s = follows.get(user);
		if (s == null) follows.put(user, s = new LinkedHashSet<>());
		if (add) s.add(profile);
		else s.remove(profile);
		return ok();
	}

	/**
	 * The parameter hides the field, hence this.follows below. True lists whom profile follows,
	 * false lists its followers; only active users appear, in signup order.
	 */
	private JSONObject listFollows(String viewer, String profile, boolean follows) throws Exception {
		if (activeUser(profile) == null) return err(1);
		JSONArray a = new JSONArray();
		for (JSONObject u : users.values()) {
			String id = u.getString("uuid");
			Set<String> s = this.follows.get(follows ? profile : id);
			if (activeUser(id) != null && s != null && s.contains(follows ? id : profile)) a.put(profileJson(u, viewer));
		}
		return ok().put("users", a);
	}

	// Wall

	private List<JSONObject> wall(int ch) {
		// Created on first use, so reading or counting a channel also registers it.
		List<JSONObject> l = wall.get(ch);
		if (l == null) wall.put(ch, l = new ArrayList<>());
		return l;
	}

	private JSONObject wallGet(int ch, int id) throws Exception {
		List<JSONObject> l = wall(ch);
		JSONArray a = new JSONArray();
		// With id above 0 it returns the messages after that id: 5 messages and id 3 give ids 4
		// and 5, and an id past the end gives none. Otherwise the last 50.
		for (int i = id > 0 ? Math.min(id, l.size()) : Math.max(0, l.size() - 50); i < l.size(); i++) a.put(l.get(i));
		return ok().put("msg", a);
	}

	private JSONObject wallSend(String uuid, int ch, Map<String, String> q) throws Exception {
		JSONObject u = users.get(uuid);
		// Uses users.get, not activeUser: err 4 for unknown or deleted, err 1 for banned.
		if (u == null || u.getString("status").equals("deleted")) return err(4);
		if (u.getString("status").equals("banned")) return err(1);
		String text = p(q, "text");
		List<JSONObject> l = wall(ch);
		// err 2 if the text equals this user's latest message on this channel.
		for (int i = l.size() - 1; i >= 0; i--) {
			if (l.get(i).getString("uuid").equals(uuid)) {
				if (l.get(i).getString("text").equals(text)) return err(2);
				break;
			}
		}
		// Counts this user's messages of the last 60 seconds on all channels (times are in
		// seconds); with 10 already, the next gets err 3.
		int n = 0;
		for (List<JSONObject> w : wall.values()) {
			for (JSONObject m : w) {
				if (m.getString("uuid").equals(uuid) && m.getLong("time") > now() / 1000 - 60) n++;
			}
		}
		if (n >= 10) return err(3);
		// Name, avatar and colour come from the request, not the account.
		JSONObject m = new JSONObject().put("id", l.size() + 1).put("time", now() / 1000).put("uuid", uuid)
				.put("name", p(q, "name")).put("avatar", p(q, "avatar")).put("color", p(q, "color")).put("text", text).put("lang", p(q, "lang"));
		l.add(m);
		return ok().put("id", m.getInt("id")).put("time", m.getLong("time"));
	}

	private JSONObject report(String uuid, Map<String, String> q) throws Exception {
		// err 1 unless the reporter is active; reports are only stored.
		if (activeUser(uuid) == null) return err(1);
		reports.add(new JSONObject().put("reporter", uuid).put("ch", num(q, "ch")).put("id", num(q, "id"))
				.put("user", p(q, "user")).put("lang", p(q, "lang")).put("time", now() / 1000));
		return ok();
	}

	private JSONObject play(String d, int ch) throws Exception {
		Map<String, Long> m = plays.get(ch);
		if (m == null) plays.put(ch, m = new HashMap<>());
		// Only the latest time per device is kept, so a device counts once per channel.
		m.put(d, now());
		return ok();
	}

	/**
	 * For each configured channel, nb counts devices whose latest play was within 10 minutes
	 * (600000 ms) and nn is its wall message count.
	 */
	private JSONObject count() throws Exception {
		JSONArray channels = config.getJSONArray("channels");
		JSONArray a = new JSONArray();
		for (int i = 0; i < channels.length(); i++) {
			int id = channels.getJSONObject(i).getInt("id");
			int nb = 0;
			Map<String, Long> m = plays.get(id);
			if (m != null) {
				for (long t : m.values()) {
					if (t > now() - 600000L) nb++;
				}
			}
			a.put(new JSONObject().put("id", id).put("nb", nb).put("nn", wall(id).size()));
		}
		return ok().put("channels", a);
	}

	// Private messages

	private JSONObject post(String from, Map<String, String> q, int type, byte[] file) throws Exception {
		String to = p(q, "user");
		// Checked in order: inactive sender err 3, blacklisted err 4, inactive recipient, self or
		// media without file err 0, recipient blocks sender err 1, sender blocks recipient err 2.
		if (activeUser(from) == null) return err(3);
		if (blacklist.contains(from)) return err(4);
		if (activeUser(to) == null || to.equals(from) || (type > 1 && file == null)) return err(0);
		if (blocks.containsKey(to) && blocks.get(to).contains(from)) return err(1);
		if (blocks.containsKey(from) && blocks.get(from).contains(to)) return err(2);
		String text = p(q, "text");
		// Image (2) and sound (3) posts get a random 32-hex-digit name ending .jpg or .m4a as
		// text, fetched later through private/.
		if (type > 1) {
			text = UUID.randomUUID().toString().replace("-", "") + (type == 2 ? ".jpg" : ".m4a");
			files.put(text, file);
		}
		// The plain name fields describe the sender and the u fields the recipient, both as the
		// client sent them; ids are 1-based positions in privates.
		JSONObject m = new JSONObject().put("id", privates.size() + 1).put("time", now() / 1000).put("from", from).put("to", to)
				.put("type", type).put("text", text).put("width", num(q, "width")).put("height", num(q, "height"))
				.put("duration", num(q, "duration"))
				.put("name", p(q, "name")).put("avatar", p(q, "avatar")).put("color", p(q, "color"))
				.put("uname", p(q, "uname")).put("uavatar", p(q, "uavatar")).put("ucolor", p(q, "ucolor"));
		privates.add(m);
		JSONObject r = ok().put("id", m.getInt("id")).put("time", m.getLong("time"));
		// Media replies also carry the file name.
		return type > 1 ? r.put("text", text) : r;
	}

	private JSONObject read(String uuid, int id) throws Exception {
		int pointer = readPointers.containsKey(uuid) ? readPointers.get(uuid) : 0;
		JSONArray a = new JSONArray();
		int max = pointer;
		for (JSONObject m : privates) {
			boolean own = m.getString("from").equals(uuid);
			// Skips ids up to the given one and messages that uuid neither sent nor received.
			if (m.getInt("id") <= id || !(own || m.getString("to").equals(uuid))) continue;
			// uuid, name, avatar and colour always describe the other party: the recipient's u
			// fields for own messages, the sender's otherwise.
			JSONObject o = new JSONObject().put("id", m.getInt("id")).put("time", m.getLong("time"))
					.put("uuid", m.getString(own ? "to" : "from")).put("to", m.getString("to"))
					.put("name", m.getString(own ? "uname" : "name")).put("avatar", m.getString(own ? "uavatar" : "avatar"))
					.put("color", m.getString(own ? "ucolor" : "color")).put("type", m.getInt("type")).put("text", m.getString("text"));
			if (!own) o.put("from", m.getString("from"));
			if (m.getInt("type") == 2) o.put("width", m.getInt("width")).put("height", m.getInt("height"));
			if (m.getInt("type") == 3) o.put("duration", m.getInt("duration"));
			a.put(o);
			max = Math.max(max, m.getInt("id"));
		}
		// The pointer only grows, to the highest id returned, own messages included; the reply
		// carries the value from before. Pointer 4 with 5 received and 7 sent: read with id 0
		// returns both, answers read 4 and stores 7.
		readPointers.put(uuid, max);
		return ok().put("msg", a).put("read", pointer);
	}

	private JSONObject last(String uuid) throws Exception {
		int pointer = readPointers.containsKey(uuid) ? readPointers.get(uuid) : 0;
		int last = 0;
		int unread = 0;
		for (JSONObject m : privates) {
			// Only messages from others to uuid count.
			if (m.getString("to").equals(uuid) && !m.getString("from").equals(uuid)) {
				last = m.getInt("id");
				if (last > pointer) unread++;
			}
		}
		// last is the newest incoming id and read is last minus incoming ids above the pointer:
		// incoming 2, 5 and 8 with pointer 5 give last 8, read 7.
		return ok().put("last", last).put("read", last - unread);
	}

	private JSONObject block(String uuid, String user, boolean add) throws Exception {
		// err 1 if either id is empty; neither has to exist as a user.
		if (uuid.length() == 0 || user.length() == 0) return err(1);
		Set<String> s = blocks.get(uuid);
		if (s == null) blocks.put(uuid, s = new HashSet<>());
		if (add) s.add(user);
		else s.remove(user);
		return ok();
	}
}
