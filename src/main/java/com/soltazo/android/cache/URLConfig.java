package com.soltazo.android.cache;

/**
 * 服务器地址
 */
public class URLConfig {
	// 用户
	public static final String user_login_url = "http://www.bookstore.example/app_yans/user_login.aspx";
	public static final String user_reg_url = "http://www.bookstore.example/app_yans/user_reg.aspx";
	public static final String user_logout_url = "http://www.bookstore.example/app_yans/user_logout.aspx";
	public static final String user_forgetpwd_url = "http://www.bookstore.example/app_yans/user_findpwd.aspx";
	public static final String user_modify_url = "http://www.bookstore.example/app_yans/user_modify.aspx?client=android";
	public static final String user_read_chart = "http://www.bookstore.example/app_yans/read_chart.aspx";
	public static final String user_read_reading_progress = "http://www.bookstore.example/app_yans/read_progress.aspx";

	// 用户中心页面
	public static final String user_Center_ActiveCard = "http://www.bookstore.example/app_yans/center_card.aspx";
	public static final String user_Center_AboutUs = "http://www.bookstore.example/app_yans/center_about.aspx";
	public static final String user_Center_Help = "http://www.bookstore.example/app_yans/center_help.aspx";
	public static final String user_Center_FeedBack = "http://www.bookstore.example/app_yans/center_feedback.aspx";
	public static final String user_Center_Rec = "http://www.bookstore.example/app_yans/center_apps.aspx";

	// 图书
	public static final String book_info_url = "http://www.bookstore.example/app_yans/book_info.aspx";
	public static final String book_pay_url = "http://www.bookstore.example/app_yans/book_pay.aspx";
	public static final String book_download_url = "http://www.bookstore.example/app_yans/book_download.aspx";
	public static final String verson_update_url = "http://www.bookstore.example/app_yans/version.aspx?type=";

	// 已购图书列表、购买页
	public static final String menu_top_allBooks = "http://www.bookstore.example/app_yans/bought_list.aspx?";
	public static final String menu_top_buy = "http://www.shop.example/app/01_01_android.aspx?";

	// 书城底部菜单
	public static final String menu_bottom_1url_rec = "http://www.bookstore.example/app_yans/rec_android.aspx";
	public static final String menu_bottom_1url_rec2 = "http://www.bookstore.example/app_yans/rec_more_android.aspx";
	public static final String menu_bottom_2url_special = "http://www.bookstore.example/app_yans/special_android.aspx";
	public static final String menu_bottom_3url_topic = "http://www.bookstore.example/app_yans/cate_android.aspx";
	public static final String menu_bottom_3_0url_topic = "http://www.bookstore.example/app_yans/cate_books.aspx";
	public static final String menu_bottom_3_1url_topic = "http://www.bookstore.example/app_yans/cate_page.aspx";
	public static final String menu_bottom_4url_cate = "http://www.bookstore.example/app_yans/topic_android.aspx";
	public static final String menu_bottom_4_0url_cate = "http://www.bookstore.example/app_yans/topic_books.aspx";
	public static final String menu_bottom_5url_search = "http://www.bookstore.example/app_yans/search_android.aspx?keyword=";
}
