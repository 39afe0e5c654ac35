/*
 * Draws a dual-axis level readout: large X and Y numbers in enlarged mode, or a scaled frame with
 * a bubble marker and two value panels in normal mode. Raw readings arrive through xyvalue into
 * static fields. Each onDraw pass combines them with connection, model, mode, offset, reference,
 * freeze and unit flags held as statics on MainDigi8500Activity, BubbleDigi8500Activity and this
 * class. A pass divides a reading by a model-specific divisor to get a degree value, then formats
 * it in the chosen unit through the private conversion helpers. onDraw ends by invalidating the
 * view, so it repaints continuously, and every range check it runs writes
 * MainDigi8500Activity.overange.
 */
package com.brarelix.digipaslevelconsolidated;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

/**
 * Nearly all drawing state is static, so every instance of this view shares the same readings,
 * reference values, unit flags, freeze flag and last computed X/Y values. Two instances on screen
 * would print the same numbers; only the paints and the bubble corner position belong to each
 * instance.
 */
public class BubbleView extends View {

    /**
     * Spec sizes captured in onMeasure. The normal view uses parentWidth to derive the canvas
     * scale factor, and uses both values to centre the frame at (parentWidth/4, parentHeight/2).
     * Both stay 0 until the first measure pass has run.
     */
    private int parentWidth, parentHeight;
    
    /**
     * Last computed X/Y values in display degrees, for example 1.80 from a 3000 raw reading of
     * 180. They persist between frames, and freeze depends on that: while freeze is true the
     * assignments are skipped and these old values are redrawn. Being package-private statics,
     * other classes in the package can also read or set them.
     */
    static float x_dual, y_dual;
    /**
     * Display density factor that multiplies every layout constant (20, 43, 105, 334, 440 and so
     * on), so those constants act as density-independent units. Only the one-argument constructor
     * assigns it.
     */
    public static float screenscale;
    /**
     * Reference readings in the same raw units as xvalue_bubble. They are subtracted before the
     * model divisor is applied, and the reference labels divide them by that same divisor, so both
     * sit on one scale.
     */
    public static float altvalue_x, altvalue_y;
    public static int viewHeight, viewWidth;
    /**
     * Latest raw readings, stored by xyvalue. Every range check tests these raw values directly,
     * before any reference or absolute offset is removed, so the limit applies to the sensor value
     * rather than the displayed one.
     */
    public static int xvalue_bubble = 0, yvalue_bubble = 0;

	/**
	 * Paints for the reference labels. At the start of every pass their size is set to
	 * smallsize_20 when the reference is on. The normal view later overrides it with
	 * ultraultrasmallsize in the same pass.
	 */
	Paint text_alt_x = new Paint();
	Paint text_alt_y = new Paint();
    Paint paint = new Paint();
    /**
     * Draws both the black fill and the white outline of each info panel. Style, colour and stroke
     * width are switched before each drawRoundRect, so the fill-then-stroke order must be kept or
     * the outline would be covered.
     */
    Paint paint_roundrect = new Paint();
	/**
	 * Used only in the enlarged view, for the centred placement prompt and the over-range message.
	 */
	Paint text = new Paint();
	/**
	 * The size and colour of these two paints are reassigned several times within one pass, by
	 * mode, unit and message. Each drawText must therefore come after the set calls meant for it,
	 * because whatever an earlier branch or frame left behind is still in effect.
	 */
	Paint text_x = new Paint();
	Paint text_y = new Paint();
	/**
	 * Canvas size and midpoint, refreshed at the start of every pass. The enlarged view centres
	 * all its text on these values.
	 */
	int window_x=0;
	int window_y=0;
	int center_x=0;
	int center_y=0;
	
    /**
     * Half sizes of the default frame and of the bubble bitmap, set only in the normal view.
     * Subtracting them from a target centre gives the top-left corner that drawBitmap expects.
     */
    public static int center_background_x;
    public static int center_background_y;
    public static int center_bubble_x;
    public static int center_bubble_y;
    
	private boolean negativesign_x_dual = false, negativesign_y_dual = false;
	/**
	 * Top-left corner of the bubble bitmap for the current frame, computed by whichever tier
	 * matches in the normal view.
	 */
	int x=0;
	int y=0;
	/**
	 * Divisor and over-range limit used only by the 3500 model; onDraw resets both from IOS_Device
	 * on every pass. The two pairs (1000 with 11250, 1000000 with 11250000) keep the same ratio,
	 * so the limit works out to 11.25 display units either way.
	 */
	int divide_value = 1000;
	int max_3500_range = 11250;
    
    /**
     * When true, onDraw stops recomputing x_dual and y_dual and suppresses the stand placement
     * prompt, so the last values stay on screen. In the normal view it also blocks the over-range
     * state; the enlarged view still evaluates the range.
     */
    public static boolean freeze=false;
	/**
	 * Unit selectors, read as an if-else chain in the order degree, mm, inch, mil, mrad. The first
	 * true flag decides which text is drawn. If all five are false, no value text is drawn,
	 * although the normal view still draws the frame and marker.
	 */
	public static boolean unit_degree = true;
	public static boolean unit_mm = false;
	public static boolean unit_inch = false;
	public static boolean unit_mil = false;
	public static boolean unit_mrad = false;
	
    /**
     * Only this constructor sets screenscale from the display density. The two XML constructors
     * leave the static as it already is, so density-scaled positions rely on this constructor
     * having run at least once.
     */
    public BubbleView(Context context) {
        super(context);
			screenscale = getResources().getDisplayMetrics().density;
    }

    public BubbleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    /**
     * Records the full spec sizes in every measure mode for use by onDraw's layout math. The super
     * call afterwards sets the measured dimension again by View's default rules, so drawing relies
     * on the stored spec sizes rather than on the final measured size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec,
                             int heightMeasureSpec) {
            this.parentWidth = MeasureSpec.getSize(widthMeasureSpec);
            this.parentHeight = MeasureSpec.getSize(heightMeasureSpec);
    		this.setMeasuredDimension(this.parentWidth, this.parentHeight);
    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Entry point for new readings: it only stores the two raw values in the shared statics. It
     * does not request a redraw, because the invalidate at the end of onDraw keeps the view
     * repainting, and the next frame reads these values.
     */
    public void xyvalue(int xvalue, int yvalue){
    	xvalue_bubble=xvalue;
    	yvalue_bubble=yvalue;
    }

