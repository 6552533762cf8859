/*
 * Stand-in for the NK library's NKVCPModel: the switchboard (VCP) model; here it only keeps its
 * cache directory.
 */
package com.tallarix.nk.vcp.options;

import java.io.File;

public class NKVCPModel
{
	private static final NKVCPModel DEFAULT = new NKVCPModel();

	private volatile File cacheDirectory;

	public static NKVCPModel getDefault()
	{
		return DEFAULT;
	}

	/** Keeps the directory and creates it when missing. */
	public void setCacheDirectory(File dir)
	{
		cacheDirectory = dir;
		dir.mkdirs();
	}
}
