/*
 * Writes diagnostic text into report files on external storage and then opens a mail chooser with
 * those files attached. create opens a writer and records its path in files; print and printFiles
 * write into that writer; close flushes it. send builds one chmod command per recorded path and
 * hands it with cmdHandler to ccc71_simple_runner, and any message reaching cmdHandler builds the
 * mail from recipients, subject, mailContent and files. Writers must be closed before send, or
 * text still in the 100-character buffer never reaches the attached file.
 */
package ccc71.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

public class ccc71_email {

	public StringBuilder mailContent = new StringBuilder();
	public String recipients = null;
	public String subject = null;
	public List<String> files = new ArrayList<String>();
	/**
	 * Ignores the message content and reads the fields at the moment it runs, so changes made
	 * after send still affect the mail; the no-argument Handler binds to the looper of the
	 * constructing thread.
	 */
	private Handler cmdHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			email(context, recipients, subject, mailContent.toString(), files);
		}
	};
	
	private Context context;
	
	public ccc71_email(Context ctx) {
		// Only the application context is kept, which is why email must add FLAG_ACTIVITY_NEW_TASK
		// before starting the chooser.
		this.context = ctx.getApplicationContext();
		
	}
	
	@SuppressWarnings("deprecation")
	public BufferedWriter create(String output) {
		
		BufferedWriter file = null;
		File outputFile = new File(output);
		
		// When external storage exists only the file name is kept, so "/data/x/report.txt" becomes
		// "<storage>/report.txt"; otherwise the given path is used unchanged.
		File sdDir = Environment.getExternalStorageDirectory();
		if (sdDir != null && sdDir.exists())
			outputFile = new File(sdDir.getAbsolutePath()+"/"+outputFile.getName());

		// The path is recorded even if opening fails below, so send still changes its mode and
		// attaches it.
		files.add(outputFile.getAbsolutePath());
			
		try {
			// Returns null when the file can't be opened; print and close then swallow the
			// resulting exceptions.
			file = new BufferedWriter(new FileWriter(outputFile, false), 100);
		} catch (Exception e) {}	
		
		return file;
	}
	
	public void close(BufferedWriter bw) {
		try {
			bw.close();
		} catch (Exception e) {}
	}
	
	public void print(BufferedWriter bw, String msg) {
		
		try {
			bw.write(msg);
		} catch (Exception e) {}
		
	}
	
	public void printFiles(BufferedWriter bw, String path, boolean direct) {
		
		print(bw, "\r\nContent of "+path+"\r\n");
		
		File power_supply_folder = new File(path);
		String[] folder_list = power_supply_folder.list();
		if (folder_list == null)
			folder_list = new String[] {path};
		if (direct)
			folder_list = new String[] {""};
		if (folder_list != null)
			for (String folder : folder_list) {
				File test_folder = new File(path+"/"+folder);
				if (test_folder.isDirectory() && test_folder.exists()) {
					String[] file_list = test_folder.list();
					if (file_list != null)
						for (String file : file_list) {
							File test_file = new File(path+"/"+folder+"/"+file);
							
							if (test_file.isFile() && test_file.exists()) {
								try {
									FileReader fr = new FileReader(test_file);
									BufferedReader br = new BufferedReader(fr, 1024);
									print(bw, test_file.getAbsolutePath()+":\r\n");
									while (true) {
										String line = br.readLine();
										if (line == null)
											break;
										print(bw, line+"\r\n");
									}
									br.close();
									fr.close();
								} catch (Exception e) {
									// Lines already copied stay in the output before this marker.
									print(bw, test_file.getAbsolutePath()+": Unreadable\r\n");
								}
							}
						}
				}
			}
	}

	public void send() {
		StringBuilder sb = new StringBuilder();
		// With no created files nothing is sent at all, not even a mail without attachments.
		if (files == null || files.size() == 0)
			return;
		for (String file : files) {
			sb.append("chmod 666 "+file+"\n");
		}
		new ccc71_simple_runner(sb.toString(), cmdHandler);
	}
	
	private static void email(Context context, String emailTo, String subject, String emailText, List<String> filePaths) {
	  Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
	  emailIntent.setType("message/rfc822");
	  emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { emailTo });
	  emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
	  emailIntent.putExtra(Intent.EXTRA_TEXT, emailText);
	  if (filePaths != null && filePaths.size() != 0) {
		  ArrayList<Uri> uris = new ArrayList<Uri>();
		  for (String file : filePaths) {
			  // convert from paths to Android friendly Parcelable Uri's
			  
			  try {
				  File fileIn = new File(file);
				  Uri u = Uri.fromFile(fileIn);
				  uris.add(u);
			  } catch (Exception e) {}
	      }
		  emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
	  }
	  // Always shows the chooser, even when a single mail app exists.
	  Intent newIntent = Intent.createChooser(emailIntent,"Request phone support...");
	  newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	  
	  context.startActivity(newIntent);
	}	
}
