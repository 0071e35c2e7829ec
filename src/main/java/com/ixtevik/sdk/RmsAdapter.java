/*
 * Maps a key and a zero-based index onto a RecordStore and its one-based record id, opening the
 * store afresh on every call. One lazily created, lock-guarded instance records each key it has
 * opened, so removeAll deletes only those stores.
 */
package com.ixtevik.sdk;

import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * 按 key 存取字符串：每个 key 一个 RecordStore，第 index 项是记录 index+1，文字存为 UTF-8。
 * 每次存取都重新打开存储，所以在 IxteVikClient.rmsActivity 设好之前不碰 activity。
 */
class RmsAdapter {
	private static RmsAdapter instance;
	/** 打开过的存储，removeAll 删除它们 */
	private final Vector<String> opened = new Vector<String>();

	public static synchronized RmsAdapter getInstance() {
		if (instance == null) {
			instance = new RmsAdapter();
		}
		return instance;
	}

	private RecordStore open(String key) {
		if (!opened.contains(key)) {
			opened.addElement(key);
		}
		return RecordStore.openRecordStore(key, true);
	}

	public String getString(String key, int index) {
		RecordStore rs = open(key);
		// An index at or past the record count reads as null; with 2 records, index 2 returns
		// null.
		byte[] data = index < rs.getNumRecords() ? rs.getRecord(index + 1) : null;
		return data == null ? null : new String(data, StandardCharsets.UTF_8);
	}

	public void put(String key, String value, int index) {
		RecordStore rs = open(key);
		byte[] data = value.getBytes(StandardCharsets.UTF_8);
		// An existing slot is overwritten in place. Otherwise a new record is added, with index+1
		// passed along.
		if (index < rs.getNumRecords()) {
			rs.setRecord(index + 1, data, 0, data.length);
		} else {
			rs.addRecord(data, 0, data.length, index + 1);
		}
		rs.closeRecordStore();
	}

	public void removeAll() {
		for (String key : opened) {
			RecordStore.deleteRecordStore(key);
		}
		// Emptying the list after deleting means a later removeAll only touches stores opened
		// since this one.
		opened.clear();
	}
}
