// Stands in for the host application's NotesNativeCalls: its native version check cannot run
// here, so it answers true.
package com.ibm.workplace.noteswc;

public class NotesNativeCalls
{
	public static boolean isCorrectNotesVersion()
	{
		return true;
	}
}
