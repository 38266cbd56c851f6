/*
 * Lets the user pick a saved route from a spinner, see that route's items as icon rows, and delete
 * the route. updateListSpinner1 fills the spinner with sorted route names from
 * SQLiteDatabaseHandler, and a spinner selection calls updateListSpinner to rebuild items1 and
 * refresh myItemsListAdapter1. Tapping a row cycles its icon state, and long-pressing starts a
 * drag that the pane or another row handles by moving the Item between the backing lists. The
 * delete button removes the selected route, then reloads the spinner and either shows the first
 * remaining route or closes the activity.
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
import android.view.Gravity;
import android.view.LayoutInflater;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class RouteDeleteActivity extends Activity implements AdapterView.OnItemSelectedListener  {
	/**
	 * Written by updateListSpinner1 and read by the delete button to choose between reloading the
	 * first route and finishing.
	 */
	private Boolean emptydatabase=true;
	SQLiteDatabaseHandler db;
	private Spinner sp1 ;
	private ArrayAdapter<String> adp1; 
	private String[] listaccessories;
    private List<String> mylistacc= new ArrayList<String>();
	/**
	 * Replaced, not refilled, by findAllRoutes in updateListSpinner1 and by findRoute in
	 * updateListSpinner, so its contents depend on which of the two ran last.
	 */
	List<Accessory> accessories = new LinkedList<Accessory>(); // for database data
    /**
     * Background written back to a row when a drag leaves it, ends or drops on it.
     */
    int resumeColor;
    private float lastX;
	/**
	 * Pane that accepts drops and appends them to the end of the list it wraps.
	 */
	LinearLayoutListView  area1;		// Area drop
	ListView listView1; 	// Area drag
    List<Item> items1;
	ItemsListAdapter myItemsListAdapter1;
	ItemsListAdapter destAdapter;
    private Button btDeleteRoute;
