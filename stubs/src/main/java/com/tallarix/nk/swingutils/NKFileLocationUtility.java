/*
 * Stand-in for the NK library's NKFileLocationUtility: remembers the last-used directories for
 * .lbl, .nks, .cbd and .tfi files (null until set).
 */
package com.tallarix.nk.swingutils;

import java.io.File;
import java.io.IOException;

public class NKFileLocationUtility
{
	private static final NKFileLocationUtility DEFAULT = new NKFileLocationUtility();

	private volatile File lblDir, nksDir, cbdDir, tfiDir;

	public static NKFileLocationUtility getDefault()
	{
		return DEFAULT;
	}

	public File getLblDir()
	{
		return lblDir;
	}

	public void setLblDir(File dir) throws IOException
	{
		lblDir = dir;
	}

	public File getNksDir()
	{
		return nksDir;
	}

	public void setNksDir(File dir)
	{
		nksDir = dir;
	}

	public File getCbdDir()
	{
		return cbdDir;
	}

	public void setCbdDir(File dir)
	{
		cbdDir = dir;
	}

	public File getTfiDir()
	{
		return tfiDir;
	}

	public void setTfiDir(File dir)
	{
		tfiDir = dir;
	}
}
