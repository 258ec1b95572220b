/*
 * Runs the book store screen: a theme list, a hot list, a tag list, per-theme and per-tag book
 * lists, a keyword search and a book detail panel with recommendations and a download button. Each
 * tab or list switch sets one group of show flags, attaches the matching static adapter to the
 * single ListView and, when needed, starts a worker thread that calls the shared search manager.
 * The worker then posts a message code to the UI-thread handler, which refreshes that adapter only
 * if its flag is still set. Static run flags stop a second fetch of the same kind while one is in
 * flight. Static adapters and a rebuild timestamp let cached lists outlive the activity.
 */
package org.geometerplus.android.fbreader.bookstore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;

import org.caldeTix.util.MyEventName;
import org.geometerplus.android.fbreader.SQLiteBooksDatabase;
import org.geometerplus.fbreader.library.BooksDatabase;
import org.geometerplus.zlibrary.ui.androidDaoCaoXie.R;

/**
 * Only one ListView exists, so every list mode swaps its adapter in and out rather than keeping
 * separate views.
 */
public class BookStoreMain extends Activity{
	private ViewGroup hotLayout;
	private ViewGroup themeLayout;
	private ViewGroup tagLayout;
	private ViewGroup bookSearchLayout;
	private ViewGroup bookDetailLayout;
	private EditText bookSearchEdit;
	private ImageView bookDetailIcon;
	private TextView bookDetailName;
	private TextView bookDetailAuthor;
	private TextView bookDetailIntro;
	private TextView bookDetailSize;
	private ImageView bookDownload;
	
	
	private ImageView hotImage;
	private ImageView themeImage;
	private ImageView tagImage;
	
	/**
	 * Screen-state flags: resetFlag clears all of them. Detail flags (showThemeDetail,
	 * showTagDetail, showBookDetail, showBookRec) are layered on top of a tab flag, so several can
	 * be true at once, and the item-click and back-key handlers test them in a fixed order.
	 */
	private boolean showBookRec;
	private boolean showTagDetail;
	private boolean showThemeDetail;
	private boolean showTheme;
	private boolean showBookDetail;
	private boolean showTag;
	private boolean showHot;
	private boolean showSearch;

	private ListView listView;
	private ProgressBar loadingProgress;
	
	private ImageView bookshelfBtn;
	private ImageView searchBtn;
	private TextView bookStoreTitle;
	
	/**
	 * Paging counters and "more" flags are static and are reset to page 1 and false in every
	 * onCreate.
	 */
	public static boolean searchMore;
	public static int searchPage;
	/**
	 * Run flags are static and are written by worker threads; while one is true, a request of the
	 * same kind shows the spinner or does nothing instead of starting another fetch.
	 */
	protected static boolean fictionRun;
	protected static boolean themeRun;
	protected static boolean tagRun;
	
	public static int hotPage;
	public static boolean tagMore;
	public static int tagPage;
	public static int tagDetailPage;
	public static boolean tagDetailMore;
	public static boolean themeMore;
	public static int themePage;
	public static int themeDetailPage;
	public static boolean themeDetailMore;
	/**
	 * One search manager is shared by all fetches; each call gets the requesting adapter's rate
	 * and a page size, and the handler later calls change() on that adapter.
	 */
	protected static SearchManagerNew bookSearchNew = new SearchManagerNew();
	/**
	 * Message codes posted by workers to the handler; each value must stay distinct because the
	 * handler switches on them.
	 */
	static final int THEME_BOOK = 1;
	static final int HOT_BOOK = 0;
	static final int TAG_BOOK = 2;
	static final int FICTION = 3;
	static final int THEME_DETAIL = 4;
	static final int SEARCH_BOOK = 5;
    static final int TAG_DETAIL = 6;
    static final int DETAIL_BOOK = 7;
    static final int CANCEL_LOADING = 8;
	protected static boolean hotBookRun;
	protected static boolean searchRun;
	/**
	 * Adapters are static so their loaded items survive between activity instances; initAdapter
	 * decides whether to rebuild them or rebind them to the new context.
	 */
	protected static BookRawAdapter bookHotAdapter;
	protected static BookRawAdapter searchAdapter;
	protected static BookThemeAdapter themeAdapter;
	protected static BookRawAdapter bookTagAdapter;
	protected static BookTagAdapter tagAdapter;
	protected static BookRawAdapter themeDetailAdapter;
	protected static boolean themeDetailRun;
	protected static boolean tagDetailRun;
	private Handler handler;
	private InputMethodManager imm;
	/**
	 * Set in onCreate and used as the context for strings, toasts and adapter rebinding; resetFlag
	 * reads it, so it must be assigned first.
	 */
	protected static Context mainContext;
	/**
	 * Recommendation slot views, indexed by slot; showRec fills the first bookRecItems.size()
	 * slots and hides the rest.
	 */
	private ViewGroup[] recLayout = new ViewGroup[BookConstants.BookRecLength];
	private ImageView[] recImage = new ImageView[BookConstants.BookRecLength];
	private TextView[] recText = new TextView[BookConstants.BookRecLength];
	protected static String searchName;
	/**
	 * Last query actually sent to the server; static, so repeating the same query after reopening
	 * the screen can reuse cached search results.
	 */
	private static String preSearchName;
	/**
	 * Text of the current query, read by search workers and by the SEARCH_BOOK header.
	 */
	private static String queryName;
	
	
	private boolean showSearchBook;
	final int P_SIZE = BookConstants.PAGE_SIZE;
	/**
	 * Book shown in the detail panel and target of the download button; currentRecBook holds the
	 * book to return to when Back leaves a recommendation.
	 */
	private BookRawItem currentBook;
	private BookRawItem currentRecBook;
	
