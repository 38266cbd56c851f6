/*
 * Keeps one TCP connection to the server set in MainActivity's static fields and routes incoming
 * text to the active screen. doInBackground connects on the AsyncTask worker thread, marks
 * MainActivity as connected, then loops reading chunks and publishing copies. onProgressUpdate
 * runs on the UI thread and appends chunks to receiveframe until one contains "<END". It then
 * passes the whole frame to analyseCommand of the activity named by MainActivity.activityName.
 * SendDataToNetwork queues outgoing commands on a single writer thread. The socket, read buffer,
 * frame text and parent activity are static, so every instance shares them and each new instance
 * replaces the target activity.
 */
package com.dalvito.rtdrive;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NetworkTask extends AsyncTask<Void, byte[], Boolean> {
	
    InputStream nis;
    OutputStream nos;
    public static Socket nsocket; //Network Socket
    /**
     * Cast in onProgressUpdate to the class that matches MainActivity.activityName, so the screen
     * that sets that name must also be the one passed here.
     */
    static Activity mParentActivity;
    public static byte[]buffer = new byte[90000]; 
    public static String receivedbuffer,receiveframe="";
    private final boolean debug=false;
    public static StringBuffer sb;
    public static SocketAddress sockaddr;
    private static final ExecutorService writer = Executors.newSingleThreadExecutor();

    public NetworkTask(Activity p_ParentActivity) {
    	mParentActivity = p_ParentActivity;
    	
     }

     @Override
     protected void onPreExecute() {}

     @Override
     protected Boolean doInBackground(Void... params) { //This runs on a different thread    	 
         try {
        	 // Create a socket with a timeout   	 
        	 sockaddr = new InetSocketAddress(MainActivity.ipaddressofserver, MainActivity.port);
        	 nsocket= new Socket();
             // Throws on failure or after MainActivity.timeoutconnection milliseconds, which sends
             // control to the catch.
             nsocket.connect(sockaddr, MainActivity.timeoutconnection); 
             if(nsocket.isConnected()){ 
               MainActivity.isconnected = true;
               MainActivity.watchdog = false;   
            	 nis = nsocket.getInputStream();
            	 nos = nsocket.getOutputStream();
            	 int len;
                 // Read until the stream ends and forward each chunk to the UI thread
            	 len = nis.read(buffer, 0, nis.available());
            	 while (len != -1) {
            		 // Checked on every pass so that cancel() ends the loop at the next chunk; the
            		 // streams and socket are closed here and again in finally.
            		 if (isCancelled()==true){nis.close();nos.close();nsocket.close();break;}
            		 // The chunk is copied because buffer is reused by the next read while the UI
            		 // thread handles the published array later.
            		 byte[] tbuff = new byte[len];
            		 System.arraycopy(buffer, 0, tbuff, 0, len);
            		 if(len>0) publishProgress(tbuff);
            		 len = nis.read(buffer, 0, nis.available());
            	 }              
                 
             }
                 	
         } catch (Exception e) {
        	 ((MainActivity) mParentActivity).showToast(((MainActivity) mParentActivity).getResources().getString(R.string.message_notavalaible));
        	 // true reports a failed connect or read; a normal end of stream returns false below.
        	 return true;
         }
         finally
         {
           try
           {
               // Runs on every exit path, including after the cancel branch; close errors are
               // ignored.
               nis.close();
               nos.close();
               nsocket.close();
           }
           catch (Exception e)
           {/*doNothing*/}
         }
         return false;
     }

     /**
      * The write runs on the writer thread because Android forbids network I/O on the main thread;
      * that one thread sends the commands in the order given. The outer catch also covers nsocket
      * being null before any connection.
      */
     public void SendDataToNetwork(final String cmd) { //You run this from the main thread.
       try {
         if (nsocket.isConnected()) {
         	writer.execute(new Runnable() {
         	      public void run()
         	      {
                 try {
                 	nos.write(cmd.getBytes());     
                 } catch (Exception e) {
                   e.printStackTrace();
                 }
         	      }
         	    });
         } 
       } catch (Exception e) {
       }
     }

     @Override
     protected void onProgressUpdate(byte[]... values) {
       byte[] resultat=values[0];
        if (resultat.length > 0) {
         // Decoded with the platform default charset, matching the write side, which encodes with
         // getBytes().
         receivedbuffer =new String(resultat);
         // A frame is complete once the end marker arrives; dispatch it and reset
         if (receivedbuffer.contains("<END")) {
          receiveframe = receiveframe + receivedbuffer;
          if (MainActivity.activityName.contains("MAIN"))((MainActivity) mParentActivity).analyseCommand(receiveframe);
          if (MainActivity.activityName.contains("ACCESSORY"))((AccessoryActivity) mParentActivity).analyseCommand(receiveframe);
          if (MainActivity.activityName.contains("EXECUTEROUTE"))((RouteExecuteActivity) mParentActivity).analyseCommand(receiveframe);
          if (MainActivity.activityName.contains("CREATEROUTE"))((RouteCreateActivity) mParentActivity).analyseCommand(receiveframe);
          if (MainActivity.activityName.contains("MODIFYROUTE"))((RouteModifyActivity) mParentActivity).analyseCommand(receiveframe);
          if (MainActivity.activityName.contains("FUNCTIONS"))((FunctionsActivity) mParentActivity).analyseCommand(receiveframe);
          if (MainActivity.activityName.contains("CONFIG"))((ConfigTouchesActivity) mParentActivity).analyseCommand(receiveframe);
          if (MainActivity.activityName.contains("ECOSROUTE"))((EcosRouteActivity) mParentActivity).analyseCommand(receiveframe);
          // Exact match here because "CVPOM" and "CVLOCO" both contain "CV"; contains would send
          // those frames to Cv as well.
          if (MainActivity.activityName.equals("CV"))((Cv) mParentActivity).analyseCommand(receiveframe);
          if (MainActivity.activityName.equals("CVPOM"))((CvPom) mParentActivity).analyseCommand(receiveframe);
          if (MainActivity.activityName.equals("CVLOCO"))((CvLoco) mParentActivity).analyseCommand(receiveframe);
          // Empties receiveframe so the next frame starts fresh.
          sb=new StringBuffer(receiveframe);
		  sb.delete(0, sb.length());
		  receiveframe = sb.toString();
         }
         else
       	  { receiveframe = receiveframe + receivedbuffer;
       	  }
        } 
     }

     @Override
     protected void onPostExecute(Boolean result) {
    	 result.booleanValue();
     }
          @Override
          protected void onCancelled() {
          } 
}
