/*
 * Example: sends the values after an act id to the running service as table IN_DATA and prints
 * the OUT_DATA table it returns, then the same reply as raw XML.
 * java -cp "target/classes:target/dependency/*" -DRSURL=http://localhost:8080 example/Example.java ORDER_LIST pen notebook
 */
import dataset.DataColumn;
import dataset.DataSet;
import dataset.DataTable;

import running.exception.RunningServerException;

import server.agent.ServerAgentHttp;

public class Example
{
	public static void main(String[] args)
	{
		try
		{
			ServerAgentHttp agent = new ServerAgentHttp();
			DataSet ds = new DataSet();
			DataTable in = ds.addTable("IN_DATA");
			in.addColumn("VALUE");
			for (int i = 1; i < args.length; i++)
			{
				in.addRow().setString("VALUE", args[i]);
			}
			DataTable out = agent.executeService(args[0], ds, "IN_DATA", "OUT_DATA").getTable("OUT_DATA");
			for (int r = 0; r < out.getRowCount(); r++)
			{
				StringBuilder line = new StringBuilder("row " + r + ":");
				for (DataColumn column : out.getColumns())
				{
					line.append(" " + column.getName() + "=" + out.getRow(r).getString(column.getName()));
				}
				System.out.println(line);
			}
			for (DataColumn column : out.getColumns())
			{
				System.out.println("column " + column.getName() + ": display size " + column.getDisplaySize() + ", scale " + column.getScale()
						+ ", sql type " + column.getSqlType() + ", precision " + column.getPrecision());
			}
			System.out.println(agent.executeServiceXml(args[0], ds, "IN_DATA", "OUT_DATA"));
		}
		catch (Exception e)
		{
			System.out.println(e.getClass().getName() + ": " + e.getMessage());
			if (e instanceof RunningServerException)
			{
				System.out.println("data: " + ((RunningServerException) e).data);
			}
			System.exit(1);
		}
	}
}
