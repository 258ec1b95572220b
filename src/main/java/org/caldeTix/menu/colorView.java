/*
 * View that draws a generated colour palette stretched over its whole area, with two draggable
 * handles on top. Once any touch has happened, each redraw samples the pixel under handle 0 as the
 * reader's background colour and under handle 1 as its text colour, switches the reader to profile
 * "c7" and repaints it. Touches move whichever handle lies within slop of the point, or otherwise
 * the last active handle. Handle positions are loaded on the first draw and saved on detach, in
 * one of two preference files chosen by orientation. Bitmaps, positions and handle states are
 * static, so all instances share them.
 */
package org.caldeTix.menu;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import org.caldeTix.util.SizeFactory;
import org.geometerplus.android.fbreader.FBReader;
import org.geometerplus.fbreader.fbreader.ColorProfile;
import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.zlibrary.ui.androidDaoCaoXie.R;

public class colorView extends View {

	public colorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public colorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public colorView(Context context) {
		super(context);
		init(context);
	}
	/**
	 * Saving here keeps the handle positions for the next time the view is shown.
	 */
	@Override protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		storePos();
	}
	private void storePos() {
		// Counts as portrait when height + 50 exceeds width; for example, 800 wide by 760 high
		// gives 810 > 800, so it is still stored as portrait.
		if (viewHeight + 50 > viewWidth) {
			SharedPreferences.Editor sharedataEdit = mContext.getSharedPreferences(PortraitPosition,Context.MODE_PRIVATE).edit();
			sharedataEdit.putInt("x0",dx[0]);
			sharedataEdit.putInt("x1",dx[1]);
			sharedataEdit.putInt("y0",dy[0]);
			sharedataEdit.putInt("y1",dy[1]);
			sharedataEdit.commit();
		} else {
			SharedPreferences.Editor sharedataEdit = mContext.getSharedPreferences(LandscapePosition,Context.MODE_PRIVATE).edit();
			sharedataEdit.putInt("x0",dx[0]);
			sharedataEdit.putInt("x1",dx[1]);
			sharedataEdit.putInt("y0",dy[0]);
			sharedataEdit.putInt("y1",dy[1]);
			sharedataEdit.commit();
		}
	}

	/**
	 * Row HEIGHT-128 (127) holds a hue ramp with a new anchor from TR/TG/TB every 64 columns. The
	 * 449 columns end exactly on anchor 7, so anchor+1 is never read there. Rows above fade to
	 * black at row 0, and rows below fade to white at row 254.
	 */
	private int[]  createColors() {
		int[] colors=new int[STRIDE*HEIGHT];
		int anchor=-1,lastx=0,tempr,tempg,tempb;
		for(int y=0;y<STRIDE;y++){
			if((y&0x3F)==0) {
				anchor++;
				lastx=y;
				colors[(HEIGHT-128)*STRIDE+y]=0xFF000000|(TR[anchor]<<16)|(TG[anchor]<<8)|TB[anchor];
			}
			else {
				// Linear interpolation toward the next anchor, where >> 6 divides by 64. For
				// example, green going from 0 to 255 at column 96 (32 past anchor column 64) gives
				// 255*32>>6 = 127.
				tempr=TR[anchor]+(((TR[anchor+1]-TR[anchor])*(y-lastx))>>6);
				tempg=TG[anchor]+(((TG[anchor+1]-TG[anchor])*(y-lastx))>>6);
				tempb=TB[anchor]+(((TB[anchor+1]-TB[anchor])*(y-lastx))>>6);
				colors[(HEIGHT-128)*STRIDE+y]=0xFF000000|(tempr<<16)|(tempg<<8)|tempb;	
			}
		}
		for(int x=0;x<STRIDE;x++){
			int tr=(colors[(HEIGHT-128)*STRIDE+x]&Red)>>16;
			int tg=(colors[(HEIGHT-128)*STRIDE+x]&Green)>>8;
			int tb=colors[(HEIGHT-128)*STRIDE+x]&Blue;
			// Scales each channel by y/127; for example, a red value of 255 at row 64 becomes
			// 255*64/127 = 128.
			for(int y=0;y<HEIGHT-128;y++){
				colors[y*STRIDE+x]=0xFF000000|(tr*y/(HEIGHT-128)<<16)|(tg*y/(HEIGHT-128)<<8)|(tb*y/(HEIGHT-128));
			}
			// Adds (255 - value)*(y - 127)/127 to the value, so row 254 reaches 255; for example,
			// value 0 at row 190 gives 255*63/127 = 126.
			for(int y=HEIGHT-127;y<=HEIGHT-1;y++){
				colors[y*STRIDE+x]=0xFF000000
				|((0xFF-tr)*(y-(HEIGHT-128))/(HEIGHT-128)+tr<<16)
				|((0xFF-tg)*(y-(HEIGHT-128))/(HEIGHT-128)+tg<<8)
				|((0xFF-tb)*(y-(HEIGHT-128))/(HEIGHT-128)+tb);
			}
		}
		return colors;
	}

	/**
	 * Accepts null, so slots that were never filled can be passed safely.
	 */
	private void bitmapRecycle(Bitmap bp) {
		if(bp != null) {
			bp.recycle();
		}
	}

	/**
	 * Needs viewWidth and viewHeight set, because they choose the file. Defaults are converted
	 * from dp: handle 0 at (50, 50), and handle 1 at (150, 150) in portrait or (150, 120) in
	 * landscape.
	 */
	private void getPos() {
		if (viewHeight + 50 > viewWidth) {
			SharedPreferences sharedata = mContext.getSharedPreferences(PortraitPosition,Context.MODE_PRIVATE);
			dx[0] = sharedata.getInt("x0",SizeFactory.DipToPx(50));
			dy[0] = sharedata.getInt("y0",SizeFactory.DipToPx(50));
			dx[1] = sharedata.getInt("x1",SizeFactory.DipToPx(150));
			dy[1] = sharedata.getInt("y1",SizeFactory.DipToPx(150));
		} else {
			SharedPreferences sharedata = mContext.getSharedPreferences(LandscapePosition,Context.MODE_PRIVATE);
			dx[0] = sharedata.getInt("x0",SizeFactory.DipToPx(50));
			dy[0] = sharedata.getInt("y0",SizeFactory.DipToPx(50));
			dx[1] = sharedata.getInt("x1",SizeFactory.DipToPx(150));
			dy[1] = sharedata.getInt("y1",SizeFactory.DipToPx(120));
		}
	}

	/**
	 * Since the bitmap fields are static, the images a previous instance decoded are recycled
	 * before new ones are loaded. Handle 0 starts with its pressed image. first_time_start is
	 * cleared so that the first onDraw sizes the palette to this view.
	 */
	private void init(Context context) {
		setFocusable(true);
		mContext = context;
		handleState[0] = 1; handleState[1] = 0;
		first_time_start=false;
		has_touched=false;
		
		for(int i=0;i<3;i++) {
			bitmapRecycle(back[i]);
			bitmapRecycle(text[i]);
		}
		back[0] = BitmapFactory.decodeResource(this.getResources(),R.drawable.bg_setting_unselected);
		back[1] = BitmapFactory.decodeResource(this.getResources(),R.drawable.bg_setting_pressed);
		back[2] = BitmapFactory.decodeResource(this.getResources(),R.drawable.bg_setting_selected);
		text[0] = BitmapFactory.decodeResource(this.getResources(),R.drawable.text_setting_unselected);
		text[1] = BitmapFactory.decodeResource(this.getResources(),R.drawable.text_setting_pressed);
		text[2] = BitmapFactory.decodeResource(this.getResources(),R.drawable.text_setting_selected);

		int []colors=createColors();
		bitmapRecycle(mPaletteBitmap);
		// A 449×255 opaque ARGB bitmap; onDraw scales it to the view size.
		mPaletteBitmap =Bitmap.createBitmap(colors, 0, STRIDE, STRIDE, HEIGHT,Bitmap.Config.ARGB_8888);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.LTGRAY);
		// The view size is known only at draw time, so scaling and getPos run here, in that order.
		if(!first_time_start){
			bitmapRecycle(mBitmap);
			viewWidth = getWidth();viewHeight = getHeight();
			mBitmap = Bitmap.createScaledBitmap(mPaletteBitmap, viewWidth, viewHeight, true);
			first_time_start=true;
			getPos();
		}
		
		// Colours are applied only after a touch, so just opening the view leaves the reader's
		// profile unchanged.
		if (has_touched){
			// onTouchEvent stores only points inside the view, whose size matches the scaled
			// bitmap.
			int pixel=mBitmap.getPixel(dx[0], dy[0]);
			ColorProfile.SetBackground((pixel&Red)>>16,(pixel&Green)>>8,pixel&Blue);
			pixel=mBitmap.getPixel(dx[1], dy[1]);
			ColorProfile.SetText((pixel&Red)>>16,(pixel&Green)>>8,pixel&Blue);
			FBReaderApp fbreaderApp= FBReader.Instance.fbReader;
			fbreaderApp.setColorProfileName("c7");
			fbreaderApp.repaintView();
		}
		
		canvas.drawBitmap(mBitmap,0,0,new Paint());
		// handleState[i] selects the unselected, pressed or selected image (0, 1, 2). Each image
		// is drawn 40 px up and left of its handle point.
		canvas.drawBitmap(back[handleState[0]], dx[0] - 40, dy[0] - 40, null);
		canvas.drawBitmap(text[handleState[1]], dx[1] - 40, dy[1] - 40, null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		has_touched=true;
		float []pt={event.getX(),event.getY()};
		// mInverse is an identity matrix here, so the point stays in view coordinates.
		mInverse.mapPoints(pt);
		int x =(int) pt[0], y =(int) pt[1];
		boolean handled=false;
		if (x >= viewWidth || x < 0 || y >= viewHeight || y < 0 ) {
			return handled;
		}
		// On release, the active handle goes back to its pressed image and the point becomes the
		// last drawn one.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			handleState[activeHandle] = 1;
			mLastWarpX = x;
			mLastWarpY = y;
			handled = true;
			invalidate();
		} else {
			// A handle is grabbed only if the touch is within slop of it in both axes.
			for(int i = 0; i < 2; i++) {
				if(Math.abs(dx[i] - x) <= slop && Math.abs(dy[i] - y) <= slop)	{
					// When both handles lie within slop of the touch, the event is rejected rather
					// than an arbitrary handle being chosen.
					if(Math.abs(x - dx[i ^ 1]) <= slop && Math.abs(y - dy[i ^ 1]) <= slop) return false;
					dx[activeHandle=i] = x;dy[activeHandle= i] = y;
					switch(event.getAction()) {
						// Down shows the pressed image and move shows the selected image, while
						// the other handle shows unselected.
						case MotionEvent.ACTION_DOWN:handleState[activeHandle] = 1;handleState[activeHandle ^ 1] = 0;break;
						case MotionEvent.ACTION_MOVE:handleState[activeHandle] = 2;handleState[activeHandle ^ 1] = 0;break;
					}
					// Redraws only when the point changed; since mLastWarpX starts at -9999, the
					// first touch always redraws.
					if (mLastWarpX != x || mLastWarpY != y) {
						mLastWarpX = x;mLastWarpY = y;
						invalidate();
					}
					return true;
				}
			}
			// A touch away from both handles drags the last active handle to the point.
			dx[activeHandle] = x;dy[activeHandle] = y;
			if (mLastWarpX != x || mLastWarpY != y) {
				mLastWarpX = x;mLastWarpY = y;
				invalidate();
			}
			handled = true;
		}
		
		return handled;
	}
	/**
	 * Static fields are shared by every instance and survive this view.
	 */
	private static Bitmap[]back=new Bitmap[3],text=new Bitmap[3];
	private static Bitmap mBitmap, mPaletteBitmap;
	private static Context mContext;
	private static int viewWidth, viewHeight;
	public static int K=0;
	/**
	 * 449 columns equal 7×64 + 1, so the palette ends exactly on the last anchor.
	 */
	private static final int WIDTH =449, HEIGHT=255,STRIDE=WIDTH;
	private static int[]dx=new int[2],dy=new int[2];
	private boolean first_time_start,has_touched;
	private int mLastWarpX = -9999, mLastWarpY;
	/**
	 * Twice the platform's scaled touch slop, in pixels.
	 */
	final int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop() << 1;
	private final Matrix mInverse = new Matrix();
	private static int [] handleState=new int[2];
	private static int activeHandle=0;
	/**
	 * Eight anchor colours, one every 64 columns, given as red, green and blue channel values from
	 * 0 to 255.
	 */
	private final int[]TR={0x00,0x00,0x00,0x00,0xFF,0xFF,0xFF,0xFF};
	private final int[]TG={0x00,0x00,0xFF,0xFF,0xFF,0xFF,0x00,0x00};
	private final int[]TB={0x00,0xFF,0xFF,0x00,0x00,0xFF,0xFF,0x00};
	private final int Red=0xFF0000,Green=0x00FF00,Blue=0x0000FF;
	/**
	 * Names of the preference files for portrait and landscape handle positions.
	 */
	private static String PortraitPosition="portrait";
	private static String LandscapePosition="landscape";
}
