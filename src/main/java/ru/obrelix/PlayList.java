/*
 * Plain holder pairing a playlist's numeric pid with its name.
 */
package ru.obrelix;

public class PlayList {

	public int pid;
	public String name;
}
