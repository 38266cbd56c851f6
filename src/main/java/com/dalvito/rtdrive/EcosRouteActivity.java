/*
 * Shows command-station routes in one list and, for a tapped route, its member objects in a second
 * list, filling both through a chain of text requests sent via MainActivity.networktask. onCreate
 * sends the route query, and incoming text handed to analyseCommand is cut into frames at "<END "
 * lines and passed to decodeCommand. decodeCommand matches each reply header against the shared
 * accessoryId and list indices, then sends the next request in the chain. Routes get one
 * get(id,state) each before initItems builds the first list, and a tap queries the route's
 * members, which are named one get at a time before the second list is shown. The execute button
 * sends set(id,state[1]), EVENT frames repaint matching rows, and a long press drags rows between
 * lists.
 */
package com.dalvito.rtdrive;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.DragShadowBuilder;
import android.view.View.OnDragListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Owns all list, drag and network-reply state; the reply handlers and click listeners share fields
 * such as accessoryId, posrouteinlist and srcAdapter, so changing one handler can change what the
 * others match or update.
 */
public class EcosRouteActivity extends Activity {
	private int port;
	private String ipaddressofserver;

	 Boolean debug = new Boolean(true);
	private boolean lastaccessorytoget=false;
	/**
	 * Index into listaccid of the route whose request is currently in flight during the state and
	 * view request chains; it is static, so it survives a new instance of the activity.
	 */
	static int nbaccessorytoquery; 
	/**
	 * Id sent in the latest request; decodeCommand only handles replies whose header contains this
	 * id, so overwriting it before a reply arrives makes that reply be ignored.
	 */
	String accessoryId="";
	/**
	 * Index into items2 of the member whose name query is currently awaited.
	 */
	private static int queryaccessoryofroutes;
	ItemsListAdapter srcAdapter;
	ItemsListAdapter destAdapter;
	/**
	 * The five lists below are parallel: the same index in each describes one route found in the
	 * route query reply.
	 */
	List<String> listaccid = new ArrayList<>();
	List<String> listaccname1= new ArrayList<>();
	List<String> listaccsymbol= new ArrayList<>();
	List<String> listaccstate= new ArrayList<>();
	List<String> listaccfamilly=new ArrayList<>();
	List<String> listaccid1 = new ArrayList<>();
	List<String> listaccname2= new ArrayList<>();
	List<String> listaccsymbol1= new ArrayList<>();
	List<String> listaccstate1= new ArrayList<>();
	List<String> listaccfamilly1=new ArrayList<>();
	
	/**
	 * Position in listView1 of the highlighted route row, or -1 before any tap; decodeCommand
	 * reads the row's Item at this position when the execute reply arrives.
	 */
	private static  int posrouteinlist=-1;
	private static String selectedAccId="";
	private Button btExecuteRoute;
	
	  /**
	   * Indexed by symbol number (0 to 42): the base drawable number, to which the item state is
	   * added to form the resource name, e.g. symbol 2 with state 1 gives 160+1, drawable "a161".
	   */
	  int numficicone[]={140,150,160,170,180,10,20,30,40,70,80,90,100,110,250,270,280,260,310,190,200,370,410,380,420,390,400,290,300,60,50,120,130,210,220,230,240,320,340,350,360,330,430};
	  /**
	   * Same index as numficicone: how many states the symbol has, used as the cycle length when a
	   * route is executed.
	   */
	  int stateicone[]= {  2, 2 , 3 , 2 , 4 , 2 , 2 , 3 , 2 , 2 , 2 , 3 , 4 , 2 , 2 , 2 , 2 , 2 ,2  , 2 ,2  , 2 ,4  ,2  ,3  , 3 ,3  , 2, 2  ,2  ,3  ,2  ,3  , 2,4  ,4  ,2  ,2  ,2  ,3  ,4  ,2 ,2  };  
	 /**
	  * Same index as numficicone: the family code stored on the Item.
	  */
	 int famillyicone[]={0,0,0,0,0,1,1,1,2,1,1,1,1,1,2,2,2,2,2,0,0,1,1,1,1,1,1,2,2,1,1,1,1,0,0,0,2,1,1,1,1,1,2, };
	// 0 capteur ; 1 accessoires ; 2 routes 
	
	 					  
	
	/**
	 * Inits the items.
	 */
	private void initItems1() {
		// Builds the second-pane Items from the listaccid1 group of parallel lists; at onCreate
		// those lists are still empty, so this only installs an empty adapter over items2, which
		// later reply handlers clear and refill.
		items2 =new ArrayList<Item>();
		for (int i=0;i<listaccid1.size();i++){
			Integer symbol=Integer.parseInt(listaccsymbol1.get(i)); 
			// Drawable number is base plus state, e.g. symbol 0 and state "2" give 140+2, loaded
			// as "a142".
			Integer fileicone=numficicone[symbol]+Integer.parseInt(listaccstate1.get(i));
			@SuppressWarnings("deprecation")
			Drawable drawable=getResources().getDrawable(getId("a"+fileicone));
			String iconefile=String.valueOf(numficicone[symbol]);
			Item item=new Item(
					drawable,listaccname2.get(i),symbol,Integer.parseInt(listaccstate1.get(i)), numficicone[symbol],Integer.parseInt(listaccid1.get(i)),Integer.parseInt(listaccfamilly1.get(i)));
					items2.add(item);
		}
				
		myItemsListAdapter2 = new ItemsListAdapter(this, items2);
		listView2.setAdapter(myItemsListAdapter2);
		
		resumeColor = this.getResources().getColor(android.R.color.background_light);
		// Restarts the request index before any chain runs.
		nbaccessorytoquery=0;
		}
	
	  
	
