package com.soltazo.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/** 分类列表(main_cate)所用的ListView */
public class CornerListView extends ListView {
	public CornerListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
