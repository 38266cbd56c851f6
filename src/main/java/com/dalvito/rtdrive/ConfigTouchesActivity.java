/*
 * Lets the user assign, for a chosen locomotive, one function number to each of eight touch slots,
 * each shown as an icon and an "F<n>" label. Selecting a spinner entry sends get(id, funcicon) or
 * get(id, funcdesc) through MainActivity.networktask. Replies given to analyseCommand are cut into
 * END-terminated frames, and decodeCommand rebuilds the icon, type and active-function lists, then
 * requests funcexists; that reply triggers loadFromDatabase to paint the slots from the saved
 * mapping. Tapping a slot opens ConfigPreferredActivity, and its result updates that slot before
 * saveToDatabase stores all eight. selectedloco, selectedlocoid, btnumber and the three lists
 * carry state between these steps.
 */
package com.dalvito.rtdrive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * The activity is its own spinner listener, so onItemSelected is where every locomotive change
 * starts the chain of network requests.
 */
public class ConfigTouchesActivity extends Activity implements AdapterView.OnItemSelectedListener {
    List<Locomotive> locomotives = new LinkedList<Locomotive>();
    private Spinner sploconame;
    private String nameofloco;
    private Context context;
    private TextView tv;
    /**
     * Spinner entries, expected as "name (number)". The number is the text between the first "("
     * and the next ")". The name is the text up to one character before "(", so "Shunter (3)"
     * gives "Shunter" and 3.
     */
    private ArrayList<String> splistlocos = new ArrayList<String>();
    /**
     * Each entry is split on ";". Field 0 is compared with the spinner's bracketed number, field 1
     * is the id used in requests and as the internal number, and field 2 is compared with the
     * name. For "3;17;Shunter", spinner text "Shunter (3)" selects id "17".
     */
    private ArrayList<String> splistlocosesunumber = new ArrayList<String>();

    /**
     * Icon number last decoded for function 0 to 31, written by decodeFunctionDesc.
     */
    private int tab0, tab1, tab2, tab3, tab4, tab5, tab6, tab7, tab8, tab9, tab10, tab11, tab12, tab13, tab14, tab15, tab16, tab17;
    private int tab18, tab19, tab20, tab21, tab22, tab23, tab24, tab25, tab26, tab27, tab28, tab29, tab30, tab31;

    /**
     * Type last decoded for function 0 to 31: 0 for a standard function, 1 when the description
     * carries "moment".
     */
    private int functionType0, functionType1, functionType2, functionType3, functionType4, functionType5, functionType6, functionType7, functionType8, functionType9, functionType10, functionType11, functionType12, functionType13, functionType14, functionType15, functionType16, functionType17, functionType18;
    private int functionType19, functionType20, functionType21, functionType22, functionType23, functionType24, functionType25, functionType26, functionType27, functionType28, functionType29, functionType30, functionType31;

    /**
     * The eight slot buttons. All of them share onClickListener, which works out the slot from the
     * view id.
     */
    private Button bt0, bt1, bt2, bt3, bt4, bt5, bt6, bt7;

