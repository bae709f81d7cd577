/*
 * Serialises a DataSet by building a DOM tree and writing it with an identity Transformer. It
 * parses such text back by walking the root's child elements and their children. A round trip
 * keeps table, row and value order, but drops column metadata, tables with no rows and columns
 * whose values are all null.
 */
package dataset.converter;

import dataset.DataColumn;
import dataset.DataRow;
import dataset.DataSet;
import dataset.DataTable;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Converts between a DataSet and .NET DataSet XML in its plain form, without an inline schema:
 * a NewDataSet root holding one element per row, named after its table, and in it one element per
 * non-null value, named after its column.
 */
public class DotNetXmlDataSetConverter
{
	public static String convertFromDataSet(DataSet ds) throws Exception
	{
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement("NewDataSet");
		doc.appendChild(root);
		for (int i = 0; i < ds.getTableCount(); i++)
		{
			DataTable table = ds.getTable(i);
			for (int r = 0; r < table.getRowCount(); r++)
			{
				// A table without rows emits nothing, and the DataTable's column order sets the
				// order of the value elements.
				Element rowElement = doc.createElement(table.getName());
				for (DataColumn column : table.getColumns())
				{
					String value = table.getRow(r).getString(column.getName());
					// Nulls are left out instead of written empty, which keeps them apart from "":
					// an empty element reads back as an empty string.
					if (value != null)
					{
						Element valueElement = doc.createElement(column.getName());
						valueElement.setTextContent(value);
						rowElement.appendChild(valueElement);
					}
				}
				root.appendChild(rowElement);
			}
		}
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		// Without a declaration the text begins at <NewDataSet>, so a status word such as FAIL can
		// be prepended directly, as the tests do.
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(doc), new StreamResult(writer));
		return writer.toString();
	}

	/**
	 * Tables and columns are created at first sight, in document order. An empty string gives null.
	 */
	public static DataSet convertToDataSet(String xml) throws Exception
	{
		if (xml == null || xml.length() == 0)
		{
			return null;
		}
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml))).getDocumentElement();
		DataSet ds = new DataSet();
		for (Node rowNode = root.getFirstChild(); rowNode != null; rowNode = rowNode.getNextSibling())
		{
			// Whitespace text between elements, as in indented XML, is skipped here and at the
			// value level below.
			if (rowNode.getNodeType() != Node.ELEMENT_NODE)
			{
				continue;
			}
			// Rows of one table need not be adjacent; they are gathered under the first table of
			// that name.
			DataTable table = ds.getTable(rowNode.getNodeName());
			if (table == null)
			{
				table = ds.addTable(rowNode.getNodeName());
			}
			DataRow row = table.addRow();
			for (Node valueNode = rowNode.getFirstChild(); valueNode != null; valueNode = valueNode.getNextSibling())
			{
				if (valueNode.getNodeType() != Node.ELEMENT_NODE)
				{
					continue;
				}
				// A column first seen in a later row is added at that point, so earlier rows read
				// null for it.
				if (table.getColumn(valueNode.getNodeName()) == null)
				{
					table.addColumn(valueNode.getNodeName());
				}
				// getTextContent joins all descendant text, so nested elements flatten to their
				// text. A repeated element in one row overwrites the earlier value.
				row.setString(valueNode.getNodeName(), valueNode.getTextContent());
			}
		}
		return ds;
	}
}
