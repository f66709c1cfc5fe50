/*
 * Holds the app's shared device state in static fields behind one lazily created instance:
 * discovered and connected second-generation Bean devices, third-generation PTDevice lists, custom
 * names, signal strengths and clicker-to-feeder links. Beans are split into feeders and clickers
 * by their advertised name and identified by Bluetooth address, while PTDevices are identified by
 * getIdentifier(). connectBean attaches a listener that files each Bean into the connected lists.
 * On every clicker hit message that listener plays the click sound, feeds the linked feeder or all
 * feeders, and updates the hit counts in the training list's visible rows. setContext must be
 * called before persisting, connecting or handling hits, since those use the stored Context and
 * MediaPlayer.
 */
package com.cysafen.pettutorblu.generation.two;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.cysafen.pettutorblu.R;
import com.cysafen.pettutorblu.generation.three.CypressService;
import com.cysafen.pettutorblu.generation.three.PTDevice;
import com.cysafen.pettutorblu.training.ExpHolder;
import com.cysafen.pettutorblu.training.TrainingExpListAdapter;
import com.cysafen.pettutorblu.utils.AppUtils;
import com.punchthrough.bean.sdk.Bean;
import com.punchthrough.bean.sdk.BeanListener;
import com.punchthrough.bean.sdk.BeanManager;
import com.punchthrough.bean.sdk.message.BeanError;
import com.punchthrough.bean.sdk.message.Callback;
import com.punchthrough.bean.sdk.message.ScratchBank;
import com.punchthrough.bean.sdk.message.ScratchData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

// G2 (Bean)
public class BeanDataModel
{
	/**
	 * The one shared instance, created on the first getInstance call and never reset in this
	 * class.
	 */
	private static BeanDataModel mInstance = null;
	
	/**
	 * Set through setContext and used for preferences, Bean connections, creating the sound player
	 * and showing toasts.
	 */
	private static Context mContext = null;
	/**
	 * Beans seen during discovery, at most one per Bluetooth address (see tryToAddAvailableBean).
	 */
	private static List<Bean> availableBeans = null;
	/**
	 * Connected Beans named "PetTutor Feeder"; every other connected Bean goes to
	 * connectedClickers, and a Bean leaves both lists when it disconnects.
	 */
	private static List<Bean> connectedFeeders = null;
	private static List<Bean> connectedClickers = null;
	/**
	 * Beans kept for interval use, deduplicated by address when added.
	 */
	private static List<Bean> intervalDevices = null;
	/**
	 * Maps device address to a user-chosen name and is mirrored to the "BEAN_NAME_PREFS"
	 * preferences file.
	 */
	private static HashMap<String, String> deviceNameMap = null;
	/**
	 * Maps device id to RSSI text; it is kept in memory only.
	 */
	private static HashMap<String, String> deviceRSSIMap = null;
	/**
	 * Maps clicker address to feeder address; it reaches disk only when saveClickerToFeederMap
	 * runs.
	 */
	private static HashMap<String, String> clickerToFeederMap = null;
	
	/**
	 * Click sound played on each clicker hit; it stays null until setContext runs.
	 */
	private static MediaPlayer mediaPlayer = null;
	
	private static CypressService cypressService = null;
	
	private static List<PTDevice> availableCypress = null;
	private static List<PTDevice> connectedCypress = null;
	
	private static Boolean mShouldRefreshTable = false;
	
	/**
	 * Private, so getInstance is the only way to get the model; clearing the statics here happens
	 * once, just before getInstance fills in the lists and maps.
	 */
	private BeanDataModel()
	{
		mContext = null;
		availableBeans = null;
		connectedFeeders = null;
		connectedClickers = null;
		intervalDevices = null;
		deviceNameMap = null;
		deviceRSSIMap = null;
		clickerToFeederMap = null;
		
		mediaPlayer = null;
		
		cypressService = null;
		availableCypress = null;
		connectedCypress = null;
		
		trainingListView = null;
	}
	
	/**
	 * The first call creates the instance and empty collections; later calls return the same
	 * object and leave the collections as they are.
	 */
	public static BeanDataModel getInstance()
	{
		if(mInstance == null)
		{
			mInstance = new BeanDataModel();
			availableBeans = new ArrayList<Bean>();
			connectedFeeders = new ArrayList<Bean>();
			connectedClickers = new ArrayList<Bean>();
			intervalDevices = new ArrayList<Bean>();
			
			availableCypress = new ArrayList<PTDevice>();
			connectedCypress = new ArrayList<PTDevice>();
			
			deviceNameMap = new HashMap<String, String>();
			deviceRSSIMap = new HashMap<String, String>();
			clickerToFeederMap = new HashMap<String, String>();
		}
		
		return mInstance;
	}
	
