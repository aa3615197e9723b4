package com.soltazo.reader.common;

import android.app.Activity;

/**
 * 涂鸦等绘图界面的基类.
 */
public class GraphicsActivity extends Activity {
}
