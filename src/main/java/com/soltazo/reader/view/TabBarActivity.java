package com.soltazo.reader.view;

public class TabBarActivity {
	/** 阅读界面标题字号的调整值，由BootActivity按屏幕尺寸设置 */
	public static int mHeadFontSize;
}
