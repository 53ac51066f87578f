/*
 * Keeps one static table of interface texts, loaded lazily. The first getString call reads the
 * default language unless setLanguage has already loaded one, and every later call looks keys up
 * in that table. setLanguage and getString are both synchronized on the class, so a lookup waits
 * while a file is being read. getLanguages lists the languages found in the folder, and most of
 * the remaining constants are fixed page, parameter and reply names.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Arrays;
import java.util.Properties;

/*
 * The texts of the user interface and the names the lobby web server answers to.
 *
 * The texts of a language are the file Languages/<language>.properties (UTF-8), read from the working
 * directory; a key with no text comes back as itself. The server is at the address of the system
 * property "lobby.url", by default this machine.
 */
public final class Messages
{
	/**
	 * The path is relative to the working directory. A language name becomes a file path, for
	 * example "English" gives Languages/English.properties.
	 */
	private static final String LANGUAGE_FOLDER = "Languages";
	private static final String LANGUAGE_SUFFIX = ".properties";
	/**
	 * Null means no language has been loaded yet, and getString treats that as the signal to load
	 * one.
	 */
	private static Properties texts = null;
	/**
	 * Used by the lazy load in getString and as the sole entry getLanguages returns when the
	 * folder cannot be listed.
	 */
	private static String language = "Francais";

	/**
	 * Read once when the class is initialized, so setting the system property after that has no
	 * effect.
	 */
	public static final String SERVER_URL = System.getProperty("lobby.url", "http://localhost:8080/");
	/**
	 * baseUrl and imagePrefix hold the same value as SERVER_URL.
	 */
	public static final String baseUrl = SERVER_URL;
	public static final String pathPrefix = "files/";
	public static final String imagePrefix = SERVER_URL;
	public static final String imageSuffix = "files/cars/";
	public static final String CHECKSUM_SEPARATOR = "|";

	public static final String LOGIN_PAGE = "login";
	public static final String ANONYMOUS_LOGIN_PAGE = "anonymous_login";
	public static final String STATUS_PAGE = "status";
	public static final String ANONYMOUS_STATUS_PAGE = "anonymous_status";
	public static final String GAME_INFO_PAGE = "game_info";
	public static final String CREATE_GAME_PAGE = "create_game";
	public static final String JOIN_GAME_PAGE = "join_game";
	public static final String CANCEL_GAME_PAGE = "cancel_game";
	public static final String LOGOUT_PAGE = "logout";
	public static final String ANONYMOUS_LOGOUT_PAGE = "anonymous_logout";
	public static final String MESSAGE_PAGE = "message";
	public static final String ANONYMOUS_MESSAGE_PAGE = "anonymous_message";
	public static final String LAP_PAGE = "lap";
	public static final String RESULTS_PAGE = "results";
	public static final String RESULTS_ALT_PAGE = "results_month";
	public static final String GRID_PAGE = "grid";
	public static final String EVENT_PAGE = "event";
	public static final String STANDINGS_PAGE = "standings";
	public static final String CAR_IMAGE_PAGE = "car_image";
	public static final String FAQ_PAGE = "faq";
	public static final String RULES_PAGE = "rules";
	public static final String chatPage = "chat";
	public static final String playersPage = "players";
	public static final String gamesPage = "games";
	public static final String serversPage = "servers";
	public static final String recordsPage = "records";
	public static final String smileysPage = "smileys";

	public static final String lastIdParam = "lastid";
	public static final String serverParam = "server";
	public static final String periodParam = "period";
	public static final String PARAM_LOGIN = "login";
	public static final String PARAM_HASH = "hash";
	public static final String PARAM_SERVER_MESSAGE = "server_message";
	public static final String PARAM_STATUS = "status";
	public static final String PARAM_PORT = "port";
	public static final String PARAM_GAME_NAME = "game_name";
	public static final String PARAM_TRACK = "track";
	public static final String PARAM_TRACK_ID = "track_id";
	public static final String PARAM_PLAYER_COUNT = "player_count";
	public static final String PARAM_OBSTACLE_MAIN = "obstacle_main";
	public static final String PARAM_OBSTACLE_SUB = "obstacle_sub";
	public static final String PARAM_CONTROL_MODE = "control_mode";
	public static final String PARAM_LOCK_MODE = "lock_mode";
	public static final String PARAM_JOIN_NAME = "join_name";
	public static final String PARAM_TEXT = "text";
	public static final String PARAM_FEWEST_LAPS = "fewest_laps";
	public static final String PARAM_BEST_LAP_TIME = "best_lap_time";
	public static final String PARAM_EXTRA_TIME = "extra_time";
	public static final String PARAM_POSITION = "position";
	public static final String PARAM_CHECKSUM = "checksum";
	public static final String PARAM_DEFAULT_SCALE = "default_scale";
	public static final String PARAM_TIER = "tier";
	public static final String PARAM_LAPS = "laps";
	public static final String PARAM_CAR_COUNT = "car_count";
	public static final String PARAM_RACE_MODE = "race_mode";
	public static final String PARAM_EVENT_ID = "event_id";
	public static final String PARAM_EVENT_DATA = "event_data";

