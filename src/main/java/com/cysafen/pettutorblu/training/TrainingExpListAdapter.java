/*
 * Lists the devices on the training screen in an expandable list and connects each row's buttons
 * to device actions. getChildView turns a row into either a Bean, taken from the adapter's own
 * lists for groups 0, 2 and 3, or a PTDevice, read again from the BeanDataModel singleton for
 * group 1 on every call. It then inflates a layout and binds the name, battery icon, settings,
 * feed, interval-dispense, clicker-mode and chart controls. Button handlers change the devices,
 * the model or the lists and then call notifyDataSetChanged so every row is rebuilt.
 * tryToAddClickerMode and tryToRemoveClickerMode move clickers between groups 2 and 3, and the two
 * blink methods map a device back to its on-screen row and flash it.
 */
package com.cysafen.pettutorblu.training;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cysafen.pettutorblu.R;
import com.cysafen.pettutorblu.configuration.ConfigureActivity;
import com.cysafen.pettutorblu.constants.Constants;
import com.cysafen.pettutorblu.constants.KeyConstants;
import com.cysafen.pettutorblu.generation.three.PTDevice;
import com.cysafen.pettutorblu.generation.two.BeanDataModel;
import com.cysafen.pettutorblu.utils.AppUtils;
import com.cysafen.pettutorblu.utils.DispenseDialog;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.punchthrough.bean.sdk.Bean;
import com.punchthrough.bean.sdk.message.BatteryLevel;
import com.punchthrough.bean.sdk.message.Callback;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the training screen's expandable list, with four child groups: 0 holds feeders
 * (Bean), 1 holds the connected devices read live from BeanDataModel (PTDevice), 2 holds clickers,
 * and 3 holds clickers switched into clicker mode. getChildrenCount, getChild, getChildView and
 * blinkBackground all rely on this same numbering, so reordering groups means changing all four
 * together.
 */
public class TrainingExpListAdapter extends BaseExpandableListAdapter implements Constants, KeyConstants
{
	/**
	 * Besides inflating layouts, this context starts ConfigureActivity and is cast to Activity for
	 * DispenseDialog and the alert dialogs, so the interval buttons need it to be an Activity or
	 * the cast throws ClassCastException.
	 */
	private Context mContext;
	/**
	 * The inflater for this adapter's own context, set by the constructor.
	 */
	private LayoutInflater inflater = null;
	/**
	 * Its size alone sets getGroupCount, while getChildrenCount and getChild send every group
	 * index of 3 or more to clickerModeClickers.
	 */
	private List<String> _headersList;
	
	/**
	 * The constructor replaces this initial list with the caller's list reference, so the adapter
	 * and the caller share one list.
	 */
	private List<Bean> availableFeeders = new ArrayList<Bean>();
	/**
	 * Also replaced by the caller's list in the constructor; tryToRemoveClickerMode appends to it
	 * and tryToAddClickerMode removes from it, so those changes show in the caller's list too.
	 */
	private List<Bean> availableClickers = new ArrayList<Bean>();
	/**
	 * Owned only by the adapter and starts empty; entries arrive only through tryToAddClickerMode,
	 * which matches by device address so the same clicker is never added twice.
	 */
	private List<Bean> clickerModeClickers = new ArrayList<Bean>();
	
	/**
	 * Used only by the blink methods to turn visible row indexes back into group and child
	 * positions.
	 */
	private ExpandableListView trainingListView;
	/**
	 * Built once in the constructor with back-press and outside-touch cancellation both off, so
	 * code must dismiss it.
	 */
	final ProgressDialog ringProgressDialog;
	/**
	 * Stays -1 until a clicker enters clicker mode, a group 1 clicker's chart is turned on, or a
	 * chart reset button is pressed, and then holds that moment in epoch milliseconds.
	 */
	public long lastTimeStamp = -1;
	
	class GroupHolder 
	{
	  TextView title;
	  int position;
	}
	
	/**
	 * Asks the context for its LayoutInflater and keeps the feeder and clicker lists by reference
	 * without copying them.
	 */
	public TrainingExpListAdapter(Context context, List<Bean> feeders, List<Bean> clickers, ExpandableListView listView) 
	{
	    mContext = context;
	    _headersList = HEADER_LIST_TRAINING;
	    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    trainingListView = listView;
	    availableFeeders = feeders;
	    availableClickers = clickers;
	    
	    ringProgressDialog = new ProgressDialog(mContext);
	    ringProgressDialog.setCancelable (false);
	    ringProgressDialog.setCanceledOnTouchOutside (false);
	}
	
	/**
	 * Group 1's count is read from BeanDataModel on each call, so devices that connect or
	 * disconnect show up as soon as the list asks again.
	 */
	@Override
	public int getChildrenCount(int groupPosition)
	{

		return
			 (groupPosition == 0) ? availableFeeders.size() :
			     (groupPosition == 1) ? BeanDataModel.getInstance().getConnectedCypress().size() :
			         (groupPosition == 2) ? availableClickers.size() : clickerModeClickers.size();
	}
	
	/**
	 * Returns a Bean for groups 0, 2 and 3 and a PTDevice for group 1; a childPosition outside the
	 * chosen list throws IndexOutOfBoundsException.
	 */
	@Override
	public Object getChild(int groupPosition, int childPosition)
	{
		return
			 (groupPosition == 0) ? availableFeeders.get(childPosition) :
			         (groupPosition == 1) ? BeanDataModel.getInstance().getConnectedCypress().get(childPosition) :
			     (groupPosition == 2) ? availableClickers.get(childPosition) : clickerModeClickers.get(childPosition);
	}
	
