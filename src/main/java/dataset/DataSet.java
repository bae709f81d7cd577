package dataset;

import java.util.ArrayList;

/**
 * Named tables, kept in the order they were added.
 */
public class DataSet
{
	private ArrayList<DataTable> tables = new ArrayList<DataTable>();

	public DataTable addTable(String name)
	{
		DataTable table = new DataTable(name);
		tables.add(table);
		return table;
	}

	public int getTableCount() { return tables.size(); }
	public DataTable getTable(int index) { return tables.get(index); }
	public String getTableName(int index) { return tables.get(index).getName(); }
	public boolean isExistTable(String name) { return getTable(name) != null; }
	public void removeTable(DataTable table) { tables.remove(table); }

	/**
	 * Returns null when no table has the name.
	 */
	public DataTable getTable(String name)
	{
		for (DataTable table : tables)
		{
			if (table.getName().equals(name))
			{
				return table;
			}
		}
		return null;
	}
}