	/**
	 * Inits the items.
	 */
	private void initItems() {
		// Converts the parallel route lists into Items for listView1 once every route state has
		// been read; it then starts the view-request chain, which needs listaccid to hold at least
		// one id because it reads index 0.
		items1 =new ArrayList<Item>();
		for (int i=0;i<listaccid.size();i++){
			Integer symbol=Integer.parseInt(listaccsymbol.get(i)); 
			Integer fileicone=numficicone[symbol]+Integer.parseInt(listaccstate.get(i));
			@SuppressWarnings("deprecation")
			Drawable drawable=getResources().getDrawable(getId("a"+fileicone));
			String iconefile=String.valueOf(numficicone[symbol]);
			Item item=new Item(
					drawable,listaccname1.get(i),symbol,Integer.parseInt(listaccstate.get(i)), numficicone[symbol],Integer.parseInt(listaccid.get(i)),Integer.parseInt(listaccfamilly.get(i)));
					items1.add(item);
		}
		
		myItemsListAdapter1 = new ItemsListAdapter(this, items1);
		listView1.setAdapter(myItemsListAdapter1);
		

		// Only listView1 gets tap and long-press handlers; rows of listView2 can still be drop
		// targets through ItemOnDragListener.
		listView1.setOnItemClickListener(listOnItemClickListener);
		listView1.setOnItemLongClickListener(myOnItemLongClickListener);
		resumeColor = this.getResources().getColor(android.R.color.background_light);

		nbaccessorytoquery=0;
		// Starts the chain at the first route; each "request(id,view)" reply makes decodeCommand
		// send the next one until the last index.
		accessoryId= listaccid.get(0);
		if (MainActivity.isconnected)
			MainActivity.networktask.SendDataToNetwork("request("+accessoryId+",view)");
			else showToast(getResources().getString( R.string.message_notavalaible));

		}	
	// removes item to List
	private boolean removeItemToList(List<Item> list, Item item) {
		// Returns false when the item is not in the list, which stops the drop handlers from
		// adding a copy.
		return list.remove(item);
	}
	// add item to List
	private boolean addItemToList(List<Item> list, Item item) {
		return 	list.add(item);
	}
	
	/**
	 * Looks up a drawable by name at run time; a name with no matching resource yields 0, and
	 * loading drawable id 0 fails in getDrawable.
	 */
	private int getId(String resourcename) {
		return Integer.valueOf(getResources().getIdentifier(resourcename,
				"drawable", getPackageName()));
	}  
	
	/**
	 * Linear search for a route id in listaccid; returns 0, not -1, when the id is absent, so
	 * callers then write into the first route's slot.
	 */
	private int getPosition(int accId){
		for (int i=0;i<listaccid.size();i++){
			if (Integer.parseInt(listaccid.get(i))==accId) return i;
		}
		return 0;
	}
	
	/**
	 * Indices above 42 fall back to 0 so the 43-entry tables are not overrun; the two helpers
	 * below use the same rule.
	 */
	private int getNumFileIcone(int numicone){
		if (numicone>42) numicone=0;
		return numficicone[numicone];
	}
	private int getStateIcone(int numicone){
		if (numicone>42) numicone=0;
		return this.stateicone[numicone];
	}
	private int getFamillyIcone(int numicone){
		if (numicone>42) numicone=0;
		return famillyicone[numicone];
	}
  	
  		/**
  		 * Drop target for a single row: created fresh in getView for the row's current Item, so a
  		 * dropped item is inserted at that Item's place in whichever list owns the row.
  		 */
  		class ItemOnDragListener implements OnDragListener {
  			Item me;
  	
  					ItemOnDragListener(Item item) {
  						me = item;
  				}
  	