    /**
     * Order within a pass: choose the 3500 divisor, read the canvas size, then branch on
     * connection state, enlarged versus normal mode and device model. Inside each model branch the
     * steps are placement prompt, range check, offset computation (skipped while frozen), then
     * value text in the chosen unit. The normal view additionally draws the frame tier and the
     * bubble marker before the text.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // (1) Draw Background(frame) and Bubble
        if(MainDigi8500Activity.IOS_Device){
        	// With IOS_Device set, the divisor and the limit both grow by a factor of 1000. A raw
        	// 1234000 then yields 1.234, the same as a raw 1234 without the flag.
        	divide_value = 1000000;
        	max_3500_range = 11250000;
        } else {
        	divide_value=1000;
        	max_3500_range = 11250;
        }

        // These are the canvas dimensions before any scale is applied. The enlarged view centres
        // text on them, while the normal view works in the scaled space it sets up later.
        window_x = canvas.getWidth();
        window_y = canvas.getHeight();
        center_x = window_x / 2;
        center_y = window_y / 2;
       	// Runs before the mode branches, so the enlarged view always gets this label size. The
       	// normal view overrides the size later in the same pass, and the setting carries into the
       	// next frame only until this block runs again.
       	if(BubbleDigi8500Activity.bubble_alt_on) {
       		text_alt_x.setTextSize(getResources().getDimensionPixelSize(R.dimen.smallsize_20));
       		text_alt_x.setColor(Color.WHITE);
       		text_alt_x.setTextAlign(Paint.Align.CENTER);
       		text_alt_y.setTextSize(getResources().getDimensionPixelSize(R.dimen.smallsize_20));
       		text_alt_y.setColor(Color.WHITE);
       		text_alt_y.setTextAlign(Paint.Align.CENTER);
       	}
        
        // Background scales for the tiers and the bubble marker (bitmap_bubble). The tier chosen in the
        // normal view decides which background ends up on top.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bubblebackground);
        Bitmap bitmap005 = BitmapFactory.decodeResource(getResources(), R.drawable.bubblebackground005);
        Bitmap bitmap1 = BitmapFactory.decodeResource(getResources(), R.drawable.bubblebackground1);
        Bitmap bitmap4 = BitmapFactory.decodeResource(getResources(), R.drawable.bubblebackground4);
        Bitmap bitmap12 = BitmapFactory.decodeResource(getResources(), R.drawable.bubblebackground12);
        Bitmap bitmap8500 = BitmapFactory.decodeResource(getResources(), R.drawable.bubblebackground8500);
        Bitmap bitmap_bubble = BitmapFactory.decodeResource(getResources(), R.drawable.centerballv5);
		// Any state other than 3 falls through to the final else branch, which only prints the
		// not-available message. No readings, frame or range check are processed in that case.
		if(MainDigi8500Activity.state==3){ // Device is connected
	        // Enlarged mode draws only text, with no bitmaps and no canvas scaling. The paints are
	        // reset here on every frame because the normal view may have left them yellow or
	        // smaller in an earlier pass.
	        if(BubbleDigi8500Activity.bubble_enlarge_on){
				text.setColor(Color.GREEN);
				text.setTextAlign(Paint.Align.CENTER);
				text.setTextSize(getResources().getDimensionPixelSize(R.dimen.bigsize));
				text_x.setColor(Color.GREEN);
				text_y.setColor(Color.GREEN);
				text_x.setTextAlign(Paint.Align.CENTER);
				text_y.setTextAlign(Paint.Align.CENTER);
				text_x.setTextSize(getResources().getDimensionPixelSize(R.dimen.ultralargesize));
				text_y.setTextSize(getResources().getDimensionPixelSize(R.dimen.ultralargesize));
	        	// Each case repeats the same steps with its own divisor, range limit and decimal
	        	// places. A device_model matching none of the three cases draws no text in this
	        	// mode.
	        	switch(MainDigi8500Activity.device_model){
	        		case MainDigi8500Activity.DWL3000:
            			// Stand placement guide - 3000
            			if(MainDigi8500Activity.stand&&(freeze!=true)){
            			    if (Locale.getDefault().getLanguage().equals("ja")) {
        						canvas.drawText(getResources().getString(R.string.place_device), center_x, center_y-20*screenscale, text);
        						canvas.drawText(getResources().getString(R.string.to_dual_axis_position), center_x, center_y+20*screenscale, text);
							} else {
        						canvas.drawText(getResources().getString(R.string.place_device), center_x, center_y-20*screenscale, text);
        						canvas.drawText(getResources().getString(R.string.to_dual_axis_position), center_x, center_y+20*screenscale, text);
							}
            			} else {
	            			// over range check
	    					if((xvalue_bubble<=-1800 || xvalue_bubble>=1800 || yvalue_bubble<=-1800 || yvalue_bubble>=1800)){
	    						MainDigi8500Activity.overange = true;
	    					} else {
	    						MainDigi8500Activity.overange = false;
	    					}
	    					
					            // When over range, only the message is drawn; no values or
					            // reference labels appear.
					            if(MainDigi8500Activity.overange==true){
									canvas.drawText(getResources().getString(R.string.over_range), center_x, center_y-20*screenscale, text);
								} else {
					            	// Skipped while frozen, so x_dual and y_dual keep their last
					            	// values. The four conditions cover every combination of the
					            	// two flags, so exactly one of them assigns.
					            	if(freeze!=true){
					            		if(BubbleDigi8500Activity.bubble_abs_on==false && BubbleDigi8500Activity.bubble_alt_on==true){
					            			x_dual = (float) (xvalue_bubble-altvalue_x) / 100;
					            			y_dual = (float) (yvalue_bubble-altvalue_y) / 100;
					            		} else if(BubbleDigi8500Activity.bubble_abs_on==true && BubbleDigi8500Activity.bubble_alt_on==false){
					            			// Absolute only: subtracts the offset stored on
					            			// MainDigi8500Activity. For example, raw 250 with
					            			// offset 20 gives 2.30.
					            			x_dual = (float) (xvalue_bubble-MainDigi8500Activity.abs_offset_dual_x) / 100;
					            			y_dual = (float) (yvalue_bubble-MainDigi8500Activity.abs_offset_dual_y) / 100;
					            		} else if(BubbleDigi8500Activity.bubble_abs_on==true && BubbleDigi8500Activity.bubble_alt_on==true){
					            			// Both flags on: both corrections apply in turn, so
					            			// (250-50-20)/100 = 1.80.
					            			x_dual = (float) (xvalue_bubble-altvalue_x-MainDigi8500Activity.abs_offset_dual_x) / 100;
					            			y_dual = (float) (yvalue_bubble-altvalue_y-MainDigi8500Activity.abs_offset_dual_y) / 100;
					            		} else if(BubbleDigi8500Activity.bubble_abs_on==false && BubbleDigi8500Activity.bubble_alt_on==false){
					            			// Neither flag: the raw value scaled by the 3000
					            			// divisor alone, so 180 becomes 1.80. The float cast
					            			// on xvalue_bubble keeps the fraction; int division
					            			// would turn 180/100 into 1.
					            			x_dual = (float) (xvalue_bubble) / 100;
					            			y_dual = (float) (yvalue_bubble) / 100;
					            		}
					        		}
					            	// The 3000 shows degrees with two decimals. The X line sits 43
					            	// density units above the centre and the Y line the same
					            	// distance below it.
					            	if(unit_degree){ // degree
										canvas.drawText(String.format("X: %.2f\u00B0", x_dual), window_x / 2, center_y-43*screenscale, text_x);
										canvas.drawText(String.format("Y: %.2f\u00B0", y_dual), window_x / 2, center_y+43*screenscale, text_y);

										if(BubbleDigi8500Activity.bubble_alt_on) {
											// The reference label shows the stored reference by
											// itself, not the corrected reading: an altvalue_x of
											// 50 prints as 0.50.
											float altx = altvalue_x/100f;
											float alty = altvalue_y/100f;
											// Ref X is placed at 105 units above the centre and
											// ref Y at 18 above it, so each label sits above its
											// own value line at -43 and +43.
											canvas.drawText(String.format(getResources().getString(R.string.ref_x)+"  %.2f\u00B0", altx), window_x / 2, center_y-105*screenscale, text_alt_x);
											canvas.drawText(String.format(getResources().getString(R.string.ref_y)+" %.2f\u00B0", alty), window_x / 2, center_y-18*screenscale, text_alt_y);
										}

					            	} else if(unit_mm){// mm/m
				            			// conversion_mm_m takes the degree value, so 1.00 becomes
				            			// tan(1°)×1000 ≈ 17.455 and prints as 17.46mm/M.
				            			canvas.drawText(String.format(
				            		            "X: %.2fmm/M", conversion_mm_m(x_dual)),
				            		            window_x / 2, center_y-43*screenscale, text_x);
				            			canvas.drawText(String.format(
				            		            "Y: %.2fmm/M", conversion_mm_m(y_dual)),
				            		            window_x / 2, center_y+43*screenscale, text_y);
										if(BubbleDigi8500Activity.bubble_alt_on) {
											float altx = altvalue_x/100f;
											float alty = altvalue_y/100f;
											canvas.drawText(String.format(getResources().getString(R.string.ref_x)+" %.2fmm/M", conversion_mm_m(altx)), window_x / 2, center_y-105*screenscale, text_alt_x);
											canvas.drawText(String.format(getResources().getString(R.string.ref_y)+" %.2fmm/M", conversion_mm_m(alty)), window_x / 2, center_y-18*screenscale, text_alt_y);
										}
					            	} else if(unit_inch){ // Inch
				            			// Same tangent as the mm/m case but times 12, shown with
				            			// three decimals: 1.00 prints as 0.209In/Ft.
				            			canvas.drawText(String.format(
				            		            "X: %.3fIn/Ft",
				            		            conversion_in_ft(x_dual)),
				            		            window_x / 2, center_y-43*screenscale, text_x);
				            			canvas.drawText(String.format(
				            		            "Y: %.3fIn/Ft",
				            		            conversion_in_ft(y_dual)),
				            		            window_x / 2, center_y+43*screenscale, text_y);
										if(BubbleDigi8500Activity.bubble_alt_on) {
											float altx = altvalue_x/100f;
											float alty = altvalue_y/100f;
											canvas.drawText(String.format(getResources().getString(R.string.ref_x)+" %.3fIn/Ft", conversion_in_ft(altx)), window_x / 2, center_y-105*screenscale, text_alt_x);
											canvas.drawText(String.format(getResources().getString(R.string.ref_y)+" %.3fIn/Ft", conversion_in_ft(alty)), window_x / 2, center_y-18*screenscale, text_alt_y);
										}
									} else if(unit_mil){ // mil
				            			// Linear scaling: 1.00 gives 17.78mil.
				            			canvas.drawText(String.format(
				            		            "X: %.2fmil",
				            		            conversion_mil(x_dual)),
				            		            window_x / 2, center_y-43*screenscale, text_x);
				            			canvas.drawText(String.format(
				            		            "Y: %.2fmil",
				            		            conversion_mil(y_dual)),
				            		            window_x / 2, center_y+43*screenscale, text_y);
										if(BubbleDigi8500Activity.bubble_alt_on) {
											float altx = altvalue_x/100f;
											float alty = altvalue_y/100f;
											canvas.drawText(String.format(getResources().getString(R.string.ref_x)+" %.2fmil", conversion_mil(altx)), window_x / 2, center_y-105*screenscale, text_alt_x);
											canvas.drawText(String.format(getResources().getString(R.string.ref_y)+" %.2fmil", conversion_mil(alty)), window_x / 2, center_y-18*screenscale, text_alt_y);
										}
									} else if(unit_mrad){ // mrad
				            			// Linear scaling: 1.00 gives 17.45mrad.
				            			canvas.drawText(String.format(
				            		            "X: %.2fmrad",
				            		            conversion_mrad(x_dual)),
				            		            window_x / 2, center_y-43*screenscale, text_x);
				            			canvas.drawText(String.format(
				            		            "Y: %.2fmrad",
				            		            conversion_mrad(y_dual)),
				            		            window_x / 2, center_y+43*screenscale, text_y);
										if(BubbleDigi8500Activity.bubble_alt_on) {
											float altx = altvalue_x/100f;
											float alty = altvalue_y/100f;
											canvas.drawText(String.format(getResources().getString(R.string.ref_x)+" %.2fmrad", conversion_mrad(altx)), window_x / 2, center_y-105*screenscale, text_alt_x);
											canvas.drawText(String.format(getResources().getString(R.string.ref_y)+" %.2fmrad", conversion_mrad(alty)), window_x / 2, center_y-18*screenscale, text_alt_y);
										}
									}
					            }
            			}
	        			break;
	        		// Same layout as the 3000 case, but the range limit and divisor come from the
	        		// IOS_Device choice made at the top of the pass, and values carry three
	        		// decimals.
	        		case MainDigi8500Activity.DWL3500:
	            			// Stand placement guide - 3500
	            			if(MainDigi8500Activity.stand&&(freeze!=true)){
	            			    if (Locale.getDefault().getLanguage().equals("ja")) {
	            					canvas.drawText(getResources().getString(R.string.place_device), center_x, center_y-20*screenscale, text);
	            					canvas.drawText(getResources().getString(R.string.to_dual_axis_position), center_x, center_y+20*screenscale, text);
	            				} else {
	            					canvas.drawText(getResources().getString(R.string.place_device), center_x, center_y-20*screenscale, text);
	            					canvas.drawText(getResources().getString(R.string.to_dual_axis_position), center_x, center_y+20*screenscale, text);
	            				}
	            			} else {
	            			
		            			// over range check
		    					if((xvalue_bubble<=-max_3500_range || xvalue_bubble>=max_3500_range || yvalue_bubble<=-max_3500_range || yvalue_bubble>=max_3500_range)){
		    						MainDigi8500Activity.overange = true;
		    					} else {
		    						MainDigi8500Activity.overange = false;
		    					}
				            		if(MainDigi8500Activity.overange==true){
		            					canvas.drawText(getResources().getString(R.string.over_range), center_x, center_y-20*screenscale, text);
			            			} else {
				            			if(freeze!=true){
											if (BubbleDigi8500Activity.bubble_abs_on == false && BubbleDigi8500Activity.bubble_alt_on == true) {
												// Divides by divide_value, so the same physical
												// reading gives the same result with or without
												// IOS_Device. For example, (1300-66)/1000 = 1.234.
												x_dual = (float) (xvalue_bubble - altvalue_x) / divide_value;
												y_dual = (float) (yvalue_bubble - altvalue_y) / divide_value;
											} else if (BubbleDigi8500Activity.bubble_abs_on == true && BubbleDigi8500Activity.bubble_alt_on == false) {
												// Absolute offset only, in the same raw units as the
												// reading and scaled by the same divisor.
												x_dual = (float) (xvalue_bubble - MainDigi8500Activity.abs_offset_dual_x) / divide_value;
												y_dual = (float) (yvalue_bubble - MainDigi8500Activity.abs_offset_dual_y) / divide_value;
											} else if (BubbleDigi8500Activity.bubble_abs_on == true && BubbleDigi8500Activity.bubble_alt_on == true) {
												// Reference and absolute offset subtracted together
												// before the division.
												x_dual = (float) (xvalue_bubble - altvalue_x - MainDigi8500Activity.abs_offset_dual_x) / divide_value;
												y_dual = (float) (yvalue_bubble - altvalue_y - MainDigi8500Activity.abs_offset_dual_y) / divide_value;
											} else if (BubbleDigi8500Activity.bubble_abs_on == false && BubbleDigi8500Activity.bubble_alt_on == false) {
												// The cast on xvalue_bubble keeps the quotient
												// fractional; int division would turn 1234/1000 into
												// 1.
												x_dual = (float) (xvalue_bubble) / divide_value;
												y_dual = (float) (yvalue_bubble) / divide_value;
											}
				        				}
				            			if(unit_degree){ // degree
					            			// Three decimals to suit the finer divisor, so a raw
					            			// 1234 prints as 1.234°.
					            			canvas.drawText(String.format("X: %.3f\u00B0", x_dual),  window_x / 2, center_y-43*screenscale, text_x);
					            			canvas.drawText(String.format("Y: %.3f\u00B0", y_dual),  window_x / 2, center_y+43*screenscale, text_y);
											if(BubbleDigi8500Activity.bubble_alt_on){
												// The reference is divided by the same divisor as
												// the reading, so ref and reading share one scale.
												float altx = altvalue_x / (float) divide_value;
												float alty = altvalue_y / (float) divide_value;
												canvas.drawText(String.format(getResources().getString(R.string.ref_x)
														+ " %.3f\u00B0", altx), window_x / 2,
														center_y - 105 * screenscale, text_alt_x);
												canvas.drawText(String.format(getResources().getString(R.string.ref_y)
														+ " %.3f\u00B0", alty), window_x / 2,
														center_y - 18 * screenscale, text_alt_y);
											}
				            			} else if(unit_mm){// mm/m
					            			canvas.drawText(String.format(
					            		            "X: %.3fmm/M", conversion_mm_m(x_dual)),
					            		            window_x / 2, center_y-43*screenscale, text_x);
					            			canvas.drawText(String.format(
					            		            "Y: %.3fmm/M", conversion_mm_m(y_dual)),
					            		            window_x / 2, center_y+43*screenscale, text_y);
											if(BubbleDigi8500Activity.bubble_alt_on){
												float altx = altvalue_x / (float) divide_value;
												// Here the reference is converted before the format
												// call, unlike the other units, which convert inside
												// it; the printed result is the same.
												altx = conversion_mm_m(altx);
												float alty = altvalue_y / (float) divide_value;
												alty = conversion_mm_m(alty);
												canvas.drawText(String.format(getResources().getString(R.string.ref_x)
														+ " %.3fmm/M", altx), window_x / 2,
														center_y - 105 * screenscale, text_alt_x);
												canvas.drawText(String.format(getResources().getString(R.string.ref_y)
														+ " %.3fmm/M", alty), window_x / 2,
														center_y - 18 * screenscale, text_alt_y);
											}
				            			} else if(unit_inch){ // Inch
					            			// Four decimals: 1.234 gives tan(1.234°)×12 ≈
					            			// 0.2585In/Ft.
					            			canvas.drawText(String.format(
					            		            "X: %.4fIn/Ft",
					            		            conversion_in_ft(x_dual)),
					            		            window_x / 2, center_y-43*screenscale, text_x);
					            			canvas.drawText(String.format(
					            		            "Y: %.4fIn/Ft",
					            		            conversion_in_ft(y_dual)),
					            		            window_x / 2, center_y+43*screenscale, text_y);
											if(BubbleDigi8500Activity.bubble_alt_on){
												float altx = altvalue_x / (float) divide_value;
												float alty = altvalue_y / (float) divide_value;
												canvas.drawText(String.format(getResources().getString(R.string.ref_x)
														+ " %.4fIn/Ft", conversion_in_ft(altx)), window_x / 2,
														center_y - 105 * screenscale, text_alt_x);
												canvas.drawText(String.format(getResources().getString(R.string.ref_y)
														+ " %.4fIn/Ft", conversion_in_ft(alty)), window_x / 2,
														center_y - 18 * screenscale, text_alt_y);
											}
										} else if(unit_mil){ // mil
					            			// Linear scaling with three decimals: 1.234 prints as
					            			// 21.938mil.
					            			canvas.drawText(String.format(
					            		            "X: %.3fmil",
					            		            conversion_mil(x_dual)),
					            		            window_x / 2, center_y-43*screenscale, text_x);
					            			canvas.drawText(String.format(
					            		            "Y: %.3fmil",
					            		            conversion_mil(y_dual)),
					            		            window_x / 2, center_y+43*screenscale, text_y);
											if(BubbleDigi8500Activity.bubble_alt_on){
												float altx = altvalue_x / (float) divide_value;
												float alty = altvalue_y / (float) divide_value;
												canvas.drawText(String.format(getResources().getString(R.string.ref_x)
														+ " %.3fmil", conversion_mil(altx)), window_x / 2,
														center_y - 105 * screenscale, text_alt_x);
												canvas.drawText(String.format(getResources().getString(R.string.ref_y)
														+ " %.3fmil", conversion_mil(alty)), window_x / 2,
														center_y - 18 * screenscale, text_alt_y);
											}
					            		} else if(unit_mrad){ // mrad
					            			// Linear scaling with three decimals: 1.234 prints as
					            			// 21.537mrad.
					            			canvas.drawText(String.format(
					            		            "X: %.3fmrad",
					            		            conversion_mrad(x_dual)),
					            		            window_x / 2, center_y-43*screenscale, text_x);
					            			canvas.drawText(String.format(
					            		            "Y: %.3fmrad",
					            		            conversion_mrad(y_dual)),
					            		            window_x / 2, center_y+43*screenscale, text_y);
											if(BubbleDigi8500Activity.bubble_alt_on){
												float altx = altvalue_x / (float) divide_value;
												float alty = altvalue_y / (float) divide_value;
												canvas.drawText(String.format(getResources().getString(R.string.ref_x)
														+ " %.3fmrad", conversion_mrad(altx)), window_x / 2,
														center_y - 105 * screenscale, text_alt_x);
												canvas.drawText(String.format(getResources().getString(R.string.ref_y)
														+ " %.3fmrad", conversion_mrad(alty)), window_x / 2,
														center_y - 18 * screenscale, text_alt_y);
											}
				            			}
			            			}
	            			}
            				break;
	        		// The 8500 uses a fixed divisor of 1000000, so IOS_Device has no effect on
	        		// this model.
	        		case MainDigi8500Activity.DWL8500:
	            			// Stand placement guide - 8500
	            			if(MainDigi8500Activity.stand&&(freeze!=true)){
	            			    if (Locale.getDefault().getLanguage().equals("ja")) {
	            					canvas.drawText(getResources().getString(R.string.place_device), center_x, center_y-20*screenscale, text);
	            					canvas.drawText(getResources().getString(R.string.to_dual_axis_position), center_x, center_y+20*screenscale, text);
	            				} else {
	            					canvas.drawText(getResources().getString(R.string.place_device), center_x, center_y-20*screenscale, text);
	            					canvas.drawText(getResources().getString(R.string.to_dual_axis_position), center_x, center_y+20*screenscale, text);
	            				}
	            			} else {
	            			
		            			// over range check
		    					if((xvalue_bubble<=-2000000 || xvalue_bubble>=2000000 || yvalue_bubble<=-2000000 || yvalue_bubble>=2000000)){
		    						MainDigi8500Activity.overange = true;
		    					} else {
		    						MainDigi8500Activity.overange = false;
		    					}
		            			
				            		if(MainDigi8500Activity.overange==true){
				            			canvas.drawText(getResources().getString(R.string.over_range), center_x, center_y-20*screenscale, text);
					            }	else{
				            		if(freeze!=true){
					            		if(BubbleDigi8500Activity.bubble_abs_on==false && BubbleDigi8500Activity.bubble_alt_on==true){
					            			// Uses the literal 1000000 instead of divide_value, so
					            			// the result for this model is the same whatever
					            			// IOS_Device is.
					            			x_dual = (float) (xvalue_bubble-altvalue_x) / 1000000;
					            			y_dual = (float) (yvalue_bubble-altvalue_y) / 1000000;
					            		} else if(BubbleDigi8500Activity.bubble_abs_on==true && BubbleDigi8500Activity.bubble_alt_on==false){
					            			// Absolute offset removed before the division, on the
					            			// same raw scale as the reading.
					            			x_dual = (float) (xvalue_bubble-MainDigi8500Activity.abs_offset_dual_x) / 1000000;
					            			y_dual = (float) (yvalue_bubble-MainDigi8500Activity.abs_offset_dual_y) / 1000000;
					            		} else if(BubbleDigi8500Activity.bubble_abs_on==true && BubbleDigi8500Activity.bubble_alt_on==true){
					            			// Both corrections subtracted together, then scaled.
					            			x_dual = (float) (xvalue_bubble-altvalue_x-MainDigi8500Activity.abs_offset_dual_x) / 1000000;
					            			y_dual = (float) (yvalue_bubble-altvalue_y-MainDigi8500Activity.abs_offset_dual_y) / 1000000;
					            		} else if(BubbleDigi8500Activity.bubble_abs_on==false && BubbleDigi8500Activity.bubble_alt_on==false){
					            			// Plain reading: a raw 500 gives 0.0005.
					            			x_dual = (float) (xvalue_bubble) / 1000000;
					            			y_dual = (float) (yvalue_bubble) / 1000000;
					            		}
				            		}
					            	// Degrees are shown as whole arc seconds: x_dual 0.001 becomes
					            	// 3.6, which %.0f rounds to 4".
					            	if(unit_degree){ // degree
										float x_arcSec = x_dual * 3600;
										float y_arcSec = y_dual * 3600;
										canvas.drawText(String.format("X: %.0f\"", x_arcSec), window_x / 2, center_y-43*screenscale, text_x);
										canvas.drawText(String.format("Y: %.0f\"", y_arcSec), window_x / 2, center_y+43*screenscale, text_y);
										if(BubbleDigi8500Activity.bubble_alt_on){
											// The reference is converted straight from raw:
											// altvalue_x 1000 gives 1000×3600/1000000 = 3.6,
											// printed as 4".
											float altx = altvalue_x*3600/1000000f;
											float alty = altvalue_y*3600/1000000f;
											canvas.drawText(String.format(getResources().getString(R.string.ref_x)+" %.0f\"", altx), window_x / 2, center_y-105*screenscale, text_alt_x);
											canvas.drawText(String.format(getResources().getString(R.string.ref_y)+" %.0f\"", alty), window_x / 2, center_y-18*screenscale, text_alt_y);
										}
					            	} else if(unit_mm){// mm/m
				            			// Three decimals: 0.001 gives tan(0.001°)×1000 ≈
				            			// 0.017mm/M.
				            			canvas.drawText(String.format(
				            		            "X: %.3fmm/M", conversion_mm_m(x_dual)),
				            		            window_x / 2, center_y-43*screenscale, text_x);
				            			canvas.drawText(String.format(
				            		            "Y: %.3fmm/M", conversion_mm_m(y_dual)),
				            		            window_x / 2, center_y+43*screenscale, text_y);
										if(BubbleDigi8500Activity.bubble_alt_on) {
											float altx = altvalue_x/1000000f;
											float alty = altvalue_y/1000000f;
											canvas.drawText(String.format(getResources().getString(R.string.ref_x)+" %.3fmm/M", conversion_mm_m(altx)), window_x / 2, center_y-105*screenscale, text_alt_x);
											canvas.drawText(String.format(getResources().getString(R.string.ref_y)+" %.3fmm/M", conversion_mm_m(alty)), window_x / 2, center_y-18*screenscale, text_alt_y);
										}
					            	} else if(unit_inch){ // Inch
				            			// Five decimals, since the values are small: 0.001 prints
				            			// as 0.00021In/Ft.
				            			canvas.drawText(String.format(
				            		            "X: %.5fIn/Ft",
				            		            conversion_in_ft(x_dual)),
				            		            window_x / 2, center_y-43*screenscale, text_x);
				            			canvas.drawText(String.format(
				            		            "Y: %.5fIn/Ft",
				            		            conversion_in_ft(y_dual)),
				            		            window_x / 2, center_y+43*screenscale, text_y);
										if(BubbleDigi8500Activity.bubble_alt_on) {
											float altx = altvalue_x/1000000f;
											float alty = altvalue_y/1000000f;
											canvas.drawText(String.format(getResources().getString(R.string.ref_x)+" %.5fIn/Ft", conversion_in_ft(altx)), window_x / 2, center_y-105*screenscale, text_alt_x);
											canvas.drawText(String.format(getResources().getString(R.string.ref_y)+" %.5fIn/Ft", conversion_in_ft(alty)), window_x / 2, center_y-18*screenscale, text_alt_y);
										}
									} else if(unit_mil){ // mil
				            			// Four decimals: 0.001 prints as 0.0178mil.
				            			canvas.drawText(String.format(
				            		            "X: %.4fmil",
				            		            conversion_mil(x_dual)),
				            		            window_x / 2, center_y-43*screenscale, text_x);
				            			canvas.drawText(String.format(
				            		            "Y: %.4fmil",
				            		            conversion_mil(y_dual)),
				            		            window_x / 2, center_y+43*screenscale, text_y);
										if(BubbleDigi8500Activity.bubble_alt_on) {
											float altx = altvalue_x/1000000f;
											float alty = altvalue_y/1000000f;
											canvas.drawText(String.format(getResources().getString(R.string.ref_x)+" %.4fmil", conversion_mil(altx)), window_x / 2, center_y-105*screenscale, text_alt_x);
											canvas.drawText(String.format(getResources().getString(R.string.ref_y)+" %.4fmil", conversion_mil(alty)), window_x / 2, center_y-18*screenscale, text_alt_y);
										}
									} else if(unit_mrad){ // mrad
				            			// Four decimals: 0.001 prints as 0.0175mrad.
				            			canvas.drawText(String.format(
				            		            "X: %.4fmrad",
				            		            conversion_mrad(x_dual)),
				            		            window_x / 2, center_y-43*screenscale, text_x);
				            			canvas.drawText(String.format(
				            		            "Y: %.4fmrad",
				            		            conversion_mrad(y_dual)),
				            		            window_x / 2, center_y+43*screenscale, text_y);
										if(BubbleDigi8500Activity.bubble_alt_on) {
											float altx = altvalue_x/1000000f;
											float alty = altvalue_y/1000000f;
											canvas.drawText(String.format(getResources().getString(R.string.ref_x)+" %.4fmrad", conversion_mrad(altx)), window_x / 2, center_y-105*screenscale, text_alt_x);
											canvas.drawText(String.format(getResources().getString(R.string.ref_y)+" %.4fmrad", conversion_mrad(alty)), window_x / 2, center_y-18*screenscale, text_alt_y);
										}
									}
			            		}
	            			}
            				break;
	        	}
			} else { // Normal (not enlarged) view
				// Overrides the label size chosen at the start of the pass, so the smaller labels
				// fit inside the panels at baselines 75 and 135.
				if(BubbleDigi8500Activity.bubble_alt_on) {
					text_alt_x.setTextSize(getResources().getDimensionPixelSize(R.dimen.ultraultrasmallsize));
					text_alt_x.setColor(Color.WHITE);
					text_alt_x.setTextAlign(Paint.Align.CENTER);
					text_alt_y.setTextSize(getResources().getDimensionPixelSize(R.dimen.ultraultrasmallsize));
					text_alt_y.setColor(Color.WHITE);
					text_alt_y.setTextAlign(Paint.Align.CENTER);
				}
				// Scales all later drawing so that a layout 550 density units wide fills the view
				// width. With parentWidth 1100 and screenscale 2 the factor is 1.0; with
				// parentWidth 1650 it is 1.5. The pivot at (0, parentHeight/2) keeps the left edge
				// and the vertical middle fixed, and every coordinate after this line is in scaled
				// units.
				canvas.scale((float)parentWidth/(550*screenscale), (float)parentWidth/(550*screenscale), 0, parentHeight/2); // X scale, Y scale, pivot X, pivot Y
	        	// Every tier background is placed with these same offsets, so a tier image is
	        	// centred correctly only if it has the default frame's size.
	        	center_background_x = bitmap.getWidth() / 2;
	        	center_background_y = bitmap.getHeight() / 2;
	        	center_bubble_x = bitmap_bubble.getWidth() / 2;
	        	center_bubble_y = bitmap_bubble.getHeight() / 2;
	        	// Reset on every normal pass: X in green, Y in yellow, both at the large size. The
	        	// non-degree units and the messages shrink both paints to smallsize later in the
	        	// same pass.
	        	text_x.setTextAlign(Paint.Align.CENTER);
				text_y.setTextAlign(Paint.Align.CENTER);
	    		text_x.setColor(Color.GREEN);
			    text_y.setColor(Color.YELLOW);
           		text_x.setTextSize(getResources().getDimensionPixelSize(R.dimen.bigsize));
           		text_y.setTextSize(getResources().getDimensionPixelSize(R.dimen.bigsize));

	    		// X,Y value info panel
	    		paint_roundrect.setStyle(Paint.Style.FILL);
	    		paint_roundrect.setColor(Color.BLACK);
	    		// The first panel, for X, spans x 334 to 539 of the 550-unit layout width and y 65
	    		// to 118. Value text is centred at x 440, close to the panel's middle at 436.5.
	    		RectF oval = new RectF(334*screenscale, 65*screenscale, 539*screenscale, 118*screenscale);
	    		canvas.drawRoundRect(oval, 21*screenscale, 21*screenscale, paint_roundrect);
	    		// The outline reuses the same rect, so it traces the fill's edge. Its width of 2
	    		// is not multiplied by screenscale, so it only follows the canvas scale.
	    		paint_roundrect.setStyle(Paint.Style.STROKE);
	    		paint_roundrect.setColor(Color.WHITE);
	    		paint_roundrect.setStrokeWidth(2);
	    		canvas.drawRoundRect(oval, 21*screenscale, 21*screenscale, paint_roundrect);

	    		paint_roundrect.setStyle(Paint.Style.FILL);
	    		paint_roundrect.setColor(Color.BLACK);
	    		// The second panel, for Y, spans y 124 to 178, leaving a 6-unit gap below the
	    		// first.
	    		RectF oval2 = new RectF(334*screenscale, 124*screenscale, 539*screenscale, 178*screenscale);
	    		canvas.drawRoundRect(oval2, 21*screenscale, 21*screenscale, paint_roundrect);
	    		paint_roundrect.setStyle(Paint.Style.STROKE);
	    		paint_roundrect.setColor(Color.WHITE);
	    		paint_roundrect.setStrokeWidth(2);
	    		canvas.drawRoundRect(oval2, 21*screenscale, 21*screenscale, paint_roundrect);

	        	// Each model first draws a default frame, so a frame is on screen even when no
	        	// tier matches. A matching tier then draws its own background over it, followed by
	        	// the marker.
	        	switch(MainDigi8500Activity.device_model){
	        		case MainDigi8500Activity.DWL3000:
	            			// Default frame for the 3000. On the non-placement path it is drawn a
	            			// second time before the tier background.
	            			canvas.drawBitmap(bitmap, parentWidth/4 - center_background_x, parentHeight/2 - center_background_y, null);
	            			// Stand placement guide - 3000
	            			if(MainDigi8500Activity.stand&&(freeze!=true)){
	            		    	
	            		    	// The placement prompt uses the smaller size and appears in both
	            		    	// panels, once in the X colour in the upper panel and once in the
	            		    	// Y colour below.
	            		    	text_x.setTextSize(getResources().getDimensionPixelSize(R.dimen.ultrasmallsize));
	            		    	text_y.setTextSize(getResources().getDimensionPixelSize(R.dimen.ultrasmallsize));
	            			    if (Locale.getDefault().getLanguage().equals("ja")) {
	            					canvas.drawText(getResources().getString(R.string.place_device), 440*screenscale, 85*screenscale, text_x);
									canvas.drawText(getResources().getString(R.string.to_dual_axis_position), 440*screenscale, 105*screenscale, text_x);
	            					canvas.drawText(getResources().getString(R.string.place_device), 440*screenscale, 145*screenscale, text_y);
	            					canvas.drawText(getResources().getString(R.string.to_dual_axis_position), 440*screenscale, 165*screenscale, text_y);
	            				} else {
	            					canvas.drawText(getResources().getString(R.string.place_device), 440*screenscale, 85*screenscale, text_x);
									canvas.drawText(getResources().getString(R.string.to_dual_axis_position), 440*screenscale, 105*screenscale, text_x);
	            					canvas.drawText(getResources().getString(R.string.place_device), 440*screenscale, 145*screenscale, text_y);
	            					canvas.drawText(getResources().getString(R.string.to_dual_axis_position), 440*screenscale, 165*screenscale, text_y);
	            				}
								canvas.drawText(getResources().getString(R.string.place_device), 440*screenscale, 85*screenscale, text_x);
								canvas.drawText(getResources().getString(R.string.to_dual_axis_position), 440*screenscale, 105*screenscale, text_x);
								canvas.drawText(getResources().getString(R.string.place_device), 440*screenscale, 145*screenscale, text_y);
								canvas.drawText(getResources().getString(R.string.to_dual_axis_position), 440*screenscale, 165*screenscale, text_y);
								// The same overrange bitmap used for an out-of-range reading is
								// also drawn over the frame during placement.
								Bitmap sign_not = BitmapFactory.decodeResource(getResources(), R.drawable.overrange);
			    				canvas.drawBitmap(sign_not, getWidth() / 4 - center_background_x + sign_not.getWidth()/2, getHeight() / 2 - sign_not.getHeight()/2, null);
	            			} else {
	            				canvas.drawBitmap(bitmap, parentWidth/4 - center_background_x, parentHeight/2 - center_background_y, null);
	            			
		            			// over range check
    							if((xvalue_bubble<=-1800 || xvalue_bubble>=1800 || yvalue_bubble<=-1800 || yvalue_bubble>=1800) && freeze!=true){
    								MainDigi8500Activity.overange = true;
    							} else {
    								MainDigi8500Activity.overange = false;
    							}
				            	if(MainDigi8500Activity.overange==true){
                					// Over range: the sign is drawn over the frame and the message
                					// appears in both panels, with no marker and no values.
                					Bitmap sign_not = BitmapFactory.decodeResource(getResources(), R.drawable.overrange);
		            				canvas.drawBitmap(sign_not, getWidth() / 4 - center_background_x + sign_not.getWidth()/2, getHeight() / 2 - sign_not.getHeight()/2, null);
		            				
			            			// Over-range text uses smallsize at baselines 100 and 160, the
			            			// same slots that the non-degree units use.
			            			text_x.setTextSize(getResources().getDimensionPixelSize(R.dimen.smallsize));
	        		    	    	text_y.setTextSize(getResources().getDimensionPixelSize(R.dimen.smallsize));
	                				canvas.drawText(getResources().getString(R.string.over_range), 440*screenscale, 100*screenscale, text_x);
				            		canvas.drawText(getResources().getString(R.string.over_range), 440*screenscale, 160*screenscale, text_y);

			            		}
			            		else{
	            				
					            	// Same four-way offset selection as the enlarged 3000 branch,
					            	// and likewise skipped while frozen.
					            	if(freeze!=true){
					            		if(BubbleDigi8500Activity.bubble_abs_on==false && BubbleDigi8500Activity.bubble_alt_on==true){
					            			x_dual = (float) (xvalue_bubble-altvalue_x) / 100;
					            			y_dual = (float) (yvalue_bubble-altvalue_y) / 100;
					            		} else if(BubbleDigi8500Activity.bubble_abs_on==true && BubbleDigi8500Activity.bubble_alt_on==false){
					            			// Absolute offset only, divided by 100 like the
					            			// reading.
					            			x_dual = (float) (xvalue_bubble-MainDigi8500Activity.abs_offset_dual_x) / 100;
					            			y_dual = (float) (yvalue_bubble-MainDigi8500Activity.abs_offset_dual_y) / 100;
					            		} else if(BubbleDigi8500Activity.bubble_abs_on==true && BubbleDigi8500Activity.bubble_alt_on==true){
					            			// Reference and absolute offset both removed, then
					            			// divided by 100.
					            			x_dual = (float) (xvalue_bubble-altvalue_x-MainDigi8500Activity.abs_offset_dual_x) / 100;
					            			y_dual = (float) (yvalue_bubble-altvalue_y-MainDigi8500Activity.abs_offset_dual_y) / 100;
					            		} else if(BubbleDigi8500Activity.bubble_abs_on==false && BubbleDigi8500Activity.bubble_alt_on==false){
					            			// No correction: raw divided by 100, with the cast
					            			// keeping the fraction.
					            			x_dual = (float) (xvalue_bubble) / 100;
					            			y_dual = (float) (yvalue_bubble) / 100;
					            		}
					        		}
					            	
					            	// Tier choice: the smallest range that contains both axes
					            	// wins, so the marker uses the finest scale that fits. Each
					            	// divisor puts the tier edge about 102 units from the centre:
					            	// 0.1×100×102/10, 1×100×102/100 and 4×100×102/400 all give
					            	// 102.
					            	if(x_dual>-0.1 && x_dual<0.1 && y_dual>-0.1 && y_dual<0.1) {
					            		canvas.drawBitmap(bitmap005, parentWidth/4 - center_background_x, parentHeight/2 - center_background_y, null);
					            		// X adds the offset and Y subtracts it, because canvas y
					            		// grows downward; a positive y_dual moves the marker up.
					            		// The int cast truncates toward zero, so 0.004 gives 4.08
					            		// and lands at 4.
					            		x = parentWidth/4 - center_bubble_x + ((int)((x_dual * 100 * (102 * screenscale)) / 10));
					            		y = parentHeight/2 - center_bubble_y - ((int)((y_dual * 100 * (105 * screenscale)) / 10));
					        			canvas.drawBitmap(bitmap_bubble, x, y,
					            					null);
					            	} else if(x_dual>-1 && x_dual<1 && y_dual>-1 && y_dual<1) {
					            		// At 0.5 the marker sits 0.5×100×102/100 = 51 units right
					            		// of the centre.
					            		canvas.drawBitmap(bitmap1, parentWidth/4 - center_background_x, parentHeight/2 - center_background_y, null);
					            		x = parentWidth/4 - center_bubble_x + ((int)((x_dual * 100 * (102 * screenscale)) / 100));
					            		y = parentHeight/2 - center_bubble_y - ((int)((y_dual * 100 * (105 * screenscale)) / 100));
					        			canvas.drawBitmap(bitmap_bubble, x, y,
					            					null);
					            	} else if(x_dual>-4 && x_dual<4 && y_dual>-4 && y_dual<4) {
					            		// Third tier: a value of 2 lands at 2×100×102/400 = 51
					            		// units.
					            		canvas.drawBitmap(bitmap4, parentWidth/4 - center_background_x, parentHeight/2 - center_background_y, null);
					            		x = parentWidth/4 - center_bubble_x + ((int)((x_dual * 100 * (102 * screenscale)) / 400));
					            		y = parentHeight/2 - center_bubble_y - ((int)((y_dual * 100 * (105 * screenscale)) / 400));
					        			canvas.drawBitmap(bitmap_bubble, x, y,
					            					null);
					            	} else if(x_dual>-15 && x_dual<15 && y_dual>-15 && y_dual<15) {
					            		// Widest 3000 tier, reusing the default frame. With
					            		// divisor 1600, a value of 15 would land at about 95.6
					            		// units. If either axis reaches 15 in magnitude, no tier
					            		// matches and neither a tier background nor a marker is
					            		// drawn.
					            		canvas.drawBitmap(bitmap, parentWidth/4 - center_background_x, parentHeight/2 - center_background_y, null);
					            		x = parentWidth/4 - center_bubble_x + ((int)((x_dual * 100 * (102 * screenscale)) / 1600));
					            		y = parentHeight/2 - center_bubble_y - ((int)((y_dual * 100 * (105 * screenscale)) / 1600));
					        			canvas.drawBitmap(bitmap_bubble, x, y,
					            					null);
					            	}
					            	
					            	// Degree text uses the large size at baselines 105 and 165.
					            	// The other units shrink to smallsize and use baselines 100
					            	// and 160.
					            	if(unit_degree){ // degree
										canvas.drawText("X: " + String.format("%.2f\u00B0", x_dual), 440*screenscale, 105*screenscale, text_x);
										canvas.drawText("Y: " + String.format("%.2f\u00B0", y_dual), 440*screenscale, 165*screenscale, text_y);
										if(BubbleDigi8500Activity.bubble_alt_on){
											// Reference labels sit in the upper part of each
											// panel, at baselines 75 and 135, above the value
											// text.
											float altx = altvalue_x/100f;
											float alty = altvalue_y/100f;
											canvas.drawText(getResources().getString(R.string.ref_x) + " " + String.format("%.2f\u00B0", altx), 440*screenscale, 75*screenscale, text_alt_x);
											canvas.drawText(getResources().getString(R.string.ref_y) + " " + String.format("%.2f\u00B0", alty), 440*screenscale, 135*screenscale, text_alt_y);
										}
					            		} else if(unit_mm){// mm/m
					            			// The unit strings are longer than the degree form, so
					            			// the size drops to smallsize to fit the panel.
					            			text_x.setTextSize(getResources().getDimensionPixelSize(R.dimen.smallsize));
					        		    	text_y.setTextSize(getResources().getDimensionPixelSize(R.dimen.smallsize));
					            			canvas.drawText("X: " + String.format("%.2fmm/M", conversion_mm_m(x_dual)), 440*screenscale, 100*screenscale, text_x);
					            			canvas.drawText("Y: " + String.format("%.2fmm/M", conversion_mm_m(y_dual)), 440*screenscale, 160*screenscale, text_y);
											if(BubbleDigi8500Activity.bubble_alt_on){
												float altx = altvalue_x/100f;
												// Converted to mm/M before formatting: a reference
												// of 1.00 prints as 17.46mm/M.
												altx = conversion_mm_m(altx);
												float alty = altvalue_y/100f;
												alty = conversion_mm_m(alty);
												canvas.drawText(getResources().getString(R.string.ref_x) + " " + String.format("%.2fmm/M", altx), 440*screenscale, 75*screenscale, text_alt_x);
												canvas.drawText(getResources().getString(R.string.ref_y) + " " + String.format("%.2fmm/M", alty), 440*screenscale, 135*screenscale, text_alt_y);
											}
					            		} else if(unit_inch){ // Inch
					            			text_x.setTextSize(getResources().getDimensionPixelSize(R.dimen.smallsize));
					        		    	text_y.setTextSize(getResources().getDimensionPixelSize(R.dimen.smallsize));
					            			// Three decimals, matching the enlarged 3000 view.
					            			canvas.drawText("X: " + String.format("%.3fIn/Ft", conversion_in_ft(x_dual)), 440*screenscale, 100*screenscale, text_x);
					            			canvas.drawText("Y: " + String.format("%.3fIn/Ft", conversion_in_ft(y_dual)), 440*screenscale, 160*screenscale, text_y);
											if(BubbleDigi8500Activity.bubble_alt_on){
												float altx = altvalue_x/100f;
												float alty = altvalue_y/100f;
												canvas.drawText(getResources().getString(R.string.ref_x) + " " + String.format("%.3fIn/Ft", conversion_in_ft(altx)), 440*screenscale, 75*screenscale, text_alt_x);
												canvas.drawText(getResources().getString(R.string.ref_y) + " " + String.format("%.3fIn/Ft", conversion_in_ft(alty)), 440*screenscale, 135*screenscale, text_alt_y);
											}
					            		} else if(unit_mil){ // mil
					            			text_x.setTextSize(getResources().getDimensionPixelSize(R.dimen.smallsize));
					        		    	text_y.setTextSize(getResources().getDimensionPixelSize(R.dimen.smallsize));
					            			// Two decimals: 0.25 prints as 4.44mil.
					            			canvas.drawText("X: " + String.format("%.2fmil", conversion_mil(x_dual)), 440*screenscale, 100*screenscale, text_x);
					            			canvas.drawText("Y: " + String.format("%.2fmil", conversion_mil(y_dual)), 440*screenscale, 160*screenscale, text_y);
											if(BubbleDigi8500Activity.bubble_alt_on){
												float altx = altvalue_x/100f;
												float alty = altvalue_y/100f;
												canvas.drawText(getResources().getString(R.string.ref_x) + " " + String.format("%.2fmil", conversion_mil(altx)), 440*screenscale, 75*screenscale, text_alt_x);
												canvas.drawText(getResources().getString(R.string.ref_y) + " " + String.format("%.2fmil", conversion_mil(alty)), 440*screenscale, 135*screenscale, text_alt_y);
											}
					            		} else if(unit_mrad){ // mrad
					            			text_x.setTextSize(getResources().getDimensionPixelSize(R.dimen.smallsize));
					        		    	text_y.setTextSize(getResources().getDimensionPixelSize(R.dimen.smallsize));
					            			// Two decimals: 0.25 prints as 4.36mrad.
					            			canvas.drawText("X: " + String.format("%.2fmrad", conversion_mrad(x_dual)), 440*screenscale, 100*screenscale, text_x);
					            			canvas.drawText("Y: " + String.format("%.2fmrad", conversion_mrad(y_dual)), 440*screenscale, 160*screenscale, text_y);
											if(BubbleDigi8500Activity.bubble_alt_on){
												float altx = altvalue_x/100f;
												float alty = altvalue_y/100f;
												canvas.drawText(getResources().getString(R.string.ref_x) + " " + String.format("%.2fmrad", conversion_mrad(altx)), 440*screenscale, 75*screenscale, text_alt_x);
												canvas.drawText(getResources().getString(R.string.ref_y) + " " + String.format("%.2fmrad", conversion_mrad(alty)), 440*screenscale, 135*screenscale, text_alt_y);
											}
					            		}
	            				}
	            			}
	        			break;
	        		case MainDigi8500Activity.DWL3500:
	                			// The 3500 starts from the bitmap1 background. A matched tier then
	                			// draws its own background over it.
	                			canvas.drawBitmap(bitmap1, parentWidth/4 - center_background_x, parentHeight/2 - center_background_y, null);
	        					// Stand placement guide - 3500
		            			if(MainDigi8500Activity.stand&&(freeze!=true)){
		            				
		            				// Placement prompt for the 3500, laid out the same way as for
		            				// the 3000 in both panels.
		            				text_x.setTextSize(getResources().getDimensionPixelSize(R.dimen.ultrasmallsize));
		            		    	text_y.setTextSize(getResources().getDimensionPixelSize(R.dimen.ultrasmallsize));
	            			    	if (Locale.getDefault().getLanguage().equals("ja")) {
	            						canvas.drawText(getResources().getString(R.string.place_device), 440*screenscale, 85*screenscale, text_x);
										canvas.drawText(getResources().getString(R.string.to_dual_axis_position), 440*screenscale, 105*screenscale, text_x);
	            						canvas.drawText(getResources().getString(R.string.place_device), 440*screenscale, 145*screenscale, text_y);
	            						canvas.drawText(getResources().getString(R.string.to_dual_axis_position), 440*screenscale, 165*screenscale, text_y);
	            					} else {
	            						canvas.drawText(getResources().getString(R.string.place_device), 440*screenscale, 85*screenscale, text_x);
										canvas.drawText(getResources().getString(R.string.to_dual_axis_position), 440*screenscale, 105*screenscale, text_x);
	            						canvas.drawText(getResources().getString(R.string.place_device), 440*screenscale, 145*screenscale, text_y);
	            						canvas.drawText(getResources().getString(R.string.to_dual_axis_position), 440*screenscale, 165*screenscale, text_y);
	            					}
									// Sign drawn during placement, positioned relative to the
									// default frame's half width.
									Bitmap sign_not = BitmapFactory.decodeResource(getResources(), R.drawable.overrange);
				    				canvas.drawBitmap(sign_not, getWidth() / 4 - center_background_x + sign_not.getWidth()/2, getHeight() / 2 - sign_not.getHeight()/2, null);
		            			} else {
		            			
		            			// over range check
    							if((xvalue_bubble<=-max_3500_range || xvalue_bubble>=max_3500_range || yvalue_bubble<=-max_3500_range || yvalue_bubble>=max_3500_range) && freeze!=true){
    								MainDigi8500Activity.overange = true;
    							} else {
    								MainDigi8500Activity.overange = false;
    							}
    							if(MainDigi8500Activity.overange==true){
                					Bitmap sign_not = BitmapFactory.decodeResource(getResources(), R.drawable.overrange);
		            				canvas.drawBitmap(sign_not, getWidth() / 4 - center_background_x + sign_not.getWidth()/2, getHeight() / 2 - sign_not.getHeight()/2, null);
		            				
			            			text_x.setTextSize(getResources().getDimensionPixelSize(R.dimen.smallsize));
	        		    	    	text_y.setTextSize(getResources().getDimensionPixelSize(R.dimen.smallsize));
	                				canvas.drawText(getResources().getString(R.string.over_range), 440*screenscale, 100*screenscale, text_x);
				            		canvas.drawText(getResources().getString(R.string.over_range), 440*screenscale, 160*screenscale, text_y);
				            		
				            	} else{
		            				if(freeze!=true){ //Unfreeze
										// Uses divide_value, so for the same raw input the values
										// match the enlarged 3500 view.
										if (BubbleDigi8500Activity.bubble_abs_on == false && BubbleDigi8500Activity.bubble_alt_on == true) {
											x_dual = (float) (xvalue_bubble - altvalue_x) / divide_value;
											y_dual = (float) (yvalue_bubble - altvalue_y) / divide_value;
										} else if (BubbleDigi8500Activity.bubble_abs_on == true && BubbleDigi8500Activity.bubble_alt_on == false) {
											// Absolute offset only, scaled by divide_value.
											x_dual = (float) (xvalue_bubble - MainDigi8500Activity.abs_offset_dual_x) / divide_value;
											y_dual = (float) (yvalue_bubble - MainDigi8500Activity.abs_offset_dual_y) / divide_value;
										} else if (BubbleDigi8500Activity.bubble_abs_on == true && BubbleDigi8500Activity.bubble_alt_on == true) {
											// Reference and absolute offset removed together.
											x_dual = (float) (xvalue_bubble - altvalue_x - MainDigi8500Activity.abs_offset_dual_x) / divide_value;
											y_dual = (float) (yvalue_bubble - altvalue_y - MainDigi8500Activity.abs_offset_dual_y) / divide_value;
										} else if (BubbleDigi8500Activity.bubble_abs_on == false && BubbleDigi8500Activity.bubble_alt_on == false) {
											// Plain reading divided by divide_value.
											x_dual = (float) (xvalue_bubble) / divide_value;
											y_dual = (float) (yvalue_bubble) / divide_value;
										}
				        			}
				            		
				            		// 3500 tiers: with the ×1000 factor, divisors 100, 1000, 4000
				            		// and 12000 place each tier edge (0.1, 1, 4, 12) at 102 units
				            		// across and 105 units vertically. The 12 tier covers the
				            		// whole ±11.25 range of raw readings, but offsets can move
				            		// values past 12; then no tier matches and only the bitmap1
				            		// frame drawn first remains, with no marker.
				            		if(x_dual>-0.1 && x_dual<0.1 && y_dual>-0.1 && y_dual<0.1) {
				            			canvas.drawBitmap(bitmap005, parentWidth/4 - center_background_x, parentHeight/2 - center_background_y, null);
				            			x = parentWidth/4 - center_bubble_x + ((int)((x_dual * 1000 * (102 * screenscale)) / 100));
				            			y = parentHeight/2 - center_bubble_y - ((int)((y_dual * 1000 * (105 * screenscale)) / 100));
					            		canvas.drawBitmap(bitmap_bubble, x, y,
					            					null);
					            	} else if(x_dual>-1 && x_dual<1 && y_dual>-1 && y_dual<1) {
					            		// At 0.5 the marker sits 0.5×1000×102/1000 = 51 units from
					            		// the centre.
					            		canvas.drawBitmap(bitmap1 ,parentWidth/4 - center_background_x, parentHeight/2 - center_background_y, null);
					            		x = parentWidth/4 - center_bubble_x + ((int)((x_dual * 1000 * (102 * screenscale)) / 1000));
					            		y = parentHeight/2 - center_bubble_y - ((int)((y_dual * 1000 * (105 * screenscale)) / 1000));
					            		canvas.drawBitmap(bitmap_bubble, x, y,
					            					null);
					            	} else if(x_dual>-4 && x_dual<4 && y_dual>-4 && y_dual<4) {
					            		// A value of 2 lands at 2×1000×102/4000 = 51 units.
					            		canvas.drawBitmap(bitmap4 ,parentWidth/4 - center_background_x, parentHeight/2 - center_background_y, null);
					            		x = parentWidth/4 - center_bubble_x + ((int)((x_dual * 1000 * (102 * screenscale)) / 4000));
					            		y = parentHeight/2 - center_bubble_y - ((int)((y_dual * 1000 * (105 * screenscale)) / 4000));
					            		canvas.drawBitmap(bitmap_bubble, x, y,
					            					null);
					            	} else if(x_dual>-12 && x_dual<12 && y_dual>-12 && y_dual<12) {
					            		// bitmap12 is drawn only in this tier of the 3500.
					            		canvas.drawBitmap(bitmap12 ,parentWidth/4 - center_background_x, parentHeight/2 - center_background_y, null);
					            		x = parentWidth/4 - center_bubble_x + ((int)((x_dual * 1000 * (102 * screenscale)) / 12000));
					            		y = parentHeight/2 - center_bubble_y - ((int)((y_dual * 1000 * (105 * screenscale)) / 12000));
					            		canvas.drawBitmap(bitmap_bubble, x, y,
					            					null);
					            	}
		            			
					            	// Three decimals, matching the enlarged 3500 view.
					            	if(unit_degree){ // degree
										canvas.drawText("X: " + String.format("%.3f\u00B0", x_dual), 440*screenscale, 105*screenscale, text_x);
										canvas.drawText("Y: " + String.format("%.3f\u00B0", y_dual), 440*screenscale, 165*screenscale, text_y);
										if(BubbleDigi8500Activity.bubble_alt_on){
											float altx = altvalue_x / (float) divide_value;
											float alty = altvalue_y / (float) divide_value;
											canvas.drawText(getResources().getString(R.string.ref_x) + " " + String.format("%.3f\u00B0", altx), 440*screenscale, 75*screenscale, text_alt_x);
											canvas.drawText(getResources().getString(R.string.ref_y) + " " + String.format("%.3f\u00B0", alty), 440*screenscale, 135*screenscale, text_alt_y);
										}
										} else if(unit_mm){ // mm/m
					            			// Smaller text so the three-decimal unit string fits
					            			// the panel.
					            			text_x.setTextSize(getResources().getDimensionPixelSize(R.dimen.smallsize));
					        		    	text_y.setTextSize(getResources().getDimensionPixelSize(R.dimen.smallsize));
					            		canvas.drawText("X: " + String.format(
					            		            "%.3fmm/M", conversion_mm_m(x_dual)),
					            		        	440*screenscale, 100*screenscale, text_x);
					            		canvas.drawText("Y: " + String.format(
					            		            "%.3fmm/M", conversion_mm_m(y_dual)),
					            		            440*screenscale, 160*screenscale, text_y);
										if(BubbleDigi8500Activity.bubble_alt_on){
											float altx = altvalue_x / (float) divide_value;
											float alty = altvalue_y / (float) divide_value;
											canvas.drawText(getResources().getString(R.string.ref_x) + " " + String.format("%.3fmm/M", conversion_mm_m(altx)), 440*screenscale, 75*screenscale, text_alt_x);
											canvas.drawText(getResources().getString(R.string.ref_y) + " " + String.format("%.3fmm/M", conversion_mm_m(alty)), 440*screenscale, 135*screenscale, text_alt_y);
										}
										} else if(unit_inch){ // inch
					            			text_x.setTextSize(getResources().getDimensionPixelSize(R.dimen.smallsize));
					        		    	text_y.setTextSize(getResources().getDimensionPixelSize(R.dimen.smallsize));
					            		// Four decimals: 1.234 prints as 0.2585In/Ft.
					            		canvas.drawText("X: " + String.format(
					            		            "%.4fIn/Ft", conversion_in_ft(x_dual)),
					            		            440*screenscale, 100*screenscale, text_x);
					            		canvas.drawText("Y: " + String.format(
					            		            "%.4fIn/Ft", conversion_in_ft(y_dual)),
					            		            440*screenscale, 160*screenscale, text_y);
										if(BubbleDigi8500Activity.bubble_alt_on){
											float altx = altvalue_x / (float) divide_value;
											float alty = altvalue_y / (float) divide_value;
											canvas.drawText(getResources().getString(R.string.ref_x) + " " + String.format("%.4fIn/Ft", conversion_in_ft(altx)), 440*screenscale, 75*screenscale, text_alt_x);
											canvas.drawText(getResources().getString(R.string.ref_y) + " " + String.format("%.4fIn/Ft", conversion_in_ft(alty)), 440*screenscale, 135*screenscale, text_alt_y);
										}
										} else if(unit_mil){ // mil
					            			text_x.setTextSize(getResources().getDimensionPixelSize(R.dimen.smallsize));
					        		    	text_y.setTextSize(getResources().getDimensionPixelSize(R.dimen.smallsize));
					            		// Three decimals: 1.234 prints as 21.938mil.
					            		canvas.drawText("X: " + String.format(
					            		            "%.3fmil", conversion_mil(x_dual)),
					            		            440*screenscale, 100*screenscale, text_x);
					            		canvas.drawText("Y: " + String.format(
					            		            "%.3fmil", conversion_mil(y_dual)),
					            		            440*screenscale, 160*screenscale, text_y);
										if(BubbleDigi8500Activity.bubble_alt_on){
											float altx = altvalue_x / (float) divide_value;
											float alty = altvalue_y / (float) divide_value;
											canvas.drawText(getResources().getString(R.string.ref_x) + " " + String.format("%.3fmil", conversion_mil(altx)), 440*screenscale, 75*screenscale, text_alt_x);
											canvas.drawText(getResources().getString(R.string.ref_y) + " " + String.format("%.3fmil", conversion_mil(alty)), 440*screenscale, 135*screenscale, text_alt_y);
										}
										} else if(unit_mrad){ // mrad
					            			text_x.setTextSize(getResources().getDimensionPixelSize(R.dimen.smallsize));
					        		    	text_y.setTextSize(getResources().getDimensionPixelSize(R.dimen.smallsize));
					            		// Three decimals: 1.234 prints as 21.537mrad.
					            		canvas.drawText("X: " + String.format(
					            		            "%.3fmrad", conversion_mrad(x_dual)),
					            		            440*screenscale, 100*screenscale, text_x);
					            		canvas.drawText("Y: " + String.format(
					            		            "%.3fmrad", conversion_mrad(y_dual)),
					            		            440*screenscale, 160*screenscale, text_y);
										if(BubbleDigi8500Activity.bubble_alt_on){
											float altx = altvalue_x / (float) divide_value;
											float alty = altvalue_y / (float) divide_value;
											canvas.drawText(getResources().getString(R.string.ref_x) + " " + String.format("%.3fmrad", conversion_mrad(altx)), 440*screenscale, 75*screenscale, text_alt_x);
											canvas.drawText(getResources().getString(R.string.ref_y) + " " + String.format("%.3fmrad", conversion_mrad(alty)), 440*screenscale, 135*screenscale, text_alt_y);
										}
				            			}
			            		}
	            			}
            				break;
	        		case MainDigi8500Activity.DWL8500:
	            			// bitmap8500 serves as this model's default frame and is also the
	            			// background of its widest tier.
	            			canvas.drawBitmap(bitmap8500, parentWidth/4 - center_background_x, parentHeight/2 - center_background_y, null);	
	            			
	                		// Stand placement guide - 8500
	            			if(MainDigi8500Activity.stand && freeze != true ){
	            				
	            				// Placement prompt for the 8500 in both panels, at the smaller
	            				// size.
	            				text_x.setTextSize(getResources().getDimensionPixelSize(R.dimen.ultrasmallsize));
	            		    	text_y.setTextSize(getResources().getDimensionPixelSize(R.dimen.ultrasmallsize));
	            			    if (Locale.getDefault().getLanguage().equals("ja")) {
        							canvas.drawText(getResources().getString(R.string.place_device), 440*screenscale, 85*screenscale, text_x);
    								canvas.drawText(getResources().getString(R.string.to_dual_axis_position), 440*screenscale, 105*screenscale, text_x);
        							canvas.drawText(getResources().getString(R.string.place_device), 440*screenscale, 145*screenscale, text_y);
        							canvas.drawText(getResources().getString(R.string.to_dual_axis_position), 440*screenscale, 165*screenscale, text_y);
	            				} else {
        							canvas.drawText(getResources().getString(R.string.place_device), 440*screenscale, 85*screenscale, text_x);
    								canvas.drawText(getResources().getString(R.string.to_dual_axis_position), 440*screenscale, 105*screenscale, text_x);
        							canvas.drawText(getResources().getString(R.string.place_device), 440*screenscale, 145*screenscale, text_y);
        							canvas.drawText(getResources().getString(R.string.to_dual_axis_position), 440*screenscale, 165*screenscale, text_y);
	            				}
	    						Bitmap sign_not = BitmapFactory.decodeResource(getResources(), R.drawable.overrange);
	            				canvas.drawBitmap(sign_not, getWidth() / 4 - center_background_x + sign_not.getWidth()/2, getHeight() / 2 - sign_not.getHeight()/2, null);
	            			} else {
	            			
		            			// over range check
    							if((xvalue_bubble<=-2000000 || xvalue_bubble>=2000000 || yvalue_bubble<=-2000000 || yvalue_bubble>=2000000) && freeze != true ){
		    						MainDigi8500Activity.overange = true;
		    					} else {
		    						MainDigi8500Activity.overange = false;
		    					}
				            	if(MainDigi8500Activity.overange==true){
		            				// Over range: the sign and the message in both panels; no
		            				// marker is drawn.
		            				Bitmap sign_not = BitmapFactory.decodeResource(getResources(), R.drawable.overrange);
		            				
				            		canvas.drawBitmap(sign_not, getWidth() / 4 - center_background_x + sign_not.getWidth()/2, getHeight() / 2 - sign_not.getHeight()/2, null);
				            		
				            		text_x.setTextSize(getResources().getDimensionPixelSize(R.dimen.smallsize));
		        		    	    text_y.setTextSize(getResources().getDimensionPixelSize(R.dimen.smallsize));
	                				canvas.drawText(getResources().getString(R.string.over_range), 440*screenscale, 100*screenscale, text_x);
				            		canvas.drawText(getResources().getString(R.string.over_range), 440*screenscale, 160*screenscale, text_y);
			            		}
			            		else{
									// Fixed divisor of 1000000, independent of IOS_Device,
									// matching the enlarged 8500 view.
									if(freeze!=true){
					            		if(BubbleDigi8500Activity.bubble_abs_on==false && BubbleDigi8500Activity.bubble_alt_on==true){
					            			x_dual = (float) (xvalue_bubble-altvalue_x) / 1000000;
					            			y_dual = (float) (yvalue_bubble-altvalue_y) / 1000000;
					            		} else if(BubbleDigi8500Activity.bubble_abs_on==true && BubbleDigi8500Activity.bubble_alt_on==false){
					            			// Absolute offset only, then divided by 1000000.
					            			x_dual = (float) (xvalue_bubble-MainDigi8500Activity.abs_offset_dual_x) / 1000000;
					            			y_dual = (float) (yvalue_bubble-MainDigi8500Activity.abs_offset_dual_y) / 1000000;
					            		} else if(BubbleDigi8500Activity.bubble_abs_on==true && BubbleDigi8500Activity.bubble_alt_on==true){
					            			// Reference and absolute offset removed together.
					            			x_dual = (float) (xvalue_bubble-altvalue_x-MainDigi8500Activity.abs_offset_dual_x) / 1000000;
					            			y_dual = (float) (yvalue_bubble-altvalue_y-MainDigi8500Activity.abs_offset_dual_y) / 1000000;
					            		} else if(BubbleDigi8500Activity.bubble_abs_on==false && BubbleDigi8500Activity.bubble_alt_on==false){
					            			// Plain reading: a raw 250000 gives 0.25.
					            			x_dual = (float) (xvalue_bubble) / 1000000;
					            			y_dual = (float) (yvalue_bubble) / 1000000;
					            		}
									}
									
				            		// The 8500 tiers stop at 2, matching its range limit. With the
				            		// ×1000000 factor, divisors 100000, 1000000 and 2000000 again
				            		// place each tier edge about 102 units from the centre. These
				            		// positions use getWidth and getHeight, whereas the frame uses
				            		// parentWidth and parentHeight.
				            		if(x_dual>-0.1 && x_dual<0.1 && y_dual>-0.1 && y_dual<0.1) {
				            			canvas.drawBitmap(bitmap005, parentWidth/4 - center_background_x, parentHeight/2 - center_background_y, null);
				            			x = getWidth() / 4 - center_bubble_x + ((int)((x_dual * 1000000 * (102 * screenscale)) / 100000));
					            		y = getHeight() / 2 - center_bubble_y - ((int)((y_dual * 1000000 * (105 * screenscale)) / 100000));
					            		canvas.drawBitmap(bitmap_bubble, x, y,
					            				null);
					            	} else if(x_dual>-1 && x_dual<1 && y_dual>-1 && y_dual<1) {
					            		// At 0.5 the marker sits 0.5×1000000×102/1000000 = 51
					            		// units from the centre.
					            		canvas.drawBitmap(bitmap1, parentWidth/4 - center_background_x, parentHeight/2 - center_background_y, null);
					            		x = getWidth() / 4 - center_bubble_x + ((int)((x_dual * 1000000 * (102 * screenscale)) / 1000000));
					            		y = getHeight()/2 - center_bubble_y - ((int)((y_dual * 1000000 * (105 * screenscale)) / 1000000));
					        			canvas.drawBitmap(bitmap_bubble, x, y,
					            					null);
					            	} else if(x_dual>-2 && x_dual<2 && y_dual>-2 && y_dual<2){
					            		// A value of 1.5 lands at 1.5×1000000×102/2000000 = 76.5,
					            		// truncated to 76 units.
					            		canvas.drawBitmap(bitmap8500,parentWidth/4 - center_background_x, parentHeight/2 - center_background_y, null);
					            		x = getWidth() / 4 - center_bubble_x + ((int)((x_dual * 1000000 * (102 * screenscale)) / 2000000));
					            		y = getHeight()/2 - center_bubble_y - ((int)((y_dual * 1000000 * (105 * screenscale)) / 2000000));
					        			canvas.drawBitmap(bitmap_bubble, x, y,
					            					null);
					            		}
				            		
					            	// Whole arc seconds, as in the enlarged view: 0.5 gives 1800".
					            	if(unit_degree){ // degree
										float x_arcSec = x_dual * 3600;
										float y_arcSec = y_dual * 3600;
										canvas.drawText("X: " + String.format("%.0f\"", x_arcSec), 440*screenscale, 105*screenscale, text_x);
										canvas.drawText("Y: " + String.format("%.0f\"", y_arcSec), 440*screenscale, 165*screenscale, text_y);
										if(BubbleDigi8500Activity.bubble_alt_on) {
											// The reference is converted from raw in one step:
											// altvalue_x 250000 gives 900".
											float altx = altvalue_x*3600/1000000f;
											float alty = altvalue_y*3600/1000000f;
											canvas.drawText(getResources().getString(R.string.ref_x) + " " + String.format("%.0f\"", altx), 440*screenscale, 75*screenscale, text_alt_x);
											canvas.drawText(getResources().getString(R.string.ref_y) + " " + String.format("%.0f\"", alty), 440*screenscale, 135*screenscale, text_alt_y);
										}
					            	} else if(unit_mm){ // mm/m
					            			text_x.setTextSize(getResources().getDimensionPixelSize(R.dimen.smallsize));
					        		    	text_y.setTextSize(getResources().getDimensionPixelSize(R.dimen.smallsize));
					            		// Three decimals: 0.5 prints as 8.727mm/M.
					            		canvas.drawText("X: " + String.format(
					            		            "%.3fmm/M", conversion_mm_m(x_dual)),
					            		        	440*screenscale, 100*screenscale, text_x);
					            		canvas.drawText("Y: " + String.format(
					            		            "%.3fmm/M", conversion_mm_m(y_dual)),
					            		            440*screenscale, 160*screenscale, text_y);
										if(BubbleDigi8500Activity.bubble_alt_on) {
											float altx = altvalue_x/1000000f;
											float alty = altvalue_y/1000000f;
											canvas.drawText(getResources().getString(R.string.ref_x) + " " + String.format("%.3fmm/M", conversion_mm_m(altx)), 440*screenscale, 75*screenscale, text_alt_x);
											canvas.drawText(getResources().getString(R.string.ref_y) + " " + String.format("%.3fmm/M", conversion_mm_m(alty)), 440*screenscale, 135*screenscale, text_alt_y);
										}
					            		} else if(unit_inch){ // inch
					            			text_x.setTextSize(getResources().getDimensionPixelSize(R.dimen.smallsize));
					        		    	text_y.setTextSize(getResources().getDimensionPixelSize(R.dimen.smallsize));
					            		// Five decimals: 0.5 prints as 0.10472In/Ft.
					            		canvas.drawText("X: " + String.format(
					            		            "%.5fIn/Ft", conversion_in_ft(x_dual)),
					            		            440*screenscale, 100*screenscale, text_x);
					            		canvas.drawText("Y: " + String.format(
					            		            "%.5fIn/Ft", conversion_in_ft(y_dual)),
					            		            440*screenscale, 160*screenscale, text_y);
										if(BubbleDigi8500Activity.bubble_alt_on) {
											float altx = altvalue_x/1000000f;
											float alty = altvalue_y/1000000f;
											canvas.drawText(getResources().getString(R.string.ref_x) + " " + String.format("%.5fIn/Ft", conversion_in_ft(altx)), 440*screenscale, 75*screenscale, text_alt_x);
											canvas.drawText(getResources().getString(R.string.ref_y) + " " + String.format("%.5fIn/Ft", conversion_in_ft(alty)), 440*screenscale, 135*screenscale, text_alt_y);
										}
					            		} else if(unit_mil){ // mil
					            			text_x.setTextSize(getResources().getDimensionPixelSize(R.dimen.smallsize));
					        		    	text_y.setTextSize(getResources().getDimensionPixelSize(R.dimen.smallsize));
					            		// Four decimals: 0.5 prints as 8.8889mil.
					            		canvas.drawText("X: " + String.format(
					            		            "%.4fmil", conversion_mil(x_dual)),
					            		            440*screenscale, 100*screenscale, text_x);
					            		canvas.drawText("Y: " + String.format(
					            		            "%.4fmil", conversion_mil(y_dual)),
					            		            440*screenscale, 160*screenscale, text_y);
										if(BubbleDigi8500Activity.bubble_alt_on) {
											float altx = altvalue_x/1000000f;
											float alty = altvalue_y/1000000f;
											canvas.drawText(getResources().getString(R.string.ref_x) + " " + String.format("%.4fmil", conversion_mil(altx)), 440*screenscale, 75*screenscale, text_alt_x);
											canvas.drawText(getResources().getString(R.string.ref_y) + " " + String.format("%.4fmil", conversion_mil(alty)), 440*screenscale, 135*screenscale, text_alt_y);
										}
					            		} else if(unit_mrad){ // mrad
					            			text_x.setTextSize(getResources().getDimensionPixelSize(R.dimen.smallsize));
					        		    	text_y.setTextSize(getResources().getDimensionPixelSize(R.dimen.smallsize));
					            		// Four decimals: 0.5 prints as 8.7266mrad.
					            		canvas.drawText("X: " + String.format(
					            		            "%.4fmrad", conversion_mrad(x_dual)),
					            		            440*screenscale, 100*screenscale, text_x);
					            		canvas.drawText("Y: " + String.format(
					            		            "%.4fmrad", conversion_mrad(y_dual)),
					            		            440*screenscale, 160*screenscale, text_y);
										if(BubbleDigi8500Activity.bubble_alt_on) {
											float altx = altvalue_x/1000000f;
											float alty = altvalue_y/1000000f;
											canvas.drawText(getResources().getString(R.string.ref_x) + " " + String.format("%.4fmrad", conversion_mrad(altx)), 440*screenscale, 75*screenscale, text_alt_x);
											canvas.drawText(getResources().getString(R.string.ref_y) + " " + String.format("%.4fmrad", conversion_mrad(alty)), 440*screenscale, 135*screenscale, text_alt_y);
										}
				            		}
			            		}
	            			}
            				break;
	        	}
			}
		} else { // Bluetooth is not connected
	    	// text_x turns red here. The next connected pass resets its colour in whichever mode
	    	// branch runs, so the red does not carry over to readings.
	    	text_x.setColor(Color.RED);
		    text_x.setTextAlign(Paint.Align.CENTER);
    		text_x.setTextSize(getResources().getDimensionPixelSize(R.dimen.smallsize));
			canvas.drawText(getResources().getString(R.string.bluetooth_is_not_available), getWidth() / 2, getHeight() / 2, text_x);
		}
		
		// Requests another draw straight away, so the view repaints continuously. This is how new
		// xyvalue readings and flag changes reach the screen, since nothing else in this class
		// invalidates.
		invalidate();
	}

    /**
     * Converts a degree value to a slope per metre, tan(angle)×1000. The tangent is taken of the
     * magnitude and negated for negative input, so -1.00 gives about -17.455. An input of exactly
     * 45 returns 1000 directly.
     */
    private float conversion_mm_m(float value) {
		float result = 0f;
		float deg = 0f;
		float deg45 = 45f;
		float deg90 = 90f;
		
		deg = value;
		if (deg < 0) deg = -deg;
		
		if (value == deg45)
		{
			result = 1f;
		}
		else
		{
			if (deg > deg90) deg -= deg90;
			if (value > deg45) deg = deg90 - deg;
			// deg/180×π turns degrees into radians: 1° is 0.017453 rad, and its tangent is about
			// 0.017455.
			result = (float) Math.tan(deg / 180f * Math.PI);
			if (value < 0)	result = -result;
		}
		// The ×1000 turns the ratio into millimetres per metre: 0.017455 becomes 17.455.
		return result * 1000f;
	}
	
