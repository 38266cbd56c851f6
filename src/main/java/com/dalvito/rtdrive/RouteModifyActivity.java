/*
 * Edits a saved route on an Android screen. A spinner picks a route name, its accessories load
 * from SQLite into the right list (items2), and the accessories reported by the network server
 * fill the left list (items1). Items move between or within the lists by long-press drag and drop,
 * and tapping a right-hand item cycles its icon state. onCreate sends a queryObjects request;
 * received text comes back through analyseCommand, which cuts it into blocks for decodeCommand.
 * decodeCommand chains one get(id,state) request per accessory and, after the last reply, builds
 * the left list through initItems, which then chains view requests. Saving and renaming rewrite
 * the route's rows in the database, and the shared fields listaccessoires, accessoryId and
 * nbaccessorytoquery carry the request chains from one reply to the next.
 */
package com.dalvito.rtdrive;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;


/**
 * Registered as the route spinner's selection listener, so each spinner choice arrives in
 * onItemSelected.
 */
public class RouteModifyActivity extends Activity implements  AdapterView.OnItemSelectedListener  {

    /**
     * Each openDB creates a new handler in this field, and callers close it after their query or
     * writes.
     */
    SQLiteDatabaseHandler db;
    ListView listView1, listView2;
    LinearLayoutListView area1, area2;
    ItemsListAdapter myItemsListAdapter1, myItemsListAdapter2, destAdapter;
    /**
     * items1 backs the left list and items2 the right list. The adapters hold these same list
     * objects, so a change made here shows once notifyDataSetChanged is called.
     */
    List<Item> items1 = new ArrayList<Item>(), items2;
    /**
     * Background restored on a row after a drag highlight; it is set in initItems and holds 0
     * until then.
     */
    int resumeColor;
    private Spinner sp1;
    Boolean debug = false;
    private Button btSaveRoute;
    /**
     * The first spinner selection skips initItems, because the network reply chain builds the left
     * list then; later selections rebuild it at once.
     */
    private Boolean firsttimeonly = true;
	private float lastX;
		
	/**
	 * nbaccessorytoquery is the index in listaccessoires of the accessory whose reply is awaited;
	 * nbfois counts reply lines that had no '['.
	 */
	static int nbaccessorytoquery,nbfois;
    List<Accessory> accessories= new LinkedList<Accessory>();
    /**
     * Route names shown by the spinner through adp1; a rename replaces the matching entry in
     * place.
     */
    private List listaccessories = new ArrayList();
	private ArrayAdapter<String> adp1;
	private boolean lastaccessorytoget=false;
	String accessoryId="";
	/**
	 * Accessories parsed from the queryObjects reply, all fields kept as strings; the parallel
	 * id/name/symbol/state lists are filled alongside it.
	 */
	List<Accessoire> listaccessoires = new ArrayList();	
	List<String> listaccid = new ArrayList();
	List<String> listaccname1 = new ArrayList();
	List<String> listaccsymbol = new ArrayList();
	List<String> listaccstate = new ArrayList();
	List<String> listaccfamilly = new ArrayList();
	/**
	 * Set to "NO*ROUTE" before the rename screen is started; onActivityResult with request code 2
	 * acts only when it no longer contains that marker.
	 */
	static public String nameofroute;
	
	/**
	 * Three parallel tables of 42 entries, indexed by an accessory's symbol number 0..41: base
	 * drawable number, number of states and family. A drawable is named "a" + base + state, so
	 * symbol 5 (base 10, 2 states) uses "a10" and "a11".
	 */
	int numficicone[]={140,150,160,170,180,10,20,30,40,70,80,90,100,110,250,270,280,260,310,190,200,370,410,380,420,390,400,290,300,60,50,120,130,210,220,230,240,320,340,350,360,330}; 
	int stateicone[]={2,2,3,2,4,2,2,3,2,2,2,3,4,2,2,2,2,2,2,2,2,2,4,2,3,3,3,2,2,2,3,2,3,2,4,4,2,2,2,3,4,2};
	int famillyicone[]={0,0,0,0,0,1,1,1,2,1,1,1,1,1,2,2,2,2,2,0,0,1,1,1,1,1,1,2,2,1,1,1,1,0,0,0,2,1,1,1,1,1};
	
    /**
     * Looks the drawable up by name at run time; getIdentifier yields 0 when no drawable has that
     * name.
     */
    private int getId(String ficico) {
        return Integer.valueOf(getResources().getIdentifier(ficico,"drawable",getPackageName()));
    }

    /**
     * The icon must be 0..41, the range of the tables.
     */
    private int getNumFileIcone(int icone){
  	   return numficicone[icone];
     }

    private int getStateIcone(int icone){
 	   return stateicone[icone];
     }

