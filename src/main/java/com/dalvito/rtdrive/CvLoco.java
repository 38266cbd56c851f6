/*
 * Reads and writes a locomotive decoder's address over the connection held by
 * MainActivity.networktask. Digit buttons build the address in the adrloc display, refusing any
 * digit that would take it above 10239. A press of Read, or of Write with a valid address, sets
 * readingmode (Write also the writecv flags and values) and sends only "request(5,view)". When
 * decodeCommand sees that request acknowledged, it sends the real set(5,...) command from those
 * fields, so they must be set before the request goes out. analyseCommand cuts incoming text into
 * blocks ending at "<END " lines, and the EVENT 5 block answering the command is parsed per CV to
 * hide the spinner, report errors and, after a read, show the address from CV1 or from CV17 and
 * CV18, as chosen by CV29 bit 5.
 */
package com.dalvito.rtdrive;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class CvLoco extends Activity  {

    private TextView adrloc;

    private Button bt0,bt1,bt2,bt3,bt4,bt5,bt6,bt7,bt8,bt9, btdel, btwriteloco, btreadloco;

    private boolean oktosend = true;

    private ProgressBar spinner;

    String commandrequest;
    Integer cvinreadmode, cvvalueinreadmode;

    //zmienne na wartości CV
    List<String> DecodedFrame = new ArrayList<String>();
    String cvval = "000";
    /**
     * cv17 and cv18 are the working address halves: calcAdresseCv fills them from the display, a
     * read fills them from the decoder, and 0 in cv17 marks no valid extended address. The
     * cv*value fields are what the write command sends; cv29value stays null until a read reports
     * CV29, and while it is null CV29 is left out of a write.
     */
    Integer cv17 = 0, cv18 = 0, cv1 = 0, cv1value, cv17value, cv18value, cv29value;

    private TextView tvinfo;
    /**
     * When ticked, the read or write command asks for current[high] instead of current[normal].
     */
    private CheckBox cbxlmodeloco;

    boolean programmingmode = false;
    boolean readcv1 = false, readcv29 = false, readcv17 = false, readcv18= false;
    /**
     * Choose which of CV1, CV17 and CV18 the write command includes; Write sets CV1 alone for
     * addresses up to 127, and CV17 with CV18 above that.
     */
    boolean writecv1 = false, writecv17= false, writecv18= false;
    /**
     * Decides, when the view reply arrives, whether decodeCommand sends the read or the write
     * command; Read sets it true and Write sets it false.
     */
    boolean readingmode = false;

    int timeoutreading = 1500;

    /**
     * Digits typed so far; the zero strings from "0" to "00000" count as empty, so the first digit
     * replaces them instead of being appended.
     */
    String adrlocnum = "00000";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cv_loco);

        adrloc = (TextView) findViewById(R.id.tvadrlocovalue);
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
        bt8 = (Button) findViewById(R.id.bt8);
        bt8.setOnClickListener(onClickListener);
        bt9 = (Button) findViewById(R.id.bt9);
        bt9.setOnClickListener(onClickListener);
        btdel = (Button) findViewById(R.id.btdel);
        btdel.setOnClickListener(onClickListener);
        btwriteloco = (Button) findViewById(R.id.btwriteloco);
        btwriteloco.setOnClickListener(onClickListener);
        btreadloco = (Button) findViewById(R.id.btreadloco);
        btreadloco.setOnClickListener(onClickListener);

        //ograniczenia inputu
        EditText eText = (EditText) findViewById(R.id.adrloc);
        eText.setFilters(new InputFilter[]{new InputFilterMinMax("1", "10239")});

        tvinfo = (TextView) findViewById(R.id.tvinfo);
        tvinfo.setVisibility(View.GONE);

        cbxlmodeloco = (CheckBox) findViewById(R.id.cbxlloco);

        spinner = (ProgressBar) findViewById(R.id.progressBar);
        spinner.setVisibility(View.GONE);
        // mutate() gives this bar its own drawable, so the colour filter does not carry over to
        // other users of the same drawable resource.
        Drawable drawable = spinner.getIndeterminateDrawable().mutate();
        drawable.setColorFilter(Color.parseColor("#8DFEFB"), android.graphics.PorterDuff.Mode.SRC_IN);
        spinner.setProgressDrawable(drawable);
        spinner.setScaleX(4);
        spinner.setScaleY(4);

        //zdefiniuj nazwę tej aktywności
        MainActivity.activityName = "CVLOCO";
        //Podmień nazwę aktywności do której mają przychodzić dane z sieci
        NetworkTask.mParentActivity = CvLoco.this;

        //to sprawi ze ekran nie bedzie sie blokowal
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    }

    private String ConvertByte(Byte changeByte)
    {
        return String.valueOf(changeByte & 0x00FF);
    }

    /**
     * Handles one complete block from analyseCommand: the first line names the reply or event, and
     * the last is the "<END" status. The read and write flow rests on two cases, the acknowledged
     * view request, which triggers the command, and the EVENT 5 block carrying its per-CV results.
     */
    private void decodeCommand(String block)
    {
        MainActivity.watchdog = false;
        String[] lines = block.split("\n");
        if(lines[lines.length-1].startsWith("<END 0") == true)
        {
        }
        // Both "(OK)" and "(OK, but no view changed)" let the command go out, so a view request
        // that changes nothing still leads to the command.
        if (lines[0].startsWith("<REPLY request(5,view)>"))
        {
            if(lines[lines.length-1].startsWith("<END 0 (OK)") || lines[lines.length-1].startsWith("<END 0 (OK, but no view changed)"))
            {
                String sendcommandr;
                //sprawdzamy czytanie czy zapisujemy
                if(readingmode == true)
                {
                    // The reference name chosen here comes back in the EVENT 5 reply, and the
                    // handler below uses it to tell a read result from a write result.
                    sendcommandr = "set(5,reference[\"RtDriveReadLocoCv\"],";
                } else {
                    sendcommandr = "set(5,reference[\"RtDriveWriteLocoCv\"],";
                }

                //sprawdzamy value dla prądu
                if (cbxlmodeloco.isChecked() == true)
                {
                    sendcommandr = sendcommandr + "current[high],";
                } else
                {
                    sendcommandr = sendcommandr + "current[normal],";
                }
                if(readingmode == true)
                {
                    // A read asks for all four address CVs at once, so the result handler can pick
                    // the short or the extended form itself.
                    sendcommandr = sendcommandr + "mode[readdccdirect],cv[1],cv[29],cv[17],cv[18],indexed[0])";
                } else {
                // Only flagged CVs are added, and CV29 only once a read has stored cv29value; its
                // bit 5 (0x20) is cleared for a short address and set for an extended one. With
                // cv29value 6, writing address 3 sends cv[1,3],cv[29,6], while writing 784 sends
                // cv[29,38],cv[17,195],cv[18,16].
                sendcommandr = sendcommandr + "mode[writedccdirect]," + (writecv1 ? "cv[1," + cv1value + "]," : "")
                        + (cv29value == null ? "" : "cv[29," + (writecv1 ? cv29value & ~0x20 : cv29value | 0x20) + "],")
                        + (writecv17 ? "cv[17," + cv17value + "]," : "") + (writecv18 ? "cv[18," + cv18value + "]," : "") + "indexed[0])";
                }

                MainActivity.networktask.SendDataToNetwork(sendcommandr);
            }
        }

        // The second line of this block starts with a client id followed by the reference; the
        // lines after it hold CV results.
        if (lines[0].startsWith("<EVENT 5") && lines[lines.length-1].startsWith("<END 0 (OK)"))
        {
            String[] wordseq = lines[1].split(" ");
            Integer clientid = Integer.parseInt(wordseq[0]);

            if (wordseq[1].contains("reference["))
            {
                // Takes the text between [" and "], so reference["RtDriveReadLocoCv"] gives
                // RtDriveReadLocoCv.
                String textbetwen = wordseq[1];
                String result = textbetwen.substring(textbetwen.indexOf("[\"") + 2);
                String res = result.substring(0, result.indexOf("\"]"));

                // After the loop, CV29 bit 5 (0x20) picks the address form: set means CV17/CV18,
                // clear means CV1. When CV29 or that address CV was not read, no address is shown;
                // the error toasts have told the user.
                if(res.equals("RtDriveReadLocoCv"))
                {
                // Each read starts afresh, so a CV that fails now is not taken from an earlier read.
                cv29value = null; cv1value = null; cv17 = 0; cv18 = 0;
                for (int i = 2; i < lines.length - 1; i++) {   //ignore the first two lines and the last line

                    // The second word of a line is cut between its first [ and the next ] and
                    // split on commas, so a word like cv[29,6,ok] gives 29, 6 and ok; a two-part
                    // result is checked for error in its second part.
                    String[] wordseq1 = lines[i].split(" ");
                    textbetwen = wordseq1[1];
                    result = textbetwen.substring(textbetwen.indexOf("[") + 1);
                    res = result.substring(0, result.indexOf("]"));
                    String[] cvresult = res.split(",");    // get just the CV, value and OK

                    if (cvresult.length == 3) {
                        if (cvresult[2].equals("ok"))
                        {
                            //zatrzymaj kółko ;-)
                            spinner.setVisibility(View.INVISIBLE);
                            // CV17 and CV18 are also copied into cv17 and cv18, which
                            // calcCvAddress reads after the loop; the spinner hides on the first
                            // ok line.
                            if (cvresult[0].equals("29"))
                            {
                                //odczytana wartość CV29
                                cv29value = Integer.parseInt(cvresult[1]);
                            } else if (cvresult[0].equals("1"))
                            {
                                //odczytana wartość CV1
                                cv1value = Integer.parseInt(cvresult[1]);
                            } else if (cvresult[0].equals("17")) {
                                //odczytana wartość CV17
                                cv17 = cv17value = Integer.parseInt(cvresult[1]);
                               } else if (cvresult[0].equals("18")) {
                                //odczytana wartość CV18
                                cv18 = cv18value = Integer.parseInt(cvresult[1]);
                            }
                        }
                            } else if (cvresult.length == 2) {
                                // A result without a value means that CV failed: "error" shows
                                // label7, any other status shows label5, and the loop goes on with
                                // the remaining CVs.
                                if (cvresult[1].equals("error"))
                                {
                                    //zatrzymaj kółko
                                    spinner.setVisibility(View.INVISIBLE);
                                    tvinfo.setText("");
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.label7_activity_cv), Toast.LENGTH_SHORT).show();
                                } else
                                    {
                                    //zatrzymaj kółko
                                    spinner.setVisibility(View.INVISIBLE);
                                    tvinfo.setText("");
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.label5_activity_cv), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }

                            //sprawdzanie "extended address"
                            if (cv29value == null)
                            {
                            } else if ((cv29value & 0x20) == 0x20)
                            {
                                //wyliczamy na extended address
                                calcCvAddress();
                                // calcCvAddress writes an address only when CV17 and CV18 are in
                                // range; otherwise the display stays empty, as Read left it.
                                tvinfo.setText("");

                            } else
                            {
                                // Short form: CV1 is shown, or nothing if CV1 did not read.
                                adrloc.setText(cv1value == null ? "" : String.valueOf(cv1value));
                                tvinfo.setText("");
                            }

                }

                // A write reply is judged by its first result line, lines[2]: ok hides the
                // spinner, "error" shows label6 and any other status label5.
                if(res.equals("RtDriveWriteLocoCv"))
                {
                    tvinfo.setText("");
                    String[] wordseq1 = lines[2].split(" ");
                    textbetwen = wordseq1[1];
                    result = textbetwen.substring(textbetwen.indexOf("[") + 1);
                    res = result.substring(0, result.indexOf("]"));
                    String[] cvresult = res.split(",");    // get just the CV, value and OK

                    if (cvresult.length == 3)
                    {
                        if (cvresult[2].equals("ok"))
                        {
                            //zatrzymaj kółko ;-)
                            spinner.setVisibility(View.INVISIBLE);

                        }
                    } else if (cvresult.length == 2)
                    {
                        if (cvresult[1].equals("error"))
                        {
                            //zatrzymaj kółko
                            spinner.setVisibility(View.INVISIBLE);
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.label6_activity_cv), Toast.LENGTH_SHORT).show();

                        } else
                        {
                            //zatrzymaj kółko
                            spinner.setVisibility(View.INVISIBLE);
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.label5_activity_cv), Toast.LENGTH_SHORT).show();

                        }
                    }
                }
            }
        }

        //event 1
        if (lines[0].startsWith("<EVENT 1>") || lines[0].startsWith("<REPLY get(1,status)>"))
        {
            if(lines[1].contains("[GO]"))
            {
            }
            if(lines[1].contains("[STOP]"))
            {
            }
        }
    }

    /**
     * Collects lines until one starts with "<END ", then passes that block, END line included, to
     * decodeCommand; text holding a view reply and an EVENT 5 block thus gives two calls in order.
     * Lines after the last END line are dropped.
     */
    public void analyseCommand(String networkdata)
    {
        String[] lines = networkdata.split("\n");
        String singleblock = "";
        for (int i = 0; i < lines.length; i++)
        {
            if (lines[i].startsWith("<END ") == false)
            {
                // nie analizuj zdania bo to nie koniec
                singleblock = singleblock + lines[i] + "\n";
            } else
            {
                if (lines[i].startsWith("<END ") == true)
                {
                    //zrób analize tego co jest w zmiennej singleblock bo przyszedł <END>
                    String block = singleblock + lines[i] + "\n";
                    decodeCommand(block);
                    singleblock = "";
                }
            }
        }
        NetworkTask.receiveframe = "";
    }

    /**
     * Turns CV17 and CV18 into an extended address as (CV17 - 192) * 256 + CV18, e.g. 195 and 16
     * give 784, and the top of the range, 231 and 255, gives 10239. The cv17 == 192 branch is the
     * same formula with a zero high part, and values out of range leave the display untouched.
     */
    private void calcCvAddress()
    {
        if (cv17 >= 192 && cv17 <= 231 && cv18 >= 0 && cv18 <= 255)
        {

            if(cv17 == 192)
            {
                int address = cv18;
                adrloc.setText(String.valueOf(address));
            }
            else
                {
                int address = ((cv17 - 192) * 256) + cv18;
                adrloc.setText(String.valueOf(address));
            }
        }
    }



    /**
     * Inverse of calcCvAddress: for 784, 784 / 256 = 3, so cv17 = 195 and cv18 = 784 - 768 = 16,
     * while addresses below 256 give cv17 = 192 and cv18 = the address. Unparsable text becomes
     * 128 on screen and in the result; a number outside 1..10239 sets both to 0, which Write reads
     * as nothing to send.
     */
    private void calcAdresseCv()
    {
        Integer int_value;

        String address = adrloc.getText().toString();

        try
        {
            int_value = Integer.parseInt(address);
        } catch (NumberFormatException e)
        {
            adrloc.setText("128");
            int_value = 128;
        }

        if (int_value >= 1 && int_value <= 10239)
        {
            if (int_value < 256)
            {
                cv17 = 192;
                cv18 = int_value;
            } else
                {
                int highpart = int_value / 256;
                cv17 = highpart + 192;
                cv18 = int_value - (cv17 - 192) * 256;
            }

        } else
            {
            //wpisana liczba CV17 lub CV18 nie poprawna
            cv17 = 0;
            cv18 = 0;
        }
    }

    /**
     * True only for a positive number; the empty display and the "00000" placeholder, which parses
     * to 0, both fail, and Write then shows the label1 toast.
     */
    private boolean checkCvValue() {

        if (adrloc.getText().toString().equals(""))     //"" - nie oznacza 0
        {
            return false;

        } else if (Integer.parseInt(adrloc.getText().toString()) > 0) {
            return true;
        } else
            return false;
    }

    /**
     * Tests the number the digit would make, e.g. "1024" plus "0" is 10240, which is above 10239
     * and refused. An empty val just yields the digit itself.
     */
    private boolean checkValueAdr(String val, String digit, int maxval)
    {
        String numberval = val + digit;
        Integer addres = Integer.parseInt(numberval);

        return(addres <= maxval);
    }

    //obsługa klawiszy numerycznych oraz odczytu i zapisu adresu
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            switch (view.getId()) {

                case R.id.bt0:
                    setValue(view, "0");
                    break;

                case R.id.bt1:
                    setValue(view, "1");
                    break;

                case R.id.bt2:
                    setValue(view, "2");
                    break;

                case R.id.bt3:
                    setValue(view, "3");
                    break;

                case R.id.bt4:
                    setValue(view, "4");
                    break;

                case R.id.bt5:
                    setValue(view, "5");
                    break;

                case R.id.bt6:
                    setValue(view, "6");
                    break;

                case R.id.bt7:
                    setValue(view, "7");
                    break;

                case R.id.bt8:
                    setValue(view, "8");
                    break;

                case R.id.bt9:
                    setValue(view, "9");
                    break;

                case R.id.btdel:
                    // Works from the display, not adrlocnum, and stores the shortened text back
                    // into adrlocnum; deleting the last digit puts back "00000", which setValue
                    // treats as empty.
                    adrlocnum = adrloc.getText().toString();
                    if (adrlocnum.length() >= 1)
                    {
                        adrlocnum = adrlocnum.substring(0, adrlocnum.length() - 1);
                        adrloc.setText(adrlocnum);
                    }
                    if(adrloc.getText().toString().isEmpty())
                    {
                        adrloc.setText("00000");
                    }
                    break;

                // Read clears the shown address first, so nothing stale stays shown if the reply
                // yields no address, then sends only the view request; the read command follows
                // from decodeCommand once that request is acknowledged.
                case R.id.btreadloco:

                    adrloc.setText("");

                    readingmode = true;

                    tvinfo.setVisibility(View.VISIBLE);
                    tvinfo.setText(getResources().getString(R.string.label4_activity_cv_loco));
                    spinner.setVisibility(View.VISIBLE);

                    oktosend = true;

                    readcv29 = true;
                    MainActivity.networktask.SendDataToNetwork("request(5,view)");
                    break;

                case R.id.btwriteloco:

                    // Set false before validation, so the view reply builds a write command from
                    // the flags set below.
                    readingmode = false;

                    if (checkCvValue() == true)
                    {
                        //zapis adresu lokomotywy
                        Integer address = Integer.parseInt(adrloc.getText().toString());

                        tvinfo.setVisibility(View.VISIBLE);
                        tvinfo.setText(getResources().getString(R.string.label3_activity_cv_loco));
                        spinner.setVisibility(View.VISIBLE);

                        // Addresses 1 to 127 go to CV1 only; larger ones go through calcAdresseCv
                        // into CV17 and CV18.
                        if (address <= 127)
                        {
                            //short address - CV1
                            oktosend = true;
                            cv1 = address;

                            writecv1 = true;
                            writecv17 = false;
                            writecv18 = false;

                            cv1value = address;

                            MainActivity.networktask.SendDataToNetwork("request(5,view)");

                        } else
                            {

                            calcAdresseCv();
                            // cv17 is 0 only when calcAdresseCv found the address out of range,
                            // and then no request is sent.
                            if (cv17 != 0) {
                                //extended address - CV17 i CV18
                                oktosend = true;

                                writecv1 = false;
                                writecv17 = true;
                                writecv18 = true;

                                cv17value = cv17;
                                cv18value = cv18;

                                MainActivity.networktask.SendDataToNetwork("request(5,view)");
                            }
                        }
                    } else {
                        //nie wpisano wartości w pole adres
                        Toast.makeText(view.getContext(), getResources().getString(R.string.label1_activity_cv_loco), Toast.LENGTH_LONG).show();
                    }

                    break;
            }

            }
    };

    /**
     * Appends the digit only if the resulting number stays within 10239: "999" plus "9" gives
     * 9999, while "9999" plus "9" would be 99999, so the toast shows and nothing changes.
     */
    private void setValue(View view,String number)
    {
        //obsługa zdarzeń przed naciśnięcie 0 jest liczba 000000 i trzeba na sam poczatku zmienić to na ""
        if(adrlocnum.equals("00000") || adrlocnum.equals("0000") || adrlocnum.equals("000") || adrlocnum.equals("00") || adrlocnum.equals("0"))
        {
            adrlocnum = "";
            adrloc.setText("");
        }

        if(checkValueAdr(adrlocnum, number, 10239) == true)
        {
            adrlocnum = adrlocnum + number;
            adrloc.setText(adrlocnum);
        } else
            {
            Toast.makeText(view.getContext(), getResources().getString(R.string.message_incorrectaddressnumber), Toast.LENGTH_LONG).show();
        }
    }


    private void SendCommand(int w1)
    {
    }


}
