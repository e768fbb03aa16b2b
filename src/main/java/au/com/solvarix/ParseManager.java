/*
 * Initialises the Parse SDK in the constructor. downloadExtensionFiles then looks up a list
 * object, returns the URLs of the audio files it names and reports progress to the loading task. A
 * missing list, a missing field or a thrown exception yields null, and for an exception its
 * message is kept in errorMsg.
 */
package au.com.solvarix;

import android.content.Context;
import android.util.Log;

import au.com.evrevio.evrevio.LoadingActivity;

import com.parse.Parse;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;

public class ParseManager {
	
	public String errorMsg=null;
	LoadingActivity.LoadTask task;
	
	public ParseManager (Context context, String applicationId, String clientKey)	{
		Parse.initialize(context, applicationId, clientKey);
	}
	
	public String[] downloadExtensionFiles(LoadingActivity.LoadTask task, String targetpath, String listClass, String dataClass)	{
		this.task=task;
		try {
			ArrayList<String> outfiles=new ArrayList<String>();
			//get file list
			ParseQuery<ParseObject> query=ParseQuery.getQuery(listClass);
			ParseObject plist=query.getFirst();
			if (plist==null)	{
				Log.d("PARSE", "ERROR: plist == null");
				return null;
			}
			ArrayList<String> fileids=(ArrayList<String>)plist.get("fileList");
			if (fileids==null)	{
				Log.d("PARSE", "ERROR: fileids == null");
				return null;
			}
			
			Log.d("PARSE", "fileids:"+fileids.size());            

			// Progress starts at 1 and grows by 80 divided by the file count for each file, so
			// four files report 21, 41, 61 and 81. With an empty list the loop is skipped and an
			// empty array is returned.
			float progressleft=80;
			float progress=1;
			float percent=progressleft/fileids.size();

			
			for (String id: fileids)	{
				Log.d("PARSE", "Start download:"+id);

				query=ParseQuery.getQuery(dataClass);
				query.whereEqualTo("objectId", id);
				ParseObject po=query.getFirst();
				ParseFile zfile=(ParseFile)po.get("audiodata");
				outfiles.add(zfile.getUrl());

				progress+=percent;
				task.doProgress((int)progress);
				Log.d("PARSE", "End download:"+id);
			}
			
			return outfiles.toArray(new String[outfiles.size()]);
		} catch (Exception ex) {
			ex.printStackTrace();
			errorMsg=ex.getMessage();
		}
		return null;
	}
	

	


}
