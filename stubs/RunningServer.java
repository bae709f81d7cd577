/*
 * Stand-in for the running business service, for trying the library on a machine that lacks it.
 * Run after the build: java -cp target/classes stubs/RunningServer.java [port] [tomcat]
 * It serves /running/ (or /running with "tomcat") on 127.0.0.1 and echoes the BIZACTOR_INDT table
 * back as the BIZACTOR_OUTDT table, with a <OUTDT>_SCHEMA_ table describing its columns.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import dataset.DataColumn;
import dataset.DataRow;
import dataset.DataSet;
import dataset.DataTable;
import dataset.converter.DotNetXmlDataSetConverter;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import server.agent.RetMsgDecoder;

public class RunningServer
{
	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		String path = args.length > 1 && args[1].equals("tomcat") ? "/running" : "/running/";
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange ->
		{
			try
			{
				serve(exchange, path);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				exchange.close();
			}
		});
		server.start();
		System.out.println("Running service stand-in on http://127.0.0.1:" + port + path);
	}

	private static void serve(HttpExchange exchange, String path) throws Exception
	{
		String actId = exchange.getRequestHeaders().getFirst("BIZACTOR_ACTID");
		System.out.println(exchange.getRequestURI().getPath() + " " + actId);
		if (!exchange.getRequestURI().getPath().equals(path))
		{
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		String inDt = exchange.getRequestHeaders().getFirst("BIZACTOR_INDT");
		String outDt = exchange.getRequestHeaders().getFirst("BIZACTOR_OUTDT");
		DataSet in = DotNetXmlDataSetConverter.convertToDataSet(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String reply;
		if (in == null || !in.isExistTable(inDt))
		{
			DataSet fail = new DataSet();
			DataTable message = fail.addTable("MESSAGE");
			message.addColumn("KEY");
			message.addColumn("VALUE");
			addRow(message, RetMsgDecoder.EXCEPTION_TYPE_RUNNING_SERVER_BIZ_EXCEPTION, "The request has no table " + inDt);
			addRow(message, "ACTID", actId);
			reply = "FAIL" + DotNetXmlDataSetConverter.convertFromDataSet(fail);
		}
		else if (outDt == null || outDt.isEmpty())
		{
			reply = "SUCC";
		}
		else
		{
			reply = "SUCC" + DotNetXmlDataSetConverter.convertFromDataSet(echo(in.getTable(inDt), outDt));
		}
		byte[] body = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
	}

	private static void addRow(DataTable table, String... values)
	{
		DataRow row = table.addRow();
		for (int i = 0; i < values.length; i++)
		{
			row.setString(table.getColumns().get(i).getName(), values[i]);
		}
	}

	/** The in table's rows under the out table's name, and one schema row per column. */
	private static DataSet echo(DataTable in, String outDt)
	{
		DataSet out = new DataSet();
		DataTable table = out.addTable(outDt);
		DataTable schema = out.addTable(outDt + "_SCHEMA_");
		for (String name : new String[] { "COL_NAME", "COL_SIZE", "COL_SCALE", "COL_SQL_TYPE", "COL_PRECISION" })
		{
			schema.addColumn(name);
		}
		for (int r = 0; r < in.getRowCount(); r++)
		{
			table.addRow();
		}
		for (DataColumn column : in.getColumns())
		{
			String name = column.getName();
			table.addColumn(name);
			int size = 0;
			for (int r = 0; r < in.getRowCount(); r++)
			{
				String value = in.getRow(r).getString(name);
				table.getRow(r).setString(name, value);
				size = Math.max(size, value == null ? 0 : value.length());
			}
			addRow(schema, name, String.valueOf(size), "0", String.valueOf(java.sql.Types.VARCHAR), String.valueOf(size));
		}
		return out;
	}
}