//--------------------------------------------------------------------------------------------------
	
	// Data number for icone files
	int numficicone[] = new int[] 
			{ 140,150,160,170,180,
			  10, 20, 30, 40,
			  70, 80, 90, 100, 110,
			  250,270,280,260,
			  310,190, 200,
			  370, 410,380, 420,
			  390, 400, 
			  290,300, 
			  60, 50, 
			  120, 130,
			  210, 220, 230, 240, 
			  320, 340, 350, 360,  
			  330};
	
	// Data number of icone states
	int stateicone[] = new int[] 
			{ 2,2,3,2,4,
			  2,2,3,2,2,
			  2,3,4,2,2,
		      2,2,2,2,
		      2,2,
		      2,4,2,3,
		      3,3, 
		      2,2,
		      2,3,
		      2,3,
		      2,4,4,2,
		      2,2,3,4, 
		      2};
	/**
	 * All three tables are indexed by an item's IconeNum. The base drawable number comes from
	 * numficicone and the number of states from stateicone. For index 0, the base is 140 with 2
	 * states, so its drawables are a140 and a141.
	 */
	int famillyicone[] = new int[] 
			{ 0,0,0,0,0,
			  1,1,1,2,1,
			  1,1,1,1,2,
			  2,2,2,2,0,
			  0,1,1,1,
			  1,1,1,
			  2,2,1,1,
			  1,1,0,0,
			  0,2,1,1,
			  1,1,1 };  
	
	protected void openDB(){
		db = new SQLiteDatabaseHandler(this);  // Abrir banco de dados
	}
	
	protected void closeDB(){
		db.close();
	}
	
	/**
	 * Looks up a drawable by name in this package; getIdentifier returns 0 when no resource has
	 * that name.
	 */
	private int getId(String ResourceName){
		return Integer.valueOf(getResources().getIdentifier(ResourceName,"drawable",getPackageName()));
	}
	
	private int getNumFileIcone(int seqnum){
      return numficicone[seqnum];
	}
	
	private int getStateIcone(int seqnum){
	      return stateicone[seqnum];
    }
	private int getFamillyIcone(int seqnum){
		// Indexes above 41 fall back to entry 0.
		if (seqnum > 41) seqnum = 0;
	      return famillyicone[seqnum];
	}
	

    /**
     * Both helpers return the List result, so callers can add only when the removal actually
     * happened.
     */
    private boolean addItemToList(List<Item> list, Item item) {
        return list.add(item);
    }
    private boolean removeItemToList(List<Item> list, Item item) {
        return list.remove(item);
    }
    
	/**
	 * Travels as the drag's local state, so the drop handlers learn the dragged row view, its Item
	 * and the list it came from.
	 */
	class PassObject{
	    View view;
	    Item item;
	    List<Item> srcList;
	    
	    PassObject(View v, Item i, List<Item> sL){
	     view = v;
	     item = i;
	     srcList = sL;
	    }
	}
	
	// Starts dragging the long-pressed item
	AdapterView.OnItemLongClickListener myOnItemLongClickListener
	= new AdapterView.OnItemLongClickListener(){

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			 // The list is taken from the adapter rather than from items1, so the drop side
			 // removes from whichever list owns the row.
			 Item item = (Item)parent.getItemAtPosition(position);
		        List<Item> list = ((ItemsListAdapter)parent.getAdapter()).getList();
		        PassObject passobj = new PassObject(view, item, list);
		        
		        // The clip data is empty because the drop handlers read only the PassObject local
		        // state.
		        view.startDrag(
		         ClipData.newPlainText("", ""),
		           new View.DragShadowBuilder(view),
		           passobj,
		           0
		        );

			return true;
		}
		
	};
	
	// Area for drop, listen drag event for TransPanes
	View.OnDragListener myOnDragListener 
	= new View.OnDragListener(){

		// Attached only to area1, so targetView is always the pane. It returns true for every
		// event so the pane keeps getting drag events through to the drop.
		@Override
		public boolean onDrag(View targetView, DragEvent event) {
			View view = null;
			LinearLayoutListView trans = area1;
			 if(event.getAction() == DragEvent.ACTION_DROP){
			        
			        PassObject passobj = (PassObject)event.getLocalState();
			        view = passobj.view;
			        Item item = passobj.item;
			        List<Item> srcList = passobj.srcList;
			        // The dragged view's parent ListView supplies the source adapter to refresh.
			        ListView oldParent = (ListView)view.getParent();
			        ItemsListAdapter srcAdapter = (ItemsListAdapter)oldParent.getAdapter();

			        LinearLayoutListView newParent = (LinearLayoutListView)targetView;
			        
			        destAdapter = (ItemsListAdapter)newParent.listView.getAdapter();
			        List<Item> destList = destAdapter.getList();
			        
			        //remove from source List
			        if(removeItemToList(srcList, item)){
			            //add to destination List
			            addItemToList(destList, item);
			        }
			        
			        srcAdapter.notifyDataSetChanged();
			        destAdapter.notifyDataSetChanged();
			        // Scrolls so the appended item, now last, is visible.
			        newParent.listView.smoothScrollToPosition(destAdapter.getCount()-1); // last item
			    }
			    return true;
			}
	};
	
	// Item selected action from items of list
	AdapterView.OnItemClickListener listOnItemClickListener
	= new AdapterView.OnItemClickListener(){
    
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
		
		// Only rows of listview1 cycle state. For example, IconeNum 2 has 3 states, so IconeState
		// goes 0, 1, 2, 0 and the drawable goes a160, a161, a162, a160.
		if(parent.getId() == R.id.listview1){
					int state_ic = ((Item)parent.getItemAtPosition(position)).IconeState;
					int ic_num = ((Item)parent.getItemAtPosition(position)).IconeNum;
					if(state_ic < getStateIcone(ic_num) - 1){
						state_ic++;
					}else{
						state_ic=0;
					}
					((Item)parent.getItemAtPosition(position)).IconeState = state_ic;
					// The file number is recomputed from the table instead of using the stored
					// IconeFileNum.
					int ic_num_plus_state = getNumFileIcone(ic_num) + state_ic;
			    	String drawableName="a";
					drawableName = drawableName + String.valueOf(ic_num_plus_state);
					Drawable drawableIcon = getResources().getDrawable(getId(drawableName));	    	
					((Item)parent.getItemAtPosition(position)).ItemDrawable = drawableIcon;
				    myItemsListAdapter1.notifyDataSetChanged();
		}
		
		}
     };   
	
    // Block for accessory item drag & transpane drop 
    public class Item{
        /**
         * IconeFileNum plus IconeState gives the number in the drawable name "a<number>".
         */
        Drawable ItemDrawable;
        String ItemString;
        Integer IconeNum;
        Integer IconeState;
        Integer IconeFileNum;
        Integer IconeFamilly;
        Integer AccessoryId;
        
        Item(){}
        Item(Drawable drawable, String itemstring, Integer iconenum, Integer iconestate, Integer iconefilenum, Integer accessoryid, Integer iconefamilly){
        	ItemDrawable = drawable;
        	ItemString = itemstring;
        	IconeNum = iconenum;
        	IconeState = iconestate;
        	IconeFileNum = iconefilenum;
        	AccessoryId = accessoryid;
        	IconeFamilly = iconefamilly;
        }
        
    }
    
    // Block for accessory item drag & transpane drop 
    class ItemOnDragListener implements View.OnDragListener{
    /**
     * The Item shown by the row this listener is attached to; a drop here inserts the dragged item
     * at that Item's position.
     */
    Item me;
    
    ItemOnDragListener(Item item1){
       me = item1;
    }
    
    @Override
    public boolean onDrag(View targetView, DragEvent event) {
  switch (event.getAction()) {
   case DragEvent.ACTION_DRAG_STARTED:
   
    break;
   case DragEvent.ACTION_DRAG_ENTERED:
    // Tints the hovered row while a drag is over it.
    targetView.setBackgroundColor(0x30000000);
    break;
   case DragEvent.ACTION_DRAG_EXITED:
    targetView.setBackgroundColor(resumeColor);
    break;
   case DragEvent.ACTION_DRAG_ENDED:
    targetView.setBackgroundColor(resumeColor);
    break;
   case DragEvent.ACTION_DROP:
       
        // Dropped, reassign View to ViewGroup
        PassObject passobj = (PassObject)event.getLocalState();
        View view = passobj.view;
        Item item = passobj.item;
        List<Item> srcList = passobj.srcList;
        ListView oldParent = (ListView)view.getParent();
        ItemsListAdapter srcAdapter = (ItemsListAdapter)oldParent.getAdapter();

        ListView newParent = (ListView)targetView.getParent();
        ItemsListAdapter destAdapter = (ItemsListAdapter)newParent.getAdapter();
        List<Item> destList = destAdapter.getList();
        
        int idxSrc = srcList.indexOf(item);
        // Both indexes are taken before the removal. For list [A,B,C], dropping C on A gives
        // idxDest 0, so the list becomes [C,A,B]. Dropping A on C gives idxDest 2; after removal
        // the list is [B,C], and inserting at 2 yields [B,C,A].
        int idxDest = destList.indexOf(me);
        
        // Nothing to update when dropped onto itself
        if(srcList != destList || idxSrc != idxDest){
        	//remove from source List
        	if(removeItemToList(srcList, item)){
        		//add to destination List
        		destList.add(idxDest, item);
        	}
        	srcAdapter.notifyDataSetChanged();
        	destAdapter.notifyDataSetChanged();
        }
        targetView.setBackgroundColor(resumeColor);
        break;
   default:
    break;
  }
  return true;
    }
    }
     
