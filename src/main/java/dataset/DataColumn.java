/*
 * Holds a column name fixed at construction and four integer metadata fields that stay 0 until
 * set. Code outside the package obtains columns through DataTable.addColumn.
 */
package dataset;

/**
 * A column name and the metadata that the running service reports for it.
 */
public class DataColumn
{
	private String name;
	/**
	 * ServerAgentHttpTest expects these four to be filled from the COL_ values of the reply's
	 * schema table.
	 */
	private int displaySize;
	private int scale;
	private int sqlType;
	private int precision;

	DataColumn(String name)
	{
		this.name = name;
	}

	public String getName() { return name; }
	public int getDisplaySize() { return displaySize; }
	public void setDisplaySize(int displaySize) { this.displaySize = displaySize; }
	public int getScale() { return scale; }
	public void setScale(int scale) { this.scale = scale; }
	public int getSqlType() { return sqlType; }
	public void setSqlType(int sqlType) { this.sqlType = sqlType; }
	public int getPrecision() { return precision; }
	public void setPrecision(int precision) { this.precision = precision; }
}