	public Context getContext()
	{
		return mContext;
	}
	
	/**
	 * Also builds the click sound player from this context, so it must run before connectBean,
	 * whose hit handling plays that player.
	 */
	public void setContext(Context ctx)
	{
		mContext = ctx;
		mediaPlayer = MediaPlayer.create(mContext, R.raw.clicker_hq_fast);
	}

	public List<Bean> getAvailableDevices()
	{
		return availableBeans;
	}
	
	/**
	 * Builds a new list on each call by matching the name "PetTutor Feeder" case-insensitively;
	 * getAvailableClickers takes the complement, so each available Bean lands in exactly one of
	 * the two lists.
	 */
	public List<Bean> getAvailableFeeders()
	{
		List<Bean> _availableFeeders = new ArrayList<Bean>();
		for(int i = 0; i < BeanDataModel.availableBeans.size(); i++)
		{
			Bean d = BeanDataModel.availableBeans.get(i);
			if(d.getDevice().getName().equalsIgnoreCase("PetTutor Feeder"))
			{
				_availableFeeders.add(d);
			}
		}
		
		return _availableFeeders;
	}
	
	/**
	 * Installs the given list as is, so later add and remove calls change the caller's list; the
	 * add method recreates an empty list if null was passed.
	 */
	public void setAvailableCypress(List<PTDevice> avaCypress)
	{
		availableCypress = avaCypress;
	}
	
	public List<PTDevice> getAvailableCypress()
	{
		return availableCypress;
	}
	
	/**
	 * Skips a device whose identifier is already listed, so repeated scan results for one device
	 * add it only once.
	 */
	public void addAvailableCypress(PTDevice ptDevice)
	{
		if(availableCypress == null)
		{
			availableCypress = new ArrayList<PTDevice>();
		}
		
		for(int i = 0; i < availableCypress.size(); i++)
		{
			PTDevice d = availableCypress.get(i);
			if(d.getIdentifier().equals(ptDevice.getIdentifier()))
			{
				// Device already exists
				return;
			}
		}
		
		BeanDataModel.availableCypress.add(ptDevice);
		Log.d("PT", "Added new device: " + ptDevice.getName() + " to available devices.");
	}
	
	/**
	 * Matches by identifier, not by object, so a new PTDevice for a known device still removes the
	 * stored entry; an unknown device leaves the list unchanged.
	 */
	public void removeAvailableCypress(PTDevice ptDevice)
	{
		if(availableCypress != null)
		{
			int indexOfToBeDeleted = -1;
			for(int i = 0; i < availableCypress.size(); i++)
			{
				PTDevice d = availableCypress.get(i);
				if(d.getIdentifier().equals(ptDevice.getIdentifier()))
				{
					// Found device to delete
					indexOfToBeDeleted = i;
					break;
				}
			}
			
			if(indexOfToBeDeleted != -1)
			{
				// We found index in array to delete
				availableCypress.remove(indexOfToBeDeleted);
			}
		}
	}
	
	/**
	 * Linear search by identifier; returns null when the list is null or nothing matches.
	 */
	public PTDevice getAvailableCypressWithId(String identifier)
	{
		if(availableCypress != null)
		{
			for(int i = 0; i < availableCypress.size(); i++)
			{
				PTDevice d = availableCypress.get(i);
				if(d.getIdentifier().equals(identifier))
				{
					return d;
				}
			}
			return null;
		}
		else
		{
			return null;
		}
	}
	
	public void setConnectedCypress(List<PTDevice> connCypress)
	{
		connectedCypress = connCypress;
	}
	
	/**
	 * Uses the same duplicate rule as addAvailableCypress, applied to the connected list.
	 */
	public void addConnectedCypress(PTDevice ptDevice)
	{
		if(connectedCypress == null)
		{
			connectedCypress = new ArrayList<PTDevice>();
		}
		
		for(int i = 0; i < connectedCypress.size(); i++)
		{
			PTDevice d = connectedCypress.get(i);
			if(d.getIdentifier().equals(ptDevice.getIdentifier()))
			{
				// Device already exists
				return;
			}
		}
		
		BeanDataModel.connectedCypress.add(ptDevice);
		Log.d("PT", "Added new device: " + ptDevice.getName() + " to connected devices.");
	}
	