    /**
     * Symbols above 41 get family 0; the others read famillyicone.
     */
    private int getFamillyIcone(int icone){
  	   int [] familly = {0};
  	   if (icone>41){
  		   return familly[0];
  	   }
  	   familly=famillyicone;
  	   return familly[icone];	
     }
	 
    /**
     * Sorts listaccessoires by name in place and builds one left-list Item per entry. updateList
     * then drops accessories already in the route, and a view request chain starts at the first
     * accessory. Runs after the last state reply and on later spinner changes.
     */
    private void initItems(){
		int numicone;
		Drawable icone;
		
        items1 = new ArrayList();
		Collections.sort(listaccessoires, new Comparator<Accessoire>(){
			@Override
			public int compare(Accessoire h1, Accessoire h2) {
				return h1.getNameOn().compareTo(h2.getNameOn());
			}
		});
		for (int i=0;i<listaccessoires.size();i++){
 		    // Drawable number is base plus current state: symbol 5 with state 1 gives 10 + 1 = 11,
 		    // so "a11".
 		    numicone=numficicone[Integer.parseInt(listaccessoires.get(i).Symbol)]+(Integer.parseInt(listaccessoires.get(i).State));
			icone = getResources().getDrawable(getId("a"+ numicone));
		    // The stored file number is the base without the state, so a later state change can
		    // add the new state to it.
		    numicone=numficicone[Integer.parseInt(listaccessoires.get(i).Symbol)];
			Item item = new Item(icone, 
					listaccessoires.get(i).Name,
					Integer.parseInt(listaccessoires.get(i).Symbol),
					Integer.parseInt(listaccessoires.get(i).State),
					numicone,
					Integer.parseInt(listaccessoires.get(i).Id),
					Integer.parseInt(listaccessoires.get(i).Familly));
			items1.add(item);			   
		}
		

		// A new adapter is made on every call, replacing the previous one on listView1.
		myItemsListAdapter1 = new ItemsListAdapter(this, items1);

		listView1.setAdapter(myItemsListAdapter1);

		listView1.setOnItemClickListener(listOnItemClickListener);
		listView1.setOnItemLongClickListener(myOnItemLongClickListener);
		
		// Keeps an accessory from being offered in the left list while it is already in the route.
		this.updateList();
        myItemsListAdapter1.list=items1;
		myItemsListAdapter1.notifyDataSetChanged();
        
		resumeColor = getResources().getColor(android.R.color.background_light);
		nbaccessorytoquery=0;
		// With no accessory loaded there is nothing to view. Otherwise this starts the view
		// request chain handled in decodeCommand.
		if (listaccessoires.isEmpty()) return;
		accessoryId=listaccessoires.get(0).Id;
		// With no connection the chain does not start; a toast is shown and nothing retries it.
		if (MainActivity.isconnected){
		   MainActivity.networktask.SendDataToNetwork("request("+accessoryId+",view)");
		}
		else {
			showToast(getResources().getString(R.string.message_notavalaible));	
		}
	}

    /**
     * Returns whether the list changed.
     */
    private boolean addItemToList(List<Item> list,Item item){
    	return list.add(item);
    }

    /**
     * Item does not override equals, so the removal matches this exact object.
     */
    private boolean removeItemToList(List<Item> list,Item item){
    	return list.remove(item);
    }

	/**
	 * Fills items1 by pairing drawable i of one resource array with text i of another, all numbers
	 * 0. items2 is reset to empty, and both typed arrays are recycled once read.
	 */
	private void initItemsForTest() {
		items1 = new ArrayList();
		items2 = new ArrayList();
        TypedArray ta_drawable =  getResources().obtainTypedArray(R.array.resicon);
        TypedArray ta_text =  getResources().obtainTypedArray(R.array.restext);
        Integer i0=0;
        
		for(int i=0; i < ta_drawable.length(); i++){
        	Drawable d = ta_drawable.getDrawable(i);
            String n = ta_text.getString(i);
            Item item = new Item(d,n,i0,i0,i0,i0,i0);
            items1.add(item);
        }
        
        ta_drawable.recycle();
        ta_text.recycle();

	}

    @Override
	public void onBackPressed() {
		   super.onBackPressed();
	}

	/**
	 * Must run before sp1 is used; onCreate calls it first.
	 */
	public void addListenerOnSpinnerItemSelection() {
		sp1 = (Spinner) findViewById(R.id.cbmodifyroutename);
		sp1.setOnItemSelectedListener(this);
	}