//--------------------------------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// sp1 must be set before updateListSpinner1 calls setAdapter on it. The route's items are
		// loaded later, when the spinner reports a selection through onItemSelected.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_route_delete);
        addListenerOnSpinnerItemSelection();
        
        listView1 = (ListView)findViewById(R.id.listview1); // our items list
        
        area1 = (LinearLayoutListView)findViewById(R.id.pane1); // our Frame Transpane (drag locking)         
    	area1.setOnDragListener(myOnDragListener);
    	area1.setListView(listView1);
        
        // items1 is the one list shared by the adapter, the drag handlers and the loaders.
        items1 = new ArrayList<Item>();
        myItemsListAdapter1 = new ItemsListAdapter(this, items1);
        listView1.setAdapter(myItemsListAdapter1);
        listView1.setOnItemClickListener(listOnItemClickListener);
        listView1.setOnItemLongClickListener(myOnItemLongClickListener);
        
        btDeleteRoute = (Button)findViewById(R.id.btdeleteroute);
        btDeleteRoute.setOnClickListener(onClickListener);    

        // Set for fixed portrait, change of position does not project records. 
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	getActionBar().setTitle(R.string.title_activity_route_delete);
        updateListSpinner1();
        
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			//-----------------------------------------------
			case R.id.btdeleteroute: { // Button delete route
				// An empty list means no route is shown, so only an information message appears
				// and nothing is deleted.
				if (items1.isEmpty()){
					ShowMessage(getResources().getString(R.string.label2_activity_route_delete),"INFORMATION");
				}else {
				openDB();
				// The route to delete is whatever name the spinner currently shows.
				String oldname =  (String) sp1.getSelectedItem();
				db.deleteRoute(oldname);
				closeDB();
				// The spinner is reloaded first so emptydatabase reflects the state after the
				// deletion.
				updateListSpinner1();
				if (emptydatabase == false) updateListSpinner(0);
				else {
					  // No routes remain, so the list is emptied and the activity closes. The
					  // confirmation below is still requested.
					  items1.clear();
					  myItemsListAdapter1.list = items1;
					  myItemsListAdapter1.notifyDataSetChanged();
					  finish();
				      }
				ShowMessage(getResources().getString(R.string.label3_activity_route_delete),"INFORMATION");
				}
				break;
		  		}
		//-----------------------------end of switch-----------------------------------------------
			}	
	}
	};
	
    private void ShowMessage(String message, String type) {
  	  // From MessageBox class
  	MessageBox show_message = new MessageBox();
  	// The type is matched by substring, and each check is independent, so a type holding several
  	// keywords shows several dialogs.
  	if (type.contains("INFORMATION")){ 
     		show_message.showDialog(this, message,"INFORMATION");
  		}
  	if (type.contains("ERROR")){
      		show_message.showDialog(this, message,"ERROR");
  		}
  	if (type.contains("WARNING")){
      		show_message.showDialog(this, message,"WARNING");
  		}
  }
    
	 public void addListenerOnSpinnerItemSelection() {
			// Get selected spinner item
			  sp1 = (Spinner) findViewById(R.id.cbdeleteroutename);
			  sp1.setOnItemSelectedListener(this);
		}
	/**
	 * Opens the database, reads all routes, records whether any exist, and closes it before
	 * building the spinner list.
	 */
	public void updateListSpinner1(){
		// ---- Spinner data update ---------
		openDB();
		accessories.clear();
		mylistacc.clear();
		accessories = db.findAllRoutes();
		if (accessories.size()>0) emptydatabase=false;
		else emptydatabase=true;
		closeDB();
		// Get data from the database
		for (int i = 0; i < accessories.size(); i++) {
			mylistacc.add(accessories.get(i).getRouteName());
		}
		// Sort alphabetically ------
		Collections.sort(mylistacc);
		listaccessories = mylistacc.toArray(new String[mylistacc.size()]);
		adp1 = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, listaccessories) {
			// Each closed-spinner view gets centered white text. The dropdown rows use
			// spinner_center_item instead.
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);

				((TextView) v).setGravity(Gravity.CENTER_HORIZONTAL
						| Gravity.CENTER_VERTICAL);
				((TextView) v).setTextColor(Color.parseColor("#FFFFFF"));

				return v;
			}
		};
		adp1.setDropDownViewResource(R.layout.spinner_center_item);
		sp1.setAdapter(adp1);
	}
   
	// listener accessory to database data
	public void updateListSpinner(int position){
		// Called with 0 after a deletion to show the first route in sorted order.
		sp1.setSelection(position);
		// ---- Spinner selection read ---
		String selaccname;
		selaccname = (String) sp1.getSelectedItem();
		// --------Get data from database
		openDB();
		accessories = db.findRoute(selaccname);
		closeDB();
		   // Frees the adapter list Panes1 for update the database. 
		items1.clear();
		for (int i = 0; i < accessories.size(); i++) {
		Integer iconeFileNum = accessories.get(i).getIconeFileNum();
		Integer iconeState = accessories.get(i).getIconeState();
		String drawableName="a";
		// Built from the stored file number plus the stored state; for example, 160 and 2 give
		// "a162".
		drawableName = drawableName + Integer.valueOf(iconeFileNum+iconeState).toString();
		int resID =  getResources().getIdentifier(drawableName , "drawable", getPackageName());
		Drawable drawableIcon = getResources().getDrawable(resID); 
		String ItemString = accessories.get(i).getItemString();
		Integer iconeNum = accessories.get(i).getIconeNum();
		iconeFileNum = accessories.get(i).getIconeFileNum();
		Integer accessoryId = accessories.get(i).getAccessoryId();
		Integer iconeFamilly = accessories.get(i).getIconeFamilly();
		Item itm1;
	    itm1 = new Item(drawableIcon,ItemString,iconeNum,iconeState,iconeFileNum,accessoryId, iconeFamilly);
	    items1.add(itm1); // source data in itms list
		}
		myItemsListAdapter1.list=items1;
		myItemsListAdapter1.notifyDataSetChanged();
				
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		// Filters by view id because this activity is the selection listener.
		if(parent.getId() == R.id.cbdeleteroutename){
		    updateListSpinner(pos);
		}

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
    
    /**
     * Caches a row's child views so recycled rows skip findViewById.
     */
    static class ViewHolder{
        ImageView icon;
        TextView text;
    }
    
    public class ItemsListAdapter extends BaseAdapter{

        private Context context;
        /**
         * Assigned directly by the activity in updateListSpinner and in the delete handler;
         * getList hands out this same list to the drag handlers.
         */
        private List<Item> list;
        
        ItemsListAdapter(Context c, List<Item> l){
         context = c;
         list = l;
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
         // The position doubles as the id, so ids follow the current list order.
         return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
         ViewHolder holder = null;
         
         if(convertView == null){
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
         
         // A fresh listener on every bind keeps a recycled row pointing at the Item it now shows.
         convertView.setOnDragListener(new ItemOnDragListener(list.get(position)));
         return convertView;
        }
        
        public List<Item> getList(){
        return list;
        }  
     
    }


}
