/*
 * Runs the launch bookshelf screen: it sets up analytics and a remote on/off switch for the
 * app-introduction entry, fills a shelf list from the library, and on first launch copies bundled
 * books to external storage before auto-importing. autoScan runs a background thread that walks
 * two fixed folders and then the storage root through autoScanFile and autoScanExternalStorage,
 * saving found books and their ids into the shared ids list; it then messages the UI thread to
 * rebuild the shelf. The *All scan methods repeat the same walk only to count candidate files
 * within a 30-second budget, and calcBooksNumber reports that count as an analytics event.
 */
package org.geometerplus.android.fbreader.library;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.feedback.NotificationType;
import com.feedback.UMFeedbackService;
import com.flurry.android.FlurryAgent;
import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.caldeTix.Date.doShareDate;
import org.caldeTix.util.MarqueeView;
import org.caldeTix.util.MyEventName;
import org.geometerplus.android.fbreader.SQLiteBooksDatabase;
import org.geometerplus.android.fbreader.bookstore.BookConstants;
import org.geometerplus.android.fbreader.bookstore.BookStoreMain;
import org.geometerplus.android.fbreader.bookstore.Network;
import org.geometerplus.fbreader.library.Book;
import org.geometerplus.fbreader.library.BooksDatabase;
import org.geometerplus.fbreader.library.Library;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.geometerplus.zlibrary.ui.androidDaoCaoXie.R;
import org.json.JSONArray;
import org.json.JSONException;

public class DaoCaoXieReader extends LibraryBaseActivity_3{
	
	/**
	 * Set in onCreate before the intro-download thread starts, because that thread reads its
	 * preferences through this reference.
	 */
	public static DaoCaoXieReader instance;
	private static String START_INFOS = "startInfos";
	private static String UPDATE_FLAG = "updateFlag";
	private static int UPDATE_VERSION = 25;
	/**
	 * Auto-import stops adding books once the recent-id list holds 80 entries, counting ids that
	 * were already there.
	 */
	private final int MAX_AUTO_BOOKS = 80;
	/**
	 * Candidate files must be strictly larger than 20480 bytes to be imported or counted.
	 */
	private static final int MIN_SIZE = 20 * 1024;
	BooksDatabase db;
	/**
	 * Recent-book ids loaded by the autoScan thread; autoScanFile and autoScanExternalStorage read
	 * and grow it, so they need it loaded first.
	 */
	List<Long> ids;
	ProgressDialog autoDialog;
	/**
	 * Paths are relative to the external storage root and are scanned before the root itself.
	 */
	private String[] defaultAutoFile = new String[]{ "DaoCaoXieReader", "xshare_downloads/fiction"};
	private boolean firstCreate;
	private int updateFlag;	
	/**
	 * Shared by calcBooksNumber and the *All scans: the start time, the file count and whether the
	 * 30000 ms budget ran out.
	 */
	private int quickImportSize;
	private long startTime;
	private long TIME_GAP = 30000;
	private boolean timeOutFlag;
	Handler handler;
	/**
	 * Maps the value of the UMENG_CHANNEL manifest metadata to the key of the remote config switch
	 * for that channel.
	 */
	private HashMap<String, String> market = new HashMap<String, String>();
	/**
	 * When false, onResume hides the app-introduction entry.
	 */
	private boolean okMarket;