	/**
	 * The child index serves as the id, so a row's id changes when items move between lists;
	 * hasStableIds reports false to match.
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		return childPosition;
	}
	
	/**
	 * Builds a row in a fixed order: resolve the device, take or create the holder, inflate a new
	 * layout and tag it, bind name, battery and settings, add the group-specific dispense or
	 * clicker-mode controls, apply the saved name, add feed or chart controls, then record
	 * connection state. Handlers made here capture tmpBean, tmpDevice and holder, so they act on
	 * the device this row was built for.
	 */
	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
	{
		// Exactly one of these two is taken from a list below: group 1 gives a PTDevice and every
		// other group gives a Bean.
		final Bean tmpBean;
		final PTDevice tmpDevice;
		
		if (groupPosition == 0)
		{
			tmpBean = availableFeeders.get(childPosition);
			tmpDevice = null;
		}
		else
		{
			if(groupPosition == 1)
			{			        
				tmpDevice = BeanDataModel.getInstance().getConnectedCypress().get(childPosition);
				tmpBean = null;
			}
			else
			{
				if(groupPosition == 2)
				{
					tmpBean = availableClickers.get(childPosition);
					tmpDevice = null;
				}
				else
				{
					tmpBean = clickerModeClickers.get(childPosition);
					tmpDevice = null;
				}
			}

		}
				
		// fetch the holder
		final ExpHolder holder;
		
		// When the recycled view has a holder, that holder is reused, so values kept in it, such
		// as the hits, miss and hitsPerMin used by the chart branch, pass to whatever row next
		// gets that view.
		if (convertView != null && convertView.getTag() != null)
		{
			holder = (ExpHolder) convertView.getTag();
		}
		else
		{
			holder = new ExpHolder();
		}
									
		// A new layout is inflated on every call, so the recycled view is used only to get its
		// holder. Groups 0 and 1 use the plain training cell, except that group 1 clickers get the
		// clicker-mode cell; tmpDevice is null in group 0.
		if ((groupPosition == 0) || (groupPosition == 1))
		{
			if((tmpDevice != null) && tmpDevice.isClickerDevice()){
				convertView = inflater.inflate(R.layout.train_clicker_mode_cell_layout, parent, false);
			}else{
				convertView = inflater.inflate(R.layout.train_cell_layout, parent, false);
			}
		}
		else if (groupPosition == 2)
		{
			// Group 2 starts from the accessory cell but switches to the clicker-mode cell if the
			// inflated layout holds a pie chart view.
			convertView = inflater.inflate(R.layout.train_accessory_cell_layout, parent, false);
			if(convertView.findViewById(R.id.clicker_piechart) != null) {
				convertView = inflater.inflate(R.layout.train_clicker_mode_cell_layout, parent, false);
			}
		}
		else
		{
			// Group 3 does the opposite: it starts from the clicker-mode cell and falls back to
			// the accessory cell when no pie chart view is present.
			convertView = inflater.inflate(R.layout.train_clicker_mode_cell_layout, parent, false);
			
			if(convertView.findViewById(R.id.clicker_piechart) == null) {
				convertView = inflater.inflate(R.layout.train_accessory_cell_layout, parent, false);
			}
		}
		
		// The holder's key is the identifier for a PTDevice and the device address for a Bean.
		if (tmpDevice != null)
		{
			holder.deviceId = tmpDevice.getIdentifier();
		}
		if (tmpBean != null)
		{
			holder.deviceId = tmpBean.getDevice().getAddress();
		}
		
		// The tag is set on the new view so the blink methods can get the holder with getTag;
		// header views get no tag, so those methods skip them.
		convertView.setTag(holder);
		
		// Shown only when BeanDataModel has no saved name, or only an empty one, for this device.
		String defaultName = "";
		if (tmpBean != null)
		{
			defaultName = tmpBean.getDevice().getName();
		}
		if (tmpDevice != null)
		{
			defaultName = tmpDevice.getName();
		}
		
		if (tmpDevice != null)
		{
			// Every time a group 1 device is bound, it is put back in training mode.
			tmpDevice.setTrainingMode(true);
		}
		
		holder.cellBackground = (LinearLayout) convertView
				.findViewById(R.id.layout_outer_list);
		
		holder.batteryIcon = (ImageView) convertView
                .findViewById(R.id.img_battery_icon_training_mode);
		// Beans get their battery icon from an asynchronous read, which only runs for connected
		// Beans. PTDevices always show the full-battery drawable.
		if (tmpBean != null)
		{
			readBatteryLevel(holder, tmpBean);
		} else
		{
			holder.batteryIcon.setImageResource(R.drawable.battery4);
		}
                
                // Opens ConfigureActivity for this row, passing the Bean itself as
                // "BEAN_TO_CONFIGURE" or, for a PTDevice, its identifier as "DEVICE_ID".
                holder.settingsButton = (ImageButton) convertView.findViewById(R.id.img_btn_settings_training);
                holder.settingsButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Intent settingsIntent = new Intent(mContext, ConfigureActivity.class);
                        if (tmpBean != null)
                        {
                            settingsIntent.putExtra("BEAN_TO_CONFIGURE", tmpBean);
                        }
                        else
                        {
                            settingsIntent.putExtra("DEVICE_ID", tmpDevice.getIdentifier());
                        }
                        
                        mContext.startActivity(settingsIntent);
                    }
                });
                
                // Set the beans name
                holder.beanNameView = (TextView) convertView
                        .findViewById(R.id.cellTrainingName);
				// Group 1 feeders keep their interval state on the PTDevice; the && evaluates
				// isClickerDevice only after the group test has chosen the device branch.
				if ((groupPosition == 1) && (!tmpDevice.isClickerDevice()))
                {
                    // add the item
                    holder.dispenseButton = (ImageButton) convertView.findViewById(R.id.img_button_dispense_interval);
                    
                    // The icon reflects interval state when the row is built: red while the device
                    // is in interval mode, green otherwise. Each toggle below calls
                    // notifyDataSetChanged so the icon is built again.
                    if (tmpDevice.isInIntervalMode())
                    {
                    	holder.dispenseButton.setImageResource(R.drawable.clock_red);
                    }
                    else
                    {
                    	holder.dispenseButton.setImageResource(R.drawable.clock_green);
                    }
                    
                    holder.dispenseButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (tmpDevice != null)
							{
								// Stopping clears the device's interval and lowers its flag before
								// the redraw, so the rebuilt row shows the green icon.
								if (tmpDevice.isInIntervalMode())
			                    {
			                        Log.d("Bean", "Stopping dispense interval");
			                        holder.isInDispenseMode = false;
			                        tmpDevice.clearIntervalMode();
			                        tmpDevice.setInIntervalMode(false);
			                        
			                        notifyDataSetChanged();
			                    }
			                    else
			                    {
			                        // Bring up the timing dialog status
			                        final DispenseDialog mDispenseDialog = new DispenseDialog((Activity) mContext);
			                        // The callback is attached after showDialog, and only a
			                        // positive button press sets up the interval; a negative press
			                        // changes nothing.
			                        mDispenseDialog.showDialog();
			                        mDispenseDialog.setCallBack(new DispenseDialog.OnDialogButtonClickListener()
			                        {
			                            @Override
			                            public void onPositiveButtonClick()
			                            {
			                                // save preferences in the dialog
			                                mDispenseDialog.setPreferenceDataForDevice(tmpDevice.getIdentifier());
			                                
			                                // The dialog's choices are saved under the device
			                                // identifier before the interval starts. The device
			                                // gets cycle count, shortest and longest as bytes
			                                // built by the dialog, and the flag is set first so
			                                // the redraw shows red.
			                                byte[] values = mDispenseDialog.getBytesToSendOnDevice(mDispenseDialog.getNumberOfCycles(), mDispenseDialog.getShortest(), mDispenseDialog.getLongest());
			                                tmpDevice.setInIntervalMode(true);
			                                tmpDevice.startIntervalMode(values);
			                                
			                                // The confirmation joins localized fragments around
			                                // the cycle count, shortest and longest values, in
			                                // that order.
			                                String message = AppUtils.getStringFromID(mContext, R.string.dispense_1_3) + " " + mDispenseDialog.getNumberOfCycles() + ", " + AppUtils.getStringFromID(mContext, R.string.dispense_2_3) + " " + mDispenseDialog.getShortest() + " " + AppUtils.getStringFromID(mContext, R.string.dispense_3_3) + " " + mDispenseDialog.getLongest() + " " + AppUtils.getStringFromID(mContext, R.string.dispense_4_4);
			                                AppUtils.showAlertDialogWithPositiveAndTitle((Activity) mContext, R.string.dispense_interval_started, message, R.string.ok);
			                                
			                                notifyDataSetChanged();
			                            }
			                            
			                            @Override
			                            public void onNegativeButtonClick()
			                            {
			                                // do nothing
			                            }
			                        });
			                    }
							}
						}
					});
                }
				else
				{
                    // Group 0 feeders have no interval flag of their own; BeanDataModel keeps the
                    // interval devices, looked up by address.
                    if (groupPosition == 0)
                    {
                        // add the item
                        holder.dispenseButton = (ImageButton) convertView.findViewById(R.id.img_button_dispense_interval);
                        
                        if (BeanDataModel.getInstance().getIntervalDeviceWithId(tmpBean.getDevice().getAddress()) != null)
                        {
                        	holder.dispenseButton.setImageResource(R.drawable.clock_red);
                        }
                        else
                        {
                        	holder.dispenseButton.setImageResource(R.drawable.clock_green);
                        }
                        
                        holder.dispenseButton.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								if (tmpBean != null)
								{
                                    // A Bean that dropped its connection after the row was built
                                    // gets a toast instead of any command.
                                    if (!tmpBean.isConnected())
                                    {
                                        Toast.makeText(mContext, "Unfortunately this device is no longer connected. Please try connecting again.", Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    
                                    // Stopping sends the interval command with a single 0 argument
                                    // and removes the Bean from the model's interval devices, so
                                    // the redraw finds no entry and shows green.
                                    if (BeanDataModel.getInstance().getIntervalDeviceWithId(tmpBean.getDevice().getAddress()) != null)
                                    {
                                        // The device is dispense interval mode already, so shutoff
                                        Log.d("Bean", "Stopping dispense interval");
                                        holder.isInDispenseMode = false;
                                        tmpBean.sendSerialMessage("CMD-DISPENSE-INTERVAL,0");
                                        BeanDataModel.getInstance().removeIntervalDevice(tmpBean);
                                        
                                        notifyDataSetChanged();
                                    }
                                    else
                                    {
                                        // The device isn't in dispense interval mode. Bring up the timing dialog status
                                        final DispenseDialog mDispenseDialog = new DispenseDialog((Activity) mContext);
                                        // Unlike the group 1 path, this dialog gets
                                        // setG2Device(true) before it is shown.
                                        mDispenseDialog.setG2Device(true);
                                        mDispenseDialog.showDialog();
                                        mDispenseDialog.setCallBack(new DispenseDialog.OnDialogButtonClickListener()
                                        {
                                            @Override
                                            public void onPositiveButtonClick()
                                            {
                                                // The Bean is added to the model before
                                                // notifyDataSetChanged, so the redraw finds it and
                                                // shows the red icon. The command lists shortest,
                                                // cycle count and random percentage, separated by
                                                // commas; for example, 30, 5 and 20 give
                                                // "CMD-DISPENSE-INTERVAL,30,5,20".
                                                BeanDataModel.getInstance().addIntervalDevice(tmpBean);
                                                readBatteryLevel(holder, tmpBean);
                                                
                                                // save preferences in the dialog
                                                mDispenseDialog.setPreferenceDataForDevice(tmpBean.getDevice().getAddress());
                                                
                                                tmpBean.sendSerialMessage("CMD-DISPENSE-INTERVAL," + mDispenseDialog.getShortest()
                                                                             + "," + mDispenseDialog.getNumberOfCycles()
                                                                             + "," + mDispenseDialog.getRandomPercentage());
                                                Log.d("Bean", "Sending Dispense Interval Command: CMD-DISPENSE-INTERVAL,"
                                                                    + mDispenseDialog.getShortest()
                                                                    + "," + mDispenseDialog.getNumberOfCycles()
                                                                    + "," + mDispenseDialog.getRandomPercentage());
                                                // This message uses only the cycle count and the
                                                // shortest value. The list is refreshed before the
                                                // alert appears.
                                                String message = AppUtils.getStringFromID(mContext, R.string.dispense_1_2) + " " + mDispenseDialog.getNumberOfCycles() + ", " + AppUtils.getStringFromID(mContext, R.string.dispense_2_2) + " " + mDispenseDialog.getShortest() + " " + AppUtils.getStringFromID(mContext, R.string.dispense_3_2);
                                                notifyDataSetChanged();
                                                AppUtils.showAlertDialogWithPositiveAndTitle((Activity) mContext, R.string.dispense_interval_started, message, R.string.ok);
                                            }
                                            
                                            @Override
                                            public void onNegativeButtonClick()
                                            {
                                                // do nothing
                                            }
                                        });
                                    }
								}
							}
						});
                    } else if (groupPosition == 2 || groupPosition == 3) {
                    	// The label says all feeders unless the model links this clicker to one
                    	// feeder. In that case it shows the feeder's saved name, or its device
                    	// name when none is saved.
                    	holder.accessoryLinkLabel = (TextView) convertView.findViewById(R.id.accessory_link_label);
                    	holder.accessoryLinkLabel.setText("Connected To:\nAll Feeders");
                    	
                    	Bean connectedFeeder = BeanDataModel.getInstance().getFeederForClickerId(tmpBean.getDevice().getAddress());
                    	if(connectedFeeder != null){
			            	String feederName = BeanDataModel.getInstance().getNameForDevice(connectedFeeder.getDevice().getAddress());
			            	if(feederName == null){
			            		feederName = connectedFeeder.getDevice().getName();
			            	}
			            	
			            	holder.accessoryLinkLabel.setText("Connected To:\n" + feederName);
                    	}
                        
                        holder.clickerModeButton = (ImageButton) convertView.findViewById(R.id.btn_clicker_view);
                        // Group 3 rows take the clicker out of clicker mode and group 2 rows put
                        // it in. The refresh moves the row to its new group.
                        holder.clickerModeButton.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								if(groupPosition == 3){
									tryToRemoveClickerMode(tmpBean);
								}else{
									tryToAddClickerMode(tmpBean);
								}
								
                                notifyDataSetChanged();
							}
						});
                    }
                }
                
                // rename the beans
                String savedName = "";
                // The saved name is looked up by address for a Bean and by identifier for a
                // PTDevice; a null or empty result leaves defaultName in place.
                if(tmpBean != null){
                    savedName = BeanDataModel.getInstance().getNameForDevice(tmpBean.getDevice().getAddress());
                }
                
                if(tmpDevice != null){
                	savedName = BeanDataModel.getInstance().getNameForDevice(tmpDevice.getIdentifier());
                }
                
                if (savedName != null && !savedName.equalsIgnoreCase(""))
                {
                    holder.beanNameView.setText(savedName);
                } else
                {
                    holder.beanNameView.setText(defaultName);
                }
                
                // Bean feeders get "CMD-FEED" only while connected, and then blinkBackground
                // searches the visible rows to flash this one.
                if (groupPosition == 0)
                {
                    // add the feed button
                    holder.feedButton = (Button) convertView
                            .findViewById(R.id.cellTrainingFeedButton);
                    holder.feedButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            if (tmpBean.isConnected())
                            {
                                Log.i("PT", "Sending Feed Message!");
                                tmpBean.sendSerialMessage("CMD-FEED");
                                blinkBackground(tmpBean); // blink the background so user knows feeding is happening
                            }
                            else
                            {
                            	Log.d("Error", "Bean not connected. Unable to feed");
                            }
                        }
                    });
                } else if((groupPosition == 1) && (!tmpDevice.isClickerDevice())){
                	// must be a feeder
                	// add the feed button
                    holder.feedButton = (Button) convertView
                            .findViewById(R.id.cellTrainingFeedButton);
                    
                    // PTDevice feeders capture their own row view, so the flash needs no search by
                    // position as blinkBackground does.
                    final View rowView = convertView;
                    holder.feedButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                        	// The highlight is cleared after 250 ms by a Handler made on the click
                        	// thread; the reset colour has alpha 0, so the row turns transparent.
                        	rowView.setBackgroundColor(Color.parseColor("#4E6CAC"));
                        	final Handler handler = new Handler();
                        	handler.postDelayed(new Runnable() {
                        	  @Override
                        	  public void run() {
                        		  rowView.setBackgroundColor(Color.argb(0, 1, 1, 1));
                        	  }
                        	}, 250);
                        	
                        	tmpDevice.feed();
                        }
                    });
                }else if ((groupPosition == 1) && (tmpDevice.isClickerDevice()))
				{
                	
					// Each bind hands the current adapter to the clicker device.
					tmpDevice.setAdapter(this);
                	// the device is a clicker mode g3 clicker
					final View innerView = convertView;
                	holder.llCriteriaCounter = (LinearLayout) convertView.findViewById(R.id.llCriteriaCounter);
                	// The device's isChartShow flag decides whether the chart is drawn with the
                	// device's hit and miss counts or the counter area is hidden;
                	// llCriteriaCounter can be absent from the layout, hence the null checks.
                	if(tmpDevice.isChartShow()){
                		showChartForG3Clicker(tmpDevice, holder, innerView, tmpDevice.getHit(), tmpDevice.getMiss());
                	}else{
                		if(holder.llCriteriaCounter != null)
                			 holder.llCriteriaCounter.setVisibility(View.GONE);
                	}
                	
                	holder.clickerModeButton = (ImageButton) convertView
                            .findViewById(R.id.btn_clicker_view);
                	holder.clickerModeButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// The toggle changes visibility in place and stores the new choice
							// through updateStaticConnectedG3DeviceValue. Turning the chart on
							// also records lastTimeStamp and draws the chart at once, with no full
							// list refresh.
							if(tmpDevice.isChartShow()){
								if(holder.llCriteriaCounter != null)
									holder.llCriteriaCounter.setVisibility(View.GONE);
								tmpDevice.updateStaticConnectedG3DeviceValue(tmpDevice, false);
							}else{
								if(holder.llCriteriaCounter != null)
									holder.llCriteriaCounter.setVisibility(View.VISIBLE);
								tmpDevice.updateStaticConnectedG3DeviceValue(tmpDevice, true);
								lastTimeStamp = System.currentTimeMillis();
								showChartForG3Clicker(tmpDevice, holder, innerView, tmpDevice.getHit(), tmpDevice.getMiss());
							}
						}
					});
                }
                else if (groupPosition != 2)
                {
                    // hit,miss is only applicable in clicker mode
                    if (convertView.findViewById(R.id.pie_btn_reset) != null)
                    {
                        // Add the reset button
                        holder.resetButton = (Button) convertView
                                .findViewById(R.id.pie_btn_reset);
                        // Resetting puts fresh empty lists and a zero rate in the holder, so the
                        // rebuilt chart shows zero totals; lastTimeStamp is set after the refresh
                        // is requested.
                        holder.resetButton.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                // hit,miss is only applicable in clicker mode
                                holder.hits = new ArrayList<Integer>();
                                holder.miss = new ArrayList<Integer>();
                                holder.hitsPerMin = 0.0f;
                                notifyDataSetChanged();
                                lastTimeStamp = System.currentTimeMillis();
                            }
                        });
                    }
                    
                    Log.d("Bean", "Checking if piechart view is null");
                    // The chart is drawn only when the inflated layout has a pie chart view;
                    // otherwise the skip is logged with the group number.
                    if (convertView.findViewById(R.id.clicker_piechart) != null)
                    {
                        Log.d("Bean", "piechart is not null");
                        // Add the hits vs misses pie chart
                        holder.pieChart = (PieChart) convertView
                                .findViewById(R.id.clicker_piechart);
                        holder.pieChart.setHoleRadius(0f);
                        holder.pieChart.setDrawHoleEnabled(false);
                        holder.pieChart.setTransparentCircleRadius(0f);
                        holder.pieChart.setDescription("");
                        holder.pieChart.setDrawLegend(false);
                        holder.pieChart.setDrawYValues(false);
                        holder.pieChart.setDrawXValues(false);
                        holder.pieChart.setNoDataText("No Data Available");
                        
                        // total label
                        int total = 0;
                        holder.totalLabel = (TextView) convertView
                                .findViewById(R.id.pie_lbl_total);
                        if (holder.hits.size() > 0)
                        {
                            total += holder.hits.get(0);
                        }
                        if (holder.miss.size() > 0)
                        {
                            total += holder.miss.get(0);
                        }
                        holder.totalLabel.setText("Total: " + total);
                        
                        // In every branch denom ends up equal to total as a float, and 0 when both
                        // lists are empty, which skips the percentages below.
                        float denom = 0.0f;
                        if (holder.hits.size() > 0 && holder.miss.size() > 0)
                        {
                            denom = holder.hits.get(0) + holder.miss.get(0);
                        } else if (holder.hits.size() > 0
                                && holder.miss.size() <= 0)
                        {
                            denom = holder.hits.get(0);
                        } else if (holder.hits.size() <= 0
                                && holder.miss.size() > 0)
                        {
                            denom = holder.miss.get(0);
                        }
                        
                        // Percentages use float division and are then cut to int: hits 6 and miss
                        // 2 give 75 and 25, while 1 and 2 give 33 and 66.
                        int averageHits = 0;
                        if (holder.hits.size() > 0 && denom != 0.0f)
                        {
                            averageHits = (int) (((holder.hits.get(0) / denom) * 100));
                        }
                        
                        int averageMiss = 0;
                        if (holder.miss.size() > 0 && denom != 0.0f)
                        {
                            averageMiss = (int) (((holder.miss.get(0) / denom) * 100));
                        }
                        
                        // hits label
                        holder.hitsLabel = (TextView) convertView
                                .findViewById(R.id.pie_lbl_hits);
                        // An empty list leaves the layout's own text in the label, since nothing
                        // is set.
                        if (holder.hits.size() > 0)
                        {
                            holder.hitsLabel.setText("Hits: " + averageHits
                                    + "% (" + holder.hits.get(0) + ")");
                        }
                        
                        // miss label
                        holder.missLabel = (TextView) convertView
                                .findViewById(R.id.pie_lbl_miss);
                        if (holder.miss.size() > 0)
                        {
                            holder.missLabel.setText("Miss: " + averageMiss
                                    + "% (" + holder.miss.get(0) + ")");
                        }
                        
                        if (holder.hits.size() > 0)
                        {
                            Log.d("Bean", "-=-=-=-=-=-=-=-=-=-=-=-[ hits: "
                                    + holder.hits.get(0)
                                    + " ]-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-");
                        }
                        
                        if (holder.miss.size() > 0)
                        {
                            Log.d("Bean", "-=-=-=-=-=-=-=-=-=-=-=-[ miss: "
                                    + holder.miss.get(0)
                                    + " ]-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-");
                        }
                        
                        // hitsPerMin label
                        holder.hitsPerMinLabel = (TextView) convertView
                                .findViewById(R.id.pie_lbl_hits_per_min);
                        // Shows the rate kept in the holder with two decimals; within this
                        // adapter, only the reset handler writes that rate, setting it to 0.
                        holder.hitsPerMinLabel.setText(String
                                .format("%.2f hits/min", holder.hitsPerMin));
                        
                        // Hits always get slice 0 and the first colour, and Miss slice 1 and the
                        // second. A zero entry is added when a count is missing, so the data set
                        // always has both slices.
                        ArrayList<Integer> colors = new ArrayList<Integer>();
                        ArrayList<Entry> yVals = new ArrayList<Entry>();
                        
                        colors.add(Color.rgb(0, 0, 200));
                        colors.add(Color.rgb(255, 166, 53));
                        if (holder.hits.size() > 0)
                        {
                            yVals.add(new Entry(holder.hits.get(0), 0));
                        } else
                        {
                            yVals.add(new Entry(0.0f
                                    , 0));
                        }
                        
                        if (holder.miss.size() > 0)
                        {
                            yVals.add(new Entry(holder.miss.get(0), 1));
                        } else
                        {
                            yVals.add(new Entry(
                                    0.0f
                                    , 1));
                        }
                        
                        ArrayList<String> xVals = new ArrayList<String>();
                        
                        xVals.add("Hits");
                        xVals.add("Miss");
                        
                        PieDataSet dataSet = new PieDataSet(yVals, "");
                        dataSet.setSliceSpace(1f);
                        dataSet.setSelectionShift(1f);
                        dataSet.setColors(colors);
                        
                        // xVals supplies the "Hits" and "Miss" labels for slices 0 and 1. The
                        // chart is given its data, then invalidated and notified so it draws the
                        // new values.
                        PieData data = new PieData(xVals, dataSet);
                        holder.pieChart.setData(data);
                        
                        // Refresh the piechart
                        holder.pieChart.invalidate();
                        holder.pieChart.notifyDataSetChanged();
                    } else
                    {
                        Log.d("Bean", "clicker_piechart is null and group is: "
                                + groupPosition);
                    }
                    
                }

	            // A Bean's connection flag comes from the Bean itself. A PTDevice's comes from
	            // whether BeanDataModel still lists its identifier as connected.
	            if(tmpBean != null)
	            {
	                if (tmpBean.isConnected())
	                {
	                    holder.isConnected = true;
	                }
	                else
	                {
	                    holder.isConnected = false;
	                }
	            }
	            
	            if(tmpDevice != null){
	            	if(BeanDataModel.getInstance().deviceIsConnectedCypress(tmpDevice.getIdentifier()))
	            	{
	            		holder.isConnected = true;
	            	}
	                else
	                {
	                    holder.isConnected = false;
	                }
	            }

		return convertView;
	}
	
	@Override
	public Object getGroup(int groupPosition)
	{
		return _headersList.get(groupPosition);
	}
	
	@Override
	public int getGroupCount()
	{
		return _headersList.size();
	}
	
	@Override
	public long getGroupId(int groupPosition)
	{
		return groupPosition;
	}
	
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
	{
		String headerTitle = _headersList.get(groupPosition);
		Log.d("Bean", "Header title is: " + headerTitle);
		// Groups above 2 get a header without a title. A recycled header is used only when it is
		// of the kind this group needs, and then gets this group's title.
		if (convertView == null || (groupPosition > 2) != (convertView.findViewById(R.id.list_header_title) == null))
		{
			if(groupPosition > 2){
				convertView = inflater.inflate(R.layout.list_header_empty, null);
			}else{
				convertView = inflater.inflate(R.layout.list_header, null);
				TextView listHeader = (TextView) convertView.findViewById(R.id.list_header_title);
				listHeader.setText(headerTitle);
			}
		}
		else if (groupPosition <= 2)
		{
			((TextView) convertView.findViewById(R.id.list_header_title)).setText(headerTitle);
		}
		// Every group is expanded as its header is drawn, so parent must be an ExpandableListView,
		// and a collapse is undone the next time the header is rebuilt.
		ExpandableListView eLV = (ExpandableListView) parent;
		eLV.expandGroup(groupPosition);
		return convertView;
	}
	
	@Override
	public boolean hasStableIds()
	{
		// Ids are positions that shift when clickers move between groups 2 and 3, so they cannot
		// be reported as stable.
		return false;
	}
	
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		return true;
	}
	
    /**
     * Does nothing for a disconnected Bean. Otherwise the result callback picks an icon by
     * voltage: up to 2.0 gives battery0, up to 2.2 battery1, up to 2.5 battery2, up to 2.8
     * battery3, and above that battery4; for example, 2.4 V shows battery2. The callback reads
     * holder.batteryIcon when the result arrives, so it updates the icon view the holder points to
     * at that moment.
     */
    void readBatteryLevel(final ExpHolder holder,
            final Bean tmpBean)
    {
        if (tmpBean.isConnected())
        {
            // First update the battery level
            tmpBean.readBatteryLevel(new Callback<BatteryLevel>()
            {
                @Override
                public void onResult(final BatteryLevel result)
                {
                    final float volts = result.getVoltage();
                    try
                    {
                        if (volts <= 2.0)
                        {
                            holder.batteryIcon
                                    .setImageResource(R.drawable.battery0);
                        } else if (volts <= 2.2)
                        {
                            holder.batteryIcon
                                    .setImageResource(R.drawable.battery1);
                        } else if (volts <= 2.5)
                        {
                            holder.batteryIcon
                                    .setImageResource(R.drawable.battery2);
                        } else if (volts <= 2.8)
                        {
                            holder.batteryIcon
                                    .setImageResource(R.drawable.battery3);
                        } else // full battery
                        {
                            holder.batteryIcon
                                    .setImageResource(R.drawable.battery4);
                        }
                    } catch (Exception e)
                    {
                        // An exception while setting the icon is logged with its class and message
                        // rather than thrown out of the callback.
                        Log.d("Bean", "Exception of type: " + e.getClass() + " : "
                                + e.getLocalizedMessage());
                    }
                }
            });
        }
    }
    
    /**
     * Clickers are matched by device address, so a second Bean object for the same clicker is not
     * added again. The move removes the passed object from availableClickers by equals and records
     * lastTimeStamp only when a clicker is actually added. The caller must refresh the list.
     */
    void tryToAddClickerMode(Bean clicker){
    	boolean alreadyInClickerMode = false;
    	for(int i = 0; i < clickerModeClickers.size(); i++){
    		Bean clickMode = clickerModeClickers.get(i);
    		if(clickMode.getDevice().getAddress().equals(clicker.getDevice().getAddress())){
    			alreadyInClickerMode = true;
    			break;
    		}
    	}
    	
    	if(!alreadyInClickerMode){
    		clickerModeClickers.add(clicker);
        	availableClickers.remove(clicker);
        	lastTimeStamp = System.currentTimeMillis();
    	}
    }
    
    /**
     * Finds the first clicker-mode entry with the same address and removes it by index, then
     * appends the passed Bean to the end of availableClickers. Nothing changes when no entry
     * matches, and the caller must refresh.
     */
    void tryToRemoveClickerMode(Bean clicker){
    	int indexToRemove = -1;
    	for(int i = 0; i < clickerModeClickers.size(); i++){
    		Bean clickMode = clickerModeClickers.get(i);
    		if(clickMode.getDevice().getAddress().equals(clicker.getDevice().getAddress())){
    			indexToRemove = i;
    			break;
    		}
    	}
    	
    	if(indexToRemove != -1){
    		clickerModeClickers.remove(indexToRemove);
    		availableClickers.add(clicker);
    	}
    }
    
    /**
     * Reports clicker mode by address match, the same test the add and remove methods use.
     */
    boolean beanIsInClickerMode(Bean clicker){
    	boolean alreadyInClickerMode = false;
    	for(int i = 0; i < clickerModeClickers.size(); i++){
    		Bean clickMode = clickerModeClickers.get(i);
    		if(clickMode.getDevice().getAddress().equals(clicker.getDevice().getAddress())){
    			alreadyInClickerMode = true;
    			break;
    		}
    	}
    	
    	return alreadyInClickerMode;
    }
    
    /**
     * Searches feeders, then clickers, then clicker-mode clickers, and stops at the first list
     * that holds the address; within a list the last match wins, since the loops do not break. The
     * device's group and index are then compared with each visible child row, and the first match
     * is flashed for 250 ms. If no list holds the device, foundGroup stays -1, no row matches, and
     * nothing is flashed.
     */
    public void blinkBackground(Bean bean){
    	String deviceId = bean.getDevice().getAddress();
    	int foundGroup = -1;
    	int foundPos = -1;
    	// search for bean in feeders, clickers and clicker mode clickers
    	for(int i = 0; i < availableFeeders.size(); i++){
    		Bean feedBean = availableFeeders.get(i);
    		if(feedBean.getDevice().getAddress().equals(deviceId)){
    			foundGroup = 0;
    			foundPos = i;
    		}
    	}
    	
    	if(foundGroup == -1){
    		for(int i = 0; i < availableClickers.size(); i++){
        		Bean clickBean = availableClickers.get(i);
        		if(clickBean.getDevice().getAddress().equals(deviceId)){
        			foundGroup = 2;
        			foundPos = i;
        		}
        	}
    	}
    	
    	if(foundGroup == -1){
    		for(int i = 0; i < clickerModeClickers.size(); i++){
        		Bean clickBean = clickerModeClickers.get(i);
        		if(clickBean.getDevice().getAddress().equals(deviceId)){
        			foundGroup = 3;
        			foundPos = i;
        		}
        	}
    	}
    	
    	Log.d("Bean", "Using foundGroup: " + foundGroup + " foundPos: " + foundPos);
    	int firstVis = trainingListView.getFirstVisiblePosition();
    	int lastVis = trainingListView.getLastVisiblePosition();
    	
    	// Visible rows are walked from last to first. getChildAt takes an index relative to the
    	// first visible row, while getExpandableListPosition takes the flat position; for example,
    	// firstVis 3 and lastVis 7 check children 4 down to 0, which are flat positions 7 down to
    	// 3.
    	int count = lastVis - firstVis;
    	Log.d("Bean", "Looping through visible items...");
        while(count >= 0){
	    	View listItem = trainingListView.getChildAt(count);
	    	if(listItem != null){
	    		ExpHolder mHolder = (ExpHolder) listItem.getTag();
	    		// Rows without a holder tag, such as group headers, are skipped before any
	    		// position decoding.
	    		if(mHolder == null){
	    			Log.d("Bean", "training list view mHolder is null so moving on");
	    			count--;
		    	    continue;
	    		}
	    		
	    		long packedPosition = trainingListView.getExpandableListPosition(count + firstVis);
	    		int packedPositionType = ExpandableListView.getPackedPositionType(packedPosition);
	    		
	    		// Only child rows can match. Header positions decode to the group type and fall
	    		// through to the next row.
	    		if(packedPositionType != ExpandableListView.PACKED_POSITION_TYPE_NULL){
	    			int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
	    			Log.d("Bean", "Group position is: " + groupPosition );
	    			if(packedPositionType == ExpandableListView.PACKED_POSITION_TYPE_CHILD){
	    				int childPosition = ExpandableListView.getPackedPositionChild(packedPosition);
	    				Log.d("Bean", "Child Position is: " + childPosition );
	    				Log.d("Bean", "groupPosition: " + groupPosition + " childPos: " + foundPos );
	    				if((groupPosition == foundGroup) && (childPosition == foundPos)){
	    					listItem.setBackgroundColor(Color.parseColor("#4E6CAC"));
	    					
	    					final View fListItem = listItem;
    						final Handler handler = new Handler();
    						handler.postDelayed(new Runnable() {
    						  @Override
    						  public void run() {
    							  fListItem.setBackgroundColor(Color.argb(0, 1, 1, 1));
    						  }
    						}, 250);
	    					
	    				// Returning after the first match means at most one row flashes per call.
	    				return;
		    			}else{
		    				Log.d("Bean", "Bean not equal");
		    			}
	    			}
	    		}else{
	    			Log.d("Bean", "Packed position type was null.");
	    		}
	    	}else{
	    		Log.d("Bean", "getChildAt didn't retrieve a non-null view");
	    	}
    	    count--;
        }
    }
    
    /**
     * Works like blinkBackground but only searches the connected PTDevices by identifier, so a
     * match is always in group 1, with the last matching index winning.
     */
    public void blinkBackgroundG3(PTDevice device){
    	String deviceId = device.getIdentifier();
    	int foundGroup = -1;
    	int foundPos = -1;
    	if(foundGroup == -1){
    		List<PTDevice> g3DevicesList = BeanDataModel.getInstance().getConnectedCypress();
    		
    		for(int i = 0; i < g3DevicesList.size(); i++){
    			PTDevice clickedDevice = g3DevicesList.get(i);
	    		if(clickedDevice.getIdentifier().equals(deviceId)){
	    			foundGroup = 1;
	    			foundPos = i;
	    		}
	    	}
    	}
    	
    	Log.d("Bean", "Using foundGroup: " + foundGroup + " foundPos: " + foundPos);
    	int firstVis = trainingListView.getFirstVisiblePosition();
    	int lastVis = trainingListView.getLastVisiblePosition();
    	
    	int count = lastVis - firstVis;
    	Log.d("Bean", "Looping through visible items...");
        while(count >= 0){
	    	View listItem = trainingListView.getChildAt(count);
	    	if(listItem != null){
	    		ExpHolder mHolder = (ExpHolder) listItem.getTag();
	    		if(mHolder == null){
	    			Log.d("Bean", "training list view mHolder is null so moving on");
	    			count--;
		    	    continue;
	    		}
	    		
	    		long packedPosition = trainingListView.getExpandableListPosition(count + firstVis);
	    		int packedPositionType = ExpandableListView.getPackedPositionType(packedPosition);
	    		
	    		if(packedPositionType != ExpandableListView.PACKED_POSITION_TYPE_NULL){
	    			int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
	    			Log.d("Bean", "Group position is: " + groupPosition );
	    			if(packedPositionType == ExpandableListView.PACKED_POSITION_TYPE_CHILD){
	    				int childPosition = ExpandableListView.getPackedPositionChild(packedPosition);
	    				Log.d("Bean", "Child Position is: " + childPosition );
	    				Log.d("Bean", "groupPosition: " + groupPosition + " childPos: " + foundPos );
	    				if((groupPosition == foundGroup) && (childPosition == foundPos)){
	    					listItem.setBackgroundColor(Color.parseColor("#4E6CAC"));
	    					
	    					final View fListItem = listItem;
    						final Handler handler = new Handler();
    						handler.postDelayed(new Runnable() {
    						  @Override
    						  public void run() {
    							  fListItem.setBackgroundColor(Color.argb(0, 1, 1, 1));
    						  }
    						}, 250);
	    					
	    				return;
		    			}else{
		    				Log.d("Bean", "Bean not equal");
		    			}
	    			}
	    		}else{
	    			Log.d("Bean", "Packed position type was null.");
	    		}
	    	}else{
	    		Log.d("Bean", "getChildAt didn't retrieve a non-null view");
	    	}
    	    count--;
        }
    }
    
    /**
     * Draws a group 1 clicker's chart from the counts passed in rather than from holder lists. Its
     * reset button clears the device's own counters and refreshes the list, so the next bind reads
     * zeros.
     */
    private void showChartForG3Clicker(final PTDevice ptDevice, final ExpHolder holder, View convertView, int hits, int misses){
    	// hit,miss is only applicable in clicker mode
		if (convertView.findViewById(R.id.pie_btn_reset) != null)
		{
		    // Add the reset button
		    holder.resetButton = (Button) convertView
		            .findViewById(R.id.pie_btn_reset);
		    holder.resetButton.setOnClickListener(new View.OnClickListener()
		    {
		        @Override
		        public void onClick(View v)
		        {
		            // hit,miss is only applicable in clicker mode
		            ptDevice.resetHitAndMiss();
		            notifyDataSetChanged();
		        }
		    });
		}
		
		Log.d("Bean", "Checking if piechart view is null");
		if (convertView.findViewById(R.id.clicker_piechart) != null)
		{
		    Log.d("Bean", "piechart is not null");
		    // Add the hits vs misses pie chart
		    holder.pieChart = (PieChart) convertView
		            .findViewById(R.id.clicker_piechart);
		    holder.pieChart.setHoleRadius(0f);
		    holder.pieChart.setDrawHoleEnabled(false);
		    holder.pieChart.setTransparentCircleRadius(0f);
		    holder.pieChart.setDescription("");
		    holder.pieChart.setDrawLegend(false);
		    holder.pieChart.setDrawYValues(false);
		    holder.pieChart.setDrawXValues(false);
		    holder.pieChart.setNoDataText("No Data Available");
		    
		    // total label
		    holder.totalLabel = (TextView) convertView
		            .findViewById(R.id.pie_lbl_total);
		    // Each percentage is computed only when its own count is positive, which makes total
		    // positive and avoids dividing by zero. For example, 3 hits and 1 miss give "Total:
		    // 4", "Hits: 75.00% (3)" and "Miss: 25.00% (1)".
		    int total = hits + misses;
		    holder.totalLabel.setText("Total: " + total);
		    
		    float averageHits = 0;
		    if(hits > 0){
		    	averageHits = ((float)hits / (float)total) * 100;
		    }
		    
		    float averageMiss = 0;
		    if(misses > 0){
		    	averageMiss = ((float)misses / (float)total) * 100;
		    }
		    
		    // hits label
		    holder.hitsLabel = (TextView) convertView
		            .findViewById(R.id.pie_lbl_hits);
		    if (hits > 0)
		    {
		        holder.hitsLabel.setText("Hits: "
		              + String.format("%.2f", averageHits) + "% (" + hits+ ")");
		    }
		    
		    // miss label
		    holder.missLabel = (TextView) convertView
		            .findViewById(R.id.pie_lbl_miss);
		    if (misses > 0)
		    {
		        holder.missLabel.setText("Miss: "
		        		+ String.format("%.2f", averageMiss) + "% (" + misses + ")");
		    }
		    
		    // hitsPerMin label
		    holder.hitsPerMinLabel = (TextView) convertView
		            .findViewById(R.id.pie_lbl_hits_per_min);
		    
		    // The rate divides hits by the minutes since the device's clicked time. For example,
		    // 12 hits over 90000 ms is 1.5 minutes, shown as "8.00 hits/min". It stays 0 when no
		    // time has passed or there are no hits.
		    float oneMin = 60000.0f;
		    float hitsPerMin = 0;
		    float minsPassed = (System.currentTimeMillis() - ptDevice.getDeviceClickedTime()) / oneMin;
		    Log.d("Bean", "Mins Passed: " + minsPassed);
		    
		    if(minsPassed > 0 && hits > 0){
		    	hitsPerMin = ((float)hits / minsPassed);
		    }
		    
		    holder.hitsPerMinLabel.setText(String
		            .format("%.2f hits/min", hitsPerMin ));
		    
		    ArrayList<Integer> colors = new ArrayList<Integer>();
		    ArrayList<Entry> yVals = new ArrayList<Entry>();
		    
		    colors.add(Color.rgb(0, 0, 200));
		    colors.add(Color.rgb(255, 166, 53));
		    // As in the holder-based chart, zero entries keep both slices at indexes 0 and 1 with
		    // their fixed colours.
		    if (hits > 0)
		    {
		        yVals.add(new Entry(hits, 0));
		    } else
		    {
		        yVals.add(new Entry(0.0f
		                , 0));
		    }
		    
		    if (misses > 0)
		    {
		        yVals.add(new Entry(misses, 1));
		    } else
		    {
		        yVals.add(new Entry(
		                0.0f
		                , 1));
		    }
		    
		    ArrayList<String> xVals = new ArrayList<String>();
		    
		    xVals.add("Hits");
		    xVals.add("Miss");
		    
		    PieDataSet dataSet = new PieDataSet(yVals, "");
		    dataSet.setSliceSpace(1f);
		    dataSet.setSelectionShift(1f);
		    dataSet.setColors(colors);
		    
		    PieData data = new PieData(xVals, dataSet);
		    holder.pieChart.setData(data);
		    
		    // Refresh the piechart
		    holder.pieChart.invalidate();
		    holder.pieChart.notifyDataSetChanged();
		}
	}
    
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
    	// Only forwards to the base class, which keeps the observers that notifyDataSetChanged
    	// informs.
    	super.registerDataSetObserver(observer);
    }
    
    /**
     * Lets outside code rebuild all rows, which also re-reads group 1 from BeanDataModel.
     */
    public void refreshList()
	{
		notifyDataSetChanged();
	}
}
