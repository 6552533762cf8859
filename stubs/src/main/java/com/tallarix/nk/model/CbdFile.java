/*
 * Stand-in for the NK library's .cbd file format: one device a file, in plain text. Read by
 * NKFileDeviceImpl and the IPS device stand-in, written by SwingWorkerCBDFileWriter.
 */
package com.tallarix.nk.model;

import com.codan.modules.tbusprotocols.GDPDeviceInfo;
import com.tallarix.phoenix.gdpdatasupport.GDPPageData;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The format: header lines name=, family=, type=, typeName=, serial= (and boot=true for a device
 * in boot mode; status= and statusMessage= for a device served by the IPS stand-in), then one
 * "[page name]" line a page followed by its "parameter=value" lines. Blank lines and lines
 * starting with '#' are ignored.
 */
public class CbdFile
{
	public final GDPDeviceInfo info;

	public final List<GDPPageData> pages = new ArrayList<>();

	/** The device's status (0 when absent) and status message ("" when absent). */
	public final int status;

	public final String statusMessage;

	private CbdFile(File file) throws IOException
	{
		Map<String, String> header = new HashMap<>();
		GDPPageData page = null;
		try (BufferedReader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			for (String line; (line = in.readLine()) != null;) {
				if (line.isBlank() || line.startsWith("#")) {
					continue;
				}
				if (line.startsWith("[") && line.trim().endsWith("]")) {
					page = new GDPPageData(line.trim().substring(1, line.trim().length() - 1));
					pages.add(page);
				}
				else if (page != null) {
					page.parseLine(line);
				}
				else if (line.indexOf('=') > 0) {
					header.put(line.substring(0, line.indexOf('=')).trim(), line.substring(line.indexOf('=') + 1).trim());
				}
			}
		}
		info = new GDPDeviceInfo(header.get("name"), number(header.get("family")), number(header.get("type")), header.get("typeName"),
				header.get("serial"), "true".equals(header.get("boot")));
		status = number(header.get("status"));
		statusMessage = text(header.get("statusMessage"));
	}

	public static CbdFile read(File file) throws IOException
	{
		return new CbdFile(file);
	}

	private static int number(String text)
	{
		try {
			return Integer.parseInt(text);
		}
		catch (NumberFormatException e) {
			return 0;
		}
	}

	public static void writeHeader(Writer out, GDPDeviceInfo info) throws IOException
	{
		out.write("name=" + text(info.getName()) + "\nfamily=" + info.getFamilyNum() + "\ntype=" + info.getDeviceTypeNum() + "\ntypeName="
				+ text(info.getDeviceTypeName()) + "\nserial=" + text(info.getSerial()) + "\n" + (info.isBootMode() ? "boot=true\n" : ""));
	}

	public static void writePage(Writer out, GDPPageData page) throws IOException
	{
		out.write("\n[" + page.getName() + "]\n");
		for (String p : page.getParameterNames()) {
			out.write(p + "=" + text(page.getValue(p)) + "\n");
		}
	}

	private static String text(String s)
	{
		return s == null ? "" : s;
	}
}