	/**
	 * Row position of the theme or tag whose books are loaded, or -1 for none; a detail request
	 * reuses cached books only when the position matches.
	 */
	private int themeSelectedId;
	private int tagSelectedId;
	
	protected static BooksDatabase DatabaseInstance;
	
	
	
	private String currentThemeName;
	private String currentTagName;
	
	/**
	 * Time in milliseconds of the last adapter rebuild; starting at 0 makes the first initAdapter
	 * call after process start rebuild everything.
	 */
	public static long preTime = 0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.book_store_main);
		MobclickAgent.onError(this);
		
		// Must precede resetFlag and the click listeners, which all read mainContext.
		mainContext = this;
		imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// Reuses the existing books database singleton and only opens a new one when none exists
		// yet.
		DatabaseInstance = SQLiteBooksDatabase.Instance();
		if (DatabaseInstance == null) {
			DatabaseInstance = new SQLiteBooksDatabase(this, "LIBRARY");
		}
		
		bookshelfBtn = (ImageView)findViewById(R.id.book_main_shelf);
		searchBtn = (ImageView)findViewById(R.id.book_main_search);
		bookshelfBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});
		searchBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The first press opens the search panel and keyboard; a press while the panel is
				// shown runs the query in the edit box.
				if (!showSearch) {
					resetFlag();
					bookSearchLayout.setVisibility(View.VISIBLE);
					listView.setVisibility(View.INVISIBLE);
					bookStoreTitle.setText(mainContext.getResources().getString(R.string.search));
					showSearch = true;
					showInputMethodForQuery();
					MobclickAgent.onEvent(mainContext, MyEventName.DOWNLOAD, MyEventName.SEARCH_BOOK_NEW);
				} else {
					searchFor(false);
				}
			}
		});
		
		loadingProgress = (ProgressBar)findViewById(R.id.bookstore_loading);
		bookSearchLayout = (ViewGroup)findViewById(R.id.book_store_search);
		bookSearchEdit = (EditText)findViewById(R.id.book_search_edit);
		
		bookDetailLayout = (ViewGroup)findViewById(R.id.book_detail_layout);
		bookDetailName = (TextView)findViewById(R.id.book_detail_name);
		bookDetailAuthor = (TextView)findViewById(R.id.book_detail_author);
		bookDetailIntro = (TextView)findViewById(R.id.book_detail_intro);
		bookDownload = (ImageView)findViewById(R.id.book_detail_download);
		bookDetailIcon = (ImageView)findViewById(R.id.book_detail_icon);
		bookDetailSize = (TextView)findViewById(R.id.book_detail_size);
			
		bookSearchLayout.setVisibility(View.INVISIBLE);
		
		
		hotLayout = (ViewGroup)findViewById(R.id.hot_layout);
		themeLayout = (ViewGroup)findViewById(R.id.theme_layout);
		tagLayout = (ViewGroup)findViewById(R.id.tag_layout);
		
		hotImage = (ImageView)findViewById(R.id.hotbook);
		themeImage = (ImageView)findViewById(R.id.booktheme);
		tagImage = (ImageView)findViewById(R.id.booktag);
		bookStoreTitle = (TextView)findViewById(R.id.book_store_title);
		
		// Run flags are static, so they are cleared here in case a thread from an earlier instance
		// left one set.
		fictionRun = false;
		tagRun = false;
		themeRun = false;
		hotBookRun = false;

		tagDetailRun = false;
		searchRun = false;
		themeDetailRun = false;


		tagDetailMore = false;
		tagMore = false;
		themeDetailMore = false;
		themeMore = false;	
		searchMore = false;
		
		searchPage = 1;
		hotPage = 1;
		tagDetailPage = 1;
		tagPage = 1;
	
		themeDetailPage = 1;
		themePage = 1;
		
		
		
		// Adapters must exist before the item-click listener and the switch methods below
		// dereference them.
		initAdapter();
		
		
		
		initRec();
		
		hotLayout.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				switchHot(false);
				MobclickAgent.onEvent(mainContext, MyEventName.DOWNLOAD, MyEventName.HOT_BOOK);
			}
		});
		
		themeLayout.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				switchTheme(false);
				MobclickAgent.onEvent(mainContext, MyEventName.DOWNLOAD, MyEventName.THEME_BOOK);
			}
		});
		
		tagLayout.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				switchTag(false);
				MobclickAgent.onEvent(mainContext, MyEventName.DOWNLOAD, MyEventName.TAG_BOOK);
			}
		});
		
		// Runs only after the tab images, detail and search layouts and title were looked up,
		// because resetFlag touches all of them.
		resetFlag();
				
		themeSelectedId = -1;
		tagSelectedId = -1;
		
		
		listView = (ListView)findViewById(R.id.book_store_list);
		// Dispatches a row click by mode. When an adapter has more, its last row, where position +
		// 1 == getCount() (position 20 of 21 rows), asks for the next page; any other row opens a
		// book or, in the theme and tag lists, that entry's book list.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				if (showHot)
				{
					if (bookHotAdapter.hasMore && position + 1 == bookHotAdapter.getCount())
					{
						bookHotAdapter.setFooterLoading();
						switchHot(true);
					}
					else
					{
						BookRawItem bookItem = bookHotAdapter.getItem(position);
						currentBook = bookItem;
						switchBookDetail(bookItem);
						showBookDetail = true;
					}
				}
				else if (showTheme)
				{
					// Inside the theme tab, showThemeDetail separates a theme's book list from the
					// list of themes; a clicked theme's row position becomes its themeId.
					if (showThemeDetail)
					{
						if (themeDetailAdapter.hasMore && position + 1 == themeDetailAdapter.getCount())
						{
							themeDetailAdapter.setFooterLoading();
							switchThemeDetail(themeSelectedId, true);
						}
						else
						{
							BookRawItem bookItem = themeDetailAdapter.getItem(position);
							currentBook = bookItem;
							switchBookDetail(bookItem);
							showBookDetail = true;
						}
					}
					else
					{
						if (themeAdapter.hasMore && position + 1 == themeAdapter.getCount())
						{
							themeAdapter.setFooterLoading();
							switchTheme(true);
						}
						else
							switchThemeDetail(position, false);
					}
						
				}
				else if (showTag)
				{
					if (showTagDetail)
					{
						if (bookTagAdapter.hasMore && position + 1 == bookTagAdapter.getCount())
						{
							bookTagAdapter.setFooterLoading();
							switchTagDetail(tagSelectedId, true);
						}
						else
						{
							BookRawItem bookItem = bookTagAdapter.getItem(position);
							currentBook = bookItem;
							switchBookDetail(bookItem);
							showBookDetail = true;
						}
					}
					else if (tagAdapter.hasMore && position + 1 == tagAdapter.getCount())
					{
						tagAdapter.setFooterLoading();
						switchTag(true);
					}
					else
						switchTagDetail(position, false);
				}
				else if (showSearchBook)
				{
					if (searchAdapter.hasMore && position + 1 == searchAdapter.getCount())
					{
						searchAdapter.setFooterLoading();
						searchFor(true);
					}
					else
					{
					
						
						BookRawItem bookItem = searchAdapter.getItem(position);
						currentBook = bookItem;
						switchBookDetail(bookItem);
						// Clearing showSearch makes the next search-button press reopen the search
						// panel instead of resending the old query.
						showSearch = false;
						showBookDetail = true;	
						
					}
				}
		
				
			}
			
		});
		
		// Queues the current book for download only if it has at least one URL; the item is
		// appended to the shared download list, created on first use, before the download starts.
		// Otherwise a centred toast reports no resource.
		bookDownload.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (currentBook!=null) {
					if (currentBook.bookLink!=null &&currentBook.bookLink.url!=null&&currentBook.bookLink.url.size()!=0) {
						DownloadItem item = new DownloadItem();
						item.downloadUrl = currentBook.bookLink.url;
						item.title = currentBook.name;
						item.progress = 0;
						item.imageUrl = currentBook.thumb;
						
						if (DownloadManager.downloadItems==null)
							DownloadManager.downloadItems = new ArrayList<DownloadItem>();
						DownloadManager.downloadItems.add(item);
						DownloadManager.downloadFile(item, mainContext);
						MobclickAgent.onEvent(mainContext, MyEventName.DOWNLOAD, MyEventName.PRE_DOWNLOAD_NEW);
					}
					else {
						Toast noToast = Toast.makeText(mainContext, mainContext.getString(R.string.no_resource), Toast.LENGTH_LONG);
						noToast.setGravity(Gravity.CENTER, 0, 0);
						noToast.show();
					}
				}
				
			}});
		
		// Created on the UI thread, so worker messages are handled there. Each case refreshes its
		// adapter only while its flag is set, so results that arrive after the user moved
		// elsewhere are not shown.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what) {
				case HOT_BOOK:
					if (showHot)
					{
						bookHotAdapter.change();
						showBookList();
					}
					break;
				case THEME_BOOK:
					if (showTheme)
					{
						themeAdapter.change();
						showBookList();
					}
					break;
				case THEME_DETAIL:
					if (showThemeDetail)
					{
						themeDetailAdapter.change();
						themeDetailAdapter.setHeader(mainContext.getResources().getString(R.string.theme_book) + " : " + currentThemeName);					
						showBookList();						
					}
					break;
				case TAG_BOOK:
					if (showTag)
					{
						tagAdapter.change();
						showBookList();
					}
					else
						break;
					// a shown tag list also refreshes an active tag detail list
				case TAG_DETAIL:
					if (showTagDetail)
					{
						bookTagAdapter.change();
						bookTagAdapter.setHeader(mainContext.getResources().getString(R.string.tag_book) + " : " + currentTagName);					
						showBookList();
					}
					break;
				case SEARCH_BOOK:
					// A completed search hides the query panel and clears showSearch so the
					// results list takes over the screen.
					if (showSearchBook)
					{
						showSearch = false;
						searchAdapter.change();
						searchAdapter.setHeader(mainContext.getResources().getString(R.string.search) + " : " + queryName);
						
						bookSearchLayout.setVisibility(View.INVISIBLE);
						showBookList();
					}
					break;
				// Fired after a background detail fetch; fills the panel from currentBook and lays
				// out the recommendation slots.
				case DETAIL_BOOK:
					if (showBookDetail)
					{
						loadingProgress.setVisibility(View.INVISIBLE);
						showBookRet(currentBook);
						showRec();
					}
					break;
				// Sent by the back-key handler to drop a spinner left by a detail fetch the user
				// abandoned.
				case CANCEL_LOADING:
					loadingProgress.setVisibility(View.INVISIBLE);
					break;
				}
				super.handleMessage(msg);
			}
			
		};
		
		
		
		MobclickAgent.onEvent(mainContext, MyEventName.DOWNLOAD, MyEventName.THEME_BOOK);
	
		
		// The store opens on the theme tab.
		switchTheme(false);
	
    }
	
	/**
	 * If more than BookConstants.BookStoreUpdate milliseconds passed since preTime, all six
	 * adapters are rebuilt and preTime moves to now. Otherwise existing adapters are kept with
	 * their items and rebound to this activity, and only missing ones are created. Item-list
	 * adapters get true as their second argument, tab-list adapters false.
	 */
	private void initAdapter() {
		long nowTime = new Date().getTime();
		if (nowTime-preTime > BookConstants.BookStoreUpdate) {
			themeAdapter = new BookThemeAdapter(this, false);
			bookHotAdapter = new BookRawAdapter(this, false);
			themeDetailAdapter = new BookRawAdapter(this, true);
			searchAdapter = new BookRawAdapter(this, true);
			
			bookTagAdapter = new BookRawAdapter(this, true);
			tagAdapter = new BookTagAdapter(this, false);
			
			preTime = nowTime;
		}
		else {
			if (themeAdapter==null)
				themeAdapter = new BookThemeAdapter(this, false);
			else
				themeAdapter.resetContext(this);
			if (bookHotAdapter==null)
				bookHotAdapter = new BookRawAdapter(this, false);
			else
				bookHotAdapter.resetContext(this);
			if (themeDetailAdapter==null)
				themeDetailAdapter = new BookRawAdapter(this, true);
			else
				themeDetailAdapter.resetContext(this);
			if (searchAdapter==null)
				searchAdapter = new BookRawAdapter(this, true);
			else
				searchAdapter.resetContext(this);
			if (bookTagAdapter==null)
				bookTagAdapter = new BookRawAdapter(this, true);
			else
				bookTagAdapter.resetContext(this);
			if (tagAdapter==null)
				tagAdapter = new BookTagAdapter(this, false);
			else
				tagAdapter.resetContext(this);
		}
	}

	/**
	 * Called at the start of each tab switch and when opening search. It clears every flag,
	 * restores unselected tab icons, forgets currentBook, hides the detail and search panels and
	 * restores the store title. The list view's adapter and visibility are left to the caller.
	 */
	private void resetFlag() {
		showBookRec = false;
		showTagDetail = false;
		showThemeDetail = false;
		showTheme = false;
		showBookDetail = false;
		showTag = false;
		showHot = false;
		showSearchBook = false;
		showSearch = false;

		
		hotImage.setImageResource(R.drawable.hotbook);
		themeImage.setImageResource(R.drawable.booktheme);
		tagImage.setImageResource(R.drawable.booktag);
		
		currentBook = null;
		
		bookDetailLayout.setVisibility(View.INVISIBLE);		
		bookSearchLayout.setVisibility(View.INVISIBLE);
		
		
		bookStoreTitle.setText(mainContext.getResources().getString(R.string.bookstore));
		
	}
	
	/**
	 * Ends a load: hides the spinner and shows whatever adapter is attached.
	 */
	private void showBookList() {
		
		loadingProgress.setVisibility(View.INVISIBLE);
		listView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The cover loads on its own thread. A missing or empty author shows the anonymity string. The
	 * size shows the first entry of bookLink.size when a URL exists, else "0k".
	 */
	private void showBookRet(BookRawItem item) {
		bookDetailLayout.setVisibility(View.VISIBLE);
		bookDetailName.setText(item.name);
		new RetriveIconThread(bookDetailIcon, item).start();
		if (item.author!=null&&!item.author.equals(""))
			bookDetailAuthor.setText(mainContext.getString(R.string.author) + " : " + item.author);
		else
			bookDetailAuthor.setText(mainContext.getString(R.string.author) + " : " + mainContext.getString(R.string.anonymity));
		bookDetailIntro.setText(item.intro);
		if (item.bookLink!=null&&item.bookLink.url!=null&&item.bookLink.url.size()!=0) {
			bookDetailSize.setText(mainContext.getString(R.string.size) + " : " + item.bookLink.size.get(0));
		}
		else
			bookDetailSize.setText(mainContext.getString(R.string.size) + " : " + "0k");
	}

	/**
	 * Always false, so each switch method reuses a non-empty cached list instead of refetching.
	 */
	private boolean shouldUpdate() {
		return false;
	}
	
	
	/**
	 * Three paths. A footer request with more pages starts a fetch unless one runs, and the footer
	 * shows progress. A plain switch while a fetch runs shows the spinner and waits for HOT_BOOK.
	 * Otherwise cached items are redisplayed through the handler, or the adapter is cleared and
	 * the first page fetched.
	 */
	private void switchHot(final boolean forMore) {
		resetFlag();
		
		hotImage.setImageResource(R.drawable.hotbook_on);
		
		showHot = true;


		if (listView.getAdapter()!=bookHotAdapter)
			listView.setAdapter(bookHotAdapter);
		if (forMore&&bookHotAdapter.hasMore)
		{						
			if (!hotBookRun)
			{
				
				Thread hotThread = new Thread()
				{
					public void run()
					{
						hotBookRun = true;									
						bookSearchNew.searchHotBook(bookHotAdapter.rate, BookConstants.PAGE_SIZE);
						handler.sendEmptyMessage(HOT_BOOK);
						hotBookRun = false;
					}
				};
				hotThread.start();									
			}
		}
		else
		{
			if (hotBookRun)
			{
				loadingProgress.setVisibility(View.VISIBLE);
				listView.setVisibility(View.INVISIBLE);
				return;
			}
			if (!shouldUpdate()&&bookHotAdapter.items!=null&&bookHotAdapter.items.size()!=0) {
				handler.sendEmptyMessage(HOT_BOOK);
			}
			else {
				loadingProgress.setVisibility(View.VISIBLE);
				listView.setVisibility(View.INVISIBLE);
				
				bookHotAdapter.resetContext(mainContext);
				bookHotAdapter.resetItems();							
				
				Thread hotThread = new Thread()
				{
					@Override
					public void run()
					{
						bookSearchNew.searchHotBook(bookHotAdapter.rate, BookConstants.PAGE_SIZE);
						handler.sendEmptyMessage(HOT_BOOK);
						hotBookRun = false;
					}
				};
				// Set on the UI thread before start so a second tap before the worker runs already
				// sees a fetch in progress.
				hotBookRun = true;
				hotThread.start();
			}
		}
		
	}
	
	/**
	 * Same three-path logic as switchHot, for the theme list and its THEME_BOOK message.
	 */
	private void switchTheme(final boolean forMore) {
		resetFlag();
		showTheme = true;
		
		themeImage.setImageResource(R.drawable.booktheme_on);
		
		if (listView.getAdapter()!=themeAdapter)
			listView.setAdapter(themeAdapter);

		if (forMore&&themeAdapter.hasMore)
		{
			if (!themeRun)
			{
				Thread themeThread = new Thread()
				{
					public void run()
					{
						themeRun = true;
						bookSearchNew.searchBookTheme(themeAdapter.rate, BookConstants.PAGE_SIZE);
						handler.sendEmptyMessage(THEME_BOOK);
						themeRun = false;
					}
				};
						
				themeThread.start();
			}
		}
		else
		{
			if (themeRun)
			{
				loadingProgress.setVisibility(View.VISIBLE);
				listView.setVisibility(View.INVISIBLE);
				return;
			}
			if (!shouldUpdate()&&themeAdapter.items!=null&&themeAdapter.items.size()!=0) {
				handler.sendEmptyMessage(THEME_BOOK);
			}
			else {
				loadingProgress.setVisibility(View.VISIBLE);
				listView.setVisibility(View.INVISIBLE);
				
				themeAdapter.resetContext(mainContext);
				themeAdapter.resetItems();
				Thread themeThread = new Thread()
				{
					@Override
					public void run()
					{
						bookSearchNew.searchBookTheme(themeAdapter.rate, BookConstants.PAGE_SIZE);
						handler.sendEmptyMessage(THEME_BOOK);
						themeRun = false;
					}
				};
						
				themeRun = true;
				themeThread.start();
			}
		}
	}
	
	/**
	 * Does not call resetFlag, so showTheme stays true; the item-click and back-key handlers rely
	 * on that to treat this as a layer over the theme tab. themeId is a row position in
	 * themeAdapter, and the cached books are reused only for the same position.
	 */
	private void switchThemeDetail(final int themeId, final boolean forMore) {
			
		showThemeDetail = true;					
			
		
		if (listView.getAdapter()!=themeDetailAdapter)
		{
			listView.setAdapter(themeDetailAdapter);
		}
		
		if (themeId==themeSelectedId&&forMore&&themeDetailAdapter.hasMore)
		{
			if (!themeDetailRun)
			{
				// The theme item is read on the UI thread, before the worker starts, so the thread
				// uses a fixed id.
				final BookThemeItem item = themeAdapter.getItem(themeId);
				Thread themeDetailThread = new Thread()
				{
					@Override
					public void run()
					{
						themeDetailRun = true;
						bookSearchNew.searchThemeDetail(themeDetailAdapter.rate, BookConstants.PAGE_SIZE, item.id);
						handler.sendEmptyMessage(THEME_DETAIL);
						themeDetailRun = false;
					}
				};
								
				themeDetailThread.start();
			}
			
		}
		else if (themeId==themeSelectedId&&themeDetailRun)
		{
			loadingProgress.setVisibility(View.VISIBLE);
			listView.setVisibility(View.INVISIBLE);
			return ;
		}
		else if (themeId==themeSelectedId&&themeDetailAdapter.items!=null&&themeDetailAdapter.items.size()!=0) {
			handler.sendEmptyMessage(THEME_DETAIL);
			
		}
		else {
			
			loadingProgress.setVisibility(View.VISIBLE);
			listView.setVisibility(View.INVISIBLE);
			
			final BookThemeItem item = themeAdapter.getItem(themeId);
			// Stored for the list header that THEME_DETAIL sets once the books arrive.
			currentThemeName = item.name;
			themeDetailAdapter.resetContext(mainContext);
			themeDetailAdapter.resetItems();
			Thread themeDetailThread = new Thread()
			{
				@Override
				public void run()
				{
					themeDetailRun = true;
					bookSearchNew.searchThemeDetail(themeDetailAdapter.rate, BookConstants.PAGE_SIZE, item.id);
					handler.sendEmptyMessage(THEME_DETAIL);
					themeDetailRun = false;
				}
			};
							
			themeDetailThread.start();
			
			// Recorded after the fetch starts; later requests for the same row then hit the cached
			// or in-progress branches.
			themeSelectedId = themeId;
			
		}
	}
	
	/**
	 * Same three-path logic as switchHot, for the tag list, using TAG_PAGE_SIZE instead of
	 * PAGE_SIZE.
	 */
	protected void switchTag(final boolean forMore)
	{
		
		resetFlag();
		showTag = true;				
		
		tagImage.setImageResource(R.drawable.booktag_on);
		
		
		if (listView.getAdapter()!=tagAdapter)
			listView.setAdapter(tagAdapter);
		if (forMore&&tagAdapter.hasMore)
		{
			if (!tagRun)
			{
				Thread tagThread = new Thread() {
					@Override
					public void run()
					{
						tagRun = true;
						bookSearchNew.searchBookTag(tagAdapter.rate, BookConstants.TAG_PAGE_SIZE);
						handler.sendEmptyMessage(TAG_BOOK);
						tagRun = false;
					}
				};
				tagThread.start();								
			}
		}
		else
		{
			if (tagRun)
			{
				loadingProgress.setVisibility(View.VISIBLE);
				listView.setVisibility(View.INVISIBLE);
				return ;
			}
			if (!shouldUpdate()&&tagAdapter.items!=null&&tagAdapter.items.size()!=0) {
				handler.sendEmptyMessage(TAG_BOOK);
			}
			else {
				loadingProgress.setVisibility(View.VISIBLE);
				listView.setVisibility(View.INVISIBLE);
				
				tagAdapter.resetContext(mainContext);
				tagAdapter.resetItems();
				Thread tagThread = new Thread() {
					@Override
					public void run()
					{
						bookSearchNew.searchBookTag(tagAdapter.rate, BookConstants.TAG_PAGE_SIZE);
						handler.sendEmptyMessage(TAG_BOOK);
						
						tagRun = false;
					}
				};
				tagRun = true;
				tagThread.start();								
			}
		}
		
	}
	
	/**
	 * Mirrors switchThemeDetail, but the server query uses the tag's name rather than an id;
	 * showTag stays set because resetFlag is not called.
	 */
	protected void switchTagDetail(final int tagId, final boolean forMore)
	{
		
		showTagDetail = true;
		
		
		if (listView.getAdapter()!=bookTagAdapter)
			listView.setAdapter(bookTagAdapter);
		
		if (tagId==tagSelectedId&&forMore&&bookTagAdapter.hasMore)
		{
			if (!tagDetailRun)
			{
				final BookTagItem item = tagAdapter.getItem(tagId);
				Thread tagDetailThread = new Thread() {
					@Override
					public void run()
					{
						tagDetailRun = true;
						bookSearchNew.searchTagDetail(bookTagAdapter.rate, BookConstants.PAGE_SIZE, item.name);
						handler.sendEmptyMessage(TAG_DETAIL);
						tagDetailRun = false;
					}
				};
				tagDetailThread.start();				
			}
		}
		else if (tagId==tagSelectedId&&tagDetailRun)
		{
			loadingProgress.setVisibility(View.VISIBLE);
			listView.setVisibility(View.INVISIBLE);
			return ;
		}
		else if (tagId==tagSelectedId&&bookTagAdapter.items!=null&&bookTagAdapter.items.size()!=0) {
			handler.sendEmptyMessage(TAG_DETAIL);
		}
		else {
			
				
			loadingProgress.setVisibility(View.VISIBLE);
			listView.setVisibility(View.INVISIBLE);
			
			bookTagAdapter.resetContext(mainContext);
			bookTagAdapter.resetItems();
			
				final BookTagItem item = tagAdapter.getItem(tagId);
				// Needed by the TAG_DETAIL header.
				currentTagName = item.name;
				Thread tagDetailThread = new Thread() {
					public void run()
					{
						tagDetailRun = true;
						bookSearchNew.searchTagDetail(bookTagAdapter.rate, BookConstants.PAGE_SIZE, item.name);
						handler.sendEmptyMessage(TAG_DETAIL);
						tagDetailRun = false;
					}
				};
				tagDetailThread.start();
				
				
				tagSelectedId = tagId;
		}
	}
	
	/**
	 * A book with no download URLs is treated as not yet detailed: detail and recommendations are
	 * fetched on a worker and DETAIL_BOOK shows them. A book with URLs is shown at once, and
	 * recommendations are not refetched. A null item changes nothing.
	 */
	private void switchBookDetail(final BookRawItem bookItem) {
				
		if (bookItem!=null) {
		
			listView.setVisibility(View.INVISIBLE);
			
			
			if (bookItem.bookLink==null||bookItem.bookLink.url==null||bookItem.bookLink.url.size()==0) {
				loadingProgress.setVisibility(View.VISIBLE);
				
				Thread loader = new Thread(){
					@Override
					public void run() {
						bookSearchNew.searchBookDetail(bookItem);
						
						bookSearchNew.searchBookRec(bookItem.id, BookConstants.BookRecLength);
						handler.sendEmptyMessage(DETAIL_BOOK);
					}
				};
				loader.start();

			}
			else {
				showBookRet(bookItem);
			}
		}
	}
	
	/**
	 * Does nothing while a search runs or when the query is empty. A new query with the same text
	 * as the last one and cached results is only redisplayed. Offline, a toast is shown and
	 * nothing is fetched. Otherwise it fetches txt results for the query, either the next page or
	 * a fresh first page after clearing the adapter.
	 */
	private void searchFor(final boolean forMore) {
		if (listView.getAdapter()!=searchAdapter)
			listView.setAdapter(searchAdapter);
		
		if (searchRun) {
			return ;
		}
		// Read on the UI thread; the worker uses this static field, so the query is fixed before
		// the thread starts.
		queryName = bookSearchEdit.getText().toString();
		if (queryName==null)
			return ;
		if (queryName.equals(""))
			return ;
		
		hideInputMethod();
		// Set before the online check, so the results list stays the click target even when the
		// fetch is skipped.
		showSearchBook = true;
			

		
		if (!forMore&&queryName.equals(preSearchName)&&searchAdapter.items!=null&&searchAdapter.items.size()>0)
			handler.sendEmptyMessage(SEARCH_BOOK);
		else {
			
			boolean online = Network.isOnline(mainContext);
			if (!online) {
				Toast noToast = Toast.makeText(mainContext, mainContext.getString(R.string.network_miss), Toast.LENGTH_LONG);
		    	noToast.setGravity(Gravity.CENTER, 0, 0);
		    	noToast.show();
			}
			else {			
				
				// Recorded before the fetch so an identical later query can reuse these results.
				preSearchName = queryName;
				
				if (forMore) {
					
					if (!searchRun) {
						Thread searchMoreThread = new Thread() {
							@Override
							public void run() {
								searchRun = true;
								bookSearchNew.searchBook(queryName,searchAdapter.rate,BookConstants.PAGE_SIZE, "txt");
								handler.sendEmptyMessage(SEARCH_BOOK);
								searchRun = false;
							}
						};
						searchMoreThread.start();
					}
					
				}
				
				else {
					
					if (searchRun) {
						loadingProgress.setVisibility(View.VISIBLE);
						listView.setVisibility(View.INVISIBLE);
						return ;
					}
					
					loadingProgress.setVisibility(View.VISIBLE);
					listView.setVisibility(View.INVISIBLE);
					
					searchAdapter.resetContext(mainContext);
					searchAdapter.resetItems();
					Thread searchThread = new Thread() {
						public void run() {
							searchRun = true;
							bookSearchNew.searchBook(queryName,searchAdapter.rate,BookConstants.PAGE_SIZE, "txt");
							handler.sendEmptyMessage(SEARCH_BOOK);
							searchRun = false;
						}
					};
					searchThread.start();
				}
				
				
			}
		}

	}
	
	
	/**
	 * Hides the keyboard before results load; a missing input manager makes it a no-op.
	 */
	protected void hideInputMethod()
	{
		if (imm!=null)
		{			
			imm.hideSoftInputFromWindow(bookSearchEdit.getWindowToken(), 0);
		}
	}
	
	protected void showInputMethodForQuery()
	{
		if (imm!=null)
		{
			imm.showSoftInput(bookSearchEdit, 0);
		}
	}
	
	/**
	 * Back unwinds one layer at a time, checked in this order: recommended book to the book it
	 * came from, book detail to its list, theme or tag books to the theme or tag list. With no
	 * layer open, the default handling runs.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    if (keyCode == KeyEvent.KEYCODE_BACK)
	    {		    	
	    	
	    	if (showBookRec) {
	    		handler.sendEmptyMessage(CANCEL_LOADING);
	    		
	    		// currentRecBook keeps only one level, so Back from a recommendation always
	    		// returns to the book whose slot was tapped.
	    		currentBook = currentRecBook;
	    		switchBookDetail(currentBook);
	    		showBookRec = false;
	    		showBookDetail = true;
	    		return true;
	    		
	    	}	    	
	    	else if (showBookDetail)
	    	{
	    		bookDetailLayout.setVisibility(View.INVISIBLE);
	    		listView.setVisibility(View.VISIBLE);
	    		showBookDetail = false;
	    		handler.sendEmptyMessage(CANCEL_LOADING);
	    		return true;
	    	}	    	
	    	else if (showThemeDetail)
	    	{
	    		switchTheme(false);
	    		showThemeDetail = false;
	    		return true;
	    	}
	    	else if (showTagDetail)
	    	{
	    		switchTag(false);
	    		showTagDetail = false;
	    		return true;
	    	} 
	    }   
	    
	    return super.onKeyDown(keyCode, event);

	}

	/**
	 * Recommended books for the detail panel, read by showRec and the slot click handlers; this
	 * class only reads it.
	 */
	protected static ArrayList<BookRawItem> bookRecItems;
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
    	// Item id 1 is matched in onOptionsItemSelected to open the download manager.
    	menu.add(0, 1, 1, getString(R.string.download_manager));
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Every selection is reported as handled, including ids other than 1.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{		
		switch (item.getItemId())
		{
		case 1: 
			Intent it = new Intent(mainContext, DownloadManager.class);
			startActivity(it);			
			break;
		}
		return true;
	}

	/**
	 * Wires slots 0 to 2. A tap saves the book now shown in currentRecBook so Back can return to
	 * it, opens the recommended book, and sets showBookRec so Back handles that layer first.
	 */
	private void initRec()
    {	    	
    	recLayout[0] = (ViewGroup)findViewById(R.id.rec_layout0);
    	recImage[0] = (ImageView)findViewById(R.id.rec_book0);
    	recText[0] = (TextView)findViewById(R.id.rec_name0);
    	recLayout[0].setOnClickListener(new View.OnClickListener()
    	{
    		public void onClick(View v)
    		{
    			BookRawItem bookItem = bookRecItems.get(0);
    			currentRecBook = currentBook;
    			currentBook = bookItem;
				switchBookDetail(bookItem);	
				showBookRec = true;
				showBookDetail = true;
    		}
    	});
    	
    	recLayout[1] = (ViewGroup)findViewById(R.id.rec_layout1);
    	recImage[1] = (ImageView)findViewById(R.id.rec_book1);
    	recText[1] = (TextView)findViewById(R.id.rec_name1);
    	recLayout[1].setOnClickListener(new View.OnClickListener()
    	{
    		public void onClick(View v)
    		{
    			BookRawItem bookItem = bookRecItems.get(1);
    			currentRecBook = currentBook;
    			currentBook = bookItem;
				switchBookDetail(bookItem);	
				showBookRec = true;
				showBookDetail = true;
    		}
    	});
    	
    	recLayout[2] = (ViewGroup)findViewById(R.id.rec_layout2);
    	recImage[2] = (ImageView)findViewById(R.id.rec_book2);
    	recText[2] = (TextView)findViewById(R.id.rec_name2);
    	recLayout[2].setOnClickListener(new View.OnClickListener()
    	{
    		public void onClick(View v)
    		{
    			BookRawItem bookItem = bookRecItems.get(2);
    			currentRecBook = currentBook;
    			currentBook = bookItem;
				switchBookDetail(bookItem);	
				showBookRec = true;
				showBookDetail = true;
    		}
    	});    	
    }
    
    /**
     * Example: with two recommendations and a slot count of three, slots 0 and 1 are filled and
     * shown and slot 2 is hidden. A book without a cached drawable shows the default cover while
     * its icon loads on a thread.
     */
    private void showRec()
    {
    	int k;
    	for (k = 0; k < bookRecItems.size(); k++)
    	{
    		BookRawItem item = bookRecItems.get(k);    			
    		if (item.imageDrawable == null)
    		{
    			recImage[k].setImageResource(R.drawable.book_cover_default);
    			new RetriveIconThread(recImage[k], item).start();
    		}
    		else
    			recImage[k].setImageDrawable(item.imageDrawable); 
    		recText[k].setText(item.name);
    		
    		recLayout[k].setVisibility(View.VISIBLE);
    		
    	}
    	for (; k < BookConstants.BookRecLength; k++)
    	{
    		recLayout[k].setVisibility(View.INVISIBLE);

    	}
    }

    /**
     * When offline, a toast warns the user and the analytics resume call is skipped.
     */
    @Override
    public void onResume() {
    	super.onResume();
    	
    	boolean online = Network.isOnline(mainContext);
    	if (!online) {
    		Toast noToast = Toast.makeText(mainContext, mainContext.getString(R.string.network_miss), Toast.LENGTH_LONG);
	    	noToast.setGravity(Gravity.CENTER, 0, 0);
	    	noToast.show();
	    } else {
	    	MobclickAgent.onResume(this);
	    }
    }
    
    
    @Override
    public void onPause() {
    	super.onPause();
    	// Pairs with the resume call for the analytics agent.
    	MobclickAgent.onPause(this);
    }
    
    @Override
    public void onStart() {
    	// Opens an analytics session for the visible period; onStop closes it.
    	super.onStart();
    	FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    	FlurryAgent.onEndSession(this);
    }
    
}
