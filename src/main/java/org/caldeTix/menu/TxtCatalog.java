/*
 * Activity that shows a chapter catalog for the book open in the reader and jumps to the chosen
 * entry. Each book gets its own preferences store, named by the MD5 hex of its file path; the
 * first visit runs a background text search, and later visits rebuild the list from the stored
 * entries. Worker threads never touch views: they post message 1 (install the adapter) or message
 * 2 (progress percent) to the UI-thread handler. The titles, positions and cnt fields are shared
 * between the search, the stored copy, the click handlers and delete_it. The options menu can wipe
 * the store, optionally followed by a fresh search.
 */
package org.caldeTix.menu;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;

import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.zlibrary.core.application.ZLApplication;
import org.geometerplus.zlibrary.ui.androidDaoCaoXie.R;

public class TxtCatalog extends Activity{
	private SharedPreferences sharedata;
	private FBReaderApp fbreader;
	private SharedPreferences.Editor sharedataEdit;
	/**
	 * cnt is the index of the last filled entry, so -1 means an empty catalog; menuPosition
	 * remembers which row opened the context menu.
	 */
	private int menuPosition, cnt;
	private Handler handler;
	private TextView intelligentCatalog;
	private ProgressDialog autoDialog;
	private String Filename;
	private ViewGroup noCatalogView;
	
	/**
	 * Search only ever passes the first pattern to findHeadings.
	 */
	private final String [] headingPatterns = { "第章","第节 ","第篇","第回","第卷" };
	/**
	 * Fixed capacity of 1100 entries. set() fails with an index error past index 1099. Each
	 * entry of positions is a packed position, and shifting it right by 12 gives the argument for
	 * gotoPosition.
	 */
	private int [] positions = new int [1100];
	/**
	 * Parallel to positions: entry k has title titles[k] and packed position positions[k].
	 */
	private String [] titles = new String [1100];
	private ListView list; 
	
	/**
	 * Each map holds only the "ItemTitle" key, which SetAdapter binds to the row's text view.
	 */
	ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
	private void reset () {
		for (int k=0;k<1100;k++) positions[k]=0;
		cnt = -1;
	}
	/**
	 * Runs on Search's worker thread and needs sharedataEdit to be assigned first. It resets the
	 * catalog, has the reader's text view search for the pattern with this activity passed in, and
	 * treats cnt still at -1 afterwards as no match. set() is what raises cnt in this class. On a
	 * match it fills listItem, asks the UI thread to show it, and saves the entries on another
	 * thread.
	 */
	private boolean findHeadings(String pattern){
		reset();
		listItem.clear();
		fbreader.TextSearchPatternOption.setValue(pattern);
		fbreader.getTextView().search_begin2(pattern,this);
		// Returning false leaves the caller to rebuild from what is stored.
		if (cnt == -1) return false; else{
			// The count is committed at once, before the slower per-entry writes below.
			sharedataEdit.putInt("cnt",cnt);
			sharedataEdit.commit();
			for (int k=0;k<=cnt;k++){
				HashMap<String,Object> map = new HashMap<String,Object>();
				map.put("ItemTitle", titles[k]);
				listItem.add(map);	
			}
			// Message 1 dismisses the progress dialog and installs the adapter on the UI thread.
			Message m = new Message();
			m.what = 1;
			handler.sendMessage(m);
			
			// Entries are stored as key "k" for the title and "k_num" for the position. With cnt
			// 2, that gives keys 0, 0_num, 1, 1_num, 2 and 2_num.
			new Thread() {
				public void run() {
					for (int k=0;k<=cnt;k++) {
						sharedataEdit.putInt("cnt",cnt);
						sharedataEdit.putString(""+k,titles[k]);
						sharedataEdit.putInt(""+k+"_num",positions[k]);
					}
					sharedataEdit.putInt("cnt",cnt);
					sharedataEdit.commit();
				}
			}.start(); 
			
			return true;
		}
	}
	/**
	 * Returns the 32-character lowercase hex MD5 of the bytes, or null if the digest fails.
	 */
	public static String md5(byte[] plainByte)
	  {
	    
	    try
	    {
		// 创建具有指定算法名称的信息摘要
	      MessageDigest md = MessageDigest.getInstance("MD5");
	      // 使用指定的字节更新摘要
	      md.update(plainByte);
	      // 完成哈希计算，产生128位长的哈希值
	      byte[] b = md.digest();
	      // 下面的代码主要是为了把哈希值转换成字符串
	      int i;
	      StringBuffer buf = new StringBuffer("");
	      for (int offset = 0; offset < b.length; offset++)
	      {
		i = b[offset];
		// Java bytes are signed, so adding 256 maps -128..-1 to 128..255; for example, byte -1
		// becomes 255, which gives "ff".
		if (i < 0)
		  i += 256;
		// Pads single-digit values, so byte 10 gives "0a" rather than "a"; this keeps every byte
		// at two hex digits.
		if (i < 16)
		  buf.append("0");
		buf.append(Integer.toHexString(i));
	      }
	     return buf.toString();
	    } catch (Exception e)
	    {
	      e.printStackTrace();
	    }
	    return null;
	  }
	
