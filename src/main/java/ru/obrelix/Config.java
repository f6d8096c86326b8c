/*
 * Holds mutable static settings read across the app: the music folder, the paid flag and the two
 * server base URLs, plus an MD5 helper. Because the fields are plain public statics, the last
 * assignment wins, and Host.start resets PATH and PAYED before each test.
 */
package ru.obrelix;

import android.os.Environment;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * App-wide settings. PlayerActivity sets PATH from prefs ("vkmusic"/"path") and PAYED from the paid
 * check on start; API and AUTH are the base URLs of the remote API and of its sign-in, which a run
 * or test may point at another server.
 */
public class Config {
	public static File PATH = new File(Environment.getExternalStorageDirectory(), "vkmusic");
	public static boolean PAYED = false;
	public static String API = "https://api.vkontakte.ru/method/";
	public static String AUTH = "https://api.vkontakte.ru/oauth/token";

	/**
	 * Lower-case hex MD5 of the string's UTF-8 bytes, 32 characters.
	 */
	public static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			// Signum 1 reads the 16 bytes as an unsigned number; %032x pads with zeros, so a
			// digest starting with byte 0x0a keeps its leading 0.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			// Java platforms must provide MD5 and UTF-8, so neither exception is expected; both
			// are rethrown unchecked.
			throw new RuntimeException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
