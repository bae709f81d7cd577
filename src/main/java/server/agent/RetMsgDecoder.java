/*
 * Decodes a server reply string whose first four characters are a SUCC or FAIL header. On success
 * it keeps the rest as dataset XML; on failure it reads an error type, a message and extra
 * key/value pairs from it. The constructor does all the parsing, so the getters reflect the reply
 * given at construction. Callers then run checkReturnValue, which returns quietly on success and
 * otherwise throws the matching running-server exception with the extra pairs copied in.
 */
package server.agent;

import dataset.DataSet;
import dataset.converter.DotNetXmlDataSetConverter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import running.exception.RunningServerBizException;
import running.exception.RunningServerDbgException;
import running.exception.RunningServerException;
import running.exception.RunningServerLocException;
import running.exception.RunningServerSysException;

public class RetMsgDecoder 
{
	/**
	 * Headers are compared with the first four characters regardless of case, so "succ" is
	 * accepted too.
	 */
	public static final String HEADER_SUCC = "SUCC";
	public static final String HEADER_FAIL = "FAIL";
	
	/**
	 * These codes come from the KEY column of the first MESSAGE row of a failure reply, and
	 * checkReturnValue picks the exception class by comparing against them case-insensitively.
	 */
	public static final String EXCEPTION_TYPE_RUNNING_SERVER_DBG_EXCEPTION = "RSDE"; 
	public static final String EXCEPTION_TYPE_RUNNING_SERVER_BIZ_EXCEPTION = "RSBE";
	public static final String EXCEPTION_TYPE_RUNNING_SERVER_SYS_EXCEPTION = "RSSE";
	public static final String EXCEPTION_TYPE_RUNNING_SERVER_LOC_EXCEPTION = "RSLE";
	public static final String EXCEPTION_TYPE_RUNNING_SERVER_UNKNOWN_EXCEPTION = "UKWN";
	
	private boolean m_result;
	private String m_dataSetXml;
	private boolean m_isDataSetXmlExist;
	private boolean m_isAdditionalDataExist;
	private String m_exceptionType;
	private String m_exceptionMessage;
	/**
	 * Holds the KEY/VALUE pairs from MESSAGE rows after the first; if a key repeats, the value
	 * from its last row wins.
	 */
	private HashMap<String, String> m_additionalData;
	
	private String m_srcRetMessage; 
	
	public boolean getIsAdditionalDataExist() { return m_isAdditionalDataExist; }
	public boolean getResult() { return m_result; }
	public String getDataSetXml() { return m_dataSetXml; }
	public boolean getIsDataSetXmlExist() { return m_isDataSetXmlExist; }
	public String getExceptionType() { return m_exceptionType; }
	public String getExceptionMessage() { return m_exceptionMessage; } 

	public void putAdditionalDataValue(String key, String value) { m_additionalData.put(key, value); }
	public String getAdditionalDataValue(String key) { return m_additionalData.get(key); }
	public Set<String> getAdditionalDataKeySet() { return m_additionalData.keySet(); }
	
	public RetMsgDecoder(String retMsg) throws Exception
	{
		m_result = false;
		m_dataSetXml = "";
		m_isDataSetXmlExist = false;
		m_isAdditionalDataExist = false;
		m_exceptionType = "";
		m_exceptionMessage = "";
		m_additionalData = new HashMap<String, String>();
		m_srcRetMessage = null;
		
		String result = ""; 
		int startIdx = 0;
		// A reply shorter than four characters cannot hold a header, so it is rejected before
		// substring could run past the end.
		if (retMsg == null || retMsg.length() < 4)
		{
			throw new Exception("Invalid return message");
		}		
		
		m_srcRetMessage = retMsg;
		
		result = m_srcRetMessage.substring(startIdx, startIdx + 4);

		if (result.equalsIgnoreCase(HEADER_SUCC))
		{
			parseSuccMessage();
		}
		else if (result.equalsIgnoreCase(HEADER_FAIL))
		{
			parseFailMessage();
		}
		else
		{
			throw new Exception("Fail to parse message. The message doesn't start with a defined header.\n message : " + m_srcRetMessage);
		}
	}	
	
	private void parseSuccMessage() throws Exception
	{
		int startIdx = 4;
		try
		{
			// A bare "SUCC" carries no dataset, so the XML stays empty and the exist flag stays
			// false; anything after the header, as in "SUCC<xml>", becomes the XML text.
			if (m_srcRetMessage.length() == 4)
			{
				m_dataSetXml = "";
				m_isDataSetXmlExist = false;
			}
			else
			{
				m_dataSetXml = m_srcRetMessage.substring(startIdx);	
				m_isDataSetXmlExist = true;				
			}
			m_result = true;			
		}
		catch(Exception e)
		{
			m_result = false;
			m_dataSetXml = null;		
			m_isDataSetXmlExist = false;
			m_isAdditionalDataExist = false;
			m_additionalData.clear();
			throw e;
		}
	}
	