  				@Override
  				public boolean onDrag(View v, DragEvent event) {
  	
  					switch (event.getAction()) {
  					case DragEvent.ACTION_DRAG_STARTED:
  						break;
  					case DragEvent.ACTION_DRAG_ENTERED:
  						// Tints the hovered row with translucent black while the drag is over it;
  						// EXITED, DROP and ENDED restore resumeColor.
  						v.setBackgroundColor(0x30000000);
  						break;
  					case DragEvent.ACTION_DRAG_EXITED:
  						v.setBackgroundColor(resumeColor);
  						break;
  					// The local state was put in by the long-press handler; the dragged view's
  					// parent gives the source adapter, and this row's parent gives the
  					// destination.
  					case DragEvent.ACTION_DROP:
  						PassObject passObject = (PassObject) event.getLocalState();
  						View view = passObject.view;
  						Item item = passObject.item;
  						List<Item> srcList = passObject.srcList;
  						ListView oldParent = (ListView) view.getParent();
  						srcAdapter = (ItemsListAdapter) oldParent.getAdapter();
  	
  						ListView newParent = (ListView) v.getParent();
  						ItemsListAdapter destAdapter = (ItemsListAdapter) newParent.getAdapter();
  						List<Item> destList = destAdapter.getList();
  	
  						// Both indices are taken before removal, so within one list an item moved
  						// forward lands after its target, e.g. in [A,B,C] dropping A on C: indices
  						// 0 and 2, removal gives [B,C], insert at 2 gives [B,C,A].
  						int srcindex = srcList.indexOf(item);
  						int destindex = destList.indexOf(me);
  	
  						// A drop onto the item's own row in the same list changes nothing and
  						// skips the adapter refresh.
  						if (srcList != destList || srcindex != destindex) {
  							if (removeItemToList(srcList, item)) {
  								destList.add(destindex, item);
  							}
  	
  							srcAdapter.notifyDataSetChanged();
  							destAdapter.notifyDataSetChanged();
  						}
  						v.setBackgroundColor(resumeColor);
  						break;
  					case DragEvent.ACTION_DRAG_ENDED:
  						v.setBackgroundColor(resumeColor);
  						break;
  					}
  					return true;
  				}
  	 }
  	
  			/**
  			 * Drop target for a whole pane (set on area1 and area2): the dragged item is removed
  			 * from its source and appended to the end of the pane's list.
  			 */
  			OnDragListener myOnDragListener = new OnDragListener() {
  	
  				@Override
  				public boolean onDrag(View v, DragEvent event) {
  	
  					switch (event.getAction()) {
  					case DragEvent.ACTION_DRAG_STARTED:
  						break;
  					case DragEvent.ACTION_DRAG_ENTERED:
  						break;
  					case DragEvent.ACTION_DRAG_EXITED:
  						break;
  					case DragEvent.ACTION_DROP:
  							PassObject passObject = (PassObject) event.getLocalState();
  							View view = passObject.view;
  							Item item = passObject.item;
  							List<Item> srcList = passObject.srcList;
  	
  							ListView oldParent = (ListView) view.getParent();
  	
  							srcAdapter = (ItemsListAdapter) oldParent.getAdapter();
  	
  							// The pane view is a LinearLayoutListView whose listView was bound
  							// with setListView in onCreate, which gives the destination adapter.
  							LinearLayoutListView area = (LinearLayoutListView) v;
  							destAdapter = (ItemsListAdapter) area.listView
  									.getAdapter();
  							List<Item> destList =  destAdapter.getList();
  	
  							if (removeItemToList(srcList, item)) {
  								addItemToList(destList, item);
  							}
  	
  							srcAdapter.notifyDataSetChanged();
  							destAdapter.notifyDataSetChanged();
  	
  							// Scrolls the destination so the appended last row comes into view.
  							area.listView.smoothScrollToPosition(destAdapter.getCount() - 1);
  						break;
  					case DragEvent.ACTION_DRAG_ENDED:
  						break;
  					}
  					return true;
  				}
  			};

  			// Long Click (Long Touch) to Drag
  			AdapterView.OnItemLongClickListener myOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
  	