	/**
	 * Reloads the right list from the database rows of the selected route, rebuilding each icon
	 * from file number plus state. On any selection after the first it also rebuilds the left
	 * list, filtered against the new route.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			Integer nicone;
			Drawable icone;
		if (parent.getId() == R.id.cbmodifyroutename) {
			
			sp1.setSelection(position);
			String routename = (String) sp1.getSelectedItem();			
			openDB();
			accessories = db.findRoute(routename);
			db.close();
			// Cleared in place rather than replaced, because myItemsListAdapter2 holds this same
			// list.
			items2.clear();
			
			for(int i=0;i<accessories.size();i++) {
				// For example, file number 160 with state 2 loads drawable "a162".
				nicone=accessories.get(i).getIconeFileNum()+accessories.get(i).getIconeState();
				String ficico= "a"+nicone.toString();
				icone = getResources().getDrawable(getResources().getIdentifier(ficico,"drawable",getPackageName()));
				Item item = new Item(icone,
						accessories.get(i).getItemString(),
						accessories.get(i).getIconeNum(),
						accessories.get(i).getIconeState(),
						accessories.get(i).getIconeFileNum(),
						accessories.get(i).getAccessoryId(),
						accessories.get(i).getIconeFamilly());
				items2.add(item);
			}

			myItemsListAdapter2.list = items2;
			myItemsListAdapter2.notifyDataSetChanged();

			if (!firsttimeonly) {
				  this.initItems();
			}
			firsttimeonly=false;

		}
	}
	
	protected void openDB() {
		db = new SQLiteDatabaseHandler(this);
	}

	protected void closeDB() {
		db.close();
	}
	    
	/**
	 * For each route item, removes from items1 every entry with the same AccessoryId;
	 * Integer.equals compares the values.
	 */
	private void updateList() {
    	Item itemln2=new Item();
        Item itemln1=new Item();

    	for (int j=0;j<items2.size();j++){
    		itemln2=items2.get(j);
			for (int i=0; i < items1.size(); i++) {
				if (items1.get(i).AccessoryId.equals(itemln2.AccessoryId)){
                   items1.remove(i);
				}
			}

        }

    }
	
    /**
     * Local state carried through a drag: the dragged row's view, its item and the list it came
     * from.
     */
    class PassObject {
    	View view; Item item; List<Item> srcList;
	    PassObject(View view, Item item, List<Item> srcList){
	    this.view = view; this.item = item; this.srcList = srcList; 
	    }
	}

	/**
	 * Attached to every row by getView. A drop on a row inserts the dragged item at that row's
	 * index in the row's list, and the row is tinted while a drag hovers over it.
	 */
	class ItemOnDragListener implements View.OnDragListener {
  	    Item me; 
	    ItemOnDragListener(Item me){
	    	this.me = me;
	    }
	    
	    @Override
	    public boolean onDrag(View dragView, DragEvent event) {
	    	final int action = event.getAction();
	    	  switch(action) {
	          case DragEvent.ACTION_DROP:
	           PassObject passObject = (PassObject)(event.getLocalState());
	           View view = passObject.view;
	           Item dragItem = passObject.item;
	           List<Item> src = passObject.srcList;
	           
	           // Each row's parent must be a ListView whose adapter is an ItemsListAdapter; the
	           // source and target adapters come from the two rows' parents.
	           ItemsListAdapter srcAdapter = (ItemsListAdapter)((ListView)view.getParent()).getAdapter();
	           ItemsListAdapter desAdapter = (ItemsListAdapter)((ListView)dragView.getParent()).getAdapter();
	           List<Item> des = desAdapter.getList();
	           
	           // Both indexes are taken before the removal. With [A,B,C], dropping A on C removes
	           // index 0 and inserts at 2, giving [B,C,A]; dropping C on A inserts at 0, giving
	           // [C,A,B].
	           int src_position = src.indexOf(dragItem);
	           int des_position = des.indexOf(me);
	           // Dropping a row on itself, same list and same index, changes nothing.
	           if (src != des || src_position != des_position){
	        	   // The item is inserted only if the removal succeeded, so it never appears
	        	   // twice.
	        	   if(removeItemToList(src, dragItem)){
	        		   des.add(des_position, dragItem);
	        	   }
	        	   srcAdapter.notifyDataSetChanged();
		           desAdapter.notifyDataSetChanged();
	           }
	           dragView.setBackgroundColor(resumeColor);
	           
	           break;
	          case DragEvent.ACTION_DRAG_ENTERED:
	           // translucent highlight of the row under the dragged item
	           dragView.setBackgroundColor(0x30000000);
	           break;
	          case DragEvent.ACTION_DRAG_EXITED:
	        	dragView.setBackgroundColor(resumeColor);
	           break;
	          case DragEvent.ACTION_DRAG_ENDED:
	        	dragView.setBackgroundColor(resumeColor);
	           break;
	          case DragEvent.ACTION_DRAG_STARTED:
  	           break;
	          default:
	           break;
	          }

	          // Returning true for every action, ACTION_DRAG_STARTED included, keeps this view
	          // receiving the later events of the drag.
	          return true;
	    }
	}