    /**
     * Bracketed number of the current spinner text. It is the key passed to
     * SQLiteDatabaseHandler.showOneFonction and stored as the record's address.
     */
    private int loconumber;
    /**
     * selectedloco holds the spinner text (first taken from the "LocoSelected" extra).
     * selectedlocoid is field 1 of the matching splistlocosesunumber entry, or "NULL" when nothing
     * matched. decodeCommand only accepts replies whose first line names this id.
     */
    private String selectedloco, selectedlocoid;
    /**
     * Icon numbers in the order the funcdesc/funcicon reply lists them. loadFromDatabase and
     * saveToDatabase index it by function number, so index and function number agree only when the
     * reply lists functions 0, 1, 2 and so on in order.
     */
    private ArrayList<Integer> listiconefonction = new ArrayList<Integer>();
    /**
     * Function types parallel to listiconefonction, same indexing.
     */
    private ArrayList<Integer> listtypefonction = new ArrayList<Integer>();
    /**
     * Function numbers taken from funcexists lines. It is cleared only when a funcdesc/funcicon
     * reply arrives, so the following funcexists reply adds to a fresh set.
     */
    private ArrayList<Integer> listfonctionactive = new ArrayList<Integer>();
    /**
     * Slot index 0 to 7 of the last tapped button. onActivityResult reads it to know which slot
     * the returned function belongs to.
     */
    int btnumber = 0;
    /**
     * Count of description lines decoded since the last funcdesc/funcicon reply reset it,
     * including function numbers above 31.
     */
    int numberoffunctions = 0;
    /**
     * Starts with the count from the launching Intent and is overwritten on every slot tap.
     */
    int numberfucntions = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_touches);
        // The screen is locked to portrait whatever the device rotation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        getResources().getColor(R.color.mcpa_green);

        // Each of the eight buttons gets the same listener. The slot index is resolved later from
        // the clicked view's id.
        bt0 = (Button) findViewById(R.id.bt0);
        bt0.setOnClickListener(onClickListener);
        bt1 = (Button) findViewById(R.id.bt1);
        bt1.setOnClickListener(onClickListener);
        bt2 = (Button) findViewById(R.id.bt2);
        bt2.setOnClickListener(onClickListener);
        bt3 = (Button) findViewById(R.id.bt3);
        bt3.setOnClickListener(onClickListener);
        bt4 = (Button) findViewById(R.id.bt4);
        bt4.setOnClickListener(onClickListener);
        bt5 = (Button) findViewById(R.id.bt5);
        bt5.setOnClickListener(onClickListener);
        bt6 = (Button) findViewById(R.id.bt6);
        bt6.setOnClickListener(onClickListener);
        bt7 = (Button) findViewById(R.id.bt7);
        bt7.setOnClickListener(onClickListener);

        sploconame = (Spinner) findViewById(R.id.spmodlocomotive22);
        // Selecting an entry sends the network request for that locomotive's functions, see
        // onItemSelected.
        sploconame.setOnItemSelectedListener(this);

        // Application context, used to open SQLiteDatabaseHandler in both loadFromDatabase and
        // saveToDatabase.
        context = getApplicationContext();

        Intent intent = this.getIntent();
        // The icon and type lists start as the caller's copies. They are replaced wholesale once a
        // funcdesc or funcicon reply is decoded.
        splistlocos = intent.getStringArrayListExtra("ListLocos");
        splistlocosesunumber = intent.getStringArrayListExtra("ListLocosesunumber");
        listiconefonction = intent.getIntegerArrayListExtra("ListFuncIcones");
        listtypefonction = intent.getIntegerArrayListExtra("ListFuncTypes");
        // Defaults to 0 when the caller passed no count.
        numberfucntions = intent.getIntExtra("numberoffunctions", 0);
        selectedloco = intent.getStringExtra("LocoSelected");

        // Sorted case-insensitively in place before the adapter wraps the list, so spinner
        // positions follow the sorted order. "beta (2)" comes after "Alpha (5)" even though
        // lowercase sorts after uppercase in plain ordering.
        Collections.sort(splistlocos, String.CASE_INSENSITIVE_ORDER);

        // The closed spinner shows its text centred, white and at size 30. Dropdown rows use
        // spinner_center_item instead.
        ArrayAdapter<String> spadapterlocomotives = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, splistlocos) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                ((TextView) v).setGravity(Gravity.CENTER);
                ((TextView) v).setTextColor(Color.parseColor("#FFFFFF"));
                ((TextView) v).setTextSize(30);
                return v;
            }
        };
        spadapterlocomotives.setDropDownViewResource(R.layout.spinner_center_item);
        sploconame.setAdapter(spadapterlocomotives);

        if (selectedloco != null) {
            // getPosition looks the caller's text up in the sorted list, so it must match an entry
            // exactly, brackets included.
            int spinnerPosition = spadapterlocomotives.getPosition(selectedloco);
            sploconame.setSelection(spinnerPosition);
        }
        // Relies on selectedloco holding "name (number)" text from the Intent, because
        // loadFromDatabase parses it straight away.
        loadFromDatabase();
        // Marks this screen as current in MainActivity's shared state and gives the shared network
        // task a reference to this activity.
        MainActivity.activityName = "CONFIG";
        MainActivity.networktask.mParentActivity = this;
    }

    /**
     * Resolves the tapped slot, then opens ConfigPreferredActivity with the current lists, the
     * slot index, the locomotive name and the function count. Request code 1 is what
     * onActivityResult checks for.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            int btnumberint = 0;

            switch (v.getId()) {

                case R.id.bt0:
                    btnumberint = 0;
                    btnumber = btnumberint;
                    break;
                case R.id.bt1:
                    btnumberint = 1;
                    btnumber = btnumberint;
                    break;
                case R.id.bt2:
                    btnumberint = 2;
                    btnumber = btnumberint;
                    break;
                case R.id.bt3:
                    btnumberint = 3;
                    btnumber = btnumberint;
                    break;
                case R.id.bt4:
                    btnumberint = 4;
                    btnumber = btnumberint;
                    break;

                case R.id.bt5:
                    btnumberint = 5;
                    btnumber = btnumberint;
                    break;

                case R.id.bt6:
                    btnumberint = 6;
                    btnumber = btnumberint;
                    break;

                case R.id.bt7:
                    btnumberint = 7;
                    btnumber = btnumberint;
                    break;

                // An unknown view id leaves btnumber at the previous tap's slot.
                default:
                    break;
            }

            Intent intent = new Intent(ConfigTouchesActivity.this, ConfigPreferredActivity.class);
            intent.putExtra("ListFuncIcones", listiconefonction);
            intent.putExtra("ListFuncTypes", listtypefonction);
            intent.putExtra("listfonctionactive", listfonctionactive);
            intent.putExtra("ButtonName", btnumber);
            // nameofloco is set in onItemSelected, so it holds the spinner text only after a
            // selection has been reported.
            intent.putExtra("LocoName", nameofloco);
            // The count sent is numberoffunctions, which decodeCommand counts anew from each
            // description reply. It overwrites the count received from the launching Intent.
            numberfucntions = numberoffunctions;
            intent.putExtra("numberoffunctions", numberfucntions);
            startActivityForResult(intent, 1);
        }
    };

    /**
     * Finds key + "[" and returns the text between the first "[" and the first "]" after it, so "x
     * funcexists[1,4]" gives "1,4". It returns "" when the key is absent or starts at index 0,
     * because the test is i > 0. A missing "]" makes substring throw.
     */
    String extractValue(String key, String lastFrameReceived) {
        String extractedvalue = "";
        int fromIndex = 0;
        int i;

        i = lastFrameReceived.indexOf(key + "[");

        if (i > 0) {
            fromIndex = i;
            String rest = lastFrameReceived.substring(fromIndex, lastFrameReceived.length());
            fromIndex = rest.indexOf("[") + 1;
            int toIndex = rest.indexOf(']');
            extractedvalue = rest.substring(fromIndex, toIndex);
        }
        return extractedvalue;
    }

    /**
     * Collects lines until one starts with "<END ". That line is added and the whole frame goes to
     * decodeCommand, so one input can hold several frames. Lines after the last END line are not
     * decoded.
     */
    public void analyseCommand(String command) {
        String[] frameArray = command.split("\n");
        int i;
        String frameToProcess = "";
        for (i = 0; i < frameArray.length; i++) {

            if (!frameArray[i].startsWith("<END ")) {
                frameToProcess += frameArray[i] + "\n";
            } else {
                if (frameArray[i].startsWith("<END ")) {
                    frameToProcess += frameArray[i] + "\n";
                    decodeCommand(frameToProcess);
                    frameToProcess = "";
                }
            }
        }
        // Empties the shared receive buffer once every complete frame in command has been decoded.
        MainActivity.networktask.receiveframe = "";
    }

    /**
     * Acts only on frames whose last line starts with "<END 0"; frames with other END codes are
     * dropped. The first line selects the branch and must name the current selectedlocoid, so late
     * replies for a previous locomotive are ignored.
     */
    private void decodeCommand(String res) {

        // Cleared for every complete frame, including ones no branch acts on.
        MainActivity.watchdog = false;

        String[] frameArray = res.split("\n");

        if (frameArray[frameArray.length - 1].startsWith("<END 0")) {

            // funcexists reply: each body line, between the REPLY and END lines, adds one active
            // function number. loadFromDatabase then repaints the slots with the icon list just
            // rebuilt.
            if (frameArray[0].startsWith("<REPLY get(" + selectedlocoid + ", funcexists)")) {
                for (int i = 1; i < (frameArray.length - 1); i++) {
                    decodeFunctionActive(frameArray[i]);
                }
                loadFromDatabase();
            }

            if (frameArray[0].startsWith("<REPLY get(" + selectedlocoid + ", funcdesc)")) {
                // New list objects replace the old ones, so any reference taken earlier to the old
                // lists keeps its contents.
                listiconefonction = new ArrayList<Integer>();
                listiconefonction.clear();
                listtypefonction = new ArrayList<Integer>();
                listtypefonction.clear();
                listfonctionactive.clear();
                numberoffunctions = 0;

                // Body lines containing "funcdesc" are parsed as descriptions. Every other body
                // line must carry "funcexists[a,b]", because decodeFunctionActive reads a second
                // comma field and throws without one.
                for (int i = 1; i < (frameArray.length - 1); i++) {
                    if (frameArray[i].contains("funcdesc")) {
                        decodeFunctionDesc(frameArray[i]);
                    } else {
                        decodeFunctionActive(frameArray[i]);
                    }
                }
                // Only after the description lists are rebuilt is the active set requested. Its
                // reply, handled by the first branch, triggers the repaint.
                MainActivity.networktask.SendDataToNetwork("get(" + selectedlocoid + ", funcexists)");
            }
            // Same handling as funcdesc, but for replies that carry "funcicon" lines.
            // onItemSelected picks which of the two requests to send.
            if (frameArray[0].startsWith("<REPLY get(" + selectedlocoid + ", funcicon)")) {
                listiconefonction = new ArrayList<Integer>();
                listiconefonction.clear();
                listtypefonction = new ArrayList<Integer>();
                listtypefonction.clear();
                listfonctionactive.clear();
                numberoffunctions = 0;

                for (int i = 1; i < (frameArray.length - 1); i++) {
                    if (frameArray[i].contains("funcicon")) {
                        decodeFunctionDesc(frameArray[i]);
                    } else {
                        decodeFunctionActive(frameArray[i]);
                    }
                }
                MainActivity.networktask.SendDataToNetwork("get(" + selectedlocoid + ", funcexists)");
            }
        }
    }

    /**
     * The bracket text is split on commas. Field 0 is the function number, parsed as-is so it must
     * have no spaces. Field 1 is the icon number with all whitespace removed. With exactly three
     * fields, any field containing "moment" makes the type 1. "funcdesc[3, 12, moment]" gives
     * function 3, icon 12, type 1. "[3, 12]" gives type 0.
     */
    private void decodeFunctionDesc(String res) {
        String variables[];
        int iconenumber, functionnumber, functiontype;

        variables = extractValue1(res).split(",");
        String iconenumbertemp = variables[1].replaceAll("\\s", "");
        functionnumber = Integer.parseInt(variables[0]);
        iconenumber = Integer.parseInt(iconenumbertemp);
        functiontype = 0; //Standard function
        // Counted before the range check, so numbers above 31 still raise the count.
        numberoffunctions++;

        if (variables.length == 3) {
            functiontype = 0;
            for (int i = 0; i <= variables.length - 1; i++) {
                if (variables[i].contains("moment")) {
                    functiontype = 1; //Moment function
                }
            }
        }
        // Only function numbers 0 to 31 reach the lists. Entries are appended in reply order, so
        // list positions follow the order of lines, not the function numbers themselves.
        switch (functionnumber) {
            case 0:
                functionType0 = functiontype;
                tab0 = iconenumber;
                listiconefonction.add(iconenumber);
                listtypefonction.add(functionType0);
                break;
            case 1:
                functionType1 = functiontype;
                tab1 = iconenumber;
                listiconefonction.add(iconenumber);
                listtypefonction.add(functionType1);
                break;
            case 2:
                functionType2 = functiontype;
                tab2 = iconenumber;
                listiconefonction.add(iconenumber);
                listtypefonction.add(functionType2);
                break;
            case 3:
                functionType3 = functiontype;
                tab3 = iconenumber;
                listiconefonction.add(iconenumber);
                listtypefonction.add(functionType3);
                break;
            case 4:
                functionType4 = functiontype;
                tab4 = iconenumber;
                listiconefonction.add(iconenumber);
                listtypefonction.add(functionType4);
                break;
            case 5:
                functionType5 = functiontype;
                tab5 = iconenumber;
                listiconefonction.add(iconenumber);
                listtypefonction.add(functionType5);
                break;
            case 6:
                functionType6 = functiontype;
                tab6 = iconenumber;
                listiconefonction.add(iconenumber);
                listtypefonction.add(functionType6);
                break;
            case 7:
                functionType7 = functiontype;
                tab7 = iconenumber;
                listiconefonction.add(iconenumber);
                listtypefonction.add(functionType7);
                break;
            case 8:
                functionType8 = functiontype;
                tab8 = iconenumber;
                listiconefonction.add(iconenumber);
                listtypefonction.add(functionType8);
                break;
            case 9:
                functionType9 = functiontype;
                tab9 = iconenumber;
                listiconefonction.add(iconenumber);
                listtypefonction.add(functionType9);
                break;
            case 10:
                functionType10 = functiontype;
                tab10 = iconenumber;
                listiconefonction.add(iconenumber);
                listtypefonction.add(functionType10);
                break;
            case 11:
                functionType11 = functiontype;
                tab11 = iconenumber;
                listiconefonction.add(iconenumber);
                listtypefonction.add(functionType11);
                break;
            case 12:
                functionType12 = functiontype;
                tab12 = iconenumber;
                listiconefonction.add(iconenumber);
                listtypefonction.add(functionType12);
                break;
            case 13:
                functionType13 = functiontype;
                tab13 = iconenumber;
                listiconefonction.add(iconenumber);
                listtypefonction.add(functionType13);
                break;
            case 14:
                functionType14 = functiontype;
                tab14 = iconenumber;
                listiconefonction.add(iconenumber);
                listtypefonction.add(functionType14);
                break;
            case 15:
                functionType15 = functiontype;
                tab15 = iconenumber;
                listiconefonction.add(iconenumber);
                listtypefonction.add(functionType15);
                break;
            case 16:
                functionType16 = functiontype;
                tab16 = iconenumber;
                listiconefonction.add(iconenumber);
                listtypefonction.add(functionType16);
                break;
            case 17:
                functionType17 = functiontype;
                tab17 = iconenumber;
                listiconefonction.add(iconenumber);
                listtypefonction.add(functionType17);
                break;
            case 18:
                functionType18 = functiontype;
                tab18 = iconenumber;
                listiconefonction.add(iconenumber);
                listtypefonction.add(functionType18);
                break;
            case 19:
                functionType19 = functiontype;
                tab19 = iconenumber;
                listiconefonction.add(iconenumber);
                listtypefonction.add(functionType19);
                break;
            case 20:
                functionType20 = functiontype;
                tab20 = iconenumber;
                listiconefonction.add(iconenumber);
                listtypefonction.add(functionType20);
                break;
            case 21:
                functionType21 = functiontype;
                tab21 = iconenumber;
                listiconefonction.add(iconenumber);
                listtypefonction.add(functionType21);
                break;
            case 22:
                functionType22 = functiontype;
                tab22 = iconenumber;
                listiconefonction.add(iconenumber);
                listtypefonction.add(functionType22);
                break;
            case 23:
                functionType23 = functiontype;
                tab23 = iconenumber;
                listiconefonction.add(iconenumber);
                listtypefonction.add(functionType23);
                break;
            case 24:
                functionType24 = functiontype;
                tab24 = iconenumber;
                listiconefonction.add(iconenumber);
                listtypefonction.add(functionType24);
                break;
            case 25:
                functionType25 = functiontype;
                tab25 = iconenumber;
                listiconefonction.add(iconenumber);
                listtypefonction.add(functionType25);
                break;
            case 26:
                functionType26 = functiontype;
                tab26 = iconenumber;
                listiconefonction.add(iconenumber);
                listtypefonction.add(functionType26);
                break;
            case 27:
                functionType27 = functiontype;
                tab27 = iconenumber;
                listiconefonction.add(iconenumber);
                listtypefonction.add(functionType27);
                break;
            case 28:
                functionType28 = functiontype;
                tab28 = iconenumber;
                listiconefonction.add(iconenumber);
                listtypefonction.add(functionType28);
                break;
            case 29:
                functionType29 = functiontype;
                tab29 = iconenumber;
                listiconefonction.add(iconenumber);
                listtypefonction.add(functionType29);
                break;
            case 30:
                functionType30 = functiontype;
                tab30 = iconenumber;
                listiconefonction.add(iconenumber);
                listtypefonction.add(functionType30);
                break;
            case 31:
                functionType31 = functiontype;
                tab31 = iconenumber;
                listiconefonction.add(iconenumber);
                listtypefonction.add(functionType31);
                break;

            default:
                break;

        }
        return;
    }

    /**
     * Only the second comma field is used. "funcexists[1,4]" adds 4, and a space before 4 would
     * make parseInt throw.
     */
    private void decodeFunctionActive(String res) {
        String variables[];
        int functionnumber;

        variables = extractValue("funcexists", res).split(",");

        functionnumber = Integer.parseInt(variables[1]);
        listfonctionactive.add(functionnumber);

        return;
    }

    /**
     * Like the keyed extractValue, but takes the first "[" anywhere in the line. "funcdesc[3, 12]"
     * gives "3, 12". It returns "" when "[" is absent or at index 0.
     */
    String extractValue1(String lastFrameReceived) {

        String extractedvalue = "";

        int fromIndex = 0;
        int i;

        i = lastFrameReceived.indexOf("[");

        if (i > 0) {
            fromIndex = i;
            String rest = lastFrameReceived.substring(fromIndex, lastFrameReceived.length());
            fromIndex = rest.indexOf("[") + 1;
            int toIndex = rest.indexOf(']');
            extractedvalue = rest.substring(fromIndex, toIndex);
        }
        return extractedvalue;
    }

    /**
     * Repeats the spinner lookup and listener registration that onCreate already does.
     */
    public void addListenerOnSpinnerItemSelection() {

        sploconame = (Spinner) findViewById(R.id.spmodlocomotive22);
        sploconame.setOnItemSelectedListener(this);
    }

    /**
     * Returns the text between the first "(" and the next ")", so "Shunter (3)" gives "3". It
     * returns "" when "(" is absent or at index 0; parseInt then throws on that empty string.
     */
    String extractValue(String lastFrameReceived) {

        String extractedvalue = "";

        int fromIndex = 0;
        int i;

        i = lastFrameReceived.indexOf("(");

        if (i > 0) {
            fromIndex = i;
            String rest = lastFrameReceived.substring(fromIndex, lastFrameReceived.length());
            fromIndex = rest.indexOf("(") + 1;
            int toIndex = rest.indexOf(')');
            extractedvalue = rest.substring(fromIndex, toIndex);
        }
        return extractedvalue;
    }

    /**
     * Looks up the saved record by bracketed number. Address -1 paints the default mapping F0 to
     * F7. Address 0 retries by name through splistlocosesunumber, and if that record's address is
     * -2 the defaults are painted. Any other record paints its saved function numbers. Every path
     * needs listiconefonction to hold at least eight entries, and more entries than each saved
     * function number.
     */
    private void loadFromDatabase() {

        loconumber = Integer.parseInt(extractValue(selectedloco));
        // Stops one character before "(" to drop the separating space. At least one character must
        // precede "(" or substring throws.
        String loconame = selectedloco.substring(0, selectedloco.indexOf("(") - 1);

        SQLiteDatabaseHandler databaseHandler = new SQLiteDatabaseHandler(context);
        Fonction fonc = new Fonction();
        fonc = databaseHandler.showOneFonction(loconumber);
        databaseHandler.close();

        if (fonc.getAddress() != -1) {
            if (fonc.getAddress() == 0) {
                for (int i = 0; i < splistlocosesunumber.size(); i++) {
                    String locofields[] = splistlocosesunumber.get(i).split(";");
                    // The first entry whose field 2 equals the name wins. Its field 1 keys the
                    // internal record.
                    if (locofields[2].equals(loconame)) {
                        fonc = databaseHandler.showOneInternalFonction(Integer.parseInt(locofields[1]));
                        break;
                    }
                }
            }
            if (fonc.getAddress() != -2) {

                tv = (TextView) findViewById(R.id.textView0A);
                // The label "F<n>" written here is the text saveToDatabase later parses back into
                // a function number.
                changeImage(listiconefonction.get(fonc.getNumfunc0()), 0);
                tv.setText("F" + String.valueOf(fonc.getNumfunc0()));

                changeImage(listiconefonction.get(fonc.getNumfunc1()), 1);
                tv = (TextView) findViewById(R.id.textView1A);
                tv.setText("F" + String.valueOf(fonc.getNumfunc1()));

                changeImage(listiconefonction.get(fonc.getNumfunc2()), 2);
                tv = (TextView) findViewById(R.id.textView2A);
                tv.setText("F" + String.valueOf(fonc.getNumfunc2()));

                changeImage(listiconefonction.get(fonc.getNumfunc3()), 3);
                tv = (TextView) findViewById(R.id.textView3A);
                tv.setText("F" + String.valueOf(fonc.getNumfunc3()));

                changeImage(listiconefonction.get(fonc.getNumfunc4()), 4);
                tv = (TextView) findViewById(R.id.textView4A);
                tv.setText("F" + String.valueOf(fonc.getNumfunc4()));

                changeImage(listiconefonction.get(fonc.getNumfunc5()), 5);
                tv = (TextView) findViewById(R.id.textView5A);
                tv.setText("F" + String.valueOf(fonc.getNumfunc5()));

                changeImage(listiconefonction.get(fonc.getNumfunc6()), 6);
                tv = (TextView) findViewById(R.id.textView6A);
                tv.setText("F" + String.valueOf(fonc.getNumfunc6()));

                changeImage(listiconefonction.get(fonc.getNumfunc7()), 7);
                tv = (TextView) findViewById(R.id.textView7A);
                tv.setText("F" + String.valueOf(fonc.getNumfunc7()));
            } else {
                // Default mapping: slot k shows function k and its icon, for k from 0 to 7.
                tv = (TextView) findViewById(R.id.textView0A);
                changeImage(listiconefonction.get(0), 0);
                tv.setText("F" + String.valueOf(0));

                tv = (TextView) findViewById(R.id.textView1A);
                changeImage(listiconefonction.get(1), 1);
                tv.setText("F" + String.valueOf(1));

                tv = (TextView) findViewById(R.id.textView2A);
                changeImage(listiconefonction.get(2), 2);
                tv.setText("F" + String.valueOf(2));

                tv = (TextView) findViewById(R.id.textView3A);
                changeImage(listiconefonction.get(3), 3);
                tv.setText("F" + String.valueOf(3));

                tv = (TextView) findViewById(R.id.textView4A);
                changeImage(listiconefonction.get(4), 4);
                tv.setText("F" + String.valueOf(4));

                tv = (TextView) findViewById(R.id.textView5A);
                changeImage(listiconefonction.get(5), 5);
                tv.setText("F" + String.valueOf(5));

                tv = (TextView) findViewById(R.id.textView6A);
                changeImage(listiconefonction.get(6), 6);
                tv.setText("F" + String.valueOf(6));

                tv = (TextView) findViewById(R.id.textView7A);
                changeImage(listiconefonction.get(7), 7);
                tv.setText("F" + String.valueOf(7));
            }
        } else {
            tv = (TextView) findViewById(R.id.textView0A);
            changeImage(listiconefonction.get(0), 0);
            tv.setText("F" + String.valueOf(0));

            tv = (TextView) findViewById(R.id.textView1A);
            changeImage(listiconefonction.get(1), 1);
            tv.setText("F" + String.valueOf(1));

            tv = (TextView) findViewById(R.id.textView2A);
            changeImage(listiconefonction.get(2), 2);
            tv.setText("F" + String.valueOf(2));

            tv = (TextView) findViewById(R.id.textView3A);
            changeImage(listiconefonction.get(3), 3);
            tv.setText("F" + String.valueOf(3));

            tv = (TextView) findViewById(R.id.textView4A);
            changeImage(listiconefonction.get(4), 4);
            tv.setText("F" + String.valueOf(4));

            tv = (TextView) findViewById(R.id.textView5A);
            changeImage(listiconefonction.get(5), 5);
            tv.setText("F" + String.valueOf(5));

            tv = (TextView) findViewById(R.id.textView6A);
            changeImage(listiconefonction.get(6), 6);
            tv.setText("F" + String.valueOf(6));

            tv = (TextView) findViewById(R.id.textView7A);
            changeImage(listiconefonction.get(7), 7);
            tv.setText("F" + String.valueOf(7));
        }
    }

    /**
     * Rebuilds the whole eight-slot mapping from the on-screen labels, then inserts or updates the
     * record. Each label like "F12" gives 12, which indexes both listiconefonction and
     * listtypefonction for that slot's icon and type.
     */
    private void saveToDatabase() {
        nameofloco = (String) sploconame.getSelectedItem();
        String loconame = nameofloco.substring(0, nameofloco.indexOf("(") - 1);
        loconumber = Integer.parseInt(extractValue(nameofloco));
        Integer internalnumber = 0;
        SQLiteDatabaseHandler databaseHandler = new SQLiteDatabaseHandler(context);
        Fonction function = new Fonction();
        function = databaseHandler.showOneFonction(loconumber);

        // For addresses -1, -2 and 0 the record is fetched by name. Here there is no break, so the
        // last entry with a matching field 2 supplies the internal number and record. With no
        // match, internalnumber stays 0 and the number lookup's record is kept.
        if ((function.getAddress() == -1) || (function.getAddress() == -2) || (function.getAddress() == 0)) {
            for (int i = 0; i < splistlocosesunumber.size(); i++) {
                String locofields[] = splistlocosesunumber.get(i).split(";");
                if (locofields[2].equals(loconame)) {
                    internalnumber = Integer.parseInt(locofields[1]);
                    function = databaseHandler.showOneInternalFonction(Integer.parseInt(locofields[1]));
                }
            }
        }
        tv = (TextView) findViewById(R.id.textView0A);
        String temp = tv.getText().toString();
        // Labels are only ever "F" followed by digits, so removing every "F" leaves the bare
        // number.
        temp = temp.replace("F", "");
        function.setNumfunc0(Integer.parseInt(temp));
        function.setNumicone0(listiconefonction.get(Integer.parseInt(temp)));
        function.setTypefunc0(listtypefonction.get(Integer.parseInt(temp)));

        tv = (TextView) findViewById(R.id.textView1A);
        temp = tv.getText().toString();
        temp = temp.replace("F", "");
        function.setNumfunc1(Integer.parseInt(temp));
        function.setNumicone1(listiconefonction.get(Integer.parseInt(temp)));
        function.setTypefunc1(listtypefonction.get(Integer.parseInt(temp)));

        tv = (TextView) findViewById(R.id.textView2A);
        temp = tv.getText().toString();
        temp = temp.replace("F", "");
        function.setNumfunc2(Integer.parseInt(temp));
        function.setNumicone2(listiconefonction.get(Integer.parseInt(temp)));
        function.setTypefunc2(listtypefonction.get(Integer.parseInt(temp)));

        tv = (TextView) findViewById(R.id.textView3A);
        temp = tv.getText().toString();
        temp = temp.replace("F", "");
        function.setNumfunc3(Integer.parseInt(temp));
        function.setNumicone3(listiconefonction.get(Integer.parseInt(temp)));
        function.setTypefunc3(listtypefonction.get(Integer.parseInt(temp)));

        tv = (TextView) findViewById(R.id.textView4A);
        temp = tv.getText().toString();
        temp = temp.replace("F", "");
        function.setNumfunc4(Integer.parseInt(temp));
        function.setNumicone4(listiconefonction.get(Integer.parseInt(temp)));
        function.setTypefunc4(listtypefonction.get(Integer.parseInt(temp)));

        tv = (TextView) findViewById(R.id.textView5A);
        temp = tv.getText().toString();
        temp = temp.replace("F", "");
        function.setNumfunc5(Integer.parseInt(temp));
        function.setNumicone5(listiconefonction.get(Integer.parseInt(temp)));
        function.setTypefunc5(listtypefonction.get(Integer.parseInt(temp)));

        tv = (TextView) findViewById(R.id.textView6A);
        temp = tv.getText().toString();
        temp = temp.replace("F", "");
        function.setNumfunc6(Integer.parseInt(temp));
        function.setNumicone6(listiconefonction.get(Integer.parseInt(temp)));
        function.setTypefunc6(listtypefonction.get(Integer.parseInt(temp)));

        tv = (TextView) findViewById(R.id.textView7A);
        temp = tv.getText().toString();
        temp = temp.replace("F", "");
        function.setNumfunc7(Integer.parseInt(temp));
        function.setNumicone7(listiconefonction.get(Integer.parseInt(temp)));
        function.setTypefunc7(listtypefonction.get(Integer.parseInt(temp)));

        // Address -1 is inserted. Address -2 or 0 is inserted when the fetched record's internal
        // number is 0 and updated otherwise. Every other address is updated. Every path first sets
        // address, internal number and profile "default".
        if (function.getAddress() == -1) {
            function.setAddress(loconumber);
            function.setInternalnumber(internalnumber);
            function.setProfileName("default");
            databaseHandler.addOneFonction(function);
        } else {
            if ((function.getAddress() == -2) || (function.getAddress() == 0)) {
                if (function.getInternalnumber() == 0) {
                    function.setAddress(loconumber);
                    function.setInternalnumber(internalnumber);
                    function.setProfileName("default");
                    databaseHandler.addOneFonction(function);
                } else {
                    function.setAddress(loconumber);
                    function.setInternalnumber(internalnumber);
                    function.setProfileName("default");
                    databaseHandler.updateFonctionOne(function);
                }
            } else {
                function.setAddress(loconumber);
                function.setInternalnumber(internalnumber);
                function.setProfileName("default");
                databaseHandler.updateFonctionOne(function);
            }
        }
        // The handler is closed only after the insert or update.
        databaseHandler.close();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the request from a slot tap (code 1) with RESULT_OK is handled. A cancelled pick
        // leaves the slot unchanged and saves nothing.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // "result" is the chosen function number as decimal text. It indexes
                // listiconefonction for the slot's new icon.
                String text = data.getStringExtra("result");
                switch (btnumber) {
                    case 0:

                        tv = (TextView) findViewById(R.id.textView0A);
                        changeImage(listiconefonction.get(Integer.parseInt(text)), 0);
                        break;
                    case 1:
                        tv = (TextView) findViewById(R.id.textView1A);
                        changeImage(listiconefonction.get(Integer.parseInt(text)), 1);
                        break;
                    case 2:
                        tv = (TextView) findViewById(R.id.textView2A);
                        changeImage(listiconefonction.get(Integer.parseInt(text)), 2);
                        break;
                    case 3:
                        tv = (TextView) findViewById(R.id.textView3A);
                        changeImage(listiconefonction.get(Integer.parseInt(text)), 3);
                        break;
                    case 4:
                        tv = (TextView) findViewById(R.id.textView4A);
                        changeImage(listiconefonction.get(Integer.parseInt(text)), 4);
                        break;
                    case 5:
                        tv = (TextView) findViewById(R.id.textView5A);
                        changeImage(listiconefonction.get(Integer.parseInt(text)), 5);
                        break;
                    case 6:
                        tv = (TextView) findViewById(R.id.textView6A);
                        changeImage(listiconefonction.get(Integer.parseInt(text)), 6);
                        break;
                    case 7:
                        tv = (TextView) findViewById(R.id.textView7A);
                        changeImage(listiconefonction.get(Integer.parseInt(text)), 7);
                        break;
                    default:
                        break;
                }
                // The label is set before saving because saveToDatabase reads all eight labels
                // back from the screen.
                tv.setText("F" + text);
                saveToDatabase();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.config_touches, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed without any action.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Scans locomotives in order and returns the first address whose name passes the comparison,
     * or -1 when none does.
     */
    private Integer findLocoAddress(String name) {
        for (int i = 0; i < this.locomotives.size(); i++) {
            if (locomotives.get(i).getName() == name)
                return locomotives.get(i).getAddress();
        }
        return -1;
    }

    protected void changeImage(int value, int button) {

        Drawable drawable;
        String drawableName;

        if (MainActivity.checkVersion("4.2.10")) {
            drawableName = "@drawable/i" + String.valueOf(value) + "_2";
        } else {
            if (MainActivity.checkVersion("4.2.6")) {
                drawableName = "@drawable/i" + String.valueOf(value) + "_1";
            } else {
                drawableName = "@drawable/i" + String.valueOf(value);
            }
        }
        int drawableResourceId = this.getResources().getIdentifier(drawableName, "drawable", this.getPackageName());
        if (drawableResourceId == 0) {
            drawableResourceId = this.getResources().getIdentifier("@drawable/i0", "drawable", this.getPackageName());
        }
        drawable = getResources().getDrawable(drawableResourceId);

        ImageView img = null;

        switch (button) {
            case 0:
                img = (ImageView) findViewById(R.id.im0);
                break;
            case 1:
                img = (ImageView) findViewById(R.id.im1);
                break;
            case 2:
                img = (ImageView) findViewById(R.id.im2);
                break;
            case 3:
                img = (ImageView) findViewById(R.id.im3);
                break;
            case 4:
                img = (ImageView) findViewById(R.id.im4);
                break;
            case 5:
                img = (ImageView) findViewById(R.id.im5);
                break;
            case 6:
                img = (ImageView) findViewById(R.id.im6);
                break;
            case 7:
                img = (ImageView) findViewById(R.id.im7);
                break;
            default:
                break;
        }

        img.setImageDrawable(drawable);
    }

    /**
     * Derives the bracketed number and name from the selected text and finds the locomotive id in
     * splistlocosesunumber. It then requests the function descriptions, which starts the reply
     * chain in decodeCommand.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapter, View view, int position, long l) {
        switch (adapter.getId()) {
            case R.id.spmodlocomotive22:
                // Re-selecting the same position keeps getSelectedItem in step with the reported
                // position.
                sploconame.setSelection(position);
                nameofloco = (String) sploconame.getSelectedItem();
                selectedloco = nameofloco;
                String nb = sploconame.getSelectedItem().toString().substring(sploconame.getSelectedItem().toString().indexOf("(") + 1, sploconame.getSelectedItem().toString().indexOf(")"));
                String loconame = sploconame.getSelectedItem().toString().substring(0, sploconame.getSelectedItem().toString().indexOf("(") - 1);
                selectedlocoid = "NULL";
                // The first entry whose field 0 equals the number wins. For number "0", field 2
                // must also equal the name, so entries sharing 0 are told apart by name. For
                // "Shunter (0)" with entries "0;9;Other" and "0;11;Shunter", the id is "11".
                for (int i = 0; i < splistlocosesunumber.size(); i++) {
                    String locofields[] = splistlocosesunumber.get(i).split(";");
                    if (locofields[0].equals(nb)) {
                        if (!locofields[0].equals("0")) {
                            selectedlocoid = locofields[1];
                            break;
                        } else {
                            if (locofields[2].equals(loconame)) {
                                selectedlocoid = locofields[1];
                                break;
                            }
                        }
                    }
                }
                // With no match, selectedlocoid stays "NULL", no request is sent, and every reply
                // is then ignored by decodeCommand.
                if (!selectedlocoid.equals("NULL")) {
                    // Either version check passing sends funcicon. Only when both fail is funcdesc
                    // requested.
                    if (MainActivity.checkVersion("4.2.10")) {
                        MainActivity.networktask.SendDataToNetwork("get(" + selectedlocoid + ", funcicon)");
                    } else {
                        if (MainActivity.checkVersion("4.2.6")) {
                            MainActivity.networktask.SendDataToNetwork("get(" + selectedlocoid + ", funcicon)");
                        } else {
                            MainActivity.networktask.SendDataToNetwork("get(" + selectedlocoid + ", funcdesc)");
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }
}