  				@Override
  				public boolean onItemLongClick(AdapterView<?> parent, View view,
  						int position, long id) {
  	
  					// Starts a drag, packing the row view, its Item and the list it belongs to
  					// into a PassObject that the drop handlers read back as local state; the clip
  					// data itself is empty.
  					Item _item = (Item) parent.getItemAtPosition(position);
  	
  					ItemsListAdapter adapter = (ItemsListAdapter) parent.getAdapter();
  					List<Item> fromList = adapter.getList();
  	
  					PassObject passObject = new PassObject(view, _item, fromList);
  	
  					view.startDrag(ClipData.newPlainText("", ""), new DragShadowBuilder(
  							view), passObject, 0);
  					return true;
  				}
  			};
  			

  			// Short Click, set Selected True
  			AdapterView.OnItemClickListener listOnItemClickListener = new AdapterView.OnItemClickListener() {
  	
  				public void onItemClick(AdapterView<?> parent, View view,
  						int position, long id) {
  	
  					// Selects a route: remembers its adapter and id, asks for its member objects,
  					// moves the highlight and shows the execute button only when the route's state
  					// is not 1.
  					ListView oldParent = (ListView) view.getParent();
  	
  					srcAdapter = (ItemsListAdapter) oldParent.getAdapter();
  					// Kept for decodeCommand, which reads the selected Item through it when the
  					// execute reply arrives, so a tap must come before any execute reply can be
  					// handled.
  					parentAdapter=parent;
  					Item _item = (Item) parent.getItemAtPosition(position);
  					int itemID = _item.AccessoryId;
  					accessoryId=String.valueOf(itemID);
  					selectedAccId=accessoryId;
  					// Its reply, "queryObjects(id,state)", is matched against the accessoryId set
  					// just above and fills the second pane.
  					MainActivity.networktask.SendDataToNetwork("queryObjects("+accessoryId+",state)");
  					 // The tapped row is on screen, so its child index is position minus the first
  					 // visible position.
  					 listView1.getChildAt(position - listView1.getFirstVisiblePosition()).setBackgroundColor(getResources().getColor(R.color.mcpa_blue));
  					 
  					// Clears the highlight of the row that was selected before, if it is on screen.
  					View previous = listView1.getChildAt(posrouteinlist - listView1.getFirstVisiblePosition());
  					if (posrouteinlist!=-1 && previous != null) { previous.setBackgroundColor(Color.WHITE); }
  					
  					posrouteinlist=position;
  					Item _item1 = (Item) parent.getItemAtPosition(position);
  					// State 1 hides the execute button; any other state shows it.
  					if (_item1.IconeState==1){ 
  						LinearLayout laybtexecute=(LinearLayout) findViewById(R.id.layoutbtexecute);
  						laybtexecute.setVisibility(LinearLayout.GONE);
  					}
  					else {
  						LinearLayout laybtexecute=(LinearLayout) findViewById(R.id.layoutbtexecute);
  	  					laybtexecute.setVisibility(LinearLayout.VISIBLE); 
  	  				}
  				}
  			};
  	
  			static class ViewHolder {
  				ImageView icon;
  				TextView text;
  			}
  	
  			/**
  			 * Adapter over a caller-owned Item list: it keeps the reference rather than a copy, so
  			 * handlers edit the list directly and then call notifyDataSetChanged.
  			 */
  			public class ItemsListAdapter extends BaseAdapter {
  				private List<Item> list;
  				private Context context;
  	
  				ItemsListAdapter(Context context, List<Item> list) {
  					this.context = context;
  					this.list = list;
  				}
  	
  				@Override
  				public int getCount() {
  					return list.size();
  				}
  	
  				@Override
  				public Object getItem(int position) {
  					return list.get(position);
  				}
  	
  				@Override
  				public long getItemId(int position) {
  					return position;
  				}
  	
  				@Override
  				public View getView(int position, View convertView, ViewGroup parent) {
  	
  					ViewHolder holder;
  	
  					// Inflates a row only when no recycled view is offered and caches its icon and
  					// text views in a ViewHolder tag, so recycled rows skip findViewById.
  					if (convertView == null) {
  						LayoutInflater layoutInflater = ((Activity) context).getLayoutInflater();
  						convertView = layoutInflater.inflate(R.layout.row, null);
  	
  						holder = new ViewHolder();
  	
  						holder.icon = (ImageView) convertView
  								.findViewById(R.id.rowImageView);
  						holder.text = (TextView) convertView.findViewById(R.id.rowTextView);
  	
  						convertView.setTag(holder);
  					}
  	
  					holder = (ViewHolder) convertView.getTag();
  					holder.icon.setImageDrawable(list.get(position).ItemDrawable);
  					holder.text.setText(list.get(position).ItemString);
  	
  					// A recycled row may now show a different Item, so its drop listener is
  					// replaced on every bind.
  					convertView.setOnDragListener(new ItemOnDragListener(list.get(position)));
  	
  					return convertView;
  				}
  				public List<Item> getList(){
  					return list;
  				}
  	
  			}
  	
  			/**
  			 * One row of either list: icon, display text, symbol number, base drawable number,
  			 * state, object id and family code, all mutated in place by the reply handlers.
  			 */
  			public class Item {
  	
  				Drawable ItemDrawable;
  				String ItemString;
  				Integer IconeNum;
  				Integer IconeFileNum;
  				Integer IconeState;
  				Integer AccessoryId;
  				Integer IconeFamilly;// 0 capteur ; 1 accessoires ; 2 routes
   				    
  				Item(Drawable img, String str,Integer num,Integer state,Integer numficicone,Integer numid,Integer famil) {
  					ItemDrawable = img;
  					ItemString = str;
  					IconeNum=num;
  					IconeState=state;
  					IconeFileNum=numficicone;
  					AccessoryId=numid;
  					IconeFamilly=famil;
  				}
  			}
  			
  			/**
  			 * Carried as drag local state from the long press to the drop handlers.
  			 */
  			class PassObject {
  				View view;
  				Item item;
  				List<Item> srcList;
  	
  				PassObject(View v, Item i, List<Item> sList) {
  					view = v;
  					item = i;
  					srcList = sList;
  				}
  	
  			}
  			@Override
  			public void onBackPressed() {
  				super.onBackPressed();
  			}

  			LinearLayoutListView area1;
  			LinearLayoutListView area2;
  			LinearLayoutListView area3;
  	
  			ListView listView1;
  			ListView listView2;
  			ListView listView3;
  	
  			ItemsListAdapter myItemsListAdapter1;
  			ItemsListAdapter myItemsListAdapter2;
  			ItemsListAdapter myItemsListAdapter3;
  	
  			List<Item> items1;
  			List<Item> items2;
  			List<Item> items3;
  			AdapterView parentAdapter;
  	
  			int resumeColor;
  				
  			private float lastX;
  			/**
  			 * Reads the host from the first line of the private file and the port from the second;
  			 * lines after that are read but ignored.
  			 */
  			private void readDataConfig() throws IOException{
	    		
	    		try {
	    		
	    			FileInputStream fileInputStream = openFileInput("RtDrive.cfg");
	    			if ( fileInputStream != null ) {
	    		   InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
	    		   BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
	    		   int nbline=1;
	    		   String receiveString="";
	    		   while ((receiveString = bufferedReader.readLine()) != null ) { 
	    			if (nbline==1) this.ipaddressofserver=receiveString; 
	    			if (nbline==2) this.port=Integer.parseInt(receiveString);
	    			// The counter stops at 3, so later lines match neither branch.
	    			if (nbline<3) nbline++;
	    			 } 
	    		   fileInputStream.close(); 
	    		}  } catch (FileNotFoundException e) {
	    			// A missing file is not an error here; onCreate supplies defaults when no host
	    			// was read.
	    			if (debug) e.printStackTrace();
	    		}
	    		
	    	}
  			
  			@Override
  			protected void onCreate(Bundle savedInstanceState) {
  				super.onCreate(savedInstanceState);
  				// Views and drop targets are wired before any request is sent, so replies find the
  				// lists in place.
  				setContentView(R.layout.activity_ecos_route);
  	
  				btExecuteRoute=(Button) findViewById(R.id.btexecuteroute);
  				btExecuteRoute.setOnClickListener(onClickListener);

  				listView1 = (ListView) findViewById(R.id.listviewecos1);
  				
  				listView2 = (ListView) findViewById(R.id.listviewecos2);
  	
  				  	area1 = (LinearLayoutListView) findViewById(R.id.paneecos1);
  					area1.setOnDragListener(myOnDragListener);
  					area1.setListView(listView1);
  	
  				  	area2 = (LinearLayoutListView) findViewById(R.id.paneecos2);
  					area2.setOnDragListener(myOnDragListener);
  					area2.setListView(listView2);
  	
  				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
  				
  				try {
  					readDataConfig();
  					} catch (IOException e1) {
  					
  					if (debug) e1.printStackTrace();
  					}
  				// Without a host from the file, fixed default host and port values are used.
  				if (ipaddressofserver==null){ this.ipaddressofserver="192.168.1.2";
							 this.port=15471;} 
  				getActionBar().setTitle(R.string.title_activity_ecos_route);
  				MainActivity.activityName="ECOSROUTE";
  				// Points the shared network task at this activity before the first query goes out.
  				MainActivity.networktask.mParentActivity=EcosRouteActivity.this;
  				// Asks object 11 for names, symbol and type of its entries; the reply starts the
  				// route-loading chain in decodeCommand.
  				MainActivity.networktask.SendDataToNetwork("queryObjects(11,name1,name2,name3,symbol,type)");
  				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  				// Must run before any reply is decoded, because the member-list handlers clear and
  				// read items2, which this creates.
  				initItems1();
  				// The execute button stays hidden until a route whose state is not 1 is tapped.
  				LinearLayout laybtexecute=(LinearLayout) findViewById(R.id.layoutbtexecute);
				laybtexecute.setVisibility(LinearLayout.GONE); 
  	
  			}
  			// get value of a parameter 
  			String extractValue(String paramtoextract,String frame){
  				// Returns the text between the brackets following "name[", e.g. "state" in "24
  				// state[1]": posbl 3, sub "state[1]", brackets at 5 and 7, result "1". No match,
  				// or a match at index 0, gives "".
  				String valuetext="";
  				int posbl=frame.indexOf(paramtoextract+"[");
  	  			// position du debut " "
  	  			if (posbl >0){
  	  				String sub=frame.substring(posbl, frame.length());
  	  				int pos1=sub.indexOf("["); int pos2=sub.indexOf(']');
  	  				valuetext=sub.substring(pos1+1, pos2);
  	  				}
  				return valuetext;  
  			}
  			//analyse Command for the byemarquer 
  			public void analyseCommand(String receiveCommand) {
  				// Each line starting "<END " closes a frame, which is passed with all lines
  				// gathered before it to decodeCommand; lines after the last end marker are not
  				// decoded.
  				String []tabreceiveframe=receiveCommand.split("\n");
  				String framepartial="";
  				 for (int i=0;i<tabreceiveframe.length;i++){
  					 if (!tabreceiveframe[i].startsWith("<END ")) {framepartial+=tabreceiveframe[i]+"\n";}
  					 else if  (tabreceiveframe[i].startsWith("<END ") ) {
  						String frameok=framepartial+tabreceiveframe[i]+"\n";
  						decodeCommand(frameok);
  						framepartial="";
  					 }
  					 } 
  				 
  				 // Empties the shared receive buffer once this text has been handled.
  				 NetworkTask.receiveframe="";
  				}

  			// get information from frame return by Command 
  				private String extractInformation(String frame){
  					// Turns one reply line into "&"-joined fields; the shape is chosen by counting
  					// "[" brackets and the id is the text before the first space.
  					String accsymboltosend="";String accstate="";
  					String stringarray[]=frame.split(" ");
  					String accid=stringarray[0];
  					// count the bracketed parameters
  					String substring=frame.substring(frame.indexOf(" ")+1);
  					// Replacing "[" with "_" and splitting makes the piece count one more than the
  					// bracket count, e.g. "24 state[1]" gives 2 pieces and five bracketed values
  					// give 6; other counts return "".
  					substring=substring.replace('[', '_');
  					String param[]=substring.split(("_"));
  					// <REPLY queryObjects(101,name1,name2,name3,symbol,type)>
  					if (param.length==6){
  						// Six pieces: names with quotes removed, symbol and type, e.g.
  						// "id&n1&n2&n3&symbol&type".
  						String accname1=extractValue("name1",frame).replace("\"", "");
  	  	  				String accname2=extractValue("name2",frame).replace("\"","");
  	  	  				String accname3=extractValue("name3",frame).replace("\"","");
							accsymboltosend=extractValue("symbol",frame);
							String type=extractValue("type",frame);
  							accstate=type;
  							return accid+"&"+accname1+"&"+accname2+"&"+accname3+"&"+accsymboltosend+"&"+accstate;
  	  				}
  					// <REPLY get(15,name1,name2,name3,symbol)>
  					else if (param.length==5){
  	  					// Five pieces: a type of "ROUTE" forces symbol 42, the last table entry;
  	  					// otherwise the symbol value is used.
  	  					String accname1=extractValue("name1",frame).replace("\"", "");
  	  	  				String accname2=extractValue("name2",frame).replace("\"","");
  	  	  				String accname3=extractValue("name3",frame).replace("\"","");
  	  	  				String type=extractValue("type",frame);
  	  	  			if ((type.toUpperCase()).equals("ROUTE")) accsymboltosend="42";
	  	  			else accsymboltosend=extractValue("symbol",frame);
  						accstate=type;
  						return accid+"&"+accname1+"&"+accname2+"&"+accname3+"&"+accsymboltosend+"&"+accstate;
  					}
  					//<REPLY queryObjects(24,state)>
  					else if (param.length==2){
	  					// Two pieces: just "id&state".
	  					accstate=extractValue("state",frame);
  						return accid+"&"+accstate;
  					}
  				return "";
  				}

  				
  				/**
  				 * Dispatches one complete frame by its first line; only frames whose last line
  				 * starts "<END 0" are handled by the reply branches, and several branches can run
  				 * for one frame.
  				 */
  				private void decodeCommand(String frame) {
	  				// Cleared for every frame, before the status check.
	  				MainActivity.watchdog=false;
  					String []tabframe=frame.split("\n");
  		  			if (tabframe[tabframe.length-1].startsWith("<END 0")){
  		  		
  					// View-request chain: each reply advances to the next route until the last
  					// index is reached.
  					if (tabframe[0].startsWith("<REPLY request("+accessoryId+",view)>")) {
  								if (nbaccessorytoquery<listaccid.size()-1){
  									
  								
  								nbaccessorytoquery=nbaccessorytoquery+1;
  								
  								accessoryId=listaccid.get(nbaccessorytoquery);
  								if (MainActivity.isconnected)
  									MainActivity.networktask.SendDataToNetwork("request("+accessoryId+",view)");
  								}
  					}
  					// Reply to the execute button: hides the button, and if the selected route's
  					// state is 0 advances it and refreshes its icon, then asks for its state
  					// again.
  					if (tabframe[0].startsWith("<REPLY set("+accessoryId+",state[1])")) {
  						LinearLayout laybtexecute=(LinearLayout) findViewById(R.id.layoutbtexecute);
						laybtexecute.setVisibility(LinearLayout.GONE);

  						Integer stateitem;
  						// Reads through parentAdapter and posrouteinlist, both set by the last tap
  						// in listOnItemClickListener.
  						stateitem=((Item)parentAdapter.getItemAtPosition(posrouteinlist)).IconeState;
  						Integer numicone=((Item)parentAdapter.getItemAtPosition(posrouteinlist)).IconeNum;
  						Integer stateicon=getStateIcone(numicone);
  						if (stateitem==0) {
  							int newstate;
  							// With stateicon from stateicone, e.g. symbol 42 has 2 states, so 0 <
  							// 1 and the new state is 1; a state at the end of the cycle wraps to
  							// 0.
  							if (stateitem<stateicon-1) newstate=stateitem+1;
  							else newstate=0;
  						((Item)parentAdapter.getItemAtPosition(posrouteinlist)).IconeState=newstate;
  						Integer IconeFamilly=getFamillyIcone(numicone);
  						((Item)parentAdapter.getItemAtPosition(posrouteinlist)).IconeFamilly=IconeFamilly;
  						Integer AccessoryId=((Item)parentAdapter.getItemAtPosition(posrouteinlist)).AccessoryId;
  						// Drawable number is base plus new state, e.g. 430+1 gives "a431".
  						String fileicone=getNumFileIcone(numicone)+newstate+"";
  						String fileiconename="a"+fileicone;
  						Drawable drawable=getResources().getDrawable(getId(fileiconename));
  						((Item)parentAdapter.getItemAtPosition(posrouteinlist)).ItemDrawable=drawable;
  						// srcAdapter is the adapter of the last tapped or dragged list, not
  						// necessarily listView1's.
  						srcAdapter.notifyDataSetChanged();
  						if (MainActivity.isconnected)
  							MainActivity.networktask.SendDataToNetwork("get("+accessoryId+",state)");
  	  					}
  					}
  					// State chain: the second line looks like "id state[x]"; the state is stored
  					// for that route, and the next route is queried until the last one, after
  					// which initItems builds the list.
  					if (tabframe[0].startsWith("<REPLY get("+accessoryId+",state)>")) {
  						String state=tabframe[1].substring(tabframe[1].indexOf("[")+1);
  								state=state.substring(0,state.indexOf("]"));
  						// getPosition returns 0 for an unknown id, so such a reply overwrites the
  						// first route's state.
  						Integer position=getPosition(Integer.parseInt(accessoryId));
  						listaccstate.set(position,state);
  							if (position<listaccid.size()-1){
  									if (nbaccessorytoquery<listaccid.size()-1)
  									nbaccessorytoquery=nbaccessorytoquery+1;
  									accessoryId=listaccid.get(nbaccessorytoquery);
  									 if (MainActivity.isconnected)
  										 MainActivity.networktask.SendDataToNetwork("get("+accessoryId+",state)");
  	  							} 
  	  							else 
  	  							{
  	  								initItems();
  	  							}
  					}
  					
  					// Member list of the tapped route: each reply line becomes a placeholder Item
  					// with empty text and family 2, and the name chain then starts at index 0.
  					if (tabframe[0].startsWith("<REPLY queryObjects("+accessoryId+",state)>")) {
						items2.clear();
						listaccid1.clear();
						listaccname2.clear();
						listaccsymbol1.clear();
						listaccstate1.clear();
  	  		          	for (int i=1;i<tabframe.length;i++){
  	  	  		        	String frameinfo=extractInformation(tabframe[i]);
  	  	  		        	if (!frameinfo.isEmpty()) {
  	  	  		        		String tabstring[]=frameinfo.split("&");
  	  	  		        		@SuppressWarnings("deprecation")
 	  	  		        			Drawable drawable=getResources().getDrawable(getId("i00"));
  	  	  		        		Item item=new Item(drawable,"",0,Integer.parseInt(tabstring[1]),0,Integer.parseInt(tabstring[0]),2);
									items2.add(item);
  	  	  		        	  }
  	  	  		        queryaccessoryofroutes=0;
  					       if (MainActivity.isconnected && items2.size()>0)
  	  		              MainActivity.networktask.SendDataToNetwork("get("+items2.get(queryaccessoryofroutes).AccessoryId+",name1,name2,name3,symbol)");
  	  	  		        }
  	  		          	}
					// Name chain: the expected reply names the member at queryaccessoryofroutes;
					// its data lines are joined and parsed, and either the next member is
					// requested or the finished list is given a new adapter.
					if (items2.size()>0) {
						if (tabframe[0].startsWith("<REPLY get("
								+ items2.get(queryaccessoryofroutes).AccessoryId
								+ ",name1,name2,name3,symbol)>")) {
							String framedata = "";
							for (int n = 1; n < tabframe.length; n++)
								framedata += tabframe[n];
							String framerecu = extractInformation(framedata);
							if (!framerecu.isEmpty()) {
								String tabstring[] = framerecu.split("&");
								// Fields 1 to 3 are the three names, shown joined by spaces.
								String accnametosend = tabstring[1] + " "
										+ tabstring[2] + " " + tabstring[3];
								String accsymboltosend = tabstring[4];
								updateItem2list(tabstring[0], accnametosend,
										accsymboltosend);
								if (queryaccessoryofroutes < items2.size() - 1) {
									queryaccessoryofroutes++;
									if (MainActivity.isconnected)
									MainActivity.networktask
											.SendDataToNetwork("get("
													+ items2.get(queryaccessoryofroutes).AccessoryId
													+ ",name1,name2,name3,symbol)");
								} else {
									myItemsListAdapter2 = new ItemsListAdapter(this, items2);
									listView2.setAdapter(myItemsListAdapter2);
								}
							}
						}
  					}
  					// Route list reply: only entries with at least five fields, a symbol of at
  					// most 42 and type "ROUTE" are kept, each with state "0" until the state chain
  					// reads it.
  					if (tabframe[0].startsWith("<REPLY queryObjects(11,name1,name2,name3,symbol,type)>")) {
  						listaccid.clear();
  						listaccname1.clear();
  						listaccsymbol.clear();
  						listaccstate.clear();
  	  		          	for (int i=1;i<tabframe.length;i++){
  	  	  		        	String frameinfo=extractInformation(tabframe[i]);
  	  	  		        	if (!frameinfo.isEmpty()) {
  	  	  		        		String tabstring[]=frameinfo.split("&");
  	  	  		        		
  	  	  		        		if ((tabstring.length>=5))
  	  	  		        		if (Integer.parseInt(tabstring[4])<=42)
  	  	  		        			if ((tabstring[5].toUpperCase()).equals("ROUTE"))
  	  	  		        				{
  	  	  		        			listaccid.add(tabstring[0]);
  	  	  		        			listaccname1.add(tabstring[1]+" "+tabstring[2]+" "+tabstring[3]);
  	  	  		        			listaccsymbol.add(tabstring[4]);
  	  	  		        			listaccstate.add("0");
  	  	  		        			listaccfamilly.add(2+"");
  	  	  		        				}
  	  	  		        	  }
  	  				
  	  		          	}
  	  		          	// Starts the state chain at the first route; with no routes found nothing
  	  		          	// further is requested.
  	  		          	if (listaccid.size()>0){
  	  		          		lastaccessorytoget=false;
  	  		          		nbaccessorytoquery=0;
  	  		          		accessoryId=listaccid.get(nbaccessorytoquery);
  	  		          		if (MainActivity.isconnected)
  	  		          		MainActivity.networktask.SendDataToNetwork("get("+listaccid.get(nbaccessorytoquery)+",state)");
  	  		          	}
  					}
  					
  					// Unsolicited change: the second line looks like "id state[x]", and every
  					// matching row in the first list gets the new state and icon.
  					if (tabframe[0].startsWith("<EVENT ")){
  						String info[]=tabframe[1].split(" ");
  						int id=Integer.parseInt(info[0]);
  						if (info[1].contains("state[")){
  						   String state=info[1].substring(info[1].indexOf("[")+1);
  						   state=state.substring(0,state.indexOf("]"));
  						   if (items1!=null) 
  	  					     for (int i=0;i<items1.size();i++){
  	  					    	 if (items1.get(i).AccessoryId==id){
  	  					    		 Drawable drawable=getResources().getDrawable(getId("a10"));
  					        			Item item=new Item(drawable,"",0,0,0,0,0);
  					        			item=items1.get(i);
  					        			item.IconeState=Integer.parseInt(state);
  					        			// Button visibility follows the same rule as a tap, but it
  					        			// is only shown again when the changed row is the selected
  					        			// route.
  					        			if (item.IconeState==1){
  					        				LinearLayout laybtexecute=(LinearLayout) findViewById(R.id.layoutbtexecute);
  					        				laybtexecute.setVisibility(LinearLayout.GONE);
  					        			}
  					        			else {
  					        				if (selectedAccId.equals(String.valueOf(item.AccessoryId))){
  						        				LinearLayout laybtexecute=(LinearLayout) findViewById(R.id.layoutbtexecute);
  						        					laybtexecute.setVisibility(LinearLayout.VISIBLE);
  						        			}
  					        			}
  					        			// Icon number is the table base for the Item's symbol plus
  					        			// the new state.
  					        			String fileicone=getNumFileIcone(item.IconeNum)+item.IconeState+"";
  		  		        					String fileiconename="a"+fileicone;
  		  		        					item.ItemDrawable=getResources().getDrawable(getId(fileiconename));
  					        			items1.set(i,item);
  					        			myItemsListAdapter1.list=items1;
  					        		myItemsListAdapter1.notifyDataSetChanged();
  	  					    	 }
  	  					     }
  						}
  						
  					}
  					
  					
  					}	
  					if (tabframe[0].startsWith("<EVENT 1>")||tabframe[0].startsWith("<REPLY get(1,status)>")){
  						
  							boolean go=tabframe[1].contains("[GO]");
  							boolean stop = tabframe[1].contains("[STOP]");
  					
  					}
  			}
  			// permet de mettre à jour un item avec des informations
  			private void updateItem2list(String accid,String ecosaccname,String symbol){
  				// Fills in the placeholder Item whose id matches: the joined name, the symbol and
  				// an icon from the symbol's base plus the Item's current state; only the first
  				// match is updated.
  				for (int i=0;i<items2.size();i++){
  					if (items2.get(i).AccessoryId==Integer.parseInt(accid)){
  						items2.get(i).ItemString=ecosaccname;
  						items2.get(i).IconeNum=Integer.parseInt(symbol);
  						Integer iconenum=Integer.parseInt(symbol);
  						Integer fileicone=getNumFileIcone(iconenum)+items2.get(i).IconeState;
  						String fileiconename="a"+fileicone;
  						items2.get(i).ItemDrawable=getResources().getDrawable(getId(fileiconename));
  						break;
  					}
  				}
  			}
  			
  			/**
  			 * Execute button: sends "set(id,state[1])" for the current accessoryId, whose reply
  			 * decodeCommand handles; offline it shows a notice instead.
  			 */
  			private View.OnClickListener onClickListener = new View.OnClickListener() {
  				@Override
				public void onClick(View v) {
					if (v.getId()==R.id.btexecuteroute ) {
						if (MainActivity.isconnected)
							MainActivity.networktask.SendDataToNetwork("set("+accessoryId+",state[1])");
							else showToast(getResources().getString(R.string.message_notavalaible));
						}

  				}
  			};

  			 /**
  			  * Posts the toast to the UI thread, so this can be called from a thread other than
  			  * the main one.
  			  */
  			 public void showToast(final String toast)
  			 {
  				    runOnUiThread(new Runnable() {
  				        public void run()
  				        {
  				        	if (toast.contains(getResources().getString(R.string.message_connected)))
  							{
  							} else if (toast.contains(getResources().getString(R.string.message_notavalaible)))
  								{
  								} else if (toast.contains(getResources().getString(R.string.message_notconnected)))
  									{
  									}
  						Toast.makeText(EcosRouteActivity.this, toast, Toast.LENGTH_SHORT).show();
  				        }
  				    });
  			 }
  			
  			
}
