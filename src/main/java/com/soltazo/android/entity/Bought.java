/*
 * Holds private paging counts, a code and a BookList list, with no accessors.
 */
package com.soltazo.android.entity;

import java.util.List;

public class Bought {
	
	private String sys_code;
	
	private String totalcount;
	
	private String pagecount;
	
	private List<BookList> item;

}
