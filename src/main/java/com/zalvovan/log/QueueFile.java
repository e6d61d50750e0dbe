/*
 * Keeps JSON objects in a queue stored in a file under the app's files directory, shared through
 * one lazily created instance. Each public method first calls init, which opens the queue file
 * once the application context is available. Until then, calls log an error and return null or 0.
 * The inner converter writes each object as its JSON text and parses the bytes back on read.
 */
package com.zalvovan.log;

import android.content.Context;

import com.zalvovan.Log;
import com.zalvovan.core.ActivityManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

import com.squareup.tape.FileObjectQueue;

public class QueueFile {
	
	FileObjectQueue fileObjectQueue;
	
	private QueueFile() {
	}
	
	public static QueueFile getInstance() {
		return QueueFileHolder.instance;
	}
	
	/**
	 * The holder class is initialised on the first getInstance call, so the instance is created
	 * then and only once.
	 */
	private static class QueueFileHolder {
		static final QueueFile instance = new QueueFile();
	}
	
	public class JSONConverter implements FileObjectQueue.Converter<JSONObject>
	{
		public void toStream(JSONObject jsonObject, OutputStream outputStream) {
			if (null == jsonObject) {
				Log.e(TAG, "jsonObject is null");
				return;
			}
			
			if (null == outputStream) {
				Log.e(TAG, "outputStream is null");
				return;
			}

			try {
				outputStream.write(jsonObject.toString().getBytes("UTF-8"));
				outputStream.close();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		public JSONObject from(byte[] bytes) {
			if (null == bytes) {
				Log.e(TAG, "bytes is null");
				return null;
			}
			
			try {
				return new JSONObject(new String(bytes));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
	}
	
	private void init() {
		// A failed open leaves the field null, so the next public call tries to open the file
		// again.
		if (null != fileObjectQueue) {
			return;
		}
		
		Context context = ActivityManager.getInstance().getApplicationContext();
		if (null == context) {
			Log.e(TAG, "context is null");
			return;
		}
		
		try {
			fileObjectQueue = new FileObjectQueue<JSONObject>(new File(context.getFilesDir(), "Zalvovan_Fail_Log"), new JSONConverter());
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
	
	public void add(JSONObject jsonObject) {
		init();
		
		if (null == jsonObject) { 
			Log.e(TAG, "jsonObject is null");
			return;
		}
		
		if (null == fileObjectQueue) {
			Log.e(TAG, "fileObjectQueue is null");
			return;
		}
		
		fileObjectQueue.add(jsonObject);
	}
	
	public JSONObject peek() {
		init();
		
		if (null == fileObjectQueue) {
			Log.e(TAG, "fileObjectQueue is null");
			return null;
		}
		
		int size = fileObjectQueue.size();
		Log.v(TAG, "fileObjectQueue.size() " + String.valueOf(size));

		if (0 == size) {
			return null;
		}
		
		// Reading the head and then removing it makes each call consume one entry: with size 2,
		// two calls return both entries and a third returns null.
		JSONObject jsonObject = (JSONObject) fileObjectQueue.peek();
		fileObjectQueue.remove();
		return jsonObject;
	}
	
	public int size() {
		init();
		
		if (null == fileObjectQueue) {
			Log.e(TAG, "fileObjectQueue is null");
			return 0;
		}
		return fileObjectQueue.size();
	}

	private final String TAG = QueueFile.class.getSimpleName();
}
