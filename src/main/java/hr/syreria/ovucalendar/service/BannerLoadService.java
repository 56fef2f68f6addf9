/*
 * Runs a started service that keeps the local copies of a fixed list of banner images up to date.
 * A start intent carrying LOAD_BANNERS_ACTION acquires a partial wake lock and launches a worker
 * thread. If a network is active, the thread shares one HTTP client across all files. For each
 * name it sends a HEAD request when a local copy exists, or downloads at once when it does not,
 * and replaces the local file only after a complete download. When no download fails it records
 * the time in preferences, then calls stopSelf, and onDestroy releases the wake lock.
 */
package hr.syreria.ovucalendar.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import hr.syreria.ovucalendar.common.PreferencesManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * Loads banner picture files from server into local storage.
 * 
 */
public class BannerLoadService extends Service {
	
	public static final String DEVELOPER = ""
			+ "App Developer: Alex Sample ( dev.sample[@]mail.example )";
	
	/**
	 * Prefixed with the class name so the action string cannot collide with others; handleStart
	 * compares the intent's action against it exactly.
	 */
	public static final String LOAD_BANNERS_ACTION = BannerLoadService.class.getName() + ".LOAD_BANNERS_ACTION";
	
	private static final String TAG = BannerLoadService.class.getSimpleName();
	
	/**
	 * File names are appended to this base directly, so an override set through the system
	 * property must end with a slash.
	 */
	private static final String BASE_BANNERS_URL = System.getProperty("ovucalendar.banners.url", "http://banners.example/kalendar_app_banneri/");
	
	private static final int SERVER_CODE_OK = 200;
	/**
	 * Used in milliseconds as both the connect and the read timeout of every request, so each
	 * stalled request gives up after 50 seconds.
	 */
	public static final int MAX_SOCKET_TIMEOUT = 50000;
	
	/**
	 * Processed in this order; each name is also the local file name in the app's files directory,
	 * with a ".tmp" sibling used while downloading.
	 */
	public static final String[] BANNER_FILES = new String[] {
		"banner1.jpg",
		"banner2.jpg",
		"banner3.jpg",
		"banner4.jpg",
		"banner5.jpg",
		"banner6.jpg",
		"banner7.jpg"
	};

