/*
 * Opens a TCP connection to a configured server in a background task, asks it for a list of
 * objects and then asks for four properties of each one. The address and port come from
 * RtDrive.cfg, and built-in defaults are used when no address was read. NetworkAccessoryTask reads
 * raw chunks on its worker thread and passes them to the main thread. There onProgressUpdate
 * gathers them in receiveframe until a chunk contains "<END". analyseCommand then cuts the text
 * into blocks, each closed by a "<END " line, and decodeCommand acts on each block. Writes go
 * through one shared single-thread executor, so commands leave in the order they were sent.
 */
package com.dalvito.rtdrive;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TestActivity extends Activity {

	private String ipaddressofserver;
	private int port;
	SocketAddress sockaddr;
	Socket nsocket;
	/**
	 * This timeout applies only to connect. No timeout is set on the read.
	 */
	private int timeoutconnection = 750; // in ms
	/**
	 * Holds the text gathered from the chunks received so far. It is only touched on the main
	 * thread, by onProgressUpdate and analyseCommand.
	 */
	private String receiveframe = "";
	private boolean watchdog = false;
	private int timewd = 0;
	private boolean hasbeendisconnected = false;
	
	Timer timer;
	TimerTask timerTask;
	NetworkAccessoryTask networktask;
	/**
	 * There is one thread, static and shared by all instances, so queued writes run one at a time
	 * in submission order.
	 */
	private static final ExecutorService writer = Executors.newSingleThreadExecutor();
	
	String accessoryId = "";
	
	/**
	 * Holds the ids from the latest queryObjects reply, in reply order. It is cleared and refilled
	 * on each such reply.
	 */
	List<String> listaccid = new ArrayList<String>();
	List<String> listaccname1 = new ArrayList<String>();
	List<String> listaccname2 = new ArrayList<String>();
	List<String> listaccname3 = new ArrayList<String>();
	List<String> listaccsymbol = new ArrayList<String>();
	List<String> listacctate = new ArrayList<String>();
	
	/**
	 * Static, so other classes can read it. It is set to true once the socket connects.
	 */
	public static boolean isconnected;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test);
		
		try {
			readDataConfig();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// No address was read, because the file was missing or empty, so the defaults apply.
		if (ipaddressofserver == null) {
			ipaddressofserver = "192.168.1.2";
			port = 15471;
		}
		
		networktask = new NetworkAccessoryTask();
		networktask.execute();
	}

	@Override
	protected void onDestroy() {
		// Closing the socket ends the task's read, and with it the task.
		networktask.cancel(true);
		try {
			nsocket.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
	
	// Asynchronous Background Task
	public class NetworkAccessoryTask extends AsyncTask<Void, byte[], Boolean> {
		InputStream nis;
		OutputStream nos;
		@Override
		protected void onPreExecute() {
			Log.i("AsyncTask", "onPreExecute");
		}

		@Override
		protected Boolean doInBackground(Void... params) { // This runs on a
															// different thread
			boolean result = false;
			try {
				showToast("TEST");
				Log.i("Accesory AsyncTask", "doInBackground: Creating socket");
				sockaddr = new InetSocketAddress(ipaddressofserver, port);
				nsocket = new Socket();
				// This blocks for up to timeoutconnection ms and throws on failure, which the
				// IOException branch reports with a toast.
				nsocket.connect(sockaddr, timeoutconnection);

				if (nsocket.isConnected()) {
					isconnected = true;
					watchdog = false;
					timewd = 0;
					nis = nsocket.getInputStream();
					nos = nsocket.getOutputStream();
					Log.i("Accessory AsyncTask",
							"doInBackground: Socket created, streams assigned");
					Log.i("Accessory AsyncTask",
							"doInBackground: Waiting for inital data...");
					// The first command goes out before the read loop starts, and its reply is
					// picked up by that loop.
					SendDataToNetwork("queryObjects(11)");
					// A reply may be split across several reads, or several replies may arrive in
					// one read. onProgressUpdate handles both by accumulating text.
					byte[] buffer = new byte[16384];
					int read;

					showToast(getResources()
							.getString(R.string.message_connected));

					if (hasbeendisconnected == true) {
						hasbeendisconnected = false;
					}

					/*
					 * Keep listening to the InputStream until an exception
					 * occurs
					 */
					// The read waits for data and gives -1 once the station closes the connection.
					while ((read = nis.read(buffer)) != -1) {
						// Cancellation is only checked after a read returns, so a cancel takes
						// effect on the next chunk or when the socket is closed.
						if (isCancelled()) {
							nis.close();
							nos.close();
							nsocket.close();
							break;
						}
						/* Create a byte array with just the relevant data */
						byte[] tempdata = new byte[read];
						System.arraycopy(buffer, 0, tempdata, 0, read);
						// Send all data to onProgressUpdate at once but as byte
						// array
						publishProgress(tempdata);
					}
				} else {
					showToast(getResources().getString(
							R.string.message_notavalaible));
				}

			} catch (IOException e1) { // connection failed, stream may have
										// failed
				e1.printStackTrace();
				Log.i("RtDrive AsyncTask", "doInBackground: IOException");
				showToast(getResources().getString(
						R.string.message_notavalaible));
				result = true;
			} catch (Exception e2) {
				e2.printStackTrace();
				Log.i("RtDrive AsyncTask", "doInBackground: Exception");
				result = true;
			} finally {
				// This runs on every exit path and closes the streams and then the socket.
				try {
					nis.close();
					nos.close();
					nsocket.close();
				} catch (IOException e6) {
					e6.printStackTrace();
				} catch (Exception e7) {
					e7.printStackTrace();
				}
			}
			Log.i("RtDrive AsyncTask", "doInBackground: Finished");
			return result;
		}

		/**
		 * The command bytes are written as they are, with no terminator added and the platform
		 * default charset. The write runs on the writer thread, off the main thread, in the order
		 * given.
		 */
		public void SendDataToNetwork(final String cmd) {
			try {
				if (nsocket.isConnected()) {
					Log.i("RtDrive AsyncTask",
							"SendDataToNetwork: Writing received message to socket");
					// The Runnable captures cmd, which is why the parameter is final.
					writer.execute(new Runnable() {
						public void run() {
							try {
								nos.write(cmd.getBytes());
							} catch (IOException e) {
								Log.i("RtDrive AsyncTask",
										"SendDataToNetwork: Message send failed. Caught an exception");
							}
						}
					});
				} else {
					Log.i("RtDrive AsyncTask",
							"SendDataToNetwork: Cannot send message. Socket is closed");
				}
			} catch (Exception e) {
				Log.i("RtDrive AsyncTask",
						"SendDataToNetwork: Message send failed. Caught an exception");
			}
		}

		@Override
		protected void onProgressUpdate(byte[]... values) {
			// publishProgress is called with one array, so only values[0] is used.
			if (values[0].length > 0) {
				// The bytes are decoded with the platform default charset.
				String valeur = new String(values[0]);
				// For example, the chunks "<REPLY queryObjects(11)>\n1\n" and "2\n<END 0 (OK)>\n"
				// arrive in turn. The first is only appended, and the second triggers analysis of
				// both together.
				if (valeur.contains("<END")) {
					Log.i("RTDrive AsyncTask", new String(values[0]));
					Log.i("RTDrive AsyncTask", "***");
					receiveframe += valeur;
					// call analyse function
					analyseCommand(receiveframe);
					// clear receive frame
					StringBuffer sb = new StringBuffer(receiveframe);
					sb.delete(0, sb.length());
					// This leaves receiveframe empty for the next frame.
					receiveframe = sb.toString();
					Log.i("RTDrive AsyncTask", "receiveframe " + receiveframe);

				} else {
					receiveframe += valeur;

				}
			}

		}

		@Override
		protected void onCancelled() {
			Log.i("RtDrive AsyncTask", "Cancelled.");

		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				Log.i("RtDrive AsyncTask",
						"onPostExecute: Completed with an Error.");
			} else {
				Log.i("RtDrive AsyncTask", "onPostExecute: Completed.");
			}
		}
	}

	// Read Data IP Server
	private void readDataConfig() throws IOException {
		FileInputStream iss;
		try {
			iss = openFileInput("RtDrive.cfg");
			if (iss != null) {
				InputStreamReader inputStreamReader = new InputStreamReader(iss);
				BufferedReader bufferedReader = new BufferedReader(
						inputStreamReader);
				String receiveString = "";
				int i = 1;
				// Line one is the address and line two is the port. The counter stops at 3, so any
				// later lines are ignored.
				while ((receiveString = bufferedReader.readLine()) != null) {
					switch (i) {
					case 1:
						ipaddressofserver = receiveString;
						break;
					case 2:
						port = Integer.parseInt(receiveString);
						break;
					}

					if (i < 3) {
						i++;
					}
				}
				iss.close();
				return;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Posts to the UI thread, so it can be called from doInBackground's worker thread.
	 */
	public void showToast(final String toast) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(TestActivity.this, toast, Toast.LENGTH_SHORT)
						.show();
			}
		});
	}
	
	/**
	 * The line must contain "[" followed by "]", or substring throws. Two characters are cut from
	 * each side of the brackets. For example, `5 name1["AB"]` first becomes `["AB"]`, and
	 * substring(2, 4) then gives "AB".
	 */
	private String extractInformation(String line) {
		line = line.substring(line.indexOf("["));
		return line.substring(line.indexOf("[") + 2, line.indexOf("]") - 1);
	}

	/**
	 * Lines are gathered until one starts with "<END ". That block, including its end line, is
	 * decoded, and a new block is started.
	 */
	private void analyseCommand(String frame) {

		String[] lines = frame.split("\n");

		String block = "";
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].startsWith("<END ")==false) {
				block += lines[i]+"\n";
			} else {
				if (lines[i].startsWith("<END ")==true) {
					block += lines[i]+"\n";
					decodeCommand(block);
					block = "";
				}
			}
			
		}
		
		receiveframe = "";
	}

	private void decodeCommand(String frame) {
		// Cleared for every decoded block.
		watchdog = false;
		String[] lines = frame.split("\n");
		showToast(frame);
		
		// Only blocks whose last line starts with "<END 0 (OK)" pass this check.
		if (lines[lines.length-1].startsWith("<END 0 (OK)") == true) {
			// A name1 reply for any of the requested ids.
			if (lines[0].startsWith("<REPLY get(") == true && lines[0].endsWith(",name1)>") == true) {
				// The value is taken from the line just after the header.
				String name = extractInformation(lines[1]);
				if (name.isEmpty()==false) {
					listaccname1.add(name);
				}
			}
	
			// Every line between the header and the end line is taken as an id, and then four get
			// commands are queued for each id. For example, ids 5 and 7 give eight commands: 5's
			// name1, name2, name3 and symbol, then the same for 7. Their replies come back later
			// as separate blocks.
			if (lines[0].startsWith("<REPLY queryObjects(11)>") == true) {
				listaccid.clear();
				for (int i=1;i<lines.length-1;i++) {
					listaccid.add(lines[i]);
				}
				
				listaccname1.clear();
				listaccname2.clear();
				listaccname3.clear();
				listaccsymbol.clear();
				for (int i=0;i<listaccid.size();i++) {
					accessoryId = listaccid.get(i);
					networktask.SendDataToNetwork("get("+accessoryId+",name1)");
					networktask.SendDataToNetwork("get("+accessoryId+",name2)");
					networktask.SendDataToNetwork("get("+accessoryId+",name3)");
					networktask.SendDataToNetwork("get("+accessoryId+",symbol)");
				}
				showToast("toto");

			}

			if (lines[0].startsWith("<EVENT ") == true) {
				
			}
		}
		

		// This check runs whatever the end status is, and it reads the line after the header.
		if (lines[0].startsWith("<EVENT 1>") == true || lines[0].startsWith("<REPLY get(1,status)>") == true) {
			if (lines[1].contains("[GO]") == true) {
				
			} else {
				if (lines[1].contains("[STOP]") == true) {
					
				}
			}
		}
	}

	
}
