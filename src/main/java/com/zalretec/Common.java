package com.zalretec;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Patterns;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.zalretec.data.DB_S6;
import com.zalretec.data.MyConst;
import com.zalretec.data.MyType;
import com.zalretec.database.DBManager;
import com.zalretec.database.DBParameters;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Helpers shared by the whole app. Multi-byte values are unsigned and little-endian, as in the
 * database decoder.
 */
public class Common {
	public static final String TAG = "zalretec";

	public static final byte[] emptyData = new byte[0];

	public static final String[] ANDROID_12_BLE_PERMISSIONS = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};

	// d[from] is the low byte; to is exclusive.
	public static long fromByteArray(byte[] d, int from, int to) {
		long ret = 0;
		for (int i = to - 1; i >= from; i--) {
			ret = (ret << 8) | (d[i] & 0xFF);
		}
		return ret;
	}

	public static byte[] toBytes(long value, int len) {
		byte[] ret = new byte[len];
		for (int i = 0; i < len; i++) {
			ret[i] = (byte) (value >> (8 * i));
		}
		return ret;
	}

	public static List<Byte> toBytesList(long value, int len) {
		return bytesAsList(toBytes(value, len));
	}

	public static byte[] bytesToArray(List<Byte> list) {
		byte[] ret = new byte[list.size()];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = list.get(i);
		}
		return ret;
	}

	public static List<Byte> bytesAsList(byte[] b) {
		List<Byte> ret = new ArrayList<>(b.length);
		for (byte value : b) {
			ret.add(value);
		}
		return ret;
	}

	public static byte getByteFromString(String s, int begin, int end) {
		return (byte) Integer.parseInt(s.substring(begin, end), 16);
	}

	// Text up to the first 0x00, read as cp1251 (the charset report names are written in).
	public static String getStringFromByteArray(byte[] b) {
		int len = 0;
		while (len < b.length && b[len] != 0) len++;
		return new String(b, 0, len, Charset.forName("cp1251"));
	}

	// CRC-16/MODBUS: reflected polynomial 0xA001, no final XOR. The unit stand-in uses this too.
	public static short Crc16(byte[] data, short init) {
		int crc = init & 0xFFFF;
		for (byte b : data) {
			crc ^= b & 0xFF;
			for (int i = 0; i < 8; i++) {
				crc = ((crc & 1) != 0) ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
			}
		}
		return (short) crc;
	}

	public static void delay(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException ignored) {}
	}

	public static void showToast(Context c, int resId, int duration) {
		if (c != null) showToast(c, c.getString(resId), duration);
	}

	// A null context (detached fragment) shows nothing; calls from other threads are posted to the
	// main thread.
	public static void showToast(final Context c, final String text, final int duration) {
		if (c == null) return;
		Runnable show = () -> Toast.makeText(c, text, duration).show();
		if (Looper.myLooper() == Looper.getMainLooper()) show.run();
		else new Handler(Looper.getMainLooper()).post(show);
	}

	// Runtime Bluetooth permissions exist from Android 12 (API 31) on; below that they are granted.
	public static boolean checkScanPermission(Context c) {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || c == null
				|| ContextCompat.checkSelfPermission(c, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean checkConnectPermission(Context c) {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || c == null
				|| ContextCompat.checkSelfPermission(c, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
	}

	public static String loadAppSettings(Context c, String key, String def) {
		return c.getSharedPreferences("settings", Context.MODE_PRIVATE).getString(key, def);
	}

	public static void saveAppSettings(Context c, String key, String value) {
		c.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString(key, value).apply();
	}

	// Only "en" and "ru" exist as database columns.
	public static String getDefaultLang() {
		return Locale.getDefault().getLanguage().equals("ru") ? "ru" : "en";
	}

	public static String getFileLocation(Context c) {
		return c.getExternalFilesDir(null).getAbsolutePath();
	}

	public static String getTimeString(String pattern, Date date) {
		return new SimpleDateFormat(pattern, Locale.US).format(date);
	}

	// Hours are not wrapped at 24: 90061 s gives "25:01:01".
	public static String getTimeStringFromSeconds(Context c, long seconds) {
		return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}

	// value is in seconds since 1970-01-01 UTC; the offset is already added, so format in UTC.
	public static String getDateStringValue(long value, long offsetSeconds, String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date((value + offsetSeconds) * 1000));
	}

	public static long getTimeOffsetMillis() {
		return TimeZone.getDefault().getOffset(System.currentTimeMillis());
	}

	public static byte getDutModel(byte type) {
		return (type >= 0 && type < MyConst.Const.modelUnitList.length) ? MyConst.Const.modelUnitList[type] : -1;
	}

	// Byte i holds digit i: 0x04030201 gives "1234". Like the writer, only the low four bits count.
	public static String getPasswordString(int pw) {
		StringBuilder ret = new StringBuilder();
		for (int i = 0; i < 4; i++) {
			ret.append((char) ('0' + ((pw >> (8 * i)) & 0x0F)));
		}
		return ret.toString();
	}

	public static boolean isPhoneNumber(String s) {
		return Patterns.PHONE.matcher(s).matches();
	}

	public static boolean isValidEmail(String s) {
		return Patterns.EMAIL_ADDRESS.matcher(s).matches();
	}

	/**
	 * J1939 DTCs of 4 bytes each: SID = b0 | b1 << 8 | (b2 & 0xE0) << 11, FMI = b2 & 0x1F,
	 * count = b3 & 0x7F. Groups of all 0x00 or all 0xFF are padding; a trailing partial group is
	 * ignored.
	 */
	public static ArrayList<MyType.DTC> parseDtcList(byte[] d) {
		ArrayList<MyType.DTC> ret = new ArrayList<>();
		for (int i = 0; i + 4 <= d.length; i += 4) {
			long group = fromByteArray(d, i, i + 4);
			if (group == 0 || group == 0xFFFFFFFFL) continue;
			int sid = (d[i] & 0xFF) | (d[i + 1] & 0xFF) << 8 | (d[i + 2] & 0xE0) << 11;
			ret.add(new MyType.DTC(sid, d[i + 2] & 0x1F, d[i + 3] & 0x7F));
		}
		return ret;
	}

	public static ArrayList<MyType.DTCString> getDTCStrings(Context c, DBManager db, ArrayList<MyType.DTC> list) {
		ArrayList<MyType.DTCString> ret = new ArrayList<>();
		for (MyType.DTC dtc : list) {
			ret.add(new MyType.DTCString(DBParameters.getSIDName(db, dtc.sid), String.valueOf(dtc.fmi), dtc.count));
		}
		return ret;
	}

	/**
	 * Records back to back: the event SPN (4 bytes), then the raw value of each data SPN of
	 * db.getSpnDataListFromEvent, ceil(length / 8) bytes each. Stops at the end, at an event SPN
	 * 0xFFFFFFFF, after 15 events, at a record that does not fit or at a data SPN the database does
	 * not know.
	 */
	public static MyType.TEventsList parseEventsList(DBManager db, byte[] d) {
		MyType.TEventsList list = new MyType.TEventsList();
		int pos = 0;
		events:
		while (list.eventCount < list.events.length && pos + 4 <= d.length) {
			int spnEvent = (int) fromByteArray(d, pos, pos + 4);
			if (spnEvent == -1) break;
			int end = pos + 4;
			ArrayList<MyType.TEventData> dataList = new ArrayList<>();
			for (int spn : db.getSpnDataListFromEvent(spnEvent)) {
				DBManager.TSPN_DB spnDb = db.getSpn(spn);
				if (spnDb == null || end + (spnDb.length + 7) / 8 > d.length) break events;
				MyType.TEventData item = new MyType.TEventData();
				item.spnData = spn;
				item.type = spnDb.data_type;
				item.value = fromByteArray(d, end, end += (spnDb.length + 7) / 8);
				ArrayList<String> spec = db.getSpecifierEventList(spnEvent, spn);
				item.name = DBParameters.getSpnName(db, spn) + (spec.isEmpty() ? "" : " (" + spec.get(0) + ")");
				try {
					float v = db.getSpnValFloat(spn, item.value);
					// Decimals from the factor: 0.05 gives 2.
					int dig = 0;
					for (float f = spnDb.factor; dig < 7 && Math.abs(f - Math.round(f)) > 1e-4; f *= 10) dig++;
					item.valueStr = spnDb.type.equals(DBManager.SPN_TYPE_BIT_FIELD) ? db.getSpnSlotValue(spn, Math.round(v))
							: String.format(Locale.US, "%." + dig + "f", v) + DBParameters.getSpnUnits(db, spn);
				} catch (DBManager.SpnException e) {
					item.valueStr = "--";
				}
				dataList.add(item);
			}
			list.events[list.eventCount].spnEvent = spnEvent;
			list.events[list.eventCount++].dataList = dataList;
			pos = end;
		}
		return list;
	}

	/**
	 * The date-time item (SPN_DATE_TIME, seconds since 1970 UTC) becomes dateTime, shifted by
	 * offsetMillis (-1 = unknown, UTC is shown); every other item is one "name: value" line.
	 */
	public static ArrayList<MyType.EventInfo> getEventInfo(DBManager db, Context c, MyType.TEventsList list, long offsetMillis) {
		ArrayList<MyType.EventInfo> ret = new ArrayList<>();
		SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		for (int i = 0; i < list.eventCount; i++) {
			MyType.EventInfo info = new MyType.EventInfo();
			info.event = DBParameters.getSpnName(db, list.events[i].spnEvent);
			info.dateTime = "--";
			for (MyType.TEventData item : list.events[i].dataList) {
				if (item.spnData != DB_S6.SPN.SPN_DATE_TIME) info.data.add(item.name + ": " + item.valueStr);
				else if (!item.valueStr.equals("--"))
					info.dateTime = format.format(new Date(item.value * 1000 + (offsetMillis == -1 ? 0 : offsetMillis)));
			}
			ret.add(info);
		}
		return ret;
	}
}
