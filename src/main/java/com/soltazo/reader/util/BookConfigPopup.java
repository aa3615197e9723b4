/*
 * Builds the reader's top popup for font size, screen brightness and night mode, once per
 * activity, from the book_config layout. Two volatile flags record whether the font or brightness
 * slider is being dragged, and update() reruns setup unless both are set. Radio buttons step the
 * font by 5 within fixed limits and the brightness by 10. A slider sets the font size directly,
 * and three preset buttons set it relative to the default size. Font changes clear the text caches
 * and repaint; the slider and preset paths also return to the saved start position, clear it, hide
 * the popup and reset the view widget.
 */
package com.soltazo.reader.util;

import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.soltazo.android.main.R;

import org.geometerplus.android.fbreader.FBReader;
import org.geometerplus.android.fbreader.PopupPanel;
import org.geometerplus.android.fbreader.PopupWindow;
import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.zlibrary.core.application.ZLApplication;
import org.geometerplus.zlibrary.core.options.ZLIntegerRangeOption;
import org.geometerplus.zlibrary.text.view.ZLTextView;
import org.geometerplus.zlibrary.text.view.ZLTextWordCursor;
import org.geometerplus.zlibrary.text.view.style.ZLTextStyleCollection;
import org.geometerplus.zlibrary.ui.android.library.ZLAndroidLibrary;

/**
 * 阅读抽屉界面
 * 
 */
public class BookConfigPopup extends PopupPanel {

	/**
	 * Identifier passed to showPopup and returned by getId, so the application can find this
	 * panel.
	 */
	public final static String ID = "BookConfigPopup";
	private volatile boolean fontSizeProgress;
	private volatile boolean myIsInProgress;
	public BookConfigPopup(FBReaderApp application) {
		super(application);
	}

	public void runNavigation() {
		// Opens only when there is no window yet or it is hidden; the drag flags are cleared and
		// initPosition runs before the show request.
		if (myWindow == null || myWindow.getVisibility() == View.GONE) {
			myIsInProgress = false;
			fontSizeProgress = false;
			initPosition();
			Application.showPopup(ID);
		}
	}

	@Override
	public String getId() {
		return BookConfigPopup.ID;
	}


	@Override
	protected void show_() {
		super.show_();
		if (myWindow != null) {
			setup(myWindow);
		}
	}

	@Override
	protected void update() {
		// Each check calls setup on its own, so with both flags false setup runs twice, and it is
		// skipped only while both flags are set.
		if (!myIsInProgress && myWindow != null) {
			setup(myWindow);
		}
		
		if (!fontSizeProgress && myWindow != null) {
			setup(myWindow);
		}

	}

	/**
	 * Starts as the current font size, is then reset to the default size in createControlPanel,
	 * and serves as the base the preset buttons add fontDelte to or subtract it from.
	 */
	public int fontRealSize = 10;
	public int fontDelte = 5;
	Button FontButtonS = null;
	Button FontButtonM = null;
	Button FontButtonB = null;

