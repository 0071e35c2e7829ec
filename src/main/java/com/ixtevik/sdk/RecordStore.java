/*
 * Stores numbered byte records as files in an app directory named rms_ plus the store name, with a
 * config file that holds a header. openRecordStore creates or loads the store and its in-memory
 * record count and size list. addRecord, setRecord and deleteRecord change the files and that
 * list, and closeRecordStore writes the header back, so the count and sizes persist only after it
 * is called. Each record is a file named r followed by its id, and ids are expected to run from 1
 * to the record count.
 */
package com.ixtevik.sdk;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

class RecordStore{
	
	private String recordName = "";//rms名字
	private File mFile = null;//目录文件
	private RecordStore(){}
	/**
	 * Byte length of each record, where entry i belongs to record i+1; it is saved in the config
	 * header after the count.
	 */
	private Vector<Integer> size = new Vector<Integer>();
	
	public String getName(){
		return recordName;
	}
	/**
	 * Deletes every file in the store directory, then the directory itself.
	 */
	public static void deleteRecordStore(String recordStoreName){
		File file = IxteVikClient.rmsActivity.getDir("rms_"+recordStoreName, 0);
		if(file.exists()){
			String[] recordName = file.list();
			for(int i= 0;i<recordName.length;i++){
				File tempFile = new File(file, recordName[i]);
				tempFile.delete();
			}
			file.delete();
		}
	}
	/**
	 * 存储记录的最后一次修改
	 */
	private long lastModifiedTime = 0;
	/**
	 * 下一个记录id
	 */
	private int curId;
	public int getNextRecordID(){
		// Record ids are 1-based and kept contiguous, so the next one follows the last.
		return recordNum+1;
	}
	/**
	 * 存储中记录数
	 */
	private int recordNum = 0;
	public int getNumRecords(){
		return recordNum;
	}
	/**
	 * 关闭当前保存的记录
	 */
	public void closeRecordStore(){
		// Header layout: modification time as a long, record count as an int, then one int per
		// size entry. The header is rewritten only if the file exists, which openRecordStore
		// ensures for new stores.
		File file_config = new File(mFile, "config");
		try {			
			if(file_config.exists()){
				FileOutputStream fos = new FileOutputStream(file_config);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(bos);
				dos.writeLong(lastModifiedTime);
				dos.writeInt(recordNum);
				for(int i=0;i<size.size();i++){
					dos.writeInt(size.elementAt(i));
				}
				fos.write(bos.toByteArray());
				fos.close();
				bos.close();
			}			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 删除当前记录
	 * @param recordId
	 */
	public void deleteRecord(int recordId){		
		File file = new File(mFile, "r" + Integer.toString(recordId));
		
		//删除recordId文件时应把之后的id前移一位
		file.delete();
		// Example: with three records, deleting 1 removes r1, renames r2 to r1 and r3 to r2, and
		// drops the first size entry, leaving two records.
		for (int i = recordId + 1; i <= recordNum; i++) {
			File newFile = new File(mFile, "r" + Integer.toString(i - 1));
			file = new File(mFile, "r" + Integer.toString(i));
			file.renameTo(newFile);
		}
		if (recordId >= 1 && recordId <= size.size()) {
			size.remove(recordId - 1);
		}
		lastModifiedTime = System.currentTimeMillis();
		recordNum--;
	}
	/**
	 * The caller chooses the id. Sizes are appended in call order, so they match ids only when
	 * records are added as 1, 2, 3 and so on. The count is raised only when the write succeeds.
	 */
	public int addRecord(byte[] data, int offset, int numBytes, int recordId){		
		if (offset < 0 || offset > data.length || numBytes < 0 || numBytes > data.length){
			throw new IndexOutOfBoundsException();
		}
		File file = new File(mFile, "r" + Integer.toString(recordId));
		FileOutputStream os;
		try {
			// If the write fails, the error is logged and the count and size list stay unchanged,
			// so the returned count does not include this record.
			file.createNewFile();
			os = new FileOutputStream(file);
			os.write(data, offset, numBytes);
			os.close();
			size.add(new Integer(numBytes));
			recordNum++;
			lastModifiedTime = System.currentTimeMillis();
		} catch (IOException e) {
			Log.e("addRecord", e.toString());
		}		
		return recordNum;
	}
	/**
	 * Reads the file with one read call sized by available(); returns null when the file does not
	 * exist or cannot be opened.
	 */
	public byte[] getRecord(int recordId){
		byte[] data = null;
		File file = new File(mFile, "r" + Integer.toString(recordId));
		if (file.exists()) 
		{
			try {
				FileInputStream is = new FileInputStream(file);
				int len = is.available();
				data = new byte[len];
				is.read(data);
				is.close();
			} catch (FileNotFoundException e) {
				Log.e("getRecord", e.toString());
			} catch (IOException e) {
				Log.e("getRecord", e.toString());
			}
		}
		return data;			
	}
	/**
	 * Ids outside 1 to the record count give 0; otherwise it reads at most the space left after
	 * offset in one read call and returns the count that read reports.
	 */
	public int getRecord(int recordId, byte[] buffer, int offset){
		if(recordId < 1||recordId > recordNum){
			return 0;
		}
		int readed = 0;
		File file = new File(mFile, "r" + Integer.toString(recordId));
		if(file.exists()){
			try {
				FileInputStream is = new FileInputStream(file);
				int len = buffer.length - offset;
				readed = is.read(buffer, offset, len);
				is.close();
			} catch (FileNotFoundException e) {
				Log.e("getRecord", e.toString());
			} catch (IOException e) {
				Log.e("getRecord", e.toString());
			}
		}
		return readed;
	}
	/**
	 * Answered from the in-memory size list, not from the file.
	 */
	public int getRecordSize(int recordId){
		int len = size.size();
		if(recordId < 1 ||recordId > len){
			return 0;
		}
		return size.elementAt(recordId - 1);	
	}
	public int getSize(){
		if(size == null){
			throw new NullPointerException();
		}
		int i;
		int len = size.size();
		// This local shadows the field, hence this.size in the loop.
		int size = 0;
		for (i = 0; i < len; i++ ){
			size += this.size.elementAt(i);
		}
		return size;
	}
	public void setRecord(int recordId, byte[] newData, int offset, int numBytes){
		if (offset < 0 || offset > newData.length || numBytes < 0 || numBytes > newData.length){
			throw new IndexOutOfBoundsException();
		}
		File file = new File(mFile, "r" + Integer.toString(recordId));
		try {
			// A missing record is reported by printing the FileNotFoundException; nothing is
			// written and the size list is unchanged.
			if (!file.exists()){
				throw new java.io.FileNotFoundException();
			}
			FileOutputStream os = new FileOutputStream(file);
			os.write(newData, offset, numBytes);
			os.close();
			System.out.println("numBytes:"+numBytes+"|"+recordId);
			if(recordId>0)
				size.set(recordId-1, new Integer(numBytes));
			lastModifiedTime = System.currentTimeMillis();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static RecordStore openRecordStore(String recordStoreName, boolean createIfNecessary){
		RecordStore record = new RecordStore();		
		// getDir creates the directory if needed, so an empty listing means a store with no config
		// file yet.
		record.mFile = IxteVikClient.rmsActivity.getDir("rms_"+recordStoreName, 0);
		String[] files = record.mFile.list();
		int len = files.length;
		if(len == 0){
			// Without createIfNecessary, the empty directory is removed and a NullPointerException
			// signals that the store does not exist.
			if (!createIfNecessary){
				record.mFile.delete();
				Log.w("openRecordStore", "the RecordStore named"+recordStoreName+"doesn't exist");
				throw new NullPointerException();
			}
			File file = new File(record.mFile, "config");
			//向rms头文件中写入初始信息
			record.recordName = recordStoreName;
			record.recordNum = 0;
			record.curId = -1;
			record.lastModifiedTime = System.currentTimeMillis();
			try {
				file.createNewFile();
				FileOutputStream os = new FileOutputStream(file);
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				DataOutputStream dout = new DataOutputStream(bout);
				dout.writeLong(record.lastModifiedTime);
				dout.writeInt(record.recordNum);
				// One zero size entry is written although the count is 0; loading reads only as
				// many sizes as the count says, so this entry is skipped.
				dout.writeInt(0);		
				os.write(bout.toByteArray());
				os.close();
				bout.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		
			return record;
		}else{
			record.recordName = recordStoreName;	
			record.curId = 0;
			File file_config = new File(record.mFile, "config");
			// If config is missing, the store opens with no records and an empty size list.
			if(file_config.exists()){
				try {
					FileInputStream fis = new FileInputStream(file_config);			
					byte[] data = new byte[fis.available()];
					fis.read(data);
					ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
					DataInputStream dis = new DataInputStream(byteIn);
					record.lastModifiedTime = dis.readLong();					
					record.recordNum = dis.readInt();
					int size = 0;
					// Reads exactly recordNum sizes, in record order.
					for (int i = 0; i < record.recordNum;i++){
						size = dis.readInt();
						record.size.addElement(new Integer(size));						
					}
					byteIn.close();
					fis.close();
				} catch (FileNotFoundException e) {
					Log.e("OpenRecordStore",e.toString());
				} catch (IOException e) {
					Log.e("OpenRecordStore",e.toString());
				}
			}
			return record;
		}				
	}
	public static String[] listRecordStores(){
		return null;
	}
}
