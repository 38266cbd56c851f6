package com.dalvito.rtdrive;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class RouteCreateActivity extends Activity{

	private Boolean debug = false; // disable debug
		
	public static String nameofroute;
	
	static int nbaccessorytoquery=0;
	static int nbfois=0;
	private boolean lastaccessorytoget=false;

	SQLiteDatabaseHandler db; // allow access to database
		
	//as list of items needs an adapter, lets use an adapter from Android
	ListView listView1;
	ListView listView2;
	ListView listView3;
	
	// declare adapters to deal with in the lists
	ItemsListAdapter myItemsListAdapter1;
	ItemsListAdapter myItemsListAdapter2;
	ItemsListAdapter myItemsListAdapter3;
	ItemsListAdapter destAdapter;
	private Button btSaveRoute;
	private float lastX;
	
	// define the item list, list1 is source, list2 is destination
	List<Item> items1 = new ArrayList<Item>();
	List<Item> items2;
	List<Item> items3;
	
	//Custom LinearLayout to hold either source or destination of drag/drop
	LinearLayoutListView area1;
	LinearLayoutListView area2;
	LinearLayoutListView area3;
	int resumeColor;
	
	//buffers
	String accessoryId="";
	List<Accessoire> listaccessoires = new ArrayList<Accessoire>();
	List<String> listaccid = new ArrayList<String>();
	List<String> listaccname1 = new ArrayList<String>();
	List<String> listaccsymbol= new ArrayList<String>();
	List<String> listaccstate= new ArrayList<String>();
	List<String> listaccfamilly= new ArrayList<String>();

	//icon file number	
	int numficicone[]={140,150,160,170,180,10,20,30,40,70,80,90,100,110,250,270,280,260,310,190,200,
		370,410,380,420,390,400,290,300,60,50,120,130,210,220,230,240,320,340,350,360,330};
	//icon state number
	int stateicone[]={2,2,3,2,4,2,2,3,2,2,2,3,4,2,2,2,2,2,2,2,2,2,4,2,3,3,3,2,2,2,3,2,3,2,4,4,2,2,2,3,4,2};
	// icon alarm detect
	int famillyicone[]={0,0,0,0,0,1,1,1,2,1,1,1,1,1,2,2,2,2,2,0,0,1,1,1,1,1,1,2,2,1,1,1,1,0,0,0,2,1,1,1,1,1};

	/**
	 * 
	 * Declaration of the accessories of the layout
	 * 
	 */
	public class Accessoire implements Comparable<AccessoryActivity.Accessoire> {
		String Id; // Id name: ix-bus -> accessory Id on the bus
		String Name; // name of the accessory and can be anything the user want
		String Symbol; // define which symbol to draw
		String State; // current state of accessory: type of icons defined by te accessory
		String Familly; // family of symbol: point, segment or signal
		
		public String getNameOn() {
		    return Name;
		}
		public void setNameOn(String name1) {
		    this.Name = name1;
		}
	    /**
	     * An accessory with a null name compares equal to any other.
	     */
	    @Override
	    public int compareTo(AccessoryActivity.Accessoire accessoire) {
	        if (this.getNameOn() != null && accessoire.getNameOn() != null)
	            return this.getNameOn().compareTo(accessoire.getNameOn());
	        else
	            return 0;
	        }
	    }	 
	// end Accessoire declaration
	
	/**
	 * 
	 * 
	 * Drawing items management
	 * 
	 * 
	 */
	
	// define a bloc of an item
	public class Item {
		Drawable ItemDrawable;
		String ItemString;
		Integer IconeNum; // define the number of icone to display
		Integer IconeState; // define the state of the icone
		Integer IconeFileNum; // define the number of the corresponding Icone file
		Integer AccessoryId; // define the Accessory Id
		Integer IconeFamilly; // define the icone family
		
		Item(){
			
		}
		
		Item(Drawable drawable, String string, Integer iconenum, Integer state, Integer iconefilenum, Integer aid, Integer familly){
			ItemDrawable = drawable;
			ItemString = string;
			IconeNum=iconenum;
			IconeState=state;
			IconeFileNum=iconefilenum;
			AccessoryId=aid;
			IconeFamilly=familly;
			
		}

	}
	
	static class ViewHolder {
		ImageView icon;
		TextView text;
	}

	/**
	 * 
	 *  The items list adapter
	 *
	 */
	public class ItemsListAdapter extends BaseAdapter {
		
		private Context context;
		private List<Item> list;
		
		ItemsListAdapter(Context c, List<Item> li){
			context = c;
			list = li;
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
			View rowView = convertView;

			// Rows are inflated once and reused; the ViewHolder saves the findViewById lookups on
			// reuse.
			if (rowView == null) {
				LayoutInflater inflater = ((Activity) context)
						.getLayoutInflater();
				rowView = inflater.inflate(R.layout.row, null);

				ViewHolder viewholder = new ViewHolder();
				viewholder.icon = (ImageView) rowView
						.findViewById(R.id.rowImageView);
				viewholder.text = (TextView) rowView
						.findViewById(R.id.rowTextView);
				rowView.setTag(viewholder);
			}

			ViewHolder holder = (ViewHolder) rowView.getTag();
			holder.icon.setImageDrawable(list.get(position).ItemDrawable);
			holder.text.setText(list.get(position).ItemString);
			// Rebound on every call because a recycled row may have shown another item before.
			rowView.setOnDragListener(new ItemOnDragListener(list.get(position)));
			
			return rowView;
		}

		public List<Item> getList(){
			return list;
		}
	}

	class PassObject{
		View view;
		Item item;
		List<Item> srcList;
		PassObject(View v, Item it, List<Item> li){
			view = v;
			item = it;
			srcList = li;
		}
	}

	private boolean removeItemToList(List<Item> li, Item it){
		return li.remove(it);
	}

	private boolean addItemToList(List<Item> li, Item it){
		return li.add(it);
	}
	
	private int getId(String Res) {
		// getIdentifier returns 0 when no drawable has that name, and getDrawable then throws.
		return Integer.valueOf(getResources().getIdentifier(Res, "drawable", getPackageName()));
	}
	
	private int getNumFileIcone(int numiconfile){
		return numficicone[numiconfile];
	}
	
	private int getStateIcone(int numiconfile){
		return stateicone[numiconfile];
	}
	private int getFamillyIcone(int numiconfile){
		int index=numiconfile;
		// Arguments above 41 fall back to entry 0, so the table is never overrun from above.
		if(index>41){
			index=0;
		}
		return famillyicone[index];
	}
	
	
	private void initItems(){

		items1 = new ArrayList<Item>();

		// sort list of accessories
	      Collections.sort(listaccessoires, new Comparator<Accessoire>(){      	
	          public int compare(Accessoire a,Accessoire b)
	              {return a.getNameOn().compareTo(b.getNameOn());
	              }
	      });
		Drawable dr;

		for (int i =0;i < listaccessoires.size();i++){
			// Symbol, State, Id and Familly must be numeric strings; parseInt throws on anything
			// else.
			Integer symbol = Integer.parseInt(listaccessoires.get(i).Symbol);
			Integer fileicone = numficicone[symbol]+Integer.parseInt(listaccessoires.get(i).State); // calculate the right car
			dr = getResources().getDrawable(getId("a"+fileicone));
			String name = listaccessoires.get(i).Name;
			int state = Integer.parseInt(listaccessoires.get(i).State);
			int id = Integer.parseInt(listaccessoires.get(i).Id);
			int familly = Integer.parseInt(listaccessoires.get(i).Familly);
			Item item = new Item(dr, name,symbol,state,numficicone[symbol], id,familly);
			items1.add(item);
		}

		myItemsListAdapter1 = new ItemsListAdapter(this, items1);
		listView1.setAdapter(myItemsListAdapter1);
		listView1.setOnItemClickListener(listOnItemClickListener);
		listView1.setOnItemLongClickListener(myOnItemLongClickListener);
		resumeColor = this.getResources().getColor(android.R.color.background_light);
		// start of the query
		nbaccessorytoquery = 0;
		if (listaccessoires.isEmpty()) return;
		accessoryId=listaccessoires.get(0).Id;

		if (MainActivity.isconnected){
		    MainActivity.networktask.SendDataToNetwork("request(" + accessoryId + ",view)");
		}
		else {
			showToast(getResources().getString(R.string.message_notavalaible));
		}
		
	}
	// Drag items of list area
	AdapterView.OnItemLongClickListener myOnItemLongClickListener
	 = new AdapterView.OnItemLongClickListener(){

	 public boolean onItemLongClick(AdapterView<?> parent,
	  View view, int position, long id) {
	  
	  //create PassObject to be passed with drag
	  Item item = (Item)parent.getItemAtPosition(position);
	  ItemsListAdapter adapter = (ItemsListAdapter)parent.getAdapter();
	  List<Item> itemlist = adapter.getList();
	  PassObject passObj = new PassObject(view, item, itemlist);
	  
	/* The ClipData contents are ignored; the dragged item travels
		in the PassObject given as local state.
	 */
	 ClipData data = ClipData.newPlainText("", "");
	 View.DragShadowBuilder shadow = new View.DragShadowBuilder(view);

	  //start the Drag!
	  view.startDrag(data, shadow, passObj, 0);
	  
	  return true;
	 }
	};
	
	// call this to drop the item in the new target group
	View.OnDragListener myOnDragListener
	  = new View.OnDragListener() {

	 public boolean onDrag(View v, DragEvent event) {
		 /**
		  * v is target group
		  * item is source item
		  * 
		  */
	  if(v == area1 || v == area2){
	  }
	  switch (event.getAction()) { 
	  
 	case DragEvent.ACTION_DROP:
 		PassObject pobj = (PassObject)event.getLocalState();
  
 		View view = pobj.view;
  
 		Item item = pobj.item;
 		List<Item> src = pobj.srcList;
   
 		ItemsListAdapter adapter = (ItemsListAdapter)((ListView)view.getParent()).getAdapter();
  
 		LinearLayoutListView destArea = (LinearLayoutListView)v;
		destAdapter = (ItemsListAdapter)destArea.listView.getAdapter();
 		List<Item> dest = destAdapter.getList(); 
  
 		// The item is added only when it was really removed from its source, so it is never in
 		// both lists. The destination then scrolls to its new last row.
 		if(removeItemToList(src, item)){
 			addItemToList(dest, item);
 		}
 
 		adapter.notifyDataSetChanged();
 		destAdapter.notifyDataSetChanged();
 		destArea.listView.smoothScrollToPosition(destAdapter.getCount()-1);

 		break;
	  }
	  // Returning true keeps the area receiving drag events until the drop.
	  return true;
	 } 
	};
	
	/*
	 * 
	 * Test methods for testing an other implementation
	 * 
	 */
	/*
	 * initItemsForTest method
	 * 
	 * Initialize items for test purpose. 
	 * 
	 */
	
	private void initItemsForTest(){

		items1 = new ArrayList<Item>();
		items2 = new ArrayList<Item>();

		TypedArray item1_DrawableResIDs = getResources().obtainTypedArray(R.array.resicon);
		TypedArray item1_ItemStrRes = getResources().obtainTypedArray(R.array.restext);
		Drawable dr;
		String s;
		Integer i1 = 0;
		for (int i =0;i < item1_DrawableResIDs.length();i++){
			dr = item1_DrawableResIDs.getDrawable(i);
			s = item1_ItemStrRes.getString(i); // the names of icones
			Item it = new Item(dr, s,i1,i1,i1,i1,i1);
			items1.add(it);
		}
		item1_DrawableResIDs.recycle();
		item1_ItemStrRes.recycle();
		
	// items2 is empty
	}
	
	protected void openDB() {
        db = new SQLiteDatabaseHandler(this);
 
    }
 
    protected void closeDB() {
        db.close();
    }
	
	private Button.OnClickListener onClickListener = new Button.OnClickListener(){
		public void onClick(View arg0){
			if (arg0.getId() == R.id.btsaveroute) {

				// Saving an empty route is refused with a message.
				if (!items2.isEmpty()) { // must be not empty
					// Sentinel value: onActivityResult saves only if the shared name no longer
					// contains it when RouteName returns.
					nameofroute = "NO*ROUTE";
					//call of the dialog frame
		             Intent intent = new Intent(RouteCreateActivity.this, RouteName.class);
		             startActivityForResult(intent, 1);
				}
				else {
					ShowMessage(getResources().getString(R.string.label4_activity_route_create), "INFORMATION");
				}
			}
		}
	};
	// call back of the RouteName Activity class
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		if(requestCode == 1){
			 // The result code is not checked; only the shared name decides whether to save.
			 if (!nameofroute.contains("NO*ROUTE")){
				 List<Accessory> myroutes = new LinkedList<Accessory>();
				 
				 openDB();
				 myroutes = db.findRoute(nameofroute); // look for name of route
				 // A route name already in the database is refused with a warning and nothing is
				 // written.
				 if(myroutes.size() > 0){// name exists
						closeDB();
						ShowMessage(getResources().getString(R.string.label5_activity_route_create), "WARNING");
				 }
				 else { // save route in database
					 // fill the database from the listview
					 Accessory accessory = new Accessory();
					 Item item = new Item();
					 
					 // One database row per item in the route list, in display order, all tagged
					 // with the same route name.
					 for (int i =0;i < items2.size();i++){	
						item = items2.get(i);
						accessory.setRouteName(nameofroute);
						accessory.setAccessoryId(item.AccessoryId);
						accessory.setIconeFileNum(item.IconeFileNum);// necessary to save the icone that is shown
						accessory.setIconeFamilly((item.IconeFamilly));
						accessory.setIconeNum((item.IconeNum));
						accessory.setIconeSate(item.IconeState);
						accessory.setItemString(item.ItemString);
						accessory.setItemDrawable(item.ItemDrawable.toString());
						accessory.setReserved("0");
						db.addAccessoryRoute(accessory);
					 }					
					closeDB();	
					ShowMessage(getResources().getString(R.string.label6_activity_route_create), "INFORMATION");					
					
				 }
			 }
		}
		
	}
	
	// show all type of messages
	private void ShowMessage(String msg, String msgtype){
		MessageBox popup = new MessageBox();
		if(msgtype.contains("INFORMATION")){
			popup.showDialog(this, msg, "INFORMATION");}
		if(msgtype.contains("ERROR")){
			popup.showDialog(this, msg, "ERROR");}
		if(msgtype.contains("WARNING")){
			popup.showDialog(this, msg, "WARNING");}
		
	}
	
	public void onBackPressed() {
		super.onBackPressed();
		
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_create);
        
        listView1 = (ListView)findViewById(R.id.listview1);
        listView2 = (ListView)findViewById(R.id.listview2);
        area1 = (LinearLayoutListView)findViewById(R.id.pane1);
        area2 = (LinearLayoutListView)findViewById(R.id.pane2);
        area1.setOnDragListener(myOnDragListener);
        area2.setOnDragListener(myOnDragListener);
        area1.setListView(listView1);
        area2.setListView(listView2);
        
		// The route list starts empty. The source list's adapter is only set in initItems, after
		// every state has been read.
		items2 = new ArrayList<Item>();
		myItemsListAdapter2 = new ItemsListAdapter(this, items2);
		listView2.setAdapter(myItemsListAdapter2);
        
        btSaveRoute = (Button) findViewById(R.id.btsaveroute);
        btSaveRoute.setOnClickListener(onClickListener);
        
        listView2.setOnItemClickListener(listOnItemClickListener);
        listView2.setOnItemLongClickListener(myOnItemLongClickListener);
		
		// change orientation of screen
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		this.getActionBar().setTitle(R.string.title_activity_route_create); // name of the action bar
		
		MainActivity.activityName="CREATEROUTE"; // assign activity name
		MainActivity.networktask.mParentActivity=this; // to use methods of this activity
		// Starts the chain: object query, then one state query per accessory, then initItems, then
		// one view request per accessory.
		MainActivity.networktask.SendDataToNetwork("queryObjects(11,name1,name2,name3,symbol)");

    }
    
	AdapterView.OnItemClickListener listOnItemClickListener
	 = new AdapterView.OnItemClickListener() {


	  @Override
	  public void onItemClick(AdapterView<?> parent, View view,
	    int position, long id) {
		if(parent.getId() == R.id.listview2){
			
			int state = ((Item)parent.getItemAtPosition(position)).IconeState;
			int num = ((Item)parent.getItemAtPosition(position)).IconeNum;
			// Cycles the state through 0..count-1, with the count taken from stateicone. Symbol 2
			// has 3 states, so it goes 0, 1, 2, 0.
			if (state < (getStateIcone(num)-1)) {
				state++;}
			else state = 0;
			
			((Item)parent.getItemAtPosition(position)).IconeState = state;
			String prefix="a";
			String filenum = String.valueOf(getNumFileIcone(num)+state);
			String filename = prefix + filenum;
			Drawable dr=getResources().getDrawable(getId(filename));
			((Item)parent.getItemAtPosition(position)).ItemDrawable=dr;
			
			myItemsListAdapter2.notifyDataSetChanged();
		}

	  }};
    
	  
	// for source list
	class ItemOnDragListener implements View.OnDragListener
	{
	  Item me;
	  
	  ItemOnDragListener(Item item){
	   me = item;
	  }
	  
	  
	public boolean onDrag(View v, DragEvent event) {
	  /**
	   * v is target view
	   */
	  switch (event.getAction()) { 
	  case DragEvent.ACTION_DRAG_STARTED:
	   // Do nothing
	   break;
	  case DragEvent.ACTION_DRAG_ENTERED:
	   v.setBackgroundColor(0x30000000);
	   break;
	  case DragEvent.ACTION_DRAG_EXITED:
	   v.setBackgroundColor(resumeColor);
	   break; 
	  case DragEvent.ACTION_DROP:
	   //Handle the dragged view being dropped over a drop View
	   PassObject pobj = (PassObject)event.getLocalState();
	   View vw = pobj.view;
	   Item itm = pobj.item; // source of the item
	   List<Item> mlst = pobj.srcList;
	  
	   ItemsListAdapter owneradapter
	     = (ItemsListAdapter)((ListView)vw.getParent()).getAdapter();
	   ItemsListAdapter droplistviewadapter
	     = (ItemsListAdapter)((ListView)v.getParent()).getAdapter();
	   List<Item> dlst = droplistviewadapter.getList();

	   int srclocation = mlst.indexOf(itm);
	   // The dragged item goes where the target row's item stood, with that index taken before
	   // removal from the source.
	   int location = dlst.indexOf(me);// to place the item in the list
	   
	   // Dropping an item onto itself in the same list changes nothing.
	   if(mlst == dlst && srclocation == location){
	    //ignores the same Item in the same listview
	   }else{
	    if(removeItemToList(mlst, itm)){
	     dlst.add(location, itm);
	    }
	    owneradapter.notifyDataSetChanged();
	    droplistviewadapter.notifyDataSetChanged();
	   }
	   
	   v.setBackgroundColor(resumeColor);
	   break;
	  case DragEvent.ACTION_DRAG_ENDED:
	   v.setBackgroundColor(resumeColor);
	  default:
	   break;
	  }
	  // Returning true keeps this view receiving the rest of the drag events after
	  // ACTION_DRAG_STARTED.
	  return true;
	 }
	}

	/*
	 * analyseCommand method
	 * 
	 * 
	 */
	public void analyseCommand(String data) {
		String frame="";
		String[] elements= data.split("\n");

		for(int i=0; i<elements.length;i++){
			// Lines are gathered until one starting with "<END " closes a frame, and that frame is
			// decoded together with its END line. Lines after the last END line are dropped, and
			// the shared receive buffer is cleared afterwards.
			if(!elements[i].startsWith("<END ")) {
				frame=frame+elements[i]+"\n";
			}
			else if (elements[i].startsWith("<END ")){
				frame=frame+elements[i]+"\n";
				// decode the frame received
				decodeCommand(frame);
	
				frame="";
			}				
		}
		// empty buffer
		NetworkTask.receiveframe="";
	}

	/*
	 * extractInformation method
	 * 
	 * 
	 */
	private String extractInformation(String str){
		String result = "";
		String line = str;
        String[] msgline = line.split(" ");
        String msgLineHeader = msgline[0];
        String msgLineValue = line.substring(line.indexOf(" ") + 1);
        int ia = msgLineValue.indexOf('[');
        // Lines without '[' return an empty string and are counted in nbfois. Callers skip empty
        // results.
        if (ia==-1){ // filter for empty string
        	nbfois=nbfois+1;
        	return result;       
        }
        
        msgLineValue = msgLineValue.replace('[','_');
        // Worked example: the line `12 name1["A"] name2["B"] name3["C"] symbol[5]` gives header
        // "12". After '[' becomes '_' and the split on '_', the five pieces yield "12&A&B&C&5". A
        // name holding '_' or '[' changes the piece count, and the line is dropped as an empty
        // result.
        String[] value = msgLineValue.split("_");
        if(value.length == 5){
        	String name1 = value[1].substring(value[1].indexOf("\"") + 1);
        	name1 = name1.substring(0, name1.indexOf("\""));
        	String name2 = value[2].substring(value[2].indexOf("\"") + 1);
        	name2 = name2.substring(0, name2.indexOf("\""));
        	String name3 = value[3].substring(value[3].indexOf("\"") + 1);
        	name3 = name3.substring(0, name3.indexOf("\""));
        	String symb = value[4].substring(value[4].indexOf("[") + 1);
        	symb = symb.substring(0, symb.indexOf("]"));
         	
        	msgLineValue = msgLineHeader + "&" + name1 + "&" + name2 + "&" + name3+ "&" + symb;
        	// build part
        	result = msgLineValue;
        }
        return result;
	}
	/*
	 * getPosition method
	 * 
	 * 
	 */
	private int getPosition(int id){
		// Returns 0 both when the first accessory matches and when none does.
		int position=0;
		// find the index of the accessory with this id
		for(int i=0;i<(listaccessoires.size());i++){
			if(Integer.parseInt(listaccessoires.get(i).Id)==id){
				position=i;
				break;
			}	
		}			
		return position;
	}

	/*
	 * decodeCommand method
	 * 
	 * 
	 */
	private void decodeCommand(String frame) {
		Integer intzero = 0;
		String stateread="0";
		// Any decoded frame counts as a sign of life for the connection watchdog.
		MainActivity.watchdog=false;// watchdog of connection 
		String[] commandofstring= frame.split("\n");

		// Only frames whose last line starts with "<END 0" update the accessory lists. The status
		// check at the end of this method runs for any frame.
		if(commandofstring[commandofstring.length-1].startsWith("<END 0")){

			// determine if it is a system object
			if(commandofstring[0].startsWith("<REPLY request(" + accessoryId + ",view)>")){
				//Get next accessory and fill listaccessoires						
				if(nbaccessorytoquery<listaccessoires.size()-1){
					nbaccessorytoquery++;
                // The chain stops after the last accessory.
                accessoryId=listaccessoires.get(nbaccessorytoquery).Id;

				if (MainActivity.isconnected){
					MainActivity.networktask.SendDataToNetwork("request(" + accessoryId + ",view)");
				}
				}
			}
			// determine if it is a system object
			if(commandofstring[0].startsWith("<REPLY get(" + accessoryId + ",state)>")){

				//state of accessory
				String sta=commandofstring[1];
				sta=sta.substring(sta.indexOf("[") + 1);
				sta=sta.substring(0, sta.indexOf("]"));
				stateread = sta;
				int position = getPosition(Integer.parseInt(accessoryId));
				// fill listaccessoires
				Accessoire accessoire = listaccessoires.get(position);
				int familly = getFamillyIcone(Integer.parseInt(accessoire.Symbol));	
				accessoire.Familly=String.valueOf(familly);
				accessoire.State=stateread;
				listaccessoires.set(position, accessoire);  // overwrite data

				// Once the reply for the last accessory arrives, all states are known and the
				// source list is built.
				if(position < listaccessoires.size()-1){ // accessoires not finished
					//Get next accessory and fill listaccessoires					
					if(nbaccessorytoquery<listaccessoires.size()-1){
						nbaccessorytoquery++;}
	                
					accessoryId=listaccessoires.get(nbaccessorytoquery).Id;
					if (MainActivity.isconnected){
						MainActivity.networktask.SendDataToNetwork("get(" + accessoryId + ",state)");
					}
				}
				else {
					initItems();
				}
			}
			
			// determine if it is a system object
			if(commandofstring[0].startsWith("<REPLY queryObjects(11,name1,name2,name3,symbol)>")){

				listaccessoires.clear();
				listaccid.clear();
				listaccname1.clear();
				listaccsymbol.clear();
				listaccstate.clear();
				
				for(int i=1;i<=commandofstring.length-1;i++){ // start at 1 to eliminate the header
					String info = extractInformation (commandofstring[i]); // split to get the components
					if(!info.isEmpty()){
						String[] elem = info.split("&");
						Integer intsymbol = Integer.parseInt(elem[4]);
						// The icon tables have 42 entries, so symbols above 41 would index past
						// them and are skipped.
						if(intsymbol <= 41){ // limitation of the number of symbols
							listaccid.add(elem[0]);
							listaccname1.add(elem[1]+" "+elem[2]+" "+elem[3]);
							listaccsymbol.add(elem[4]);
							listaccstate.add("0");
							listaccfamilly.add("0");
							// fill listaccessoires
							Accessoire accessoire = new Accessoire();
							accessoire.Id = elem[0];
							accessoire.Name = elem[1]+" "+elem[2]+" "+elem[3];
							accessoire.Symbol=elem[4];
							accessoire.State="0";// state init at 0
							accessoire.Familly="0";
							listaccessoires.add(accessoire);
						}
					}
				}
				// reset flag of last request
				lastaccessorytoget=false;
				nbaccessorytoquery=0;
				// With no accessory there is no state to read, and the empty list is shown.
				if (listaccessoires.isEmpty()) initItems();
				else {
                accessoryId=listaccessoires.get(nbaccessorytoquery).Id;
                if (MainActivity.isconnected){
				    MainActivity.networktask.SendDataToNetwork("get(" + listaccessoires.get(nbaccessorytoquery).Id + ",state)");
                }
				}
			}

			if(commandofstring[0].startsWith("<EVENT ")){
				String[] elementscmd = commandofstring[1].split(" ");
				int id = Integer.parseInt(elementscmd[0]); // give accessory id

				// change icone state
				if (elementscmd[1].contains("state[")){
					
					String state=elementscmd[1];//accessory state
					state = state.substring(state.indexOf("[") + 1);
					state = state.substring(0, state.indexOf("]"));	
						
					for (int i=0;i < items1.size();i++){
						if (items1.get(i).AccessoryId == id){ // wait accid to be the same
							//set new state
							Drawable dr = getResources().getDrawable(getId("a10"));
							Item item = new Item(dr, "",intzero,intzero,intzero,intzero,intzero);
							item = items1.get(i);// determine id and icone of selected item
							item.IconeState = Integer.parseInt(state);
							int iconenum = item.IconeNum;
							int iconestate = item.IconeState;
							String filenum = String.valueOf(getNumFileIcone(iconenum)+iconestate);
							String filename = "a" + filenum;
							dr = getResources().getDrawable(getId(filename));
							item.ItemDrawable=dr;
							items1.set(i,item); // replace content of items1
							myItemsListAdapter1.list=items1; // replace content of myItemsListAdapter1
							myItemsListAdapter1.notifyDataSetChanged();
						}
					}
					
				}
			
			}					
		}
		// request the status
		if(commandofstring[0].startsWith("<EVENT 1>")||commandofstring[0].startsWith("<REPLY get(1,status)>")){
			// Analyse it
			if(commandofstring[1].contains("[GO]")){
				
			}
			if(commandofstring[1].contains("[STOP]")){
				
			}		
		}
	}
	/*
	 * showToast method
	 * 
	 */
	public void showToast(final String toast) 
	{
		// A Toast must be shown on the UI thread, so this can be called from any thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(toast.contains(getResources().getString(R.string.message_connected))){
				}
				if(toast.contains(getResources().getString(R.string.message_notavalaible))){}
				if(toast.contains(getResources().getString(R.string.message_notconnected))){
				}					
			Toast.makeText(RouteCreateActivity.this, toast, Toast.LENGTH_SHORT).show();	
			}
			});
	}
	
}
