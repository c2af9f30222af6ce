/*
 * Looks up firmware metadata for a device and starts firmware downloads. getFwData serves the
 * catalogue JSON stored in PrefHelper if it is under an hour old and otherwise fetches it with
 * AsyncCheckFirmware. Either way, parseJson turns the device's entry into a FirmwareData for the
 * listener. downloadFwFile joins that entry's location to a base URL and to firmDir and starts an
 * AsyncFirmDownload.
 */
package kr.dravevel.papertube.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import kr.dravevel.papertube.PapertubeApplication;
import kr.dravevel.papertube.util.PrefHelper;

import org.json.JSONObject;

public class FirmwareManager
{
	private static FirmwareManager sInstance;
	private Context mContext;
	
	public static final String firmDir = Environment.getExternalStorageDirectory() + "/dravevel/firmware";
	
	/**
	 * Lazily created singleton that keeps the Context from the first call; contexts passed later
	 * are ignored.
	 */
	public static FirmwareManager getInstance(Context context)
	{
		if(sInstance == null)
		{
			sInstance = new FirmwareManager(context);
		}
		return sInstance;
	}
	
	private FirmwareManager(Context context)
	{
		mContext = context;
	}

	public void getFwData()
	{
		// With no device name or listener, nothing is parsed, so this only refreshes the stored
		// JSON.
		getFwData(null, null);
	}
	
	public void getFwData(final String deviceName, final FwDataListener listener)
	{
		// Use the cached JSON if it was fetched within the last hour
		if(PapertubeApplication.DEVELOPER_MODE == false 
				&& System.currentTimeMillis() - PrefHelper.getInstance(mContext).getFWCheckTime() < 1000 * 60 * 60 
				&& PrefHelper.getInstance(mContext).getFWJson().length() != 0)
		{
			// Reached only outside developer mode, when the stored JSON is non-empty and the last
			// check is under 3,600,000 ms (1000 * 60 * 60) old.
			String fwJson = PrefHelper.getInstance(mContext).getFWJson();
			if(listener != null && deviceName != null)
				parseJson(deviceName, listener, fwJson);
			return;
		}
		
		final AsyncCheckFirmware.CheckFwListener checkListener = new AsyncCheckFirmware.CheckFwListener()
		{
			@Override
			public void onReceiveJson(String json)
			{
				if(listener != null && deviceName != null)
					parseJson(deviceName, listener, json);
				
			}
		};
		
		new AsyncCheckFirmware(mContext, checkListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	public AsyncFirmDownload downloadFwFile(FirmwareData data,AsyncFirmDownload.FirmDownloadListener listener)
	{
		String url;
		
		if(PapertubeApplication.DEVELOPER_MODE)
			url = "http://firmware.example/resource/dev_fw";
		else
			url = "http://firmware.example/resource/fw20";
		
		// location is appended to both the URL and firmDir, so a location such as "/x/fw.bin"
		// mirrors the server path under the local firmware folder.
		url += data.location;
		
		AsyncFirmDownload fwDown = new AsyncFirmDownload(mContext, url, firmDir + data.location,listener);
		fwDown .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		// The task is returned so the caller can call setCancel on it.
		return fwDown;
	}
	
	public class FirmwareData
	{
		public String deviceName = "";
		public String version = "";
		public String location = "";
		public long size = 0;
	}
	
	private void parseJson(final String deviceName, final FwDataListener listener, String json)
	{
		try
		{
			JSONObject allObj = new JSONObject(json);
			
			// The JSON must hold one object per device name with a "COMMON" object giving
			// location, version and size; a missing key throws JSONException, which the catch
			// turns into a null result.
			JSONObject devObj = allObj.getJSONObject(deviceName);
			if(devObj == null)
				listener.onReceiveFwData(null);
			else
			{
				JSONObject cmObj = devObj.getJSONObject("COMMON");
				if(cmObj == null)
					listener.onReceiveFwData(null);
				else
				{
					FirmwareData fwData = new FirmwareData();

					fwData.deviceName = deviceName;
					fwData.location = cmObj.getString("location");
					fwData.version = cmObj.getString("version");
					fwData.size = cmObj.getLong("size");

					listener.onReceiveFwData(fwData);
				}
			}

		} 
		catch (Exception e)
		{
			listener.onReceiveFwData(null);
			e.printStackTrace();
		}
	}
		
	public interface FwDataListener
	{
		public void onReceiveFwData(FirmwareData fwData);
	}
}