	/** 最近阅读的书籍 */
	private ArrayList<Book> recentBooks;
	/** 本地导入 */
	private TextView localBookView;
	/** 自动扫描 */
	private TextView autoScanView;
	/** 应用介绍 */
	private TextView appIntroduceView;
	/** 搜索小说 */
	private ImageView searchBookView;
	/** 总图书数目 */
	private TextView totalBook;
	/** 介绍头部视图 */
	private ViewGroup introHead;
	/**
	 * Matches the language code only, so any "zh" region counts as Chinese.
	 */
	public boolean isChineseLocale(){
		Locale locale  = Locale.getDefault();
	    String language = locale.getLanguage();   
	    if(language.equals("zh")){
	    	return true;
	    }
	    return false;
	}	
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);	
		okMarket = true;
		market.put("Hi Market", "hiapk");
		market.put("AnZhi Market", "goapk");
		market.put("JiFeng Market", "gfan");
		market.put("Yingyonghui", "yingyonghui");
		// The remote switch is read only for a Chinese locale with a network; otherwise it stays
		// "on" and only first launch can clear okMarket.
		if(isChineseLocale()){
			if(isOnline()){
				String switcher = "on";
				PackageManager packageManager=getPackageManager();
	  			try {
	  			    ApplicationInfo appInfo = packageManager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
	  			    if(appInfo!=null&&appInfo.metaData!=null){
	  			    	Object channelName = appInfo.metaData.get("UMENG_CHANNEL");
	  			    	if(channelName!=null){
	  			    		String channel = channelName.toString();
	  			    		MobclickAgent.updateOnlineConfig(this);	
	  			    		// The channel name is turned into the config key through the market
	  			    		// map before the remote value is asked for.
	  			    		switcher = MobclickAgent.getConfigParams(this, market.get(channel));
	  			    	}
	  			    }
	  			} catch (PackageManager.NameNotFoundException  e) {
	  			     e.printStackTrace();
	  			}				
	            if(switcher.equals("off")){
	            	okMarket = false;
	            }
		  	}
		}
		
		MobclickAgent.onError(this);
		MobclickAgent.setUpdateOnlyWifi(false);
		MobclickAgent.update(this);
		// Assigned before the background thread below is started, since that thread uses it.
		instance = this;
		setContentView(R.layout.recentread);
	
		totalBook = (TextView) findViewById(R.id.totalBooks);
		localBookView = (TextView) findViewById(R.id.bookshelf_localbook);
		localBookView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				openStorage();
			}
		});
		autoScanView = (TextView) findViewById(R.id.bookshelf_autoscan);
		// Inflated without being attached; here it only supplies the marquee view lookup.
		introHead = (ViewGroup)((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.recent_head, null, true);
		MarqueeView marqueeView = (MarqueeView) introHead.findViewById(R.id.intro_text);
		autoScanView.setOnClickListener(new View.OnClickListener() {
			// 扫描内存卡 自动保存到书架
			public void onClick(View view) {
				autoScan();
				MobclickAgent.onEvent(DaoCaoXieReader.this,MyEventName.AUTO_IMPORT);
			}
		});	
		appIntroduceView = (TextView) findViewById(R.id.application_introduce);
		appIntroduceView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				startActivity(new Intent(DaoCaoXieReader.this, AppIntroduce.class));
			}
		});
		searchBookView = (ImageView) findViewById(R.id.search_book);
		searchBookView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(DaoCaoXieReader.this, BookStoreMain.class));
				MobclickAgent.onEvent(DaoCaoXieReader.this, MyEventName.SEARCH);
			}
		});
	
		// Reuses the process-wide database if one exists, so only the first activity creates it.
		DatabaseInstance = SQLiteBooksDatabase.Instance();
		if(DatabaseInstance == null){
			DatabaseInstance = new SQLiteBooksDatabase(this, "LIBRARY");
		}
		if(LibraryInstance == null){
			LibraryInstance = new Library();
		}
		SharedPreferences sharedata = getSharedPreferences(START_INFOS, MODE_PRIVATE);
		firstCreate = sharedata.getBoolean("first", true);
		// First launch always hides the introduction entry, whatever the remote switch says.
		if(firstCreate){
			okMarket = false;
		}
		updateFlag = sharedata.getInt(UPDATE_FLAG, 0);
		UMFeedbackService.enableNewReplyNotification(this, NotificationType.AlertDialog);
		
		SharedPreferences introheadsharedata = getSharedPreferences(BookConstants.IntroBookName, MODE_PRIVATE);
		introheadsharedata.getString(BookConstants.TITLE, null);
		introheadsharedata.getString(BookConstants.DESC, null);
		// Fetches a JSON array off the UI thread and stores element 0 as the title and element 1
		// as the description; a null reply or bad JSON leaves the stored values as they were.
		new Thread() {
			@Override
			public void run() {
				String ret = Network.sendGetMessage(BookConstants.IntroBookUrl, true);
				if(ret != null){
					try {
						JSONArray popularArray = new JSONArray(ret);
						SharedPreferences.Editor sharedataEdit = instance.getSharedPreferences(BookConstants.IntroBookName, MODE_PRIVATE).edit();
						String title = popularArray.get(0).toString();
						sharedataEdit.putString(BookConstants.TITLE, title);
						String desc = popularArray.get(1).toString();
						sharedataEdit.putString(BookConstants.DESC, desc);
						sharedataEdit.commit();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}
	
	public void onRestart(){
		super.onRestart();
	}

	/**
	 * Returns the name of the first bucket whose bound is at least num, so the bounds must be
	 * ascending; a count above every bound gets "100000000".
	 */
	private String getBooksNumberClass(int num){
		for(int i = 0; i < MyEventName.BOOK_NUMBER_CLASS.length; i++){
			if(num <= MyEventName.BOOK_NUMBER_CLASS[i]){
				return MyEventName.BOOK_NUMBER_CLASS_NAME[i];
			}
		}
		return "100000000";
	}
	
	/**
	 * Broadcasts the launcher's install-shortcut intent so a home-screen icon starts ReaderLaunch;
	 * "duplicate" false asks the launcher not to add a second copy.
	 */
	private void addShortcut(){
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");              
        //快捷方式名称               
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.daocaoxie_reader)); 
        shortcut.putExtra("duplicate", false); //不允许重复创建                
             
        //快捷方式启动 ReaderLaunch    
        ComponentName comp = new ComponentName(this.getPackageName(), "org.geometerplus.android.fbreader.library.ReaderLaunch");                
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_MAIN).setComponent(comp));                
             
        //快捷方式的图标                
        Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(DaoCaoXieReader.this, R.drawable.daocaoxiereader);                
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);                
             
        sendBroadcast(shortcut);
	}

	/**
	 * Rebuilds the library, refreshes the total and lists the recent books; nothing is shown if
	 * the library returns no recent list.
	 */
	private void showView(){
		if(LibraryInstance == null){
			LibraryInstance = new Library();
		}
        LibraryInstance.build();
        setTotalBook();
        recentBooks = LibraryInstance.getRecentBooks();
        if(recentBooks != null){
			LibraryAdapter_3 adapter = new LibraryAdapter_3(recentBooks);
			// Pads with null rows up to 15: with 4 books, i runs from 4 to 14 and adds 11 empty
			// rows. The bound uses the library's book count, not the recent list size.
			for(int i = LibraryInstance.getBooksNumber(); i < 15; i++){
				adapter.addItem(null);
			}
			setListAdapter(adapter);
			// Runs once per stored flag value: when the saved flag is not 25, it adds the
			// shortcut, saves 25 and starts the book count, so the next launch skips this.
			if(updateFlag != UPDATE_VERSION){
				updateFlag = UPDATE_VERSION;
				addShortcut();
				SharedPreferences.Editor sharedataEdit = getSharedPreferences(START_INFOS, MODE_PRIVATE).edit();
				sharedataEdit.putInt(UPDATE_FLAG, UPDATE_VERSION);
				sharedataEdit.commit();
				calcBooksNumber();
			}
        }
	}
	
	/**
	 * Shows 15 empty rows and a zero total while first-launch setup and the import are running.
	 */
	protected void showViewEmpty(){
        setTotalBookZero();
		LibraryAdapter_3 adapter = new LibraryAdapter_3(new ArrayList<Book>());
		for(int i = 0; i < 15; i++){
			adapter.addItem(null);
		}
		setListAdapter(adapter);
	}
	
	private boolean isOnline(){
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, or one that is not available, counts as offline.
        if (connectivityManager.getActiveNetworkInfo() == null ||
            !connectivityManager.getActiveNetworkInfo().isAvailable()) {
  	        return false;
  	    }
  	    return true;
	}	
	
	public void onResume(){
		// The entry is shown only when okMarket holds, the locale is Chinese and the device is
		// online; otherwise it is hidden.
		if(okMarket && isChineseLocale()){
			if(!isOnline()){
				appIntroduceView.setVisibility(View.GONE);
			}
			else{
				if(!appIntroduceView.isShown()){
					appIntroduceView.setVisibility(View.VISIBLE);
				}
			}
		}
		else{
			appIntroduceView.setVisibility(View.GONE);
		}		
		
		// First launch: create the book folder, copy the bundled books into it, mark first launch
		// as done, then auto-import; autoScan shows the real shelf when it finishes.
		if(firstCreate){
			showViewEmpty();
			String path = Environment.getExternalStorageDirectory().getPath() + "/DaoCaoXieReader"; 
			File daoCaoXieFile = new File(path); 
			if (!daoCaoXieFile.exists()) { 
				daoCaoXieFile.mkdirs(); 
			}
			
			path = Environment.getExternalStorageDirectory().getPath() + "/DaoCaoXieReader/books";
			daoCaoXieFile = new File(path); 
			if (!daoCaoXieFile.exists()) { 
				daoCaoXieFile.mkdirs(); 
			}			
			// Each asset named in defaultBooksName is written under the matching name in
			// defaultBooksNameCN, so that array needs at least as many entries; files already
			// present are not copied again.
			for(int i = 0; i < Library.defaultBooksName.length; i++){
				String bookName = Library.defaultBooksNameCN[i];
				File file = new File(daoCaoXieFile, bookName);
				if(!file.exists()){
					InputStream in = null;
					OutputStream out = null;
					try {
						AssetManager assetManager = getAssets();
						in = assetManager.open(Library.defaultBooksName[i]);
						out = new FileOutputStream(file);
						byte[] buf=new byte[4096];
						int len;
						while ((len = in.read(buf)) > 0) {
							out.write(buf,0,len);
						}
						in.close();
						out.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}catch (IOException e) {
						e.printStackTrace();
						// A partly copied book is not left on the shelf.
						file.delete();
					} finally {
						try {
							if (in != null) in.close();
							if (out != null) out.close();
						} catch (IOException e) {
						}
					}				
				}
			}
			// The flag is saved even if some copies failed, so the copy is not retried on the next
			// launch.
			SharedPreferences.Editor sharedataEdit = getSharedPreferences(START_INFOS, MODE_PRIVATE).edit();
			sharedataEdit.putBoolean("first", false);
			sharedataEdit.commit();
			firstCreate = false;
			autoScan();
		}
		else{
			showView();
		}
        super.onResume();
        MobclickAgent.onResume(this);
	}
    
	public void onPause(){
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	public void onDestroy(){
		// The next showView or onCreate creates a new Library when this is null.
		LibraryInstance = null;
		super.onDestroy();
	}
	
	public void onStart(){
		super.onStart();
	     FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	public void onStop(){
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	/**
	 * Shows the library's book count followed by the localized word for books.
	 */
	public void setTotalBook(){
		totalBook.setText(LibraryInstance.getBooksNumber() + getString(R.string.books));
	}

	public void setTotalBookZero(){
		totalBook.setText("0" + getString(R.string.books));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 1 to 4 are what onOptionsItemSelected compares against.
		menu.add(0, 1, 1, getString(R.string.clear_bookshelves));
		menu.add(0, 2, 2, getString(R.string.help));
		menu.add(0, 3, 3, getString(R.string.feedback));
		menu.add(0, 4, 4, getString(R.string.about));
    	return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 1) {	
			new AlertDialog.Builder(this)
				.setTitle(getString(R.string.clear_bookshelves))
				.setMessage(getString(R.string.clear_bookshelves_notice))
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						removeAllFromBookshelf();					
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create().show();
			// The event is logged when the dialog opens, whether or not the user confirms.
			MobclickAgent.onEvent(DaoCaoXieReader.this,MyEventName.EMPTY_BOOKSHELVES);
		}
		else if (item.getItemId() == 2) {	
			new AlertDialog.Builder(this)
				.setTitle(getString(R.string.help))
				.setMessage(getString(R.string.help_detail))
				.setPositiveButton(getString(R.string.ok), null)
				.create().show();
		}
		else if (item.getItemId() == 3) {	
			UMFeedbackService.openUmengFeedbackSDK(this);
		}
		else {
			new AlertDialog.Builder(this)
			.setTitle(getString(R.string.about))
			.setMessage(getString(R.string.about_detail))
			.setPositiveButton(getString(R.string.ok), null)
			.create().show();
		}
		return true;
	}	
	
	/**
	 * 获得选书路径
	 * */
	public void openStorage() {
		// Opens the file browser at the storage root with request code 0, passing the currently
		// selected book path.
		startActivityForResult(new Intent(this, FileManager.class)
				.putExtra("SelectedBookPath", mySelectedBookPath)
				.putExtra("FileManagerPath", Environment.getExternalStorageDirectory().getPath()),0);
	}

	/**
	 * Counts candidate files in a background thread; any exception during the scan ends the thread
	 * without reporting.
	 */
	private void calcBooksNumber(){
		new Thread() {
			public void run() {
				try {
					// These shared fields are reset before the scan because the *All methods
					// compare against startTime and increment the counter.
					startTime = new Date().getTime();
					quickImportSize = 0;
					timeOutFlag = false;
					autoScanAll();
				} catch (Exception e) {
					return;
				}
				String deviceId = null;
				try {
					TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
					deviceId = tm.getDeviceId();
					// The event is sent only when a device id can be read, tagged in-time or
					// out-of-time with the bucket name of the count.
					if (deviceId != null) {
						if (timeOutFlag) {
							MobclickAgent.onEvent(DaoCaoXieReader.this,MyEventName.BOOKS_NUMBER_OUTOFTIME,getBooksNumberClass(quickImportSize));
						} else {
							MobclickAgent.onEvent(DaoCaoXieReader.this,MyEventName.BOOKS_NUMBER_INTIME,getBooksNumberClass(quickImportSize));
						}
					}	
				} catch (Exception e) {
				}
			}
		}.start();		
	}
	
	/**
	 * Walks the same folders as autoScan, but only counts files and saves nothing.
	 */
	private void autoScanAll() {
		StringBuilder basePath = new StringBuilder();
		basePath.append(Environment.getExternalStorageDirectory().getPath());
		basePath.append("/");
		int size = defaultAutoFile.length;
		for (int i = 0; i < size; i++) {
			StringBuilder path = new StringBuilder();
			path.append(basePath);
			path.append(defaultAutoFile[i]);
			autoScanFileAll(path.toString());
		}
		autoScanExternalStorageAll();
	}
	
	/**
	 * Checks the 30-second budget on entry and before each entry, so a deep tree stops early with
	 * timeOutFlag set and a partial count.
	 */
	public void autoScanFileAll(String filePath) {	
		if(new Date().getTime() - startTime > TIME_GAP){
			timeOutFlag = true;
			return;
		}
		File autoFile = new File(filePath);
		File files[] = autoFile.listFiles();
		if (files == null) {
			return;
		}
		int size = files.length;
		for (int i = 0; i < size; i++) {
			if(new Date().getTime() - startTime > TIME_GAP){
				timeOutFlag = true;
				return;
			}				
			String name = files[i].getName();
			if (name.startsWith(".")) {
				continue;
			}
			// The extension is the text after the last dot, lowercased; a name with no dot gets an
			// empty extension.
			int idx = name.lastIndexOf('.');
			String ext = "";
			if (idx > 0) {
				ext = name.substring(idx + 1).toLowerCase().intern();
			}	
			// Files whose extension class from getExtensionClass is below 10 are counted;
			// everything else is only considered for descent if it is a readable directory.
			if(getExtensionClass(ext) < 10){
				if(files[i].canRead() && files[i].length() > MIN_SIZE){
					quickImportSize++;
				}
			}
			else{
				if (files[i].isDirectory() && files[i].canRead()) {
					// Folders whose names end in "按章节" are not descended into.
					if(!name.endsWith("按章节")){
						autoScanFileAll(filePath + "/" + name);
					}
				}
			}
		}
	}

	/**
	 * Scans only the top level of external storage and descends into folders through
	 * autoScanFileAll.
	 */
	public void autoScanExternalStorageAll() {
		if(new Date().getTime() - startTime > TIME_GAP){
			timeOutFlag = true;
			return;
		}
		String filePath = Environment.getExternalStorageDirectory().getPath();
		File autoFile = new File(filePath);
		File files[] = autoFile.listFiles();
		if (files == null) {
			return;
		}
		int size = files.length;
		for (int i = 0; i < size; i++) {
			String name = files[i].getName();
			if(new Date().getTime() - startTime > TIME_GAP){
				timeOutFlag = true;
				return;
			}				
			if (name.startsWith(".")) {
				continue;
			}
			
			int idx = name.lastIndexOf('.');
			String ext = "";
			if (idx > 0) {
				ext = name.substring(idx + 1).toLowerCase().intern();
			}
			int extClass = getExtensionClass(ext);
			if(extClass < 10){
				// Root-level candidate files with "log" anywhere in the lowercased name are
				// skipped.
				if(name.toLowerCase().contains("log")){
					continue;
				}
				if(files[i].canRead() && files[i].length() > MIN_SIZE){
					quickImportSize++;
				}
			}
			else{
				if (files[i].isDirectory() && files[i].canRead()) {
					String tempName = name.toLowerCase();
					// Only root folders whose lowercased name contains "book" or "reader", or
					// whose name contains "书", are searched, which keeps the root scan shallow.
					if(tempName.contains("book") || tempName.contains("reader") || name.contains("书")){
						autoScanFileAll(filePath + "/" + name);
					}
				}
			}
		}
	}	
	
	/**
	 * Must be called on the UI thread: the dialog is shown here and the Handler binds to the
	 * calling thread's looper, which is where showView later runs.
	 */
	public void autoScan() {
		autoDialog = new ProgressDialog(DaoCaoXieReader.this);
		autoDialog.setMessage(getString(R.string.importing_books));
		autoDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// The dialog cannot be dismissed by the user; only the message with what 1 closes it.
		autoDialog.setCancelable(false);
		autoDialog.show();
		
		handler = new Handler(){
			// what 1 is the only message the scan thread sends; it rebuilds the shelf and closes
			// the dialog if it is still open.
			public void handleMessage(Message msg) {
				switch(msg.what){
				case 1:
					showView();
					if(autoDialog != null){
						if(autoDialog.isShowing()){
							autoDialog.dismiss();
						}
					}
				}
				super.handleMessage(msg);
			}
		};
		
		new Thread() {
			@Override
			public void run() {
				StringBuilder basePath = new StringBuilder();
				basePath.append(Environment.getExternalStorageDirectory().getPath());
				basePath.append("/");
				
				db = BooksDatabase.Instance();
				// ids must be loaded before the scan methods run, because they read and grow it.
				ids = db.loadRecentBookIds();
				int size = defaultAutoFile.length;
				for (int i = 0; i < size; i++) {
					StringBuilder path = new StringBuilder();
					path.append(basePath);
					path.append(defaultAutoFile[i]);
					autoScanFile(path.toString());
				}
				// The default folders run first, so their books take places in the 80-id limit
				// before the root scan does.
				autoScanExternalStorage();
				// Saved after both scans so newly found books join the recent list even when the
				// limit cut the scan short.
				db.saveRecentBookIds(ids);
				
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			}
		}.start();
	}

	/**
	 * Recursively imports candidate files; the limit is checked on entry and before each entry, so
	 * recursion unwinds once ids reaches 80.
	 */
	public void autoScanFile(String filePath) {	
		if (ids.size() >= MAX_AUTO_BOOKS) {
			return;
		}
		File autoFile = new File(filePath);
		File files[] = autoFile.listFiles();
		if (files == null) {
			return;
		}
		int size = files.length;
		for (int i = 0; i < size; i++) {
			String name = files[i].getName();
			if (ids.size() >= MAX_AUTO_BOOKS) {
				return;
			}
			if (name.startsWith(".")) {
				continue;
			}
			int idx = name.lastIndexOf('.');
			String ext = "";
			if (idx > 0) {
				ext = name.substring(idx + 1).toLowerCase().intern();
			}	
			if(getExtensionClass(ext) < 10){
				if(files[i].canRead() && files[i].length() > MIN_SIZE){
					Book book = Book.getByFile(ZLFile.createFileByPath(files[i].getPath()));
					if (book != null) {
						Long bookId = book.getId();
						// A book already in the list is not saved again; this matters because the
						// root scan revisits folders such as DaoCaoXieReader, whose lowercased
						// name contains "reader".
						if (!ids.contains(bookId)) {
							// New imports get a shared fixed last-read time and 0.00% progress
							// before being saved.
							book.setLastTime(doShareDate.FOREVER_DATE_MILLISECONDS);
							book.setProcess("0.00%");
							book.save();
							ids.add(bookId);
						}
					}
				}
			}
			else{
				if (files[i].isDirectory() && files[i].canRead()) {
					if(!name.endsWith("按章节")){
						autoScanFile(filePath + "/" + name);
					}
				}
			}
		}
	}

	/**
	 * Import counterpart of autoScanExternalStorageAll, with the same log-name and folder-name
	 * filters; it leaves its loop once ids reaches the limit.
	 */
	public void autoScanExternalStorage() {
		if (ids.size() >= MAX_AUTO_BOOKS) {
			return;
		}
		String filePath = Environment.getExternalStorageDirectory().getPath();
		File autoFile = new File(filePath);
		File files[] = autoFile.listFiles();
		if (files == null) {
			return;
		}
		int size = files.length;
		for (int i = 0; i < size; i++) {
			String name = files[i].getName();
			if (ids.size() >= MAX_AUTO_BOOKS) {
				break;
			}
			if (name.startsWith(".")) {
				continue;
			}
			int idx = name.lastIndexOf('.');
			String ext = "";
			if (idx > 0) {
				ext = name.substring(idx + 1).toLowerCase().intern();
			}
			int extClass = getExtensionClass(ext);
			if(extClass < 10){
				if(name.toLowerCase().contains("log")){
					continue;
				}
				if(files[i].canRead() && files[i].length() > MIN_SIZE){
					ZLFile file = ZLFile.createFileByPath(files[i].getPath());
					Book book = Book.getByFile(file);
					if (book != null) {
						Long bookId = book.getId();
						// Books already imported by the default-folder pass are skipped here, so
						// each book is saved at most once per scan.
						if (!ids.contains(bookId)) {
							book.setLastTime(doShareDate.FOREVER_DATE_MILLISECONDS);
							book.setProcess("0.00%");
							book.save();
							ids.add(bookId);
						}
					}
				}
			}
			else{
				if (files[i].isDirectory() && files[i].canRead()) {
					String tempName = name.toLowerCase();
					// Same folder-name filter as the counting scan, so both walks visit the same
					// folders.
					if(tempName.contains("book") || tempName.contains("reader") || name.contains("书")){
						autoScanFile(filePath + "/" + name);
					}
				}
			}
		}
	}	

}
