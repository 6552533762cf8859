/*
 * Stand-in for the NK library's LabelEditorPanel: a Swing editor with one tab per labels model,
 * each an editable table with Add and Remove buttons.
 */
package com.tallarix.nk.globallabels;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class LabelEditorPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	public LabelEditorPanel(DefaultTableModel sourceModel, DefaultTableModel destModel, DefaultTableModel resourceTypeModel, DefaultTableModel resourceClassModel)
	{
		super(new BorderLayout());
		JTabbedPane tabs = new JTabbedPane();
		tabs.addTab("Source Labels", page(sourceModel));
		tabs.addTab("Destination Labels", page(destModel));
		tabs.addTab("Resource Types", page(resourceTypeModel));
		tabs.addTab("Resource Classes", page(resourceClassModel));
		add(tabs, BorderLayout.CENTER);
	}

	private static JComponent page(DefaultTableModel model)
	{
		JTable table = new JTable(model);
		table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		JButton add = new JButton("Add");
		add.addActionListener(e -> {
			stopEditing(table);
			model.addRow(new Object[] { "" });
			int row = model.getRowCount() - 1;
			table.changeSelection(row, 0, false, false);
			if (table.editCellAt(row, 0)) {
				Component editor = table.getEditorComponent();
				editor.requestFocusInWindow();
			}
		});
		JButton remove = new JButton("Remove");
		remove.addActionListener(e -> {
			stopEditing(table);
			int[] rows = table.getSelectedRows();
			for (int i = rows.length - 1; i >= 0; i--) {
				model.removeRow(rows[i]);
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		buttons.add(add);
		buttons.add(remove);
		JPanel page = new JPanel(new BorderLayout());
		page.add(new JScrollPane(table), BorderLayout.CENTER);
		page.add(buttons, BorderLayout.SOUTH);
		return page;
	}

	private static void stopEditing(JTable table)
	{
		if (table.isEditing()) {
			table.getCellEditor().stopCellEditing();
		}
	}
}