	/**
	 * Same tangent computation as conversion_mm_m, but the ratio is scaled by 12, giving inches
	 * per foot: 1.00 gives about 0.2095.
	 */
	private float conversion_in_ft(float value) {
		float result = 0f;
		float deg = 0f;
		float deg45 = 45f;
		float deg90 = 90f;
		
		deg = value;
		if (deg < 0) deg = -deg;
		if (value == deg45)
		{
			return 1f;
		}
		else
		{
			if (deg > deg90) deg -= deg90;
			if (value > deg45) deg = deg90 - deg;
			// 0.5° is 0.0087266 rad, and its tangent is about 0.0087268.
			result = (float) Math.tan(deg / 180f * Math.PI);
			if (value < 0)	result = -result;
		}
		// Ratio times 12: 0.0087268 becomes 0.10472.
		return result * 12f;
	}
	
	/**
	 * Linear scaling by 160/9 ≈ 17.78 per display unit, with no trigonometry: 0.5 gives 8.889 and
	 * 1.00 gives 17.78.
	 */
	private float conversion_mil(float value) {
		return 16f / 9f * 10f * value;
	}
	
	/**
	 * Linear scaling by about 17.4533 per display unit: 0.5 gives 8.727 and 1.00 gives 17.453.
	 */
	private float conversion_mrad(float value) {
		return 17.4532925199432857484f * value;
	}
	
}
