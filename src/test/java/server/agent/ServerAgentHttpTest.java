/*
 * Each test runs ServerAgentHttp against a JDK HttpServer on a free loopback port. Its handler
 * stores the request's path, headers and body, then answers with the reply field, using status 404
 * when the path equals missingPath. The tests set reply, call the agent, and check both its result
 * and what it sent.
 */
package server.agent;

import static org.junit.Assert.*;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import dataset.DataColumn;
import dataset.DataSet;
import dataset.converter.DotNetXmlDataSetConverter;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import running.exception.RunningServerBizException;

/** Runs ServerAgentHttp against a local server that records each request and answers `reply`. */
public class ServerAgentHttpTest
{
	private HttpServer server;
	private ServerAgentHttp agent;
	/**
	 * These are written on the test thread and read on the server's handler thread, hence volatile
	 * here and a synchronized list for paths.
	 */
	private volatile String reply;
	private volatile String missingPath;
	private List<String> paths = Collections.synchronizedList(new ArrayList<String>());
	private volatile Headers headers;
	private volatile String body;

	@Before
	public void start() throws Exception
	{
		// set(null, ...) works only because wasType is static. It is cleared before each test so
		// that state one test leaves cannot steer the next.
		java.lang.reflect.Field wasType = ServerAgentHttp.class.getDeclaredField("wasType");
		wasType.setAccessible(true);
		wasType.set(null, null);
		// Port 0 lets the system pick a free port, read back from getAddress for the agent's URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange ->
		{
			paths.add(exchange.getRequestURI().getPath());
			headers = exchange.getRequestHeaders();
			// The \A delimiter makes the whole body a single token; next() would throw on an empty
			// body.
			body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
			byte[] out = reply.getBytes(StandardCharsets.UTF_8);
			// The reply body is sent even with 404, so only the status code tells the agent the
			// path is missing.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals(missingPath) ? 404 : 200, out.length);
			exchange.getResponseBody().write(out);
			exchange.close();
		});
		server.start();
		agent = new ServerAgentHttp("http://127.0.0.1:" + server.getAddress().getPort());
	}

	@After
	public void stop()
	{
		server.stop(0);
	}

	private static DataSet request() throws Exception
	{
		return DotNetXmlDataSetConverter.convertToDataSet("<NewDataSet><IN><V>pen</V></IN></NewDataSet>");
	}

	@Test
	public void executeServiceSendsTheRequestAndAppliesTheSchema() throws Exception
	{
		// The expected result has one table, so the OUT_SCHEMA_ rows are consumed rather than
		// returned. Its values 9, 2, 3 and 7 are expected on column B's display size, scale, SQL
		// type and precision.
		reply = "SUCC<NewDataSet><OUT><A>x</A><B>1.5</B></OUT><OUT_SCHEMA_><COL_NAME>B</COL_NAME><COL_SIZE>9</COL_SIZE>"
				+ "<COL_SCALE>2</COL_SCALE><COL_SQL_TYPE>3</COL_SQL_TYPE><COL_PRECISION>7</COL_PRECISION></OUT_SCHEMA_></NewDataSet>";
		DataSet out = agent.executeService("ACT", request(), "IN", "OUT");

		assertEquals(1, out.getTableCount());
		assertEquals("1.5", out.getTable("OUT").getRow(0).getString("B"));
		DataColumn b = out.getTable("OUT").getColumn("B");
		assertArrayEquals(new int[] { 9, 2, 3, 7 }, new int[] { b.getDisplaySize(), b.getScale(), b.getSqlType(), b.getPrecision() });
		// A single request to /running/ carries the act id and table names as BIZACTOR_ headers,
		// with the input DataSet as the body.
		assertEquals("[/running/]", paths.toString());
		assertEquals("ACT", headers.getFirst("BIZACTOR_ACTID"));
		assertEquals("IN", headers.getFirst("BIZACTOR_INDT"));
		assertEquals("OUT", headers.getFirst("BIZACTOR_OUTDT"));
		assertEquals("pen", DotNetXmlDataSetConverter.convertToDataSet(body).getTable("IN").getRow(0).getString("V"));
	}

	@Test
	public void executeServiceXmlReturnsTheRawXml() throws Exception
	{
		reply = "SUCC<NewDataSet><OUT_SCHEMA_><COL_NAME>A</COL_NAME></OUT_SCHEMA_></NewDataSet>";
		// Expects the text after the four-letter status unchanged, schema table included, and null
		// for a bare SUCC.
		assertEquals(reply.substring(4), agent.executeServiceXml("ACT", request(), "IN", "OUT"));
		reply = "SUCC";
		assertNull(agent.executeServiceXml("ACT", request(), "IN", ""));
	}

	@Test
	public void failReplyThrowsTheTypedException() throws Exception
	{
		reply = "FAIL<NewDataSet><MESSAGE><KEY>RSBE</KEY><VALUE>no stock</VALUE></MESSAGE>"
				+ "<MESSAGE><KEY>ACTID</KEY><VALUE>ACT</VALUE></MESSAGE></NewDataSet>";
		try
		{
			agent.executeService("ACT", request(), "IN", "OUT");
			fail();
		}
		catch (RunningServerBizException e)
		{
			assertEquals("no stock", e.getMessage());
			assertEquals("ACT", e.data.get("ACTID"));
		}
	}

	@Test
	public void notFoundOnTheSlashPathSwitchesToTheOtherForm() throws Exception
	{
		// With /running/ answering 404, the first call retries on /running and the second goes
		// straight there: three requests for two calls.
		missingPath = "/running/";
		reply = "SUCC<NewDataSet><OUT><A>x</A></OUT></NewDataSet>";
		assertEquals("x", agent.executeService("ACT", request(), "IN", "OUT").getTable("OUT").getRow(0).getString("A"));
		assertEquals("<NewDataSet><OUT><A>x</A></OUT></NewDataSet>", agent.executeServiceXml("ACT", request(), "IN", "OUT"));
		assertEquals("[/running/, /running, /running]", paths.toString());
	}
}
