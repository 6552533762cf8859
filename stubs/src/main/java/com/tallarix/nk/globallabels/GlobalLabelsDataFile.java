/*
 * Stand-in for the NK library's GlobalLabelsDataFile: global labels read from and saved to .lbl
 * text files ([source], [destination], [resourceType], [resourceClass] sections, one label a line).
 */
package com.tallarix.nk.globallabels;

import com.tallarix.common.lnf.rice.util.SafeSwingInvokeAndWait;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.DefaultTableModel;

/**
 * In a label, '\' is written as "\\", a line feed as "\n", a carriage return as "\r", and a
 * leading '[' as "\[", so every label fits on one line and round-trips.
 */
public class GlobalLabelsDataFile extends GlobalLabelsData
{
	private static final String[] SECTIONS = { "source", "destination", "resourceType", "resourceClass" };

	private volatile File currentFile;

	public File getCurrentFile()
	{
		return currentFile;
	}

	private DefaultTableModel[] models()
	{
		return new DefaultTableModel[] { getSourceModel(), getDestModel(), getResourceTypeModel(), getResourceClassModel() };
	}

	/**
	 * Replaces the labels with the file's. Throws FileNotFoundException for a missing or unreadable
	 * file and IllegalArgumentException for malformed content (the labels are then unchanged).
	 */
	public void readFile(File file, boolean makeCurrent) throws IOException
	{
		Map<String, List<String>> sections = new LinkedHashMap<>();
		for (String name : SECTIONS) {
			sections.put(name, new ArrayList<>());
		}
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8.newDecoder()))) {
			List<String> current = null;
			String line;
			while ((line = in.readLine()) != null) {
				if (line.startsWith("[")) {
					current = line.endsWith("]") ? sections.get(line.substring(1, line.length() - 1)) : null;
					if (current == null) {
						throw new IllegalArgumentException("Unknown section " + line + " in " + file);
					}
				} else if (current != null) {
					current.add(unescape(line));
				} else if (!line.isEmpty()) {
					throw new IllegalArgumentException("Label outside a section in " + file);
				}
			}
		} catch (CharacterCodingException e) {
			throw new IllegalArgumentException("Not a UTF-8 labels file: " + file, e);
		}
		DefaultTableModel[] models = models();
		SafeSwingInvokeAndWait.dispatch(() -> {
			loading = true;
			try {
				for (int i = 0; i < models.length; i++) {
					models[i].setRowCount(0);
					for (String label : sections.get(SECTIONS[i])) {
						models[i].addRow(new Object[] { label });
					}
				}
			} finally {
				loading = false;
			}
		});
		if (makeCurrent) {
			currentFile = file;
		}
		setDirty(false);
	}

	/**
	 * Writes all labels to the file; when makeCurrent the file becomes the current one and the
	 * labels are no longer dirty.
	 */
	public boolean saveFile(File file, boolean makeCurrent) throws IOException
	{
		DefaultTableModel[] models = models();
		List<List<String>> labels = new ArrayList<>();
		SafeSwingInvokeAndWait.dispatch(() -> {
			for (DefaultTableModel model : models) {
				List<String> list = new ArrayList<>();
				for (int row = 0; row < model.getRowCount(); row++) {
					Object value = model.getValueAt(row, 0);
					list.add(value == null ? "" : value.toString());
				}
				labels.add(list);
			}
		});
		try (Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
			for (int i = 0; i < SECTIONS.length; i++) {
				out.write("[" + SECTIONS[i] + "]\n");
				for (String label : labels.get(i)) {
					out.write(escape(label) + "\n");
				}
			}
		}
		if (makeCurrent) {
			currentFile = file;
			setDirty(false);
		}
		return true;
	}

	static String escape(String label)
	{
		StringBuilder b = new StringBuilder();
		for (char c : label.toCharArray()) {
			switch (c) {
			case '\\' -> b.append("\\\\");
			case '\n' -> b.append("\\n");
			case '\r' -> b.append("\\r");
			default -> b.append(c);
			}
		}
		return label.startsWith("[") ? "\\" + b : b.toString();
	}

	static String unescape(String line)
	{
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '\\') {
				c = ++i < line.length() ? line.charAt(i) : 0;
				switch (c) {
				case '\\', '[' -> b.append(c);
				case 'n' -> b.append('\n');
				case 'r' -> b.append('\r');
				default -> throw new IllegalArgumentException("Bad escape in label: " + line);
				}
			} else {
				b.append(c);
			}
		}
		return b.toString();
	}
}
