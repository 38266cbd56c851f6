/*
 * Shows a list of accessories fetched from a server, keeps their state icons in step with the
 * server, and lets the user change, reorder, filter and delete them. onCreate asks the shared
 * MainActivity.networktask for the object list. Text passed to analyseCommand is cut into frames
 * and handed to decodeCommand. decodeCommand fills listaccessoires and then walks it one accessory
 * at a time with get(id,state) requests, calling initItems after the last reply to build items1
 * and its adapter; initItems then starts a request(id,view) walk. The fields accessoryId and
 * nbaccessorytoquery hold the position of these walks, so each reply is matched against the
 * accessory last requested. Taps cycle an item's state and send a set command, long-press drags
 * move items, EVENT frames apply states pushed by the server, and the radio group rebuilds items1
 * for one family.
 */
package com.dalvito.rtdrive;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnDragListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AccessoryActivity extends Activity{
	/**
	 * Only decides whether stack traces are printed in the IOException catch in onCreate and the
	 * FileNotFoundException catch in readDataConfig.
	 */
	Boolean debug = true;																			//debug mode 

	LinearLayoutListView area1, area2, area3;														//listview on screen
	ListView listView1, listView2, listView3;														//listview

	/**
	 * items1 is the list the visible adapter holds: initItems replaces it with a new list, while
	 * initItemsByFamilly and the EVENT handler change the same object in place and then notify the
	 * adapter.
	 */
	List<Item> items1 = new ArrayList<Item>(), items2, items3;																//list items on listview
	ItemsListAdapter myItemsListAdapter1, myItemsListAdapter2, myItemsListAdapter3;					//adapter on listview
	/**
	 * Shared between handlers: the drop listeners and the tap listener set srcAdapter, and
	 * confirmButtonHandler later notifies whichever adapter was stored last.
	 */
	ItemsListAdapter srcAdapter, destAdapter;														//source and destination Adapter

	/**
	 * Set in initItems and used by ItemOnDragListener to clear a row's highlight when a drag
	 * leaves, ends or drops.
	 */
	int resumeColor;																				//resume color

	//for dispatch on the network
	private 		boolean lastaccessorytoget=false;												//reception perform on server ok
	/**
	 * Holds the Id of the accessory whose get or request reply is awaited; decodeCommand builds
	 * the expected reply header from it, so it must be set before each request is sent.
	 */
	String 			accessoryId = "";																//accessory currently queried
	/**
	 * Filled by the queryObjects reply together with the parallel string lists below, one entry
	 * each per accepted accessory, so indices line up across them.
	 */
	List<Accessoire> listaccessoires = new ArrayList<Accessoire>();									//List of accessories
	List<String> listaccid = new ArrayList<String>();												//List of ID accessories
	List<String> listaccname1 = new ArrayList<String>();											//List of Name1 accessories
	List<String> listaccsymbol = new ArrayList<String>();											//List of Symbol accessories
	List<String> listaccstate = new ArrayList<String>();											//List of State accessories
	List<String> listaccfamilly = new ArrayList<String>();											//List of Familly accessories
	
	
	/**
	 * Index into listaccessoires of the accessory currently being queried; reset to 0 at the start
	 * of each get or request walk and advanced by decodeCommand as replies arrive.
	 */
	static int nbaccessorytoquery; 					//index of accessory to query
	
	//base icon file number per symbol
	int[] numficicone={140,150,160,170,180,  10, 20, 30, 40, 70, 80, 90,100,110,250,270,280,260,310,190,200,370,410,380,420,390,400,290,300,60,50,120,130, 210,220,230,240,320,340,350,360,330};

	//number of states per symbol
	int[] stateicone={ 2, 2, 3, 2, 4, 2, 2, 3, 2, 2, 2, 3, 4, 2, 2, 2, 2, 2, 2, 2, 2, 2, 4, 2, 3, 3, 3, 2, 2, 2, 3, 2, 3, 2, 4, 4, 2, 2, 2, 3, 4, 2};
	//family per symbol (0: turnout, 1: light, 2: other)
	int[] famillyicone={ 0,  0,  0,  0,  0, 1,  1,  1,   2,  1,  1,  1,   1,  1,  2,   2,   2,   2,   2, 0, 0, 1, 1, 1,  1, 1, 1, 2, 2, 1,  1, 1, 1, 0, 0, 0, 2, 1, 1, 1, 1, 1};

	
	/**
	 * Starts a drag from a long-pressed row; the PassObject carries the row view, its Item and the
	 * adapter's live list as local state, and the drop handlers read them back from the DragEvent.
	 */
	OnItemLongClickListener myOnItemLongClickListener = new OnItemLongClickListener() 
		{
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position,long id) 
						{ 
						Item myItem = (Item)parent.getItemAtPosition(position);
						List<Item> srcList = ((ItemsListAdapter)parent.getAdapter()).getList();

						PassObject passObj = new PassObject(view, myItem, srcList);

						// The clip data is empty because the dragged item travels only through the
						// local state object inside this activity.
						view.startDrag(ClipData.newPlainText("", ""), new View.DragShadowBuilder(view), passObj, 0); 

						//no event listener after this
						return true;
						}
		};

		

	/**
	 * Handles drops on the pane itself rather than on a row and appends the dragged item to the
	 * end of the pane's list; returning true for every action keeps the pane receiving the rest of
	 * the drag's events.
	 */
	OnDragListener myOnDragListener = new OnDragListener() 
		  {  public boolean onDrag(View v, DragEvent event) 
					{
					LinearLayoutListView containerView = 
					area1;

					if (event.getAction() == DragEvent.ACTION_DROP)
						{
						PassObject passObj = (PassObject)event.getLocalState();
						View view = passObj.view;
						Item item = passObj.item;
						List<Item> srcList = passObj.srcList;

						// The dragged row's current ListView parent leads to the source adapter,
						// which is notified after the move.
						ListView oldParent = (ListView)view.getParent();
						srcAdapter = (ItemsListAdapter)oldParent.getAdapter();

						// v is the pane this listener was set on, and its listView field (set by
						// setListView in onCreate) is the drop target.
						LinearLayoutListView newParentThumbView = (LinearLayoutListView)v;
						ListView newParent = newParentThumbView.listView;
						destAdapter = (ItemsListAdapter)newParent.getAdapter();
						List<Item> destList = destAdapter.getList();

						// The item is appended only if it was removed first, so it is never listed
						// twice; when source and target are the same list this moves it to the
						// end.
						if(removeItemToList(srcList, item))
							{
							addItemToList(destList, item);
							}

						srcAdapter.notifyDataSetChanged();
						destAdapter.notifyDataSetChanged();

						// count minus one is the index of the item just appended, so the list
						// scrolls to show it.
						newParent.smoothScrollToPosition(destAdapter.getCount()-1);

						}

					return true;
					}
		  };

		  /**
		   * Item does not override equals, so removal matches the exact Item object rather than an
		   * equal-looking one.
		   */
		  private boolean removeItemToList(List<Item> list, Item item)
		  {
		  return list.remove(item);
		  }

		  private boolean addItemToList(List<Item> list, Item item)
		  {
		  return list.add(item);
		  
		  }

		  /**
		   * Tapping a row moves its accessory to the next state, updates the row's icon and the
		   * matching Accessoire, and sends set(id,state[n]) when connected.
		   */
		  OnItemClickListener listOnItemClickListener = new OnItemClickListener()
			{
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) 
			{ 
				ListView oldParent = (ListView)view.getParent();
				srcAdapter = (ItemsListAdapter)oldParent.getAdapter();
				int	    state = ((Item)parent.getItemAtPosition(position)).IconeState;
				int symbole = ((Item)parent.getItemAtPosition(position)).IconeNum;
				// Wraps round: for a symbol with 2 states, state 1 fails the test 1 < 1 and goes
				// back to 0.
				if(state < getStateIcone(symbole)-1) {
					state++;
				}
				else{
					state = 0;
				}
				((Item)parent.getItemAtPosition(position)).IconeState = state;

				int familly = getFamillyIcone(symbole);
				((Item)parent.getItemAtPosition(position)).IconeFamilly = familly;

				int accessoryid = ((Item)parent.getItemAtPosition(position)).AccessoryId;
				// getPosition maps the accessory id to its index in listaccessoires so the stored
				// State string follows the new state.
				listaccessoires.get(getPosition(accessoryid)).State = String.valueOf(state);

				// E.g. symbol 2 moving to state 2 gives 160 + 2, so the drawable "a162".
				String iconename="a"+String.valueOf(getNumFileIcone(symbole)+state);
				Drawable drawable = getResources().getDrawable(getId(iconename));
				((Item)parent.getItemAtPosition(position)).ItemDrawable = drawable;

				// The item and the Accessoire are changed before this check either way; the
				// adapter is notified only on the connected path, while the other path shows a
				// toast.
				if(MainActivity.isconnected){MainActivity.networktask.SendDataToNetwork("set("+String.valueOf(accessoryid)+",state["+String.valueOf(state)+"])");srcAdapter.notifyDataSetChanged();}
				else{showToast(getResources().getString(R.string.message_notavalaible)); }

			} 
		};

	/**
	 * Looks up a drawable by name at run time; Resources.getIdentifier returns 0 when no resource
	 * has that name.
	 */
	private int getId(String resourceName)
	{
		return  Integer.valueOf(getResources().getIdentifier(resourceName, "drawable", getPackageName()));
	}

	/**
	 * Any symbol above 41 falls back to entry 0, so the three lookups below agree on symbols 0 to
	 * 41 and treat larger ones like symbol 0.
	 */
	private int getNumFileIcone(int symbole)
	{
		int nbsymbole = 41;
		int num = 0;
		if(symbole <= nbsymbole) { num = symbole; }
		return numficicone[num];
	}
	private int getStateIcone(int symbole)
	{
		int nbsymbole = 41;
		int num = 0;
		if(symbole <= nbsymbole) { num = symbole; }
		return stateicone[num];
	}
	private int getFamillyIcone(int symbole)
	{
		int nbsymbole = 41;
		int num = 0;
		if(symbole <= nbsymbole) { num = symbole; }
		return famillyicone[num];
	}

	
	/**
	 * Drop target bound to one row: me is the row's Item and marks where a dragged item is
	 * inserted, while the enter, exit and end cases tint the row and clear the tint.
	 */
	class ItemOnDragListener implements OnDragListener
	{
		Item me;
		ItemOnDragListener(Item item)
		{me=item;} 				 

		public boolean onDrag(View v, DragEvent event) 
		{
			final int action = event.getAction();

			switch(action) 
			{
				case DragEvent.ACTION_DRAG_STARTED:
				// Do nothing
				break;

				case DragEvent.ACTION_DRAG_ENTERED:
				// Tints the row while a drag hovers over it; the exit, end and drop cases set it
				// back to resumeColor.
				v.setBackgroundColor(0x30000000);
				break;

				case DragEvent.ACTION_DRAG_EXITED:  
				v.setBackgroundColor(resumeColor);
				break;

				case DragEvent.ACTION_DRAG_ENDED:
				v.setBackgroundColor(resumeColor);
				break;

				case DragEvent.ACTION_DROP:

				PassObject passObj = (PassObject)event.getLocalState();
				View view = passObj.view;
				Item item = passObj.item;
				List<Item> srcList = passObj.srcList;

				//set source adapter
				ListView oldParent = (ListView)view.getParent();
				srcAdapter = (ItemsListAdapter)oldParent.getAdapter();

				//set destination list
				//get dest parent
				ListView newParent = (ListView)v.getParent();
				ItemsListAdapter destAdapter = (ItemsListAdapter)newParent.getAdapter();
				List<Item> destList = destAdapter.getList();

				//get index
				int sourceIndex = srcList.indexOf(item);
				// Both indices are taken before removal. In one list, dragging index 1 onto the
				// row at index 4 removes it (the target slides to 3) and inserts at 4, so it lands
				// after the target; dragging index 4 onto index 1 inserts at 1, before the target.
				int targetIndex = destList.indexOf(me);

				// Dropping a row onto itself changes nothing apart from clearing the tint.
				if(srcList == destList && sourceIndex == targetIndex)
				{}
				else
				{
				if(removeItemToList(srcList, item)) 
					{
					destList.add(targetIndex, item);
					}

				srcAdapter.notifyDataSetChanged();
				destAdapter.notifyDataSetChanged();
				}
				v.setBackgroundColor(resumeColor);
				break;
			}
			return true;
		}
	};

	
	/**
	 * Caches a row's image and text views in the row's tag so recycled rows skip findViewById.
	 */
	static class ViewHolder 
	{ 
		ImageView icon; 
		TextView text; 
	};

	/**
	 * Adapter over a list it shares by reference: getList returns that same list, and the drag
	 * handlers change it directly and then call notifyDataSetChanged.
	 */
	public class ItemsListAdapter extends BaseAdapter 
	{
		private Context context;
		private List<Item> list;

		ItemsListAdapter(Context context, List<Item> list)
		{
			this.context = context;
			this.list = list;
		}

		@Override
		public long getItemId(int position)
		{
		// The row position doubles as the item id; nothing here relies on stable ids.
		return position;
		}

		@Override
		public Object getItem(int position)
		{
		return list.get(position);
		}

		@Override
		public int getCount()
		{
		return list.size();
		}

		public List<Item> getList(){ return list; }

		@Override
		public View getView(final int position,View convertView,ViewGroup parent) 
			{
			ViewHolder viewHolder; 
			// A null convertView means there is no recycled row, so one is inflated and its holder
			// is built once.
			if (convertView == null) 
				{ 
				LayoutInflater layoutInflater = 
				((Activity)context).getLayoutInflater(); 
				convertView = layoutInflater.inflate(R.layout.row, null); 

				viewHolder = new ViewHolder(); 
				viewHolder.icon = 
				(ImageView)convertView.findViewById(R.id.rowImageView); 
				viewHolder.text = 
				(TextView)convertView.findViewById(R.id.rowTextView); 
				convertView.setTag(viewHolder); 
				} 
			else 
				{ 
				viewHolder = (ViewHolder)convertView.getTag(); 
				} 

			viewHolder.icon.setImageDrawable(list.get(position).ItemDrawable); 
			viewHolder.text.setText(list.get(position).ItemString); 

			//set Listener
			convertView.setOnDragListener(new ItemOnDragListener(list.get(position)));

			return convertView;
			}
	}

	/**
	 * Rebuilds items1 from listaccessoires, keeping only entries whose Familly equals familly, or
	 * every entry when familly is -1, sorted by name.
	 */
	private void initItemsByFamilly(int familly)
	{
		// Before the load chain has built the list there is nothing to filter.
		if (myItemsListAdapter1 == null) return;
		// Cleared in place: after initItems this is the adapter's own list, so the adapter shows
		// the rebuilt contents once notified below.
		items1.clear();
		
		//sort = name
		Collections.sort(listaccessoires, new Comparator<Accessoire>() {
        @Override
        public int compare(Accessoire a, Accessoire b)
        	{return a.getNameOn().compareTo(b.getNameOn());}
        });

		  if (familly != -1) 
		  {
			for (int i = 0; i < listaccessoires.size(); i++) 
				{
				//mask
				if(Integer.parseInt(listaccessoires.get(i).Familly) == familly)
				{
					String fichier="a";
					Integer 	num 			= Integer.parseInt(listaccessoires.get(i).Symbol);
					Integer 	numicone 		= numficicone[num];
					Integer 	numstate 		= Integer.parseInt(listaccessoires.get(i).State);
					numicone = numicone + numstate;
					fichier = fichier + String.valueOf(numicone);
					Drawable drawable = getResources().getDrawable(getId(fichier));
					
					String NumIcone   = String.valueOf(numficicone[num]);
					String NomId   = listaccessoires.get(i).Name;
					int    state   		 = Integer.parseInt(listaccessoires.get(i).State);
					int    accessoryid   = Integer.parseInt(listaccessoires.get(i).Id);
					int    itemfamilly 	 = Integer.parseInt(listaccessoires.get(i).Familly);

					//Create Thumbnails Item
					Item item = new Item(drawable, NomId, num, state, numficicone[num], accessoryid, itemfamilly);
					items1.add(item);
				}
			
				}
		  } 
		  else{
			  // Bounded by listaccid, which is appended and cleared together with listaccessoires,
			  // so both have the same length here.
			  for (int i = 0; i < listaccid.size(); i++) 
				{
				String fichier="a";
				Integer 	num 			= Integer.parseInt(listaccessoires.get(i).Symbol);
				Integer 	numicone 		= numficicone[num];
				Integer 	numstate 		= Integer.parseInt(listaccessoires.get(i).State);
				numicone = numicone + numstate;
				fichier = fichier + String.valueOf(numicone);
				Drawable drawable = getResources().getDrawable(getId(fichier));
				
				String NumIcone   = String.valueOf(numficicone[num]);
				String NomId   = listaccessoires.get(i).Name;
				int    state   		 = Integer.parseInt(listaccessoires.get(i).State);
				int    accessoryid   = Integer.parseInt(listaccessoires.get(i).Id);
				int    itemfamilly 	 = Integer.parseInt(listaccessoires.get(i).Familly);

				//Create Thumbnails Item
				Item item = new Item(drawable, NomId, num, state, numficicone[num], accessoryid, itemfamilly);
				items1.add(item);
				}
		  }
		  
		myItemsListAdapter1.list = items1;
		myItemsListAdapter1.notifyDataSetChanged();

	}
	/**
	 * Runs when the last get(id,state) reply has been applied: builds a fresh items1 from the
	 * sorted accessories, installs a new adapter and listeners, and then starts the
	 * request(id,view) walk at index 0.
	 */
	private void initItems()
		{
			items1 = new ArrayList<Item>(); 
	    	Collections.sort(listaccessoires, new Comparator<Accessoire>() {
            	@Override
               	public int compare(Accessoire a, Accessoire b)
            	{return a.getNameOn().compareTo(b.getNameOn());}
            });

			// Each icon name is "a" plus the symbol's base number plus the saved state, e.g.
			// symbol 2 in state 0 gives "a160".
			for (int i = 0; i < listaccessoires.size(); i++) 
				{
				String fichier="a";
				Integer 	num 			= Integer.parseInt(listaccessoires.get(i).Symbol);
				Integer 	numicone 		= numficicone[num];
				Integer 	numstate 		= Integer.parseInt(listaccessoires.get(i).State);
				numicone = numicone + numstate;
				fichier = fichier + String.valueOf(numicone);
				Drawable drawable = getResources().getDrawable(getId(fichier));
				
				String NumIcone   = String.valueOf(numficicone[num]);
				String NomId   = listaccessoires.get(i).Name;
				int    state   		 = Integer.parseInt(listaccessoires.get(i).State);
				int    accessoryid   = Integer.parseInt(listaccessoires.get(i).Id);
				int    familly 		 = Integer.parseInt(listaccessoires.get(i).Familly);

				//Create Thumbnails Item
				Item item = new Item(drawable, NomId, num, state, numficicone[num], accessoryid, familly);
				items1.add(item);
				}
				

			myItemsListAdapter1 = new ItemsListAdapter(this, items1); 
			listView1.setAdapter(myItemsListAdapter1);
			listView1.setOnItemClickListener(listOnItemClickListener);
			listView1.setOnItemLongClickListener(myOnItemLongClickListener);

			// Read before any row exists, so every row highlight can be cleared to this colour.
			resumeColor = getResources().getColor(android.R.color.background_light) ;
			
			//for get (turnout state) on the network
			nbaccessorytoquery =0;
			// listaccessoires is not empty here, because the get walk that leads to initItems only
			// starts when at least one accessory was decoded.
			accessoryId = listaccessoires.get(nbaccessorytoquery).Id;
			if(MainActivity.isconnected){MainActivity.networktask.SendDataToNetwork("request("+accessoryId+",view)" );} 
			else{showToast(getResources().getString(R.string.message_notavalaible));}
		}
		@Override
		public void onBackPressed() 
		{
			super.onBackPressed();
		}

		/**
		 * Registers this screen in MainActivity.activityName and the static
		 * NetworkTask.mParentActivity, loads the server settings and sends the queryObjects
		 * request that starts the load chain.
		 */
		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_accessory);
			MainActivity.activityName="ACCESSORY";
			NetworkTask.mParentActivity = AccessoryActivity.this;

			listView1 = (ListView)findViewById(R.id.listview1);
			area1 = (LinearLayoutListView)findViewById(R.id.pane1);
			area1.setOnDragListener(myOnDragListener);
			area1.setListView(listView1);

			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			// A missing config file is caught inside readDataConfig; other IOExceptions reach this
			// catch and are printed only in debug mode.
			try {readDataConfig();} 
			catch (IOException e) 
			{if(debug){e.printStackTrace();}}
		
			// Defaults are used only when no config file line was read for the server address.
			if(ipaddressofserver==null)
			{
			ipaddressofserver = "192.168.1.2";
			port = 15471;
			}
			
			ActionBar actionBar = getActionBar();
			actionBar.setTitle(R.string.title_activity_accessory);
	
			//add Listener
			addListenerOnButton();

			//for get (turnout state) on the network
			MainActivity.networktask.SendDataToNetwork("queryObjects(11,name1,name2,name3,symbol)");
			
			//KEEP SCREEN ALWAYS ON
			getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		}

		/**
		 * Maps the checked radio button to a family: radioTurnout to 0, radioLight to 1,
		 * radioOther to 2, and any other id to -1, which shows all accessories.
		 */
		public void addListenerOnButton() 
		{
			radioGroupFamilly = (RadioGroup) findViewById(R.id.AccesoryGroup);	
			
			radioGroupFamilly.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() 
			{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) 
			{
				if (checkedId == R.id.radioOther) {
					initItemsByFamilly(2);
					}
				else if (checkedId == R.id.radioTurnout) {
					initItemsByFamilly(0);
				    }
				else if (checkedId == R.id.radioLight) {
					initItemsByFamilly(1);
					}
				else
				{
				initItemsByFamilly(-1);
				}
		  
			}
			});
		}
		
		private void readDataConfig( ) throws IOException 
		{
			try {
					FileInputStream fis=openFileInput("RtDrive.cfg");
					String line="";
					int i=1 ;
					if(fis!=null) 
						{
						InputStreamReader isr = new InputStreamReader(fis);
						BufferedReader buffreader=new BufferedReader(isr);
						while((line=buffreader.readLine())!=null) 
						{
						if(i==1) {ipaddressofserver=line;}
						if(i==2) {port=Integer.parseInt(line);}     
						if(i<3){i++;}
						}
						fis.close();
        				}          
            } catch (FileNotFoundException e) 
     		{if(debug){e.printStackTrace();}
	    	
			}
		}

		/**
		 * Shows a cancelable confirmation dialog; OK sends delete(id) and removes the row only
		 * when connected, and either button closes the dialog.
		 */
		public void confirmButtonHandler(final int idacc, final int position)
		{
			final Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setCancelable(true);
			dialog.setContentView(R.layout.customdialog1);
			//title
			TextView  text = (TextView)dialog.findViewById(R.id.text_dialog1);
			text.setText(getResources().getString(R.string.label6_activity_accessory));
			
			
			ImageView image = (ImageView) dialog.findViewById(R.id.a);
			Button dialogButtonok = (Button) dialog.findViewById(R.id.btn_dialog_ok);
			dialogButtonok.setOnClickListener(new OnClickListener() 
			{
				@Override
				public void onClick(View v) 					
				{
				if(MainActivity.isconnected)
				{
				MainActivity.networktask.SendDataToNetwork("delete("+String.valueOf(idacc)+")");
				
				// position indexes items1 while idacc is the accessory id, so the caller must pass
				// both from the same row.
				items1.remove(position);
				myItemsListAdapter1.list = items1;
				srcAdapter.notifyDataSetChanged();
				}
				else{ showToast(getResources().getString(R.string.message_notavalaible));}
		
				dialog.dismiss();
				}
			});
			Button dialogButtoncancel = (Button) dialog.findViewById(R.id.btn_dialog_cancel);
			dialogButtoncancel.setOnClickListener(new OnClickListener() 
			{
				@Override
				public void onClick(View v) 					
				{
				dialog.dismiss();
				}
			});
			dialog.show();
		}

		//splits the received data into frames ending with "<END " and decodes each one
		public void analyseCommand(String dataIn)
		{
			String analyse=dataIn;

			// Lines are gathered until one starting with "<END ", and that block, including the
			// END line, goes to decodeCommand. E.g. "A\nB\n<END 0\nC" decodes "A\nB\n<END 0\n",
			// and C is not decoded.
			String[]frame = analyse.split("\n");

			String keepframe="";
			for(int k=0;k<frame.length;k++)
			{
			if(!frame[k].startsWith("<END ")) {keepframe=keepframe+frame[k]+"\n";}

			if(frame[k].startsWith("<END ")){keepframe=keepframe+frame[k]+"\n"; decodeCommand(keepframe); keepframe="";}

			}
			// Clears the network task's shared receive buffer once this input has been split, so
			// lines after the last END line are dropped with it.
			NetworkTask.receiveframe = "";

		}
		/**
		 * Turns one queryObjects reply line into "id&name1&name2&name3&symbol", or "" when the
		 * line does not split into exactly five pieces. E.g. 12 name1["A"] name2["B"] name3["C"]
		 * symbol[3] gives "12&A&B&C&3"; a '_' or '[' inside a name adds pieces, so that line
		 * yields "".
		 */
		private String extractInformation(String in)
		{
			String 	StringToAnalyse = in; 

			String[]frameparam;

			String 	subStringparam0; 
			String 	valueparam0;
			
			String 	subStringparam1; 
			String 	valueparam1;
			String 	subStringparam2; 
			String 	valueparam2;
			String 	subStringparam3; 

			String 	valueparamindex;



			String 	subStringResult="";
			
			//cmd
			String[]frame 				= StringToAnalyse.split(" ");
			String 	cmd 				= frame[0] ; 														//get Name of command
			
			
			// Everything after the first space; the leading token becomes cmd, which the caller
			// uses as the accessory id.
			String 	framedecod			= StringToAnalyse.substring(StringToAnalyse.indexOf(" ")+1);
			
			framedecod = framedecod.replace('[', '_');
			
			frameparam 	= framedecod.split("_");

			//get accessory data for Accessories
			if(frameparam.length == 5) 
			{
			subStringparam0 		= frameparam[1];												//get parameter 0
			subStringparam0			= subStringparam0.substring(subStringparam0.indexOf("\"")+1);							//get result after opening quote
			subStringparam0			= subStringparam0.substring(0,subStringparam0.indexOf("\""));							//get result before closing quote
			valueparam0				= subStringparam0;

			subStringparam1 		= frameparam[2];										//get parameter 1
			subStringparam1			= subStringparam1.substring(subStringparam1.indexOf("\"")+1);			//get result after opening quote
			subStringparam1			= subStringparam1.substring(0,subStringparam1.indexOf("\""));			//get result before closing quote
			valueparam1				= subStringparam1;

			subStringparam2 		= frameparam[3];										//get parameter 2
			subStringparam2			= subStringparam2.substring(subStringparam2.indexOf("\"")+1);			//get result after opening quote
			subStringparam2			= subStringparam2.substring(0,subStringparam2.indexOf("\""));			//get result before closing quote
			valueparam2				= subStringparam2;

			subStringparam3 		= frameparam[4];										//get symbol index
			// '[' was already replaced by '_', so indexOf gives -1 and the substring starts at 0;
			// only the trim at ']' changes "3]" to "3".
			subStringparam3			= subStringparam3.substring(subStringparam3.indexOf("[")+1);			//get result without [
			subStringparam3			= subStringparam3.substring(0,subStringparam3.indexOf("]"));			//get result without ]
			valueparamindex 		= subStringparam3;

			subStringResult		=cmd + "&" + valueparam0+ "&"+valueparam1+ "&"+valueparam2 +"&"+ valueparamindex;
			}


			return subStringResult;
		}
		
		/**
		 * Linear search of listaccessoires by numeric Id; an id that is not found returns 0, the
		 * same as the first entry.
		 */
		private int getPosition(int id )
		{
			for (int i = 0; i < listaccessoires.size(); i++) 
				{
				if(Integer.parseInt(listaccessoires.get(i).Id) == id ) { return i;}
				}
			return 0;
		}

		/**
		 * Handles one frame. The reply and event branches run only when its last line starts with
		 * "<END 0", and each branch is chosen by the frame's first line; MainActivity.watchdog is
		 * cleared for every frame.
		 */
		private void decodeCommand(String dataIn)
		{
			MainActivity.watchdog=false;
			
			String[]lines = dataIn.split("\n");
			if(lines[(lines.length)-1].startsWith("<END 0"))
				{
				//for  request(id,view) : loop for all accessories
				if(lines[0].startsWith("<REPLY request("+accessoryId+",view)>"))
	 				{
					// The chain stops after the last accessory.
					if(nbaccessorytoquery < listaccessoires.size()-1)  { nbaccessorytoquery++;

					//next accessory
					accessoryId = listaccessoires.get(nbaccessorytoquery).Id;
					
					if(MainActivity.isconnected){MainActivity.networktask.SendDataToNetwork("request("+accessoryId+",view)" );}
					}
						
				
			    	}
				//for  get(id,state) : loop for all accessories
				if(lines[0].startsWith("<REPLY get("+accessoryId+",state)>"))
	 				{
					
					String subStringparam; 
					String subStringparamstate; 
					String 	valueparamstate; 
					
					// The second line of a get(id,state) reply holds the state between square
					// brackets.
					subStringparam 		= lines[1];													//get parameter state 0
					subStringparamstate = subStringparam.substring(subStringparam.indexOf("[")+1);		//get result without [
					subStringparamstate = subStringparamstate.substring(0,subStringparamstate.indexOf("]"));//get result without ]
					valueparamstate 	= subStringparamstate;
					
					//change value in list
					int position = getPosition(Integer.parseInt(accessoryId));

					Accessoire accessoire = listaccessoires.get(position);
					accessoire.State = valueparamstate;
					listaccessoires.set(position, accessoire);
				
					// The walk ends by the replied accessory's position: e.g. with 3 accessories,
					// replies for positions 0 and 1 each send the next get, and the reply for
					// position 2 calls initItems.
					if(position < listaccessoires.size()-1)  
						{ 
						if(nbaccessorytoquery < listaccessoires.size()-1) { nbaccessorytoquery++; }
						
						//next accessory
						accessoryId = listaccessoires.get(nbaccessorytoquery).Id;
						if(MainActivity.isconnected){MainActivity.networktask.SendDataToNetwork("get(" + accessoryId + ",state)");}
						}
						else
						{
						initItems();
						}

			    	}
				// Rebuilds the accessory lists from the object list reply. Each later line goes
				// through extractInformation, and only lines that yield five fields with a symbol
				// no greater than 41 are kept.
				if(lines[0].startsWith("<REPLY queryObjects(11,name1,name2,name3,symbol)>")) 
				{
				
				listaccessoires.clear();
				listaccid.clear();
				listaccname1.clear();
				listaccsymbol.clear();
				listaccstate.clear();

				String 	subStringListcommand;

				String 	valueListparamid; 
				String 	valueListparamname1; 
				String 	valueListparamname2; 
				String 	valueListparamname3; 
				String 	valueListparamsymbol; 
				
				
				
				for(int k=1;k<lines.length;k++)
					{
					subStringListcommand = extractInformation(lines[k]);
    				if(!subStringListcommand.isEmpty())
					{
					String [] init = subStringListcommand.split("&");
					
					
					if(init.length >= 5)
					{
  					valueListparamid 		= init[0];
    				valueListparamname1 	= init[1];
    				valueListparamname2 	= init[2];
  					valueListparamname3	 	= init[3];
    				valueListparamsymbol 	= init[4];
						
					// 41 is the last index of the three per-symbol tables, so larger symbols are
					// skipped instead of being looked up.
					if(Integer.parseInt(valueListparamsymbol) <= 41)
						{
						int familly = 0; familly = getFamillyIcone(Integer.parseInt(valueListparamsymbol));
						Accessoire accessoire= new Accessoire();
  						accessoire.Id     	=   valueListparamid;
  						accessoire.Name   	=   valueListparamname1+" "+ valueListparamname2+" "+ valueListparamname3;
						accessoire.Symbol 	=   valueListparamsymbol;
  						// Every accepted accessory starts in state "0"; the get walk started below
  						// fills in the real states.
  						accessoire.State 	=   "0";
  						accessoire.Familly	= String.valueOf(familly);
  						listaccessoires.add(accessoire);

						listaccid.add(valueListparamid); 
						listaccname1.add(valueListparamname1+" "+ valueListparamname2+" "+ valueListparamname3); 
						listaccsymbol.add(valueListparamsymbol);	
						listaccstate.add("0");
						listaccfamilly.add(String.valueOf(familly));
					
						}
						
    				}

						
    				}
    			}
				
				//for get (turnout state) on the network
				lastaccessorytoget=false;
				// The get walk starts only when at least one accessory was accepted; with none,
				// initItems is not reached and the family filter stays a no-op.
				nbaccessorytoquery =0;
				if(listaccessoires.size() >= 1) 
					{
					accessoryId = listaccessoires.get(nbaccessorytoquery).Id;
					if(MainActivity.isconnected){MainActivity.networktask.SendDataToNetwork("get(" + listaccessoires.get(nbaccessorytoquery).Id + ",state)");}
					}

				}
			
				//state change event
				if(lines[0].startsWith("<EVENT "))
      			{
				String 	subStringltmp;
				String subStringparamaccessoryid; 
				int    accessoryidfound = 0;
				
				String[]subStringparamelements;

				// An event frame's second line starts with the accessory id and then a state[n]
				// token, separated by spaces.
				subStringltmp 		= lines[1];													//get data
				subStringparamelements = subStringltmp.split(" ");								//get values

				subStringparamaccessoryid		= subStringparamelements[0];					//get accessory ID
				accessoryidfound  = Integer.parseInt(subStringparamaccessoryid);
					

				if((subStringparamelements[1].contains("state["))) 
					{
						String 	subStringparamstate; 
						String 	valueparamstate; 	
						subStringparamstate = subStringparamelements[1];					//get data
						subStringparamstate = subStringparamstate.substring(subStringparamstate.indexOf("[")+1);		//get result without [
						subStringparamstate = subStringparamstate.substring(0,subStringparamstate.indexOf("]"));//get result without ]
						valueparamstate 	= subStringparamstate;
						// Every accessory with this id takes the new state, which keeps later
						// filtering in step with the event.
						for (Accessoire accessoire : listaccessoires) if (Integer.parseInt(accessoire.Id) == accessoryidfound) accessoire.State = valueparamstate;


						int size = items1.size();
						for(int i=0;i<size;i++)
							{
							if(items1.get(i).AccessoryId == accessoryidfound)
								{
								Drawable drawable = getResources().getDrawable(getId("a10"));
								Item item = new Item(drawable,"",0,0,0,0,0);
								item      = items1.get(i);
								// The items1 entry is changed in place, and its icon is rebuilt
								// from its symbol's base number plus the new state, e.g. symbol 2
								// in state 1 gives "a161".
								item.IconeState = Integer.parseInt(valueparamstate);

								String fichier = "a";
								Integer 	numicone 		= item.IconeNum;
								numicone 		= getNumFileIcone(numicone);
					
								numicone = numicone + item.IconeState;
								fichier = fichier + String.valueOf(numicone);

								Drawable drawable2 = getResources().getDrawable(getId(fichier));
								item.ItemDrawable= drawable2;
								items1.set(i,item);
								myItemsListAdapter1.list = items1;
								myItemsListAdapter1.notifyDataSetChanged();
								}
							}
					}
			}
			}
			
			if(lines[0].startsWith("<EVENT 1>") ||  lines[0].startsWith("<REPLY get(1,status)>"))
				{
				lines[1].contains("[GO]");
				lines[1].contains("[STOP]");
				}
		}
			
		/**
		 * Posts the toast to the UI thread through runOnUiThread, so network reply handling can
		 * call this from another thread.
		 */
		public void showToast(final String toast) 
		{
			runOnUiThread(new Runnable() 
			{public void run()  
				{
				if (   !toast.contains(getResources().getString(R.string.message_connected)) 
					&& !toast.contains(getResources().getString(R.string.message_notavalaible)) ) 
					{
					toast.contains(getResources().getString(R.string.message_notconnected));
					}
				
	   			Toast.makeText(AccessoryActivity.this,  toast, Toast.LENGTH_SHORT).show();
				}
			});
		}

		/**
		 * Row model: IconeNum is the symbol index into the per-symbol tables, IconeState the
		 * current state, IconeFileNum the symbol's base icon number and AccessoryId the server id
		 * used in set commands and for event matching.
		 */
		public class Item
			{
			Drawable ItemDrawable; 
			String ItemString;
			Integer IconeNum;
			Integer IconeState;
			Integer IconeFileNum;
			Integer AccessoryId;
			Integer IconeFamilly;
			
			Item(Drawable drawable, String string, Integer iconenum, Integer iconestate, Integer iconefilenum, Integer accessoryid, Integer iconefamilly) 
				{
				this.ItemDrawable = drawable;
				this.ItemString =   string;
				this.IconeNum = iconenum;
				this.IconeState = iconestate;
				this.IconeFileNum = iconefilenum;
				this.AccessoryId = accessoryid;
				this.IconeFamilly = iconefamilly;
				
				}
			}
		//object structure						  
		public class Accessoire implements Comparable<Accessoire>
			{
    			String Id;
    			String Name;
    			String Symbol;
    			String State;
    			String Familly;
				public int compareTo(Accessoire arg0)
				{
					   if(null == this.getNameOn() || null == arg0.getNameOn()){
					      return 0;
					   }
					   return this.getNameOn().compareTo(arg0.getNameOn());
				}
				
				public String getNameOn() 
				{
    			    return Name;
    			}

				public void setNameOn(String name)
				{
        	    	Name = name;
    			}
	
			}
		
		private int port;
		private String ipaddressofserver;
		private RadioGroup radioGroupFamilly;
		
		private float lastX;
		/**
		 * Drag local state: srcList is the source adapter's live list, so the drop handlers can
		 * remove the item from it directly.
		 */
		class PassObject
			{
			View view;
			Item item;
			List<Item> srcList;

			PassObject(View v, Item i, List<Item> l)
			{
				view = v;
				item = i;
				srcList = l;
			}
			}
	}
