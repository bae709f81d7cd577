/*
 * Keeps columns and rows as two separate ordered lists that addColumn and addRow only append to.
 * Rows are not tied to the column list, so a row may hold values under names that have no column.
 */
package dataset;

import java.util.ArrayList;
import java.util.List;

/**
 * Columns and rows under a table name.
 */
public class DataTable
{
	private String name;
	private ArrayList<DataColumn> columns = new ArrayList<DataColumn>();
	private ArrayList<DataRow> rows = new ArrayList<DataRow>();

	DataTable(String name)
	{
		this.name = name;
	}

	public String getName() { return name; }
	/**
	 * Returns the internal list itself, so changes made through it alter the table.
	 */
	public List<DataColumn> getColumns() { return columns; }
	public int getRowCount() { return rows.size(); }
	public DataRow getRow(int index) { return rows.get(index); }

	public DataColumn addColumn(String columnName)
	{
		DataColumn column = new DataColumn(columnName);
		columns.add(column);
		return column;
	}

	/**
	 * Returns null when no column has the name.
	 */
	public DataColumn getColumn(String columnName)
	{
		for (DataColumn column : columns)
		{
			// Matching is exact and case sensitive. Since addColumn accepts duplicate names, the
			// first one added wins.
			if (column.getName().equals(columnName))
			{
				return column;
			}
		}
		return null;
	}

	public DataRow addRow()
	{
		DataRow row = new DataRow();
		rows.add(row);
		return row;
	}
}