	private void parseFailMessage() throws Exception
	{		
		int startIdx = 4;		
		
		try
		{
			// The text after the header is stored even on failure, but m_isDataSetXmlExist stays
			// false, so callers see no dataset.
			m_dataSetXml = m_srcRetMessage.substring(startIdx);
			DataSet ds = DotNetXmlDataSetConverter.convertToDataSet(m_dataSetXml);
			// Without a MESSAGE table the exception type stays empty, so checkReturnValue falls
			// through to its generic "Unknown Exception".
			if (ds != null && ds.isExistTable("MESSAGE"))
			{
				// Row 0 supplies the error code and text; for example, KEY "RSBE" with VALUE "bad
				// input" makes checkReturnValue throw RunningServerBizException("bad input").
				m_exceptionType = ds.getTable("MESSAGE").getRow(0).getString("KEY");
				m_exceptionMessage = ds.getTable("MESSAGE").getRow(0).getString("VALUE");				
				
				
				if (ds.getTable("MESSAGE").getRowCount() > 1)
				{					
					//Message 속성 읽어서 설정
					for (int idx=1; idx < ds.getTable("MESSAGE").getRowCount(); idx++)
					{
						m_additionalData.put(ds.getTable("MESSAGE").getRow(idx).getString("KEY"), ds.getTable("MESSAGE").getRow(idx).getString("VALUE"));				
					}
					
					m_isAdditionalDataExist = true;
				}
				else
				{
					m_isAdditionalDataExist = false;
				}
			}			
			m_result = false;
		}
		catch(Exception e)
		{
			m_result = false;
			m_dataSetXml = null;
			m_exceptionType = "";
			m_exceptionMessage = "";
			m_isAdditionalDataExist = false;
			m_additionalData.clear();
			throw e;
		}
	}

	/**
	 * Copies each additional pair into the exception's data map, so callers can read the server's
	 * extra details from the thrown exception.
	 */
	private void copyAdditionalData(RunningServerException ex)
	{
	    Set<String> keys = m_additionalData.keySet();
	    Iterator<String> it = keys.iterator();
	    String key = null;
	    String value = null;
	    
	    while (it.hasNext())
	    {
	        key = it.next();
	        value = m_additionalData.get(key);
	        
	        ex.data.put(key, value);
	    }
	}
	
	/**
	 * Surfaces failures after construction: a SUCC reply returns normally, while a FAIL reply
	 * always ends in a throw whose class depends on the exception type code.
	 */
	public void checkReturnValue() throws Exception
	{
		if (m_result == true)
		{			
			return;
		}
		
		if (m_exceptionType.equalsIgnoreCase(EXCEPTION_TYPE_RUNNING_SERVER_DBG_EXCEPTION))
		{
			throw new RunningServerDbgException(m_exceptionMessage);
		}
		else if (m_exceptionType.equalsIgnoreCase(EXCEPTION_TYPE_RUNNING_SERVER_BIZ_EXCEPTION))
		{
		    RunningServerBizException ex = new RunningServerBizException(m_exceptionMessage);
			copyAdditionalData(ex);
		    
		    throw ex;
		}
		else if (m_exceptionType.equalsIgnoreCase(EXCEPTION_TYPE_RUNNING_SERVER_SYS_EXCEPTION))
		{
			// For system and location errors the server's stack trace is appended on a new line,
			// then the location text. This rewrites m_exceptionMessage itself, so
			// getExceptionMessage afterwards returns the longer text.
			if (m_additionalData.containsKey("STACK_TRACE")) 
			{
			    m_exceptionMessage += System.lineSeparator() + m_additionalData.get("STACK_TRACE");
			}
			
			if (m_additionalData.containsKey("LOC")) 
			{
			    m_exceptionMessage += "Occured in : " + m_additionalData.get("LOC") + System.lineSeparator();
			}
			
		    RunningServerSysException ex = new RunningServerSysException(m_exceptionMessage);
            copyAdditionalData(ex);

			throw ex;
		}
		else if (m_exceptionType.equalsIgnoreCase(EXCEPTION_TYPE_RUNNING_SERVER_LOC_EXCEPTION))
		{
			if (m_additionalData.containsKey("STACK_TRACE")) 
			{
			    m_exceptionMessage += System.lineSeparator() + m_additionalData.get("STACK_TRACE");
			}
			
			if (m_additionalData.containsKey("LOC")) 
			{
			    m_exceptionMessage += "Occured in : " + m_additionalData.get("LOC") + System.lineSeparator();
			}
			
		    RunningServerLocException ex = new RunningServerLocException(m_exceptionMessage);
            copyAdditionalData(ex);

			throw ex;
		}
		else if (m_exceptionType.equalsIgnoreCase(EXCEPTION_TYPE_RUNNING_SERVER_UNKNOWN_EXCEPTION))		
		{
			// "UKWN" yields a plain Exception that keeps the server's message, whereas an
			// unrecognised or empty code reports only "Unknown Exception".
			throw new Exception(m_exceptionMessage);
		}
		else 
		{
			throw new Exception("Unknown Exception");
		}
						
	}
}