	public void removeConnectedCypress(PTDevice ptDevice)
	{
		if(connectedCypress != null)
		{
			int indexOfToBeDeleted = -1;
			for(int i = 0; i < connectedCypress.size(); i++)
			{
				PTDevice d = connectedCypress.get(i);
				if(d.getIdentifier().equals(ptDevice.getIdentifier()))
				{
					// Found device to delete
					indexOfToBeDeleted = i;
					break;
				}
			}
			
			if(indexOfToBeDeleted != -1)
			{
				// We found index in array to delete
				connectedCypress.remove(indexOfToBeDeleted);
			}
		}
	}
	
	public List<PTDevice> getConnectedCypress()
	{
		return connectedCypress;
	}
	
	/**
	 * Reads connectedCypress without a null check, so the list set by getInstance or
	 * setConnectedCypress must be non-null here.
	 */
	public boolean deviceIsConnectedCypress(String identifier)
	{
		for(int i = 0; i < connectedCypress.size(); i++)
		{
			PTDevice d = connectedCypress.get(i);
			if(d.getIdentifier().equals(identifier))
			{
				return true;
			}
		}
		return false;
	}
	
	public PTDevice getConnectedCypressWithId(String identifier)
	{
		if(connectedCypress != null)
		{
			for(int i = 0; i < connectedCypress.size(); i++)
			{
				PTDevice d = connectedCypress.get(i);
				if(d.getIdentifier().equals(identifier))
				{
					return d;
				}
			}
			return null;
		}
		else
		{
			return null;
		}
	}
	
	public List<Bean> getAvailableClickers()
	{
		List<Bean> _availableClickers = new ArrayList<Bean>();
		for(int i = 0; i < BeanDataModel.availableBeans.size(); i++)
		{
			Bean d = BeanDataModel.availableBeans.get(i);
			if(!d.getDevice().getName().equalsIgnoreCase("PetTutor Feeder"))
			{
				_availableClickers.add(d);
			}
		}
		
		return _availableClickers;
	}
	
	public List<Bean> getConnectedFeeders()
	{
		return BeanDataModel.connectedFeeders;
	}
	
	public List<Bean> getConnectedClickers()
	{
		return BeanDataModel.connectedClickers;
	}

	/**
	 * Deduplicates by Bluetooth address because discovery can report the same Bean many times; the
	 * first Bean object seen for an address is the one kept.
	 */
	public void tryToAddAvailableBean(Bean availableBean)
	{
		for(int i = 0; i < availableBeans.size(); i++)
		{
			Bean avaBean = availableBeans.get(i);
			if(avaBean.getDevice().getAddress().equals(availableBean.getDevice().getAddress()))
			{
				return;
			}
		}

		Log.d("Bean", "Bean added to list of available devices: " + availableBean.getDevice().getName());
		availableBeans.add(availableBean);
	}
	
	/**
	 * Called from onConnected; on a reconnect of a listed address the existing entry stays and the
	 * new Bean object is not added.
	 */
	public void tryToAddConnectedFeeder(Bean connectBean)
	{
		for(int i = 0; i < BeanDataModel.connectedFeeders.size(); i++)
		{
			Bean connectedBean = BeanDataModel.connectedFeeders.get(i); 
			if(connectedBean.getDevice().getAddress().equals(connectBean.getDevice().getAddress()))
			{
				// Bean is already connected.
				Log.d("Bean", "Bean already listed as connected feeder.");
				return;
			}
		}
		
		Log.d("Bean", "Bean added to list of connected feeders: " + connectBean.getDevice().getName());
		BeanDataModel.connectedFeeders.add(connectBean);
	}
	
	public void tryToAddConnectedClicker(Bean connectBean)
	{
		for(int i = 0; i < BeanDataModel.connectedClickers.size(); i++)
		{
			Bean connectedBean = BeanDataModel.connectedClickers.get(i); 
			if(connectedBean.getDevice().getAddress().equals(connectBean.getDevice().getAddress()))
			{
				// Bean is already connected.
				Log.d("Bean", "Bean already listed as connected Clicker.");
				return;
			}
		}
		
		Log.d("Bean", "Bean added to list of connected clickers: " + connectBean.getDevice().getName());
		BeanDataModel.connectedClickers.add(connectBean);
	}
	
