/*
 * Shows an 8-bit value both as a decimal number and as eight checkboxes, one per bit, and keeps
 * the two in step. The starting number comes from the launching intent's "CvValue" extra, and
 * setBits ticks the boxes from it. A click on any box makes setValue rebuild the number, and
 * pressing Done on the keyboard runs setBits again from the typed text. Holding the floating
 * button fills the eight labels with the b0_cv29 to b7_cv29 strings, and lifting the finger
 * empties them. Back hands the current text to the caller as "cvval" with RESULT_OK.
 */
package com.dalvito.rtdrive;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;

public class CvBinary extends Activity  {

    /**
     * Decimal form of the value; its text, not the boxes, is what onBackPressed returns.
     */
    private EditText cvcalc;

    /**
     * Boxes for bits 0 to 7, worth 1, 2, 4 and so on up to 128.
     */
    private CheckBox bit0,bit1,bit2,bit3,bit4,bit5,bit6,bit7;

    /**
     * Labels beside the bits; they hold text only while the floating button is pressed.
     */
    private TextView tvbit0,tvbit1,tvbit2,tvbit3,tvbit4,tvbit5,tvbit6,tvbit7;

    private FloatingActionButton fab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cv_binary);

        mappingWidgets();

        // The boxes must be looked up here, before the setBits call at the end of onCreate, which
        // sets all eight.
        bit0 = (CheckBox) findViewById(R.id.cbbit0);
        bit0.setOnClickListener(onClickListener);
        bit1 = (CheckBox) findViewById(R.id.cbbit1);
        bit1.setOnClickListener(onClickListener);
        bit2 = (CheckBox) findViewById(R.id.cbbit2);
        bit2.setOnClickListener(onClickListener);
        bit3 = (CheckBox) findViewById(R.id.cbbit3);
        bit3.setOnClickListener(onClickListener);
        bit4 = (CheckBox) findViewById(R.id.cbbit4);
        bit4.setOnClickListener(onClickListener);
        bit5 = (CheckBox) findViewById(R.id.cbbit5);
        bit5.setOnClickListener(onClickListener);
        bit6 = (CheckBox) findViewById(R.id.cbbit6);
        bit6.setOnClickListener(onClickListener);
        bit7 = (CheckBox) findViewById(R.id.cbbit7);
        bit7.setOnClickListener(onClickListener);

        fab = (FloatingActionButton) findViewById(R.id.fab_cv29);
        fab.setOnClickListener(onClickListener);
        fab.setOnTouchListener(onTouchListener);

        cvcalc = (EditText) findViewById(R.id.cvcalc);
        cvcalc.setFilters(new InputFilter[]{new InputFilterMinMax("0", "255")});

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        cvcalc.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int id, KeyEvent event) {
                // Only the Done action copies typed text into the boxes; editing without Done
                // leaves them as they were. Returning false lets the default handling of the
                // action still run.
                if (id == EditorInfo.IME_ACTION_DONE) {
                    setBits();
                    cvcalc.setBackgroundResource(R.drawable.rounded_edittext);  // ustawiamy tło pola z pliku drawable/rounded_edittext.xml
                }
                return false;
            }
        });

        // Text that is missing or not a number is read by setBits as 0, so every box starts
        // unticked.
        Intent cvMain = getIntent();                    //Pobiera intent startowy
        String cvmain = cvMain.getStringExtra("CvValue");
        cvcalc.setText(cvmain);
        setBits();
    }

    private void mappingWidgets()
    {
        tvbit0 = (TextView) findViewById(R.id.tvbit0);
        tvbit1 = (TextView) findViewById(R.id.tvbit1);
        tvbit2 = (TextView) findViewById(R.id.tvbit2);
        tvbit3 = (TextView) findViewById(R.id.tvbit3);
        tvbit4 = (TextView) findViewById(R.id.tvbit4);
        tvbit5 = (TextView) findViewById(R.id.tvbit5);
        tvbit6 = (TextView) findViewById(R.id.tvbit6);
        tvbit7 = (TextView) findViewById(R.id.tvbit7);
    }

    @Override
    public void onBackPressed()                     //Funkcja działa przy naciśnięciu strzałki "cofnij na ekranie"
    {
        Intent cvresult = new Intent();                                  //Nowy intent
        // The text goes back as it stands, so a number typed without pressing Done still reaches
        // the caller.
        cvresult.putExtra("cvval", cvcalc.getText().toString());        //Wstawiamy do niego parametr pobrany z edit textu
        setResult(RESULT_OK, cvresult);                                     //Ta opcja pozwala sprawdzić czy przeszło
        finish();
    }

    /**
     * Adds the weight of each ticked box and overwrites the text field, e.g. bits 1 and 5 ticked
     * give 0x02 + 0x20 = 34; the result is always between 0 and 255.
     */
    private void setValue()
    {
        int dec_value = 0x00;

        if(bit0.isChecked()) dec_value = dec_value + 0x01;
        if(bit1.isChecked()) dec_value = dec_value + 0x02;
        if(bit2.isChecked()) dec_value = dec_value + 0x04;
        if(bit3.isChecked()) dec_value = dec_value + 0x08;
        if(bit4.isChecked()) dec_value = dec_value + 0x10;
        if(bit5.isChecked()) dec_value = dec_value + 0x20;
        if(bit6.isChecked()) dec_value = dec_value + 0x40;
        if(bit7.isChecked()) dec_value = dec_value + 0x80;
        cvcalc.setText(String.valueOf(dec_value));
    }

    /**
     * Parses the text field, ticks each box whose bit is set and unticks the rest; an empty field
     * or any text that does not parse counts as 0.
     */
    private void setBits()
    {
        int cvval;
        try
        {
            cvval = Integer.parseInt(cvcalc.getText().toString());
        } catch (Exception e)
        {
            cvval = 0;
        }
        // The cast keeps only the low 8 bits, so 300 becomes 44, and values from 128 to 255 become
        // negative bytes.
        byte b = (byte) (cvval);

        if ((b & 0x01) == 1) bit0.setChecked(true);
        else bit0.setChecked(false);

        if ((b & 0x02) == 2) bit1.setChecked(true);
        else bit1.setChecked(false);

        if ((b & 0x04) == 4) bit2.setChecked(true);
        else bit2.setChecked(false);

        if ((b & 0x08) == 8) bit3.setChecked(true);
        else bit3.setChecked(false);

        if ((b & 0x10) == 16) bit4.setChecked(true);
        else bit4.setChecked(false);

        if ((b & 0x20) == 32) bit5.setChecked(true);
        else bit5.setChecked(false);

        if ((b & 0x40) == 64) bit6.setChecked(true);
        else bit6.setChecked(false);

        // b is widened to int with its sign before masking, which leaves bit 7 intact: 200 is the
        // byte -56, and -56 & 0x80 is 128, so the box is ticked.
        if ((b & 0x80) == 128) bit7.setChecked(true);
        else bit7.setChecked(false);

     }

    //przytrzymanie przycisku pokazuje opisy bitów CV29
    private View.OnTouchListener onTouchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    tvbit0.setText(getResources().getString(R.string.b0_cv29));
                    tvbit1.setText(getResources().getString(R.string.b1_cv29));
                    tvbit2.setText(getResources().getString(R.string.b2_cv29));
                    tvbit3.setText(getResources().getString(R.string.b3_cv29));
                    tvbit4.setText(getResources().getString(R.string.b4_cv29));
                    tvbit5.setText(getResources().getString(R.string.b5_cv29));
                    tvbit6.setText(getResources().getString(R.string.b6_cv29));
                    tvbit7.setText(getResources().getString(R.string.b7_cv29));
                    break;

                case MotionEvent.ACTION_UP:
                    tvbit0.setText("");
                    tvbit1.setText("");
                    tvbit2.setText("");
                    tvbit3.setText("");
                    tvbit4.setText("");
                    tvbit5.setText("");
                    tvbit6.setText("");
                    tvbit7.setText("");
                    break;
            }

            // Returning false does not consume the touch, so the button still gets its normal
            // press handling and click.
            return false;
        }
    };

    //każda zmiana bitu przelicza wartość CV
    private View.OnClickListener onClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // Every box runs the same setValue, which reads all eight boxes, so which box was
            // clicked does not matter.
            switch (view.getId())
            {
                // A click on the floating button changes nothing here; its effect comes from the
                // touch listener.
                case R.id.fab_cv29:
                    break;

                case R.id.cbbit0:
                    setValue();
                    break;

                case R.id.cbbit1:
                    setValue();
                    break;

                case R.id.cbbit2:
                    setValue();
                    break;

                case R.id.cbbit3:
                    setValue();
                    break;

                case R.id.cbbit4:
                    setValue();
                    break;

                case R.id.cbbit5:
                    setValue();
                    break;

                case R.id.cbbit6:
                    setValue();
                    break;

                case R.id.cbbit7:
                    setValue();
                    break;
            }
        }
    };

}
