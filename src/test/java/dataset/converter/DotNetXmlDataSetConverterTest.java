/*
 * Round-trips a two-table DataSet through both converter methods, using text that needs escaping,
 * non-ASCII letters and a row lacking NOTE. It checks that table order, row counts, values and
 * that missing NOTE survive.
 */
package dataset.converter;

import static org.junit.Assert.*;

import dataset.DataSet;
import dataset.DataTable;

import org.junit.Test;

public class DotNetXmlDataSetConverterTest
{
	@Test
	public void roundTripKeepsTablesValuesAndNulls() throws Exception
	{
		DataSet ds = new DataSet();
		DataTable orders = ds.addTable("ORDERS");
		orders.addColumn("ID");
		orders.addColumn("NOTE");
		orders.addRow().setString("ID", "1");
		orders.getRow(0).setString("NOTE", "a < b & \"c\" 한글 é");
		orders.addRow().setString("ID", "2");
		ds.addTable("ITEMS").addColumn("NAME");
		ds.getTable("ITEMS").addRow().setString("NAME", "pen");

		String xml = DotNetXmlDataSetConverter.convertFromDataSet(ds);
		// The expected prefix shows no XML declaration, with < and & written as entities.
		assertTrue(xml, xml.startsWith("<NewDataSet><ORDERS><ID>1</ID><NOTE>a &lt; b &amp;"));
		DataSet back = DotNetXmlDataSetConverter.convertToDataSet(xml);

		assertEquals(2, back.getTableCount());
		assertEquals("ORDERS", back.getTableName(0));
		assertEquals(2, back.getTable("ORDERS").getRowCount());
		assertEquals("a < b & \"c\" 한글 é", back.getTable("ORDERS").getRow(0).getString("NOTE"));
		assertEquals(2, back.getTable("ORDERS").getRow(1).getInt("ID"));
		assertNull(back.getTable("ORDERS").getRow(1).getString("NOTE"));
		assertEquals("pen", back.getTable(1).getRow(0).getString("NAME"));
		// An empty string gives null rather than an empty DataSet.
		assertNull(DotNetXmlDataSetConverter.convertToDataSet(""));
	}
}
