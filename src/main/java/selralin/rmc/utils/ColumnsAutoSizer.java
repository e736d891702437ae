package selralin.rmc.utils;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Sizes each column of a table to its widest header or cell.
 */
public class ColumnsAutoSizer {

	public static void sizeColumnsToFit(JTable table) {
		sizeColumnsToFit(table, 5);
	}

	/**
	 * Sets each column's preferred width to its widest header or cell.
	 *
	 * @param table the table
	 * @param margin pixels added to each column
	 */
	public static void sizeColumnsToFit(JTable table, int margin) {
		for (int col = 0; col < table.getColumnCount(); col++) {
			TableColumn column = table.getColumnModel().getColumn(col);
			TableCellRenderer header = column.getHeaderRenderer();
			if (header == null) {
				header = table.getTableHeader().getDefaultRenderer();
			}
			Component c = header.getTableCellRendererComponent(table, column.getHeaderValue(), false, false, -1, col);
			int width = c.getPreferredSize().width;
			for (int row = 0; row < table.getRowCount(); row++) {
				c = table.prepareRenderer(table.getCellRenderer(row, col), row, col);
				width = Math.max(width, c.getPreferredSize().width);
			}
			column.setPreferredWidth(width + margin);
		}
	}

}
