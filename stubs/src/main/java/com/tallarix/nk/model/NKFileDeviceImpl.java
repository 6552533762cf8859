/*
 * Stand-in for the NK library's NKFileDeviceImpl: a device read from a .cbd file (see CbdFile).
 */
package com.tallarix.nk.model;

import com.tallarix.phoenix.gdpdatasupport.GDPDeviceData;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

public class NKFileDeviceImpl extends AbstractNKDevice
{
	private final File file;

	/** @throws UncheckedIOException when the file cannot be read */
	public NKFileDeviceImpl(File file)
	{
		this.file = file;
		CbdFile cbd;
		try {
			cbd = CbdFile.read(file);
		}
		catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		info = cbd.info;
		setData(new GDPDeviceData(cbd.pages.stream().map(p -> p.getName()).toArray(String[]::new), i -> CbdFile.read(file).pages.get(i)));
	}

	public File getFile()
	{
		return file;
	}

	@Override
	public String getPrimaryIdentifier()
	{
		return file.getAbsolutePath();
	}

	@Override
	public boolean isOnline()
	{
		return true;
	}
}
