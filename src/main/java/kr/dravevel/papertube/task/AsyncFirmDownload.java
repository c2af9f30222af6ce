/*
 * Downloads a firmware file over HTTP to a local path on a background thread and reports progress
 * and outcome through FirmDownloadListener. doInBackground runs download, which streams the
 * response into the destination file while checking a cancel flag, and then calls one of complete,
 * cancel or fail. setCancel can be called from another thread at any time. The flag is read during
 * the copy loop and again after it, and a cancelled run or one that throws deletes the partly
 * written file.
 */
package kr.dravevel.papertube.task;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import kr.dravevel.papertube.util.Constants;
import kr.dravevel.sdk.util.NLog;

public class AsyncFirmDownload extends AsyncTask <Void, Integer, Void>{
	
	public static final int DOWNLOAD_STATE_DOWNLOADING = 1;
	public static final int DOWNLOAD_STATE_END = 2;
	public static final int DOWNLOAD_STATE_FAIL = 3;
	public static final int DOWNLOAD_STATE_CANCEL = 4;
	/**
	 * Volatile because setCancel runs on another thread while the copy loop reads the flag.
	 */
	volatile boolean m_bDownloadCancel = false;
	/**
	 * Minimum number of milliseconds between two progress callbacks.
	 */
	private static final long BR_INTERVAL = 100;

	String url = "";
	Context mContext = null ;
	
	boolean success = false;
	
	String filePath = "";
	
	private FirmDownloadListener firmDownloadListener;
	
	/**
	 * Set from the response Content-Length once the server answers with 200.
	 */
	private int contentLength = 0;
	
	public void setCancel(){
		NLog.d("AsyncFirmDownload setCancel=" + m_bDownloadCancel);
		m_bDownloadCancel = true;
	}

	public interface FirmDownloadListener{
		public void firmwareDownloadState(int downPercent, int currentLength, int totalLength);
		public void firmwareDownloadComplete();
		public void firmwareDownloadFail();
		public void firmwareDownloadCancel();
	}
	
	public AsyncFirmDownload(Context context, String downUrl, String filePath, FirmDownloadListener listener)
	{
		NLog.d("AsyncFirmDownload" ) ;
		this.url = downUrl ;
		this.mContext = context ;
		this.filePath = filePath ;
		this.firmDownloadListener = listener;
	}
	
	@Override
	protected void onPostExecute( Void result )
	{
		super.onPostExecute(result);
		
	}
	
	@Override
	protected Void doInBackground( Void... params)
	{
		
		// A false result is reported as a cancel if the flag is set and as a failure otherwise;
		// every listener call here runs on the worker thread.
		if(!download(url, filePath)){
			if(firmDownloadListener != null){
				if(m_bDownloadCancel) firmDownloadListener.firmwareDownloadCancel();
				else firmDownloadListener.firmwareDownloadFail();
			}
		}else{
			if(firmDownloadListener != null){
				firmDownloadListener.firmwareDownloadComplete();
			}
		}
		
		return null;
	}
	