	 /**
	  * Loads the catalog for the current book. It uses the stored entries if "first" was already
	  * cleared, and otherwise starts a background search under a spinner.
	  */
	 void Search() {
		noCatalogView.setVisibility(View.INVISIBLE);
		Filename = md5(fbreader.Model.Book.getFile().getPath().getBytes());
		sharedata = getSharedPreferences(Filename, MODE_PRIVATE);
	    
		// A missing "first" key defaults to true, so a new or wiped store always triggers a
		// search.
		boolean no_first_time = !sharedata.getBoolean("first",true);
		// The search thread refills listItem; no shown adapter may still hold it meanwhile.
		list.setAdapter(null);
		listItem.clear();
		if (no_first_time){
			cnt = sharedata.getInt("cnt",-1);
			listItem.clear();
			// With cnt -1, the loop does not run and SetAdapter shows the no-catalog view.
			for (int k=0;k<=cnt;k++){
				HashMap<String, Object> map = new HashMap<String, Object>();
				String key =""+k;
				map.put("ItemTitle", sharedata.getString(key,""));
				key = key+"_num";
				positions[k]= sharedata.getInt(key,0);
				listItem.add(map);
			}
			SetAdapter();
			return;
		}
		
		autoDialog = new ProgressDialog(this);
		autoDialog.setMessage(getString( R.string.search_catalog )+"0.00%");
		autoDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// The dialog cannot be cancelled, so it stays until message 1 arrives.
		autoDialog.setCancelable(false);
		autoDialog.show();
		
	    new Thread() {
			public void run() {
				// "first" is committed as false before searching, so the next visit takes the
				// stored path even if this search finds nothing.
				sharedataEdit = sharedata.edit();
				sharedataEdit.putBoolean("first",false);
				sharedataEdit.putInt("index",-1);
				sharedataEdit.putInt("cnt",-1);
				sharedataEdit.commit();
				
				// With "cnt" committed as -1 just above, this normally rebuilds an empty list, and
				// message 1 then shows the no-catalog view.
				if (!findHeadings(headingPatterns[0])) {
					cnt = sharedata.getInt("cnt",-1);
					listItem.clear();
					for (int k=0;k<=cnt;k++){
						HashMap<String, Object> map = new HashMap<String, Object>();
						String key =""+k;
						map.put("ItemTitle", sharedata.getString(key,""));
						key = key+"_num";
						positions[k]= sharedata.getInt(key,0);
						listItem.add(map);
					}
					Message m = new Message();
					m.what = 1;
					handler.sendMessage(m);
				}
			}
	    }.start(); 
	}
	/**
	 * The handler and fbreader must both be set before the Search call at the end, because Search
	 * and its threads use them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.catalog);
		list= (ListView) findViewById( R.id.ListView01 );
		noCatalogView=(ViewGroup) findViewById(R.id.no_catalog_view);
		intelligentCatalog=(TextView) findViewById(R.id.catalog_search);
		intelligentCatalog.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Search();
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				// A position of 1314520 marks an entry that is shown but cannot be opened or
				// given a menu.
				if (positions[position]!= (1314*1000+520)){
					// Closing the activity after the jump returns the user to the reader at that
					// place.
					fbreader.getTextView().gotoPosition(positions[position]>>12,0,0);
					finish();
				}
			}	
		});
		list.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				
				int position = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
				// Saved for onContextItemSelected, which receives only the menu item and not the
				// row.
				menuPosition=position;
				if (positions[menuPosition]!= (1314*1000+520)){
					createCatalogContextMenu(menu,position);
				}
			}
		});
		// Created on the UI thread, so its messages run there even when worker threads send them.
		handler= new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					if (autoDialog != null && autoDialog.isShowing()) autoDialog.dismiss();
					SetAdapter();
					break;
				case 2:
					// Assumes the progress dialog exists, so message 2 is only meaningful during a
					// search.
					autoDialog.setMessage(getString( R.string.search_catalog )+msg.arg1+"%");
					break;
				}
				
				super.handleMessage(msg);
			}
		};
		
		
		fbreader = (FBReaderApp)ZLApplication.Instance();
		
		Search();
			
	}
	/**
	 * An empty list hides the list view, shows the placeholder and toasts; otherwise a new
	 * SimpleAdapter maps "ItemTitle" onto R.id.ItemTitle.
	 */
	private void SetAdapter() {
		if(listItem.size() == 0){
			list.setVisibility(View.INVISIBLE);
			noCatalogView.setVisibility(View.VISIBLE);
			Toast.makeText(TxtCatalog.this,getString( R.string.no_suitalbe_catalog ),Toast.LENGTH_LONG).show();
			
		}else{
			list.setVisibility(View.VISIBLE);
			SimpleAdapter listItemAdapter = new SimpleAdapter(this,listItem,// 数据源
			   R.layout.list_items,//显示布局
		      new String[] {"ItemTitle"}, // 动态数组与显示项对应子项 
		      new int[] {R.id.ItemTitle}
		  );
			list.setAdapter(listItemAdapter);
		}
	}
	/**
	 * Item ids 0 and 1 are the ones onContextItemSelected tells apart.
	 */
	protected void createCatalogContextMenu(ContextMenu menu, int position) {
		menu.add(0,0,0,getString(R.string.go_here));
		menu.add(0,1,0,getString(R.string.delete_it));
	}
	
	
	/**
	 * Clearing the whole store also removes "first", so the next Search runs a new search. With
	 * isReSearch true, the placeholder stays hidden while that search runs.
	 */
	public void Clear_All_catalog(boolean isReSearch){//true用于再搜索，false用于清空目录并不再搜索
		sharedata = getSharedPreferences(Filename, MODE_PRIVATE);
		sharedataEdit = sharedata.edit();
		sharedataEdit.clear();
		sharedataEdit.commit();
		listItem.clear();
		list.setVisibility(View.INVISIBLE);
		if(!isReSearch){
			noCatalogView.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Lets the search report progress from a worker thread; for example, d = 40 updates the dialog
	 * text to end in "40%".
	 */
	public void sendmessage(int d) {
		Message m = new Message();
		m.what = 2;
		m.arg1 = d;
		handler.sendMessage(m);
	}
	
	/**
	 * Item id 0 jumps to the entry and any other id deletes it. The entry index comes from
	 * menuPosition, set when the menu was created.
	 */
	public boolean onContextItemSelected(MenuItem item){
		int itemId=item.getItemId();
		if (itemId==0){
			fbreader.getTextView().gotoPosition(positions[menuPosition]>>12,0,0);
			finish();
		}else{
			delete_it(menuPosition);
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Shifts stored entries k+1 down to k from position up to cnt, then lowers the count. For
	 * example, with cnt 3, deleting entry 1 copies 2→1 and 3→2 and stores cnt 2. Keys "3" and
	 * "3_num" remain, but no loop reads beyond cnt.
	 */
	private void delete_it(int position) {
		sharedata = getSharedPreferences(Filename, MODE_PRIVATE);
		sharedataEdit = sharedata.edit();
		cnt = sharedata.getInt("cnt",-1);
		for (int k=position;k<cnt;k++){
			sharedataEdit.putString(String.valueOf(k),sharedata.getString(String.valueOf(k+1),""));
			sharedataEdit.putInt(String.valueOf(k)+"_num",positions[k+1]);
			positions[k]=positions[k+1];
		}
		// The pre-decrement stores the new, smaller count.
		sharedataEdit.putInt("cnt",--cnt);
		sharedataEdit.commit();
		listItem.remove(position);
		SetAdapter();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Ids 1 and 2 match the branches in onOptionsItemSelected.
		menu.add(Menu.NONE,1, 1,getString(R.string.clear_catalog));
		menu.add(Menu.NONE,2,2,getString(R.string.Re_search));
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 1) 
			Clear_All_catalog(false);//不搜索
		else if (item.getItemId() == 2){
			Clear_All_catalog(true);//再搜索
			// Clearing first removes "first", so this Search runs a new search instead of reading
			// old entries.
			Search();
		}
		return true;
	}
	
	/**
	 * Reads this book's stored "way" value, or 0 when it is absent.
	 */
	public int get_way(){// 返回保存的搜索模式
		sharedata = getSharedPreferences(Filename, MODE_PRIVATE);
		return sharedata.getInt("way", 0);
	}
	
	/**
	 * Appends one entry; because of the pre-increment, the first call after reset writes index 0.
	 */
	public void set(String S,int k) {
		titles[++cnt]=S;
		positions[cnt]=k;
	}

}
