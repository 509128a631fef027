/*
 * Lets the user bind remote-control key codes to ten actions through a popup list. Each binding is
 * stored in the private preferences file "test" and copied into the activity's key array.
 * showWindow builds the popup once and reuses it. Tapping a row opens a notice dialog, and
 * pressing any non-D-pad key while a row is highlighted records that key code for the row through
 * SetKey. CelSetKey sets all ten stored codes to -1, and getkey reads them back with -1 as the
 * default for unset entries. The constructor casts the context to RssClientActivity, so it must be
 * given that activity.
 */
package com.priberio.rssclient.setKey;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.priberio.rssclient.R;
import com.priberio.rssclient.RssClientActivity;

import java.util.ArrayList;
import java.util.List;

public class setKey {
	/**
	 * Message 1 is posted after a key is assigned and message 2 after the bindings are cleared;
	 * any other code shows nothing.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:

				// lv_group is assigned only once showWindow has built the popup.
				if (lv_group != null)
					Toast.makeText(mcontext, "成功設置該按鍵！", Toast.LENGTH_SHORT)
							.show();
				break;
			case 2:
				Toast.makeText(mcontext, "成功的清空已設置的按鍵值！", Toast.LENGTH_SHORT)
						.show();
				break;

			}
		}
	};
	private Dialog noticeDialog;
	private Context mcontext;
	private TextView tv_TextView;
	private ListView lv_group;
	private PopupWindow popupWindow = null;
	private View view;

	private GroupAdapter groupAdapter = null;
	/**
	 * Row labels in list order: index i here matches case i in SetKey and slot i in getkey and in
	 * the activity's key array.
	 */
	public List<String> name = new ArrayList<String>();

	private RssClientActivity mRssClientActivity = null;
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;

	public setKey(Context context) {
		mcontext = context;
		mRssClientActivity = (RssClientActivity) context;
		sharedPreferences = context.getSharedPreferences("test",
				Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();
		initText();
	}

	private void initText() {
		name.clear();
		name.add("設置  播放/暫停  鍵");
		name.add("設置  快進  鍵");
		name.add("設置  快退  鍵");
		name.add("設置  上一頁  鍵");
		name.add("設置  下一頁  鍵");
		name.add("設置  停止  鍵");
		name.add("設置  紅色  鍵");
		name.add("設置  綠色  鍵");
		name.add("設置  黃色  鍵");
		name.add("設置  藍色  鍵");
	}

	public void showWindow(View parent) {

		// The popup and its views are created on the first call only; later calls reuse them but
		// set the listeners again.
		if (popupWindow == null) {
			LayoutInflater layoutInflater = (LayoutInflater) mcontext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			view = layoutInflater.inflate(R.layout.group_list, null);

			lv_group = (ListView) view.findViewById(R.id.lvGroup);
			tv_TextView = (TextView) view.findViewById(R.id.textview);
			tv_TextView.setText("设置遥控按键");

			groupAdapter = new GroupAdapter(mcontext, name);
			lv_group.setAdapter(groupAdapter);

			// Fixed size of 450 by 667 pixels, which is also the width used for centring below.
			popupWindow = new PopupWindow(view, 450, 667);
		}
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);

		// A background is set together with outside-touchable so that a touch outside the popup
		// can dismiss it.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		// Centres the popup horizontally: on a 1280-pixel-wide display, xPos = 640 - 225 = 415.
		WindowManager windowManager = (WindowManager) mcontext
				.getSystemService(Context.WINDOW_SERVICE);
		// 计算xPos(x坐标位置)
		int xPos = windowManager.getDefaultDisplay().getWidth() / 2
				- popupWindow.getWidth() / 2;
		Log.i("coder", "xPos:" + xPos);

		// Shown below parent, offset xPos to the right and 40 down.
		popupWindow.showAsDropDown(parent, xPos, 40);

		tv_TextView.setText("设置遥控按键");

		lv_group.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				showNoticeDialog();
			}
		});
		lv_group.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only ACTION_DOWN is handled, so each press assigns once rather than again on
				// release.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					// 方向鍵和確認鍵用於選擇列表項，不作為可設置的按鍵
					switch (keyCode) {
					case KeyEvent.KEYCODE_DPAD_RIGHT:
					case KeyEvent.KEYCODE_DPAD_LEFT:

					case KeyEvent.KEYCODE_DPAD_UP:
					case KeyEvent.KEYCODE_DPAD_DOWN:
					case KeyEvent.KEYCODE_DPAD_CENTER:
						break;
					// Any other key is bound to the row the D-pad currently highlights.
					default:
						SetKey(event.getKeyCode(),
								lv_group.getSelectedItemPosition());
						mHandler.sendEmptyMessage(1);
						break;
					}
				}
				// Returns false so the list still processes every key, which lets the D-pad keys
				// keep moving the selection.
				return false;
			}

		});
	}

	private void showNoticeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mcontext);
		builder.setTitle("设置遥控按键");
		builder.setMessage("請按其他的按鍵來設置對應的按鍵!如：光棒在\'設置  播放/暫停  鍵'，按遙控的鍵 ,該鍵的操作就是播放/暫停");

		builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();
			}
		});

		noticeDialog = builder.create();
		noticeDialog.show();
	}

	/**
	 * Maps the list position to its preference name, writes the key code under that name, mirrors
	 * it into the activity's array, and then commits.
	 */
	private void SetKey(int key, int position) {
		switch (position) {
		case 0:
			editor.putInt("playpause", key);
			break;
		case 1:
			editor.putInt("qickplay", key);
			break;
		case 2:
			editor.putInt("qickback", key);
			break;
		case 3:
			editor.putInt("pageup", key);
			break;
		case 4:
			editor.putInt("pagedown", key);
			break;
		case 5:
			editor.putInt("dtop", key);
			break;
		case 6:
			editor.putInt("red", key);
			break;
		case 7:
			editor.putInt("greed", key);
			break;
		case 8:
			editor.putInt("yellow", key);
			break;
		case 9:
			editor.putInt("blue", key);
			break;

		}
		mRssClientActivity.key[position] = key;
		// commit writes to storage synchronously before SetKey returns.
		editor.commit();

	}

	// 清空按鍵設置
	public void CelSetKey() {

		// -1 matches the default in getkey, so a cleared binding reads the same as one that was
		// never set.
		editor.putInt("playpause", -1);
		editor.putInt("qickplay", -1);
		editor.putInt("qickback", -1);
		editor.putInt("pageup", -1);
		editor.putInt("pagedown", -1);
		editor.putInt("dtop", -1);
		editor.putInt("red", -1);
		editor.putInt("greed", -1);
		editor.putInt("yellow", -1);
		editor.putInt("blue", -1);
		editor.commit();
		mHandler.sendEmptyMessage(2);
	}

	// 获取已经设置的按钮的code的值
	public int[] getkey() {
		// Builds a new ten-slot array on each call, in the same order as name.
		int[] key = new int[10];
		key[0] = sharedPreferences.getInt("playpause", -1);
		key[1] = sharedPreferences.getInt("qickplay", -1);
		key[2] = sharedPreferences.getInt("qickback", -1);
		key[3] = sharedPreferences.getInt("pageup", -1);
		key[4] = sharedPreferences.getInt("pagedown", -1);
		key[5] = sharedPreferences.getInt("dtop", -1);
		key[6] = sharedPreferences.getInt("red", -1);
		key[7] = sharedPreferences.getInt("greed", -1);
		key[8] = sharedPreferences.getInt("yellow", -1);
		key[9] = sharedPreferences.getInt("blue", -1);
		return key;
	}
}
