/*
 * An activity that lets the user draw over a blank white board or over an image file named in the
 * starting intent, then saves the result as a JPEG and returns its path. onCreate stacks the
 * drawing board inside the content layout and lays a control overlay on top, whose buttons pick
 * the tool, pen width and color and toggle their pop-up panels. The inner DrawingBoard keeps
 * finished strokes in an offscreen bitmap and previews the stroke in progress on every redraw; any
 * touch on it enables OK. On OK the content layout is rendered, scaled so its longer side matches
 * the ImageSize setting, and written to the original file or a new timestamped file; the path and
 * the intent's id go back as the result.
 */
package com.brirelia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.brirelia.database.Database;
import com.brirelia.database.Setting;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class SketchView extends Activity {
	// Intent parameters
	private String originalFile;
	/**
	 * Read from the intent extras and handed back unchanged beside the saved filename; stays 0
	 * when the activity starts without extras.
	 */
	private long id;

	/**
	 * Created on the first save at the content layout's size and reused by later saves; it
	 * receives the whole rendered content, not just the board's stroke bitmap.
	 */
	private Bitmap mBitmap;
	private LayoutInflater controlInflater = null;
	/**
	 * Inflated from sketch_control and added on top of the sketch layout; every tool, size and
	 * color button is looked up inside it.
	 */
	private View viewControl = null;
	private DrawingBoard mBoard;
	private LinearLayout mContent;
	private View mView;
	private LinearLayout mToolPnl;
	private ImageButton mDrawToolBtn;
	private ImageButton mPenBtn;
	private ImageButton mLineBtn;
	private ImageButton mRectBtn;
	private ImageButton mEraserBtn;
	private Button mColorBtn;
	private Button mOK;
	private Button mCancel;
	private ImageButton mPenSizeBtn;
	private LinearLayout mPenSizePnl;
	private ImageButton mPenSmallBtn;
	private ImageButton mPenMediumBtn;
	private ImageButton mPenLargeBtn;
	private LinearLayout mColorPnl;
	private Button mBlackBtn;
	private Button mBlueBtn;
	private Button mRedBtn;
	private Button mGreenBtn;
	private ImageButton mClear;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sketch);

		controlInflater = LayoutInflater.from(getBaseContext());
		viewControl = controlInflater.inflate(R.layout.sketch_control, null);
		LayoutParams layoutParamsControl = new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		this.addContentView(viewControl, layoutParamsControl);

		mContent = (LinearLayout) findViewById(R.id.content);
		// Built in code with no attributes; as an inner class it reads activity fields such as
		// mColorBtn, mOK, mContent and originalFile.
		mBoard = new DrawingBoard(this, null);
		mContent.addView(mBoard, LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);

		mToolPnl = (LinearLayout) viewControl.findViewById(R.id.pnl_drawtool);
		mDrawToolBtn = (ImageButton) viewControl
				.findViewById(R.id.btn_drawtool);
		mDrawToolBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mToolPnl.getVisibility() == View.VISIBLE) {
					mToolPnl.setVisibility(View.GONE);
				} else {
					mToolPnl.setVisibility(View.VISIBLE);
				}
			}
		});

		mPenBtn = (ImageButton) viewControl.findViewById(R.id.btn_pen);
		mPenBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// setDrawTool also switches the eraser off, which restores the pen color from
				// mColorBtn's tag and the remembered width.
				mBoard.setDrawTool(DrawingBoard.DRAWTOOL_PEN);
				mDrawToolBtn.setBackgroundResource(R.drawable.icon_sketch_pen);
				mToolPnl.setVisibility(View.GONE);
			}
		});

		mLineBtn = (ImageButton) viewControl.findViewById(R.id.btn_line);
		mLineBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mBoard.setDrawTool(DrawingBoard.DRAWTOOL_LINE);
				mDrawToolBtn.setBackgroundResource(R.drawable.icon_sketch_line);
				mToolPnl.setVisibility(View.GONE);
			}
		});

		mRectBtn = (ImageButton) viewControl.findViewById(R.id.btn_rect);
		mRectBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mBoard.setDrawTool(DrawingBoard.DRAWTOOL_RECT);
				mDrawToolBtn.setBackgroundResource(R.drawable.icon_sketch_rect);
				mToolPnl.setVisibility(View.GONE);
			}
		});

		mEraserBtn = (ImageButton) viewControl.findViewById(R.id.btn_eraser);
		mEraserBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The eraser works as the rectangle tool whose committed rectangles are filled
				// white; see setErase and the ACTION_UP branch.
				mBoard.setErase(true);
				mDrawToolBtn
						.setBackgroundResource(R.drawable.icon_sketch_eraser);
				mToolPnl.setVisibility(View.GONE);
			}
		});

		mPenSizePnl = (LinearLayout) viewControl.findViewById(R.id.pnl_pensize);
		mPenSizeBtn = (ImageButton) viewControl.findViewById(R.id.btn_pensize);
		mPenSizeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mPenSizePnl.getVisibility() == View.VISIBLE) {
					mPenSizePnl.setVisibility(View.GONE);
				} else {
					mPenSizePnl.setVisibility(View.VISIBLE);
				}
			}
		});

		mPenSmallBtn = (ImageButton) viewControl.findViewById(R.id.btn_pensmall);
		mPenSmallBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Widths are Paint stroke widths: 2, 6 and 10 for small, medium and large.
				mBoard.SetPenWidth(2);
				mPenSizeBtn.setBackgroundResource(R.drawable.icon_pen_small);
				mPenSizePnl.setVisibility(View.GONE);
			}
		});

		mPenMediumBtn = (ImageButton) viewControl.findViewById(R.id.btn_penmedium);
		mPenMediumBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mBoard.SetPenWidth(6);
				mPenSizeBtn.setBackgroundResource(R.drawable.icon_pen_medium);
				mPenSizePnl.setVisibility(View.GONE);
			}
		});

		mPenLargeBtn = (ImageButton) viewControl.findViewById(R.id.btn_penlarge);
		mPenLargeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mBoard.SetPenWidth(10);
				mPenSizeBtn.setBackgroundResource(R.drawable.icon_pen_large);
				mPenSizePnl.setVisibility(View.GONE);
			}
		});

		mColorPnl = (LinearLayout) viewControl.findViewById(R.id.pnl_color);
		mColorBtn = (Button) viewControl.findViewById(R.id.btn_color);
		// The tag holds the current pen color; setErase(false) casts it back to Integer, so it
		// must be set before the eraser can be switched off.
		mColorBtn.setTag(new Integer(Color.BLACK));
		mColorBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mColorPnl.getVisibility() == View.VISIBLE) {
					mColorPnl.setVisibility(View.GONE);
				} else {
					mColorPnl.setVisibility(View.VISIBLE);
				}
			}
		});

		mBlackBtn = (Button) viewControl.findViewById(R.id.btn_black);
		mBlackBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				changePenColor(Color.BLACK);
			}
		});

		mBlueBtn = (Button) viewControl.findViewById(R.id.btn_blue);
		mBlueBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				changePenColor(Color.BLUE);
			}
		});

		mRedBtn = (Button) viewControl.findViewById(R.id.btn_red);
		mRedBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				changePenColor(Color.RED);
			}
		});

		mGreenBtn = (Button) viewControl.findViewById(R.id.btn_green);
		mGreenBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				changePenColor(Color.GREEN);
			}
		});

		mClear = (ImageButton) viewControl.findViewById(R.id.btn_clear);
		mClear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clearDrawing();
			}
		});

		mOK = (Button) viewControl.findViewById(R.id.btn_ok);
		// Stays disabled until the board receives a touch, and clearing disables it again.
		mOK.setEnabled(false);

		mCancel = (Button) viewControl.findViewById(R.id.btn_cancel);

		// save renders this layout, so the background image, the board's background and its
		// strokes all end up in the file.
		mView = mContent;
		
		mOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mView.setDrawingCacheEnabled(true);
				String filename;
				// save returns an empty string on failure. The screen then stays open so the
				// sketch is not lost.
				filename = mBoard.save(mView);
				if (filename.length() == 0) {
					Toast.makeText(SketchView.this, "Unable to save sketch",
							Toast.LENGTH_LONG).show();
					return;
				}

				Intent resultIntent = new Intent();
				resultIntent.putExtra("filename", filename);
				// With no extras id is 0, so 0 is returned here.
				resultIntent.putExtra("id", id);
				setResult(Activity.RESULT_OK, resultIntent);
				finish();
			}
		});

		mCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
		
		// When extras exist, the given file is both the background and the file that save
		// overwrites.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			originalFile = extras.getString("filename");
			id = extras.getLong("id");
			
			// The image sits on the content layout beneath the board, so strokes appear over it
			// and are rendered together on save.
			mContent.setBackgroundDrawable(Drawable.createFromPath(originalFile));
		}
		else{
			// With no image the board gets a white background, drawn under its strokes and into
			// the saved picture.
			mBoard.setBackgroundColor(Color.WHITE);
		}
	}

	/**
	 * Asks for confirmation; Yes removes the background image, turns the board white, erases all
	 * strokes and disables OK, while originalFile is kept, so a later save still writes to the
	 * same path.
	 */
	private void clearDrawing() {
		// ask user
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Do you want to clear drawing?")
				.setCancelable(true)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						mContent.setBackgroundDrawable(null);
						mBoard.setBackgroundColor(Color.WHITE);
						mBoard.clear();

						// disabled the save button
						mOK.setEnabled(false);

						dialog.dismiss();
					}
				}).setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Updates the swatch, the tag that setErase(false) reads, and the board's paint; while the
	 * eraser is active the color only tints the rectangle preview, because committed erase
	 * rectangles use fillPaint.
	 */
	private void changePenColor(int color) {
		mColorBtn.setBackgroundColor(color);
		mColorBtn.setTag(Integer.valueOf(color));
		mBoard.SetPenColor(color);
		mColorPnl.setVisibility(View.GONE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Pen and line strokes build up in drawPath, rectangles in drawRect; on finger-up they are
	 * drawn into canvasBitmap through drawCanvas and both paths are reset.
	 */
	public class DrawingBoard extends View {

		public final static int DRAWTOOL_PEN = 1;
		public final static int DRAWTOOL_LINE = 2;
		public final static int DRAWTOOL_RECT = 3;
		public final static float STROKE_WIDTH = 2f;
		public final static float ERASER_WIDTH = 12f;

		private boolean erase = false;
		private int drawTool = DRAWTOOL_PEN;
		private float startX;
		private float startY;
		/**
		 * The pen width saved when the eraser is switched on and put back when it is switched off.
		 */
		private float lastStrokeWidth = STROKE_WIDTH;

		private Path drawPath;
		private Path drawRect;
		private Paint drawPaint, canvasPaint;
		private Paint fillPaint;
		private Canvas drawCanvas;
		private Bitmap canvasBitmap;

		public DrawingBoard(Context context, AttributeSet attrs) {
			super(context, attrs);

			drawPath = new Path();
			drawRect = new Path();
			drawPaint = new Paint();

			drawPaint.setAntiAlias(true);
			drawPaint.setDither(true);
			drawPaint.setColor(0xFF000000);
			drawPaint.setStyle(Paint.Style.STROKE);
			drawPaint.setStrokeJoin(Paint.Join.ROUND);
			drawPaint.setStrokeCap(Paint.Cap.ROUND);
			drawPaint.setStrokeWidth(STROKE_WIDTH);

			// Solid white fill used only when an eraser rectangle is committed, so erasing paints
			// white over strokes and over any background image rather than making pixels
			// transparent.
			fillPaint = new Paint();
			fillPaint.setColor(Color.WHITE);
			fillPaint.setStyle(Paint.Style.FILL);
			fillPaint.setAntiAlias(false);
			fillPaint.setStrokeJoin(Paint.Join.MITER);
			fillPaint.setStrokeCap(Paint.Cap.SQUARE);
			fillPaint.setStrokeWidth(STROKE_WIDTH);

			canvasPaint = new Paint(Paint.DITHER_FLAG);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);

			// A new, empty bitmap replaces the old one on each size change, so strokes drawn
			// before a resize are not carried over.
			canvasBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			drawCanvas = new Canvas(canvasBitmap);
		}

		public void SetPenColor(int color) {
			drawPaint.setColor(color);
		}

		public void SetPenWidth(float width) {
			drawPaint.setStrokeWidth(width);
		}

		public void setDrawTool(int tool) {
			drawTool = tool;

			// turn off eraser
			setErase(false);
		}

		/**
		 * On, it forces the rectangle tool, saves the pen width and sets a black, square-cornered
		 * 2-pixel outline for the preview; off, it restores the color from mColorBtn's tag, round
		 * joins and the saved width.
		 */
		public void setErase(boolean isErase) {
			erase = isErase;
			if (erase) {
				drawTool = DRAWTOOL_RECT;

				lastStrokeWidth = drawPaint.getStrokeWidth();

				drawPaint.setColor(Color.BLACK);
				drawPaint.setAntiAlias(false);
				drawPaint.setStrokeJoin(Paint.Join.MITER);
				drawPaint.setStrokeCap(Paint.Cap.SQUARE);
				drawPaint.setStrokeWidth(STROKE_WIDTH);
			} else {
				int color = (Integer) mColorBtn.getTag();
				drawPaint.setColor(color);
				drawPaint.setAntiAlias(true);
				drawPaint.setStrokeJoin(Paint.Join.ROUND);
				drawPaint.setStrokeCap(Paint.Cap.ROUND);
				drawPaint.setStrokeWidth(lastStrokeWidth);
			}
		}

		/**
		 * Returns the absolute path of the written JPEG, or an empty string if any step throws;
		 * the exception is only logged.
		 */
		public String save(View view) {
			if (mBitmap == null) {
				mBitmap = Bitmap.createBitmap(mContent.getWidth(),
						mContent.getHeight(), Bitmap.Config.ARGB_8888);
			}

			Canvas canvas = new Canvas(mBitmap);

			String result = "";

			try {			
				File f;

				// A file passed in the intent is overwritten; otherwise a new file goes into a
				// "photo" folder under the directory ApplicationLibrary returns, created if
				// absent.
				if (originalFile != null) {
					f = new File(originalFile);
				} else {
					File dir = new File(ApplicationLibrary.getInstance().getExternalStorage(), "photo");
					if (!dir.exists()) {
						dir.mkdirs();
					}

					int technicianID = Database.getInstance().setting().getInt("TechnicianID", 0);
					
					// The name combines the TechnicianID setting (default 0) with the current time
					// formatted by the pattern.
					f = new File(dir, String.format("sketch-%s-%s", technicianID, DateFormat
									.format("dd-MM-yyyy-hh-mm-ss.jpg", new Date())));
				}
				
				// The view is mContent, so its background and child board are drawn into mBitmap,
				// including any stroke still being previewed.
				view.draw(canvas);
				int imageSize = 630;
				Setting setting = Database.getInstance().setting();
				imageSize = setting.getInt("ImageSize", imageSize); 
				
				// Both a missing setting and a stored 0 fall back to 630.
				if(imageSize == 0)
					imageSize = 630;
				
				int newWidth = mBitmap.getWidth();
				int newHeight = mBitmap.getHeight();				
				// The longer side becomes imageSize and the other scales with integer division:
				// 1600x1080 gives 630x425 (1080*630/1600 = 425.25), 1080x1600 gives 425x630, and a
				// square takes the else branch and becomes 630x630.
				if (mBitmap.getWidth() > mBitmap.getHeight()){
					newHeight = mBitmap.getHeight() * imageSize / mBitmap.getWidth();
					newWidth = imageSize;
					
				}else{
					newWidth = mBitmap.getWidth() * imageSize / mBitmap.getHeight();
					newHeight = imageSize;
				}				
				// Passing false scales without filtering.
				Bitmap b = Bitmap.createScaledBitmap(mBitmap, newWidth,
						newHeight, false);
				FileOutputStream mFileOutStream = new FileOutputStream(f);
				try {
					// A false return from compress is turned into an exception so the result stays
					// empty and the caller shows its error toast.
					if (!b.compress(Bitmap.CompressFormat.JPEG, 100, mFileOutStream)) {
						throw new IOException("compress failed");
					}
				} finally {
					mFileOutStream.close();
				}
				
				// Set only after the JPEG has been written and the stream closed.
				result = f.getAbsolutePath();
			} catch (Exception e) {
				Log.v("debug", e.toString());
			}
			return result;
		}

		/**
		 * Clears only the stroke bitmap to transparent; the background is handled by the caller.
		 */
		public void clear() {
			drawCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// Committed strokes first, then the in-progress path for the current tool on top.
			canvas.drawBitmap(canvasBitmap, 0, 0, canvasPaint);

			switch (drawTool) {
			case DRAWTOOL_LINE:
				canvas.drawPath(drawPath, drawPaint);
				break;
			case DRAWTOOL_PEN:
				canvas.drawPath(drawPath, drawPaint);
				break;
			case DRAWTOOL_RECT:
				canvas.drawPath(drawRect, drawPaint);
				break;
			}

		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float touchX = event.getX();
			float touchY = event.getY();

			// Any touch event reaching the board enables saving, whatever the tool.
			mOK.setEnabled(true);

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startX = touchX;
				startY = touchY;
				
				// The rectangle needs no path start here; its corner is taken from startX and
				// startY on each move.
				if (drawTool == DRAWTOOL_PEN || drawTool == DRAWTOOL_LINE) {
					drawPath.moveTo(touchX, touchY);
				}
				return true;

			case MotionEvent.ACTION_MOVE:
				// The pen keeps adding points; the line is rebuilt from the start point to the
				// finger so only one straight segment remains; the rectangle is rebuilt from the
				// start corner to the finger.
				if (drawTool == DRAWTOOL_PEN) {
					drawPath.lineTo(touchX, touchY);
				} else if (drawTool == DRAWTOOL_LINE) {
					drawPath.reset();
					drawPath.moveTo(startX, startY);
					drawPath.lineTo(touchX, touchY);
				} else if (drawTool == DRAWTOOL_RECT) {
					drawRect.reset();
					drawRect.addRect(startX, startY, touchX, touchY, Path.Direction.CW);
				}
				break;

			case MotionEvent.ACTION_UP:
				// Commits the finished shape to the bitmap; after the reset below only the bitmap
				// holds it.
				switch (drawTool) {
				case DRAWTOOL_LINE:
				case DRAWTOOL_PEN:
					drawCanvas.drawPath(drawPath, drawPaint);
					break;
				case DRAWTOOL_RECT:
					if (erase) {
						drawCanvas.drawPath(drawRect, fillPaint);
					} else {
						drawCanvas.drawPath(drawRect, drawPaint);
					}
					break;
				}

				drawPath.reset();
				drawRect.reset();

				break;

			default:
				// Other actions return false without invalidating, so nothing is redrawn for them.
				return false;
			}

			// Triggers onDraw to show the updated preview or the committed stroke.
			invalidate();
			return true;
		}

	}
}
