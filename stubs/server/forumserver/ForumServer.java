/*
 * Stand-in for the forum's web API, which can't be had here. It answers the paths the app calls,
 * on 127.0.0.1 (port 80, or the system property forum.port), whatever the host; stubs/hosts
 * points the app's host names here. State is kept in memory, seeded from forum-data.json beside
 * this file, and changed by the POSTs it gets.
 */
package forumserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForumServer implements HttpHandler {
	static final File DIR = new File("stubs/server");
	private static HttpServer server;

	final JSONObject db;
	/** Every request's path and query, newest last, for a look at what the app asked. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/** The file fields of the last multipart POST: field name to byte count. */
	public final Map<String, Integer> lastFiles = new HashMap<String, Integer>();
	/** While set, every request fails with status 500, as a server that is down. */
	public volatile boolean down;

	ForumServer() throws IOException, JSONException {
		db = new JSONObject(new String(Files.readAllBytes(new File(DIR, "forum-data.json").toPath()), "UTF-8"));
	}

	/**
	 * Starts the server once, or gives it fresh seeded state; a port already taken is taken to be
	 * this server, and reused.
	 */
	public static synchronized ForumServer start() throws Exception {
		ForumServer handler = new ForumServer();
		if (server != null) {
			server.removeContext("/");
		} else {
			try {
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("forum.port", 80)), 50);
			} catch (BindException e) {
				return null;
			}
			server.start();
		}
		server.createContext("/", handler);
		return handler;
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("forum stand-in listening on 127.0.0.1:" + Integer.getInteger("forum.port", 80));
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getRawQuery();
		requests.add(path + (query == null ? "" : "?" + query));
		byte[] body;
		String type = "application/json; charset=utf-8";
		int status = 200;
		try {
			if (down) {
				throw new IOException("down");
			}
			Map<String, String> q = parseQuery(query);
			if ("POST".equals(ex.getRequestMethod())) {
				q.putAll(parseBody(ex));
			}
			String name = path.substring(path.lastIndexOf('/') + 1);
			Object answer = answer(name, q);
			if (answer instanceof byte[]) {
				body = (byte[]) answer;
				type = "image/png";
			} else if (answer instanceof String) {
				body = ((String) answer).getBytes("UTF-8");
				type = "text/html; charset=utf-8";
			} else if (answer != null) {
				body = answer.toString().getBytes("UTF-8");
			} else {
				status = 404;
				body = "not found".getBytes("UTF-8");
			}
		} catch (Exception e) {
			status = 500;
			body = String.valueOf(e).getBytes("UTF-8");
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	Object answer(String name, Map<String, String> q) throws Exception {
		if (name.endsWith(".png") || name.endsWith(".jpg")) {
			return Files.readAllBytes(new File(DIR, "placeholder.png").toPath());
		}
		String uid = q.containsKey("o_user_id") ? q.get("o_user_id") : q.containsKey("uid") ? q.get("uid") : q.get("user_id");
		JSONObject user = find("users", "uid", uid);
		if (name.equals("quan_list_v5.php")) {
			return circles();
		} else if (name.startsWith("bbs_list") || name.equals("get_user_bid.php") || name.equals("same_day.php")
				|| name.equals("adr_search_list.php") || name.equals("adr_collect_list.php") || name.equals("brand_bbs_list.php")) {
			return postList(name, q, user);
		} else if (name.equals("adr_post_one_test.php") || name.equals("brand_post_one.php")) {
			return publish(q, user);
		} else if (name.equals("adr_reply_add_v2.php")) {
			return reply(q, user);
		} else if (name.equals("adr_msg_get.php")) {
			return messages(q, uid);
		} else if (name.equals("adr_msg_clear.php")) {
			for (int i = db.getJSONArray("notices").length() - 1; i >= 0; i--) {
				if ("1".equals(q.get("type")) && db.getJSONArray("notices").getJSONObject(i).getString("uid").equals(uid)) {
					db.getJSONArray("notices").remove(i);
				}
			}
			for (JSONObject letter : list("letters")) {
				if ("2".equals(q.get("type")) && letter.getString("uid").equals(uid)) {
					letter.put("read", true);
				}
			}
			return new JSONObject().put("ret", 1);
		} else if (name.equals("brand_quan_info.php")) {
			return brandInfo(q, user);
		} else if (name.equals("ad_count.php")) {
			JSONObject ad = null;
			for (JSONObject brand : list("brands")) {
				for (int i = 0; i < brand.getJSONArray("adr").length(); i++) {
					if (brand.getJSONArray("adr").getJSONObject(i).optString("id").equals(q.get("id"))) {
						ad = brand.getJSONArray("adr").getJSONObject(i);
					}
				}
			}
			if (ad != null) {
				ad.put("views", ad.optInt("views") + 1);
			}
			return new JSONObject().put("ret", ad == null ? 0 : 1);
		} else if (name.equals("brand_sign_log.php") || name.equals("brand_sign_act.php")) {
			return sign(name.equals("brand_sign_act.php"), q, user);
		} else if (name.equals("getUserInfo.php")) {
			return user == null ? new JSONObject() : new JSONObject().put("age_str", user.getString("age_str"));
		} else if (name.equals("pic_count.php")) {
			JSONObject data = new JSONObject(q.get("data"));
			JSONObject owner = find("users", "uid", data.getString("uid"));
			if (owner == null) {
				return new JSONObject().put("ret", "0");
			}
			JSONArray records = owner.has("take_pic") ? owner.getJSONArray("take_pic") : new JSONArray();
			for (int i = 0; i < data.getJSONArray("take_pic").length(); i++) {
				records.put(data.getJSONArray("take_pic").get(i));
			}
			owner.put("take_pic", records);
			return new JSONObject().put("ret", "1");
		} else if (name.equals("upload.php")) {
			if (user == null || lastFiles.isEmpty()) {
				return new JSONObject().put("data", new JSONObject().put("id", 0));
			}
			user.put("photos", user.optInt("photos") + lastFiles.size());
			return new JSONObject().put("data", new JSONObject().put("id", user.getInt("photos")));
		} else if (name.equals("rank_list.php")) {
			return rank();
		} else if (name.endsWith(".php")) {
			return "<html><head><meta charset=\"utf-8\"></head><body>" + name + "</body></html>";
		}
		return null;
	}

	JSONObject circles() throws JSONException {
		JSONArray data = new JSONArray();
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		for (JSONObject circle : list("circles")) {
			List<JSONObject> posts = posts(circle.getInt("id"));
			int todayNum = 0;
			for (JSONObject post : posts) {
				if (day(post.getLong("dated")).equals(today)) {
					todayNum++;
				}
			}
			data.put(new JSONObject().put("id", circle.getString("id")).put("name", circle.getString("name"))
					.put("new_post", posts.isEmpty() ? "" : posts.get(0).getString("title")).put("today_num", todayNum));
		}
		return new JSONObject().put("data", data);
	}

	JSONObject postList(String name, Map<String, String> q, JSONObject user) throws JSONException {
		List<JSONObject> posts = new ArrayList<JSONObject>();
		String birthday = q.get("birthday");
		if (name.equals("same_day.php")) {
			birthday = user == null ? "" : user.getString("birthday");
		}
		String qid = q.get("qid");
		// sorted by reply time, the rows page on that time, and it is the "dated" they give
		final String field = "lastdated".equals(q.get("order")) ? "lastdated" : "dated";
		for (JSONObject post : list("posts")) {
			JSONObject author = find("users", "uid", post.getString("uid"));
			boolean keep = qid == null || !qid.matches("\\d+") || post.getString("qid").equals(qid);
			if (birthday != null) {
				keep &= author.getString("birthday").equals(birthday);
			}
			if (name.equals("adr_search_list.php")) {
				keep &= post.getString("title").contains(q.containsKey("key") ? q.get("key") : "");
			}
			if (name.equals("adr_collect_list.php")) {
				keep &= user != null && user.getJSONArray("collect").toString().matches(".*\\b" + post.getInt("id") + "\\b.*");
			}
			if (q.containsKey("dated")) {
				keep &= post.optLong(field, post.getLong("dated")) < Long.parseLong(q.get("dated"));
			}
			if (q.containsKey("lastid")) {
				keep &= post.getInt("id") < Integer.parseInt(q.get("lastid"));
			}
			if (keep) {
				posts.add(post);
			}
		}
		final String order = name.equals("bbs_list_hot.php") ? "re_num"
				: name.equals("adr_collect_list.php") ? "id" : field;
		Collections.sort(posts, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return Long.compare(b.optLong(order, b.optLong("dated")), a.optLong(order, a.optLong("dated")));
			}
		});
		int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : 20;
		JSONArray data = new JSONArray();
		for (JSONObject post : posts.subList(0, Math.min(limit, posts.size()))) {
			data.put(view(post).put("dated", post.optLong(field, post.getLong("dated"))));
		}
		return new JSONObject().put("data", data);
	}

	JSONObject view(JSONObject post) throws JSONException {
		JSONObject author = find("users", "uid", post.getString("uid"));
		return new JSONObject(post.toString()).put("nickname", author.getString("nickname"))
				.put("avatar", "http://img.example/avatar/" + author.getString("uid") + ".png").put("age_str", author.getString("age_str"))
				.put("showdated", new SimpleDateFormat("MM-dd HH:mm").format(new Date(post.getLong("dated") * 1000)));
	}

	JSONObject publish(Map<String, String> q, JSONObject user) throws JSONException {
		if (user == null) {
			return new JSONObject().put("msg_id", 1);
		}
		for (JSONObject post : list("posts")) {
			if (post.getString("uid").equals(user.getString("uid")) && post.getString("title").equals(q.get("title"))) {
				return new JSONObject().put("msg_id", 2);
			}
		}
		int id = 0;
		for (JSONObject post : list("posts")) {
			id = Math.max(id, post.getInt("id"));
		}
		long now = System.currentTimeMillis() / 1000;
		JSONObject post = new JSONObject().put("id", id + 1).put("qid", Integer.parseInt(q.get("qid"))).put("uid", user.getString("uid"))
				.put("title", q.get("title")).put("content", q.get("content")).put("dated", now).put("lastdated", now).put("re_num", 0)
				.put("post_type", "0").put("gold_added", 0).put("key_word", new JSONArray()).put("pic", lastFiles.isEmpty() ? "0" : "1")
				.put("pics", lastFiles.size());
		JSONArray other = new JSONArray();
		for (JSONObject p : posts(post.getInt("qid"))) {
			if (other.length() < 5) {
				other.put(new JSONObject().put("id", p.getString("id")).put("title", p.getString("title"))
						.put("re_num", p.getString("re_num")).put("key_word", p.getJSONArray("key_word")));
			}
		}
		db.getJSONArray("posts").put(post);
		return new JSONObject().put("data", new JSONObject().put("id", id + 1)).put("other", other);
	}

	JSONObject reply(Map<String, String> q, JSONObject user) throws JSONException {
		JSONObject post = find("posts", "id", q.get("post_id"));
		if (post == null || user == null) {
			return new JSONObject().put("ret", "0");
		}
		long now = System.currentTimeMillis() / 1000;
		JSONArray replies = post.has("replies") ? post.getJSONArray("replies") : new JSONArray();
		JSONObject reply = new JSONObject().put("id", replies.length() + 1).put("uid", user.getString("uid")).put("content", q.get("content"))
				.put("to_reply_id", q.get("to_reply_id")).put("pic", lastFiles.size()).put("dated", now);
		post.put("replies", replies.put(reply)).put("re_num", post.getInt("re_num") + 1).put("lastdated", now);
		JSONObject notice = null;
		for (JSONObject n : list("notices")) {
			if (n.getString("uid").equals(post.getString("uid")) && n.getString("post_id").equals(post.getString("id"))) {
				notice = n;
			}
		}
		if (notice == null) {
			notice = new JSONObject().put("id", db.getJSONArray("notices").length() + 100).put("uid", post.getString("uid"))
					.put("post_id", post.getInt("id")).put("news_num", 0);
			db.getJSONArray("notices").put(notice);
		}
		notice.put("news_num", notice.getInt("news_num") + 1).put("dated", now);
		return new JSONObject().put("ret", "1").put("data", reply);
	}

	JSONObject messages(Map<String, String> q, String uid) throws JSONException {
		JSONArray postData = new JSONArray();
		JSONArray messData = new JSONArray();
		int postNum = 0;
		int messNum = 0;
		long before = q.containsKey("start_dated") ? Long.parseLong(q.get("start_dated")) : Long.MAX_VALUE;
		for (JSONObject n : newestFirst("notices")) {
			if (n.getString("uid").equals(uid)) {
				postNum++;
				if (n.getLong("dated") < before) {
					postData.put(new JSONObject().put("title", find("posts", "id", n.getString("post_id")).getString("title"))
							.put("news_num", n.getInt("news_num")).put("next_dated", n.getLong("dated"))
							.put("post_id", n.getString("post_id")).put("msg_id", n.getString("id")));
				}
			}
		}
		for (JSONObject letter : newestFirst("letters")) {
			if (letter.getString("uid").equals(uid)) {
				messNum += letter.getBoolean("read") ? 0 : 1;
				if (letter.getLong("dated") < before) {
					messData.put(new JSONObject().put("content", letter.getString("content"))
							.put("next_dated", letter.getLong("dated")).put("msg_id", letter.getString("id")));
				}
			}
		}
		JSONObject answer = new JSONObject().put("post_num", postNum).put("mess_num", messNum);
		if ("msg".equals(q.get("mtypes"))) {
			answer.put("post_data", postData);
		} else if ("letter".equals(q.get("mtypes"))) {
			answer.put("mess_data", messData);
		}
		return answer;
	}

	JSONObject brandInfo(Map<String, String> q, JSONObject user) throws JSONException {
		JSONObject brand = find("brands", "id", q.get("id"));
		if (brand == null) {
			return new JSONObject();
		}
		return new JSONObject().put("logo", brand.getString("logo")).put("coin", user == null ? "0" : user.getString("coin"))
				.put("acts", brand.getJSONArray("acts")).put("adr", brand.getJSONArray("adr"))
				.put("data", new JSONObject().put("name", brand.getString("name"))
						.put("post_num", String.valueOf(posts(brand.getInt("id")).size())).put("user_num", brand.getString("user_num")));
	}

	JSONObject sign(boolean act, Map<String, String> q, JSONObject user) throws JSONException {
		if (user == null || find("brands", "id", q.get("q_id")) == null) {
			return new JSONObject().put("ret", 0).put("sign_num", 0);
		}
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		int signs = 0;
		boolean signedToday = false;
		for (JSONObject s : list("signs")) {
			if (s.getString("uid").equals(user.getString("uid")) && s.getString("qid").equals(q.get("q_id"))) {
				signs++;
				signedToday |= s.getString("day").equals(today);
			}
		}
		if (!act) {
			return new JSONObject().put("ret", signedToday ? 2 : 1).put("sign_num", signs);
		}
		int coin = 0;
		if (!signedToday) {
			db.getJSONArray("signs").put(new JSONObject().put("uid", user.getString("uid")).put("qid", q.get("q_id")).put("day", today));
			signs++;
			coin = 5;
			user.put("coin", user.getInt("coin") + coin);
		}
		return new JSONObject().put("ret", signedToday ? 2 : 1).put("data", new JSONObject().put("sign_num", signs).put("coin", coin));
	}

	JSONObject rank() throws JSONException {
		List<JSONObject> users = list("users");
		final Map<String, Integer> count = new HashMap<String, Integer>();
		for (JSONObject post : list("posts")) {
			Integer n = count.get(post.getString("uid"));
			count.put(post.getString("uid"), n == null ? 1 : n + 1);
		}
		Collections.sort(users, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return count(b) - count(a);
			}

			int count(JSONObject u) {
				Integer n = count.get(u.optString("uid"));
				return n == null ? 0 : n;
			}
		});
		JSONArray data = new JSONArray();
		for (JSONObject u : users) {
			Integer n = count.get(u.getString("uid"));
			data.put(new JSONObject().put("user_id", u.getString("uid")).put("nickname", u.getString("nickname")).put("post_num", n == null ? 0 : n));
		}
		return new JSONObject().put("data", data);
	}

	/** The posts of a circle, newest first. */
	List<JSONObject> posts(int qid) throws JSONException {
		List<JSONObject> posts = new ArrayList<JSONObject>();
		for (JSONObject post : list("posts")) {
			if (post.getInt("qid") == qid) {
				posts.add(0, post);
			}
		}
		Collections.sort(posts, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return Long.compare(b.optLong("dated"), a.optLong("dated"));
			}
		});
		return posts;
	}

	/** A table's rows by "dated", newest first, as the app pages them. */
	List<JSONObject> newestFirst(String table) throws JSONException {
		List<JSONObject> rows = list(table);
		Collections.sort(rows, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return Long.compare(b.optLong("dated"), a.optLong("dated"));
			}
		});
		return rows;
	}

	List<JSONObject> list(String table) throws JSONException {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		JSONArray array = db.getJSONArray(table);
		for (int i = 0; i < array.length(); i++) {
			rows.add(array.getJSONObject(i));
		}
		return rows;
	}

	JSONObject find(String table, String key, String value) throws JSONException {
		for (JSONObject row : list(table)) {
			if (row.getString(key).equals(value)) {
				return row;
			}
		}
		return null;
	}

	static String day(long seconds) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(seconds * 1000));
	}

	static Map<String, String> parseQuery(String query) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				String[] kv = pair.split("=", 2);
				q.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}
		return q;
	}

	/** Form fields of a multipart or url-encoded body; file fields go to lastFiles. */
	Map<String, String> parseBody(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		for (int n; (n = in.read(chunk)) != -1;) {
			buf.write(chunk, 0, n);
		}
		String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		// ISO-8859-1 keeps one char per byte, so file parts keep their length
		String body = new String(buf.toByteArray(), "ISO-8859-1");
		lastFiles.clear();
		if (!contentType.contains("boundary=")) {
			return parseQuery(body);
		}
		Map<String, String> fields = new HashMap<String, String>();
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
		for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
			int split = part.indexOf("\r\n\r\n");
			int nameAt = part.indexOf("name=\"");
			if (split < 0 || nameAt < 0 || nameAt > split) {
				continue;
			}
			String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
			String value = part.substring(split + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
			if (part.substring(0, split).contains("filename=")) {
				lastFiles.put(name, value.length());
			} else {
				fields.put(name, new String(value.getBytes("ISO-8859-1"), "UTF-8"));
			}
		}
		return fields;
	}
}
