/*
 * Fetches the firmware catalogue JSON in the background and hands it to a listener. doInBackground
 * gets the text through request. Outside developer mode it stores the text with a timestamp in
 * PrefHelper. It then calls onReceiveJson with the text or null, all on the worker thread.
 */
package kr.dravevel.papertube.task;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import kr.dravevel.papertube.PapertubeApplication;
import kr.dravevel.papertube.util.PrefHelper;
import kr.dravevel.sdk.util.NLog;

public class AsyncCheckFirmware extends AsyncTask <Void, Integer, Void>{

	String resultStr = null ;
	
	private final static int RETRY_LIMIT = 3 ;
	
	private static PrefHelper sInstance ;
			
	Context context = null ;
	
	CheckFwListener listener ;
	
	public AsyncCheckFirmware(Context context, CheckFwListener listener)
	{
		this.context = context ;
		this.listener = listener ;
	}
	
	@Override
	protected Void doInBackground(Void... params)
	{	
		// Null means the request failed; the null still reaches the listener below.
		resultStr = request();
		
		// Caching is skipped in developer mode, so those builds never overwrite the stored copy or
		// its check time.
		if(resultStr != null && !PapertubeApplication.DEVELOPER_MODE)
		{
			NLog.d("AsyncCheckFirmware result : " + resultStr);
			PrefHelper.getInstance(context).setFWCheckTime(System.currentTimeMillis());
			PrefHelper.getInstance(context).setFWJson(resultStr);
		}
		
		// Runs on the background thread, so the listener must not touch views directly.
		listener.onReceiveJson(resultStr);
		
		return null;
	}
		
	@Override
	protected void onPostExecute( Void result )
	{
		super.onPostExecute(result);
		
	}
	
	private String request()
	{
		InputStream in = null;
		String output = null;
	    try 
	    {
	    	NLog.d("FW request");
	    	String urlStr = "";
	    	// Developer mode reads a file of the same name from a separate server folder.
	    	if(PapertubeApplication.DEVELOPER_MODE)
	    		urlStr = "http://firmware.example/resource/dev_fw/firmware_all_3.json";
	    	else
	    		urlStr = "http://firmware.example/resource/fw20/firmware_all_3.json";

	    	URL url = new URL(urlStr);
	        
	        StringBuffer sb = new StringBuffer();
	        in = url.openStream();
	        BufferedReader br = new BufferedReader(new InputStreamReader(in));
	        
	        String str = null;
	        
	        // Lines are joined without separators, so line breaks are dropped, which JSON parsing
	        // tolerates.
	        while ((str = br.readLine()) != null)
	        {
	            sb.append(str);
	        }
	        
	        in.close();
	        output = sb.toString();
	        NLog.d("FW result : " + output);
	        
	        return output;
	    } 
	    catch (Exception ex)
	    {
	        // Any failure, such as a bad URL or a network error, falls through to return null.
	        ex.printStackTrace();
	    }
	    finally
	    {
	        if (null != in)
	        {
	            try
	            {
	                in.close();
	            } 
	            catch (Exception ex)
	            {
	            }
	        } 
	    }
		return null;
	}
	
	interface CheckFwListener
	{
		public void onReceiveJson(String json);
	}
}