	/**
	 * saveCustomNames removes each entry as it writes it, leaving deviceNameMap empty, so the
	 * reload straight after is what puts the names back in memory, now read from the preferences
	 * file.
	 */
	public void addNameForDevice(String deviceId, String name)
	{
		deviceNameMap.put(deviceId, name);
		
		this.saveCustomNames();
		this.loadCustomNames();
	}
	
	public String getNameForDevice(String deviceId)
	{
		return deviceNameMap.get(deviceId);
	}
	
	/**
	 * Overwrites any earlier link for this clicker, so one clicker maps to one feeder while
	 * several clickers may share a feeder; the link stays in memory until saveClickerToFeederMap
	 * writes it.
	 */
	public void addFeederForClicker(String feederId, String clickerId)
	{
		Log.d("Bean", "Save ClickerToFeederMap total keys: " + clickerToFeederMap.size());
		
		Log.d("Bean", "linking clickerId: " + clickerId + " to feederId: " + feederId);
		
		clickerToFeederMap.put(clickerId, feederId);
		String returnBeanId = clickerToFeederMap.get(clickerId);
		Log.d("Bean", "Returning ID from save: " + returnBeanId);

		Log.d("Bean", "Save ClickerToFeederMap total keys: " + clickerToFeederMap.size());
	}
	
	public void removeFeederForClicker(String clickerId)
	{
		clickerToFeederMap.remove(clickerId);
	}
	
	public void getFeederByID(String clickerId)
	{
		
	}
	
	/**
	 * Two-step lookup: the map turns the clicker address into a feeder address, then that address
	 * is searched among connectedFeeders. Returns null when the clicker has no link or the linked
	 * feeder is not currently connected, and onSerialMessageReceived then feeds all feeders
	 * instead.
	 */
	public Bean getFeederForClickerId(String clickerId)
	{
		String feederId = clickerToFeederMap.get(clickerId);
		if(feederId == null)
		{
			Log.d("Bean", "No feeder is linked with clickerID: " + clickerId);
			return null;
		}
		else
		{
			Bean connectedFeeder = this.getConnectedFeederForId(feederId);
			if(connectedFeeder == null)
			{
				Log.d("Bean", "No feeder found with ID: " + feederId);
				return null;
			}
			else
			{
				// Matched this feeder
				return connectedFeeder;
			}
		}
	}
	
	public void addRSSIForDevice(String deviceId, String RSSIString)
	{
		deviceRSSIMap.put(deviceId, RSSIString);
	}
	
	/**
	 * Matches on Bluetooth address, the same id stored as the value in clickerToFeederMap.
	 */
	public Bean getConnectedFeederForId(String id)
	{
		for(int i = 0; i < BeanDataModel.connectedFeeders.size(); i++)
		{
			Bean d = BeanDataModel.connectedFeeders.get(i);
			if(d.getDevice().getAddress().equals(id))
			{
				return d;
			}
		}
		
		return null;
	}
	
	public Bean getConnectedClickerForId(String id)
	{
		for(int i = 0; i < BeanDataModel.connectedClickers.size(); i++)
		{
			Bean d = BeanDataModel.connectedClickers.get(i);
			if(d.getDevice().getAddress().equals(id))
			{
				return d;
			}
		}
		
		return null;
	}

	public String getRSSIForDevice(String deviceId)
	{
		return deviceRSSIMap.get(deviceId);
	}
	
	/**
	 * Writes every name to the preferences file and removes it from deviceNameMap while iterating,
	 * leaving the map empty, so loadCustomNames must follow before names are read again. Entries
	 * already in the file but missing from the map stay in the file.
	 */
	public void saveCustomNames()
	{
		//get the preferences
	    SharedPreferences settings = mContext.getSharedPreferences("BEAN_NAME_PREFS", Context.MODE_PRIVATE);

	    //create the editor object
	    SharedPreferences.Editor editor = settings.edit();

	    Iterator it = deviceNameMap.entrySet().iterator();
	    while(it.hasNext())
	    {
	    	Map.Entry pair = (Map.Entry)it.next();
	    	editor.putString(pair.getKey().toString(), pair.getValue().toString());
	        it.remove();
	    }
	    
	    // apply updates the in-memory preferences at once and writes to disk in the background, so
	    // a load right after sees the new values.
	    editor.apply();
	}
	
