/*
 * A small in-memory stand-in for the lobby web server, for running and testing the client on this
 * machine. It answers exactly the requests the client makes (RaceClient, GameBrowserDialog),
 * with the page paths, parameter names and reply tags of unnamed.Messages, and keeps everything in
 * memory: accounts (read from stubs/lobby/accounts.txt, "login password" per line), sessions with
 * keys and expiry, the games table, lobby chat and private messages, lap records, events and
 * uploaded car images.
 *
 * Run from the repository root:  java -cp target/classes stubs/lobby/LobbyServer.java [port]
 * (-Dlobby.version=0.95 before -cp announces a newer version at login, for the client's notice)
 * From a test:  LobbyServer s = new LobbyServer(port); s.start(); ... s.stop();
 */
package lobby;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import unnamed.Messages;

public final class LobbyServer
{
	static final String VERSION = "0.944";            // the client's version; older ones get BAD_VERSION
	static final long SESSION_TTL = 150000L;          // the client polls every 60 s
	static final int CHAT_KEEP = 100, MAX_SPECTATORS = 50, MAX_BODY = 4 << 20;
	static final String[][] SMILEYS = { { ":)", "smile" }, { ":(", "sad" }, { ";)", "wink" }, { ":D", "grin" } };
	static final String SEP = Messages.CHECKSUM_SEPARATOR;

	static final class Session
	{
		String token, key, name, address;
		boolean registered, loggedIn;
		long lastSeen = System.currentTimeMillis(), gamesSeen;
		int status = 2, port = -1;
		List<String> inbox = new ArrayList<String>();
	}

	static final class Game
	{
		int id, dataPort, ctrlPort, controlMode, status = 2, players = 1;
		String host, name, track, lock, address;
	}

	static final class Lap
	{
		String login, date;
		int moves, penalties, score;
		long time;
	}

	static final class Event
	{
		int id, gameId;
		String host;
		Map<String, String> settings = new LinkedHashMap<String, String>(), grid = new LinkedHashMap<String, String>(),
				standings = new TreeMap<String, String>();
		List<String> log = new ArrayList<String>();
	}

	static final class Req
	{
		String path, remote, host, fileName;
		byte[] file;
		Map<String, String> p = new LinkedHashMap<String, String>();

		String get(String k) { String v = p.get(k); return v == null ? "" : v; }

		long num(String k, long def)
		{
			try { return Long.parseLong(get(k).trim()); } catch (NumberFormatException e) { return def; }
		}

		int num(String k, int def) { long v = num(k, (long)def); return v == (int)v ? (int)v : def; }
	}

	private final int port;
	/** The version announced at login (VERSION line); one above the client's makes it show its new-version notice. */
	public String latestVersion = System.getProperty("lobby.version", VERSION);
	private HttpServer server;
	private ExecutorService pool;
	private final Map<String, String> accounts = new LinkedHashMap<String, String>();
	private final Map<String, Session> sessions = new HashMap<String, Session>();     // by token (SM)
	private final Map<String, Game> games = new LinkedHashMap<String, Game>();        // by host login
	private final List<String[]> chat = new ArrayList<String[]>();                    // id, head, text
	private final List<String> tracks = new ArrayList<String>();
	private final Map<String, Map<String, Lap>> allTime = new HashMap<String, Map<String, Lap>>();
	private final Map<String, Map<String, Map<String, Lap>>> monthly = new HashMap<String, Map<String, Map<String, Lap>>>();
	private final Map<Integer, Event> events = new HashMap<Integer, Event>();
	private final Map<String, byte[]> images = new HashMap<String, byte[]>();          // imageName -> GIF
	private final Map<Integer, Map<String, String>> carImages = new HashMap<Integer, Map<String, String>>(); // game -> car -> image
	private final Map<String, byte[]> smileyImages = new HashMap<String, byte[]>();
	private int chatSeq, gameSeq, eventSeq, imageSeq, guestSeq;
	private long gamesVersion;

	// Paths as the client builds them from Messages, without the leading '/'.
	private final String srv = pathOf(Messages.SERVER_URL), base = pathOf(Messages.baseUrl),
			img = pathOf(Messages.imagePrefix) + Messages.imageSuffix, race = base + Messages.pathPrefix + "games/race",
			smiley = base + Messages.pathPrefix + "smileys/";