	private final IBinder mBinder = new DataServiceBinder();
	private PowerManager pm;
	private PowerManager.WakeLock wakeLock;
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	@Override
	public void onCreate() {
		pm = (PowerManager) getSystemService(POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GPS service actions");
		// One release in onDestroy frees it, however many starts acquired it.
		wakeLock.setReferenceCounted(false);
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		super.onDestroy();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// A null intent, as delivered when the system restarts the service, falls through
		// handleStart without starting any work.
		handleStart(intent, startId);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// the default implementation calls onStart, which handles the intent
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void handleStart(Intent intent, int startId) {
		if ((intent != null) && (intent.getAction() != null) && 
				LOAD_BANNERS_ACTION.equals(intent.getAction())) {
			// Every matching start creates a new thread, and the device stays awake until the
			// service is destroyed.
			wakeLock.acquire();
			new GetDataFromServerAsync().start();
		}
	}
	
	public class DataServiceBinder extends Binder {

	    public BannerLoadService getService() {
	        return BannerLoadService.this;
	    }
	    
	}
	
	
	/**
	 * Does the work and then stops the service on the same thread, mirroring the
	 * background-then-finish pattern through its method names.
	 */
	class GetDataFromServerAsync extends Thread {

		@Override
		public void run() {
			doInBackground();
			onPostExecute();
		}
		
		/**
		 * Returns true when the file exists afterward and, for uncompressed bodies, its size
		 * equals Content-Length; a body reported as 20480 bytes must yield a 20480-byte file,
		 * while an unknown length of -1 can never match. A null stream throws at the first read
		 * and yields false.
		 */
		private boolean downloadFileContent(HttpResponse response, InputStream is, File targetFile, boolean isCompressed) {
			boolean result = false;
			OutputStream output = null;
			try {
				long lenghtOfFile = response.getEntity().getContentLength();
				
				InputStream input = new BufferedInputStream(is, 16384);
				output = new FileOutputStream(targetFile);
			    byte data[] = new byte[4096];
			    int count;
			    while ((count = input.read(data)) != -1) {
			        output.write(data, 0, count);
			    }
			    output.flush();
			    output.close();
			    input.close();
			    
			    if (!targetFile.exists()) {
			    	result = false;
			    } else {
			    	// With gzip, Content-Length counts compressed bytes, so it cannot be compared
			    	// with the decompressed file size.
			    	if (isCompressed) {
			    		result = true;
			    	} else {
			    		//check file length
			    		result = (targetFile.length() == lenghtOfFile);
			    	}
			    }
			    
			} catch (Exception ex) {
				Log.d(TAG, "File downlowd error", ex);
				// The caller closes the input stream; a failed read must not leave the file open.
				try {
					if (output != null) {
						output.close();
					}
				} catch (Exception e) {
				}
			}
			return result;
		}
		
		/**
		 * Resolves every name inside the app's private files directory.
		 */
		private File fileNameToLocalFile(String fileName) {
			return new File(getApplicationContext().getFilesDir(), fileName);
		}
		
		/**
		 * Returns true only when a 200 response was fully written and moved into place; other
		 * status codes, a null response or any exception give false.
		 */
		private boolean requestAndDownloadFile(DefaultHttpClient httpClient, String fileName) {
			boolean result = false;
			
			try {
				HttpRequestBase httpRequest = new HttpGet(BASE_BANNERS_URL + fileName);
				httpRequest.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, MAX_SOCKET_TIMEOUT);
				HttpConnectionParams.setConnectionTimeout(httpRequest.getParams(), MAX_SOCKET_TIMEOUT);
				HttpConnectionParams.setSoTimeout(httpRequest.getParams(), MAX_SOCKET_TIMEOUT);
				HttpResponse response = httpClient.execute(httpRequest);
				if (response != null) {
					InputStream is = null;
					boolean isCompressed = false;
					try {
						if (SERVER_CODE_OK == response.getStatusLine().getStatusCode()) {
							// The body is decompressed only when the server labels it gzip; any
							// other encoding is saved as received.
							if (null != response.getEntity().getContentEncoding() && 
									response.getEntity().getContentEncoding().getValue().equalsIgnoreCase("gzip")) {
								isCompressed = true;
								is = new GZIPInputStream(response.getEntity().getContent());
							} else {
								is = response.getEntity().getContent();
							}
						}
					} catch (Exception e) {
						Log.d(TAG, "requestAndDownloadFile", e);
					}
					
					try {
						switch (response.getStatusLine().getStatusCode()) {
							case SERVER_CODE_OK:
					    		// Writing to a temporary file first means a failed or partial
					    		// download never replaces the banner already on disk.
					    		File localFile = fileNameToLocalFile(fileName + ".tmp");
					    		if (downloadFileContent(response, is, localFile, isCompressed)) {
					    			File oldFile = fileNameToLocalFile(fileName);
							    	// The old file is deleted first because File.renameTo may fail
							    	// when the target already exists.
							    	if (oldFile.exists()) {
							    		oldFile.delete();
							    	}
							    	localFile.renameTo(oldFile);
							    	
					    			result = true;
					    		} else {
					    			result = false;
					    		}
								break;
							default: 
								// An unread reply would keep the client's one connection from the
								// next file.
								EntityUtils.consume(response.getEntity());
								result = false;
								break;
						}
					} finally {
						if (is != null) {
							is.close();
						}
					}
				}
			} catch (SocketTimeoutException e) {
				Log.d(TAG, "requestAndDownloadFile", e);
			} catch (Exception e) {
				Log.d(TAG, "requestAndDownloadFile", e);
			}
			
			return result;
		}
		
		/**
		 * Checks whether the file is missing in the local storage or older than
		 * the file on the server.
		 * @param httpClient client used for the HEAD request
		 * @param fileName banner file name
		 * @return true if the file should be downloaded
		 */
		private boolean checkIfFileNotExistOrOld(DefaultHttpClient httpClient, String fileName) {
			// Issues a HEAD request only when a local copy exists; a non-200 reply, a missing or
			// unparsable Last-Modified header, or a network error all return false, so the
			// existing copy is kept.
			boolean result = false;
			
			File localFile = fileNameToLocalFile(fileName);
			if (!localFile.exists()) {
				result = true;
			} else {
				try {
					HttpHead httpRequest = new HttpHead(BASE_BANNERS_URL + fileName);
					httpRequest.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, MAX_SOCKET_TIMEOUT);
					HttpConnectionParams.setConnectionTimeout(httpRequest.getParams(), MAX_SOCKET_TIMEOUT);
					HttpConnectionParams.setSoTimeout(httpRequest.getParams(), MAX_SOCKET_TIMEOUT);
					HttpResponse response = httpClient.execute(httpRequest);
					
					if (response != null && SERVER_CODE_OK == response.getStatusLine().getStatusCode()) {
						Header[] headers = response.getHeaders("Last-Modified");
						if (headers.length > 0) {
							try {
								// Locale.US makes the English day and month names of the HTTP date
								// parse regardless of the device locale.
								SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
					            Date d = format.parse(headers[0].getValue());
					            // The local modification time is when the file was last
					            // downloaded, so a server file changed after that triggers a new
					            // download.
					            if (localFile.lastModified() < d.getTime()) {
					            	//need to update file
									result = true;
					            }
							} catch (Exception ex) {
								Log.d(TAG, "checkIfFileNotExistOrOld", ex);
							}
						}
					}
				} catch (SocketTimeoutException e) {
					Log.d(TAG, "checkIfFileNotExistOrOld", e);
				} catch (Exception e) {
					Log.d(TAG, "checkIfFileNotExistOrOld", e);
				}
			}
			
			return result;
		}
		
		/**
		 * One client serves all HEAD and GET requests, and its connections are shut down after the
		 * loop. The timestamp is written only if every attempted download succeeded; files judged
		 * current count as success.
		 */
		private boolean getDataFromServer() {
			boolean result = false;
			
			try {
				DefaultHttpClient httpClient = new DefaultHttpClient();
				httpClient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);

				boolean failed = false;
				// A failed file does not stop the loop, so the remaining banners still get their
				// chance.
				for (String fileName : BANNER_FILES) {
					if (checkIfFileNotExistOrOld(httpClient, fileName)) {
						if (!requestAndDownloadFile(httpClient, fileName)) {
							failed = true;
						}
					}
				}
				httpClient.getConnectionManager().shutdown();
				
				if (!failed) {
					PreferencesManager.setLongValue(getApplicationContext(), PreferencesManager.BANNERS_DOWNLOADED_TIME, System.currentTimeMillis());
				}
				
			} catch (Exception e) {
				Log.d(TAG, "getDataFromServer", e);
			}
			
			return result;
		}
		
		/**
		 * Skips all network work when no network is active or connecting; exceptions are logged
		 * and swallowed so onPostExecute still runs.
		 */
		protected String doInBackground() {
	        try {
	        	ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	    		if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting()) {
	    			getDataFromServer();
	    		}
	        } catch (Exception e) {
	        	Log.d(TAG, "SendToServerAsync", e);
	        }
	        return null;
	    }
		
	    /**
	     * Stopping the service triggers onDestroy, which releases the wake lock acquired in
	     * handleStart.
	     */
	    protected void onPostExecute() {
	    	stopSelf();
	    }
	    
	}
}