	/**
	 * Like saveCustomNames, empties clickerToFeederMap as it writes, so getFeederForClickerId
	 * finds no links until loadClickerToFeederMap runs.
	 */
	public void saveClickerToFeederMap()
	{
		// get the preferences
	    SharedPreferences settings = mContext.getSharedPreferences("CLICKER_TO_FEEDER_MAP", Context.MODE_PRIVATE);

	    //create the editor object
	    SharedPreferences.Editor editor = settings.edit();
	    
	    Iterator it = clickerToFeederMap.entrySet().iterator();
	    while(it.hasNext())
	    {
	    	Map.Entry pair = (Map.Entry)it.next();
	    	editor.putString(pair.getKey().toString(), pair.getValue().toString());
	        it.remove();
	    }
	    
	    editor.apply();
	}
	
	/**
	 * Replaces the map with a fresh one built from every entry in the file; toString turns each
	 * stored value into text whatever its stored type.
	 */
	public void loadCustomNames()
	{
		deviceNameMap = new HashMap<String, String>();
		
		String key;
		SharedPreferences settingsPrefs = mContext.getSharedPreferences("BEAN_NAME_PREFS", Context.MODE_PRIVATE);
	    Map<String, ?> keys = settingsPrefs.getAll();
	    for(Map.Entry<String, ?> entry : keys.entrySet())
	    {
	    	key = entry.getKey();
	    	deviceNameMap.put(key, entry.getValue().toString());
	    }
	}
	
	/**
	 * Works like loadCustomNames for the clicker links; an empty file gives an empty map, and
	 * every clicker then falls back to feeding all feeders.
	 */
	public void loadClickerToFeederMap()
	{
		clickerToFeederMap = new HashMap<String, String>();
		
		String key;
		SharedPreferences settingsPrefs = mContext.getSharedPreferences("CLICKER_TO_FEEDER_MAP", Context.MODE_PRIVATE);
	    Map<String, ?> keys = settingsPrefs.getAll();
	    for(Map.Entry<String, ?> entry : keys.entrySet())
	    {
	    	key = entry.getKey();
	    	clickerToFeederMap.put(key, entry.getValue().toString());
	    }
	}
	
	public static boolean shouldKeepSearching = true;
	
	/**
	 * Cancels only the Bean SDK's discovery; the Cypress device search is not touched here.
	 */
	public void stopSearchingForDevices()
	{
		final BeanManager beanManager = BeanManager.getInstance();
		beanManager.cancelDiscovery();
	}
	
	public Boolean shouldRefreshTable()
	{
		return mShouldRefreshTable;
	}
	
	public void setShouldRefreshTable(Boolean boolVal)
	{
		mShouldRefreshTable = boolVal;
	}
	
	/**
	 * Looks up by Bluetooth address and returns null when no interval device has that address.
	 */
	public Bean getIntervalDeviceWithId(String id)
	{
		for(int i = 0; i < BeanDataModel.intervalDevices.size(); i++)
		{
			Bean d = BeanDataModel.intervalDevices.get(i);
			if(d.getDevice().getAddress().equals(id))
			{
				return d;
			}
		}
		
		return null;
	}
	
	/**
	 * Deduplicates by address, like the other add methods.
	 */
	public void addIntervalDevice(Bean intervalBean)
	{
		for(int i = 0; i < BeanDataModel.intervalDevices.size(); i++)
		{
			Bean intvBean = BeanDataModel.intervalDevices.get(i); 
			if(intvBean.getDevice().getAddress().equals(intervalBean.getDevice().getAddress()))
			{
				return;
			}
		}
		BeanDataModel.intervalDevices.add(intervalBean);
	}
	
	/**
	 * Removes by object equality rather than by address, so only an equal Bean object is dropped;
	 * passing an unlisted Bean does nothing.
	 */
	public void removeIntervalDevice(Bean intervalBean)
	{
		BeanDataModel.intervalDevices.remove(intervalBean);
	}