	public LobbyServer(int port)
	{
		this.port = port;
		try
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream("stubs/lobby/accounts.txt"), StandardCharsets.UTF_8));
			for (String line; (line = in.readLine()) != null; )
			{
				String[] f = line.trim().split("\\s+");
				if (f.length >= 2 && !f[0].startsWith("#"))
					accounts.put(f[0], f[1]);
			}
			in.close();
		}
		catch (IOException e)
		{
			System.err.println("lobby: no stubs/lobby/accounts.txt here, anonymous logins only");
		}
		String[] circuits = new File("Circuits").list();   // the client's tracks, when run from its folder
		if (circuits != null)
		{
			Arrays.sort(circuits);
			tracks.addAll(Arrays.asList(circuits));
		}
		for (String[] s : SMILEYS)
			smileyImages.put(s[1] + ".gif", face(s[1]));
	}

	public void start() throws IOException
	{
		// IPv4 wildcard, so the host addresses handed to joiners are always a.b.c.d (they are split on ':').
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[4]), port), 0);
		server.createContext("/", this::handle);
		pool = Executors.newCachedThreadPool();
		server.setExecutor(pool);
		server.start();
	}

	public void stop()
	{
		if (server != null)
			server.stop(0);
		if (pool != null)
			pool.shutdownNow();
	}

	public int getPort()
	{
		return server != null ? server.getAddress().getPort() : port;
	}

	public static void main(String[] args) throws IOException
	{
		int port = new URL(Messages.SERVER_URL).getPort();
		if (args.length > 0)
			port = Integer.parseInt(args[0]);
		LobbyServer lobby = new LobbyServer(port < 0 ? 8080 : port);
		lobby.start();
		System.out.println("lobby listening on port " + lobby.getPort() + " (" + lobby.accounts.size() + " accounts)");
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) throws IOException
	{
		try
		{
			Object reply;
			Req r = read(ex);
			synchronized (this)
			{
				reply = dispatch(r);
			}
			if (reply == null)
				send(ex, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8));
			else if (reply instanceof byte[])
				send(ex, 200, "image/gif", (byte[])reply);
			else if (reply instanceof String)
				send(ex, 200, "text/html; charset=UTF-8", ((String)reply).getBytes(StandardCharsets.UTF_8));
			else
			{
				StringBuilder b = new StringBuilder();
				for (Object line : (List<?>)reply)
					b.append(line).append('\n');
				send(ex, 200, "text/plain; charset=UTF-8", b.toString().getBytes(StandardCharsets.UTF_8));
			}
		}
		catch (Exception e)
		{
			send(ex, 500, "text/plain", ("error: " + e + "\n").getBytes(StandardCharsets.UTF_8));
		}
		finally
		{
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0)
		{
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	private static Req read(HttpExchange ex) throws IOException
	{
		Req r = new Req();
		r.path = ex.getRequestURI().getPath().replaceFirst("^/", "");
		r.remote = ex.getRemoteAddress().getAddress().getHostAddress();
		String host = ex.getRequestHeaders().getFirst("Host");
		r.host = host != null && host.matches("[A-Za-z0-9.:\\[\\]-]+") ? host : "localhost";
		String query = ex.getRequestURI().getRawQuery();
		if (query != null)
			for (String kv : query.split("&"))
			{
				int eq = kv.indexOf('=');
				r.p.put(decode(eq < 0 ? kv : kv.substring(0, eq)), eq < 0 ? "" : decode(kv.substring(eq + 1)));
			}
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		InputStream in = ex.getRequestBody();
		byte[] chunk = new byte[8192];
		for (int n; (n = in.read(chunk)) > 0; )
		{
			buf.write(chunk, 0, n);
			if (buf.size() > MAX_BODY)
				throw new IOException("request too large");
		}
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		Matcher m = Pattern.compile("(?i)multipart/form-data.*boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
		if (m.find())
			parseMultipart(buf.toByteArray(), m.group(1), r);
		return r;
	}

	private static String decode(String s)
	{
		try { return URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; }
	}

	/** The parts MultipartPoster writes: "--B" CRLF headers CRLF CRLF value CRLF ... "--B--". */
	private static void parseMultipart(byte[] body, String boundary, Req r)
	{
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0)
		{
			pos += delim.length;
			if (pos + 1 >= body.length || (body[pos] == '-' && body[pos + 1] == '-'))
				return;
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
			if (headEnd < 0)
				return;
			String head = new String(body, pos, headEnd - pos, StandardCharsets.UTF_8);
			int end = indexOf(body, next, headEnd + 4);
			if (end < 0)
				return;
			byte[] data = Arrays.copyOfRange(body, headEnd + 4, end);
			Matcher name = Pattern.compile("(?i)[;\\s]name=\"([^\"]*)\"").matcher(head);
			Matcher file = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(head);
			if (name.find())
			{
				if (file.find() && name.group(1).equals("fichier_img"))
				{
					r.fileName = file.group(1);
					r.file = data;
				}
				else
					r.p.put(name.group(1), new String(data, StandardCharsets.UTF_8));
			}
			pos = end + 2;
		}
	}

	private static int indexOf(byte[] a, byte[] b, int from)
	{
		outer:
		for (int i = from; i <= a.length - b.length; i++)
		{
			for (int j = 0; j < b.length; j++)
				if (a[i + j] != b[j])
					continue outer;
			return i;
		}
		return -1;
	}

	// ---------------------------------------------------------------- requests

	private Object dispatch(Req r)
	{
		purge();
		String q = r.path;
		if (q.equals(srv + Messages.LOGIN_PAGE))
			return r.p.containsKey(Messages.PARAM_HASH) ? loginCheck(r) : loginStart(r);
		if (q.equals(srv + Messages.ANONYMOUS_LOGIN_PAGE))
			return anonymousLogin(r);
		if (q.equals(srv + Messages.JOIN_GAME_PAGE))
			return join(r);
		if (q.equals(srv + Messages.RESULTS_PAGE) || q.equals(srv + Messages.RESULTS_ALT_PAGE))
			return results(r, q.equals(srv + Messages.RESULTS_ALT_PAGE));
		if (q.equals(base + Messages.chatPage))
			return chatPage(r);
		if (q.equals(base + Messages.playersPage))
			return playersPage();
		if (q.equals(base + Messages.gamesPage))
			return gamesPage();
		if (q.equals(base + Messages.serversPage))
		{
			List<String> out = new ArrayList<String>();
			for (int i = 0; i < tracks.size(); i++)
				out.add(tracks.get(i) + "\t" + (i + 1));
			return out;
		}
		if (q.equals(base + Messages.recordsPage))
			return recordsPage(r);
		if (q.equals(base + Messages.smileysPage))
		{
			List<String> out = new ArrayList<String>();
			for (String[] s : SMILEYS)
				out.add(s[0] + "\t" + smileyTag(s[1], r.host));
			return out;
		}
		if (q.startsWith(img))
			return images.get(q.substring(img.length()));
		if (q.startsWith(race))
			return raceImage(q.substring(race.length()));
		if (q.startsWith(smiley))
			return smileyImages.get(q.substring(smiley.length()));
		if (q.equals(srv) || q.equals(srv + Messages.FAQ_PAGE) || q.equals(srv + Messages.RULES_PAGE))
			return home();

		// The rest answer with the lines the client's InternetUpdateThread reads (G), except create and lap.
		boolean anonymous = q.equals(srv + Messages.ANONYMOUS_STATUS_PAGE) || q.equals(srv + Messages.ANONYMOUS_MESSAGE_PAGE)
				|| q.equals(srv + Messages.ANONYMOUS_LOGOUT_PAGE);
		String[] authPages = { Messages.STATUS_PAGE, Messages.GAME_INFO_PAGE, Messages.CREATE_GAME_PAGE, Messages.CANCEL_GAME_PAGE,
				Messages.LOGOUT_PAGE, Messages.MESSAGE_PAGE, Messages.LAP_PAGE, Messages.GRID_PAGE, Messages.EVENT_PAGE,
				Messages.STANDINGS_PAGE, Messages.CAR_IMAGE_PAGE };
		if (!anonymous && !Arrays.asList(authPages).contains(q.startsWith(srv) ? q.substring(srv.length()) : ""))
			return null;
		Session s = anonymous ? anonymousSession(r) : auth(r);
		if (s == null)
			return Collections.singletonList("ERROR: unknown session or bad hash");
		s.lastSeen = System.currentTimeMillis();
		s.status = r.num(Messages.PARAM_STATUS, s.status);
		String page = q.substring(srv.length());
		List<String> out = new ArrayList<String>();
		if (page.equals(Messages.STATUS_PAGE) || page.equals(Messages.ANONYMOUS_STATUS_PAGE))
			s.port = r.num(Messages.PARAM_PORT, -1);
		else if (page.equals(Messages.GAME_INFO_PAGE))
			out.add(Messages.REPLY_PORT + ":" + gameInfo(s, r));
		else if (page.equals(Messages.CREATE_GAME_PAGE))
		{
			Game g = newGame(s, r);
			return Arrays.asList(Messages.REPLY_GAME_PORT + ":" + g.id, Messages.REPLY_GAME_NAME + ":" + g.name, Messages.REPLY_GAME_CREATED);
		}
		else if (page.equals(Messages.CANCEL_GAME_PAGE))
		{
			dropGame(s.name);
			s.port = -1;
		}
		else if (page.equals(Messages.LOGOUT_PAGE) || page.equals(Messages.ANONYMOUS_LOGOUT_PAGE))
		{
			sessions.remove(s.token);
			dropGame(s.registered ? s.name : null);
			return Collections.singletonList(Messages.REPLY_OK);
		}
		else if (page.equals(Messages.MESSAGE_PAGE) || page.equals(Messages.ANONYMOUS_MESSAGE_PAGE))
			message(s, r.get(Messages.PARAM_TEXT));
		else if (page.equals(Messages.LAP_PAGE))
			return lap(s, r);
		else if (page.equals(Messages.GRID_PAGE))
			grid(s, r, out);
		else if (page.equals(Messages.EVENT_PAGE) || page.equals(Messages.STANDINGS_PAGE))
			eventOrStandings(s, r, out, page.equals(Messages.EVENT_PAGE));
		else if (page.equals(Messages.CAR_IMAGE_PAGE))
			carImage(s, r, out);
		// Common G lines: a ping, queued private messages, and a hint to reload the games list.
		out.add(Messages.REPLY_PING + ":" + (int)(System.currentTimeMillis() / 1000L));
		out.addAll(s.inbox);
		s.inbox.clear();
		if (s.gamesSeen != gamesVersion)
		{
			out.add(Messages.REPLY_GAMES_CHANGED);
			s.gamesSeen = gamesVersion;
		}
		return out;
	}

	private List<String> loginStart(Req r)
	{
		String login = r.get(Messages.PARAM_LOGIN);
		if (!versionOk(r))
			return Collections.singletonList(Messages.REPLY_BAD_VERSION);
		if (!accounts.containsKey(login))
			return Collections.singletonList(Messages.REPLY_BAD_LOGIN);
		Session live = loggedIn(login);
		if (live != null)
			return Collections.singletonList(live.address.equals(r.remote) ? Messages.REPLY_ALREADY_CONNECTED : Messages.REPLY_IP_CONFLICT);
		Session s = newSession(login, true, r.remote);
		return Arrays.asList(Messages.REPLY_SESSION_KEY + ":" + s.key, Messages.REPLY_SERVER_MESSAGE + ":" + s.token, Messages.REPLY_OK);
	}

	private List<String> loginCheck(Req r)
	{
		String login = r.get(Messages.PARAM_LOGIN);
		if (!versionOk(r))
			return Collections.singletonList(Messages.REPLY_BAD_VERSION);
		Session s = sessions.get(r.get(Messages.PARAM_SERVER_MESSAGE));
		if (s == null || s.loggedIn || !s.registered || !s.name.equals(login))
			return Collections.singletonList(Messages.REPLY_ACCOUNT_CHECK);   // no challenge pending (expired?)
		if (!s.address.equals(r.remote))
			return Collections.singletonList(Messages.REPLY_IP_CONFLICT);
		if (!md5(accounts.get(login) + ":" + s.key).equalsIgnoreCase(r.get(Messages.PARAM_HASH)))
		{
			sessions.remove(s.token);
			return Collections.singletonList(Messages.REPLY_BAD_LOGIN);
		}
		Session live = loggedIn(login);
		if (live != null)
			return Collections.singletonList(live.address.equals(r.remote) ? Messages.REPLY_ALREADY_CONNECTED : Messages.REPLY_DIFFERENT_IP);
		s.loggedIn = true;
		s.lastSeen = System.currentTimeMillis();
		return Arrays.asList(Messages.REPLY_SESSION_KEY + ":" + s.key, Messages.REPLY_VERSION + ":" + latestVersion,
				Messages.REPLY_SERVER_MESSAGE + ":" + s.token, Messages.REPLY_LOGGED_IN);
	}

	private List<String> anonymousLogin(Req r)
	{
		if (!versionOk(r))
			return Collections.singletonList(Messages.REPLY_BAD_VERSION);
		int spectators = 0;
		for (Session s : sessions.values())
			if (!s.registered)
				spectators++;
		if (spectators >= MAX_SPECTATORS)
			return Collections.singletonList(Messages.REPLY_TOO_MANY_SPECTATORS);
		String name;
		do
			name = "Guest" + (++guestSeq);
		while (accounts.containsKey(name) || byName(name) != null);
		Session s = newSession(name, false, r.remote);
		s.loggedIn = true;
		return Arrays.asList(Messages.REPLY_SESSION_KEY + ":" + s.key, Messages.REPLY_ANONYMOUS_NAME + ":" + name,
				Messages.REPLY_SERVER_MESSAGE + ":" + s.token, Messages.REPLY_OK);
	}

	private Session newSession(String name, boolean registered, String address)
	{
		Session s = new Session();
		s.token = randomHex();
		s.key = randomHex();
		s.name = name;
		s.registered = registered;
		s.address = address;
		s.gamesSeen = gamesVersion;
		sessions.put(s.token, s);
		return s;
	}

	private static boolean versionOk(Req r)
	{
		try { return Double.parseDouble(r.get("ver")) >= Double.parseDouble(VERSION); } catch (NumberFormatException e) { return false; }
	}

	/** AUTH: the logged-in session of PARAM_LOGIN, if PARAM_HASH is md5(password + ":" + its key). */
	private Session auth(Req r)
	{
		String login = r.get(Messages.PARAM_LOGIN);
		Session s = loggedIn(login);
		return s != null && md5(accounts.get(login) + ":" + s.key).equalsIgnoreCase(r.get(Messages.PARAM_HASH)) ? s : null;
	}

	private Session anonymousSession(Req r)
	{
		Session s = sessions.get(r.get(Messages.PARAM_SERVER_MESSAGE));
		return s != null && s.loggedIn && !s.registered ? s : null;
	}

	private Session loggedIn(String login)
	{
		for (Session s : sessions.values())
			if (s.registered && s.loggedIn && s.name.equals(login))
				return s;
		return null;
	}

	private Session byName(String name)
	{
		for (Session s : sessions.values())
			if (s.loggedIn && s.name.equalsIgnoreCase(name))
				return s;
		return null;
	}

	private void purge()
	{
		long now = System.currentTimeMillis();
		for (Iterator<Session> it = sessions.values().iterator(); it.hasNext(); )
		{
			Session s = it.next();
			if (now - s.lastSeen > SESSION_TTL)
			{
				it.remove();
				dropGame(s.registered && s.loggedIn ? s.name : null);
			}
		}
	}

	// ---------------------------------------------------------------- games

	private Game newGame(Session s, Req r)
	{
		dropGame(s.name);
		Game g = new Game();
		g.id = ++gameSeq;
		g.host = s.name;
		g.name = clean(r.get(Messages.PARAM_GAME_NAME)).replace(':', ' ').replaceAll(" +", " ").trim();
		if (g.name.length() == 0)
			g.name = s.name;
		g.lock = r.get(Messages.PARAM_LOCK_MODE);
		g.address = r.remote;
		update(g, r);
		games.put(s.name, g);
		s.port = g.id;
		gamesVersion++;
		return g;
	}

	/** The host's periodic game info; a host whose game is gone (expired) gets it listed again. */
	private int gameInfo(Session s, Req r)
	{
		Game g = games.get(s.name);
		if (g == null)
			g = newGame(s, r);
		g.players = r.num(Messages.PARAM_PLAYER_COUNT, g.players);
		g.status = r.num(Messages.PARAM_STATUS, g.status);
		update(g, r);
		gamesVersion++;
		return s.port = g.id;
	}

	private static void update(Game g, Req r)
	{
		String track = clean(r.get(Messages.PARAM_TRACK));
		g.track = track.length() > 0 ? track : "-";
		g.ctrlPort = r.num(Messages.PARAM_OBSTACLE_MAIN, 2040);
		g.dataPort = r.num(Messages.PARAM_OBSTACLE_SUB, 2041);
		g.controlMode = r.num(Messages.PARAM_CONTROL_MODE, 1);
	}

	private void dropGame(String host)
	{
		if (host != null && games.remove(host) != null)
			gamesVersion++;
	}

	private List<String> join(Req r)
	{
		Game g = games.get(r.get(Messages.PARAM_JOIN_NAME));
		if (g == null)
			return Collections.singletonList("ERROR: no such game");
		return Collections.singletonList(Messages.REPLY_GAME_INFO + ":" + g.address + ":" + g.dataPort + ":" + g.ctrlPort + ":" + g.id);
	}

	private List<String> gamesPage()
	{
		List<String> out = new ArrayList<String>();
		for (Game g : games.values())
			out.add(g.host + "\t" + g.name + "\t" + g.track + "\t" + g.players + "\t" + g.status + "\t" + (g.controlMode == 2 ? 2 : 1) + "\t-");
		return out;
	}

	private List<String> playersPage()
	{
		Map<String, Integer> sorted = new TreeMap<String, Integer>(String.CASE_INSENSITIVE_ORDER);
		for (Session s : sessions.values())
			if (s.loggedIn)
				sorted.put(s.name, s.status >= 2 && s.status <= 7 ? s.status : s.port > 0 ? 3 : 2);
		List<String> out = new ArrayList<String>();
		for (Map.Entry<String, Integer> e : sorted.entrySet())
			out.add(e.getKey() + "\t" + e.getValue());
		return out;
	}

	// ---------------------------------------------------------------- chat

	private void message(Session s, String text)
	{
		text = clean(text);
		if (text.startsWith("/msg "))
		{
			String[] f = text.substring(5).trim().split(" ", 2);
			Session to = byName(f[0]);
			if (f.length < 2 || f[1].trim().length() == 0)
				return;
			if (to == null)
				s.inbox.add(Messages.REPLY_PRIVATE_MESSAGE + "\tlobby\t" + f[0] + " is not connected");
			else
				to.inbox.add(Messages.REPLY_PRIVATE_MESSAGE + "\t" + s.name + "\t" + f[1].trim());
		}
		else if (text.length() > 0)
		{
			LocalTime t = LocalTime.now();
			chat.add(new String[] { "" + (++chatSeq), String.format("[%02d:%02d] %s: ", t.getHour(), t.getMinute(), s.name), text });
			if (chat.size() > CHAT_KEEP)
				chat.remove(0);
		}
	}

	/** Lines after lastid, smiley codes turned into the tags of the smileys page, then "LastID:n". */
	private List<String> chatPage(Req r)
	{
		int last = r.num(Messages.lastIdParam, 0);
		if (last > chatSeq)
			last = 0;   // the client's id is from before a restart
		List<String> out = new ArrayList<String>();
		for (String[] line : chat)
			if (Integer.parseInt(line[0]) > last)
			{
				StringBuilder b = new StringBuilder(line[1]);
				scan:
				for (int i = 0; i < line[2].length(); i++)
				{
					for (String[] sm : SMILEYS)
						if (line[2].startsWith(sm[0], i))
						{
							b.append(smileyTag(sm[1], r.host));
							i += sm[0].length() - 1;
							continue scan;
						}
					b.append(line[2].charAt(i));
				}
				out.add(b.toString());
			}
		out.add("LastID:" + chatSeq);
		return out;
	}

	private String smileyTag(String name, String host)
	{
		return "<IMG SRC='http://" + host + "/" + smiley + name + ".gif' width=15 height=15>";
	}

	/** One line of user text: no tabs or line breaks, and no "<IMG" that the client would take for a tag. */
	private static String clean(String s)
	{
		return s.replaceAll("[\\t\\r\\n]", " ").replace("<IMG", "< IMG").trim();
	}

	// ---------------------------------------------------------------- records

	private Map<String, Lap> table(String track, boolean month)
	{
		Map<String, Map<String, Lap>> byTrack = allTime;
		if (month)
		{
			String now = YearMonth.now().toString();
			if (!monthly.containsKey(now))
				monthly.put(now, new HashMap<String, Map<String, Lap>>());
			byTrack = monthly.get(now);
		}
		if (!byTrack.containsKey(track))
			byTrack.put(track, new HashMap<String, Lap>());
		return byTrack.get(track);
	}

	private static boolean better(Lap a, Lap b)
	{
		return b == null || a.score < b.score || (a.score == b.score && a.time < b.time);
	}

	private static Lap best(Map<String, Lap> laps)
	{
		Lap best = null;
		for (Lap l : laps.values())
			if (better(l, best))
				best = l;
		return best;
	}

	private List<String> lap(Session s, Req r)
	{
		List<String> out = new ArrayList<String>();
		out.add(Messages.REPLY_SESSION_KEY + ":" + s.key);
		String track = r.get(Messages.PARAM_TRACK);
		String sum = md5(r.get(Messages.PARAM_BEST_LAP_TIME) + SEP + r.get(Messages.PARAM_POSITION) + SEP + s.name + SEP
				+ r.get(Messages.PARAM_FEWEST_LAPS) + SEP + r.get(Messages.PARAM_EXTRA_TIME) + SEP + s.key + SEP + track);
		Lap lap = new Lap();
		lap.login = s.name;
		lap.date = LocalDate.now().toString();
		lap.moves = r.num(Messages.PARAM_FEWEST_LAPS, -1);
		lap.penalties = r.num(Messages.PARAM_EXTRA_TIME, -1);
		lap.score = r.num(Messages.PARAM_POSITION, -1);
		lap.time = r.num(Messages.PARAM_BEST_LAP_TIME, -1L);
		if (!sum.equalsIgnoreCase(r.get(Messages.PARAM_CHECKSUM)) || track.length() == 0 || lap.moves < 0 || lap.moves >= 1000
				|| lap.penalties < 0 || lap.score < 0 || lap.time < 0 || lap.time > Integer.MAX_VALUE)
		{
			out.add("ERROR: lap refused");
			return out;
		}
		if (!tracks.contains(track))
			tracks.add(track);
		Map<String, Lap> all = table(track, false), month = table(track, true);
		boolean recordAll = better(lap, best(all)), recordMonth = better(lap, best(month));
		if (better(lap, all.get(s.name)))
			all.put(s.name, lap);
		if (better(lap, month.get(s.name)))
			month.put(s.name, lap);
		if (recordAll)
			out.add(Messages.REPLY_NEW_RECORD);
		else if (recordMonth)
			out.add(Messages.REPLY_LAP_ACCEPTED);
		return out;
	}

	/** RESULT lines for the drivers ("p_m" or "pm" = name) that have a lap on the track. */
	private List<String> results(Req r, boolean month)
	{
		Map<String, Lap> laps = table(r.get(Messages.PARAM_TRACK), month);
		List<String> out = new ArrayList<String>();
		for (Map.Entry<String, String> e : r.p.entrySet())
		{
			String k = e.getKey();
			Lap l = laps.get(e.getValue());
			if (l == null || k.equals(Messages.PARAM_TRACK) || !k.startsWith("p"))
				continue;
			try
			{
				int m = Integer.parseInt(k.substring(k.startsWith("p_") ? 2 : 1));
				out.add(Messages.REPLY_RESULT + ":" + m + ":" + l.moves + ":" + l.time + ":" + l.penalties + ":" + l.score);
			}
			catch (NumberFormatException ex)
			{
			}
		}
		return out;
	}

	private List<String> recordsPage(Req r)
	{
		int code = r.num(Messages.serverParam, 0);
		List<String> out = new ArrayList<String>();
		if (code < 1 || code > tracks.size())
			return out;
		List<Lap> laps = new ArrayList<Lap>(table(tracks.get(code - 1), !"1".equals(r.get(Messages.periodParam))).values());
		for (int i = 0; i < laps.size(); i++)   // few rows: a selection sort by score, then time
			for (int j = i + 1; j < laps.size(); j++)
				if (better(laps.get(j), laps.get(i)))
					Collections.swap(laps, i, j);
		for (int i = 0; i < laps.size(); i++)
		{
			Lap l = laps.get(i);
			out.add((i + 1) + "\t" + l.login + "\t" + l.score + "\t"
					+ String.format("%d:%02d:%03d", l.time / 60000, l.time / 1000 % 60, l.time % 1000) + "\t" + l.moves + "\t"
					+ l.penalties + "\t" + l.date);
		}
		return out;
	}

	// ---------------------------------------------------------------- events and car images

	private void grid(Session s, Req r, List<String> out)
	{
		String sum = md5("&" + Messages.PARAM_TRACK + "=" + r.get(Messages.PARAM_TRACK) + "&" + Messages.PARAM_LAPS + "="
				+ r.get(Messages.PARAM_LAPS) + "&" + Messages.PARAM_CAR_COUNT + "=" + r.get(Messages.PARAM_CAR_COUNT) + "&"
				+ Messages.PARAM_RACE_MODE + "=" + r.get(Messages.PARAM_RACE_MODE) + "&" + Messages.PARAM_LOCK_MODE + "="
				+ r.get(Messages.PARAM_LOCK_MODE));
		if (!sum.equalsIgnoreCase(r.get(Messages.PARAM_CHECKSUM)))
		{
			out.add("ERROR: bad checksum");
			return;
		}
		Event e = new Event();
		e.id = ++eventSeq;
		e.host = s.name;
		Game g = games.get(s.name);
		e.gameId = g != null ? g.id : s.port;
		for (Map.Entry<String, String> p : r.p.entrySet())
			if (p.getKey().startsWith("_p"))
				e.grid.put(p.getKey(), p.getValue());
			else if (!p.getKey().equals(Messages.PARAM_LOGIN) && !p.getKey().equals(Messages.PARAM_HASH)
					&& !p.getKey().equals(Messages.PARAM_CHECKSUM) && !p.getKey().equals(Messages.PARAM_SERVER_MESSAGE))
				e.settings.put(p.getKey(), p.getValue());
		events.put(e.id, e);
		out.add(Messages.REPLY_EVENT_ID + ":" + e.id);
	}

	private void eventOrStandings(Session s, Req r, List<String> out, boolean isEvent)
	{
		String id = r.get(Messages.PARAM_EVENT_ID);
		String expected = isEvent ? "&" + Messages.PARAM_EVENT_ID + "=" + id
				: "&" + Messages.PARAM_CAR_COUNT + "=" + r.get(Messages.PARAM_CAR_COUNT) + "&" + Messages.PARAM_TRACK_ID + "="
						+ r.get(Messages.PARAM_TRACK_ID) + "&" + Messages.PARAM_EVENT_ID + "=" + id;
		Event e = events.get(r.num(Messages.PARAM_EVENT_ID, -1));
		if (e == null || !e.host.equals(s.name) || !md5(expected).equalsIgnoreCase(r.get(Messages.PARAM_CHECKSUM)))
		{
			out.add("ERROR: unknown event or bad checksum");
			return;
		}
		if (isEvent)
		{
			e.log.add(r.get(Messages.PARAM_EVENT_DATA));
			return;
		}
		e.settings.put(Messages.PARAM_TRACK_ID, r.get(Messages.PARAM_TRACK_ID));
		e.standings.clear();
		for (Map.Entry<String, String> p : r.p.entrySet())
			if (p.getKey().startsWith("_p"))
				e.standings.put(p.getKey(), p.getValue());
	}

	private void carImage(Session s, Req r, List<String> out)
	{
		String car = r.fileName == null ? "" : r.fileName.replaceAll(".*[/\\\\]", "").replaceAll("(?i)\\.gif$", "").replaceAll("[:\\t]", "");
		if (r.file == null || r.file.length < 6 || !new String(r.file, 0, 4, StandardCharsets.ISO_8859_1).equals("GIF8") || car.length() == 0)
		{
			out.add("ERROR: not a GIF car image");
			return;
		}
		int gameId = r.num(Messages.PARAM_PORT, s.port);
		if (!carImages.containsKey(gameId))
			carImages.put(gameId, new HashMap<String, String>());
		Map<String, String> cars = carImages.get(gameId);
		String name = cars.get(car);
		if (name == null || !Arrays.equals(images.get(name), r.file))
		{
			name = "car" + (++imageSeq) + ".gif";
			images.put(name, r.file);
			cars.put(car, name);
		}
		out.add(Messages.REPLY_CAR_IMAGE + ":" + car + ":" + name);
	}

	/** "<eventId><car>.gif": the car image uploaded for the game the event was run in. */
	private byte[] raceImage(String rest)
	{
		if (!rest.endsWith(".gif"))
			return null;
		rest = rest.substring(0, rest.length() - 4);
		int digits = rest.startsWith("-") ? 1 : 0;
		while (digits < rest.length() && Character.isDigit(rest.charAt(digits)))
			digits++;
		for (int k = digits; k > 0; k--)   // a car name may itself start with digits
			try
			{
				Event e = events.get(Integer.parseInt(rest.substring(0, k)));
				Map<String, String> cars = e == null ? null : carImages.get(e.gameId);
				if (cars != null && cars.containsKey(rest.substring(k)))
					return images.get(cars.get(rest.substring(k)));
			}
			catch (NumberFormatException ex)
			{
			}
		return null;
	}

	// ---------------------------------------------------------------- helpers

	private String home()
	{
		StringBuilder b = new StringBuilder("<html><body><h1>Lobby (local stand-in)</h1><p>Players:");
		for (String line : playersPage())
			b.append(' ').append(line.split("\t")[0].replace("&", "&amp;").replace("<", "&lt;"));
		b.append("</p><p>Games: ").append(games.size()).append("</p></body></html>");
		return b.toString();
	}

	private static String pathOf(String url)
	{
		try { return new URL(url).getPath().replaceFirst("^/", ""); } catch (IOException e) { return ""; }
	}

	static String md5(String text)
	{
		try
		{
			StringBuilder b = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
				b.append(String.format("%02x", x & 0xff));
			return b.toString();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static final java.security.SecureRandom RANDOM = new java.security.SecureRandom();

	private static String randomHex()
	{
		return Long.toHexString(RANDOM.nextLong() | Long.MIN_VALUE);
	}

	/** A 15x15 smiley drawn at start-up. */
	private static byte[] face(String kind)
	{
		BufferedImage im = new BufferedImage(15, 15, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = im.createGraphics();
		g.setColor(Color.YELLOW);
		g.fillOval(0, 0, 14, 14);
		g.setColor(Color.BLACK);
		g.drawOval(0, 0, 14, 14);
		g.fillRect(4, 4, 2, 2);
		if (kind.equals("wink"))
			g.drawLine(9, 5, 11, 5);
		else
			g.fillRect(9, 4, 2, 2);
		if (kind.equals("sad"))
			g.drawArc(4, 9, 7, 5, 0, 180);
		else if (kind.equals("grin"))
			g.fillArc(3, 5, 9, 7, 180, 180);
		else
			g.drawArc(4, 5, 7, 6, 180, 180);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			ImageIO.write(im, "gif", out);
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}
}
