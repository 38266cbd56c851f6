/*
 * Lets the user pick a stored route from a spinner, shows that route's accessories as a list that
 * can be reordered by drag and drop, and sends them to the network one command at a time. Route
 * names and each route's entries come from SQLiteDatabaseHandler; selecting a name rebuilds
 * items1, which both the list adapter and the drag listeners change in place. The execute button
 * starts a 650 ms Timer whose task sends a set command for the item at positionlist and then
 * waits, with oktosend1 false, until decodeCommand sees the matching reply, paints that row and
 * advances. Received text reaches analyseCommand, which cuts it into END-terminated blocks for
 * decodeCommand; every block clears MainActivity.watchdog, while a tick counter retries the shared
 * NetworkTask socket when no reply comes in time. onCreate and onActivityResult register this
 * screen as NetworkTask's parent, and leaving the screen cancels the timer.
 */
package com.dalvito.rtdrive;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class RouteExecuteActivity extends Activity implements AdapterView.OnItemSelectedListener{

    /**
     * Each openDB call replaces this with a new handler, so it is only meant to be used between
     * openDB and the closeDB that follows it.
     */
    SQLiteDatabaseHandler db;
    Boolean debug = false;
    /**
     * Index in items1 of the next accessory to send; the execute button resets it to 0 and only a
     * matching reply in decodeCommand advances it, so reaching items1.size() ends the run.
     */
    int positionlist = 0;
    /**
     * Ticks without a reply before a reconnect is tried; with the 650 ms period, 2 ticks is about
     * 1.3 seconds.
     */
    private int nbtimewd1 = 2;
    /**
     * Ticks counted since the last send; reset on each send and on any tick after a reply has
     * cleared the watchdog, and capped at nbtimewd1.
     */
    private int timewd1 = 0;
    /**
     * Send gate shared by the timer thread and decodeCommand: false while a command waits for its
     * reply, true once the reply arrives or the execute button restarts the run.
     */
    private boolean oktosend1 = true;
    final Handler handler = new Handler();
    /**
     * Text of the accessory id last sent, matched against the reply prefix so that only the answer
     * to this command advances the run.
     */
    String accessoryId = "";

    private Spinner sp1;
    /**
     * Set by updateListSpinner1 when no route is stored; onCreate then shows a placeholder entry
     * and a message.
     */
    private Boolean emptydatabase = true;
    private ArrayAdapter<String> adp1;

    /**
     * Holds two kinds of query results in turn: every route in updateListSpinner1 and the entries
     * of one route in onItemSelected.
     */
    List<Accessory> accessories = new LinkedList<Accessory>();
    private List<String> mylistacc = new ArrayList<String>();
    private String[] listaccessories;

    private Button btExecuteRoute;
    private Button btEcosRoute;
    /**
     * Non-null while a run is scheduled; only startTimer and stopTimertask assign it, and the
     * execute button checks it so that a second timer is not created.
     */
    Timer timerAcc;
    TimerTask timerTaskAcc;
    private float lastX;

    /**
     * Button view saved when a run starts and passed on to stopTimertask.
     */
    View executeview;

    ListView listView1;
    ItemsListAdapter myItemsListAdapter1;
    /**
     * Adapter of the pane's list, looked up again on each drop on the pane.
     */
    ItemsListAdapter destAdapter;
    /**
     * Backing list of myItemsListAdapter1; the same object is cleared and refilled on route
     * selection, reordered by drag and drop, and read by the timer thread.
     */
    List<Item> items1;

    LinearLayoutListView area1;
    /**
     * Colour a row gets back when a drag leaves it, is dropped on it or ends.
     */
    int resumeColor;

    /**
     * Resolves a drawable name in this package to its resource id; getIdentifier yields 0 when no
     * resource has that name.
     */
    private int getId(String resourcename) {
        return Integer.valueOf(getResources().getIdentifier(resourcename, "drawable", getPackageName()));
    }
    /**
     * Parallel tables indexed by icon number 0 to 41: the first gives the base file number of the
     * icon, and the other two give a state value and a family value for the same index.
     */
    int [] numficicone =     { 140,150,160,170,180,10,20,30,40,70,80,90,100,110,250,270,280,260,310,190,200,370,410,380,420,390,400,290,300,60,50,120,130,210,220,230,240,320,340,350,360,330};
    int [] stateicone =      { 2,   2,  3,  2,  4, 2, 2,3, 2, 2, 2, 3, 4,  2,  2,  2,  2,  2,  2,  2,  2,  2,  4,  2,  3,  3,  3,  2,  2,  2,  3,  2,  3,  2,  4,  4,  2,  2,  2,  3,  4,  2};
    int [] famillyicone =    { 0,   0,  0,  0,  0,1, 1,1, 2, 1, 1, 1, 1, 1,  2,  2,  2,  2,  2,  0,  0,  1,  1,  1,  1,  1,  1,  2,  2,  1,  1,  1,  1,  0,  0,  0,  2,  1,  1,  1,  1,  1};

    /**
     * Base number that decodeCommand adds the state to when it names a drawable: icon 5 gives 10,
     * so state 2 names a12. An index outside 0 to 41 throws.
     */
    private int getNumFileIcone(int numicone){
        return numficicone[numicone];
    }
    /**
     * Looks the icon up directly, so any index outside 0 to 41 throws.
     */
    private int getStateIcone(int numicone){
        return stateicone[numicone];
    }
    /**
     * Numbers above 41 fall back to index 0 rather than overrunning the table, so 50 returns
     * famillyicone[0], which is 0; negative numbers are not caught.
     */
    private int getFamillyIcone(int numicone){
        int myicone = 0;
        if (numicone > 41) {
            myicone = 0;
        }else{
            myicone = numicone;
        }
        return famillyicone[myicone];
    }

    /**
     * Local state carried by a drag from the long-pressed row to whichever listener gets the drop:
     * the row view leads back to the source adapter, plus the item to move and the list it came
     * from.
     */
    class PassObject{
        View view;
        Item item;
        List<Item> srcList;
        PassObject(View v, Item i, List<Item> l){
            view = v;
            item = i;
            srcList = l;
        }
    }
    /**
     * A long press starts a drag with empty clip data, because everything the drop needs travels
     * in the PassObject local state; returning true marks the long click as consumed.
     */
    AdapterView.OnItemLongClickListener myOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            Item item = (Item)parent.getItemAtPosition(position);
            List<Item> srcList = ((ItemsListAdapter)parent.getAdapter()).getList();

            ClipData data = ClipData.newPlainText("", "");
            View.DragShadowBuilder dragshadowbuilder = new View.DragShadowBuilder(view);
            PassObject obj = new PassObject(view, item, srcList);

            view.startDrag(data,
                    dragshadowbuilder,
                    obj,
                    0);
            return true;
        }
    };
    /**
     * Drop handler for the pane around the list: an item dropped on the pane rather than on a row
     * is taken out of its source list and appended to the end of the pane's list, and the list
     * then scrolls to that last row.
     */
    View.OnDragListener myOnDragListener = new View.OnDragListener(){

        @Override
        public boolean onDrag(View v, DragEvent event) {
            final LinearLayoutListView area1;

            area1 = RouteExecuteActivity.this.area1;
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:

                    break;
                case DragEvent.ACTION_DRAG_ENTERED:

                    break;
                case DragEvent.ACTION_DRAG_EXITED:

                    break;
                case DragEvent.ACTION_DROP:
                    PassObject obj = (PassObject)event.getLocalState();
                    View view = obj.view;
                    Item item = obj.item;
                    List<Item> srcList = obj.srcList;

                    //Cast to ListView for retrieve the source Adapter
                    //and cast back to LinearLayout
                    ListView oldParent = (ListView)(view.getParent());
                    ItemsListAdapter srcAdapter = (ItemsListAdapter)(oldParent.getAdapter());

                    LinearLayoutListView newParent = (LinearLayoutListView)v;
                    destAdapter = (ItemsListAdapter)(newParent.listView.getAdapter());

                    List<Item> destList = destAdapter.getList();

                    // The item is added only after a successful remove, so it cannot be duplicated
                    // when it is no longer in the source list.
                    boolean ok = removeItemToList(srcList, item);
                    if(ok){
                        addItemToList(destList, item);
                    }

                    // Both adapters are told to redraw, which also covers the case where source
                    // and destination are the same list.
                    srcAdapter.notifyDataSetChanged();
                    destAdapter.notifyDataSetChanged();

                    newParent.listView.smoothScrollToPosition(destAdapter.getCount() - 1);
                    break;
                case DragEvent.ACTION_DRAG_ENDED:

                    break;
                default:
                    break;
            }
            return true;
        }
    };

    AdapterView.OnItemClickListener listOnItemClickListener =
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> l, View v, int position, long id) {

                }};

    //add or remove functions
    private boolean removeItemToList(List<Item> list, Item item){
        // List.remove(Object) matches with equals, which Item does not override, so this removes
        // by identity and returns false when the item is absent; callers insert only on true.
        return list.remove(item);
    }

    /**
     * Appends at the end of the list, used for drops on the pane.
     */
    private boolean addItemToList(List<Item> list, Item item){

        return list.add(item);
    }

    /**
     * Attached to each row view. It holds the item that row currently shows, so a drop on the row
     * inserts at that item's position.
     */
    class ItemOnDragListener implements View.OnDragListener{

        Item me;

        ItemOnDragListener(Item me){
            this.me = me;
        }
        @Override
        public boolean onDrag(View v, DragEvent event) {
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    break;
                case DragEvent.ACTION_DRAG_ENTERED:
                    // A translucent dark tint marks the row the dragged item is over.
                    v.setBackgroundColor(0x30000000);
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    v.setBackgroundColor(resumeColor);
                    break;
                case DragEvent.ACTION_DROP:
                    //drop on ListItem data == me
                    PassObject obj = (PassObject)event.getLocalState();
                    View view = obj.view;
                    Item item = obj.item;
                    List<Item> srcList = obj.srcList;

                    ListView oldParent = (ListView)(view.getParent());
                    ItemsListAdapter srcAdapter = (ItemsListAdapter)(oldParent.getAdapter());

                    ListView newParent = (ListView)(v.getParent());
                    ItemsListAdapter destAdapter = (ItemsListAdapter)(newParent.getAdapter());
                    List<Item> destList = destAdapter.getList();

                    // Both indexes are taken before the removal. In one list, moving index 1 onto
                    // the row at 3 removes first and then inserts at 3, so A B C D E becomes A C D
                    // B E; moving index 3 onto row 1 gives A D B C E.
                    int srcItemPosition = srcList.indexOf(item);
                    int destItemPosition = destList.indexOf(me);

                    // Dropping a row on itself leaves the list as it is.
                    if(srcList==destList && (srcItemPosition==destItemPosition)){
                        //don't move
                    }else{

                        boolean ok = removeItemToList(srcList, item);
                        if(ok){
                            // After a removal from the same list, the target index is at most the
                            // new size, so add never goes past the end.
                            destList.add(destItemPosition, item);
                        }
                        srcAdapter.notifyDataSetChanged();
                        destAdapter.notifyDataSetChanged();
                    }

                    // Restore the colour at once instead of leaving the tint until the end event.
                    v.setBackgroundColor(resumeColor);
                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                    // Each row that took part in the drag gets the end event, so any tint still
                    // showing is removed here.
                    v.setBackgroundColor(resumeColor);
                    break;
                default:
                    break;
            }
            return true;
        }
    }

    /**
     * Keeps a row's image and text views in the row's tag so that recycled rows skip findViewById.
     */
    static class ViewHolder{
        ImageView icon;
        TextView text;
    }

    /**
     * One accessory step of a route: its icon drawable and label, plus the icon number, state,
     * file number, accessory id and family read from the database; IconeState is the value the set
     * command sends.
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
        Item(Drawable drawable, String string, Integer iconenum, Integer iconestate, Integer iconefilenum, Integer accessoryid, Integer iconefamilly){
            ItemDrawable = drawable;
            ItemString = string;
            IconeNum = iconenum;
            IconeState = iconestate;
            IconeFileNum = iconefilenum;
            AccessoryId = accessoryid;
            IconeFamilly = iconefamilly;
        };
    }
    /**
     * Adapter over a list owned by the caller: it keeps the reference, not a copy, so changes made
     * to items1 appear after notifyDataSetChanged.
     */
    public class ItemsListAdapter extends BaseAdapter{

        private Context context;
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
        public long getItemId(int position) {
            // Positions serve as ids, so an item's id changes whenever it moves.
            return position;
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Builds the row and its holder only when there is no recycled view to reuse.
            if (convertView == null) {
                LayoutInflater inflater =
                        ((Activity)context).getLayoutInflater();
                convertView = inflater.inflate(R.layout.row, null);

                viewHolder = new ViewHolder();
                viewHolder.icon = (ImageView)convertView.findViewById(R.id.rowImageView);
                viewHolder.text = (TextView)convertView.findViewById(R.id.rowTextView);

                convertView.setTag(viewHolder);
            }else{
                viewHolder = (ViewHolder)convertView.getTag();
            }

            viewHolder.icon.setImageDrawable(list.get(position).ItemDrawable);
            viewHolder.text.setText(list.get(position).ItemString);

            // The listener is replaced on every bind because a recycled row may now show a
            // different item, and the drop must target the item on display.
            convertView.setOnDragListener(new ItemOnDragListener(list.get(position)));

            return convertView;
        }

        public List<Item> getList(){
            return list;
        }
    }
    // Calling for spinner listener
    public void addListenerOnSpinnerItemSelection() {
        // Must run before updateListSpinner1, which sets the adapter on the sp1 assigned here.
        sp1 = (Spinner) findViewById(R.id.cbexecuteroutename);
        sp1.setOnItemSelectedListener(this);
    }
    /**
     * Loading a route: the visible rows lose the blue progress colour, the route's entries are
     * read from the database, and items1 is rebuilt in the order returned, each item with a
     * drawable named from its file number plus its state.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        switch (parent.getId()){
            case R.id.cbexecuteroutename:

                // getChildCount counts only rows that currently have a view, so only on-screen
                // rows are repainted.
                if (items1.size() > 0){
                    // Reset the background colour of the current list
                    for (int ii3 = 0; ii3 < listView1.getChildCount(); ii3++) {
                        if (listView1.getChildCount() >=1) {
                            listView1.getChildAt(ii3).setBackgroundColor(Color.WHITE);
                        }
                    }
                }

                sp1.setSelection(position);
                String routename = (String) sp1.getSelectedItem();
                openDB();
                // The result replaces accessories, so the route list loaded by updateListSpinner1
                // is no longer held here.
                accessories = db.findRoute(routename);
                closeDB();
                items1.clear();
                for (int ii2 = 0; ii2 < accessories.size(); ii2++) {
                    Integer itemfilenum = accessories.get(ii2).getIconeFileNum();
                    Integer itemstate = accessories.get(ii2).getIconeState();
                    // For example, file number 140 with state 2 names a142; getIdentifier gives 0
                    // for a name that does not exist, and getDrawable throws NotFoundException for
                    // that id.
                    String drawablename = "a" + Integer.valueOf(itemfilenum+itemstate).toString();
                    int resid = getResources().getIdentifier(drawablename,"drawable",getPackageName());
                    Drawable mydrawable = getResources().getDrawable(resid);
                    String myStringAcc = accessories.get(ii2).getItemString();
                    Integer myIconeNum = accessories.get(ii2).getIconeNum();
                    Integer myIconeFileNum = accessories.get(ii2).getIconeFileNum();
                    Integer myAccessoryId= accessories.get(ii2).getAccessoryId();
                    Integer myIconeFamilly = accessories.get(ii2).getIconeFamilly();

                    Item item1 = new Item(mydrawable, myStringAcc,myIconeNum, itemstate,myIconeFileNum,myAccessoryId,myIconeFamilly);
                    items1.add(item1);
                }
                // items1 is already the adapter's list, so the assignment keeps the same object
                // and the notify redraws it.
                myItemsListAdapter1.list= items1;
                myItemsListAdapter1.notifyDataSetChanged();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }


    /**
     * Handles both buttons of the screen by view id.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View buttonView) {
            switch(buttonView.getId()){
                case R.id.btecosroute:
                    Intent mecosaccessorieIntent = new Intent(RouteExecuteActivity.this, EcosRouteActivity.class);
                    // Request code 1; onActivityResult does not check the code or the result data.
                    startActivityForResult(mecosaccessorieIntent, 1);
                    break;
                case R.id.btexecuteroute:
                    executeview = buttonView;
                    // An empty route shows a message instead of starting a run.
                    if (items1.isEmpty()){
                        ShowMessage(getResources().getString(R.string.label2_activity_route_execute),"INFORMATION");
                    }else{

                        if (items1.size() > 0){
                            // Reset the background colour of the current list
                            for (int ii3 = 0; ii3 < listView1.getChildCount(); ii3++) {
                                if (listView1.getChildCount() >=1) {
                                    listView1.getChildAt(ii3).setBackgroundColor(Color.WHITE);
                                }
                            }
                        }
                        // Resetting the gate and index here also restarts a run whose timer is
                        // still scheduled, because a new timer is only made when none exists.
                        oktosend1 = true;
                        positionlist = 0;
                        if (timerAcc == null){
                            startTimer();
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Builds the task that runs on the Timer's own thread every tick: it first advances the reply
     * watchdog, then, if the last command was answered and the link is up, it sends the next item
     * or ends the run.
     */
    public void initializeTimerTask() {
        timerTaskAcc = new TimerTask() {
            public void run() {
                // Trace with nbtimewd1 = 2: a send resets the count to 0, the next tick makes it
                // 1, and if no reply has cleared the watchdog by the tick after, it reaches 2 and
                // a reconnect is tried on that tick and every later one until a reply arrives.
                timewd1 += 1;
                if (timewd1 >= nbtimewd1) {
                    // The cap keeps the counter from growing while the link stays silent.
                    timewd1 = nbtimewd1;
                    // No reply in time: try to reconnect
                    if (MainActivity.watchdog) {
                        MainActivity.isconnected = false;
                        try {
                            // A failed connect is only printed; isconnected is then taken from the
                            // socket's own state.
                            NetworkTask.nsocket.connect(NetworkTask.sockaddr, MainActivity.timeoutconnection);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (NetworkTask.nsocket.isConnected()) {
                            MainActivity.isconnected = true;
                        }
                    }
                }
                if (oktosend1 && MainActivity.isconnected) {
                    // The gate closes before sending, so later ticks wait for decodeCommand to
                    // reopen it; the watchdog is armed and its count restarts for this command.
                    oktosend1 = false;
                    timewd1 = 0;
                    MainActivity.watchdog = true;
                    Item myaccdata = new Item();
                    // Once positionlist passes the last item the run ends: the timer is cancelled
                    // from inside its own task, and the toast goes through showToast because this
                    // is not the UI thread.
                    if (positionlist < items1.size()) {
                        myaccdata = items1.get(positionlist);
                        accessoryId = String.valueOf(myaccdata.AccessoryId);
                        // Example: accessory id 12 with state 1 sends set(12,state[1]), and
                        // decodeCommand then waits for a reply line that starts with <REPLY
                        // set(12,state[.
                        MainActivity.networktask.SendDataToNetwork("set(" + String.valueOf(myaccdata.AccessoryId) + ",state[" + String.valueOf(myaccdata.IconeState) + "])");
                    } else {
                        // Stop the timer
                        stopTimertask(executeview);
                        // Inform user routes is finished
                        showToast(getResources().getString(R.string.label4_activity_route_execute));
                    }
                }
                // A reply has cleared the watchdog, so the count is reset and the next command
                // gets the full wait.
                if (MainActivity.watchdog == false) {
                    timewd1 = 0;
                }
            }
        };
    }
    /**
     * A cancelled Timer cannot be scheduled again, so each start makes a new Timer and task; the
     * first tick runs at once and later ones follow at 650 ms fixed-delay intervals.
     */
    public void startTimer() {
        //set a new Timer
        timerAcc = new Timer();

        //initialize the TimerTask's job
        initializeTimerTask();

        //schedule the timer, 650ms
        timerAcc.schedule(timerTaskAcc, 0, 650);
    }
    /**
     * Cancelling and clearing timerAcc lets the execute button start a fresh timer later; with no
     * timer set the call does nothing.
     */
    public void stopTimertask(View v) {
        //stop the timer, if it's not already null
        if (timerAcc != null) {
            timerAcc.cancel();
            timerAcc = null;
        }
    }

    /**
     * Builds a new handler on each call; callers pair it with closeDB around a single query.
     */
    protected void openDB() {
        db = new SQLiteDatabaseHandler(this);
    }
    protected void closeDB() {
        db.close();
    }

    /**
     * Fills the spinner with every route name from findAllRoutes, sorted in String order (so
     * uppercase letters sort before lowercase ones), and records in emptydatabase whether any
     * route was found.
     */
    public void updateListSpinner1(){
        openDB();
        accessories.clear();
        mylistacc.clear();
        accessories = db.findAllRoutes();
        if (accessories.size() <= 0) {
            emptydatabase = true;
        }else{
            emptydatabase = false;
        }
        closeDB();
        for (int ij=0; ij <accessories.size(); ij++){
            String mynomrou = accessories.get(ij).getRouteName();
            mylistacc.add(mynomrou);
        }
        Collections.sort(mylistacc);

        listaccessories = mylistacc.toArray(new String[mylistacc.size()]);
        // The closed spinner shows the selection centred in white, while the drop-down rows use
        // spinner_center_item.
        adp1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, listaccessories){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView tv = (TextView) v;
                tv.setGravity(Gravity.CENTER);
                tv.setTextColor(Color.parseColor("#FFFFFF"));
                return v;
            }};
        adp1.setDropDownViewResource(R.layout.spinner_center_item);
        sp1.setAdapter(adp1);

    }

    /**
     * Sets up the screen in the order the listeners need: sp1 before its adapter, and listView1,
     * area1, items1 and the list adapter before any route selection, because onItemSelected fills
     * items1 and repaints listView1.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_execute);
        // Names the current screen in MainActivity's static field and registers this activity as
        // NetworkTask's parent.
        MainActivity.activityName = "EXECUTEROUTE";
        NetworkTask.mParentActivity = this;
        addListenerOnSpinnerItemSelection();

        //get ListView reference --> ListView1
        listView1 = (ListView)findViewById(R.id.listview1);
        area1 = (LinearLayoutListView)findViewById(R.id.pane1);
        area1.setOnDragListener(myOnDragListener);
        // The pane needs the list so that its drop handler can reach the list's adapter through
        // newParent.listView.
        area1.setListView(listView1);
        //content of ListView1
        items1 = new ArrayList<Item>();
        //adapter for contect items1
        myItemsListAdapter1 = new ItemsListAdapter(this, items1);
        //assign adapter to ListView1
        listView1.setAdapter(myItemsListAdapter1);

        btExecuteRoute=(Button)findViewById(R.id.btexecuteroute);
        btExecuteRoute.setOnClickListener(onClickListener);
        btEcosRoute = (Button)findViewById(R.id.btecosroute);
        btEcosRoute.setOnClickListener(onClickListener);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        getActionBar().setTitle(R.string.title_activity_route_execute);
        updateListSpinner1();

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        getActionBar().setTitle(R.string.title_activity_route_execute);

        // With no stored route, the spinner gets a single placeholder entry instead; selecting it
        // passes that text to findRoute as if it were a route name.
        if (emptydatabase) {
            this.mylistacc.add(getResources().getString(R.string.label3_activity_route_execute));
            adp1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mylistacc) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    TextView tv = (TextView) v;
                    tv.setGravity(Gravity.CENTER);
                    tv.setTextColor(Color.parseColor("#FFFFFF"));
                    return v;
                }
            };
            adp1.setDropDownViewResource(R.layout.spinner_center_item);
            sp1.setAdapter(adp1);
            ShowMessage(getResources().getString(R.string.label3_activity_route_execute).toString(), "INFORMATION");
        }
        // Keeps the display on while this screen is shown, so a long run is not interrupted by the
        // screen timing out.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the station routes: the frames come to this screen again.
        MainActivity.activityName = "EXECUTEROUTE";
        NetworkTask.mParentActivity = this;
    }
    /**
     * The category is matched with contains, so a string that names several categories opens one
     * dialog for each of them.
     */
    private void ShowMessage(String message, String cat) {
        MessageBox messagebox = new MessageBox();
        if (cat.contains("INFORMATION")) {
            messagebox.showDialog(this, message, "INFORMATION");
        }
        if (cat.contains("ERROR")) {
            messagebox.showDialog(this, message, "ERROR");
        }
        if (cat.contains("WARNING")) {
            messagebox.showDialog(this, message, "WARNING");
        }
    }
    /**
     * Same matching as ShowMessage, but INFORMATION and ERROR use showDialogWait while WARNING
     * uses showDialog.
     */
    private void ShowMessageWaitForClose(String message, String cat) {
        MessageBox messagebox = new MessageBox();
        if (cat.contains("INFORMATION")) {
            messagebox.showDialogWait(this, message, "INFORMATION");
        }
        if (cat.contains("ERROR")) {
            messagebox.showDialogWait(this, message, "ERROR");
        }
        if (cat.contains("WARNING")) {
            messagebox.showDialog(this, message, "WARNING");
        }
    }

    /**
     * Cuts received text into blocks that each end with a line starting <END and passes each
     * block, that line included, to decodeCommand; a REPLY line followed by an END line forms one
     * block. Lines after the last END line are lost when the receive buffer is cleared.
     */
    public void analyseCommand(String data) {
        String command = "";
        // Data is splited by \n for EOL

        String[] parts = data.split("\n");
        for (int iii = 0; iii < parts.length; iii++) {
            if (parts[iii].startsWith("<END ") == false) {
                command += parts[iii] +"\n";
            } else {
                // Manage command pattern
                if (parts[iii].startsWith("<END ") == true) {
                    command += parts[iii] +"\n";
                    decodeCommand(command);
                    command = "";
                }
            }
        }
        // Clear buffer receive frame
        NetworkTask.receiveframe = "";
    }

    /**
     * Returns the first word and four attribute values joined by &, or an empty string unless the
     * text after the first space splits into exactly five parts at the [ marks. Trace: X
     * a["p"]b["q"]c["r"]d[s] becomes a, "p"]b, "q"]c, "r"]d and s]; the quoted parts give p, q and
     * r and the last gives s, so the result is X&p&q&r&s. An underscore inside a value changes the
     * count and yields an empty result.
     */
    private String extractInformation(String command) {
        String myreturned1 = "";
        String myreturned = "";

        String[] parts = command.split(" ");
        myreturned1 = parts[0] + "&";
        String params = command.substring(command.indexOf(" ") + 1);
        params = params.replace('[', '_');
        parts = params.split("_");
        if (parts.length == 5) {
            String atrib = parts[1];
            atrib = atrib.substring(atrib.indexOf("\"") + 1);
            atrib = atrib.substring(0, atrib.indexOf("\""));
            myreturned1 += atrib + "&";
            atrib = parts[2];
            atrib = atrib.substring(atrib.indexOf("\"") + 1);
            atrib = atrib.substring(0, atrib.indexOf("\""));
            myreturned1 += atrib + "&";
            atrib = parts[3];
            atrib = atrib.substring(atrib.indexOf("\"") + 1);
            atrib = atrib.substring(0, atrib.indexOf("\""));
            myreturned1 += atrib + "&";
            atrib = parts[4];
            atrib = atrib.substring(atrib.indexOf("[") + 1);
            atrib = atrib.substring(0, atrib.indexOf("]"));
            myreturned1 += atrib;
            myreturned = myreturned1;
        }
        return myreturned;
    }

    /**
     * Handles one END-terminated block. Any block clears MainActivity.watchdog, so the timer task
     * stops counting toward a reconnect; only blocks whose last line starts with <END 0 are
     * checked for a reply or an event.
     */
    private void decodeCommand(String frame) {
        String[] parts;

        MainActivity.watchdog = false;
        parts = frame.split("\n");
        if (parts[(parts.length -1)].startsWith("<END 0") == true) {
            // The prefix includes the comma, so with accessoryId 1 a reply to set(12,... does not
            // match.
            if (parts[0].startsWith("<REPLY set("+accessoryId+",state[") == true) {
                // Only the rows on screen have a view to paint.
                View row = listView1.getChildAt(positionlist - listView1.getFirstVisiblePosition());
                if (row != null) row.setBackgroundColor(getResources().getColor(R.color.mcpa_blue));
                // The index stops at items1.size(), which the timer task reads as the end of the
                // run; reopening the gate lets the next tick send the following item.
                if (positionlist < items1.size()) {positionlist += 1; }
                oktosend1 = true;
            }
            // An event's second line is read as an id followed by a field such as state[3]. Each
            // item with that accessory id takes the new state and an icon named from the base
            // table plus the state; icon number 5 with state 3 gives a13.
            if (parts[0].startsWith("<EVENT ")) {
                String eventline = parts[1];
                String[] eventfields = eventline.split(" ");
                int myid = Integer.parseInt(eventfields[0]);
                if (eventfields[1].contains("state[")) {
                    String myval = eventfields[1];
                    myval = myval.substring(myval.indexOf("[") + 1);
                    myval = myval.substring(0, myval.indexOf("]"));
                    // Search and update Item of the listview
                    for (int kk = 0; kk < items1.size(); kk++) {
                        if (items1.get(kk).AccessoryId == myid) {
                            Drawable mydrawable = getResources().getDrawable(getId("a10"));
                            Item item1 = new Item(mydrawable, "",0,0,0,0,0);
                            Item mynewitem = new Item();
                            // The item is changed in place, since mynewitem is the very object
                            // held in items1.
                            mynewitem = items1.get(kk);
                            mynewitem.IconeState = Integer.parseInt(myval);
                            String iconename = "a" + String.valueOf(getNumFileIcone(mynewitem.IconeNum)+ mynewitem.IconeState);
                            mynewitem.ItemDrawable = getResources().getDrawable(getId(iconename));
                            items1.set(kk, mynewitem);
                            myItemsListAdapter1.list= items1;
                            myItemsListAdapter1.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
        // ESTOP Raised
        if (parts[0].startsWith("<EVENT 1>") == true || parts[0].startsWith("<REPLY get(1,status)>") == true) {
            if (parts[1].contains("[GO]") == true) {
            }
            if (parts[1].contains("[STOP]") == true) {
            }
        }

        //<EVENT 1> <estop status[STOP]>
        //<EVENT 1> <estop status[GO]>

      }
    /**
     * Posts the toast to the UI thread, because the timer task calls this from its own thread.
     */
    public void showToast(final String toast) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (toast.contains(getResources().getString(R.string.message_connected)) == true) {
                }
                if (toast.contains(getResources().getString(R.string.message_notavalaible)) == true) {
                }
                if (toast.contains(getResources().getString(R.string.message_notconnected)) == true) {
                }
                Toast.makeText(RouteExecuteActivity.this, toast, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Stop sending the route before leaving
        if (timerAcc != null) {
            stopTimertask(executeview);
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // However the screen is left, the run stops with it.
        stopTimertask(executeview);
        super.onDestroy();
    }



}
