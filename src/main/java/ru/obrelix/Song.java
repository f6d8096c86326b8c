/*
 * Plain holder for one track's artist, title, URL, id and owner id.
 */
package ru.obrelix;

public class Song {
	public String artist = null;
	public int id = 0;
	public int owner = 0;
	public String title = null;
	public String url = null;
}