	/**
	 * Reply codes are upper case, unlike the lower-case page and parameter names above.
	 */
	public static final String REPLY_PING = "PING";
	public static final String REPLY_PORT = "PORT";
	public static final String REPLY_PRIVATE_MESSAGE = "PRIVATE_MESSAGE";
	public static final String REPLY_GAMES_CHANGED = "GAMES_CHANGED";
	public static final String REPLY_SESSION_KEY = "SESSION_KEY";
	public static final String REPLY_EVENT_ID = "EVENT_ID";
	public static final String REPLY_SERVER_MESSAGE = "SERVER_MESSAGE";
	public static final String REPLY_COMMAND = "COMMAND";
	public static final String REPLY_PIT_SESSION = "PIT_SESSION";
	public static final String REPLY_CAR_IMAGE = "CAR_IMAGE";
	public static final String REPLY_NEW_RECORD = "NEW_RECORD";
	public static final String REPLY_LAP_ACCEPTED = "LAP_ACCEPTED";
	public static final String REPLY_RESULT = "RESULT";
	public static final String REPLY_GAME_INFO = "GAME_INFO";
	public static final String REPLY_OK = "OK";
	public static final String REPLY_ACCOUNT_CHECK = "ACCOUNT_CHECK";
	public static final String REPLY_BAD_LOGIN = "BAD_LOGIN";
	public static final String REPLY_ALREADY_CONNECTED = "ALREADY_CONNECTED";
	public static final String REPLY_IP_CONFLICT = "IP_CONFLICT";
	public static final String REPLY_DIFFERENT_IP = "DIFFERENT_IP";
	public static final String REPLY_BAD_VERSION = "BAD_VERSION";
	public static final String REPLY_VERSION = "VERSION";
	public static final String REPLY_LOGGED_IN = "LOGGED_IN";
	public static final String REPLY_ANONYMOUS_NAME = "ANONYMOUS_NAME";
	public static final String REPLY_TOO_MANY_SPECTATORS = "TOO_MANY_SPECTATORS";
	public static final String REPLY_GAME_PORT = "GAME_PORT";
	public static final String REPLY_GAME_NAME = "GAME_NAME";
	public static final String REPLY_GAME_CONFIG = "GAME_CONFIG";
	public static final String REPLY_AUTH_TOKEN = "AUTH_TOKEN";
	public static final String REPLY_GAME_CREATED = "GAME_CREATED";

	/** Reads the texts of this language; the texts stay empty when its file can't be read. */
	public static final synchronized void setLanguage(String name)
	{
		language = name;
		// A fresh table is created before the read. If the read fails, texts stays non-null but
		// empty, so getString does not retry and returns each key as itself.
		texts = new Properties();
		try
		{
			// The reader decodes UTF-8 explicitly, and Properties.load(Reader) keeps that decoding
			// instead of reading the stream as ISO-8859-1.
			Reader in = new InputStreamReader(new FileInputStream(new File(LANGUAGE_FOLDER, name + LANGUAGE_SUFFIX)), "UTF-8");
			try
			{
				texts.load(in);
			}
			finally
			{
				// The close runs in finally so the file is released even when load throws. An
				// exception from close lands in the same catch.
				in.close();
			}
		}
		catch(Exception e)
		{
			// The failure is only logged and not rethrown, so callers carry on with the empty
			// table.
			Log.logOut("language " + name, e);
		}
	}

	/** The languages whose file is present, sorted. */
	public static final String[] getLanguages()
	{
		// File.list returns null when the folder is missing or cannot be read.
		String[] files = new File(LANGUAGE_FOLDER).list();
		if (files == null)
			return new String[] { language };
		int count = 0;
		// Compacts the matching names into the front of the same array with the suffix removed.
		// For example, {"English.properties", "notes.txt", "Francais.properties"} gives count 2
		// with "English" and "Francais" at the front.
		for (int i = 0; i < files.length; i++)
			if (files[i].endsWith(LANGUAGE_SUFFIX))
				files[count++] = files[i].substring(0, files[i].length() - LANGUAGE_SUFFIX.length());
		String[] languages = new String[count];
		// Only the first count entries are copied, so leftover names past count are dropped.
		System.arraycopy(files, 0, languages, 0, count);
		// Natural String order, which is case-sensitive, so upper-case names sort before
		// lower-case ones.
		Arrays.sort(languages);
		return languages;
	}

	public static final synchronized String getString(String key)
	{
		// Lazily loads whichever language is current: the default, or the last one passed to
		// setLanguage.
		if (texts == null)
			setLanguage(language);
		// A key missing from the table is returned unchanged.
		return texts.getProperty(key, key);
	}

	/**
	 * getMessage, get, text and _ all go through getString, so they share its lazy load and its
	 * key-as-default behaviour.
	 */
	public static final String getMessage(String key)
	{
		return getString(key);
	}

	public static final String get(String key)
	{
		return getString(key);
	}

	public static final String text(String key)
	{
		return getString(key);
	}

	public static final String _(String key)
	{
		return getString(key);
	}
}