	@Override
	public void createControlPanel(final FBReader activity,
			RelativeLayout root) {
		// Reuses the existing window when it already belongs to this activity, so listeners are
		// not wired twice.
		if (myWindow != null && activity == myWindow.getActivity()) {
			return;
		}
		final ZLIntegerRangeOption fontSizeOption = ZLTextStyleCollection
				.Instance().getBaseStyle().FontSizeOption;
		fontRealSize = fontSizeOption.getValue();
		int calFontSize = fontSizeOption.getDefaultValue();

		myWindow = new PopupWindow(activity, root,
				PopupWindow.Location.top, true);

		final View layout = activity.getLayoutInflater().inflate(
				R.layout.book_config, myWindow, false);
		
		final RadioButton rdoFontLeft=(RadioButton) layout.findViewById(R.id.rdo_size_left);
		rdoFontLeft.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				ZLTextWordCursor start;
				
				fontSizeProgress = false;
				start = StartPosition;
						storePosition();
						FBReaderApp fbReader = (FBReaderApp) FBReaderApp
								.Instance();
						ZLIntegerRangeOption sizeOption = ZLTextStyleCollection
								.Instance().getBaseStyle().FontSizeOption;
						// At 15 or below the size is refused; 18 becomes 13. Unlike the slider and
						// presets, this path neither returns to the stored position nor hides the
						// popup.
						if(sizeOption.getValue()<=15)
							Toast.makeText(layout.getContext(), "已达到最小字体尺寸",
							Toast.LENGTH_SHORT).show();
						else{
							sizeOption.setValue(sizeOption.getValue() - 5);
							fbReader.clearTextCaches();
							fbReader.getViewWidget().repaint();
						}
			}
		});
		
		final RadioButton rdoFontRight=(RadioButton) layout.findViewById(R.id.rdo_size_right);
		rdoFontRight.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				fontSizeProgress = false;
						storePosition();
						FBReaderApp fbReader = (FBReaderApp) FBReaderApp
								.Instance();
						ZLIntegerRangeOption sizeOption = ZLTextStyleCollection
								.Instance().getBaseStyle().FontSizeOption;
						Log.e("BookConfig", "size===="+sizeOption.getValue());
						// Refuses at 72 or above; 70 is still allowed and becomes 75.
						if(sizeOption.getValue()>=72)
							Toast.makeText(layout.getContext(), "已达到最大字体尺寸",
							Toast.LENGTH_SHORT).show();
						else{
							sizeOption.setValue(sizeOption.getValue() + 5);
							fbReader.clearTextCaches();
							fbReader.getViewWidget().repaint();
						}
				
			}
		});
		

		final RadioButton rdoLightLeft=(RadioButton) layout.findViewById(R.id.rdo_light_left);
		rdoLightLeft.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				myIsInProgress = false;
		
		
				int progress=ZLAndroidLibrary.Instance().getScreenBrightness();
				// Brightness at 5 or below is refused; otherwise it drops by 10, so 30 becomes 20.
				if(progress<=5)
					Toast.makeText(layout.getContext(), "已达到最暗状态",
					Toast.LENGTH_SHORT).show();
				else
					ZLAndroidLibrary.Instance().setScreenBrightness(progress - 10);
			}
		});
		
		final RadioButton rdoLightRight=(RadioButton) layout.findViewById(R.id.rdo_light_right);
		rdoLightRight.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				myIsInProgress = false;
				int progress=ZLAndroidLibrary.Instance().getScreenBrightness();

				// Refuses at 100 or above; otherwise adds 10, so 90 becomes 100.
				if(progress>=100)
					Toast.makeText(layout.getContext(), "已达到最亮状态",
					Toast.LENGTH_SHORT).show();
				else
					ZLAndroidLibrary.Instance().setScreenBrightness(progress + 10);
				
			}
		});

		final SeekBar slider = (SeekBar) layout
				.findViewById(R.id.bright_position_slider);

		// Progress runs from 0 to 80, and release adds 10, so the slider sets brightness from 10
		// to 90.
		slider.setMax(100 - 20);
		// The initial position is the brightness less the 10 added when the slider is released.
		slider.setProgress(ZLAndroidLibrary.Instance().getScreenBrightness() - 10);

		final SeekBar settingFontSizeSlider = (SeekBar) layout
				.findViewById(R.id.sb_setting_font_size_slider);

		// Starts at the current size, since fontRealSize has not yet been reset to the default
		// here.
		settingFontSizeSlider.setProgress(this.fontRealSize);

		settingFontSizeSlider
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					public void onStartTrackingTouch(SeekBar seekBar) {
						// While this is true, update() can skip its setup call.
						fontSizeProgress = true;
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
						ZLTextWordCursor start;

						fontSizeProgress = false;
						// StartPosition is read before storePosition runs, so start keeps the
						// earlier saved position that the view returns to after the resize.
						start = StartPosition;

						final ZLIntegerRangeOption fontSizeOption = ZLTextStyleCollection
								.Instance().getBaseStyle().FontSizeOption;
						storePosition();
						FBReaderApp fbReader = (FBReaderApp) FBReaderApp
								.Instance();
						fontSizeOption.setValue(seekBar.getProgress());
						fbReader.clearTextCaches();
						fbReader.getViewWidget().repaint();
						getReader().getTextView().gotoPosition(start);
						// Highlights by comparing the new size with fontRealSize, which by now is
						// the default: with a default of 20 and the slider at 24, only the big
						// button gets its selected drawable.
						FontButtonS
								.setBackgroundResource(seekBar.getProgress() < fontRealSize ? R.drawable.i_bconfig_sfonts : R.drawable.i_bconfig_sfont);
						FontButtonM
								.setBackgroundResource(seekBar.getProgress() == fontRealSize ? R.drawable.i_bconfig_mfonts : R.drawable.i_bconfig_mfont);
						FontButtonB
								.setBackgroundResource(seekBar.getProgress() > fontRealSize ? R.drawable.i_bconfig_bfonts : R.drawable.i_bconfig_bfont);
						StartPosition = null;
						Application.hideActivePopup();

						getReader().getViewWidget().reset();
						getReader().getViewWidget().repaint();

					}

					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
					}

				});

		FontButtonS = (Button) layout.findViewById(R.id.btnSmall);
		FontButtonM = (Button) layout.findViewById(R.id.btnMiddle);
		FontButtonB = (Button) layout.findViewById(R.id.btnBig);
		// The initial highlight compares default to current size: equal marks the middle button, a
		// current size below default marks small, above marks big.
		if (calFontSize == this.fontRealSize) {
			FontButtonS.setBackgroundResource(R.drawable.i_bconfig_sfont);
			FontButtonM.setBackgroundResource(R.drawable.i_bconfig_mfonts);
			FontButtonB.setBackgroundResource(R.drawable.i_bconfig_bfont);
		} else if (calFontSize > this.fontRealSize) {
			FontButtonS.setBackgroundResource(R.drawable.i_bconfig_sfonts);
			FontButtonM.setBackgroundResource(R.drawable.i_bconfig_mfont);
			FontButtonB.setBackgroundResource(R.drawable.i_bconfig_bfont);
		} else {
			FontButtonS.setBackgroundResource(R.drawable.i_bconfig_sfont);
			FontButtonM.setBackgroundResource(R.drawable.i_bconfig_mfont);
			FontButtonB.setBackgroundResource(R.drawable.i_bconfig_bfonts);
		}
		// From here on, presets work from the default: with a default of 20, small sets 15, middle
		// 20 and big 25.
		fontRealSize = calFontSize;

		slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onStartTrackingTouch(SeekBar seekBar) {
				myIsInProgress = true;
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				myIsInProgress = false;
				// Adds back the 10 taken off when the slider was positioned, so progress 40 sets
				// brightness 50.
				ZLAndroidLibrary.Instance().setScreenBrightness(seekBar.getProgress()+10);
			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			}

		});

		View.OnClickListener fontBtnClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				ZLTextWordCursor start;
				start = StartPosition;
				ZLIntegerRangeOption option = ZLTextStyleCollection
						.Instance().getBaseStyle().FontSizeOption;
				storePosition();
				FBReaderApp fbReader = (FBReaderApp) FBReaderApp.Instance();

				// The small preset applies only when a saved start exists, while middle and big
				// call gotoPosition with start as it is.
				if (v == FontButtonS && start != null) {
					option.setValue(fontRealSize - fontDelte);
					fbReader.clearTextCaches();
					fbReader.getViewWidget().repaint();
					getReader().getTextView().gotoPosition(
							start);
					FontButtonS
							.setBackgroundResource(R.drawable.i_bconfig_sfonts);
					FontButtonM
							.setBackgroundResource(R.drawable.i_bconfig_mfont);
					FontButtonB
							.setBackgroundResource(R.drawable.i_bconfig_bfont);
				} else if (v == FontButtonM) {
					option.setValue(fontRealSize);
					fbReader.clearTextCaches();
					fbReader.getViewWidget().repaint();
					getReader().getTextView().gotoPosition(
							start);
					FontButtonS
							.setBackgroundResource(R.drawable.i_bconfig_sfont);
					FontButtonM
							.setBackgroundResource(R.drawable.i_bconfig_mfonts);
					FontButtonB
							.setBackgroundResource(R.drawable.i_bconfig_bfont);
				} else if (v == FontButtonB) {

					option.setValue(fontRealSize + fontDelte);
					fbReader.clearTextCaches();
					fbReader.getViewWidget().repaint();
					getReader().getTextView().gotoPosition(
							start);
					FontButtonS
							.setBackgroundResource(R.drawable.i_bconfig_sfont);
					FontButtonM
							.setBackgroundResource(R.drawable.i_bconfig_mfont);
					FontButtonB
							.setBackgroundResource(R.drawable.i_bconfig_bfonts);
				} else {
					// A click from any other view returns here, leaving the popup open.
					return;
				}
				// After any preset the saved position is dropped and the popup closes before the
				// view is reset and redrawn.
				StartPosition = null;
				Application.hideActivePopup();

				getReader().getViewWidget().reset();
				getReader().getViewWidget().repaint();

			}
		};

		FontButtonS.setOnClickListener(fontBtnClickListener);
		FontButtonM.setOnClickListener(fontBtnClickListener);
		FontButtonB.setOnClickListener(fontBtnClickListener);

		MySlipSwitch isDark = (MySlipSwitch) layout
				.findViewById(R.id.dark_slipswitch);

		isDark.setImageResource(R.drawable.bconfig_night_on,
				R.drawable.bconfig_night_off, R.drawable.btn_slip);
		// The switch shows on for every color profile except "defaultLight"; toggling it runs the
		// "night" or "day" action.
		if ("defaultLight".equals(((FBReaderApp) FBReaderApp.Instance()).getColorProfileName())) {
			isDark.updateSwitchState(false);
		} else {
			isDark.updateSwitchState(true);
		}

		isDark.setOnSwitchListener(new MySlipSwitch.OnSwitchListener() {
			@Override
			public void onSwitched(boolean isSwitchOn) {
				if(isSwitchOn){
					ZLApplication.Instance().doAction("night");
				}else{
					ZLApplication.Instance().doAction("day");
				}
			}
		});

		// The layout is attached only after all its listeners are wired.
		myWindow.addView(layout);
	}

	/**
	 * Looks up the position slider and labels in the panel and asks the text view for its page
	 * position; show_ and update call it.
	 */
	private void setup(PopupWindow panel) {
		SeekBar slider = (SeekBar) panel.findViewById(R.id.book_position_slider);

		TextView text = (TextView) panel.findViewById(R.id.book_position_text);
		TextView tvLab = (TextView) panel.findViewById(R.id.book_label);
		ZLTextView v = getReader().getTextView();
		v.pagePosition();
	}

}