	/**
	 * Reads the first four bytes as a little-endian int: bytes 01 00 00 00 give 1, and 00 01 00 00
	 * give 256. Extra bytes are ignored, and an array shorter than four bytes makes getInt throw
	 * BufferUnderflowException.
	 */
	public static int byteArrayToInt(byte[] b) 
	{
	    final ByteBuffer bb = ByteBuffer.wrap(b);
	    bb.order(ByteOrder.LITTLE_ENDIAN);
	    return bb.getInt();
	}
	
	public static boolean shouldReconnectDuringTraining = false;

	public void setCypressService(CypressService service)
	{
		cypressService = service;
	}
	
	/**
	 * Starts a connection and passes each listener event to connectCallback, which may be null;
	 * the listener also keeps connectedFeeders and connectedClickers in step with the connection
	 * state.
	 */
	public void connectBean(final Bean bean, final ConnectCallback connectCallback)
	{
        bean.connect(mContext, new BeanListener()
		{
            @Override
            public void onConnected()
            {
                // Sorts the Bean by advertised name, using the same rule as getAvailableFeeders.
                if(bean.getDevice().getName().equalsIgnoreCase("PetTutor Feeder"))
                {
                	tryToAddConnectedFeeder(bean);
                }
                else
                {
                	tryToAddConnectedClicker(bean);
                }
                
                // Reads scratch bank 5 once on connect; the result is only logged.
                bean.readScratchData(ScratchBank.BANK_5, new Callback<ScratchData>()
				{
					@Override
					public void onResult(ScratchData result)
					{
						Log.d("Bean", "Scratch bank " + result.number() + " getDataAsString: " + result.getDataAsString() 
								+ " payload: " + result.toPayload() + " data: " + result.data() + " result: " + result);
					}
				});
                
                // The callback runs after the Bean is in its connected list, so the receiver can
                // already find it there.
                if(connectCallback != null)
                {
                	connectCallback.deviceDidConnect(bean);
                }
            }

            @Override
            public void onConnectionFailed() 
            {
                Log.d("Bean", "Connection to Bean Failed");
                
                if(connectCallback != null)
                {
                	connectCallback.deviceConnectionFailed(bean);
                }
            }

            @Override
            public void onDisconnected()
            {
                Log.d("Bean", "Bean Disconnected");
                // Removing from both lists covers either classification without checking the name
                // again.
                connectedFeeders.remove(bean);
                connectedClickers.remove(bean);
                
                if(connectCallback != null)
                {
                	connectCallback.deviceDisconnected(bean);
                }
            }

            @Override
            public void onSerialMessageReceived(byte[] data)
            {
                // Bytes become text in the platform default charset. Only the exact strings
                // "ACC_CMD,1" (hit) and "ACC_CMD,0" (miss) from non-feeder Beans drive the
                // training logic; any other message is only logged and forwarded.
                String message = new String(data);
                Log.d("Bean", "Bean received message: " + message);
                
                if(bean != null)
				{
                	if(!bean.getDevice().getName().equalsIgnoreCase("PetTutor Feeder"))
                    {
                		if(message.equals("ACC_CMD,1"))
                        {
                			
                        	// Restart the click sound from the start so each hit plays it again.
                        	// pause, not stop: a stopped player can't seek or start unprepared.
                        	if(mediaPlayer.isPlaying())
                        		mediaPlayer.pause();
                        	
                        	mediaPlayer.seekTo(0);
                        	mediaPlayer.start();
                        	
                        	// When G2 feeders are connected, only the clicker's linked feeder is
                        	// fed; if the clicker has no link or that feeder has dropped, every
                        	// feeder is fed instead.
                        	if(connectedFeeders.size() > 0)
                        	{
                        		// Feed the linked feeder, otherwise feed all feeders.
                        		Bean foundFeeder = BeanDataModel.getInstance().getFeederForClickerId(bean.getDevice().getAddress());
                        		if(foundFeeder != null && foundFeeder.isConnected())
                        		{
                        			// Any exception from sending the command or from
                        			// blinkBackground is logged to Crashlytics and not passed on
                        			// to the listener.
                        			try
                        			{
		                        		Log.d("Bean", "Sending feed command");
		                        		foundFeeder.sendSerialMessage("CMD-FEED");
		                        		
		                        		trainingExpListAdapter.blinkBackground(foundFeeder);
                        			}
                        			catch(Exception ex)
                        			{
                        				Crashlytics.log("Unable to send CMD-FEED to feeder due to: " + ex.getMessage());
                        			}
                        		}
                        		else
                        		{
                        			BeanDataModel.getInstance().feedAllFeeders();
                        		}
                        	}
                        	else
                        	{
                        		// With no G2 feeders, feedAllFeeders still reaches connected G3
                        		// feeders; the toast below appears only when PTDevice returns a
                        		// null G3 feeder list.
                        		BeanDataModel.getInstance().feedAllFeeders();
                            	
                            	String deviceName = BeanDataModel.getInstance().getNameForDevice(bean.getDevice().getAddress());
                            	if(deviceName == null)
                            		deviceName = bean.getDevice().getName();
                            	
                    			List<PTDevice> g3List = PTDevice.getAllConnectedG3Feeders(mContext);
                        		if(g3List == null)
                        		{
                        			Toast.makeText(mContext, AppUtils.getStringFromID(mContext, R.string.no_feeders_connected), Toast.LENGTH_SHORT).show();
                        		}
                        	}
                        	
                        	// Counts the hit on this clicker's row, then blinks it; updatePieChart
                        	// does nothing when no list view is set.
                        	updatePieChart(bean, true);
                        	if(trainingExpListAdapter != null)
                        	{
	                        	trainingExpListAdapter.blinkBackground(bean);
                        	}
                        }
                		else if(message.equals("ACC_CMD,0"))
                		{
                			updatePieChart(bean, false);
                		}
                    }
				}
            	
            	// Forwarded for every message, including hits and misses already handled above.
            	if(connectCallback != null)
            	{
            		connectCallback.deviceMessageReceived(data);
            	}
            }

            @Override
            public void onScratchValueChanged(ScratchBank bank, byte[] value)
            {
            	Log.d("Bean", "CHANGED SCRATCH BANK: " + bank.getRawValue());
				// Each branch logs only value[0]; the whole array goes to the callback below.
				if(bank == ScratchBank.BANK_1)
				{
					Log.d("Bean", "Scratch bank 1 changed to: " + value[0]);
				}
				if(bank == ScratchBank.BANK_2)
				{
					Log.d("Bean", "Scratch bank 2 changed to: " + value[0]);
				}
				if(bank == ScratchBank.BANK_3)
				{
					Log.d("Bean", "Scratch bank 3 changed to: " + value[0]);
				}
				if(bank == ScratchBank.BANK_4)
				{
					Log.d("Bean", "Scratch bank 4 changed to: " + value[0]);
				}
				if(bank == ScratchBank.BANK_5)
				{
					Log.d("Bean", "Scratch bank 5 changed to: " + value[0]);
				}
				
				if(connectCallback != null)
				{
					connectCallback.deviceScratchChanged(bank, value);
				}
            }
            
            @Override
            public void onReadRemoteRssi(int rssi)
            {
                // Ignore this event
            	Log.d("Bean", "Read Remote RSSI");
            }

            @Override
            public void onError(BeanError error)
            {
                Log.d("Bean", "Bean had an error: " + error);
                
                if(connectCallback != null)
                {
                	connectCallback.deviceConnectError(error);
                }
            }
        });
    }
	
