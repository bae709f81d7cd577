package dataset;

import java.util.HashMap;

/**
 * One row's values by column name, as text. A value never set reads as null.
 */
public class DataRow
{
	private HashMap<String, String> values = new HashMap<String, String>();

	DataRow()
	{
	}

	public String getString(String column) { return values.get(column); }
	public void setString(String column, String value) { values.put(column, value); }

	public int getInt(String column)
	{
		return Integer.parseInt(values.get(column));
	}
}
