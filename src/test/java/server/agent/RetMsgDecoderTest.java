/*
 * Tests RetMsgDecoder on replies made of a status word and optional DataSet XML. fail builds FAIL
 * replies whose first MESSAGE row holds the type code and its message, with any extra key/value
 * rows after it. thrown demands a failed result and a throwing checkReturnValue. assertException
 * compares the exact class and the message.
 */
package server.agent;

import static org.junit.Assert.*;

import dataset.DataRow;
import dataset.DataSet;
import dataset.DataTable;
import dataset.converter.DotNetXmlDataSetConverter;

import java.util.HashMap;

import org.junit.Test;

import running.exception.*;

public class RetMsgDecoderTest
{
	private static final String NL = System.lineSeparator();

	/** "FAIL" and a MESSAGE table whose rows are the given KEY, VALUE pairs. */
	static String fail(String... keyValues) throws Exception
	{
		DataSet ds = new DataSet();
		DataTable table = ds.addTable("MESSAGE");
		table.addColumn("KEY");
		table.addColumn("VALUE");
		// keyValues must have an even length; an odd count throws ArrayIndexOutOfBoundsException
		// on the last pair.
		for (int i = 0; i < keyValues.length; i += 2)
		{
			DataRow row = table.addRow();
			row.setString("KEY", keyValues[i]);
			row.setString("VALUE", keyValues[i + 1]);
		}
		return "FAIL" + DotNetXmlDataSetConverter.convertFromDataSet(ds);
	}

	static Exception thrown(String reply) throws Exception
	{
		RetMsgDecoder rmd = new RetMsgDecoder(reply);
		assertFalse(rmd.getResult());
		try
		{
			rmd.checkReturnValue();
		}
		catch (Exception e)
		{
			return e;
		}
		throw new AssertionError("checkReturnValue returned for " + reply);
	}

	static void assertException(Class<?> type, String message, Exception e)
	{
		// Uses exact class equality, so a subclass never passes where a plain Exception is
		// expected.
		assertEquals(type, e.getClass());
		assertEquals(message, e.getMessage());
	}

	@Test
	public void succReturnsItsDataAsGiven() throws Exception
	{
		// A bare status is expected to report no XML and give "". A lower-case status is accepted,
		// and the XML after it is returned unchanged.
		RetMsgDecoder bare = new RetMsgDecoder("SUCC");
		bare.checkReturnValue();
		assertTrue(bare.getResult());
		assertFalse(bare.getIsDataSetXmlExist());
		assertEquals("", bare.getDataSetXml());

		RetMsgDecoder withData = new RetMsgDecoder("succ<NewDataSet><T><A>1</A></T></NewDataSet>");
		withData.checkReturnValue();
		assertTrue(withData.getIsDataSetXmlExist());
		assertEquals("<NewDataSet><T><A>1</A></T></NewDataSet>", withData.getDataSetXml());
	}

	@Test
	public void failThrowsTheExceptionOfItsTypeCode() throws Exception
	{
		// For the debug code, the trailing K, V pair is expected to stay out of data.
		Exception dbg = thrown(fail(RetMsgDecoder.EXCEPTION_TYPE_RUNNING_SERVER_DBG_EXCEPTION, "debug", "K", "V"));
		assertException(RunningServerDbgException.class, "debug", dbg);
		assertTrue(((RunningServerException) dbg).data.isEmpty());

		// The code is lower-cased and QTY repeats: the type must still match, and the later QTY
		// value 2 replaces 1 in data.
		Exception biz = thrown(fail(RetMsgDecoder.EXCEPTION_TYPE_RUNNING_SERVER_BIZ_EXCEPTION.toLowerCase(), "no stock",
				"ITEM", "pen", "QTY", "1", "QTY", "2"));
		assertException(RunningServerBizException.class, "no stock", biz);
		HashMap<String, String> expected = new HashMap<String, String>();
		expected.put("ITEM", "pen");
		expected.put("QTY", "2");
		assertEquals(expected, ((RunningServerException) biz).data);

		String[] codes = { "RSSE", "RSLE" };
		Class<?>[] types = { RunningServerSysException.class, RunningServerLocException.class };
		for (int i = 0; i < codes.length; i++)
		{
			Exception e = thrown(fail(codes[i], "broken", "STACK_TRACE", "at A.b", "LOC", "A.java:3"));
			// For these codes the message is built as: the message, a line separator, the
			// STACK_TRACE value, "Occured in : " with the LOC value, then another separator. There
			// is no break between the trace and the location text.
			assertException(types[i], "broken" + NL + "at A.b" + "Occured in : A.java:3" + NL, e);
			assertEquals("A.java:3", ((RunningServerException) e).data.get("LOC"));
			assertEquals("at A.b", ((RunningServerException) e).data.get("STACK_TRACE"));
		}

		assertException(Exception.class, "plain", thrown(fail(RetMsgDecoder.EXCEPTION_TYPE_RUNNING_SERVER_UNKNOWN_EXCEPTION, "plain")));
		// An unrecognised code, a FAIL with no XML, or rows only in a table other than MESSAGE
		// each give a plain Exception whose message is "Unknown Exception".
		assertException(Exception.class, "Unknown Exception", thrown(fail("XXXX", "other")));
		assertException(Exception.class, "Unknown Exception", thrown("FAIL"));
		assertException(Exception.class, "Unknown Exception", thrown("FAIL<NewDataSet><OTHER><KEY>RSBE</KEY></OTHER></NewDataSet>"));
	}

	@Test
	public void malformedRepliesAreRejected()
	{
		// null, a three-letter status, an unknown status word and FAIL with unclosed XML must each
		// make the constructor throw.
		for (String reply : new String[] { null, "SUC", "OKAY<NewDataSet/>", "FAIL<NewDataSet>" })
		{
			try
			{
				new RetMsgDecoder(reply);
				fail("accepted " + reply);
			}
			catch (Exception expected)
			{
			}
		}
	}
}