	/**
	 * Feeds through both device generations: first every connected PTDevice that is not a clicker,
	 * then every listed Bean feeder that is still connected. A listed Bean that has lost its
	 * connection gets a toast and is skipped, so the rest are still fed.
	 */
	public void feedAllFeeders()
	{
		// Feed all g3 feeders
		List<PTDevice> connectedCypress = BeanDataModel.getInstance().getConnectedCypress();
		for(int i = 0; i < connectedCypress.size(); i++)
		{
			PTDevice device = connectedCypress.get(i);
			
			if(!device.isClickerDevice())
			{
				device.feed();
			}
		}
		
		// Feed all g2 feeders
		List<Bean> connectedFeeders = BeanDataModel.getInstance().getConnectedFeeders();
		for(int i = 0; i < connectedFeeders.size(); i++)
		{
			Bean feeder = connectedFeeders.get(i);
			if(feeder.isConnected())
			{
				feeder.sendSerialMessage("CMD-FEED");
			}
			else
			{
				Log.d("Error", "Bean: " + feeder.getDevice().getName() + " is not connected so can't trigger all feed");
				Toast.makeText(BeanDataModel.getInstance().getContext(), "Unfortunately this device is no longer connected. Please try connecting again.", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Both are set together by setTrainingListView; updatePieChart reads the view's visible rows,
	 * and the adapter supplies lastTimeStamp and redraws the list.
	 */
	private static ExpandableListView trainingListView = null;
	private static TrainingExpListAdapter trainingExpListAdapter;
	public void setTrainingListView(ExpandableListView trainingListView, TrainingExpListAdapter adapter)
	{
		BeanDataModel.trainingListView = trainingListView;
		BeanDataModel.trainingExpListAdapter = adapter;
	}
	
	/**
	 * Changes only a row that is on screen, scanning child views from last to first. A row counts
	 * only if it is a child row in group 3 and its holder's deviceId equals this Bean's address,
	 * and the scan stops at the first such row. A hit or miss whose row is scrolled off is not
	 * recorded.
	 */
	void updatePieChart(Bean theBean, boolean incrementHit)
	{
		String beanId = theBean.getDevice().getAddress();
		
		if(trainingListView != null)
		{
			int firstPos = trainingListView.getFirstVisiblePosition();
			int lastPos = trainingListView.getLastVisiblePosition();
			
			// With first position 5 and last position 9, total is 4, so i runs from 4 down to 0
			// and covers flat positions 9 to 5.
			int total = lastPos - firstPos;
			Log.d("Bean", "Looping through visible items...");
			for(int i = total; i >= 0; i--)
			{
				View v = trainingListView.getChildAt(i);
				if(v != null)
				{
					ExpHolder mHolder = (ExpHolder) v.getTag();
					
			        if(mHolder == null)
			        {
			        	Log.d("Bean", "mHolder is null so moving on");
			        	continue;
			        }
			        
			        Log.d("Bean", "BeanId: " + mHolder.deviceId);

				    // getChildAt counts from the first visible view, but getExpandableListPosition
				    // takes a flat list position, so firstPos is added to i.
				    long packedPosition = trainingListView.getExpandableListPosition(i + firstPos);
				    int type = ExpandableListView.getPackedPositionType(packedPosition);
				    if (type == ExpandableListView.PACKED_POSITION_TYPE_NULL)
				    {
				    	Log.d("Bean", "Packed position type was null.");
				    }
				    else
				    {
				        int gpos = ExpandableListView.getPackedPositionGroup(packedPosition);
				        Log.d("Bean", "Group position is: " + gpos);
	
				        if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD)
				        {
				            int cpos = ExpandableListView.getPackedPositionChild(packedPosition);
				            Log.d("Bean", "Child Position is: " + cpos);
				            
				            if(gpos == 3)
				            {
				            	if(beanId.equals(mHolder.deviceId))
				            	{
									if(incrementHit)
									{
										// hits and miss each hold one running count at index 0;
										// the first event creates it with the value 1.
										if(mHolder.hits.size() == 0)
										{
											mHolder.hits.add(1);
										}
										else
										{
											Integer currVal = mHolder.hits.get(0);
											mHolder.hits.set(0, ++currVal);
										}
									}
									else
									{
										// Got a miss
										if(mHolder.miss.size() == 0)
										{
											mHolder.miss.add(1);
										}
										else
										{
											Integer currVal = mHolder.miss.get(0);
											mHolder.miss.set(0, ++currVal);
										}
									}
									
									// The rate is measured from the adapter's lastTimeStamp: 6
									// hits after 90,000 ms is 1.5 minutes, giving 4.0 hits per
									// minute. A zero elapsed time or no hits yet gives 0 instead
									// of dividing by zero.
									long millisecondsSinceLastHit = System.currentTimeMillis() - trainingExpListAdapter.lastTimeStamp;
									float minsSinceLastHit = millisecondsSinceLastHit / 60000.0f;
									Log.d("Bean", "Mins Passed: " + (minsSinceLastHit));
									if(minsSinceLastHit > 0 && mHolder.hits.size() > 0)
									{
										mHolder.hitsPerMin = mHolder.hits.get(0) / minsSinceLastHit;
									}
									else
									{
										mHolder.hitsPerMin = 0;
									}
									
									Log.d("Bean", "Notify data set changed called");
									// Redraws the list so the new counts appear; the return after
									// it ends the scan because the matching row has been found.
									trainingExpListAdapter.notifyDataSetChanged();
									return;
				            	}
				            }
				        }
				    }
				}
				else
				{
					Log.d("Bean", "getChildAt didn't retrieve a non-null view");
				}
			}
			
		}
	}
}