    /**
     * Long press starts a drag on either list. The clip data is empty; the item travels as
     * PassObject local state, which only this activity's listeners read.
     */
    AdapterView.OnItemLongClickListener myOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View view,
        int position, long id) {
       Item item = (Item)parent.getItemAtPosition(position);
       List<Item> src = ((ItemsListAdapter)parent.getAdapter()).getList();
 
       ClipData data = ClipData.newPlainText("", "");
       PassObject passObject = new PassObject(view, item, src);
       View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
       view.startDrag(data, shadowBuilder, passObject, 0);
 
       return true;
      }
     };

    /**
     * Set on both panes. A drop that lands on a pane rather than on a row appends the item to the
     * end of that pane's list and scrolls to it.
     */
    View.OnDragListener myOnDragListener = new View.OnDragListener() {

	 @Override
	 public boolean onDrag(View v, DragEvent event) {
	   if(event.getAction() == DragEvent.ACTION_DROP){
	    PassObject passObject = (PassObject)(event.getLocalState());
	    View view = passObject.view;
	    Item dragItem = passObject.item;
	    List<Item> src = passObject.srcList;
	    
	    ListView oldListView = (ListView)view.getParent();
	    ItemsListAdapter srcAdapter = (ItemsListAdapter)oldListView.getAdapter();
	    
	    // The pane must be a LinearLayoutListView whose listView was set with setListView in
	    // onCreate.
	    LinearLayoutListView newAreaView = (LinearLayoutListView)v;
	    ListView newListView = newAreaView.listView;
	    destAdapter = (ItemsListAdapter)newListView.getAdapter();

	    List<Item> des = destAdapter.getList();
	    
	        if(removeItemToList(src, dragItem)){
	        	addItemToList(des, dragItem);
	        }
	       
	       srcAdapter.notifyDataSetChanged();
	       destAdapter.notifyDataSetChanged();
	       
	     int lastItemPosition = destAdapter.getCount() - 1;
	     newListView.smoothScrollToPosition(lastItemPosition);
	   }

	  return true;
	 }
	
    };

    /**
     * Set on both lists but acts only for listview2. Each tap advances the state and wraps to 0:
     * symbol 2 has 3 states, so 0, 1, 2, 0, with drawables "a160" to "a162".
     */
    AdapterView.OnItemClickListener listOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View convertView2, int position, long id) {
        	int etat, num;
        	
        	if (parent.getId()==R.id.listview2){
            	etat=((Item) parent.getItemAtPosition(position)).IconeState;
            	num=((Item) parent.getItemAtPosition(position)).IconeNum;
            	// cycle through the states of the icon
            	if (etat<getStateIcone(num)-1)
            		etat=etat+1;
              	else
            		etat=0;
            	((Item) parent.getItemAtPosition(position)).IconeState = etat;
            	// The item is changed in place; the new state reaches the database only when the
            	// route is saved.
            	String ficico= "a"+String.valueOf(getNumFileIcone(num)+etat);
            	
            	final Drawable df = getResources().getDrawable(getId(ficico));
            	((Item) parent.getItemAtPosition(position)).ItemDrawable = df; 
	    		myItemsListAdapter2.notifyDataSetChanged();
        	}

        }
    };


	/**
	 * Saves the right list under the selected route's own name, so old and new names match.
	 * SaveRoute shows the empty-list message itself, and this shows the success message only for a
	 * non-empty list.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
	
	    switch (v.getId()){
	        case R.id.btsaveroute:

				SaveRoute(sp1.getSelectedItem().toString(), sp1.getSelectedItem().toString());
				if (!items2.isEmpty()) ShowMessage(getResources().getString(R.string.label4_activity_route_modify),"INFORMATION");

	            break;
	     }
	   }
	};

    /**
     * items2 and its adapter are created here, while the left list's adapter is made later by
     * initItems. The spinner fills from the stored routes, sorted by String order. The screen
     * registers as the network task's parent, then sends the query whose reply starts the
     * accessory chain.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
	
	        setContentView(R.layout.activity_route_modify);
	        addListenerOnSpinnerItemSelection();

	
	        listView1 = (ListView)findViewById(R.id.listview1);
	        listView2 = (ListView)findViewById(R.id.listview2);
	
	        area1 = (LinearLayoutListView)findViewById(R.id.pane1);
	        area2 = (LinearLayoutListView)findViewById(R.id.pane2);
	
	        area1.setOnDragListener(myOnDragListener);
	        area2.setOnDragListener(myOnDragListener);
	
	        area1.setListView(listView1);
	        area2.setListView(listView2);
	

	        // onItemSelected clears and refills this list.
	        items2 = new ArrayList();
	        myItemsListAdapter2 = new ItemsListAdapter(this, items2);
	        listView2.setAdapter(myItemsListAdapter2);
	
	        btSaveRoute = (Button) findViewById(R.id.btsaveroute);
	        btSaveRoute.setOnClickListener(onClickListener);

	        listView2.setOnItemClickListener(listOnItemClickListener);
	        listView2.setOnItemLongClickListener(myOnItemLongClickListener);
	
	        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	        getActionBar().setTitle(R.string.title_activity_route_modify);
	
	        // One spinner entry is added per row that findAllRoutes returns.
	        this.openDB();
	        accessories=db.findAllRoutes();
	        this.closeDB();
			listaccessories.clear();
	        for(int i=0;i<accessories.size();i++) {
	        	listaccessories.add(accessories.get(i).getRouteName());
	        }
	        Collections.sort(listaccessories);
	  	    // The closed spinner shows centred white text; dropdown rows use spinner_center_item.
	  	    adp1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, listaccessories)
			{
			    @Override
			    public View getView(int position, View convertView, ViewGroup parent)
				{
			     View v = super.getView(position, convertView, parent);
			     ((TextView) v).setGravity(Gravity.CENTER);
			  	 ((TextView) v).setTextColor(Color.parseColor("#FFFFFF"));
 			     return v;
		       }  
			};
		    adp1.setDropDownViewResource(R.layout.spinner_center_item);
		    sp1.setAdapter(adp1);    
            MainActivity.activityName="MODIFYROUTE";
	  	    MainActivity.networktask.mParentActivity = this;            
            MainActivity.networktask.SendDataToNetwork("queryObjects(11,name1,name2,name3,symbol)");			
	}
	
	/**
	 * With an empty list only a message is shown and nothing is deleted. Otherwise every row of
	 * oldname is deleted, then one row per right-list item is written under newname, in list
	 * order.
	 */
	private void SaveRoute(String oldname, String newname){
        if (items2.isEmpty()){
        	this.ShowMessage(this.getResources().getString(R.string.label5_activity_route_modify), "INFORMATION");
        }
        else{
            openDB();
            db.deleteRoute(oldname);
            List<Accessory> accessories = new LinkedList<Accessory>();
            Item itemln=new Item();
            // One Accessory object is refilled with each item's values before each insert.
            Accessory acc=new Accessory(); 
	        for (int i = 0; i < items2.size(); i++) {
	        	itemln=items2.get(i);
	        	acc.setRouteName(newname);
	        	acc.setAccessoryId(itemln.AccessoryId);
				acc.setIconeFileNum(itemln.IconeFileNum);
				acc.setIconeFamilly(itemln.IconeFamilly);
				acc.setIconeNum(itemln.IconeNum);
				acc.setIconeSate(itemln.IconeState);
				acc.setItemString(itemln.ItemString);
				// Only the drawable's toString text is stored; on load the image is rebuilt from
				// file number and state.
				acc.setItemDrawable(itemln.ItemDrawable.toString());
				acc.setReserved("0");
				db.addAccessoryRoute(acc);
			}
			closeDB();
       }
	}
	
	/**
	 * resultCode is not read; the two cases are told apart by requestCode and nameofroute. Code 1
	 * stores the right list as a new route unless that name already has rows. Code 2 renames the
	 * selected route if the new name is unused.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{

			if(requestCode == 1)
			{
				List<Accessory> accessories = new LinkedList<Accessory>();

				this.openDB();
				accessories = db.findRoute(nameofroute);
				// A name that already has rows leaves the database unchanged and only warns.
				if (accessories.size()>0){
					this.closeDB();
					this.ShowMessage(this.getResources().getString(R.string.label5_activity_route_create), "WARNING");
				}else{
	            Item itemln=new Item();
	            Accessory acc=new Accessory(); 
		        for (int i = 0; i < items2.size(); i++) {
		        	itemln=items2.get(i);

		        	acc.setRouteName(nameofroute);
		        	acc.setAccessoryId(itemln.AccessoryId);
					acc.setIconeFileNum(itemln.IconeFileNum);
					acc.setIconeFamilly(itemln.IconeFamilly);
					acc.setIconeNum(itemln.IconeNum);
					acc.setIconeSate(itemln.IconeState);
					acc.setItemString(itemln.ItemString);
					acc.setItemDrawable(itemln.ItemDrawable.toString());
					acc.setReserved("0");
					db.addAccessoryRoute(acc);
		        }
		        this.closeDB();
		        this.ShowMessage(this.getResources().getString(R.string.label6_activity_route_create), "INFORMATION");
				}
			}
			// nameofroute still holding "NO*ROUTE" means no new name came back, so nothing is
			// renamed.
			if(requestCode == 2 && !nameofroute.contains("NO*ROUTE"))
			{
				List<Accessory> accessories;
				String routename;
				accessories = db.findRoute(nameofroute);
				if (accessories.size()>0){
					this.ShowMessage(this.getResources().getString(R.string.label7_activity_route_modify), "INFORMATION");
				}else{

					routename = (String) sp1.getSelectedItem();
			    	 for (int i=0;i<listaccessories.size();i++){
			    		 // Names match ignoring case, and each matching spinner entry is replaced,
			    		 // then its rows are rewritten under the new name.
			    		 if (listaccessories.get(i).toString().toLowerCase().equals(routename.toLowerCase())){
			    			 listaccessories.set(i,nameofroute);
			    			 adp1.notifyDataSetChanged();
			    			 SaveRoute(routename, nameofroute);
							 ShowMessage(getResources().getString(R.string.label6_activity_route_modify),"INFORMATION");

			    		 }
			    	 }	
				}
			}

	}
	
    /**
     * Each keyword found in tmessage shows its own dialog; a type with none of the three shows
     * nothing.
     */
    private void ShowMessage(String message, String tmessage)
    {
		MessageBox messageBox = new MessageBox();
		if(tmessage.contains("INFORMATION"))
		  messageBox.showDialog(this, message,"INFORMATION");
		if(tmessage.contains("ERROR"))
  		  messageBox.showDialog(this, message,"ERROR");
		if(tmessage.contains("WARNING"))
  		  messageBox.showDialog(this, message,"WARNING");
    }

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.routemodify, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		  if (item.getItemId() == R.id.action_menu_routemodify1) {
		
			  Intent intent = new Intent(this, RouteName.class);
			  String routename=sp1.getSelectedItem().toString();
			  intent.putExtra("RouteName",routename);
			  nameofroute = "NO*ROUTE";
			  startActivityForResult(intent,2);

		   return true;
		}

		 return super.onOptionsItemSelected(item);   
	}

	/**
	 * Row subviews cached in the row's tag so reused rows skip findViewById.
	 */
	static class ViewHolder {
        ImageView icon;
		TextView text;
	}
	
	 /**
	  * Posts to the UI thread, so it may be called from any thread.
	  */
	 public void showToast(final String toast)
	  {
	        runOnUiThread(new Runnable() {
	            public void run()
	            {
	            	if (toast.contains(getResources().getString(R.string.message_connected))){
	            	}
	                if (toast.contains(getResources().getString(R.string.message_notavalaible))){

	            	}
	                if (toast.contains(getResources().getString(R.string.message_notconnected))){
	            	}

	            	
	                Toast.makeText(RouteModifyActivity.this, toast, Toast.LENGTH_SHORT).show();
	            }
	        });
	  }

	/**
	 * IconeNum is the symbol index into the tables, IconeFileNum the base drawable number without
	 * the state, IconeState the current state. No equals override exists, so list lookups compare
	 * identity.
	 */
	public class Item {
        Drawable ItemDrawable;
		String ItemString;
		Integer IconeNum;
		Integer IconeState;
		Integer IconeFileNum;
		Integer AccessoryId;
		Integer IconeFamilly;

		/**
		 * Leaves every field null.
		 */
		Item() {
		}	
		
        Item(Drawable ItemDrawable, String ItemString,Integer IconeNum,Integer IconeState,Integer IconeFileNum,Integer AccessoryId, Integer IconeFamilly){
			super();
			this.ItemDrawable = ItemDrawable;
			this.ItemString = ItemString;
			this.IconeNum = IconeNum;
			this.IconeState = IconeState;
			this.IconeFileNum = IconeFileNum;
			this.AccessoryId = AccessoryId;	
			this.IconeFamilly=IconeFamilly;
		}
	}

	/**
	 * Wraps a list by reference; getList returns that same list, which the drag handlers change
	 * directly.
	 */
	public class ItemsListAdapter extends BaseAdapter 
	  {

	   private Context context;
	   private List<Item> list;
	   
	   ItemsListAdapter(Context context, List<Item> list){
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
	    // The row position serves as the id.
	    return position;
	   }

	   @Override
	   public View getView(int position, View convertView, ViewGroup parent) {

	    ViewHolder holder;

	    if(convertView==null){
	     LayoutInflater inflater = ((Activity)context).getLayoutInflater();
	     convertView = inflater.inflate(R.layout.row, null);
	     holder = new ViewHolder();
	     holder.icon = (ImageView)convertView.findViewById(R.id.rowImageView);
	     holder.text = (TextView)convertView.findViewById(R.id.rowTextView);
	     convertView.setTag(holder);
	    }else{
	     holder = (ViewHolder)convertView.getTag();
	    }
	    holder.icon.setImageDrawable(list.get(position).ItemDrawable);
	    holder.text.setText(list.get(position).ItemString);
	    
	    // A new listener is bound each time, so a reused row's drops target the item it now shows.
	    convertView.setOnDragListener(new ItemOnDragListener(list.get(position)));

	    return convertView;
	   }
	  
	  public List<Item> getList() {
	   return this.list;
	  }
	 
	 }

	/**
	 * compareTo orders by name and returns 0 when either name is null; initItems sorts with its
	 * own comparator instead.
	 */
	public class Accessoire implements Comparable<AccessoryActivity.Accessoire> {
	       String Id;
		   String Name;
	       String Symbol;
		   String State;
		   
		   String Familly;
		   

		public String getNameOn() {
			   return Name;
		   }
	       @Override
	       public int compareTo(AccessoryActivity.Accessoire accs) {
	    	   if(this.getNameOn() != null && accs.getNameOn() != null){
	    		   return this.getNameOn().compareTo(accs.getNameOn());
	    	   }
	           return 0;
	       }

	       public void setNameOn(String name) {
			   Name = name;
		   }
	}

	/**
	 * Linear search by numeric Id; an unknown id gives 0, the first entry.
	 */
	private int getPosition(int id){
		for (int i=0;i<listaccessoires.size();i++){
			if (Integer.parseInt(listaccessoires.get(i).Id)==id) {
				return i;
			}
		}
		return 0;
	}
	
	/**
	 * Gathers lines until one starts with "<END ", then passes the block including that line to
	 * decodeCommand. Lines after the last END line are dropped, and the shared receive buffer is
	 * cleared.
	 */
	public void analyseCommand(String receiveframe){
		String[] linestring=receiveframe.split("\n");
		int i;
		String traitetramefinie="";
		
		for (i=0;i<linestring.length;i++){
			if ((!linestring[i].startsWith("<END "))){
			   traitetramefinie=traitetramefinie+linestring[i]+"\n";
			}
			else {
				if ((linestring[i].startsWith("<END "))){
					traitetramefinie=traitetramefinie+linestring[i]+"\n";
					this.decodeCommand(traitetramefinie);
					traitetramefinie="";
				}
			}

		}
        NetworkTask.receiveframe="";
	}	
	

   // Turns one reply line into "<first word>&<field1>&<field2>&<field3>&<symbol>"
   private String extractInformation(String traitetramefinie){
	    String rez="";
	    String [] largs =traitetramefinie.split(" ");
	    // Text after the first space; the first word becomes the id.
	    String dummy=traitetramefinie.substring((traitetramefinie.indexOf(" ")+1));
	
	    int posbb=dummy.indexOf('[');
	    if (posbb==-1) {
	        nbfois++;
	    	return rez;
	    }
	    
	    // '[' becomes '_' before the split, so the line must yield exactly 5 parts. For 12
	    // name1["Front"] name2["Left"] name3["A"] symbol[5] the parts are name1, "Front"] name2,
	    // "Left"] name3, "A"] symbol and 5], giving "12&Front&Left&A&5".
	    String [] largshs=dummy.replace('[','_').split("_");
	    if (largshs.length!=5){
	    	return rez;
	    }
	    
	    String ss1=largshs[1];
	    // Each of the three names is the text between the first two double quotes of its part.
	    dummy=ss1.substring(ss1.indexOf("\"")+1);
	    String name1=dummy.substring(0,dummy.indexOf("\""));
	
	    ss1=largshs[2];
	    dummy=ss1.substring(ss1.indexOf("\"")+1);
	    String name2=dummy.substring(0,dummy.indexOf("\""));
	
	    ss1=largshs[3];
	    dummy=ss1.substring(ss1.indexOf("\"")+1);
	    String name3=dummy.substring(0,dummy.indexOf("\""));
	
	    ss1=largshs[4];
	    // No '[' remains, so indexOf gives -1 and the symbol is the part's text up to its first
	    // ']'.
	    dummy=ss1.substring(ss1.indexOf("[")+1);
	    String symbol=dummy.substring(0,dummy.indexOf("]"));
	    
        rez=largs[0]+"&"+name1+"&"+name2+"&"+name3+"&"+symbol;
	    return rez;
	}

	/**
	 * Acts on blocks whose last line starts with "<END 0", choosing by the first line: view
	 * replies advance the view chain, and state replies store a state and advance the state chain.
	 * A queryObjects reply rebuilds listaccessoires and starts the state chain, and an EVENT
	 * updates a left-list icon.
	 */
	private void decodeCommand(String traitetramefinie){
	   	int i;
    	Drawable icone;
    	Item itemln;
    	Integer izero=0;
    	String dummy;
    	String newstate;
    	int accid;
    	
		String [] largc;
		
 	    MainActivity.watchdog=false;
	   	
		String [] lignes;
		lignes = traitetramefinie.split("\n");
		int ln=lignes.length;
		if (lignes[(ln-1)].startsWith("<END 0")){
			   // Reply to a view request: step to the next accessory and request it in turn; the
			   // chain stops after the last one.
			   if (lignes[0].startsWith("<REPLY request("+accessoryId+",view)>")){
					if (nbaccessorytoquery<listaccessoires.size()-1) {
						nbaccessorytoquery++;
					accessoryId=listaccessoires.get(nbaccessorytoquery).Id;
					if (MainActivity.isconnected) {
						MainActivity.networktask.SendDataToNetwork("request("+accessoryId+",view)");					
					}
					}
	            }
				if (lignes[0].startsWith("<REPLY get("+accessoryId+",state)>")){
				    // The new state is the text between '[' and ']' on the reply's second line.
				    dummy=lignes[1];
				    dummy=dummy.substring(dummy.indexOf("[")+1);
                    newstate=dummy.substring(0,dummy.indexOf("]"));
                    Integer position=getPosition(Integer.parseInt(accessoryId));
                    Accessoire accs=listaccessoires.get(position);
                    // The family is looked up from the symbol.
                    accs.Familly=String.valueOf(getFamillyIcone(Integer.parseInt(accs.Symbol)));
					accs.State=newstate;
                    listaccessoires.set(position,accs);					



                    // With three accessories, replies for entries 0 and 1 request entries 1 and 2;
                    // the reply for entry 2 has position 2, not below 2, so initItems runs.
                    if (position<listaccessoires.size()-1){
    					if (nbaccessorytoquery<listaccessoires.size()-1) {
    						nbaccessorytoquery++;
    					}
    					accessoryId=listaccessoires.get(nbaccessorytoquery).Id;
                       if (MainActivity.isconnected) {
						  MainActivity.networktask.SendDataToNetwork("get("+accessoryId+",state)");					
				       } 

                    }
                    else{
                        this.initItems();                      
                    }
			
				}

				// Only symbols up to 41 are kept, since the icon tables have 42 entries; states
				// and families start at 0 until the state replies arrive.
				if (lignes[0].startsWith("<REPLY queryObjects(11,name1,name2,name3,symbol)>")){
					   listaccessoires.clear();
					   listaccid.clear();
					   listaccname1.clear();
					   listaccsymbol.clear();
					   listaccstate.clear();				
                       String rez="";
					   for (int i0=1;i0<lignes.length;i0++){
						   rez=this.extractInformation(lignes[i0]);
						   if (!rez.isEmpty()){
						       String [] largsr = rez.split("&");
						       if (Integer.parseInt(largsr[4])<=41){
				                   listaccid.add(largsr[0]);
				                   listaccname1.add(largsr[1]+" "+largsr[2]+" "+largsr[3]);
				                   listaccsymbol.add(largsr[4]);
				                   listaccstate.add("0");
				                   listaccfamilly.add("0");
						           Accessoire accs = new Accessoire();
		                           accs.Id=largsr[0];
		                           accs.Name=largsr[1]+" "+largsr[2]+" "+largsr[3];
		                           accs.Symbol=largsr[4];
		                           accs.State="0";
		                           accs.Familly="0";
		                           listaccessoires.add(accs);
						       }
						   }
		               } 
					   lastaccessorytoget =false;
                    // Resets the chain index before the first state request.
                    nbaccessorytoquery=0;
                    // With no accessory kept the empty available list is shown; otherwise this
                    // starts the state request chain.
                    if (listaccessoires.isEmpty()) this.initItems();
                    else {
                    accessoryId=listaccessoires.get(0).Id;        			       
                    if (MainActivity.isconnected){ 
					  MainActivity.networktask.SendDataToNetwork("get("+listaccessoires.get(nbaccessorytoquery).Id+",state)");
                    }
                    }
			   }
			
			   // The second line holds the accessory id and a state[n] field. Only left-list items
			   // with that id get the new state and icon; the right list is not changed.
			   if (lignes[0].startsWith("<EVENT ")){
            	    dummy=lignes[1];
            	    largc=dummy.split(" ");
                    accid= Integer.parseInt(largc[0]);

            	    if (largc[1].contains("state[")){
                        dummy=largc[1];
                        dummy=dummy.substring(dummy.indexOf("[")+1);
                        newstate=dummy.substring(0,dummy.indexOf("]"));
                        i=0;
						while (i<items1.size()){				        
					        // The Integer field is unboxed, so this compares the id values.
					        if (items1.get(i).AccessoryId==accid){
					    	    icone = getResources().getDrawable(getId("a10"));
					    	    itemln = new Item(icone,"",izero,izero,izero,izero,izero);
					    	    itemln=items1.get(i);
                    		    itemln.IconeState=Integer.parseInt(newstate);
						        // Icon rebuilt as base plus new state, as in initItems.
						        String ficico= "a"+String.valueOf(getNumFileIcone(itemln.IconeNum)+itemln.IconeState);
						        icone = getResources().getDrawable(getId(ficico));
						        itemln.ItemDrawable=icone;
		    		  		    items1.set(i,itemln);
			        			myItemsListAdapter1.list=items1;
								myItemsListAdapter1.notifyDataSetChanged();
	   	    				}
					        i++;
				    	}
                    }
				   }
		     }
					
	   if(lignes[0].startsWith("<EVENT 1>") || lignes[0].startsWith("<REPLY get(1,status)>")){
		    if (lignes[1].contains("[GO]")){
                				    	
		    }
		    if (lignes[1].contains("[STOP]")){
		    	
		    }
	     }				
		}

}