	private boolean download(String url, String destFile)
	{
	    int count = 0;
	    boolean retValue =false;
	    byte data[] = new byte[1024];
	    HttpURLConnection httpConnection = null;
	    File destinationFile = null;
	    FileOutputStream fosDestination = null;
	    BufferedOutputStream bosDestination = null;
	    InputStream isBuffer = null;
	    
	    BufferedInputStream buff = null;
	    
	    try
	    {
	        URL downloadUrl = null;
	        // Spaces become %20 first; Uri.encode then escapes each character that is not in
	        // Constants.ALLOWED_URI_CHARS.
	        String resultStr = url.replace(" ", "%20");
    		try
    		{
    			// Encode the link so that symbols such as spaces, _ or # are handled as part of the URL
		        String encodedUrl = Uri.encode(resultStr, Constants.ALLOWED_URI_CHARS);		        		    		
		        downloadUrl = new URL(encodedUrl);
				
			}
    		catch (MalformedURLException e1)
    		{
    			// A malformed URL leaves downloadUrl null, so the openConnection call below throws
    			// and the outer catch makes the method return false.
    			e1.printStackTrace();
    		} 

	        NLog.d("AsyncFirmDownload url=" + resultStr);
	        httpConnection = (HttpURLConnection) downloadUrl.openConnection();
	        
	        httpConnection.setRequestMethod("GET");
	        httpConnection.setConnectTimeout(30000);
	        httpConnection.setReadTimeout(30000);
	        httpConnection.setDoInput(true);
	        
	        httpConnection.connect();
	        
	        NLog.d("AsyncFirmDownload getResponseCode=" + httpConnection.getResponseCode());
	        
	        // Any status other than 200 skips the copy and returns false without touching the
	        // destination file.
	        if(httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
	        {
	            long last_updateTime = 0;
	            
	            destinationFile = new File(destFile);
	            
		        File dir = new File(destinationFile.getParent());
		        // Missing parent folders are created, and an old file of the same name is deleted
		        // so the write starts from empty.
		        if(!dir.exists()){
		        	dir.mkdirs();
		        }
		        if(destinationFile.exists())
		        	destinationFile.delete();
		        	
	            isBuffer = httpConnection.getInputStream();
	            buff = new BufferedInputStream(isBuffer);

	            fosDestination = new FileOutputStream(destinationFile);
	            bosDestination = new BufferedOutputStream(fosDestination);

    			contentLength = httpConnection.getContentLength();

	            int totalCount = 0;
            
	            while ( (count= buff.read(data)) != -1)
	            {
            		// Checked after each read, so a cancel takes effect within one 1024-byte
            		// block.
            		if(m_bDownloadCancel) break;
                
	                bosDestination.write(data, 0, count);
	                totalCount += count;
	                
	            	long now_updateTime = System.currentTimeMillis();
	            	// Throttles callbacks; last_updateTime starts at 0, so the first chunk always
	            	// reports.
	            	if((now_updateTime - last_updateTime) > BR_INTERVAL)
	            	{
	        			int downPercent = 0;
	        			if(contentLength != 0)
	        				downPercent = (int) ((long) totalCount * 100 / contentLength);
	            		
	                	// Progress stops at 99, so 100 percent is only signalled through
	                	// firmwareDownloadComplete.
	                	if(downPercent >= 100) downPercent = 99;
            			if(firmDownloadListener != null)
            				firmDownloadListener.firmwareDownloadState(downPercent, totalCount, contentLength);

	    	    		last_updateTime = now_updateTime;
	            	}
	            }
	            
	            bosDestination.flush();
	            
	            NLog.d("AsyncFirmDownload download filesize=" + totalCount + "contentLength=" + contentLength + "destFile" + destinationFile.length() + "m_bDownloadCancel=" + m_bDownloadCancel);
	            // A cancelled download deletes what was written and returns false.
	            if(m_bDownloadCancel){
	            	if(destinationFile.exists()) destinationFile.delete();
	        		return retValue;
	            }

        		retValue = true;
	        }
	    }
	    catch(Exception e)
	    {
	    	// Remove a partially written file
	    	if(destinationFile != null && destinationFile.exists()) destinationFile.delete();
	    }
	    finally
	    {
	        // Each stream and the connection is closed in its own try, so one failing close does
	        // not skip the rest.
	        if(isBuffer != null)
	        {
	            try {isBuffer.close();}
	            catch(Exception e){}
	            isBuffer = null;
	        }

	        if(buff != null)
	        {
	            try {buff.close();}
	            catch(Exception e){}
	            buff = null;
	        }
	            
	        if(fosDestination != null)
	        {
	            try {fosDestination.close();}
	            catch(Exception e){}
	            fosDestination = null;
	        }
	            
	        if(bosDestination != null)
	        {
	            try {bosDestination.close();}
	            catch(Exception e){}
	            bosDestination = null;
	        }
	            
	        if(httpConnection != null)
	        {
	            try {httpConnection.disconnect();}
	            catch(Exception e){}
	            httpConnection = null;
	        }
	    }	
	    return retValue;
	}
}
