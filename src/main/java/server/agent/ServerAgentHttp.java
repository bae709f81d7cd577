/*
 * Posts a dataset as XML to a running-server endpoint and returns the reply either as a DataSet or
 * as raw XML. Each public call opens a fresh client and delegates to the private executeService,
 * which posts, reads the body, decodes it with RetMsgDecoder and throws on a failure reply; the
 * client is then closed. A static path style is learned on the first call and used by every later
 * request. Schema tables in a returned dataset are folded into column metadata and then removed.
 */
package server.agent;

import dataset.DataSet;
import dataset.DataTable;
import dataset.converter.DotNetXmlDataSetConverter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class ServerAgentHttp 
{
	/**
	 * Stays null until the first request settles it: "tomcat" selects "/running", and any other
	 * value selects "/running/". Because it is static, one detection covers every instance and URL
	 * in the process.
	 */
	private static String wasType = null;
	private String  url = null;
	
	public ServerAgentHttp() throws Exception
	{
		// Takes the endpoint from the RSURL system property; if it is missing or blank, the other
		// constructor throws.
		this(System.getProperty("RSURL"));
	}

	public ServerAgentHttp(String serviceUrl) throws Exception
	{
		if( serviceUrl == null || serviceUrl.trim().length() == 0)
		{
			throw new Exception("SET Request URL ex)-DRSURL=http://localhost:8080");
		}
		this.url = serviceUrl.trim();
	}
	
	public DataSet executeService(String actID, DataSet refDS, String inDTName, String outDTName) throws Exception
	{	
		if( url == null)
		{
			return null;
		}
		DataSet retDs = null;
		RetMsgDecoder rmd = null;		
		CloseableHttpClient httpClient = HttpClients.createDefault();
		try 
		{
			// The first call tries "/running/". If it fails with a message containing "404", the
			// style becomes "tomcat" and the same request is resent to "/running"; if it succeeds,
			// the style is fixed as "was". Any other error propagates and leaves detection to the
			// next call.
			if (wasType == null) 
			{
				try 
				{
					rmd = executeService(httpClient, actID, refDS, inDTName, outDTName);
				}
				catch(Exception e) 
				{
					if( e.getMessage().indexOf("404") > -1 )
					{
						wasType = "tomcat";
					}
					else
					{
						throw(e);
					}
				}
				if(wasType != null && wasType.equals("tomcat"))
				{
					rmd = executeService(httpClient, actID, refDS, inDTName, outDTName);
				}
				else
				{
					wasType="was";
				}
			}
			else 
			{				
				rmd = executeService(httpClient, actID, refDS, inDTName, outDTName);
			}		
			// rmd is set on every path that reaches here, because a failed request or a failure
			// reply throws instead of returning.
			if (rmd.getIsDataSetXmlExist()) 
			{
				// The XML after the SUCC header becomes a DataSet whose schema tables are applied
				// and stripped; with no XML the method returns null.
				retDs = DotNetXmlDataSetConverter.convertToDataSet(rmd.getDataSetXml());
				retriveMetaDataInfo(retDs);
			}
			return retDs;
		}
		catch(Exception e)
		{
			throw e;
		}
		finally 
		{
			httpClient.close();
		}
	}
	
	/**
	 * Uses the same request and path detection as executeService, but returns the reply XML
	 * unconverted, so schema tables remain in it.
	 */
	public String executeServiceXml(String actID, DataSet refDS, String inDTName, String outDTName) throws Exception
	{
		if( url == null)
		{
			return null;
		}
		String retStr = null;		
		RetMsgDecoder rmd = null;		
	    CloseableHttpClient httpClient = HttpClients.createDefault();
	    try 
		{
	        if (wasType == null) 
	        {
	        	try 
		        {
	        		rmd = executeService(httpClient, actID, refDS, inDTName, outDTName);	    
	        	}
	        	catch(Exception e) 
	        	{
	        		if( e.getMessage().indexOf("404") > -1 )
	        		{
	        			wasType = "tomcat";
        			}
	        		else
	        		{
	        			throw(e);
	        		}
	        	}
		        if(wasType != null && wasType.equals("tomcat"))
	        	{
		        	rmd = executeService(httpClient, actID, refDS, inDTName, outDTName);	    
	        	}
	        	else
	        	{
	        		wasType="was";
	        	}
	        }
	        else 
	        {				
	            rmd = executeService(httpClient, actID, refDS, inDTName, outDTName);
	        }		
	        if (rmd.getIsDataSetXmlExist()) 
	        {
	        	retStr = rmd.getDataSetXml();
	        }
	        return retStr;
		}
		catch(Exception e)
		{
			throw e;
		}
		finally 
		{
			httpClient.close();
		}
	}
	
	private RetMsgDecoder executeService(CloseableHttpClient client, String actID, DataSet refDS, String inDTName, String outDTName) throws Exception
	{
	    HttpPost post = null;
	    if(wasType != null && wasType.equals("tomcat"))
	    {
	        post = new HttpPost(url+"/running");
	    }
	    else
        {
            post = new HttpPost(url+"/running/");
        }
        // The activity id and the input and output table names travel as headers, while the body
        // is refDS serialised to XML in UTF-8.
        post.addHeader("BIZACTOR_ACTID", actID);
        post.addHeader("BIZACTOR_INDT", inDTName);
        post.addHeader("BIZACTOR_OUTDT", outDTName);

        post.setEntity(new StringEntity(DotNetXmlDataSetConverter.convertFromDataSet(refDS),"UTF-8") );
        CloseableHttpResponse httpRes = client.execute(post);

        StringBuilder      sb = new StringBuilder();
        BufferedReader br = null;
        try 
        {
            InputStream is = httpRes.getEntity().getContent();
            if (is != null) 
            {
                br = new BufferedReader( new InputStreamReader(is, "UTF-8") );
                char[] charBuffer = new char[2048];
                int byteRead = -1;
                // The whole body is read in 2048-char chunks before the status is checked. A 404
                // reply is therefore consumed and then reported as an Exception whose message is
                // "404", which the callers' detection looks for.
                while( (byteRead = br.read(charBuffer)) > 0 ) 
                {
                    sb.append(charBuffer, 0 , byteRead);
                }
            }
            if( httpRes.getStatusLine().toString().indexOf("404") > -1 )
            {
                throw new Exception("404");
            }
        } 
        catch (IOException ex) 
        {
            throw ex;    
        } 
        finally 
        {
            if (br != null) 
            {
                try 
                {
                    br.close();
                } 
                catch (IOException ex) 
                {
                    throw ex;
                }
            }
        }    
        RetMsgDecoder rmd;
        rmd = new RetMsgDecoder(sb.toString());

        // Throws the mapped running-server exception for a FAIL reply, so only successful decoders
        // are returned.
        rmd.checkReturnValue();		
        return rmd;
	}
	
	/**
	 * Applies the rows of each "<table>_SCHEMA_" table to the column named in COL_NAME of
	 * "<table>". COL_SIZE, COL_SCALE, COL_SQL_TYPE and COL_PRECISION set the display size, scale,
	 * SQL type and precision.
	 */
	private void retriveMetaDataInfo(DataSet ds)
	{
		//메타 테이블이 없으면 count가 0이므로 바로 return
		int metaTableCount = 0;
		for(int i = 0; i< ds.getTableCount();i++)
		{
			if(ds.getTableName(i).endsWith("_SCHEMA_"))
			{
				metaTableCount++;
			}
		}
		
		if(metaTableCount == 0)	return;
		
		// A second pass fills an array sized by the first count, so the schema tables can be used
		// and later removed by reference.
		DataTable[] metaTables = new DataTable[metaTableCount];
		int index = 0;
		for(int i = 0; i< ds.getTableCount();i++)
		{
			if(ds.getTableName(i).endsWith("_SCHEMA_"))
			{
				metaTables[index++] = ds.getTable(i);
			}
		}
		
		String tableName = null;
		String metaTableName = null;
		String colName = null;
		
		for(int i = 0 ; i< metaTableCount;i++)
		{
			metaTableName = metaTables[i].getName();
			// Drops the eight-character "_SCHEMA_" suffix; for example, "EMP_SCHEMA_" gives "EMP",
			// the table whose columns receive the metadata.
			tableName = metaTableName.substring(0,metaTableName.length()-8);
			for(int j = 0 ; j < metaTables[i].getRowCount();j++)
			{
				colName = metaTables[i].getRow(j).getString("COL_NAME");
				ds.getTable(tableName).getColumn(colName).setDisplaySize(metaTables[i].getRow(j).getInt("COL_SIZE"));
				ds.getTable(tableName).getColumn(colName).setScale(metaTables[i].getRow(j).getInt("COL_SCALE"));
				ds.getTable(tableName).getColumn(colName).setSqlType(metaTables[i].getRow(j).getInt("COL_SQL_TYPE"));
				ds.getTable(tableName).getColumn(colName).setPrecision(metaTables[i].getRow(j).getInt("COL_PRECISION"));
			}
		}
		
		for (int i = 0; i < metaTableCount; i++)
		{
			ds.removeTable(metaTables[i]);
			metaTables[i] = null;
		}
	}
}
